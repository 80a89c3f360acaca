// Stand-in for Google Mobile Ads: a view whose ad is blank. loadAd posts onAdLoaded to the main
// thread; until then the view is loading.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

abstract class BaseAdView extends FrameLayout {
    private AdListener listener;
    private boolean loading;

    BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public AdListener getAdListener() {
        return listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }
}
