/*
 * Holds the view of one native ad row in the list, keeping no child view references.
 */
package one.ixp.gifshare;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ViewHolder for native ads.
 */

public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    public NativeAdViewHolder(View itemView) {
        super(itemView);
    }
}
