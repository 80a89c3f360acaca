/*
 * Drives MainActivity through its drawer, menu actions, rate dialog, banner and preferences, and
 * checks the title, list rows, started intents, analytics log and stored values that result. Each
 * test writes its own database JSON or uses none, starts the activity through AppTest.start, and
 * runs the main looper so that database reads and image loads finish before it asserts. Intents
 * that the actions start are pulled from the activity shadow, and receiveResult stands for the
 * other app returning.
 */
package one.ixp.gifshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import one.ixp.gifshare.model.GifItem;

public class MainActivityTest extends AppTest {

    /**
     * The app's web store page: the shared text of Share app and the browser fallback of Rate app
     * both use it.
     */
    private static final String STORE_LINK = "http://play.google.com/store/apps/details?id=one.ixp.gifshare";

    @Test
    public void startListsFeaturedNewestFirstWithAdsUpToTheFetchLimit() throws Exception {
        // 52 GIFs and one dated in the future: fetch_limit 50, an ad every items_per_ad (9)
        database("{\"en\":{\"featured\":" + gifs("g", 52, "http://127.0.0.1:9")
                .replace("{\"k", "{\"future\":{\"fileName\":\"future.gif\",\"timestamp\":"
                        + -(System.currentTimeMillis() + 3_600_000) + "},\"k") + "}}");
        // The replace puts a future entry, an hour ahead and stored negated like the rest, before
        // the first k key of the 52 GIFs.
        start();

        assertEquals("GIF Share", activity.getSupportActionBar().getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        MainFragment.NewRecyclerAdapter adapter = (MainFragment.NewRecyclerAdapter) list().getAdapter();
        // 50 GIFs, ads at positions 10, 19, 28, 37, 46 and 55 (every ninth position after the
        // header), one header and one footer make 58 rows.
        assertEquals(50 + 6 + 2, adapter.getItemCount());
        assertEquals(R.layout.header_view, adapter.getItemViewType(0));
        // g0, the newest past entry, sits right after the header at 0, and g49 at 56 just before
        // the footer at 57.
        assertEquals("g0.gif", ((GifItem) adapter.getItem(1)).getFileName());
        assertEquals(R.layout.gif_item, adapter.getItemViewType(9));
        assertEquals(R.layout.native_ad_view, adapter.getItemViewType(10));
        assertEquals(R.layout.gif_item, adapter.getItemViewType(11));
        assertEquals(R.layout.native_ad_view, adapter.getItemViewType(19));
        assertEquals(R.layout.footer_view, adapter.getItemViewType(57));
        assertEquals("g49.gif", ((GifItem) adapter.getItem(56)).getFileName());
    }

    @Test
    public void drawerCategoryListsItsGifs() throws Exception {
        // An empty featured node leaves Featured with no GIFs, while the funny node holds two.
        database("{\"en\":{\"featured\":{},\"funny\":" + gifs("funny", 2, "http://127.0.0.1:9") + "}}");
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout_main);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Selecting sets the title and logs view_item_list at once, while the list is still
        // loading behind the spinner.
        select(R.id.nav_funny);

        assertEquals("Funny", activity.getSupportActionBar().getTitle());
        assertTrue(analytics().contains("event view_item_list item_category=funny"));
        assertTrue(activity.findViewById(R.id.fragment_back_progress).isShown());
        awaitLoaded();
        // The drawer slides shut only as frames are drawn, so it is checked closed after
        // drawFrames.
        drawFrames();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Two GIFs plus the header and the footer make four rows, with no ad position reached.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("funny0.gif", ((GifItem)
                ((MainFragment.NewRecyclerAdapter) list().getAdapter()).getItem(1)).getFileName());
    }

    @Test
    public void emptyCategoryShowsNoItemsAndRetryReloadsIt() throws Exception {
        // '{}' has no language node, so every category read answers with nothing.
        database("{}");
        start();
        select(R.id.nav_cute);
        awaitLoaded();
        assertEquals(activity.getString(R.string.no_items_message), loadText());
        assertEquals(activity.getString(R.string.retry_load), ((TextView) loadButton()).getText().toString());
        assertTrue(loadButton().isShown());

        // The file is rewritten before the retry, so the reload finds one cute GIF: header, GIF
        // and footer make three rows.
        database("{\"en\":{\"cute\":" + gifs("cute", 1, "http://127.0.0.1:9") + "}}");
        loadButton().performClick();
        awaitLoaded();
        assertEquals(3, list().getAdapter().getItemCount());
        // an answer, even an empty one, ends the 30 s wait for it
        select(R.id.nav_tv);
        awaitLoaded();
        // Had the empty tv answer not ended the wait, the 30 s limit would pass within these 31 s
        // and the text would turn into the loading error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(activity.getString(R.string.no_items_message), loadText());
    }

    @Test
    public void shareAppOpensAChooserOnceUntilItsResult() {
        start();
        select(R.id.nav_share_app);
        // Share app starts a chooser for a result, and the chooser wraps a send intent whose text
        // is the store link.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(STORE_LINK, send.getStringExtra(Intent.EXTRA_TEXT));
        // (?s) lets the dot cross the newlines between log entries, so the share event and its
        // item_id may sit on different lines.
        assertTrue(analytics().matches("(?s).*event share.* item_id=share_app.*"));

        // A second tap before the chooser's result starts nothing; only after receiveResult does
        // the next tap start a chooser again.
        select(R.id.nav_share_app);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        select(R.id.nav_share_app);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void rateAppOpensTheStoreOrTheWebLinkWhereNoStoreAnswers() {
        start();
        select(R.id.nav_rate_app);
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The first choice is the market URI of the app.
        assertEquals(Uri.parse("market://details?id=one.ixp.gifshare"), market.getData());
        assertTrue(analytics().contains("event rate_app"));
        // As with sharing, a repeat before the result starts nothing.
        select(R.id.nav_rate_app);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(market, Activity.RESULT_CANCELED, null);

        // checkActivities(true) makes a start fail for intents that nothing resolves, so the
        // market intent finds no handler and the added browser entry answers the web link instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)), browser);
        select(R.id.nav_rate_app);
        assertEquals(Uri.parse(STORE_LINK), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void ratePromptShowsOnceADayAfterTheFirstOpen() {
        String firstOpen = RuntimeEnvironment.getApplication().getString(R.string.FIRST_OPEN_DATE_MS_PREF);
        // A first-open time exactly one day back makes the rate prompt show on this start.
        preferences().edit().putLong(firstOpen, System.currentTimeMillis() - 24 * 60 * 60 * 1000L).commit();
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final ImageView image = dialog.findViewById(R.id.rate_dialog_image);
        // The dialog's image loads off the main thread, so the wait polls until its drawable is
        // set before the button is pressed.
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return image.getDrawable() != null;
            }
        });
        // The positive button opens the store through a market URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        controller.pause().stop().destroy();
        start();
        // The shown-dialog list still holds only the first prompt, so a second start on the same
        // day shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToFeaturedThenLeaves() {
        start();
        select(R.id.nav_funny);
        awaitLoaded();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout_main);
        drawer.openDrawer(GravityCompat.START, false);

        // The first back only closes the drawer; the title stays Funny.
        activity.onBackPressed();
        drawFrames();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Funny", activity.getSupportActionBar().getTitle());
        // The second back returns to Featured without finishing, and only the third finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("Featured", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerIsHiddenOnAFailureAndAskedAgainAfter40Seconds() {
        start();
        View banner = activity.findViewById(R.id.ad_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // MyAdListener is an inner class, so it is built from the activity; a failure hides the
        // banner at once.
        activity.new MyAdListener().onAdFailedToLoad(0);
        assertEquals(View.GONE, banner.getVisibility());
        // The retry is posted for 40 s later: at 39 s the banner is still gone, and one more
        // second shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // a retry still pending when the activity is destroyed doesn't run
        ((AdView) banner).getAdListener().onAdFailedToLoad(0);
        controller.pause().stop().destroy();
        // Clearing controller keeps the teardown in AppTest from destroying the activity a second
        // time.
        controller = null;
        // The full 40 s pass after destroy, and the banner stays gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void offlineResumeToastsNoInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network before start, the resumed activity toasts the no-internet
        // message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.message_no_internet)));
    }

    @Test
    public void firstOpenTimeIsSavedOnceAndTheVersionOnDestroy() {
        Context context = RuntimeEnvironment.getApplication();
        start();
        // 0 is the default passed to getLong, so a nonzero value means start wrote the first-open
        // time.
        long firstOpen = preferences().getLong(context.getString(R.string.FIRST_OPEN_DATE_MS_PREF), 0);
        assertNotEquals(0, firstOpen);
        // The version isn't stored while the activity runs, only on destroy, where it is 1.0.5.
        assertFalse(preferences().contains(context.getString(R.string.APP_VERSION_PREF)));
        controller.pause().stop().destroy();
        assertEquals("1.0.5", preferences().getString(context.getString(R.string.APP_VERSION_PREF), null));

        // A minute passes on the main looper's clock before the second start, and the stored
        // first-open time must still equal the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        start();
        assertEquals(firstOpen, preferences().getLong(context.getString(R.string.FIRST_OPEN_DATE_MS_PREF), 0));
    }
}
