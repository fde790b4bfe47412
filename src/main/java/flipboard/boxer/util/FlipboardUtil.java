package flipboard.boxer.util;

import android.app.Activity;
import android.content.Intent;

/**
 * The Flipboard app's account screens, which the briefing opens for sign-in; their results come
 * back to {@code BoxerActivity.onActivityResult} (9327: pick an account, 9328: switch or create one).
 */
public class FlipboardUtil {
    public static final String FLIPBOARD_PACKAGE = "flipboard.app";

    public static void openAccountSelection(Activity activity) {
        activity.startActivityForResult(new Intent("flipboard.intent.action.SELECT_ACCOUNT").setPackage(FLIPBOARD_PACKAGE), 9327);
    }

    public static void openAccountSwitch(Activity activity) {
        activity.startActivityForResult(new Intent("flipboard.intent.action.SWITCH_ACCOUNT").setPackage(FLIPBOARD_PACKAGE), 9328);
    }
}
