package com.pelsavik.easystudy.auxiliary;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Base of the screens that show an ad banner to users without access.
 */
public class AdsActivity extends AppCompatActivity {

    /**
     * Places a banner for the given ad unit in the container and loads it. The container is
     * emptied first, so calling this again (for example on every onStart) keeps one banner.
     */
    protected void addAdView(FrameLayout container, String adUnitId) {
        AdView adView = new AdView(this);
        adView.setAdUnitId(adUnitId);

        container.removeAllViews();
        container.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
