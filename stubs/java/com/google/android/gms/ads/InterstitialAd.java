/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (not served here; there is no ad
 * server). A load fills the request with a blank test ad and reports it later on the main thread;
 * show() puts a plain full-screen placeholder up, and closing it leaves nothing loaded.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class InterstitialAd {
    private static final String TAG = "Ads";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "interstitial " + adUnitId + " load " + request);
        // Every load succeeds in this stub, with onAdLoaded posted to the main looper and
        // onAdFailedToLoad never called. The SDK requests an ad from its server, and that request
        // can fail.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.w(TAG, "interstitial " + adUnitId + " show called with no ad loaded");
            return;
        }
        // A shown ad is used up.
        loaded = false;
        // The SDK shows an interstitial in its own full-screen activity, which pauses the caller's
        // activity. This stub uses a Dialog over the given context instead, so the activity
        // beneath is not paused.
        final Dialog placeholder = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        TextView ad = new TextView(context);
        ad.setText("Test ad");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(32);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "interstitial " + adUnitId + " clicked");
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }
        });
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeholder.dismiss();
            }
        });
        content.addView(ad);
        content.addView(close);
        placeholder.setContentView(content);
        placeholder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "interstitial " + adUnitId + " closed");
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
        placeholder.show();
        Log.i(TAG, "interstitial " + adUnitId + " shown");
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdImpression();
        }
    }
}
