/*
 * Builds the rate-the-app prompt that MainActivity shows as a dialog fragment: an alert dialog
 * with an image loaded by Glide, a positive button that calls EncouragingUtil.rateApp with the
 * host activity, and a negative button that dismisses it. Touches outside the dialog do not close
 * it.
 */
package one.ixp.gifshare;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import one.ixp.gifshare.util.EncouragingUtil;

public class RateDialogFragment extends AppCompatDialogFragment {
    /**
     * An empty public constructor lets the framework recreate this fragment after a configuration
     * change or a process restart.
     */
    public RateDialogFragment() {
        // required
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // build from a builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set content for the dialog
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.rate_dialog, null);
        ImageView img = (ImageView) dialogView.findViewById(R.id.rate_dialog_image);
        // Disk caching is off for this bundled drawable, so Glide loads it from resources and
        // writes no cache file.
        Glide.with(getActivity())
                .load(R.drawable.thumbs_up_cat)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(img);

        // The view was inflated without a parent, so the dialog's content area supplies its layout
        // parameters when it is attached here.
        builder.setView(dialogView);

        // set onclick listeners
        builder.setPositiveButton(R.string.dialog_rate_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // rate the app
                EncouragingUtil.rateApp(getActivity());
            }
        });
        builder.setNegativeButton(R.string.dialog_rate_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss the dialog
                dismiss();
            }
        });

        // create the dialog
        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false); // avoid closing the dialog if touched outside

        return dialog;
    }
}
