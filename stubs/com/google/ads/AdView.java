package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdMob SDK's banner view and its ad server: a plain banner-sized placeholder
 * that reports each request to its listener as a received ad.
 */
public class AdView extends TextView implements Ad {

    private AdListener adListener;

    public AdView(Context context, AdSize adSize, String adUnitId) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinWidth((int) (adSize.getWidth() * density));
        setMinHeight((int) (adSize.getHeight() * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Succeeds at once, whereas the SDK loads asynchronously and can fail.
        if (adListener != null)
            adListener.onReceiveAd(this);
    }
}
