package one.ixp.gifshare;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import one.ixp.gifshare.util.BroadcastUtil;
import one.ixp.gifshare.util.FileUtil;
import one.ixp.gifshare.util.InternetUtil;

/**
 * Back button fragment that is displayed when error loading or no items are loaded.
 */
public class LoadFragment extends Fragment {
    private static String TAG = LoadFragment.class.getSimpleName();
    private TextView mTextView;
    private Button mButton;
    private View mRoot;
    private ProgressBar mProgress;
    private boolean mFinishDisplay = false;

    public LoadFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_load, container, false);
        mTextView = (TextView) mRoot.findViewById(R.id.fragment_back_textview);
        mButton = (Button)mRoot.findViewById(R.id.fragment_back_button);
        // The button starts disabled and is enabled only when a no-items or error message gives it
        // a listener.
        mButton.setEnabled(false);
        mProgress = (ProgressBar) mRoot.findViewById(R.id.fragment_back_progress);
        // Hidden until a loading, error or empty state calls display(true).
        mRoot.setVisibility(View.GONE);
        Log.d(TAG, "onCreateView: ");
        return mRoot;
    }

    /**
     * All showing and hiding goes through mRoot, so this must not run before onCreateView.
     */
    public void display(boolean visible) {
        Log.d(TAG, "display: visible " + visible);
        mRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Displays and hides this fragment appropriately for page loads.
     * @param loading whether not the data is loading
     */
    public void displayLoading(boolean loading) {
        if (loading) {
            // show loading and mark that the display is not finished
            setProgressVisibility(true);
            mFinishDisplay = false;
        } else {
            // Ending a load hides the whole fragment; a message is shown afterwards only through
            // displayNoItems or displayError.
            display(false);
            mFinishDisplay = true;
        }
    }

    /**
     * Shows the empty message for the selected category and wires the button to the matching
     * action. The button is enabled again because a click disables it before broadcasting.
     */
    public void displayNoItems(@IdRes int selectedItem) {
        setProgressVisibility(false);
        mButton.setEnabled(true);
        // if downloaded is selected
        if (selectedItem == R.id.nav_downloaded) {
            // display storage permission if not given
            if (FileUtil.hasStoragePermission(getContext())) {
                mTextView.setText(getString(R.string.no_downloaded_items_message));
                mButton.setText(getString(R.string.show_featured));
                mButton.setOnClickListener(new OnClickShowAll());
            } else {
                setNoStoragePermission();
            }
        }
        // otherwise another category is selected
        else {
            // display that no items were found
            mTextView.setText(getString(R.string.no_items_message));
            // and a button to load content again
            mButton.setText(getString(R.string.retry_load));
            mButton.setOnClickListener(new OnClickReloadContent());
        }
    }

    /**
     * Shows the text without the button when there is no external storage.
     */
    public void displayNoExternalStorage() {
        // Progress visibility is left as it is here, and the button is INVISIBLE so it keeps its
        // space in the layout.
        display(true);
        mTextView.setVisibility(View.VISIBLE);
        mButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Same layout as displayNoItems but with error text; for online categories a no-internet line
     * is added when the device is offline.
     */
    public void displayError(@IdRes int selectedItem) {
        setProgressVisibility(false);
        mButton.setEnabled(true);
        if (selectedItem == R.id.nav_downloaded) {
            // if there is storage permission
            if (FileUtil.hasStoragePermission(getContext())) {
                // display the downloaded error
                mTextView.setText(getString(R.string.error_loading_items));
                mButton.setText(getString(R.string.show_featured));
                mButton.setOnClickListener(new OnClickShowAll());
            } else {
                // otherwise request external permission again
                setNoStoragePermission();
            }
        }
        // if another category is selected
        else {
            // then display that items were not loaded
            mTextView.setText(getString(R.string.error_loading_items));
            // append a message about not having an internet connection if one is not active
            if (!InternetUtil.isConnected(getContext())) {
                // Appending keeps the error text first: error message, a newline, then the
                // no-internet message.
                mTextView.setText(mTextView.getText() + "\n" + getString(R.string.no_internet_text));
            }

            // retry loading this category
            mButton.setText(getString(R.string.retry_load));
            mButton.setOnClickListener(new OnClickReloadContent());
        }
    }

    /**
     * Request external storage permission again.
     */
    private void setNoStoragePermission() {
        mTextView.setText(getString(R.string.error_no_storage_permission));
        mButton.setText(getString(R.string.give_storage_permission));
        mButton.setOnClickListener(new OnClickStoragePermission());
    }

    /**
     * Display whether or not the text, button & progress or both progress and text & button.
     * @param displayProgress whether to show the progress and hide other or other and hide progress
     */
    public void setProgressVisibility(boolean displayProgress) {
        Log.d(TAG, "setProgressVisibility: " + displayProgress);
        // always make display visible
        display(true);

        // only display progress or text and button
        mTextView.setVisibility(displayProgress ? View.INVISIBLE : View.VISIBLE);
        mButton.setVisibility(displayProgress ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(displayProgress ? View.VISIBLE : View.INVISIBLE);
    }

    public class OnClickReloadContent implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // reload the content
            clickSendBroadcast(v, R.string.ACTION_RELOAD);
        }
    }

    public class OnClickStoragePermission implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // request storage permission
            clickSendBroadcast(v, R.string.ACTION_REQUEST_STORAGE_PERMISSION);
        }
    }

    public class OnClickShowAll implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            clickSendBroadcast(v, R.string.ACTION_SHOW_ALL);
        }
    }

    /**
     * Disabling the clicked view first stops repeated taps from sending the same action again;
     * displayNoItems or displayError enable it once more.
     */
    private void clickSendBroadcast(View view, @StringRes int broadcastAction) {
        view.setEnabled(false);
        // The action is handled by MainActivity's receiver, which is registered only between its
        // onResume and onPause.
        BroadcastUtil.send(getContext(), broadcastAction);
    }
}
