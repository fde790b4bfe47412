package flipboard.toolbox;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import flipboard.boxer.BoxerApplication;

import java.util.Locale;

/** Small Android helpers of the older briefing screens. */
public class AndroidUtil {

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Throws when called off the main thread; where names the caller. */
    public static void checkMainThread(String where) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(where + " must run on the main thread");
        }
    }

    public static void assertMainThread(String where) {
        checkMainThread(where);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = Connectivity.getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** Connected, or about to be. */
    public static boolean isOnline(Context context) {
        NetworkInfo info = Connectivity.getNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity != null ? activity.getCurrentFocus() : null;
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The device's id for the briefing server (its subscriptions are kept per device). */
    public static String getDeviceId() {
        return Settings.Secure.getString(BoxerApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The reader's locale as the servers take it, such as "en_US". */
    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    /** Logs the step (a class and method) when the briefing's tracing is on. */
    public static void trace(String where) {
        if (Log.isLoggable("boxer", Log.VERBOSE)) {
            Log.v("boxer", where);
        }
    }

    /** A touch on a screen: the soft keyboard of a focused field goes away. */
    public static void handleActivityTouch(Activity activity) {
        hideSoftKeyboard(activity);
    }

    /** Sets the text, and hides the view when there is none. */
    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
