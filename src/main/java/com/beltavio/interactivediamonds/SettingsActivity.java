/*
 * Runs the settings screen. It stores the wallpaper choice and the sensors and gestures switches
 * in shared preferences, and logs each change and button press as an analytics event. In onCreate
 * a ConsentHelper starts the consent check and later calls loadAds, which loads a banner and an
 * interstitial. A background thread polls about every 100 ms and shows a loaded interstitial once
 * currentAdDelay has passed since lastAdTime. The rate, more-apps and share buttons either show
 * the ad first, leaving the action in pendingAdAction for onAdClosed, or act at once and shorten
 * the delay.
 */
package com.beltavio.interactivediamonds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

public class SettingsActivity extends Activity {
    /**
     * Created in onCreate; its callbacks call loadAds, and the consent button reopens its form
     * through it.
     */
    public ConsentHelper consentHelper;

    /**
     * Shows interstitials on a timer until running turns false.
     */
    public volatile Thread adTimerThread;
    public TrackerManager analyticsManager;

    Tracker tracker;
    /**
     * Set to null in onDestroy; loadAds, the ad listener and the timer's posted runnable check for
     * null before use.
     */
    private AdHelper adHelper;

    /**
     * This activity, kept for the anonymous classes below; inside the timer thread, this refers to
     * the Thread.
     */
    private SettingsActivity activity;

    /**
     * Written on the UI thread and read by the timer thread. While it is set, the timer loop waits
     * and shows nothing.
     */
    private volatile boolean paused;
    private volatile boolean running;

    /**
     * Action to run after the interstitial closes: 1 rate, 2 more apps, 3 share, -1 none.
     */
    private int pendingAdAction;
    /**
     * Both delays are in milliseconds: 1000 after a button acted without an ad, 20000 otherwise.
     */
    private int shortAdDelay;
    private int longAdDelay;
    private int currentAdDelay;

    private Random random;

    /**
     * Time of the last ad shown or of the last resume; the timer measures currentAdDelay from it.
     */
    private long lastAdTime;

    /**
     * Last consent answer, reused when the interstitial is reloaded after closing.
     */
    private boolean personalizedAds;

    private String privacyPolicyUrl = "http://publisher.example/privacy-policy/";

    private String settingsCategory = "IDiamonds Settings";
    private String adsCategory = "IDiamonds Settings Ads";

    private void openUrl(String url) {
        int intentFlags = getIntentFlags();

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(intentFlags);
        startActivity(intent);
    }

    /**
     * NO_HISTORY drops the launched activity from the stack once the user leaves it.
     */
    private int getIntentFlags() {
        int intentFlags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        // Both branches add the same flag value
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intentFlags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            intentFlags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }

        return intentFlags;
    }

    private void openMoreApps() {
        int intentFlags = getIntentFlags();

        // The market scheme needs an app that handles it. Without one, startActivity throws
        // ActivityNotFoundException and the web search page opens instead.
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher"));
            intent.addFlags(intentFlags);
            startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:SamplePublisher"));
            intent.addFlags(intentFlags);
            startActivity(intent);
        }
    }

    private void shareApp() {
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(getIntentFlags());
        // The shared text is the recommendation string followed by the store page for this app's
        // package name.
        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.recommendation) + " http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName());
        startActivity(share);
    }

    private void setupPreferenceControls() {
        RadioGroup rgWallpapers = findViewById(R.id.wpGroup);
        final Switch swEnableSensors = findViewById(R.id.sensor);
        final Switch swEnableGestures = findViewById(R.id.gesture);

        // Defaults when a key is missing: wallpaper 0, sensors and gestures on.
        final SharedPreferences settings = getSharedPreferences(getString(R.string.sh_prefs), Context.MODE_PRIVATE);
        int wpId = settings.getInt("wpId", 0);

        // Check the radio button for the stored wallpaper id
        switch (wpId) {
            case 0:
                rgWallpapers.check(R.id.bBlueDiamond);
                break;
            case 1:
                rgWallpapers.check(R.id.bHeartScene);
                break;
            case 2:
                rgWallpapers.check(R.id.bDiamonds3);
                break;
            // Ids outside 0 to 2 show Blue Diamond checked, but the stored value is replaced only
            // when the user picks a button.
            default:
                rgWallpapers.check(R.id.bBlueDiamond);
                break;
        }

        // Setup listener to save and log the selected wallpaper id
        rgWallpapers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                // The listener is attached after the initial check above, so restoring the stored
                // choice neither writes nor logs anything.
                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.sh_prefs), Context.MODE_PRIVATE).edit();

                switch (checkedId) {
                    case R.id.bBlueDiamond:
                        editor.putInt("wpId", 0);
                        // commit writes before returning, so the id is stored before the event is
                        // logged.
                        editor.commit();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(settingsCategory)
                                .setAction("Blue Diamond")
                                .build());
                        break;
                    case R.id.bHeartScene:
                        editor.putInt("wpId", 1);
                        editor.commit();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(settingsCategory)
                                .setAction("Heart Scene")
                                .build());
                        break;
                    case R.id.bDiamonds3:
                        editor.putInt("wpId", 2);
                        editor.commit();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(settingsCategory)
                                .setAction("Diamonds 3")
                                .build());
                        break;
                }
            }
        });

        // Load and log any changes to the use sensors preference
        swEnableSensors.setChecked(settings.getBoolean("sensors", true));
        // setChecked above runs before this listener exists, so restoring the stored value is not
        // logged as a change.
        swEnableSensors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.sh_prefs), Context.MODE_PRIVATE).edit();
                editor.putBoolean("sensors", swEnableSensors.isChecked());
                editor.commit();

                if (swEnableSensors.isChecked()) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(settingsCategory)
                            .setAction("Sensors On")
                            .build());
                } else {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(settingsCategory)
                            .setAction("Sensors Off")
                            .build());
                }
            }
        });

        // Load and log any changes to the use gestures preference
        swEnableGestures.setChecked(settings.getBoolean("gestures", true));
        swEnableGestures.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.sh_prefs), Context.MODE_PRIVATE).edit();
                editor.putBoolean("gestures", swEnableGestures.isChecked());
                editor.commit();

                if (swEnableGestures.isChecked()) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(settingsCategory)
                            .setAction("Gestures On")
                            .build());
                } else {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(settingsCategory)
                            .setAction("Gestures Off")
                            .build());
                }
            }
        });
    }

    // Scales an unsigned random 32-bit value into the range [0, i)
    public int randomInt(int i) {
        // The masked value lies in 0 to 4294967295; multiplying by i and shifting right 32 bits
        // keeps the scaled top part. For i = 2, masked values below 2147483648 give 0 and the rest
        // give 1, each with equal chance.
        return (int) (((random.nextInt() & 0xFFFFFFFFL) * i) >> 32);
    }

    public void rateApp(){
        int intentFlags = getIntentFlags();

        try {
            // Builds the store details URI with this package as id; the catch opens the web page
            // for the same id when no app handles the market scheme.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "market://details", getPackageName())));
            rateIntent.addFlags(intentFlags);
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "http://play.google.com/store/apps/details", getPackageName())));
            intent.addFlags(intentFlags);
            startActivity(intent);
        }
    }

    /**
     * Called by ConsentHelper once consent is resolved, and again whenever the reopened consent
     * form closes. Each call reloads both ads and replaces the interstitial listener.
     */
    public void loadAds(boolean personalizedAds) {
        // The consent answer may come after onDestroy has cleared adHelper.
        if (adHelper == null) {
            return;
        }
        // Saved for onAdClosed, which reloads with the same setting.
        this.personalizedAds = personalizedAds;

        adHelper.loadInterstitial(personalizedAds);
        adHelper.loadBanner(findViewById(R.id.adViewBannerSettings), personalizedAds);

        // Set Ad Listener to use the AdMob Interstitial instance
        adHelper.interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(adsCategory)
                        .setAction("AdClicked")
                        .build());
            }

            @Override
            public void onAdClosed() {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(adsCategory)
                        .setAction("AdClosed")
                        .build());

                // A new interstitial is requested as soon as one closes, so the next show has an
                // ad; adHelper may already be null after onDestroy.
                if (adHelper != null) {
                    adHelper.loadInterstitial(activity.personalizedAds);
                }

                // Runs the action a button deferred behind the ad. Ads shown by the timer leave
                // pendingAdAction at -1, so nothing runs, and the reset keeps an action from
                // repeating after a later ad.
                switch (pendingAdAction) {
                    case 1:
                        rateApp();
                        break;
                    case 2:
                        openMoreApps();
                        break;
                    case 3:
                        shareApp();
                        break;
                }
                pendingAdAction = -1;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String errorInfo = "OTHER";

                // Codes other than these four are logged with the action "ERROR: OTHER".
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorInfo = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorInfo = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorInfo = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorInfo = "ERROR_CODE_NO_FILL";
                        break;
                }

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(adsCategory)
                        .setAction("ERROR: " + errorInfo)
                        .build());
            }

            @Override
            public void onAdImpression() {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(adsCategory)
                        .setAction("AdImpression")
                        .build());
            }

            @Override
            public void onAdLoaded() {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(adsCategory)
                        .setAction("AdLoaded")
                        .build());
            }

            @Override
            public void onAdOpened() {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(adsCategory)
                        .setAction("AdOpened")
                        .build());

                // Keeps the timer from showing another ad while this one is open; onResume clears
                // it again.
                paused = true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // paused is cleared before running, so a timer thread waiting in its pause loop gets out,
        // then sees running false and ends.
        paused = false;
        running = false;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        adHelper = new AdHelper(this,
                getResources().getString(R.string.interstitial_ad_settings_unit_id));
        // The consent check answers through a listener, so loadAds runs later and not inside this
        // constructor call.
        consentHelper = new ConsentHelper(this);

        // The EU layout is used when consent may be required; the consent button looked up below
        // is only present if the chosen layout holds it.
        if (consentHelper.isConsentRequired()) {
            setContentView(R.layout.activity_settings_eu);
        } else {
            setContentView(R.layout.activity_settings);
        }

        random = new Random();
        // Starting the clock here means the first timed ad shows no sooner than longAdDelay, 20 s,
        // after creation.
        lastAdTime = System.currentTimeMillis();
        paused = false;
        pendingAdAction = -1;

        shortAdDelay = 1000 * 1;
        longAdDelay = 1000 * 20;
        currentAdDelay = longAdDelay;

        running = true;

        analyticsManager = TrackerManager.getInstance(this);
        tracker = this.analyticsManager.getTracker(TrackerManager.Target.APP);
        tracker.enableAdvertisingIdCollection(true);

        // Shows the interstitial once the current delay has elapsed
        adTimerThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (running) {
                        // While paused, poll every 50 ms without checking the delay.
                        while (paused) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Locks the Thread object itself, not the activity; each pass waits about
                        // 100 ms before checking the delay.
                        synchronized (this) {
                            sleep(100);
                        }

                        // With the 20000 ms delay, a pass 20100 ms after lastAdTime posts the show
                        // request. If the ad is not loaded yet, lastAdTime is not reset, so a
                        // request is posted on every pass until it is.
                        if (System.currentTimeMillis() - lastAdTime > currentAdDelay) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because paused may have
                                    // changed between posting and running.
                                    if (!paused) {
                                        if (adHelper != null) {
                                            if (adHelper.interstitial.isLoaded()) {
                                                // Showing resets the delay to long and restarts the
                                                // clock, so the next timed ad is at least 20 s away.
                                                currentAdDelay = longAdDelay;
                                                lastAdTime = System.currentTimeMillis();
                                                adHelper.interstitial.show();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop; the thread is not started again.
                    e.printStackTrace();
                }
            }
        };

        adTimerThread.start();
        setupPreferenceControls();

        Button rateAppButton = findViewById(R.id.bRateApp);
        rateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(settingsCategory)
                        .setAction("Rate App")
                        .build());

                // With an ad ready, randomInt(2) picks each branch about half the time: 1 shows
                // the ad and defers rating to onAdClosed, 0 rates at once. Acting without an ad
                // sets the 1 s delay; after the user returns, onResume resets lastAdTime, and the
                // timer shows a loaded ad about 1 s later.
                if (adHelper.interstitial.isLoaded()) {
                    if (randomInt(2) == 1) {
                        pendingAdAction = 1;
                        adHelper.interstitial.show();
                    } else {
                        currentAdDelay = shortAdDelay;
                        rateApp();
                    }
                } else {
                    currentAdDelay = shortAdDelay;
                    rateApp();
                }
            }
        });

        final Button moreAppsButton = findViewById(R.id.bMoreApps);
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(settingsCategory)
                        .setAction("More Apps")
                        .build());


                // Same choice as the rate button, with pendingAdAction 2 for more apps.
                if (adHelper.interstitial.isLoaded()) {
                    if (randomInt(2) == 1) {
                        pendingAdAction = 2;
                        adHelper.interstitial.show();
                    } else {
                        currentAdDelay = shortAdDelay;
                        openMoreApps();
                    }

                } else {
                    currentAdDelay = shortAdDelay;
                    openMoreApps();
                }
            }
        });


        final Button shareButton = findViewById(R.id.bShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(settingsCategory)
                        .setAction("Share")
                        .build());

                // Same choice, with pendingAdAction 3 for sharing.
                if (adHelper.interstitial.isLoaded()) {
                    if (randomInt(2) == 1) {
                        pendingAdAction = 3;
                        adHelper.interstitial.show();
                    } else {
                        currentAdDelay = shortAdDelay;
                        shareApp();
                    }
                } else {
                    currentAdDelay = shortAdDelay;
                    shareApp();
                }
            }
        });


        final Button privacyPolicyButton = findViewById(R.id.bPrivacyPolicy);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(settingsCategory)
                        .setAction("Privacy Policy")
                        .build());

                openUrl(privacyPolicyUrl);
            }
        });

        final Button consentButton = findViewById(R.id.bConsentEU);
        // findViewById returns null when the chosen layout has no consent button, so the listener
        // is set only when one exists.
        if (consentButton != null) {
            consentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(settingsCategory)
                            .setAction("Consent EU")
                            .build());

                    if (consentHelper != null) {
                        consentHelper.showConsentFormIfNeeded();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // paused is cleared first so the timer thread can leave its pause loop and stop on running
        // false.
        paused = false;
        running = false;

        if (adHelper != null) {
            adHelper.destroyBanner();
            // With adHelper null, late consent answers, ad callbacks and the timer's posted
            // runnables do nothing.
            adHelper = null;
        }

        // Drops the wallpaper buttons' background drawables.
        findViewById(R.id.bBlueDiamond).setBackgroundResource(0);
        findViewById(R.id.bHeartScene).setBackgroundResource(0);
        findViewById(R.id.bDiamonds3).setBackgroundResource(0);

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adHelper != null) {
            if (adHelper.bannerView != null) {
                adHelper.bannerView.pause();
            }
        }

        // Stops the timer from showing ads while the screen is not in front.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adHelper != null) {
            if (adHelper.bannerView != null) {
                adHelper.bannerView.resume();
            }
        }

        tracker.setScreenName(settingsCategory + " Settings");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The delay counts again from the return to this screen: with the 1 s delay a button set,
        // the ad can show about 1 s after resuming.
        lastAdTime = System.currentTimeMillis();
        paused = false;
    }
}
