/*
 * Resolves ad-personalization consent and then tells the owning activity to load its ads. Each
 * constructor records one activity and at once starts an asynchronous consent info update. Its
 * listener either calls that activity's loadAds directly or, when no choice is stored for a
 * request in the EEA or from an unknown location, loads a consent form whose callback makes the
 * call once the form closes. The personalized field is shared by every path. It starts false and
 * changes only on a definite PERSONALIZED or NON_PERSONALIZED answer or on a location outside the
 * EEA, so failures reuse the last value.
 */
package com.beltavio.interactivediamonds;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentHelper {
    /**
     * Whichever activity created the helper, used by the consent SDK and the form builder.
     */
    private Context context;
    /**
     * Each constructor sets only one of mainActivity and settingsActivity; the other stays null.
     */
    private MainActivity mainActivity;
    private SettingsActivity settingsActivity;
    private boolean personalized = false;
    private String[] publisherIds = {"pub-0000000000000000"};

    /**
     * Forwards the consent form's events. The form reference must be set through setForm before
     * the form loads, because onConsentFormLoaded shows it.
     */
    public class ConsentFormCallback extends ConsentFormListener
    {
        private ConsentForm form;


        @Override
        public void onConsentFormLoaded() {
            super.onConsentFormLoaded();

            // Showing waits until loading has finished, which is why the form must already be
            // stored in this callback.
            form.show();
        }

        public void setForm(ConsentForm form) {
            this.form = form;
        }

        @Override
        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
            super.onConsentFormClosed(consentStatus, userPrefersAdFree);

            // A close with any other status, such as UNKNOWN, leaves personalized as it was.
            if (consentStatus == ConsentStatus.PERSONALIZED) {
                personalized = true;
            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                personalized = false;
            }

            // mainActivity is tried first; since a helper is built for only one activity, just one
            // of these branches can apply.
            if (mainActivity != null)
            {
                mainActivity.loadAds(personalized);
            } else if (settingsActivity != null)
            {
                settingsActivity.loadAds(personalized);
            }
        }

        /**
         * Passing UNKNOWN below matches neither status branch of onConsentFormClosed, so
         * personalized keeps its value before the ads load.
         */
        @Override
        public void onConsentFormError(String errorDescription) {
            super.onConsentFormError(errorDescription);
            // No choice was made: the ads load with the current personalization setting, as after
            // a failed status update.
            onConsentFormClosed(ConsentStatus.UNKNOWN, false);
        }

        @Override
        public void onConsentFormOpened() {
            super.onConsentFormOpened();
        }
    }

    // Constructor
    public ConsentHelper(MainActivity activity)
    {
        mainActivity = activity;
        context = activity;
        // The update answers through its listener, so this constructor returns before any loadAds
        // call is made.
        requestConsentForMain();
    }

    // Constructor
    public ConsentHelper (SettingsActivity activity)
    {
        settingsActivity = activity;
        context = activity;
        requestConsentForSettings();
    }

    private void requestConsentForMain()
    {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentInformation.isRequestLocationInEeaOrUnknown())
                {
                    // In the EEA or an unknown location, a stored choice loads ads right away; an
                    // UNKNOWN status goes to the form, whose callback loads them after it closes.
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        personalized = true;
                        mainActivity.loadAds(personalized);
                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        personalized = false;
                        mainActivity.loadAds(personalized);
                    } else {
                        // Show Consent Dialog so user can select their Consent Status
                        showConsentForm();
                    }
                }
                else
                {
                    // No personalization due to region etc.
                    // Proceed to load personalized ad
                    personalized = true;
                    // Whenever isRequestLocationInEeaOrUnknown() is false, ads load personalized
                    // without showing a form.
                    mainActivity.loadAds(personalized);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                // Load ads with the current personalization setting.
                mainActivity.loadAds(personalized);
            }
        });
    }

    /**
     * Same flow as requestConsentForMain, but every result goes to settingsActivity.
     */
    private void requestConsentForSettings()
    {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentInformation.isRequestLocationInEeaOrUnknown())
                {
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        personalized = true;
                        settingsActivity.loadAds(personalized);
                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        personalized = false;
                        settingsActivity.loadAds(personalized);
                    } else {
                        // Show Consent Dialog so user can select their Consent Status
                        showConsentForm();
                    }
                }
                else
                {
                    // No personalization due to region etc.
                    // Proceed to load personalized ad
                    personalized = true;
                    settingsActivity.loadAds(personalized);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                // Load ads with the current personalization setting.
                settingsActivity.loadAds(personalized);
            }
        });
    }

    private void showConsentForm()
    {
        // If the URL literal fails to parse, privacyUrl stays null and is passed to the builder as
        // null.
        URL privacyUrl = null;

        try {
            privacyUrl = new URL("http://publisher.example/privacy-policy/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ConsentFormCallback callback = new ConsentFormCallback();

        // Offering both options lets the user pick personalized or non-personalized ads in the
        // form.
        ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(callback)
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Must come before load(): the callback shows the form as soon as loading finishes and
        // needs this reference.
        callback.setForm(form);

        // Loading is asynchronous; nothing appears until onConsentFormLoaded runs.
        form.load();
    }

    /**
     * Reads the location flag the consent SDK holds at call time, without waiting for the update
     * the constructor started.
     */
    public boolean isConsentRequired()
    {
        boolean required = false;
        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        if (consentInformation.isRequestLocationInEeaOrUnknown())
        {
            required = true;
        }

        return required;
    }

    /**
     * Reopens the form so a user can change an earlier choice; the result is applied through
     * ConsentFormCallback just as the first time.
     */
    public void showConsentFormIfNeeded()
    {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        // When isRequestLocationInEeaOrUnknown() is false, the consent button does nothing.
        if (consentInformation.isRequestLocationInEeaOrUnknown())
        {
            showConsentForm();
        }
    }
}
