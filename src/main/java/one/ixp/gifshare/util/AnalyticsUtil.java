/*
 * Sends app events to Firebase Analytics through one static instance that init creates and tags
 * with the app language as a user property. init must run before any other method, because each of
 * them calls logEvent on that shared field. Item events identify a GIF by its content URL and a
 * category string. Navigation events use the query string that App.queryForNavRes returns for a
 * drawer id. The two rate events carry only a name read from string resources.
 */
package one.ixp.gifshare.util;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;

import com.google.firebase.analytics.FirebaseAnalytics;

import one.ixp.gifshare.R;
import one.ixp.gifshare.model.GifItem;

public class AnalyticsUtil {
    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setUserProperty(context.getString(R.string.app_language_key), context.getString(R.string.app_language));
    }

    /**
     * Logs a SHARE event; the one category string fills both the item-category and the
     * content-type parameters.
     */
    public static void shareItem(GifItem item, String category) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item.getContentUrl());
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
    }

    /**
     * Sends the same parameters as shareItem, but as a SELECT_CONTENT event, which is how
     * downloads are counted.
     */
    public static void downloadItem(GifItem item, String category) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item.getContentUrl());
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    public static void navigate(Context context, @IdRes int navRes) {
        Bundle params = new Bundle();
        // Ids that have no case in queryForNavRes come back as "unset", so they are still logged
        // rather than dropped.
        String category = App.queryForNavRes(context, navRes);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
    }

    public static void shareApp(Context context) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, context.getString(R.string.ANALYTICS_ITEM_NAME_SHARE_APP));
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, context.getString(R.string.ANALYTICS_ENCOURAGING_CATEGORY));
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
    }

    public static void presentRateEncouraging(Context context) {
        // A custom event whose name comes from resources and which carries no parameters.
        analytics.logEvent(context.getString(R.string.ANALYTICS_RATE_APP_ENCOURAGING), null);
    }

    public static void rateApp(Context context) {
        analytics.logEvent(context.getString(R.string.ANALYTICS_EVENT_RATE_APP), null);
    }
}
