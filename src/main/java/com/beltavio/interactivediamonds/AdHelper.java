/*
 * Wraps one banner view and one interstitial ad for an activity. The constructor fixes the
 * interstitial's unit id. loadBanner records the banner view it loads, so destroyBanner and the
 * activity's pause and resume handling can reach it later. Both load methods build their request
 * the same way: the listed test devices, plus the non-personalized extra when personalization is
 * off.
 */
package com.beltavio.interactivediamonds;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {
    public AdView bannerView;

    public InterstitialAd interstitial;

    // Constructor
    public AdHelper(Context context, String interstitialUnitId)
    {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(interstitialUnitId);
    }


    /**
     * Setting "npa" to "1" in the AdMob adapter's extras asks for non-personalized ads for this
     * request.
     */
    private void addNonPersonalizedExtras(AdRequest.Builder builder)
    {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }


    public void destroyBanner()
    {
        // bannerView stays null until loadBanner has run, so this does nothing before the first
        // load.
        if (bannerView != null)
        {
            bannerView.destroy();
        }
    }

    public void loadBanner(AdView bannerView, boolean personalizedAds)
    {
        // Kept so that later destroy, pause and resume calls act on the most recently loaded view.
        this.bannerView = bannerView;

        // Determine if ads should be personalized or not.
        AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("E27E37334B0B12F61BE10AFCCC73F2CC")
                .addTestDevice("B2D375001F8D6B69AD7B785F340917D7")
                .addTestDevice("4E987081C4520C86F660D42FE5474159");

        if (!personalizedAds)
        {
            addNonPersonalizedExtras(builder);
        }

        bannerView.loadAd(builder.build());
    }


    public void loadInterstitial(boolean personalizedAds)
    {
        // Determine if ads should be personalized or not.
        AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("E27E37334B0B12F61BE10AFCCC73F2CC")
                .addTestDevice("B2D375001F8D6B69AD7B785F340917D7")
                .addTestDevice("4E987081C4520C86F660D42FE5474159");

        if (!personalizedAds)
        {
            addNonPersonalizedExtras(builder);
        }

        interstitial.loadAd(builder.build());
    }
}
