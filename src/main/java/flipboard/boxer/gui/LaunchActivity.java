/*
 * Routes app startup to either the home screen or the intro screen, depending on a stored
 * "has_tapped_get_started" preference. onCreate first copies four launcher-supplied boolean extras
 * into BoxerApplication's static settings, then calls launch and finishes itself, so it never
 * shows its own content.
 */
package flipboard.boxer.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.homescreen.HomeScreenActivity;

public class LaunchActivity extends Activity {
    public static void launch(Context context, Integer flags, String via) {
        Intent startIntent;
        if (BoxerApplication.getInstance().getPreferences().getBoolean("has_tapped_get_started", false)) {
            startIntent = HomeScreenActivity.newIntent(context, via);
        } else {
            //go to intro screen
            startIntent = new Intent(context, IntroActivity.class);
        }
        // A null flags value leaves the intent's flags untouched; onCreate passes 0, which clears
        // them before the recents flag may be added.
        if (flags != null) {
            startIntent.setFlags(flags);
        }
        if (BoxerApplication.isBriefingEnabled()) {
            startIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        context.startActivity(startIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        BoxerApplication.updateFingerSwipe(in.getBooleanExtra("fingerSwipe", false));
        BoxerApplication.updateSupportRtl(in.getBooleanExtra("supportRtl", false));
        // Unlike the other extras, supportSettings defaults to true when absent.
        BoxerApplication.setLauncherSupportSettings(in.getBooleanExtra("supportSettings", true));
        BoxerApplication.updateFromHome(in.getBooleanExtra("fromHome", false));
        launch(this, 0, "startup");
        finish();
    }
}
