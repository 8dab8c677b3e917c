/*
 * Robolectric tests of the main screen. Most tests first serve a config through
 * AppTestSupport.serveConfig, then start MainActivity and wait until its progress dialog closes,
 * which marks that the config was read. Assertions then read button captions, the intents the
 * activity started, the dialogs that are showing, and the analytics and ad lines in the log. The
 * controller field holds the latest started activity so that close can tear it down, both after
 * each test and in the middle of a test before a second start.
 */
package com.beltavio.interactivediamonds;

import static com.beltavio.interactivediamonds.AppTestSupport.CONFIG;
import static com.beltavio.interactivediamonds.AppTestSupport.ICON;
import static com.beltavio.interactivediamonds.AppTestSupport.SPLASH_IMAGE;
import static com.beltavio.interactivediamonds.AppTestSupport.adLogs;
import static com.beltavio.interactivediamonds.AppTestSupport.assertTracked;
import static com.beltavio.interactivediamonds.AppTestSupport.chooseConsent;
import static com.beltavio.interactivediamonds.AppTestSupport.closeAd;
import static com.beltavio.interactivediamonds.AppTestSupport.countTracked;
import static com.beltavio.interactivediamonds.AppTestSupport.dialogWith;
import static com.beltavio.interactivediamonds.AppTestSupport.hits;
import static com.beltavio.interactivediamonds.AppTestSupport.idleUntil;
import static com.beltavio.interactivediamonds.AppTestSupport.serveConfig;
import static com.beltavio.interactivediamonds.AppTestSupport.uncaught;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These three strings are analytics categories as they appear after &ec= in the logged hits.
     */
    private static final String BUTTONS = "IDiamonds Main Buttons";
    private static final String WALLPAPER = "IDiamonds initWallpaper";
    private static final String ADS = "IDiamonds Main Buttons Ads";
    /**
     * Four config lines that describe one splash app. Tests pass all four, or replace one of them,
     * such as the image URL.
     */
    private static final String[] SPLASH = {
        "splashTitle=Neon Rings", "splashDescription=Glowing rings.", "splashImage=" + SPLASH_IMAGE,
        "splashPackage=com.example.neonrings"};

    /**
     * Controller of the latest started activity. Each start overwrites it, so close tears down
     * only that activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void noClickPending() {
        // pendingClickId is static, so a value left behind by an earlier test would otherwise
        // carry into the next activity.
        ReflectionHelpers.setStaticField(MainActivity.class, "pendingClickId", -3);
    }

    @After
    public void close() {
        // Null when a test failed before starting any activity. The isDestroyed check skips an
        // activity that the test already closed or destroyed itself.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the main screen and waits until the spinner says the config was read. */
    private MainActivity start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // If no progress dialog ever showed, start returns at once without waiting for the config.
        Dialog spinner = spinner();
        if (spinner != null) {
            idleUntil(() -> !spinner.isShowing());
        }
        return controller.get();
    }

    /** The spinner of the latest start. */
    private static Dialog spinner() {
        // Every earlier start in the same test left its own spinner in the shown list, so the last
        // ProgressDialog found belongs to the latest start.
        Dialog spinner = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                spinner = dialog;
            }
        }
        return spinner;
    }

    private MainActivity start() throws InterruptedException {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private String caption(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Null when the click started nothing, for example when an interstitial holds the click
        // back.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private void resolve(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Registers an activity that resolves this intent, so the package manager's queries for it
        // find a match.
        info.activityInfo.packageName = "com.android.system";
        info.activityInfo.name = "Picker";
        packageManager().addResolveInfoForIntent(intent, info);
    }

    @Test
    public void m1_startShowsTheScreenAndASpinnerUntilTheConfigIsRead() throws Exception {
        // The activity is built directly instead of through start, so the spinner and the default
        // screen are checked before the config arrives.
        serveConfig();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Dialog spinner = spinner();
        assertEquals("Please wait…", shadowOf((ProgressDialog) spinner).getMessage().toString());
        BitmapDrawable drawable = (BitmapDrawable) activity.findViewById(R.id.activityMainId).getBackground();
        int background = shadowOf(drawable.getBitmap()).getCreatedFromResId();
        // getCreatedFromResId tells which resource the background bitmap was decoded from. Any of
        // three images is accepted, not a single one.
        assertTrue(Arrays.asList(R.drawable.diamond_blue_img, R.drawable.heart_scene_img, R.drawable.diamonds3_img).contains(background));
        assertEquals("Hover Hearts 3D", caption(activity, R.id.textButton1));
        assertEquals("Hover Blocks 3D", caption(activity, R.id.textButton4));
        assertNotNull(activity.findViewById(R.id.setWallpaper));
        assertNotNull(activity.findViewById(R.id.settingsBtn));
        assertNotNull(activity.findViewById(R.id.adViewBannerMain));
        // The first hit in the log is the screen view logged on start.
        assertTrue(hits().get(0).contains("screen=IDiamonds Main Buttons screen adid=true {&t=screenview}"));
        // Waits for the config read to finish, so the test does not end while the activity's
        // threads are still fetching.
        idleUntil(() -> !spinner.isShowing());
    }

    @Test
    public void m2_configRelabelsTheButtonsAndPointsThemAtItsPackages() throws Exception {
        // Two entries of title, icon and package replace buttons 1 and 2 in order. Button 3 keeps
        // its default caption and package.
        serveConfig("title=Ruby Hearts", "icon=" + ICON, "package=com.example.rubyhearts",
                "title=Snow Globe", "icon=" + ICON, "package=com.example.snowglobe");
        MainActivity activity = start();
        assertEquals("Ruby Hearts", caption(activity, R.id.textButton1));
        assertEquals("Snow Globe", caption(activity, R.id.textButton2));
        assertEquals("Cubes and Dices", caption(activity, R.id.textButton3));
        // A downloaded icon replaces the button's background with a bitmap.
        assertTrue(activity.findViewById(R.id.appButton1).getBackground() instanceof BitmapDrawable);
        assertEquals(Uri.parse("market://details?id=com.example.snowglobe"), click(activity, R.id.appButton2).getData());
        assertEquals(Uri.parse("market://details?id=com.beltavio.cubesanddices"), click(activity, R.id.appButton3).getData());
    }

    @Test
    public void configReaderSkipsCommentsBlankLinesKeysWithoutValuesAndBadNumbers() throws Exception {
        // The first six lines are all dropped: a comment, a blank line, a key without "=", a key
        // with an empty value, a splash frequency that is not a number, and one that is empty. The
        // first complete entry therefore still lands on button 1.
        serveConfig("# title=Hidden", "", "title", "title=", "valSplashFreq=often", "baseSplashFreq=",
                "title=Ruby Hearts", "icon=" + ICON, "package=com.example.rubyhearts", SPLASH[0], SPLASH[1], SPLASH[2], SPLASH[3]);
        MainActivity activity = start();
        assertEquals("Ruby Hearts", caption(activity, R.id.textButton1));
        // Button 2 keeps its default, since only one entry was given.
        assertEquals("Christmas Sparks", caption(activity, R.id.textButton2));
        // The splash odds keep their defaults, under which it always shows.
        assertNotNull(dialogWith("Glowing rings."));
        close();

        // Here two titles come before one icon and two packages, so the lines do not form title,
        // icon, package entries. The test expects button 1 to keep its default caption and
        // package.
        serveConfig("title=Ruby Hearts", "title=Snow Globe", "icon=" + ICON, "package=com.example.rubyhearts",
                "package=com.example.snowglobe");
        activity = start();
        // The caption check alone would not show the package, so the click confirms button 1 still
        // opens its default store page.
        assertEquals("Hover Hearts 3D", caption(activity, R.id.textButton1));
        assertEquals(Uri.parse("market://details?id=com.beltavio.hoverhearts3d"), click(activity, R.id.appButton1).getData());
    }

    @Test
    public void anIconThatIsNotAnImageLeavesItsButtonAsItWas() throws Exception {
        // As a phone's decoder does, data that is no image decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The icon URL points at the config file itself, whose data is not an image.
        serveConfig("title=Ruby Hearts", "icon=https://config.example/" + CONFIG, "package=com.example.rubyhearts");
        MainActivity activity = start();
        assertEquals("Hover Hearts 3D", caption(activity, R.id.textButton1));
    }

    @Test
    public void closingWhileTheConfigLoadsLeavesTheClosedScreenAlone() throws Exception {
        List<Throwable> uncaught = uncaught();
        // A loopback socket with a backlog of 1 that accepts connections but never answers, so the
        // icon request hangs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serveConfig("title=Ruby Hearts", "icon=http://localhost:" + silent.getLocalPort() + "/ruby_hearts.png",
                    "package=com.example.rubyhearts", SPLASH[0], SPLASH[1], SPLASH[2], SPLASH[3]);
            // Reading the private firstLoad field by reflection and waiting for it to turn false
            // means the destroy below happens during the read, not before it starts.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The config is being read: its icon waits on the silent server.
            idleUntil(() -> !(boolean) ReflectionHelpers.getField(controller.get(), "firstLoad"));
            // The activity is destroyed while the socket is still open, so the download is still
            // pending at that point.
            controller.pause().stop().destroy();
        }
        // Closing the socket at the end of the try ends the hanging download. img is then joined
        // for up to 5 s, so anything it posts is queued before the idle below runs it.
        controller.get().img.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(uncaught.toString(), uncaught.isEmpty());
        // The destroyed screen must not show the splash that its config offered.
        assertNull(dialogWith("Glowing rings."));
    }

    @Test
    public void splashImageDownloadsOffTheMainThread() throws Exception {
        // Only the splash image URL points at the silent socket; the icon comes from ConfigServer
        // as usual.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            serveConfig("title=Ruby Hearts", "icon=" + ICON, "package=com.example.rubyhearts", SPLASH[0], SPLASH[1],
                    "splashImage=http://localhost:" + silent.getLocalPort() + "/neon_rings.png", SPLASH[3]);
            // The silent server closes after 4 s, so a main thread that waits on it comes back.
            new Thread(() -> {
                try {
                    Thread.sleep(4000);
                    silent.close();
                } catch (InterruptedException | IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // If the image download blocked the main thread, setup or idling would stall until the
            // socket closes at 4 s. Finishing in under 3 s shows the captions were applied while
            // the image was still waiting.
            long began = System.currentTimeMillis();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            idleUntil(() -> caption(controller.get(), R.id.textButton1).equals("Ruby Hearts"));
            assertTrue(System.currentTimeMillis() - began < 3000);
        }
    }

    @Test
    public void m3_splashOffersTheAppAndInstallOpensItsStorePage() throws Exception {
        // Only the splash lines are served, so the buttons keep their defaults.
        serveConfig(SPLASH);
        MainActivity activity = start();
        AlertDialog splash = (AlertDialog) dialogWith("Glowing rings.");
        assertEquals("Neon Rings", shadowOf(splash).getTitle());
        assertTrue(splash.findViewById(R.id.splashImage).getBackground() instanceof BitmapDrawable);
        // The Install button opens the splash app's store page and logs "'Neon Rings Install'
        // clicked".
        splash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.example.neonrings"), shadowOf(activity).getNextStartedActivity().getData());
        assertTracked(BUTTONS, "'Neon Rings Install' clicked");
        // Closing first lets the next start begin with a fresh controller and activity.
        close();

        // The second and third starts reuse the same served config, and the splash shows on each
        // of them.
        activity = start();
        splash = (AlertDialog) dialogWith("Glowing rings.");
        // The negative button logs the "Cancel" hit.
        splash.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        close();
        activity = start();
        ((AlertDialog) dialogWith("Glowing rings.")).cancel();
        // Cancelling the dialog, as the back key does, logs the separate "BACK" hit.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the third screen is checked here: its cancel started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTracked(BUTTONS, "'Neon Rings Cancel' clicked");
        assertTracked(BUTTONS, "'Neon Rings BACK' clicked");
    }

    @Test
    public void splashIsOfferedOnlyForAnAppThatIsNotInstalled() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.neonrings";
        // With the package reported as installed, the splash for it is skipped.
        packageManager().installPackage(installed);
        serveConfig(SPLASH);
        start();
        assertNull(dialogWith("Glowing rings."));
    }

    @Test
    public void m4_appButtonIsTrackedAndOpensTheStorePage() throws Exception {
        serveConfig();
        MainActivity activity = start();
        Intent store = click(activity, R.id.appButton3);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.beltavio.cubesanddices"), store.getData());
        // NO_HISTORY is set, so the store activity leaves no entry to return to.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTracked(BUTTONS, "'Cubes and Dices' clicked");
    }

    @Test
    public void storeLinkFallsBackToTheWebPageWhenNoAppTakesTheMarketLink() throws Exception {
        serveConfig();
        MainActivity activity = start();
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.beltavio.hoverblocks3d");
        resolve(new Intent(Intent.ACTION_VIEW, web));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves. Only the web URI is registered, so the market link fails and the
        // app falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(web, click(activity, R.id.appButton4).getData());
    }

    @Test
    public void m5_setWallpaperOpensThePreviewOfThisWallpaperAndItsResultClosesTheScreen() throws Exception {
        // The preview action is registered before start, so the click resolves it.
        resolve(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER));
        serveConfig();
        MainActivity activity = start();
        Intent preview = click(activity, R.id.setWallpaper);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        assertEquals(new ComponentName(activity, movieWallpaperService.class),
                preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTracked(WALLPAPER, "ACTION_CHANGE_LIVE_WALLPAPER");
        // Even a canceled result from the preview closes the main screen.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setWallpaperFallsBackToTheChooserWithAToast() throws Exception {
        // Only the chooser action resolves, so the click passes over the preview for it and a
        // toast names the wallpaper to pick.
        resolve(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        serveConfig();
        MainActivity activity = start();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, click(activity, R.id.setWallpaper).getAction());
        assertEquals("Choose \"Interactive Diamonds\" from the list", ShadowToast.getTextOfLatestToast());
        assertTracked(WALLPAPER, "ACTION_LIVE_WALLPAPER_CHOOSER");
    }

    @Test
    public void notSupportedDialogIsTrackedOnce() throws Exception {
        serveConfig();
        MainActivity activity = start();
        // Neither wallpaper action resolves here, so the click starts nothing and the
        // not-supported dialog shows instead.
        assertNull(click(activity, R.id.setWallpaper));
        AlertDialog dialog = (AlertDialog) dialogWith("Live wallpapers are not supported on this device.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is opened a second time, and this time it is closed by cancelling rather than
        // by its button.
        activity.findViewById(R.id.setWallpaper).performClick();
        ((AlertDialog) dialogWith("Live wallpapers are not supported on this device.")).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog was shown twice, yet exactly one hit is expected.
        assertTracked(WALLPAPER, "Wallpaper not supported");
    }

    @Test
    public void m6_settingsButtonOpensTheSettings() throws Exception {
        serveConfig();
        MainActivity activity = start();
        assertEquals(new ComponentName(activity, SettingsActivity.class), click(activity, R.id.settingsBtn).getComponent());
        assertTracked(BUTTONS, "'Settings' clicked");
    }

    @Test
    public void m7_linkOrAppExtraOpensItAndCloses() throws Exception {
        // No config is served: the link extra makes the activity open the link and finish by
        // itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = start(intent.putExtra("link", "https://example.com/news"));
        assertEquals(Uri.parse("https://example.com/news"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
        close();

        // A fresh intent, so the "link" extra from the first start is not carried along with
        // "app".
        intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        activity = start(intent.putExtra("app", "com.example.snowglobe"));
        assertEquals(Uri.parse("market://details?id=com.example.snowglobe"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void m8_adsWaitForConsentThenLoadAndATimedInterstitialShows() throws Exception {
        // The config sets longTime to 500, and the test expects the interstitial to show without
        // any click.
        serveConfig("longTime=500");
        start();
        // No ad line is logged before consent is chosen.
        assertTrue(adLogs().isEmpty());
        chooseConsent("Non-personalized ads");
        // The first ad line is the interstitial load with the non-personalized flag npa=1. The
        // next line carries the same extras.
        assertTrue(adLogs().get(0).matches("interstitial \\S+ load testDevices=\\[.+] extras=\\{AdMobAdapter\\{npa=1}}"));
        assertTrue(adLogs().get(1).endsWith("extras={AdMobAdapter{npa=1}}"));
        assertTracked(ADS, "AdLoaded");
        // Pausing and resuming the activity is forwarded to the banner, which logs both steps.
        controller.pause().resume();
        assertTrue(adLogs().containsAll(Arrays.asList("banner pause", "banner resume")));

        // No click is made; the interstitial appears on a timer.
        idleUntil(() -> dialogWith("Test ad") != null);
        assertTracked(ADS, "AdOpened");
        assertTracked(ADS, "AdImpression");
        closeAd();
        assertTracked(ADS, "AdClosed");
    }

    @Test
    public void clickWaitingBehindAnInterstitialRunsWhenItCloses() throws Exception {
        // With both ad-frequency values at 1, the test expects the first click to be held behind
        // an interstitial.
        serveConfig("baseAdFreq=1", "valAdFreq=1");
        MainActivity activity = start();
        chooseConsent("Non-personalized ads");
        // The settings click starts nothing yet. Settings opens only once closeAd has run.
        assertNull(click(activity, R.id.settingsBtn));
        assertNotNull(dialogWith("Test ad"));
        closeAd();
        assertEquals(new ComponentName(activity, SettingsActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        // Exactly one AdClosed hit, so running the held click does not log a second close.
        assertEquals(1, countTracked(ADS, "AdClosed"));
    }

    @Test
    public void storedConsentChoiceIsReadOnTheNextStart() throws Exception {
        serveConfig();
        start();
        // The personalized choice is stored, and the next start reads it.
        chooseConsent("Personalized ads");
        close();

        start();
        // ShadowLog keeps lines across both starts, so a count of two means the second start
        // loaded ads without asking for consent again.
        idleUntil(() -> countTracked(ADS, "AdLoaded") == 2);
        assertNull(dialogWith("Personalized ads"));
        // "extras={}" carries no npa flag, which is the personalized request.
        assertTrue(adLogs().get(adLogs().size() - 1).endsWith("extras={}"));
    }
}
