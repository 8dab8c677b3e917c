/*
 * Stand-in for the ads consent SDK's ConsentForm (not served here). The form offers the options
 * that its builder asked for in a plain dialog; a choice is stored and reported on close.
 * load() loads the form (nothing to fetch here), show() shows it.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> options = new ArrayList<>();

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        if (builder.personalizedOption) {
            options.add(ConsentStatus.PERSONALIZED);
        }
        if (builder.nonPersonalizedOption) {
            options.add(ConsentStatus.NON_PERSONALIZED);
        }
    }

    public void load() {
        // Nothing is fetched: this stub reports the form loaded on the next main-loop turn and
        // never calls onConsentFormError. The SDK's load() downloads the form and can fail.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsentFormLoaded();
                }
            }
        });
    }

    public void show() {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = options.get(i) == ConsentStatus.PERSONALIZED ? "Personalized ads" : "Non-personalized ads";
        }
        Log.i("Consent", "consent form shown, privacy policy " + privacyUrl);
        // The SDK shows its form as a web page. This stub shows a plain list dialog of the offered
        // options, and any choice reports userPrefersAdFree as false.
        new AlertDialog.Builder(context)
                .setTitle("Which ads may this app show you?")
                .setCancelable(false)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus status = options.get(which);
                        ConsentInformation.getInstance(context).setConsentStatus(status);
                        if (listener != null) {
                            listener.onConsentFormClosed(status, false);
                        }
                    }
                })
                .show();
        if (listener != null) {
            listener.onConsentFormOpened();
        }
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers personalized ads. */
        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        /** Offers non-personalized ads. */
        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
