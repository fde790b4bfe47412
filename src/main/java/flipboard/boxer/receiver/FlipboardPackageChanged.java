/*
 * Reacts to package broadcasts by reading the package name from the intent's data URI. It forwards
 * changes to any package starting with flipboard. to the application, except packages under
 * flipboard.boxer.
 */
package flipboard.boxer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import flipboard.boxer.BoxerApplication;

public class FlipboardPackageChanged extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String changedPackage = intent.getData().getSchemeSpecificPart();
        if (changedPackage == null)
            return;

        if (changedPackage.startsWith("flipboard.") && !changedPackage.startsWith("flipboard.boxer.")) {
            Log.i("briefing", "Detected Flipboard package change: " + changedPackage);
            BoxerApplication.onPackageChanged(changedPackage);
        }
    }
}
