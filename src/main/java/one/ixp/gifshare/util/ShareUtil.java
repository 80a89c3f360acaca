/*
 * Launches share choosers for a downloaded GIF, a cached GIF or a text link to the app, each
 * through startActivityForResult. Every launch sets App.startActivityLocked. While that flag is
 * set, each public method does nothing and returns false, so only one chooser starts until the
 * flag is cleared.
 */
package one.ixp.gifshare.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import one.ixp.gifshare.R;
import one.ixp.gifshare.model.GifItem;

public class ShareUtil {

    public static int SHARE_REQUEST = 2;
    /**
     * Same value as EncouragingUtil.SHARE_APP_REQUEST, so a result handler sees one code for both
     * paths.
     */
    public static int SHARE_APP_REQUEST = 3;

    private static String TAG = ShareUtil.class.getSimpleName();

    public static boolean shareDownloaded(Activity activity, GifItem item) {
        boolean startedIntent = false;

        if (!App.startActivityLocked) {
            // Get file to share
            Uri fileUri = null;
            try {
                // A plain file URI built from the downloads directory and the item's file name;
                // the method returns false if building it throws.
                fileUri = Uri.fromFile(new File(App.dirPath, item.getFileName()));
            } catch (Exception e) {
                e.printStackTrace();
                return startedIntent;
            }

            startedIntent = shareUri(activity, fileUri);
        }
        return startedIntent;
    }

    public static boolean shareCached(Activity activity, GifItem item) {
        boolean startedIntent = false;

        if (!App.startActivityLocked) {
            // Create a file uri from the cache
            File file = new File(App.cacheDirPath, item.getFileName());
            // A content URI from the FileProvider with this authority. getUriForFile throws
            // IllegalArgumentException if the file lies outside the provider's configured paths.
            Uri fileUri = FileProvider.getUriForFile(activity,
                    "one.ixp.gifshare.fileprovider", file);
            startedIntent = shareUri(activity, fileUri);
        }
        return startedIntent;
    }

    private static boolean shareUri(Activity activity, Uri shareUri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
        intent.setType("image/gif");
        intent = Intent.createChooser(intent, activity.getString(R.string.share_gif_title));
        // Once the chooser has started, this method always reports true.
        activity.startActivityForResult(intent, SHARE_REQUEST);
        App.startActivityLocked = true;
        return true;
    }

    public static boolean shareApp(Activity activity) {
        boolean startedIntent = true;

        if (!App.startActivityLocked) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            String appLink = "http://play.google.com/store/apps/details?id=" +
                    activity.getPackageName();
            intent.putExtra(Intent.EXTRA_TEXT, appLink);
            intent.setType("text/plain");
            intent = Intent.createChooser(intent, activity.getString(R.string.share_app_title));
            activity.startActivityForResult(intent, SHARE_APP_REQUEST);
            App.startActivityLocked = true;
        } else {
            startedIntent = false;
        }
        return startedIntent;
    }
}
