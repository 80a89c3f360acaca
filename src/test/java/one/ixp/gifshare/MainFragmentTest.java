/*
 * Exercises the row actions of the GIF list (download, cancel, delete and share) and the
 * Downloaded tab that lists saved files. Each test builds a one- or two-GIF database, grants the
 * storage permission when it needs it and starts MainActivity; rows are found by adapter position
 * and tapped through their item views. Downloads and shares hit the local server from AppTest,
 * whose /missing paths answer 404 and whose /slow paths stay half-written until slow is counted
 * down. Results are read from files, App.files, toasts, broadcasts, started intents and the state
 * of each row's buttons.
 */
package one.ixp.gifshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import one.ixp.gifshare.util.App;

public class MainFragmentTest extends AppTest {

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes GIF into the saved-GIFs folder with a chosen modification time, so a test can set
     * which saved file is newest.
     */
    private static File save(String fileName, long lastModified) throws Exception {
        File file = new File(savedGifs(), fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), GIF);
        file.setLastModified(lastModified);
        return file;
    }

    /**
     * Polls until a toast with this text has shown, since downloads and shares finish on other
     * threads.
     */
    private static void waitForToast(final int text) {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text));
            }
        });
    }

    /** Starts on Featured listing name0.gif from url, with or without the storage permission. */
    private void startOnOneGif(String name, String url, boolean storagePermission) throws Exception {
        // gifs with count 1 gives name0.gif at url/name0.gif, which becomes row 1, right after the
        // header.
        database("{\"en\":{\"featured\":" + gifs(name, 1, url) + "}}");
        if (storagePermission) {
            grantStorage();
        }
        start();
    }

    private void tap(int position, int button) {
        row(position).itemView.findViewById(button).performClick();
    }

    @Test
    public void downloadSavesTheGifAndMarksItsRowDone() throws Exception {
        startOnOneGif("g", serve(), true);

        tap(1, R.id.item_download_btn);
        // While the download runs, the cancel button takes the place of the download button.
        assertEquals(View.VISIBLE, row(1).getCancelButton().getVisibility());
        assertEquals(View.GONE, row(1).getDownloadButton().getVisibility());
        // the running task alone keeps its listener
        System.gc();
        waitForToast(R.string.item_downloaded);
        settle();
        File saved = new File(savedGifs(), "g0.gif");
        // The saved bytes equal what the server sent, and App.files gains the file name.
        assertArrayEquals(GIF, Files.readAllBytes(saved.toPath()));
        assertTrue(App.files.contains("g0.gif"));
        // The first broadcast the app sent carries the saved file's file URI.
        assertEquals(Uri.fromFile(saved), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
        // A saved row keeps its download button disabled and shows the delete button.
        assertFalse(row(1).getDownloadButton().isEnabled());
        assertEquals(View.VISIBLE, row(1).itemView.findViewById(R.id.item_delete_btn).getVisibility());
    }

    @Test
    public void failedDownloadsToastWhy() throws Exception {
        // The name makes the URL /missing0.gif, which the server answers with 404, so nothing is
        // saved and the download button comes back.
        startOnOneGif("missing", serve(), true);

        tap(1, R.id.item_download_btn);
        waitForToast(R.string.generic_download_error);
        assertFalse(new File(savedGifs(), "missing0.gif").exists());
        assertEquals(View.VISIBLE, row(1).getDownloadButton().getVisibility());

        // With no active network, the same tap toasts the no-internet text instead of the generic
        // error.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(1, R.id.item_download_btn);
        waitForToast(R.string.no_internet_text);
    }

    @Test
    public void cancelStopsTheDownloadAndDeletesThePartialFile() throws Exception {
        startOnOneGif("slow", serve(), true);
        final File partial = new File(savedGifs(), "slow0.gif");

        tap(1, R.id.item_download_btn);
        // Bytes on disk mean the first half has been written while the server is still held on
        // slow.
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return partial.length() > 0;
            }
        });
        tap(1, R.id.item_cancel_btn);
        assertEquals(View.VISIBLE, row(1).getDownloadButton().getVisibility());
        assertEquals(View.GONE, row(1).getCancelButton().getVisibility());
        // Releasing the server after cancel lets the task end; the partial file is then removed
        // and never added to App.files.
        slow.countDown();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !partial.exists();
            }
        });
        assertFalse(App.files.contains("slow0.gif"));
    }

    @Test
    public void deleteTurnsASavedRowBackToNotSaved() throws Exception {
        File saved = save("g0.gif", 1000);
        startOnOneGif("g", "http://127.0.0.1:9", true);
        // The saved g0.gif matches the row's file name, so the row starts marked as saved.
        assertFalse(row(1).getDownloadButton().isEnabled());

        tap(1, R.id.item_delete_btn);
        settle();
        assertFalse(saved.exists());
        assertFalse(App.files.contains("g0.gif"));
        assertTrue(row(1).getDownloadButton().isEnabled());
        assertEquals(View.GONE, row(1).itemView.findViewById(R.id.item_delete_btn).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadedTabListsSavedGifsNewestFirstAndDeletesThem() throws Exception {
        // NEWER.GIF is listed despite its upper-case extension, and notes.txt isn't: once
        // broken.gif goes, two rows remain.
        File older = save("older.gif", 1_000_000);
        File newer = save("NEWER.GIF", 2_000_000);
        save("notes.txt", 3_000_000);
        // written last, so it is the newest and its row is bound
        final File broken = save("broken.gif", 0);
        // Only the first 10 bytes of GIF remain, a cut-off image that can't be decoded.
        Files.write(broken.toPath(), Arrays.copyOf(GIF, 10));
        grantStorage();
        start();
        select(R.id.nav_downloaded);
        settle();
        // a saved file that fails to decode is deleted and its row dropped, once
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !broken.exists();
            }
        });
        settle();
        assertEquals(2, list().getAdapter().getItemCount());

        // The Downloaded list has no header row, so row 0 is the newest file, NEWER.GIF.
        tap(0, R.id.item_delete_btn);
        settle();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void shareDownloadsIntoTheCacheOnceAndSharesThroughTheFileProvider() throws Exception {
        startOnOneGif("g", serve(), false);
        // Shared GIFs go to shared_gifs under the app's files folder, and a stale file is put
        // there first.
        File cache = new File(activity.getFilesDir(), "shared_gifs");
        cache.mkdirs();
        File stale = new File(cache, "stale.gif");
        Files.write(stale.toPath(), GIF);

        tap(1, R.id.item_share_btn);
        // Sharing a GIF that isn't saved shows a progress dialog while it downloads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri shared = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI uses the content scheme and the app's file provider authority, not a file
        // URI.
        assertEquals("content://one.ixp.gifshare.fileprovider", shared.getScheme() + "://" + shared.getAuthority());
        assertArrayEquals(GIF, Files.readAllBytes(new File(cache, "g0.gif").toPath()));
        // Downloading into the cache removed the file left from an earlier share.
        assertFalse(stale.exists());
        assertTrue(analytics().contains("event share"));

        // the same GIF again: no new download
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // After the reset, a null latest dialog after the tap proves that no progress dialog
        // opened, and the chooser gets the same URI.
        ShadowDialog.reset();
        tap(1, R.id.item_share_btn);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(shared, ((Intent) shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharingASavedGifSharesItsFile() throws Exception {
        File saved = save("g0.gif", 1000);
        startOnOneGif("g", "http://127.0.0.1:9", true);

        tap(1, R.id.item_share_btn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A saved GIF is shared straight from the saved-GIFs folder as a file URI.
        assertEquals(Uri.fromFile(saved), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void failedOrCanceledShareToasts() throws Exception {
        String server = serve();
        // Stored timestamps are negated, so missing.gif (-1) is newer and takes row 1, and
        // slow.gif (0) takes row 2.
        database("{\"en\":{\"featured\":{\"a\":{\"contentUrl\":\"" + server + "/missing.gif\",\"fileName\":\"missing.gif\",\"timestamp\":-1},"
                + "\"b\":{\"contentUrl\":\"" + server + "/slow.gif\",\"fileName\":\"slow.gif\",\"timestamp\":0}}}}");
        start();

        tap(1, R.id.item_share_btn);
        waitForToast(R.string.prepare_for_share_failed);
        tap(2, R.id.item_share_btn);
        final File partial = new File(activity.getFilesDir(), "shared_gifs/slow.gif");
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return partial.length() > 0;
            }
        });
        // Cancelling the progress dialog while the server holds the download cancels the share;
        // the server is released only afterwards.
        ShadowDialog.getLatestDialog().cancel();
        slow.countDown();
        waitForToast(R.string.prepare_for_share_canceled);
        // No chooser starts for the canceled share.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadWithoutPermissionAsksForItAndToastsTheGrant() throws Exception {
        startOnOneGif("g", "http://127.0.0.1:9", false);
        // With a rationale due, the tap shows an explanation dialog and requests nothing until it
        // is dismissed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        tap(1, R.id.item_download_btn);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        rationale.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The shadow grants the permission before the result arrives, as the system would have
        // done before answering.
        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.message_storage_permission_granted)));
    }
}
