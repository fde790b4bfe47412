/*
 * Receives a broadcast and does nothing with it; onReceive ignores both context and intent.
 */
package flipboard.boxer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intentionally empty.
    }
}
