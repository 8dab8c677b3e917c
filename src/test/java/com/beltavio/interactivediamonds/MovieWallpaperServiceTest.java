/*
 * Robolectric tests of the live wallpaper engine. Before each test a fresh service is set up, each
 * clip and its reversed clip get a 3000 ms length in ShadowMediaPlayer, every MediaPlayer created
 * is recorded, and an accelerometer is added. show plays the host's part: it creates an engine,
 * gives it a connection object and a 1080 by 1920 surface, makes it visible, then waits for a
 * player. Tests then tilt the sensor, swipe, change preferences or visibility, and check the
 * state, source and position of the first player not yet released.
 */
package com.beltavio.interactivediamonds;

import static com.beltavio.interactivediamonds.AppTestSupport.hits;
import static com.beltavio.interactivediamonds.AppTestSupport.idleUntil;
import static com.beltavio.interactivediamonds.AppTestSupport.uncaught;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MovieWallpaperServiceTest {
    /**
     * Every MediaPlayer created during the test, in creation order, released ones included. It is
     * copy-on-write because players may be added while the test reads it.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private movieWallpaperService service;
    private SensorManager sensors;
    private WallpaperService.Engine engine;

    /** The surface the host hands the engine: a phone-sized frame. */
    private static final SurfaceHolder SURFACE = new SurfaceHolder() {
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        // Both lockCanvas methods return null, so the engine gets no canvas to draw on from this
        // surface.
        public Canvas lockCanvas() { return null; }
        public Canvas lockCanvas(Rect dirty) { return null; }
        public void unlockCanvasAndPost(Canvas canvas) { }
        // The frame size is the only value this surface gives the engine.
        public Rect getSurfaceFrame() { return new Rect(0, 0, 1080, 1920); }
        public Surface getSurface() { return null; }
    };

    @Before
    public void createService() {
        service = Robolectric.setupService(movieWallpaperService.class);
        // A phone's decoder knows each clip's length: 180 frames at 60 fps.
        for (String clip : new String[] {"diamond_blue", "pink_diamonds", "diamonds3"}) {
            // 3000 is the clip length in ms and 0 the preparation delay, so prepare completes
            // without waiting.
            ShadowMediaPlayer.addMediaInfo(source(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
            ShadowMediaPlayer.addMediaInfo(source(clip + "_rev"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // Registered after the media info, so every player the engine creates from now on lands in
        // players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer, getDefaultSensor would return null.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void hide() {
        if (engine != null) {
            engine.onVisibilityChanged(false);
            engine.onSurfaceDestroyed(SURFACE);
        }
    }

    private DataSource source(String clip) {
        // The URI is built in the same android.resource form the engine's player source is matched
        // against, so addMediaInfo applies to the engine's players.
        return DataSource.toDataSource("android.resource://" + service.getPackageName() + "/" + clip(clip));
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences(service.getString(R.string.sh_prefs), Context.MODE_PRIVATE);
    }

    /** Takes the engine, hands it a surface and shows it, as the wallpaper host does. */
    private void show() throws Exception {
        engine = service.onCreateEngine();
        // Robolectric can't attach an engine (its WallpaperManager shadow needs an SDK 36 class), so
        // the engine gets the connection that attach would have given it, one of a home screen.
        Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object connection = ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", connection);
        engine.onSurfaceCreated(SURFACE);
        Thread.sleep(200);
        engine.onVisibilityChanged(true);
        // Returns once the engine has created a player that is not yet released.
        idleUntil(() -> live() != null);
    }

    /** The player that is not released, or null. */
    private ShadowMediaPlayer live() {
        for (MediaPlayer player : players) {
            // Returns the first unreleased player in creation order.
            if (shadowOf(player).getState() != State.END) {
                return shadowOf(player);
            }
        }
        return null;
    }

    private int clip(String name) {
        // getIdentifier returns 0 for a name that has no raw resource.
        return service.getResources().getIdentifier(name, "raw", service.getPackageName());
    }

    private void tilt(float x, float y) {
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {x, y, 0}).build());
        }
    }

    /** Lets the clip play on, a frame at a time, until the condition holds. */
    private void playUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        idleUntil(() -> {
            // Each round advances the looper's clock by 16 ms, about one frame at 60 fps, before
            // the check. idleUntil adds a real 20 ms sleep between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.getAsBoolean();
        });
    }

    private void swipe(float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // y stays at 900 for the whole swipe, and metaState is 0.
        engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 900, 0));
        for (int step = 1; step <= 4; step++) {
            // Four evenly spaced moves. From 100 to 700 they reach x = 250, 400, 550 and 700, 20
            // ms apart.
            float x = fromX + (toX - fromX) * step / 4;
            engine.onTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE, x, 900, 0));
        }
        engine.onTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 900, 0));
    }

    @Test
    public void w1_enginePlaysTheClipOfTheStoredWallpaper() throws Exception {
        // wpId 2 selects diamonds3, as the first assertion checks.
        prefs().edit().putInt("wpId", 2).commit();
        show();
        assertEquals(clip("diamonds3"), live().getSourceResId());
        // PREPARED rather than STARTED: with no tilt or swipe, the clip is not played.
        assertEquals(State.PREPARED, live().getState());
        assertTrue(hits().get(hits().size() - 1).contains("screen=WP visible"));
    }

    @Test
    public void w2_tiltTurnsTheClipToTheAngleAndTheOtherWayUsesTheReversedClip() throws Exception {
        show();
        // -9.8 on x alone puts the full gravity along one axis, a 90 degree tilt.
        tilt(-9.8f, 0);
        // 90 degrees lie 90 frames of 2 degrees, 750 ms, into the clip.
        playUntil(() -> live().getState() == State.PAUSED && live().getCurrentPositionRaw() >= 740);
        // The position must be at least 740 and below 900. The lower bound leaves a little room
        // around 750, and staying under 900 shows the clip stopped near the angle instead of
        // playing on.
        assertTrue(live().getCurrentPositionRaw() < 900);
        assertEquals(clip("diamond_blue"), live().getSourceResId());

        // Tilting the other way switches the player to the reversed clip.
        tilt(9.8f, 0);
        idleUntil(() -> live() != null && live().getSourceResId() == clip("diamond_blue_rev"));
    }

    @Test
    public void sensorsRegisterOnlyWhenTheSwitchIsOn() throws Exception {
        // With sensors turned off, show registers no accelerometer listener.
        prefs().edit().putBoolean("sensors", false).commit();
        show();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        tilt(-9.8f, 0);
        // Tilting with no listener leaves the clip merely prepared.
        Thread.sleep(200);
        assertEquals(State.PREPARED, live().getState());
    }

    @Test
    public void aConfigurationChangeStopsTheOtherEngineQuietlyAndTheRecreatedSurfaceTurnsAgain() throws Exception {
        // show is called twice on one service; other keeps the first engine.
        show();
        WallpaperService.Engine other = engine;
        show();
        List<Throwable> uncaught = uncaught();
        // The configuration change, followed by destroying the surface, is expected to stop the
        // first engine without any uncaught throw.
        service.onConfigurationChanged(service.getResources().getConfiguration());
        engine.onSurfaceDestroyed(SURFACE);
        // animationThread is private and read by reflection. It is joined for up to 2 s so that
        // any throw from its end is collected before the check.
        ReflectionHelpers.<Thread>getField(other, "animationThread").join(2000);
        assertTrue(uncaught.toString(), uncaught.isEmpty());

        // The same engine gets a surface again and must still turn with a tilt.
        engine.onSurfaceCreated(SURFACE);
        Thread.sleep(200);
        engine.onVisibilityChanged(true);
        tilt(-9.8f, 0);
        playUntil(() -> {
            // The newest player is the last one created, since the earlier ones were released.
            ShadowMediaPlayer latest = shadowOf(players.get(players.size() - 1));
            return latest.getState() == State.PAUSED && latest.getCurrentPositionRaw() >= 740;
        });
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }

    @Test
    public void aDestroyedEngineEndsItsAnimationThread() throws Exception {
        show();
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(SURFACE);
        // onDestroy comes after hiding and surface loss, the order the host uses.
        engine.onDestroy();
        Thread animation = ReflectionHelpers.getField(engine, "animationThread");
        // Joined for up to 2 s; the thread must have ended within that time.
        animation.join(2000);
        assertFalse(animation.isAlive());
    }

    @Test
    public void w3_swipeScrollsTheClipOnlyWhenGesturesAreOn() throws Exception {
        // Gestures turned off: the swipe must leave the clip prepared.
        prefs().edit().putBoolean("gestures", false).commit();
        show();
        swipe(100, 700);
        Thread.sleep(200);
        assertEquals(State.PREPARED, live().getState());

        // The preference changes while the engine runs, and the next swipe already honours it.
        prefs().edit().putBoolean("gestures", true).commit();
        swipe(100, 700);
        // STARTED means the swipe made the clip play.
        idleUntil(() -> live().getState() == State.STARTED);
    }

    @Test
    public void w4_hiddenReleasesThePlayerAndShownAgainReadsTheWallpaperAnew() throws Exception {
        show();
        // Hiding unregisters the sensor listener at once, while the player is released later on
        // the looper.
        engine.onVisibilityChanged(false);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // A released player reaches State.END, so live() returns null once none is left.
        idleUntil(() -> live() == null);
        assertTrue(hits().get(hits().size() - 1).contains("screen=WP invisible"));

        // wpId 1 selects pink_diamonds, which shows the stored wallpaper is read again each time
        // the engine becomes visible.
        prefs().edit().putInt("wpId", 1).commit();
        engine.onVisibilityChanged(true);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        idleUntil(() -> live() != null);
        assertEquals(clip("pink_diamonds"), live().getSourceResId());
    }
}
