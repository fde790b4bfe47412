/*
 * Static helpers for the ad library: orientation and tablet-layout checks, a worker thread pool,
 * escaping for JavaScript and HTML, user agent lookup, and launching links and video ads. Tablet
 * checks and the first user agent source go through a replaceable EapClient, so setClient should
 * run before those are used. The user agent is worked out once and cached in a static field.
 */
package flipboard.eap.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.flipboard.util.FDLUtil;
import com.flipboard.util.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import flipboard.eap.activities.VideoAdActivity;
import flipboard.eap.objs.Ad;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EapUtil {
    /**
     * Otto's MAIN enforcer makes register and post fail when called off the main thread.
     */
    public static Bus bus = new Bus(ThreadEnforcer.MAIN);
    public static String userAgent;
    private static EapClient client = new EapClient$DefaultEapClient();
    static final Pattern softHyphenPattern = Pattern.compile("\u00AD");

    public static int getOrientationType(Context context) {
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        // Equal sides count as square; otherwise the shorter side decides, e.g. 800 wide by 1280
        // high gives portrait.
        if (display.getWidth() == display.getHeight()) {
            return Configuration.ORIENTATION_SQUARE;
        } else {
            return display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Creates a thread pool.
     * @return the thread pool
     */
    public static Executor createThreadPool() {
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(10000);
        // Threads beyond the 24 core ones start only once the 10000-slot queue is full and stop
        // after one idle second; with the queue full and all 32 busy, the default policy rejects
        // the task with an exception.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(24, 32, 1, TimeUnit.SECONDS, queue, new EapUtil$DefaultThreadFactory());
        return executor;
    }

    public static void setClient(EapClient client) {
        EapUtil.client = client;
    }

    public static boolean isTablet(Context context) {
        return client.isTablet(context);
    }

    public static boolean isTabletLayout(Context context) {
        return client.isTabletLayout(context);
    }

    public static boolean usesTabletLayout(Context context) {
        // With the default client the landscape clause adds nothing, because its tablet layout
        // also requires a tablet.
        return isTablet(context) || (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isTabletLayout(context));
    }

    public static boolean usesPhoneLandscapeLayout(Context context) {
        // Under the default client this is false, since its tablet layout equals the tablet check.
        return !isTablet(context) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isTabletLayout(context);
    }

    public static String escapeForJs(String original) {
        // JSON will take care of properly escaping most characters for JavaScript strings
        String s = JSONObject.quote(original);
        // Drops the double quotes that quote wraps around its result, keeping only the escaped
        // body for use inside a JavaScript string literal.
        s = s.substring(1, s.length() - 1);

        // Turns each raw soft hyphen into the escape text backslash u00AD; the doubled backslashes
        // are needed because a replacement string treats a backslash as an escape.
        s = softHyphenPattern.matcher(s).replaceAll("\\\\u00AD");
        return s;
    }

    public static String encodeHtml(String original) {
        return original != null ? TextUtils.htmlEncode(original) : null;
    }

    public static String getUserAgent(Context context) {
        // An empty cached value counts as none, so the lookup runs again.
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        // Sources are tried in order: the client, the platform default on API 17 and up,
        // reflection on the classic WebView classes, then a fixed string.
        userAgent = client.getUserAgent();
        if (userAgent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    userAgent = getWebViewUserAgent(context);
                } catch (Exception ex) {
                    Log.main.error(ex);
                }
            }
            if (userAgent == null) {
                userAgent = getUserAgentByReflection(context);
            }
        }
        // A client returning an empty string is non-null, so the WebView and reflection steps are
        // skipped and the fixed string is used.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "Mozilla/5.0 (Linux; Android 4.4.2; en-us; SAMSUNG SPH-L720 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/1.5 Chrome/28.0.1500.94 Mobile Safari/537.36";
        }
        return userAgent;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static String getWebViewUserAgent(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? WebSettings.getDefaultUserAgent(context) : null;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    private static String getUserAgentByReflection(Context context) {
        String userAgentString = null;
        try {
            // Where these hidden classes are absent, any exception is swallowed and null is
            // returned.
            Class<?> webSettingsClassicClass = Class.forName("android.webkit.WebSettingsClassic");
            Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            Constructor<?> constructor = webSettingsClassicClass.getDeclaredConstructor(Context.class, webViewClassicClass);
            constructor.setAccessible(true);
            try {
                Method method = webSettingsClassicClass.getMethod("getUserAgentString");
                userAgentString = (String) method.invoke(constructor.newInstance(context, null));
            } finally {
                // Restores the access flag even when the call throws.
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            // Failed to use reflection to access Android's default User-Agent.
        }
        return userAgentString;
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits matches to activities in the default category, the ones an
        // implicit startActivity reaches.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static void startVideoAd(Context context, Ad.VideoInfo videoInfo) {
        // Start internal video activity
        Intent videoIntent = new Intent(context, VideoAdActivity.class);
        videoIntent.putExtra("url", videoInfo.url);
        videoIntent.putExtra("impressionValues", videoInfo.impressionValues);
        // No new-task flag is added, so the context must be able to start activities directly, as
        // an Activity can.
        context.startActivity(videoIntent);
    }

    /**
     * Returns true once an intent is started, false when none was built; url must not be null
     * since startsWith is called on it.
     */
    public static boolean openLink(Context context, String url, String fallback) {
        Intent intent = null;
        if (url.startsWith("market:")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.startsWith("flipboard:")) {
            String flipboardPackage = FDLUtil.getFlipboardPackage(context, true);
            // With no package found the fallback opens in any handler; with neither, intent stays
            // null and false is returned.
            if (flipboardPackage == null && fallback != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
            } else if (flipboardPackage != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage(flipboardPackage);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        }

        if (intent != null) {
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }
}
