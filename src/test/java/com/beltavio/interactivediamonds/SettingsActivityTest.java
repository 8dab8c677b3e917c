/*
 * Drives SettingsActivity under Robolectric through its controls and checks three results: the
 * values it writes to the app's SharedPreferences, the activities its buttons start, and the
 * events it tracks. The consent form appears as a dialog that chooseConsent answers. Ad requests
 * are checked through the log lines that adLogs() returns. start() keeps the controller so that
 * close() can tear the activity down after each test.
 */
package com.beltavio.interactivediamonds;

import static com.beltavio.interactivediamonds.AppTestSupport.adLogs;
import static com.beltavio.interactivediamonds.AppTestSupport.assertTracked;
import static com.beltavio.interactivediamonds.AppTestSupport.chooseConsent;
import static com.beltavio.interactivediamonds.AppTestSupport.closeAd;
import static com.beltavio.interactivediamonds.AppTestSupport.dialogWith;
import static com.beltavio.interactivediamonds.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String SETTINGS = "IDiamonds Settings";
    private static final String ADS = "IDiamonds Settings Ads";
    /**
     * Rate App must open this URI both directly and when its click is held behind an interstitial.
     */
    private static final String STORE_PAGE = "market://details?id=com.beltavio.interactivediamonds";

    private ActivityController<SettingsActivity> controller;

    @After
    public void close() {
        // leavingBeforeTheStoredConsentIsReadLoadsNoAds calls close() itself and then leaves an
        // already destroyed activity in the controller. Teardown therefore moves the lifecycle on
        // only while the activity is alive.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. The file is named by R.string.sh_prefs, which must match the
        // file the activity reads.
        return app.getSharedPreferences(app.getString(R.string.sh_prefs), 0);
    }

    private SettingsActivity start() {
        // setup() runs create, start, post-create, resume and visible, so clicks land on a resumed
        // activity.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return controller.get();
    }

    private Intent click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes and returns the oldest started intent not yet read, or
        // null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void s1_opensTheEuLayoutWithTheStoredChoices() {
        // commit() writes synchronously, so the values are in place before the activity reads them
        // in onCreate. With wpId 2 the third diamonds button must be checked. Gestures is left
        // unset and must show as on.
        prefs().edit().putInt("wpId", 2).putBoolean("sensors", false).commit();
        SettingsActivity activity = start();
        assertNotNull(activity.findViewById(R.id.bConsentEU));
        assertEquals(R.id.bDiamonds3, ((RadioGroup) activity.findViewById(R.id.wpGroup)).getCheckedRadioButtonId());
        assertFalse(((Switch) activity.findViewById(R.id.sensor)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.gesture)).isChecked());
    }

    @Test
    public void s2_choosingAWallpaperStoresItsId() {
        SettingsActivity activity = start();
        activity.findViewById(R.id.bHeartScene).performClick();
        // The default of -1 tells a missing write apart from a stored id. The Heart Scene button
        // stores 1.
        assertEquals(1, prefs().getInt("wpId", -1));
        assertTracked(SETTINGS, "Heart Scene");
    }

    @Test
    public void s3_sensorsSwitchStoresItsFlag() {
        SettingsActivity activity = start();
        activity.findViewById(R.id.sensor).performClick();
        // The default of true means that reading false proves the click wrote the flag, since the
        // sensors switch starts on.
        assertFalse(prefs().getBoolean("sensors", true));
        assertTracked(SETTINGS, "Sensors Off");
    }

    @Test
    public void s4_gesturesSwitchStoresItsFlag() {
        SettingsActivity activity = start();
        activity.findViewById(R.id.gesture).performClick();
        // The gestures switch starts on, so the first click turns it off and the second on again.
        // The stored value ends true, and both events must have been tracked.
        activity.findViewById(R.id.gesture).performClick();
        assertTrue(prefs().getBoolean("gestures", false));
        assertTracked(SETTINGS, "Gestures Off");
        assertTracked(SETTINGS, "Gestures On");
    }

    @Test
    public void s5_rateAppOpensThisAppsStorePage() {
        SettingsActivity activity = start();
        assertEquals(Uri.parse(STORE_PAGE), click(activity, R.id.bRateApp).getData());
        assertTracked(SETTINGS, "Rate App");
    }

    @Test
    public void s6_moreAppsOpensThePublishersStoreSearch() {
        SettingsActivity activity = start();
        assertEquals(Uri.parse("market://search?q=pub:SamplePublisher"), click(activity, R.id.bMoreApps).getData());
        assertTracked(SETTINGS, "More Apps");
    }

    @Test
    public void s7_shareSendsATextWithTheStoreLink() {
        SettingsActivity activity = start();
        Intent share = click(activity, R.id.bShare);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try this live wallpaper: http://play.google.com/store/apps/details?id=com.beltavio.interactivediamonds",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTracked(SETTINGS, "Share");
    }

    @Test
    public void s8_privacyPolicyOpensItsAddress() {
        SettingsActivity activity = start();
        assertEquals(Uri.parse("http://publisher.example/privacy-policy/"), click(activity, R.id.bPrivacyPolicy).getData());
        assertTracked(SETTINGS, "Privacy Policy");
    }

    @Test
    public void actionBehindAnInterstitialRunsWhenItCloses() throws InterruptedException {
        SettingsActivity activity = start();
        chooseConsent("Non-personalized ads");
        // Before the interstitial has loaded, a Rate App click starts the store page at once. The
        // click is repeated, idling the looper, until one of them shows the ad dialog instead.
        idleUntil(() -> activity.findViewById(R.id.bRateApp).performClick() && dialogWith("Test ad") != null);
        // Reading off every intent started so far ensures that the next one read can only come
        // from closing the ad.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // Clicks that showed no ad rated the app at once.
        }
        closeAd();
        // Rate App was held back while the ad showed and runs once it closes, so the store page
        // opens only now.
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(activity).getNextStartedActivity().getData());
        assertTracked(ADS, "AdClosed");
    }

    @Test
    public void s9_consentButtonShowsTheFormAgainAndTheChoiceReloadsTheAds() throws InterruptedException {
        SettingsActivity activity = start();
        chooseConsent("Non-personalized ads");
        activity.findViewById(R.id.bConsentEU).performClick();
        // The form shown again by the consent button replaces the earlier non-personalized choice.
        chooseConsent("Personalized ads");
        assertTracked(SETTINGS, "Consent EU");
        // The first ad log line comes from the non-personalized choice and carries npa=1. The last
        // is a banner reload with empty extras, the personalized request.
        assertTrue(adLogs().get(0).endsWith("extras={AdMobAdapter{npa=1}}"));
        assertTrue(adLogs().get(adLogs().size() - 1).startsWith("banner load "));
        assertTrue(adLogs().get(adLogs().size() - 1).endsWith("extras={}"));
    }

    @Test
    public void adsLoadNonPersonalizedWhenTheConsentFormFails() {
        SettingsActivity activity = start();
        // ConsentFormCallback is an inner class, so it is created through the activity's
        // consentHelper. Calling its error path directly is the only way to reach it, since the
        // consent form used here never reports an error.
        activity.consentHelper.new ConsentFormCallback().onConsentFormError("network error");
        assertFalse(adLogs().isEmpty());
        // After a form error, ads still load, as non-personalized requests.
        assertTrue(adLogs().get(0).endsWith("extras={AdMobAdapter{npa=1}}"));
    }

    @Test
    public void leavingBeforeTheStoredConsentIsReadLoadsNoAds() throws InterruptedException {
        start();
        chooseConsent("Personalized ads");
        close();
        int logged = adLogs().size();
        // The activity is created and destroyed before the main looper runs, so the stored-consent
        // answer posted to that looper arrives only after destroy.
        controller = Robolectric.buildActivity(SettingsActivity.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // An unchanged log count means no ad request was made for a destroyed activity.
        assertEquals(logged, adLogs().size());
    }

    @Test
    public void s10_timedInterstitialShowsWhileTheScreenIsInFront() throws InterruptedException {
        SettingsActivity activity = start();
        // A click with no ad loaded shortens the wait to a second.
        activity.findViewById(R.id.bMoreApps).performClick();
        chooseConsent("Non-personalized ads");
        controller.pause();
        // Sleeping 1.5 s outlasts the one-second wait. If the timer showed ads while paused, the
        // dialog would be up after idling.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogWith("Test ad"));
        controller.resume();
        // After resume, the wait started earlier must still bring the ad up.
        idleUntil(() -> dialogWith("Test ad") != null);
        assertTracked(ADS, "AdOpened");
        assertTracked(ADS, "AdImpression");
    }
}
