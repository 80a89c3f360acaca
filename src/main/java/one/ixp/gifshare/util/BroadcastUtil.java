/*
 * Sends an in-process broadcast whose action and extra key are the same string resource. The extra
 * holds the passed resource id as an int, not its text, so receivers must resolve it themselves.
 */
package one.ixp.gifshare.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;

import one.ixp.gifshare.R;

public class BroadcastUtil {

    public static void send(Context context, @StringRes int broadcastAction) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        Intent broadcastIntent = new Intent(context.getString(R.string.EXTRA_BROADCAST_ACTION));

        broadcastIntent.putExtra(context.getString(R.string.EXTRA_BROADCAST_ACTION),
                broadcastAction);
        manager.sendBroadcast(broadcastIntent);
    }
}
