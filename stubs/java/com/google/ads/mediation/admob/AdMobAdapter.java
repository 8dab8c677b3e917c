/*
 * Stand-in for the ads SDK's AdMob mediation adapter (not served here). Requests name it as the
 * key of their network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
