package one.ixp.gifshare;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Custom view holder for loading more data.  Has no members since it will not be updated.
 */
public class FooterViewHolder extends RecyclerView.ViewHolder {
    /**
     * Only wraps the inflated footer view; nothing is bound to it later.
     */
    public FooterViewHolder(View itemView) {
        super(itemView);
    }
}
