/*
 * WebView for in-app browsing. It is set up with optional JavaScript, DOM storage, an app user
 * agent and the current user's account cookies. loadUrl hands schemes outside allowedSchemes to an
 * outside activity when one can handle them. It hops to the main thread before loading, adds app,
 * language and Referer headers, and sets the autoplay rule per host. Loads and touch handling
 * catch NullPointerException, then log and report it, and for loads also show a retry toast.
 * Window visibility drives pause and resume, and over-scroll is forwarded to scrollListener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import ads.CrashReporter;
import ads.PerfTracer;
import ads.UserAgentKt;

import androidx.collection.ArrayMap;

import app.util2.DisplayUtils;
import app.util2.StringFormatter;

import okhttp3.HttpUrl;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.model.Cookie;
import flipboard.service.Account;
import flipboard.service.AppConfig;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipStatus;
import flipboard.util.Logger;

import tracking.PageReferrer;

import web.BaseWebView;

import messages.AppLogger;

import referral.ReferrerHeaders;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FLWebView extends BaseWebView {
    private static final Logger logger = Logger.get2("FLWebView");

    /**
     * Schemes loadUrl keeps inside the WebView; any other scheme is offered first to an outside
     * activity.
     */
    public static final List<String> allowedSchemes = java.util.Arrays.asList("javascript", "flipboard", "flipmag", "http", "https", "about", "mailto");
    public static final List<String> externalSchemes = java.util.Arrays.asList("market", "android-app");
    private final FlipboardManager service = FlipboardManager.getInstance2();
    private FlipStatus webViewClient;
    public PageReferrer referrer;
    public ScrollListener scrollListener;
    private float touchDownX;
    private float touchDownY;

    /**
     * Runs once from the constructor. If cookie set-up throws, it reports the error, shows a toast
     * and finishes the host activity, which must be a FlipboardActivity. It then returns before
     * the download listener is set.
     */
    private void setupWebView() {
        setWebChromeClient(new ReaderChromeClient());
        WebSettings webSettings = getSettings();

        if (AppConfig.getInstance().getEnableWebViewJavascript()) {
            webSettings.setJavaScriptEnabled(true);
        }

        webSettings.setDomStorageEnabled(true);
        String userAgent = webSettings.getUserAgentString();
        userAgent = UserAgentKt.formatFlipboardAndroidUserAgent(userAgent);
        webSettings.setUserAgentString(userAgent);

        webSettings.setNeedInitialFocus(false);

        logger.debug("init webview with user-agent: %s", webSettings.getUserAgentString());

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this, true);

            // Each cookie of each account of the current user is set as "name=value" on that
            // cookie's own domain.
            for (Account account : service.getCurrentUser().accounts.values()) {
                List<Cookie> cookies = account.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        String cookieString = StringFormatter.format("%s=%s", cookie.getName(), cookie.getValue());
                        cookieManager.setCookie(cookie.getDomain(), cookieString);
                    }
                }
            }
        } catch (Exception e) {
            Logger.MAIN.error(e);
            CrashReporter.reportNonFatal(e, "Error with init");
            AppLogger.showToast(getContext(), R.string.please_try_again_later);
            ((FlipboardActivity) getContext()).finish();
            return;
        }
        // Downloads are not handled in the WebView; the URL is passed to whatever app handles
        // ACTION_VIEW.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            }
        });
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    /**
     * Off the main thread it reposts through the public loadDataWithBaseURL, which comes back here
     * on the main thread. isUseNew is not read.
     */
    private void loadDataInternal(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl, boolean isUseNew) {
        if (!service.isOnMainThread()) {
            service.runOnMain(new Runnable() {
                @Override
                public void run() {
                    FLWebView.this.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
            return;
        }

        try {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } catch (NullPointerException e) {
            Logger.MAIN.error(e);
            CrashReporter.reportNonFatal(e, "Error with loadDataWithBaseURL");
            AppLogger.showToast(getContext(), R.string.please_try_again_later);
        }
    }

    public FlipStatus getFlWebViewClient() {
        return webViewClient;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loadDataInternal(baseUrl, data, mimeType, encoding, historyUrl, false);
    }

    @Override
    public void loadUrl(final String url) {
        // A URL with no scheme gives null, which is not in the list, so it is offered outside too.
        // If no activity handles the intent, the URL loads in the WebView anyway.
        Uri uri = Uri.parse(url);
        if (!allowedSchemes.contains(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (DisplayUtils.canHandleIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }

        // The repost calls loadUrl again, so the scheme check repeats on the main thread before
        // the load.
        if (!service.isOnMainThread()) {
            service.runOnMain(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
            return;
        }

        Map<String, String> additionalHeaders = new ArrayMap<String, String>();
        // Value has the form "<user agent>-<device model>-<os version>". Accept-Language uses
        // Locale.toString, for example "en_US".
        additionalHeaders.put("X-Flipboard-App", StringFormatter.format("%s-%s-%s", FlipboardManager.getInstance2().getUserAgent(), FlipboardManager.getInstance2().getDeviceModel(), FlipboardManager.getInstance2().getOsVersion()));
        additionalHeaders.put("Accept-Language", Locale.getDefault().toString());

        HttpUrl httpUrl = HttpUrl.parse(url);
        // Autoplay is allowed only for hosts in the flag's list. A URL that HttpUrl cannot parse
        // always requires a gesture.
        boolean requiresUserGesture = httpUrl == null || !AppConfig.getInstance().getDomainsToAllowAutoPlayInWebView().contains(httpUrl.host());
        getSettings().setMediaPlaybackRequiresUserGesture(requiresUserGesture);

        try {
            // A set referrer takes priority; otherwise the Referer is derived from the URL being
            // loaded.
            additionalHeaders.put("Referer", referrer != null ? ReferrerHeaders.fromReferrer(referrer) : ReferrerHeaders.fromUrl(url));
            super.loadUrl(url, additionalHeaders);
        } catch (NullPointerException e) {
            logger.error(e);
            CrashReporter.reportNonFatal(e, "Error with loadUrl");
            AppLogger.showToast(getContext(), R.string.please_try_again_later);
        }

        // Focus is requested even when the load threw and was caught.
        requestFocus();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (scrollListener != null) {
            scrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * Only the first pointer is tracked. On down, touchDownX gets the raw Y position and
     * touchDownY the current scroll offset; both are zeroed on up. A NullPointerException from
     * super is logged and the event is reported as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionIndex() == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getRawY();
                    touchDownY = getScrollY();
                    break;

                case MotionEvent.ACTION_UP:
                    touchDownX = touchDownY = 0;
                    break;
            }
        }
        try {
            return super.onTouchEvent(event);
        } catch (NullPointerException e) {
            Logger.MAIN.error(e);
            return true;
        }
    }


    /**
     * GONE pauses the WebView and VISIBLE resumes it; INVISIBLE leaves it as it is.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.GONE) {
            onPause();
            logger.debug("visibility GONE, pausing FLWebView");
        } else if (visibility == View.VISIBLE) {
            onResume();
            logger.debug("visibility VISIBILE, resuming FLWebView");
        }
    }

    /**
     * Use this instead of setWebViewClient so that getFlWebViewClient returns the same client.
     */
    public void setFlWebViewClient(FlipStatus client) {
        super.setWebViewClient(client);
        this.webViewClient = client;
    }

    public void setTouchListener(TouchListener touchListener) {
    }

    @Override
    public void stopLoading() {
        PerfTracer.trace("FLWebView:stopLoading");
        super.stopLoading();
    }

    public interface TouchListener {
    }

    public interface ScrollListener {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}
