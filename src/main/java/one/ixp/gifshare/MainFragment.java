/*
 * Shows a scrolling list of GIFs for whichever navigation item setNavItem receives. The downloaded
 * tab is built from the file names in App.files; every other item comes from a single Firebase
 * Realtime Database read whose size limit and ad spacing come from Remote Config. Loaded items are
 * interleaved with native ad views and wrapped by NewRecyclerAdapter with a header and a footer
 * row. A child LoadFragment shows the loading, empty and error states, and a 30-second timeout
 * guards the read. Rows can download a GIF into App.dirPath, share it through a cache copy, or
 * delete a saved file, while mItemDownloads tracks running downloads and App.files is kept in step
 * with the disk. setNavItem uses mRecyclerView and mLoadFragment, so it needs onCreateView and the
 * child LoadFragment's attachment to have happened first.
 */
package one.ixp.gifshare;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import one.ixp.gifshare.model.GifItem;
import one.ixp.gifshare.util.AnalyticsUtil;
import one.ixp.gifshare.util.App;
import one.ixp.gifshare.util.DownloadTask;
import one.ixp.gifshare.util.FileUtil;
import one.ixp.gifshare.util.InternetUtil;
import one.ixp.gifshare.util.ShareUtil;

public class MainFragment extends Fragment implements FileUtil.ListFileListener {

    private static String TAG = MainFragment.class.getSimpleName();

    /**
     * Holds a FileRecyclerViewAdapter on the downloaded tab, or a NewRecyclerAdapter once a
     * database read returns items. setNavItem detaches it from the view on the database path but
     * leaves this field set, and onFilesListed checks it for null.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private RecyclerView mRecyclerView;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private Query mQuery;
    private DatabaseReference mDatabase;
    /**
     * The pending single-value listener on mQuery. cleanUp removes it, so a read started for an
     * earlier nav item is detached when the user switches.
     */
    private ValueEventListener mListener;
    /**
     * Set in onAttachFragment when the child LoadFragment attaches; every loading, empty and error
     * state goes through it.
     */
    private LoadFragment mLoadFragment;
    private View mRoot;

    /**
     * Mixes GifItem objects with NativeExpressAdView objects placed at indices mItemsPerAd,
     * 2*mItemsPerAd and so on. NewRecyclerAdapter reads this field for its item count.
     */
    private List<Object> mRecyclerViewItems;

    /**
     * Remembers the item whose download click found no storage permission. Each new download click
     * clears it, and so does cleanUp.
     */
    private GifItem mItemToDownload;
    /**
     * File name of the last GIF copied into the cache for sharing, so sharing the same GIF again
     * skips the download.
     */
    private String mCachedShareFile;
    /**
     * Replaced on each database load; cleanUp clears its pending timeout.
     */
    private Handler mTimeoutHandler;
    /**
     * One running DownloadTask per item. An item stays here from the download click until its task
     * reports onFinished, and while it is here a second click starts nothing.
     */
    private HashMap<GifItem, DownloadTask> mItemDownloads;

    private @IdRes int mNavItem;
    /**
     * The category string for the current database nav item; it forms part of the database path
     * and is passed to the analytics calls.
     */
    private String mCategory;

    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private final int PERMISSION_EXTERNAL_STORAGE = 0;
    /**
     * Number of list slots per ad. It starts at 9 and is overwritten from Remote Config on each
     * database load.
     */
    private int mItemsPerAd = 9;

    /**
     * Lets onStart list the download directory only once; after that, onResume rescans when the
     * list is empty.
     */
    private boolean mFirstStart = true;

    /**
     * Incremented each time a loaded list gets a new NewRecyclerAdapter.
     */
    private int mAdapterId = 0;

    private @IdRes int getNavItem() {
        return mNavItem;
    }

    /**
     * Switches the list to a nav item. cleanUp runs first, so the timeout and listener of the
     * previous load can't fire for the new one. The downloaded tab is filled synchronously from
     * App.files. Any other item starts an asynchronous database read that ends in setupItems'
     * listener.
     */
    public void setNavItem(@IdRes int navItem) {
        cleanUp();
        mNavItem = navItem;
        mLoadFragment.displayLoading(false);
        // The downloaded tab needs no network; FileRecyclerViewAdapter itself shows the empty or
        // error state when there are no files.
        if (navItem == R.id.nav_downloaded) {
            mAdapter = new FileRecyclerViewAdapter(App.files);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mCategory = App.queryForNavRes(getContext(), navItem);
            String dbPath = "/" + getString(R.string.query_locale) + "/" + mCategory + "/";
            Log.d(TAG, "setNavItem: dbpath: " + dbPath);
            // Both values are read from whatever Remote Config values are active at this moment. A
            // fetch that activates later only affects the next call.
            int fetchLimit = (int) mFirebaseRemoteConfig.getLong(getString(R.string.remote_config_fetch_limit_key));
            mItemsPerAd = (int) mFirebaseRemoteConfig.getLong(getString(R.string.remote_config_items_per_ad_key));
            Log.d(TAG, "fetch limit: " + fetchLimit);
            Log.d(TAG, "items per ad: " + mItemsPerAd);
            // Orders the children by their timestamp field and keeps those whose value is at least
            // the negated current time, then takes the first fetchLimit of them in ascending
            // order. For example, with a current time of 1000, a child with timestamp -900 is
            // included and one with -1100 is not.
            mQuery = mDatabase
                    .child(dbPath)
                    .orderByChild("timestamp").startAt(-System.currentTimeMillis())
                    .limitToFirst(fetchLimit);
            mLoadFragment.displayLoading(true);
            // Starts the 30-second guard, which shows an error if no data arrives while this nav
            // item is still selected.
            updateLoadingAfterTimeout(navItem);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Clears the old list from the screen while the loading view shows.
            mRecyclerView.setAdapter(null);
            setupItems(navItem);
        }
    }

    /**
     * Attaches a one-shot listener to mQuery. With data, it builds mRecyclerViewItems, inserts and
     * sizes the ads, and installs a fresh NewRecyclerAdapter. With no children, it shows the
     * no-items state for the nav item captured at call time.
     */
    private void setupItems(final @IdRes int navItem) {
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long count = dataSnapshot.getChildrenCount();
                Log.d(TAG, "onDataChange children count: " + count);
                mRecyclerViewItems = new ArrayList<>();
                // Cancels the pending timeout, so the error view can't replace a list or a
                // no-items message that did load.
                cleanUp();
                // Children arrive in the query's ascending timestamp order, and the list keeps
                // that order.
                if (count > 0) {
                    mLoadFragment.displayLoading(false);
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        GifItem item = child.getValue(GifItem.class);
                        mRecyclerViewItems.add(item);
                    }
                    // Ads must be inserted before setupNativeAds runs, because it casts the
                    // entries at the same indices to NativeExpressAdView.
                    addNativeAdItems();
                    setupNativeAds();
                    ++mAdapterId;
                    mAdapter = new NewRecyclerAdapter(mRecyclerViewItems, getContext());
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mLoadFragment.displayNoItems(navItem);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Uses the nav item selected now, not the one this read was started for.
                mLoadFragment.displayError(mNavItem);
            }
        };
        mQuery.addListenerForSingleValueEvent(mListener);
    }

    /**
     * Inserts an ad view at every mItemsPerAd-th index of the growing list. Each insert shifts
     * later items, so with 9 per ad and 20 GIFs ads land at indices 9 and 18, and the loop stops
     * at i = 27 > 22. The first run holds 9 GIFs and later runs 8, so ads fall every 9 slots of
     * the combined list.
     */
    private void addNativeAdItems() {
        for (int i = mItemsPerAd; i <= mRecyclerViewItems.size(); i += mItemsPerAd) {
            NativeExpressAdView adView = new NativeExpressAdView(getContext());
            mRecyclerViewItems.add(i, adView);
        }
    }

    private void setupNativeAds() {
        // Posted to the RecyclerView so the sizing runs later on the UI thread, by which time
        // getWidth can report the laid-out width.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // AdSize takes dp, so pixel sizes are divided by the density. A width of 1080 px
                // at density 3 gives an ad 360 dp wide.
                float scale = getResources().getDisplayMetrics().density;
                // Walks exactly the indices addNativeAdItems filled, so every cast here meets an
                // ad view.
                for (int i = mItemsPerAd; i <= mRecyclerViewItems.size(); i += mItemsPerAd) {
                    NativeExpressAdView adView = (NativeExpressAdView) mRecyclerViewItems.get(i);
                    int adHeight = (int) (getResources().getDimension(R.dimen.native_ad_height) / scale);
                    AdSize adSize = new AdSize((int) (mRecyclerView.getWidth() / scale), adHeight);
                    adView.setAdSize(adSize);
                    adView.setAdUnitId(getString(R.string.native_ad_unit_id));
                }
                // Only load the first ad if the list was long enough to get one
                if (mRecyclerViewItems.size() > mItemsPerAd) {
                    // Only the first ad loads now; onBindViewHolder loads the later ones as the
                    // list scrolls.
                    NativeExpressAdView adView = (NativeExpressAdView) mRecyclerViewItems.get(mItemsPerAd);
                    loadNativeAd(adView);
                }
            }
        });
    }

    /**
     * Shows the ad view when it loads and hides it on failure. onBindViewHolder relies on the GONE
     * state to retry a failed ad.
     */
    private void loadNativeAd(final NativeExpressAdView adView) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("MainActivity", "The native ad failed to load.");
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Wraps mRecyclerViewItems with a header at adapter position 0 and a footer at the last
     * position, so list index k shows at position k+1. Each view type is a layout resource id.
     */
    public class NewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts at 0; onBindViewHolder compares it against the next ad position before preloading
         * that ad.
         */
        private int mLastLoadedAdPosition = 0;

        private List<Object> mItems;
        private Context mContext;

        public NewRecyclerAdapter(List<Object> items, Context context) {
            mItems = items;
            mContext = context;
        }

        /**
         * Maps an adapter position to a list entry, returning null for the header and the footer.
         * With 20 list items the count is 22, so position 1 gives index 0, and positions 0 and 21
         * give null.
         */
        public Object getItem(int position) {
            int count = getItemCount();
            return position == 0 || position == count - 1 ? null : count > 0 ? mItems.get(position - 1) : mItems.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is the layout id itself, so it can be inflated directly, and the
            // holder class is chosen by that same id.
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return viewType == R.layout.native_ad_view ? new NativeAdViewHolder(view) :
                    viewType == R.layout.gif_item ? new GifViewHolder(view) :
                            viewType == R.layout.header_view ? new HeaderViewHolder(view) : new FooterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            Log.d(TAG, "onBindViewHolder: " + position);
            switch (viewType) {
                case R.layout.native_ad_view:
                    NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
                    ViewGroup adCardView = (ViewGroup) holder.itemView;
                    // A recycled ad card may still hold the ad view it showed before, so it is
                    // emptied before the current ad is added.
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }
                    // A GONE ad that is not loading is one that failed, so binding it again
                    // retries the request.
                    if (adView.getVisibility() == View.GONE && !adView.isLoading()) {
                        Log.d(TAG, "onBindViewHolder: loading again");
                        loadNativeAd(adView);
                    }
                    // Preloads the ad one run further down, mItemsPerAd positions on, so it has
                    // time to load before it scrolls into view. Near the end, the bound check
                    // skips positions past the list.
                    int nextPosition = position + mItemsPerAd;
                    if (mLastLoadedAdPosition < nextPosition && nextPosition < getItemCount()) {
                        NativeExpressAdView nextAd = (NativeExpressAdView) getItem(nextPosition);
                        loadNativeAd(nextAd);
                    }
                    adCardView.addView(adView);
                    break;
                case R.layout.gif_item:
                    // setListeners goes first so the download, cancel and share buttons act on
                    // this item, whichever branch loads the image.
                    final GifItem item = (GifItem) getItem(position);
                    GifViewHolder gifHolder = (GifViewHolder) holder;
                    setListeners(item, gifHolder, position);

                    // A name already in App.files means the GIF is on disk: the row loads the
                    // local file and gets a delete button. Otherwise it loads from the URL.
                    if (App.files.contains(item.getFileName())) {
                        loadGifFileIntoHolder(item, gifHolder, position);
                        gifHolder.setOnDeleteListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteItem(item, position);
                            }
                        });
                    } else {
                        loadGifIntoHolder(item, gifHolder, position);
                    }
                    break;
                case R.layout.header_view:
                    break;
                case R.layout.footer_view:
                    break;
                default:
                    Log.e(TAG, "onBindViewHolder: Unrecognized viewtype");
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Adds two rows for the header and footer, but an empty list yields 0 so neither of
            // them shows.
            return mRecyclerViewItems.size() > 0 ? mRecyclerViewItems.size() + 2 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // With 9 per ad: position 0 is the header, 1 to 9 are GIFs, 10 is an ad, 11 to 18 are
            // GIFs, 19 is an ad, and the last position is the footer. This matches the list
            // indices 9 and 18 shifted by the header.
            return position == 0 ? R.layout.header_view :
                    position > 1 && (position - 1) % mItemsPerAd == 0 ? R.layout.native_ad_view :
                            position == getItemCount() - 1 ? R.layout.footer_view :
                                    R.layout.gif_item;
        }
    }

    /**
     * Only needed while the single-value read is still pending; it is a no-op before the first
     * query exists.
     */
    private void removeListeners() {
        if (mQuery != null && mListener != null) {
            mQuery.removeEventListener(mListener);
        }
    }

    /**
     * Update loading to stop displaying progressbar after set timeout
     * if the current nav item has not changed
     * @param navItem - nav item to check against
     */
    private void updateLoadingAfterTimeout(final @IdRes int navItem) {
        // The new Handler posts to the thread it is created on, here the UI thread. setNavItem's
        // cleanUp has already cleared any previous timeout.
        mTimeoutHandler = new Handler();
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shows the error only if the user is still on the nav item this timeout was
                // started for. A successful read cancels it earlier through cleanUp.
                if (navItem == mNavItem) {
                    mLoadFragment.displayError(navItem);
                }
            }
        }, 30000);
    }

    /**
     * Called on each nav switch, when data arrives and on destroy. It stops the timeout, drops the
     * pending download request and detaches the database listener.
     */
    private void cleanUp() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
        mItemToDownload = null;
        removeListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemDownloads = new HashMap<>();
        setHasOptionsMenu(true);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Started in onCreate so the fetch can finish before the first setNavItem reads the
        // values. Until then the XML defaults apply.
        initializeRemoteConfig();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible; the listing result comes back
        // through onFilesListed.
        if (mFirstStart) {
            FileUtil.initializeFiles(this, App.dirPath);
            mFirstStart = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Without storage permission, nothing here runs; the permission flow handles that case.
        if (FileUtil.hasStoragePermission(getContext())) {
            if (!FileUtil.isExternalStorageAvailable()) {
                if (mNavItem == R.id.nav_downloaded) {
                    mLoadFragment.displayNoExternalStorage();
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_storage_mounted), Toast.LENGTH_LONG).show();
                }
            } else if (App.files == null || App.files.size() == 0) {
                // Rescans when the earlier listing produced nothing, for example before permission
                // was granted or while storage was unmounted.
                FileUtil.initializeFiles(this, App.dirPath);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mRoot = inflater.inflate(R.layout.fragment_main, container, false);
        mRecyclerView = (RecyclerView) mRoot.findViewById(R.id.recyclerview);
        return mRoot;
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // This is the only place mLoadFragment is set; any other child fragment is ignored.
        if (childFragment instanceof LoadFragment) {
            mLoadFragment = (LoadFragment) childFragment;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUp();
    }

    @Override
    public void onFilesListed(String[] files) {
        Log.d(TAG, "onFilesListed");
        // Copies the names into a resizable ArrayList, because downloads add names and deleteItem
        // removes them, and the fixed-size list from Arrays.asList would reject both. Null becomes
        // an empty list.
        App.files = files != null ? new ArrayList<>(Arrays.asList(files)) :
                new ArrayList<>();
        // Before any adapter exists there is nothing to refresh. The downloaded tab is rebuilt
        // whole, while a database list only repaints the saved state of its rows.
        if (mAdapter != null) {
            if (mNavItem == R.id.nav_downloaded) {
                setNavItem(mNavItem);
            } else {
                refreshContentForDownload();
            }
        }
    }

    /**
     * Updates only the rows on screen, which are the ones with holders. Off-screen rows pick up
     * the state from App.files when they are bound again.
     */
    private void refreshContentForDownload() {
        if (mAdapter instanceof NewRecyclerAdapter) {
            NewRecyclerAdapter adapter = (NewRecyclerAdapter) mAdapter;
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder instanceof GifViewHolder) {
                    // The holder type has already excluded the header, footer and ad positions, so
                    // getItem returns a GifItem here. The null check covers the header and footer.
                    GifItem item = (GifItem) adapter.getItem(i);
                    if (item != null) {
                        ((GifViewHolder) holder).setDownloaded(getContext(), App.files.contains(item.getFileName()));
                    }
                }
            }
        }
    }

    /**
     * Request WRITE_EXTERNAL_STORAGE permission from system
     *
     * @return Whether the permission had to be requested
     */
    public boolean requestStoragePermission() {
        // Returns true when the permission was missing and a request was started. The answer
        // arrives later in onRequestPermissionsResult.
        boolean hasPermission = FileUtil.hasStoragePermission(getContext());
        if (!hasPermission) {
            // When Android asks for a rationale, the explanation dialog shows first. The system
            // prompt follows on any dismissal, including a back press.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(getString(R.string.alert_title_storage_permission_explanation));
                dialog.setMessage(getString(R.string.alert_message_storage_permission_explanation));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestSystemStoragePermission();
                    }
                });
                dialog.show();
            } else {
                requestSystemStoragePermission();
            }
        }
        return !hasPermission;
    }

    private void requestSystemStoragePermission() {
        requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "on request permission result");
        switch (requestCode) {
            case PERMISSION_EXTERNAL_STORAGE: {
                // An empty result array, for example when the prompt is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only confirms the grant with a message; the user taps download again to
                    // start it.
                    if (mItemToDownload != null) {
                        Toast.makeText(getContext(), getString(R.string.message_storage_permission_granted), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.message_storage_permission_denied), Toast.LENGTH_SHORT).show();
                    // On the downloaded tab a denial leaves no files to list, so an empty adapter
                    // switches to the no-items view.
                    if (mAdapter != null && mAdapter.getItemCount() <= 0 && mNavItem == R.id.nav_downloaded) {
                        mLoadFragment.displayNoItems(mNavItem);
                    }
                }
            }
        }
    }

    /**
     * Wires a row's download, cancel and share buttons for one item. The position captured here is
     * where progress and completion are later drawn, so a row bound again at another position gets
     * new listeners.
     */
    public void setListeners(final GifItem item, final GifViewHolder holder, final int position) {
        View.OnClickListener downloadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier pending item, so only the latest item clicked without
                // permission is remembered.
                mItemToDownload = null;
                if (!FileUtil.hasStoragePermission(getContext())) {
                    requestStoragePermission();
                    mItemToDownload = item;
                } else {
                    // Adding the task to mItemDownloads before it runs keeps repeated clicks from
                    // starting a second download of the same item.
                    if (!mItemDownloads.containsKey(item)) {
                        DownloadTask task = new DownloadTask(getContext(), item, App.dirPath + "/" + item.getFileName());
                        mItemDownloads.put(item, task);
                        task.setListener(new DownloadTask.DownloadTaskListener() {
                            @Override
                            public void onProgressUpdate(GifItem item, int progress) {
                                // Draws progress on whichever holder sits at the captured position
                                // now. If the row is off screen the holder is null and the update
                                // is dropped; loadGifIntoHolder restores progress from the task on
                                // the next bind.
                                GifViewHolder holder = (GifViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
                                if (holder != null) {
                                    holder.setDownloading(getContext(), true, progress);
                                }
                            }

                            @Override
                            public void onFinished(GifItem item, File output, int result) {
                                GifViewHolder holder = (GifViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
                                Log.d(TAG, "onFinished: downloadtask: " + item.getFileName() + " result: " + result);
                                // On success the name joins App.files, so later binds treat the
                                // GIF as saved, and the file is added to the gallery.
                                if (output != null && result == DownloadTask.RESULT_SUCCESS) {
                                    App.files.add(item.getFileName());
                                    FileUtil.addFileToGallery(getContext(), output);
                                } else {
                                    // Checks run in this order: offline first, then full storage,
                                    // then a generic message only for RESULT_ERROR. A cancel while
                                    // online with free space shows no message.
                                    if (!InternetUtil.isConnected(getContext())) {
                                        Toast.makeText(getContext(), getString(R.string.no_internet_text), Toast.LENGTH_LONG).show();
                                    } else if (FileUtil.isStorageFull()) {
                                        Toast.makeText(getContext(), getString(R.string.storage_full_download_error), Toast.LENGTH_LONG).show();
                                    } else if (result == DownloadTask.RESULT_ERROR) {
                                        Toast.makeText(getContext(), getString(R.string.generic_download_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Removing the entry lets the item be downloaded again and stops
                                // rebinds from showing progress.
                                mItemDownloads.remove(item);

                                // Rebinds the row whenever the task was not canceled and produced
                                // an output file. Otherwise it only resets the progress UI on the
                                // holder, if it is still visible.
                                if (result != DownloadTask.RESULT_CANCELED && output != null) {
                                    mAdapter.notifyItemChanged(position);
                                    AnalyticsUtil.downloadItem(item, mCategory);
                                    Toast.makeText(getContext(), getString(R.string.item_downloaded), Toast.LENGTH_SHORT).show();
                                } else if (holder != null) {
                                    holder.setDownloading(getContext(), false, 0);
                                }
                            }
                        });
                        task.execute();
                        // Shows an empty progress state at once, before the first progress update
                        // arrives.
                        holder.setDownloading(getContext(), true, 0);
                    }
                }
            }
        };
        holder.setOnDownloadListener(downloadListener);
        holder.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the UI at once; the map entry stays until the canceled task reports
                // onFinished.
                holder.setDownloading(getContext(), false, 0);
                if (mItemDownloads.containsKey(item)) {
                    mItemDownloads.get(item).cancel(true);
                }
            }
        });
        holder.setOnShareListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareItem(item);
            }
        });
    }

    /**
     * Picks the cheapest way to share. A downloaded file is shared if permission allows reading
     * it. Otherwise the copy cached by the last successful share is reused if it is this file.
     * Failing both, the GIF is downloaded into the cache dir under a progress dialog and shared
     * from there.
     */
    private void shareItem(GifItem item) {
        String itemFileName = item.getFileName();
        AnalyticsUtil.shareItem(item, mCategory);
        if (FileUtil.hasStoragePermission(getContext()) &&
                App.files.contains(itemFileName)) {
            ShareUtil.shareDownloaded(getActivity(), item);
        } else if (mCachedShareFile != null && mCachedShareFile.equals(itemFileName)) {
            ShareUtil.shareCached(getActivity(), item);
        } else {
            // The cache copy goes to App.cacheDirPath, so sharing works without the storage
            // permission needed for App.dirPath.
            String outputPath = App.cacheDirPath + "/" + itemFileName;
            final DownloadTask downloadTask = new DownloadTask(getContext(), item, outputPath);
            // The dialog is cancelable, so backing out dismisses it, and the dismiss listener then
            // cancels the download.
            final ProgressDialog dialog = ProgressDialog.show(getContext(), null, getString(R.string.prepare_for_share), false, true);
            dialog.setMax(100);
            // Dismissing the dialog in onFinished runs this listener too, so cancel is also called
            // on a task that has already finished.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    downloadTask.cancel(true);
                }
            });
            downloadTask.setListener(new DownloadTask.DownloadTaskListener() {
                @Override
                public void onProgressUpdate(GifItem item, int progress) {
                    dialog.setMessage(getString(R.string.prepare_for_share) + " " + progress + "%");
                    dialog.setProgress(progress);
                }

                @Override
                public void onFinished(GifItem item, File output, int result) {
                    dialog.dismiss();
                    Log.d(TAG, "onFinished: download for share result " + result +
                            " output file " + output);
                    if (output == null || result != DownloadTask.RESULT_SUCCESS) {
                        if (result == DownloadTask.RESULT_CANCELED) {
                            Toast.makeText(getContext(), getString(R.string.prepare_for_share_canceled),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.prepare_for_share_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        ShareUtil.shareCached(getActivity(), item);
                        // Recorded only after a successful share, so a failed or canceled copy is
                        // never reused.
                        mCachedShareFile = itemFileName;
                    }
                }
            });
            // The download starts only after prepareCache reports the cache dir ready, so the
            // output path exists when the task writes.
            FileUtil.prepareCache(getActivity(), new FileUtil.CacheDirListener() {
                @Override
                public void onCacheDirPrepared() {
                    downloadTask.execute(30000);
                }
            });
        }
    }

    /**
     * Loads the saved file from App.dirPath and marks the row as downloaded. Glide's disk cache is
     * off, because the source is already a local file.
     */
    public void loadGifFileIntoHolder(final GifItem item, GifViewHolder holder, final int position) {
        holder.setDownloaded(getContext(), true);
        String fileName = item.getFileName();
        String path = App.dirPath + "/" + fileName;
        ImageView imageView = holder.getImageView();
        Glide.with(this)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Log.e(TAG, "onException unable to load gif file " + position);
                        // A file Glide can't decode is treated as gone: it is deleted and its name
                        // is removed from App.files, so the row falls back to its not-saved state.
                        // Returning false lets Glide finish its normal failure handling.
                        deleteItem(item, position);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Marks the row as not saved, then restores any running download's progress from
     * mItemDownloads, so a recycled row doesn't show another item's progress.
     */
    public void loadGifIntoHolder(final GifItem item, GifViewHolder holder, final int position) {
        holder.setDownloaded(getContext(), false);
        ImageView imageView = holder.getImageView();
        DownloadTask task = mItemDownloads.get(item);
        if (task != null) {
            holder.setDownloading(getContext(), true, task.getProgress());
        } else {
            holder.setDownloading(getContext(), false, 0);
        }
        // Loads from the item's URL with Glide's SOURCE disk cache, so a GIF scrolled past earlier
        // is reused from the original bytes.
        Glide.with(this)
                .load(item.getContentUrl())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.ic_photo)
                .crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Log.w(TAG, "onException loading item " + position);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Removes a saved GIF from disk, from the media store and from App.files, then updates the
     * list. Both the delete button and a failed local load call it.
     */
    private void deleteItem(GifItem item, int position) {
        String fileName = item.getFileName();
        File toDelete = new File(App.dirPath + "/" + fileName);
        toDelete.delete();
        // The scan broadcast for the now-missing path lets the media store, and the gallery apps
        // that use it, drop the deleted file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(toDelete);
        mediaScanIntent.setData(contentUri);
        getContext().sendBroadcast(mediaScanIntent);
        App.files.remove(fileName);
        // On the downloaded tab the row goes too and removal shifts positions, so the whole list
        // refreshes; elsewhere only this row goes back to the not-saved state.
        if (mNavItem == R.id.nav_downloaded) {
            ((FileRecyclerViewAdapter) mAdapter).mGifs.remove(item);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Defaults come from the XML resource. fetch(0) asks the server each time instead of reusing a
     * cached fetch, and the result takes effect only once activateFetched runs on success.
     */
    private void initializeRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config);
        mFirebaseRemoteConfig.fetch(0)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        mFirebaseRemoteConfig.activateFetched();
                    }
                });

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Adapters
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class FileRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One GifItem per saved file, newest first, each carrying only a file name.
         */
        private List<GifItem> mGifs;

        public FileRecyclerViewAdapter(List<String> fileNames) {
            List<File> files = new ArrayList<>();
            for (String fn : fileNames) {
                File f = new File(App.dirPath + "/" + fn);
                files.add(f);
            }
            // Sorts by last-modified time in descending order. A file modified at 200 compares as
            // -1 against one modified at 100, so it comes first.
            Comparator c = new Comparator<File>() {

                @Override
                public int compare(File o1, File o2) {
                    return o1.lastModified() == o2.lastModified() ? 0 :
                            o1.lastModified() > o2.lastModified() ? -1 :
                                    1;
                }
            };
            Collections.sort(files, c);
            mGifs = new ArrayList<>();
            for (File file : files) {
                GifItem item = new GifItem();
                item.setFileName(file.getName());
                mGifs.add(item);
            }

            // An empty list shows no-items when the app can read storage, or the error view when
            // it lacks permission.
            if (mGifs.size() == 0) {
                if (FileUtil.hasStoragePermission(getContext())) {
                    mLoadFragment.displayNoItems(R.id.nav_downloaded);
                } else {
                    mLoadFragment.displayError(R.id.nav_downloaded);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mGifs.size();
        }

        @Override
        public GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_item, parent, false);
            GifViewHolder vh = new GifViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            GifViewHolder gifHolder = (GifViewHolder) holder;
            final GifItem item = mGifs.get(position);
            loadGifFileIntoHolder(item, gifHolder, position);
            setListeners(item, gifHolder, position);
            gifHolder.setOnDeleteListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(item, position);
                }
            });
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Test Functions
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void testButton() {
        // Only writes a debug log entry.
        Log.d(TAG, "testButton: ");
        // insert test code here
    }

}
