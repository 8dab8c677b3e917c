/*
 * Stand-in for the ads consent SDK's ConsentInformation (not served here). There is no consent
 * server and no location service: every request counts as from the EEA or of unknown place. The
 * user's choice is kept in the app's SharedPreferences, so a later start reads it.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class ConsentInformation {
    private static final String PREFS = "consent_information";
    private static final String STATUS = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers the stored status later on the main thread; UNKNOWN until a choice is made. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        Log.i("Consent", "consent info update for " + Arrays.toString(publisherIds));
        final ConsentStatus status = ConsentStatus.valueOf(prefs.getString(STATUS, ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    /** Whether the request is from the EEA or of unknown place: with no location service, always. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(STATUS, status.name()).apply();
    }
}
