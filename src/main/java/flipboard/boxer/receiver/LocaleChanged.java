/*
 * Responds to a broadcast by fetching the application singleton and asking it to reapply its
 * locale override, without reading the intent's contents.
 */
package flipboard.boxer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.boxer.BoxerApplication;

/**
 * Re-applies the application locale when the system locale changes.
 */
public class LocaleChanged extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BoxerApplication application = BoxerApplication.getInstance();
        application.applyLocaleOverride();
    }
}
