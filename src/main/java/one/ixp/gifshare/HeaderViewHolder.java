package one.ixp.gifshare;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Custom view holder for the list header.
 * Has no fields since this will not be updated.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds the header view as inflated; it is never rebound.
     */
    public HeaderViewHolder(View itemView) {
        super(itemView);
    }
}
