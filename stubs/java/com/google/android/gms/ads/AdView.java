/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView (not served here; there is no ad
 * server). A plain grey banner that a layout can inflate; it logs what it is asked.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private static final String TAG = "Ads";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "banner load " + request);
        setText("Test ad");
    }

    public void pause() {
        Log.i(TAG, "banner pause");
    }

    public void resume() {
        Log.i(TAG, "banner resume");
    }

    public void destroy() {
        Log.i(TAG, "banner destroy");
    }
}
