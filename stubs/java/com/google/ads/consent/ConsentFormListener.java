/*
 * Stand-in for the ads consent SDK's ConsentFormListener (not served here).
 * onConsentFormLoaded() hears that the form has loaded, onConsentFormOpened() that it is showing.
 * Each does nothing unless overridden.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
