/*
 * Tests the timing rules of the rate prompt and the interstitial by setting PreferencesUtil's
 * static first-open time and prompt flag directly; the ad stub's callbacks run only when the main
 * looper is idled.
 */
package one.ixp.gifshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import one.ixp.gifshare.util.App;
import one.ixp.gifshare.util.EncouragingUtil;
import one.ixp.gifshare.util.Interstitial;
import one.ixp.gifshare.util.PreferencesUtil;

public class UtilTest extends AppTest {

    @Test
    public void ratePromptWaitsAFullDayAndShowsOnce() {
        long day = 24 * 60 * 60 * 1000L;
        PreferencesUtil.presentedRateEncouraging = false;
        // One minute short of a full day since first open, so no prompt yet.
        PreferencesUtil.firstOpenTime = System.currentTimeMillis() - day + 60_000;
        assertFalse(EncouragingUtil.shouldPresentRateEncouraging());
        PreferencesUtil.firstOpenTime = System.currentTimeMillis() - day;
        assertTrue(EncouragingUtil.shouldPresentRateEncouraging());
        PreferencesUtil.presentedRateEncouraging = true;
        assertFalse(EncouragingUtil.shouldPresentRateEncouraging());
    }

    @Test
    public void interstitialShowsWhenLoadedAndThreeMinutesAfterTheFirstOpen() {
        PreferencesUtil.firstOpenTime = System.currentTimeMillis();
        Interstitial interstitial = new Interstitial(RuntimeEnvironment.getApplication());
        // Delivers the stub's posted onAdLoaded, so the ad is loaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(interstitial.show());

        // 180,000 ms is three minutes; one more millisecond puts first open just past them.
        PreferencesUtil.firstOpenTime = System.currentTimeMillis() - 180_001;
        assertTrue(interstitial.show());
        // The stub's show clears its loaded flag, so an immediate second show finds no ad.
        assertFalse(interstitial.show());
        // closing it asks for the next one
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitial.show());
    }

    @Test
    public void queryForAnUnknownNavItemIsUnset() {
        assertEquals("unset", App.queryForNavRes(RuntimeEnvironment.getApplication(), R.id.nav_rate_app));
    }
}
