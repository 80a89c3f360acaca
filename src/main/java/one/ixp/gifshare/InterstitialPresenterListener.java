/*
 * Callback contract for a presenter asking its view to show an interstitial ad.
 */
package one.ixp.gifshare;

public interface InterstitialPresenterListener {
    void showInterstitial();
}
