/*
 * Handles a broadcast by ignoring it: onReceive reads neither the context nor the intent and
 * starts no work.
 */
package flipboard.boxer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleted extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // intentionally does nothing
    }
}
