/*
 * Application subclass that holds process-wide static state shared by the util classes: the item
 * on display, the download and cache directory paths, a file list and the flag that blocks a
 * second activity launch. It also maps navigation ids to query strings and measures the screen
 * width in dp.
 */
package one.ixp.gifshare.util;

import android.app.Application;
import android.content.Context;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;

import java.util.List;

import one.ixp.gifshare.R;
import one.ixp.gifshare.model.GifItem;

public class App extends Application {
    public static GifItem displayItem;
    /**
     * ShareUtil and EncouragingUtil set this to true after starting a chooser or store activity,
     * and they launch nothing while it stays true.
     */
    public static boolean startActivityLocked = false;
    public static String dirPath;
    public static String cacheDirPath;
    public static List<String> files;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Gets the query string for a given navigation id
     * @param context Some context
     * @param navRes Nav id
     * @return The query string
     */
    public static String queryForNavRes(Context context, @IdRes int navRes) {
        String query;
        switch (navRes) {
            case R.id.nav_featured:
                query = context.getString(R.string.query_featured);
                break;
            case R.id.nav_downloaded:
                query = context.getString(R.string.query_downloaded);
                break;
            case R.id.nav_funny:
                query = context.getString(R.string.query_funny);
                break;
            case R.id.nav_cute:
                query = context.getString(R.string.query_cute);
                break;
            case R.id.nav_reactions:
                query = context.getString(R.string.query_reactions);
                break;
            case R.id.nav_tv:
                query = context.getString(R.string.query_tv);
                break;
            case R.id.nav_insane:
                query = context.getString(R.string.query_insane);
                break;
            default:
                // Any id without a case, including 0, yields this fixed string.
                query = "unset";
        }
        return query;
    }

    public static int screenWidthInDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density gives dp: for example, 1080 px at density 2.625 is about 411.4
        // dp, which the ceiling below turns into 412.
        float screenWidthDp = metrics.widthPixels / metrics.density;
        return (int) Math.ceil(screenWidthDp);
    }
}
