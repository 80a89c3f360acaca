/*
 * Downloads a GIF's content URL into a file on a background thread and reports percent progress
 * and a final result code to one listener. onPreExecute takes a partial wake lock, which
 * onPostExecute or onCancelled releases. doInBackground returns null on success or a message
 * string on failure, and onPostExecute maps these to RESULT_SUCCESS or RESULT_ERROR. A failed or
 * cancelled download deletes the partial file and passes a null file to onFinished.
 */
package one.ixp.gifshare.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import one.ixp.gifshare.model.GifItem;

public class DownloadTask extends AsyncTask<Integer, Integer, String> {


    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    private GifItem mItem;
    private File mOutputFile;
    /**
     * Held by the task, the only holder of the callers' listeners, until it finishes. setListener
     * must be called before the task runs.
     */
    private DownloadTaskListener mListener;
    /**
     * The last percent delivered on the UI thread: 0 at the start and after cleanup, 100 on
     * success. getProgress can therefore be polled without a listener.
     */
    private int mProgress = 0;

    private static String TAG = DownloadTask.class.getSimpleName();

    public static int RESULT_ERROR = -1;
    /**
     * Listeners compare against these values; the numbers themselves carry no order.
     */
    public static int RESULT_CANCELED = 2;
    public static int RESULT_SUCCESS = 1;

    public DownloadTask(Context context, GifItem item, String outputPath) {
        this.mContext = context;
        this.mItem = item;
        this.mOutputFile = new File(outputPath);
    }

    public void setListener(DownloadTaskListener listener) {
        this.mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected String doInBackground(Integer... param) {
        // The optional first parameter is a total budget in ms. The connect and read timeouts each
        // get half of it, so the default of 60000 gives 30000 each.
        int connectionTimeout = 60000;
        if (param != null && param.length > 0) {
            connectionTimeout = param[0];
        }

        long currentTime = System.currentTimeMillis();
        boolean timeoutReached = false;

        byte data[] = new byte[4096];
        long total = 0;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mItem.getContentUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(connectionTimeout / 2);
            connection.setConnectTimeout(connectionTimeout / 2);
            connection.connect();
            Log.d(TAG, "doInBackground: connect timeout " + connection.getConnectTimeout()
                    + " read timeout " + connection.getReadTimeout());

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(mOutputFile);

            int count = 0;
            while ((count = input.read(data)) != -1) {

                // The overall budget is checked only after each read returns, so a single blocking
                // read can still run up to the read timeout past it.
                timeoutReached = (System.currentTimeMillis() - currentTime) > connectionTimeout;
                long timeRunningInMs = (System.currentTimeMillis() - currentTime);
                Log.d(TAG, "doInBackground: time running in MS " + timeRunningInMs);

                // stop when canceled or when the timeout is reached
                if (isCancelled() || timeoutReached) {
                    input.close();
                    // After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so
                    // this "canceled" string is not seen there. "timeout" does reach
                    // onPostExecute, where it becomes RESULT_ERROR.
                    return (timeoutReached ? "timeout" : "canceled");
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));

                output.write(data, 0, count);
            }

        } catch (Exception e) {
            Log.d(TAG, "doInBackground: exception: " + e.toString());
            // Any failure, including a malformed URL or a write error, becomes a non-null result
            // and therefore an error code.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                Log.d(TAG, "doInBackground: exception: " + ignored.toString());
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        mProgress = 0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        mProgress = progress[0];
        if (mListener != null) {
            mListener.onProgressUpdate(mItem, progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();

        int resultCode = RESULT_ERROR;
        if (result != null) {
            Log.d(TAG, "onPostExecute: download error: " + result);
            cleanUp();
            // Only an exact "canceled" maps to RESULT_CANCELED; every other message, including
            // "timeout" and HTTP errors, stays RESULT_ERROR.
            if (result.equals("canceled")) {
                resultCode = RESULT_CANCELED;
            }
        } else {
            mProgress = 100;
            resultCode = RESULT_SUCCESS;
        }
        if (mListener != null) {
            mListener.onFinished(mItem, mOutputFile, resultCode);
        }
    }

    @Override
    protected void onCancelled(String s) {
        mWakeLock.release();
        cleanUp();
        if (mListener != null) {
            mListener.onFinished(mItem, mOutputFile, RESULT_CANCELED);
        }
    }

    private void cleanUp() {
        mProgress = 0;
        mOutputFile.delete();
        // After this, onFinished receives null as the output file.
        mOutputFile = null;
    }


    public interface DownloadTaskListener {
        void onProgressUpdate(GifItem item, int progress);
        void onFinished(GifItem item, File outputFile, int resultCode);
    }
}
