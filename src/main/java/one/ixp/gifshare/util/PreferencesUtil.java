/*
 * Mirrors a few SharedPreferences values in static fields so other classes can read them without a
 * Context. init loads all of them and must run before EncouragingUtil reads firstOpenTime or
 * presentedRateEncouraging. Each setter writes the preference with apply() and updates the
 * matching field right away, because apply writes to disk in the background.
 */
package one.ixp.gifshare.util;

import android.content.Context;
import android.content.SharedPreferences;

import one.ixp.gifshare.R;

public class PreferencesUtil {
    public static boolean displayedTutorial = false;

    public static String appVersion;
    public static long firstOpenTime;
    public static boolean presentedRateEncouraging;

    public static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.APP_SHARED_PREFERENCES), Context.MODE_PRIVATE);
        displayedTutorial = sp.getBoolean(context.getString(R.string.DISPLAYED_TUTORIAL_PREF), false);
        appVersion = sp.getString(context.getString(R.string.APP_VERSION_PREF), "1.0.5");
        firstOpenTime = sp.getLong(context.getString(R.string.FIRST_OPEN_DATE_MS_PREF), 0);
        // A stored 0 means no first-open time exists yet. The first launch records the current
        // time, and later launches keep it.
        if (firstOpenTime == 0) {
            saveFirstOpenDate(context);
        }
        presentedRateEncouraging = sp.getBoolean(context.getString(R.string.PRESENTED_RATE_ENCOURAGING_PREF), false);
    }

    public static void setDisplayedTutorial(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putBoolean(context.getString(R.string.DISPLAYED_TUTORIAL_PREF), true);
        edit.apply();
        displayedTutorial = true;
    }

    public static void saveAppVersion(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        // Writes the fixed version string that init also uses as its default.
        edit.putString(context.getString(R.string.APP_VERSION_PREF), "1.0.5");
        edit.apply();
    }

    public static void setPresentedRateEncouraging(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putBoolean(context.getString(R.string.PRESENTED_RATE_ENCOURAGING_PREF), true);
        edit.apply();
        presentedRateEncouraging = true;
    }

    private static void saveFirstOpenDate(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        long timeNow = System.currentTimeMillis();
        edit.putLong(context.getString(R.string.FIRST_OPEN_DATE_MS_PREF), timeNow);
        edit.apply();
        firstOpenTime = timeNow;
    }

    /**
     * Opens the same preferences file as init, so keys written here are read back there.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.APP_SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return sp.edit();
    }
}
