package one.ixp.gifshare;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Custom view holder for gif items.
 */


public class GifViewHolder extends RecyclerView.ViewHolder {

    private ImageView mImageView;
    private ImageButton mDownloadButton;
    private ImageButton mShareButton;
    private View mCancelButton;
    private ImageButton mDeleteButton;
    private View mDeleteDivider;
    private ProgressBar mProgress;

    /**
     * Child views are looked up once per holder, so rebinding a recycled row does no further
     * lookups.
     */
    public GifViewHolder(View itemView) {
        super(itemView);
        mImageView = (ImageView) itemView.findViewById(R.id.item_imageview);
        mDownloadButton = (ImageButton) itemView.findViewById(R.id.item_download_btn);
        mShareButton = (ImageButton) itemView.findViewById(R.id.item_share_btn);
        mCancelButton = (ImageButton) itemView.findViewById(R.id.item_cancel_btn);
        mDeleteButton = (ImageButton) itemView.findViewById(R.id.item_delete_btn);
        mDeleteDivider = itemView.findViewById(R.id.item_delete_divider);
        mProgress = (ProgressBar) itemView.findViewById(R.id.item_progress);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * Display the corresponding buttons and percentage of completion for an item being downloaded.
     * @param context needed for getting drawables and resources
     * @param downloading whether or not the item is downloading
     * @param progress must be in the range [0,100] not relative
     */
    public void setDownloading(@NonNull Context context, boolean downloading, int progress) {
        // The bar is resized before its values change: a downloading row gets the downloaded
        // height, an idle row the not-downloaded height.
        setProgressHeightForDownloading(context, downloading);

        // if it is downloading...
        if (downloading) {
            // and it is 0%; display a spinner
            mProgress.setIndeterminate((progress == 0));

            // display percentage downloaded
            mProgress.setProgress(progress);
            // The max is fixed at 100 so the value reads as a percent, e.g. 45 fills 45% of the
            // bar.
            mProgress.setMax(100);

            // show the cancel button; hide the download
            mCancelButton.setVisibility(View.VISIBLE);
            mDownloadButton.setVisibility(View.GONE);
        } else {
            // otherwise it is not downloading
            mProgress.setProgress(0);
            // Indeterminate is cleared so an idle row never keeps a spinner left from an earlier
            // download on the recycled view.
            mProgress.setIndeterminate(false);

            // display download button; hide the cancel
            mCancelButton.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the finished state: a disabled check and a delete button when downloaded, or an
     * enabled download button otherwise. Cancel is always hidden and any spinner cleared, so this
     * also ends a downloading state.
     */
    public void setDownloaded(@NonNull Context context, boolean downloaded) {
        // show/hide the delete button & divider for downloaded items
        mDeleteButton.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        mDeleteDivider.setVisibility(downloaded ? View.VISIBLE : View.GONE);

        // if it is downloaded, display a greyed out check
        // otherwise, display a download button
        mDownloadButton.setImageDrawable(downloaded ? ContextCompat.getDrawable(context, R.drawable.ic_done)
                : ContextCompat.getDrawable(context, R.drawable.ic_download));
        mDownloadButton.setVisibility(View.VISIBLE);

        // do not allow downloaded items to be downloaded
        mDownloadButton.setEnabled(!downloaded);

        mCancelButton.setVisibility(View.GONE);
        mProgress.setIndeterminate(false);

        // Downloaded rows use the downloaded bar height and show it full at 100; other rows get
        // the not-downloaded height at 0.
        setProgressHeightForDownloading(context, downloaded);

        mProgress.setProgress(downloaded ? 100 : 0);
    }

    /**
     * Picks the bar height from dimension resources by the flag. The params are set back on the
     * bar so the new height takes part in layout.
     */
    private void setProgressHeightForDownloading(@NonNull Context context, boolean downloading) {
        ViewGroup.LayoutParams params = mProgress.getLayoutParams();
        params.height = downloading ?
                context.getResources().getDimensionPixelSize(R.dimen.progress_height_downloaded) :
                context.getResources().getDimensionPixelSize(R.dimen.progress_height_not_downloaded);

        mProgress.setLayoutParams(params);
    }

    public View getCancelButton() {
        return mCancelButton;
    }

    public View getDownloadButton() {
        return mDownloadButton;
    }

    /**
     * Handles a click on the whole row, not on one of its buttons.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        itemView.setOnClickListener(onClickListener);
    }

    public void showPlaceholder(boolean showPlaceholder) {
    }

    public void setOnShareListener(View.OnClickListener onClickListener) {
        mShareButton.setOnClickListener(onClickListener);
    }

    public void setOnDownloadListener(View.OnClickListener onClickListener) {
        mDownloadButton.setOnClickListener(onClickListener);
    }

    public void setOnCancelListener(View.OnClickListener onClickListener) {
        mCancelButton.setOnClickListener(onClickListener);
    }

    public void setOnDeleteListener(View.OnClickListener onClickListener) {
        mDeleteButton.setOnClickListener(onClickListener);
    }
}
