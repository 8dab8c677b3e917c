/*
 * Plays a looping video as a live wallpaper and scrubs it so the pictured object turns with the
 * device's tilt or with horizontal drags. Each engine has a tilt listener (the accelerometer, or
 * orientation events without one) that filters readings into targetAngle, and a gesture listener
 * that adds drag distance to scrollOffset. A background animation loop turns either input into a
 * target position in the clip. It switches between a forward and a reversed file when the turn
 * changes direction, and pauses the player once it reaches the target. Surface callbacks start
 * helper threads that create the player and the loop; across a configuration change they use the
 * shared static stopping flag and a wait/notify handshake to end the loop before the player is
 * released.
 */
package com.beltavio.interactivediamonds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.round;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;

public class movieWallpaperService extends WallpaperService {
    /**
     * Shared by every engine, so setting it ends each engine's animation loop; the destroy thread
     * sets it during a configuration change and clears it when done, and the create thread waits
     * for it to clear.
     */
    private static volatile boolean stopping = false;
    /**
     * Set on any configuration change; surface teardown then stops the loops before releasing,
     * surface creation waits for that stop, and a preview engine's visibility changes leave hidden
     * alone until creation clears the flag.
     */
    private static volatile boolean configChanged = false;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        configChanged = true;
    }

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    private class VideoEngine extends Engine {
        private SurfaceHolder surfaceHolder;
        private MediaPlayer player = null;
        /**
         * Frames per clip for each wallpaper, indexed by wallpaperIndex in step with videoNames;
         * updateTiming derives all playback timing from it.
         */
        private int[] loopFrames = {180, 180, 180};
        /**
         * Raw resource names; createPlayer appends _rev for the reversed clip used while direction
         * is -1.
         */
        private String[] videoNames = {"diamond_blue", "pink_diamonds", "diamonds3"};
        /**
         * Index into both arrays, read from the wpId preference on surface creation and whenever
         * the loop wakes from hidden.
         */
        private int wallpaperIndex;
        //recently recorded accelerometer angles
        //used to filter out noise
        private int recentAngles[] = {-1, -1};

        /**
         * Replaced by a new Thread once the old one has terminated, so onDestroy interrupts
         * whichever thread is current.
         */
        private volatile Thread animationThread;
        /** The animation loop, which a new thread runs again once a configuration change ended it. */
        private Runnable animation;
        private volatile Thread destroyThread, createThread;
        /**
         * Starts true so the loop's first pass waits for visibility before loading a clip;
         * onVisibilityChanged and the create thread set it.
         */
        public volatile boolean hidden = true;
        /**
         * Filtered tilt in degrees, 0 to 359, written by the sensor callback and read by the
         * animation loop.
         */
        public int targetAngle = 0;
        /**
         * Angle last synced to; the loop resyncs only once targetAngle differs from it by 5 or
         * more, and 358 against 2 also counts as a change.
         */
        private int lastAngle = 0;

        /**
         * Position in milliseconds within the current clip; releasePlayer saves it so createPlayer
         * can seek back to the same frame.
         */
        private int playbackPosition = 0;
        /**
         * 1 plays the forward clip and -1 the reversed one; a position p in one clip matches
         * loopDuration minus p in the other.
         */
        private int direction = 1;
        /**
         * targetPosition is where playback should stop; lastOffset and targetOffset are the
         * current position's distances in milliseconds from the last start point and from the
         * target.
         */
        private int targetPosition = 0, lastOffset, targetOffset;
        /**
         * Set by onScroll and cleared when playback reaches or nears the target, so tilt changes
         * are ignored while a drag is being played out.
         */
        private boolean scrolling = false;
        /**
         * scrollOffset holds drag pixels not yet consumed and is guarded by the engine's monitor;
         * updateTiming sets the timing values, and sleepMs is the loop's next pause.
         */
        private double scrollOffset = 0, pixelsPerStep, frameDelay, loopDuration, framesPerSecond, sleepMs;
        private int angleStep;
        private int surfaceHeight;
        private SensorEventListener sensorListener;
        private OrientationEventListener orientationListener;

        /**
         * These initializers run when the engine is constructed; the same preferences also hold
         * wpId, gestures and sensors.
         */
        private SharedPreferences prefs = getSharedPreferences(getString(R.string.sh_prefs), Context.MODE_PRIVATE);
        private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getBaseContext(), new ScrollListener());
        private Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Analytics
        public TrackerManager analytics = TrackerManager.getInstance(getApplicationContext());
        private Tracker tracker = analytics.getTracker(TrackerManager.Target.APP);
        private SensorManager sensorManager;


        //adjust sensor angles for current display rotation
        private int adjustForRotation(int rawAngle) {
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    rawAngle += 90;
                    break;
                case Surface.ROTATION_180:
                    rawAngle += 180;
                    break;
                case Surface.ROTATION_270:
                    rawAngle += 270;
                    break;

            }
            // The remainder keeps the sign, so a negative accelerometer angle stays negative here
            // and the caller adds 360: -100 at rotation 0 stays -100 and then becomes 260, while
            // 300 at rotation 90 gives 390 % 360 = 30.
            return rawAngle % 360;
        }

        public VideoEngine() {
            super();
            tracker.enableAdvertisingIdCollection(true);
            sensorManager = (SensorManager) getBaseContext().getSystemService(Context.SENSOR_SERVICE);
            // fall back on the orientation listener when there is no accelerometer
            if (!initSensor(sensorManager)) initOrientationListener();
            // The Thread is also kept as a Runnable so that a fresh Thread can run the same loop
            // after this one terminates; the create thread starts it, not the constructor.
            animation = animationThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!stopping) {
                            // Each pass sleeps for one frame unless a slow-down branch below
                            // shortens the pause.
                            sleepMs = frameDelay;
                            // While hidden, the player is released, which saves its position, and
                            // the loop polls every 50 ms.
                            if (hidden) {
                                releasePlayer();
                                while (hidden) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        // onDestroy interrupts the thread to end it.
                                        throw e;
                                    }
                                }
                                // The preference may have changed while hidden, so the clip index
                                // and its timing are reloaded before the player is rebuilt.
                                wallpaperIndex = prefs.getInt("wpId", 0);
                                updateTiming();
                                createPlayer();
                            }

                            // createPlayer leaves the player paused at playbackPosition; only
                            // applyScroll and syncToOrientation start it.
                            if (player != null) {
                                //gestures have first billing
                                if (scrolling && scrollOffset != 0) {
                                    applyScroll();
                                }
                                //if orientation changed, sync to it
                                else if (!scrolling && Math.abs(lastAngle - targetAngle) >= 5) {
                                    syncToOrientation();
                                    lastAngle = targetAngle;
                                } else if (player.isPlaying()) {
                                    //stop at the target, or pause briefly when close to it
                                    lastOffset = abs(player.getCurrentPosition() - playbackPosition);
                                    targetOffset = abs(player.getCurrentPosition() - targetPosition);
                                    // Stops once playback has reached the target or passed it by
                                    // at most frameDelay times framesPerSecond, which is 1000 ms.
                                    // The second test adds loopDuration to catch a target just
                                    // behind the loop's wrap point: with a 3000 ms loop, position
                                    // 100 against target 2950 gives 3100, which is 150 past, so
                                    // playback stops.
                                    if ((player.getCurrentPosition() >= targetPosition
                                            && player.getCurrentPosition() - targetPosition <= frameDelay * framesPerSecond)
                                            || player.getCurrentPosition() + loopDuration >= targetPosition
                                            && player.getCurrentPosition() + loopDuration - targetPosition <= frameDelay * framesPerSecond) {
                                        player.pause();
                                        // Snapping the recorded position to the target makes the
                                        // next turn measure lastOffset from here.
                                        playbackPosition = targetPosition;
                                        scrolling = false;
                                    } else if (targetOffset < (pixelsPerStep * 10)) {
                                        sleepMs = 8;
                                        //close to the target
                                        player.pause();
                                        scrolling = false;
                                        sleep((long) (pixelsPerStep * 10 - targetOffset) / 2);
                                        player.start();
                                    } else if (!scrolling && lastOffset < (pixelsPerStep * 3)) {
                                        sleepMs = 8;
                                        //just left the previous position
                                        player.pause();
                                        sleep((long) (pixelsPerStep * 3 - lastOffset) / 2);
                                        player.start();
                                    }
                                }
                            }
                            //finalise sleep time
                            synchronized (this) {
                                sleep((long) sleepMs);
                            }
                        }
                        // destroyThread holds this monitor from setting stopping until its wait()
                        // releases it. This notify therefore cannot arrive before that wait. Another
                        // engine's stop may end this loop before this engine has a destroyThread.
                        if (destroyThread != null) {
                            synchronized (destroyThread) {
                                destroyThread.notify();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The player that this loop drove ends with it.
                        releasePlayer();
                    }
                }
            };
        }

        /**
         * With 180 frames, framesPerSecond is 180*120/360 = 60 in integer arithmetic, frameDelay
         * is 16.67 ms, pixelsPerStep is 16.67, angleStep is 2 degrees per frame and loopDuration
         * is 3000 ms.
         */
        private void updateTiming() {
            framesPerSecond = loopFrames[wallpaperIndex] * 120 / 360; //target fps: 60
            frameDelay = 1000. / framesPerSecond;
            pixelsPerStep = frameDelay * framesPerSecond / 60.;
            angleStep = 360 / loopFrames[wallpaperIndex];
            loopDuration = frameDelay * loopFrames[wallpaperIndex];
        }

        /**
         * Returns false without building a listener when there is no accelerometer; the listener
         * is registered later, in onVisibilityChanged.
         */
        private boolean initSensor(SensorManager sm) {
            if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) return false;
            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        float[] g = event.values.clone();

                        double norm_Of_g = sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);

                        // Normalize the accelerometer vector
                        g[0] = (float) (g[0] / norm_Of_g);
                        g[1] = (float) (g[1] / norm_Of_g);

                        // Gravity's angle in the screen plane, negated: held upright (about 0, 1)
                        // gives 0, and gravity along +x (1, 0) gives atan2 90, so -90, which
                        // becomes 270 below.
                        int inclination = -(int) round(toDegrees(atan2(g[0], g[1])));

                        if (display != null) inclination = adjustForRotation(inclination);

                        if (inclination < 0)
                            inclination += 360; //correct for counter-clockwise spinning
                        //filter out jitter
                        if (recentAngles[1] != -1 //two readings recorded
                                && ((inclination >= recentAngles[0] && inclination >= recentAngles[1]) //getting larger
                                || (inclination <= recentAngles[0] && inclination <= recentAngles[1])) //getting smaller
                                ) targetAngle = inclination;
                        // A reading is taken only when it is at or above both of the two before
                        // it, or at or below both; after 10 and 12, a reading of 11 is dropped and
                        // 14 is taken. The history shifts either way, and the first two readings
                        // only fill it.
                        recentAngles[1] = recentAngles[0];
                        recentAngles[0] = inclination;
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            return true;
        }

        //process scrolling if any
        private void applyScroll() {
            //convert pixels to a playback offset
            double newTarget = scrollOffset;
            // Converts drag pixels to milliseconds against a 1080-pixel reference, so on a
            // 1920-pixel-high surface 96 px gives 96*1080/1920*2 = 108 ms. newTarget keeps the raw
            // pixels read here, so only that amount is subtracted and any drag that onScroll adds
            // meanwhile is kept.
            double scaledOffset = scrollOffset * 1080 / surfaceHeight * 2;
            //reversing direction needs separate treatment
            if ((direction > 0 && newTarget < 0) || (direction < 0 && newTarget > 0)) {
                // A drag against the current direction swaps clips; releasing first saves the
                // current position.
                releasePlayer();
                //mirror the position for the reversed clip
                if (playbackPosition != 0) playbackPosition = (int) loopDuration - playbackPosition;
                // With a 3000 ms loop, playing forward at 1000 ms, a leftward drag of 108 ms
                // mirrors to 2000 in the reversed clip and targets 2108.
                targetPosition = playbackPosition + abs((int) scaledOffset);
                // A target past the loop's end wraps once: 3050 becomes 50.
                if (targetPosition >= loopDuration) targetPosition -= loopDuration;
                direction = -direction;
                createPlayer();
                synchronized (this) {
                    scrollOffset -= newTarget;
                }
            } else {
                // In the same direction the target grows from the previous target, so repeated
                // drags add up even before playback reaches them.
                playbackPosition = player.getCurrentPosition();
                targetPosition = targetPosition + abs((int) scaledOffset);
                if (targetPosition >= loopDuration) targetPosition -= loopDuration;
                synchronized (this) {
                    scrollOffset -= newTarget;
                }
            }
            if (!player.isPlaying()) player.start();
        }

        /**
         * Picks the shorter way round from the clip's current angle to targetAngle and sets the
         * target, swapping clips when that way is opposite to direction.
         */
        private void syncToOrientation() {
            int currentAngle = 0;
            switch (direction) {
                case -1:
                    // Position 1500 ms at 16.67 ms per frame is frame 90, which at 2 degrees per
                    // frame is 180 degrees; in the reversed clip the angle counts down from 360.
                    currentAngle = 360 - (int) (player.getCurrentPosition() * angleStep / frameDelay);
                    break;
                case 1:
                    currentAngle = (int) (player.getCurrentPosition() * angleStep / frameDelay);
                    break;
            }
            // Forward when the turn from current to target, taken modulo 360, lies strictly
            // between 0 and 180: current 350 and target 20 give 20 + 360 - 350 = 30, so forward. A
            // difference of exactly 0 or 180 goes backward.
            if ((targetAngle - currentAngle < 180 && targetAngle - currentAngle > 0)
                    || (targetAngle + 360 - currentAngle < 180 && targetAngle + 360 - currentAngle > 0)) {
                //spinning forward
                if (direction == 1) //no direction change needed
                    targetPosition = (int) (targetAngle * frameDelay / angleStep);
                else //spinning the other way, switch direction
                {
                    releasePlayer();
                    // releasePlayer has just saved the position, and frameDelay times loopFrames
                    // is loopDuration, so 2000 ms in the reversed clip becomes 1000 in the forward
                    // one.
                    playbackPosition = ((int) (frameDelay * loopFrames[wallpaperIndex])) - playbackPosition;
                    // Target 20 degrees gives 20*16.67/2 = 166 ms.
                    targetPosition = (int) (targetAngle * frameDelay / angleStep);
                    direction = 1;
                    createPlayer();
                }
            } else { //spinning backwards
                if (direction == -1) //no direction change needed
                    targetPosition = (int) ((360 - targetAngle) * frameDelay / angleStep);
                else { //spinning the other way, switch direction
                    releasePlayer();
                    playbackPosition = ((int) (frameDelay * loopFrames[wallpaperIndex])) - playbackPosition;
                    // The reversed clip counts angles down from 360, so target 300 degrees lies at
                    // (360-300)*16.67/2 = 500 ms.
                    targetPosition = (int) ((360 - targetAngle) * frameDelay / angleStep);
                    direction = -1;
                    createPlayer();
                }
            }
            if (!player.isPlaying()) player.start();
        }


        /**
         * Loads the clip for the current index and direction from raw resources, makes it loop,
         * seeks to playbackPosition and draws into the wallpaper surface, without starting
         * playback.
         */
        private void createPlayer() {
            String fileName = "raw/" + videoNames[wallpaperIndex];
            // An existing player is kept, so callers release it first to change clips.
            if (player != null) return;
            if (direction == -1) fileName += "_rev";
            synchronized (this) {
                player = MediaPlayer.create(getBaseContext(), getResources()
                        .getIdentifier(fileName, null, getBaseContext().getPackageName()));
                player.setLooping(true);
                player.seekTo(playbackPosition);
                // Crops rather than letterboxes to fill the surface; the call exists on API 16 and
                // above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                try {
                    // Relies on onSurfaceCreated having stored surfaceHolder first.
                    player.setSurface(surfaceHolder.getSurface());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Records the position before release so the next createPlayer resumes at the same frame;
         * a null player is left as it is.
         */
        private void releasePlayer() {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                playbackPosition = player.getCurrentPosition();
                player.reset();
                player.release();
                player = null;
            }
        }

        /**
         * The platform reports 0 to 359 degrees here, or ORIENTATION_UNKNOWN, which is skipped, so
         * no negative correction is needed; the filter matches the accelerometer one and shares
         * its history.
         */
        private void initOrientationListener() {
            orientationListener = new OrientationEventListener(getBaseContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int inclination) {
                    if (inclination != OrientationEventListener.ORIENTATION_UNKNOWN) {
                        if (display != null) inclination = adjustForRotation(inclination);
                        if (recentAngles[1] != -1 //two readings recorded
                                && ((inclination >= recentAngles[0] && inclination >= recentAngles[1]) //getting larger
                                || (inclination <= recentAngles[0] && inclination <= recentAngles[1])) //getting smaller
                                ) targetAngle = inclination;
                        recentAngles[1] = recentAngles[0];
                        recentAngles[0] = inclination;
                    }
                }
            };
        }


        class ScrollListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                scrolling = true;
                // distanceX is the previous minus the current x, so negating it makes a rightward
                // drag positive. Fractions are dropped per event.
                // The animation thread takes offset away in applyScroll under the same lock.
                synchronized (VideoEngine.this) {
                    scrollOffset += (int) -distanceX;
                }
                return true;
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                                     int height) {
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // The height scales drag distances in applyScroll.
            surfaceHolder = holder;
            surfaceHeight = holder.getSurfaceFrame().height();
            wallpaperIndex = prefs.getInt("wpId", 0);
            updateTiming();
            // Creation runs off the callback thread because after a configuration change it waits
            // for the destroy thread to clear stopping.
            createThread = new Thread() {
                @Override
                public void run() {
                    try {
                        synchronized (this) {
                            if (configChanged) {
                                while (stopping) {
                                    Thread.sleep(50);
                                }
                            }
                            createPlayer();
                            // hidden decides whether the loop plays or idles, and the preview
                            // counts as visible.
                            if (isPreview() || isVisible()) hidden = false;
                            else hidden = true;
                            // Clearing this ends the window in which a preview engine's visibility
                            // changes leave hidden untouched.
                            configChanged = false;
                            // A thread starts only once: a loop that a configuration change ended
                            // runs again in a new thread.
                            if (animationThread.getState() == Thread.State.TERMINATED)
                                animationThread = new Thread(animation);
                            if (!animationThread.isAlive())
                                animationThread.start();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            createThread.start();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Runs off the callback thread because it may block in wait().
            destroyThread = new Thread() {
                @Override
                public void run() {
                    try {
                        synchronized (this) {
                            // When hidden, the loop itself releases the player, so this path does
                            // not.
                            if (!hidden) {
                                if (configChanged) {
                                    // Ends every engine's loop, since the flag is static; this
                                    // thread then waits on itself for the loop's notify.
                                    stopping = true;
                                    wait();
                                }
                                releasePlayer();
                            }
                            // Cleared once the player is gone, so new loops can run and a waiting
                            // create thread can go on.
                            stopping = false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            destroyThread.start();
        }

        @Override
        public void onDestroy() {
            // Ends the animation thread, which would otherwise poll on while hidden.
            animationThread.interrupt();
            super.onDestroy();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Drags reach ScrollListener only while the gestures preference is on, which is the
            // default.
            if (prefs.getBoolean("gestures", true)) {
                gestureDetector.onTouchEvent(event);
            }
            super.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // Each visibility change is reported as a screen view.
                tracker.setScreenName("WP visible");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                // Tilt input stays off when the sensors preference is false, and only one of the
                // two listeners exists.
                if (prefs.getBoolean("sensors", true)) {
                    if (sensorListener != null)
                        sensorManager.registerListener(sensorListener,
                                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                SensorManager.SENSOR_DELAY_NORMAL);
                    else if (orientationListener != null && orientationListener.canDetectOrientation())
                        orientationListener.enable();
                }
                // During a configuration change a preview engine leaves hidden to the create
                // thread.
                if (!configChanged || !isPreview()) hidden = false;
            } else {
                tracker.setScreenName("WP invisible");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                // Listeners are turned off regardless of the sensors preference, which stops tilt
                // updates while the wallpaper is unseen.
                if (sensorListener != null)
                    sensorManager.unregisterListener(sensorListener);
                else if (orientationListener != null) orientationListener.disable();
                if (!configChanged || !isPreview()) hidden = true;
            }
        }

    }
}
