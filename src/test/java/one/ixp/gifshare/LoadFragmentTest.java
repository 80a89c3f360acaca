/*
 * Checks what the load screen shows when the list can't be filled: a database read that fails or
 * never answers, and the Downloaded tab when it has no saved GIFs or no storage permission. Each
 * test starts MainActivity, reads the load screen's text and button, and then drives the button,
 * the network shadow or the permission result to see the text change.
 */
package one.ixp.gifshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class LoadFragmentTest extends AppTest {

    @Test
    public void databaseErrorShowsTheErrorAndTheNoInternetLineWhenOffline() throws Exception {
        // Text that is not JSON makes the database read fail, so the load screen shows the loading
        // error with its button.
        database("not json");
        start();
        String error = activity.getString(R.string.error_loading_items);
        assertEquals(error, loadText());
        assertTrue(loadButton().isShown());

        // With the active network removed, the retried load shows the error followed by a newline
        // and the no-internet line.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        loadButton().performClick();
        awaitLoaded();
        assertEquals(error + "\n" + activity.getString(R.string.no_internet_text), loadText());
    }

    @Test
    public void noAnswerIn30SecondsShowsTheError() throws Exception {
        // a database that never answers: its file is a pipe that nothing writes
        File pipe = new File(File.createTempFile("database", "").getPath() + ".pipe");
        // mkfifo exits with 0 when the pipe is made; a reader that opens the pipe blocks until
        // some writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        System.setProperty("firebase.database.json", pipe.getPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        try {
            // Virtual time runs 29 s with the spinner still shown, then one more second reaches
            // the 30 s limit and the error text replaces it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertTrue(activity.findViewById(R.id.fragment_back_progress).isShown());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(activity.getString(R.string.error_loading_items), loadText());
        } finally {
            // Opening the pipe for writing and closing it releases the blocked reader, so its
            // thread doesn't outlive the test.
            new FileOutputStream(pipe).close();
        }
    }

    @Test
    public void emptyDownloadedTabOffersFeatured() {
        // With the permission granted but no saved GIFs, the tab shows its empty message, and its
        // button switches to Featured.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        select(R.id.nav_downloaded);
        assertEquals(activity.getString(R.string.no_downloaded_items_message), loadText());

        loadButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.navigation_featured), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void downloadedTabWithoutPermissionAsksForItAndADenialToasts() {
        start();
        select(R.id.nav_downloaded);
        assertEquals(activity.getString(R.string.error_no_storage_permission), loadText());

        loadButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request code taken from the shadow is handed back with a denial, as the system would
        // return it after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.message_storage_permission_denied)));
        assertEquals(activity.getString(R.string.error_no_storage_permission), loadText());
        assertTrue(loadButton().isEnabled());
    }
}
