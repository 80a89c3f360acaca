/*
 * Decides when to ask for a rating and opens the app's store page, falling back to the web listing
 * if no store app handles the first intent. Both paths share App.startActivityLocked with
 * ShareUtil, so nothing is launched while that flag is set.
 */
package one.ixp.gifshare.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class EncouragingUtil {

    public static int SHARE_APP_REQUEST = 3;
    public static int RATE_APP_REQUEST = 4;

    private static String TAG = EncouragingUtil.class.getSimpleName();
    /**
     * Reads PreferencesUtil fields, so PreferencesUtil.init must have run first. The result is
     * true only when the prompt was never shown and at least 86,400,000 ms (one day) have passed
     * since the first open.
     */
    public static boolean shouldPresentRateEncouraging() {
        return !PreferencesUtil.presentedRateEncouraging &&
                System.currentTimeMillis() - PreferencesUtil.firstOpenTime >= 24 * 60 * 60 * 1000;
    }

    public static void rateApp(Activity context) {

        if (!App.startActivityLocked) {
            // Get app's play store uri
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            // Return to the app when done in play store
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            try {
                context.startActivityForResult(goToMarket, EncouragingUtil.RATE_APP_REQUEST);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "rateApp: excenption: " + e.toString());
                // Open the app's play store URL if the user doesn't have the play store installed
                uri = Uri.parse("http://play.google.com/store/apps/details?id=" +
                        context.getPackageName());
                Intent anotherAttempt = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivityForResult(anotherAttempt, EncouragingUtil.RATE_APP_REQUEST);
            }
            // The event is logged and the lock is set after either launch path.
            AnalyticsUtil.rateApp(context);
            App.startActivityLocked = true;
        }
    }

    public static void shareApp(Activity context) {
        // Delegates to ShareUtil and discards its boolean result.
        ShareUtil.shareApp(context);
    }
}
