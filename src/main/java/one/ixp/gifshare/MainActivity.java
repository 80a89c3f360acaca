package one.ixp.gifshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import one.ixp.gifshare.util.AnalyticsUtil;
import one.ixp.gifshare.util.App;
import one.ixp.gifshare.util.EncouragingUtil;
import one.ixp.gifshare.util.InternetUtil;
import one.ixp.gifshare.util.PreferencesUtil;
import one.ixp.gifshare.util.ShareUtil;

/**
 * Main activity that contains the fragment that the user interacts with.  Implements the navigation drawer.
 */
public class MainActivity extends AppCompatActivity  implements
        NavigationView.OnNavigationItemSelectedListener {
    private static String TAG = MainActivity.class.getSimpleName();

    private AdView mAdView;
    private MyAdListener mAdListener;

    private BroadcastReceiver mReceiver;
    private NavigationView mNavView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private @IdRes int mSelectedNavItem;

    private MainFragment mMainFragment;

    /**
     * Lets onStart select the featured category only on the first start; later restarts keep the
     * current category.
     */
    private boolean mFirstStarted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the shared preferences
        PreferencesUtil.init(this);
        AnalyticsUtil.init(this);

        // set the global app directory
        App.dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + "/" + getString(R.string.dir_name);

        // The cache sits in app-private files, unlike dirPath under the public Pictures directory;
        // both are set before setContentView so code run while inflating the layout sees them.
        App.cacheDirPath = getFilesDir().getAbsolutePath() + "/" + getString(R.string.cache_dir);

        // set the content view
        setContentView(R.layout.activity_main);

        setupNavigationDrawer();

        // show the home button for the drawer toggle
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // set category to first
        mSelectedNavItem = R.id.nav_featured;

        MobileAds.initialize(this, getString(R.string.admob_app_key));
        mAdView = (AdView) findViewById(R.id.ad_banner);

        loadAdRequest();
    }

    /**
     * Requests a banner ad. It is also called again by the failure retry, so each call sets a
     * fresh listener and builds a new request.
     */
    public void loadAdRequest() {
        // set listener for ad loading
        mAdListener = new MyAdListener();
        mAdView.setAdListener(mAdListener);

        // build request
        AdRequest adRequest = new AdRequest.Builder()
                // always make emulator a test device
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                // and a test phone
                .addTestDevice("456221DE9ED2C55D43E32EB703DEB3D3")
                .build();

        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    private void setupNavigationDrawer() {
        // set the drawer and actionbar
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        // link drawer to actionbar
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // set listener for drawer items
        mNavView = (NavigationView) findViewById(R.id.nav_view);
        mNavView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }

        if (!InternetUtil.isConnected(this)) {
            Toast.makeText(this, getString(R.string.message_no_internet), Toast.LENGTH_LONG).show();
        }

        // listen for broadcasts
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // get the action to execute
                @StringRes int action = intent.getIntExtra(getString(R.string.EXTRA_BROADCAST_ACTION), 0);
                Log.d(TAG, "onReceive: action = " + getString(action));

                // each case is a different action
                switch (action) {
                    case R.string.ACTION_RELOAD:
                        // reset the fragment
                        updateFragment();
                        break;
                    case R.string.ACTION_REQUEST_STORAGE_PERMISSION:
                        // call the storage permissions request
                        mMainFragment.requestStoragePermission();
                        break;
                    case R.string.ACTION_SHOW_ALL:
                        // show all gifs
                        showAllGifs();
                        break;
                    default:
                        break;
                }
            }
        };

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The filter action is the same string as the extra key, so senders must use that string
        // as the intent action.
        manager.registerReceiver(mReceiver,
                new IntentFilter(getString(R.string.EXTRA_BROADCAST_ACTION)));
    }

    /**
     * Shows the rate dialog, then records both an analytics event and a preference flag that it
     * was presented.
     */
    private void presentRateEncouraging() {
        // launch fragment
        RateDialogFragment dialogFragment = new RateDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), getString(R.string.RATE_DIALOG_TAG));

        // mark that it was present
        AnalyticsUtil.presentRateEncouraging(this);
        PreferencesUtil.setPresentedRateEncouraging(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart also runs when returning from another app; the flag keeps it from resetting to
        // featured then.
        if (mFirstStarted) {
            // on first app launch; show all gifs
            showAllGifs();
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        // check if the rate prompt should be displayed
        if (EncouragingUtil.shouldPresentRateEncouraging()) {
            presentRateEncouraging();
        }

        // not first time anymore
        mFirstStarted = false;
    }

    @Override
    public void onBackPressed() {
        // if the drawer is open; close it
        if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            // else if an item other than the first is selected
            if (mSelectedNavItem != R.id.nav_featured) {
                // switch to the first item
                selectNavItem(R.id.nav_featured, getString(R.string.navigation_featured));
            } else {
                // otherwise, standard back button
                super.onBackPressed();
            }
        }
    }

    /**
     * Asks the fragment to reload the selected category; only logs if the fragment has not
     * attached yet.
     */
    private void updateFragment() {
        if (mMainFragment != null) {
            mMainFragment.setNavItem(mSelectedNavItem);
        } else {
            Log.d(TAG, "onStart: MainFragment is null");
        }
    }

    /**
     * Shows the featured gifs.
     */
    private void showAllGifs() {
        selectNavItem(R.id.nav_featured, getString(R.string.navigation_featured));
    }

    /**
     * Selects a specific nav item and updates the toolbar to the item's title.
     * @param navItem @IdRes of the selected nav item
     * @param title title of the selected nav item
     */
    private void selectNavItem(@IdRes int navItem, CharSequence title) {
        // check the selected item
        mSelectedNavItem = navItem;
        // The field is set before updateFragment, which reads it.
        mNavView.setCheckedItem(navItem);
        getSupportActionBar().setTitle(title);

        // close the navigation drawer
        mDrawerLayout.closeDrawer(Gravity.START);

        // update content
        updateFragment();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Keeps the toggle icon in step with the drawer after the activity restores its state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        // The drawer listener is removed and the fragment reference cleared so neither outlives
        // this activity.
        mDrawerLayout.removeDrawerListener(mDrawerToggle);
        // remove stored reference
        mMainFragment = null;
        if (mAdView != null) {
            mAdView.destroy();
        }
        // a pending banner retry would reload the destroyed view and hold this activity
        if (mAdListener != null) {
            mAdListener.resetHandler();
        }

        // save the current app version
        PreferencesUtil.saveAppVersion(this);

        super.onDestroy();
    }

    /**
     * Hides the banner when a load fails and retries after 40 seconds until a load succeeds or
     * the activity is destroyed.
     */
    public class MyAdListener extends AdListener {
        private Handler mReloadHandler;

        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        /**
         * Code to be executed when an ad request fails.
         *
         * @param errorCode the reason the ad failed to load
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            mAdView.setVisibility(View.GONE);
            // Clears any pending retry so this listener queues at most one reload.
            resetHandler();
            if (mReloadHandler == null) {
                mReloadHandler = new Handler();
            }

            // reload ad after 40 seconds
            mReloadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run: ad handler");
                    loadAdRequest();
                }
            }, 40 * 1000);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            mAdView.setVisibility(View.VISIBLE);

            // remove reload attempt
            resetHandler();
        }

        private void resetHandler() {
            if (mReloadHandler != null) {
                mReloadHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode);
        // unlock startactivitylocked if was one of share requests
        if (requestCode == ShareUtil.SHARE_REQUEST ||
                requestCode == EncouragingUtil.SHARE_APP_REQUEST ||
                requestCode == EncouragingUtil.RATE_APP_REQUEST) {
            App.startActivityLocked = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // if the item is the navigation hamburger icon; alert drawer that it was selected
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The return value tells the NavigationView whether to show the item as selected.
        boolean updateFragment = false;
        // if it is a category; handle setting the title and resetting fragment
        if (item.getGroupId() == R.id.group_nav_category) {
            AnalyticsUtil.navigate(this, item.getItemId());
            selectNavItem(item.getItemId(), item.getTitle());
            updateFragment = true;
        } else {
            switch (item.getItemId()) {
                case R.id.nav_rate_app:
                    EncouragingUtil.rateApp(this);
                    updateFragment = true;
                    break;
                case R.id.nav_share_app:
                    AnalyticsUtil.shareApp(this);
                    EncouragingUtil.shareApp(this);
                    updateFragment = true;
                    break;
                default:
                    break;
            }
        }
        return updateFragment;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Keeps the reference used by updateFragment and by the storage-permission action.
        if (fragment instanceof MainFragment) {
            mMainFragment = (MainFragment) fragment;
        }
    }
}
