/*
 * Wraps one Google Mobile Ads interstitial: the constructor sets its ad unit and starts the first
 * load, and closing an ad loads the next. show() displays the ad only when one is loaded and the
 * onboarding grace period has passed.
 */
package one.ixp.gifshare.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import one.ixp.gifshare.R;

public class Interstitial {

    private static String TAG = Interstitial.class.getSimpleName();
    private Context mContext;
    private InterstitialAd mInterstitial;
    /**
     * In milliseconds, so 180_000 gives three minutes after first open without ads.
     */
    private final long ONBOARDING_AD_FREE_TIME = 180_000;




    public Interstitial(Context context) {
        mContext = context;
        mInterstitial = new InterstitialAd(context);
        mInterstitial.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading on close lets a later show() call find an ad ready.
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }


    private long timeSinceFirstOpen() {
        return System.currentTimeMillis() - PreferencesUtil.firstOpenTime;
    }

    public boolean show() {
        boolean result = false;
        // Returns false without showing when no ad has finished loading or when under three
        // minutes have passed since first open.
        if(mInterstitial.isLoaded() && timeSinceFirstOpen() > ONBOARDING_AD_FREE_TIME) {
            mInterstitial.show();
            result = true;
        }
        return result;
    }

    private void requestNewInterstitial() {
        // The emulator and the listed device get test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(mContext.getString(R.string.moto4g2_test_device_id))
                .build();

        mInterstitial.loadAd(adRequest);
    }



}
