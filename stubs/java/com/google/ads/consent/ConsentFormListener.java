/*
 * Stand-in for the ads consent SDK's ConsentFormListener (not served here). a() hears that the
 * form has loaded, b() that it is showing. Each does nothing unless overridden.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a() {
    }

    public void b() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
