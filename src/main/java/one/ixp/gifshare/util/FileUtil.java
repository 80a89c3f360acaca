/*
 * Helpers for the GIF directories: listing .gif files in a background AsyncTask, creating a
 * directory, emptying the cache directory on a worker thread, checking storage state and
 * permission, and asking the media scanner to index a file. The static initializing flag allows
 * only one listing at a time. initializeFiles sets it, and the task's onPostExecute clears it on
 * the UI thread.
 */
package one.ixp.gifshare.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;

public class FileUtil {
    private static String TAG = FileUtil.class.getSimpleName();

    /**
     * True from the start of a listing until its result is delivered. Calls to initializeFiles
     * during that span are ignored, and their listener is never called.
     */
    private static boolean initializing = false;

    public interface ListFileListener {
        void onFilesListed(String[] files);
    }

    public interface CacheDirListener {
        void onCacheDirPrepared();
    }

    public static class GifFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // A case-insensitive suffix test: "Cat.GIF" passes and "cat.gifv" does not.
            return (name.toLowerCase().endsWith(".gif"));
        }
    }

    public static class ListGifsTask extends AsyncTask<String, Void, String[]> {

        private ListFileListener listener;

        public ListGifsTask(ListFileListener listener) {
            this.listener = listener;
        }

        protected String[] doInBackground(String... dir) {
            String path = createExternalDir(dir[0]);
            File directory = new File(path);
            String[] contents = null;
            try {
                // File.list returns null if the path is not a directory or cannot be read, so the
                // listener can receive null instead of an empty array.
                contents = directory.list(new GifFilter());
            } catch (SecurityException s) {
                s.printStackTrace();
                Log.w(TAG, "security exception trying to list dir");
            }
            return contents;
        }

        protected void onPostExecute(String[] files) {
            initializing = false;
            if (listener != null) {
                listener.onFilesListed(files);
            }
        }
    }

    public static boolean isExternalStorageAvailable() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean hasStoragePermission(Context context) {
        int PermissionCheck = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PermissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isStorageFull() {
        File path = Environment.getExternalStorageDirectory();
        Double total = (double) path.getTotalSpace();
        Double free = (double) path.getFreeSpace();

        // A free fraction at or below 10% counts as full; for example, 5 GB free of 64 GB is about
        // 0.078. A total of zero gives NaN or infinity, and both compare false here.
        if (free / total <= 0.10) {
            return true;
        } else {
            return false;
        }
    }

    public static String createExternalDir(String dir) {
        File newDir = new File(dir);
        try {
            boolean exists = newDir.isDirectory();
            if (!exists) {
                // mkdir creates only the last path segment, and its result is not checked, so the
                // path is returned whether or not the directory now exists.
                newDir.mkdir();
            }
        } catch (SecurityException s) {
            s.printStackTrace();
            Log.d(TAG, "security exception trying to create dir");
            return null;
        }
        return dir;
    }

    public static void initializeFiles(ListFileListener listener, String dirPath) {
        if (!initializing) {
            ListGifsTask task = new ListGifsTask(listener);
            task.execute(dirPath);
            initializing = true;
        }
    }

    private static void prepareCacheSync() {
        try {
            File cachedGifs = new File(App.cacheDirPath);
            // mkdirs returns false when the directory already existed, and only then are its
            // entries deleted; a newly made directory is already empty.
            boolean created = cachedGifs.mkdirs();
            if (!created) {
                String[] files = cachedGifs.list();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File cachedFile = new File(App.cacheDirPath, files[i]);
                        cachedFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "prepareCacheAsync: some exception happened :(");
        }
    }

    public static void prepareCache(Activity activity, final CacheDirListener listener) {
        // The weak reference lets the activity be collected while the thread runs. If it has been
        // collected, the listener is never called.
        final WeakReference<Activity> weakRef = new WeakReference<>(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepareCacheSync();
                if (weakRef.get() != null) {
                    weakRef.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCacheDirPrepared();
                        }
                    });
                }
            }
        }).start();
    }

    public static void addFileToGallery(Context context, File file) {
        // Asks the media scanner to index the file so that it shows up in gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
}
