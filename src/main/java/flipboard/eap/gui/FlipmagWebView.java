/*
 * Shows a paginated magazine page in a WebView that never scrolls or takes keys, and lets callers
 * jump to or draw one page at a time. loadFlipmag tags the URL with a form factor and stores the
 * URL, density, text size and a page-flag array, then configure sets up the settings, the script
 * interface and the client. The real load waits for the first onLayout, when the view size is
 * known: loadWithScript injects page sizes and flags as JavaScript, then loads the URL. The client
 * treats "flipmag:" navigations as commands that set page count, per-page image/video flags and
 * content size, and holds observer callbacks until onPageFinished. finishLoading clears the
 * loading flag that makes onTouchEvent swallow every touch; pages lie side by side on tablet
 * layouts and stacked otherwise.
 */
package flipboard.eap.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flipboard.util.Format;
import com.flipboard.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flipboard.eap.util.EapUtil;

public class FlipmagWebView extends WebView {
    /**
     * True from loadFlipmag until finishLoading runs, and while true onTouchEvent consumes every
     * touch.
     */
    protected boolean loading;
    /**
     * Both view sizes are captured once in loadWithScript at first layout and serve as the page
     * stride in setCurrentPage and drawPage.
     */
    protected int viewHeight = 0;
    protected int viewWidth = 0;
    /**
     * Written by setContentHeight, which the page calls through the script bridge and which
     * shouldOverrideUrlLoading also calls with a density-scaled height.
     */
    protected int contentHeight = 0;
    protected int contentWidth = 0;
    /**
     * Reset to 0 by loadFlipmag and otherwise changed only through setCurrentPage, which keeps it
     * in [0, pageCount).
     */
    protected int currentPage;
    /**
     * Set only by the update-pagecount command; it stays 0 until then, so setCurrentPage,
     * hasImagePage and hasVideoPage reject every page.
     */
    protected int pageCount;
    /**
     * Indexed by 0-based page; starts with 25 slots, grows when the page count or a reported page
     * exceeds the length, and entries may be null.
     */
    protected ImageOrVideoSnapshot[] snapshots;
    /**
     * Display density cut to two decimals in loadFlipmag; divides pixel sizes into CSS pixels for
     * the page, and multiplies the page's height back into pixels.
     */
    protected float density = 1.0F;
    private String sourceUrl;
    private String url;
    /**
     * Set once loadWithScript has run from onLayout, so later layout passes do not load the page
     * again.
     */
    private boolean urlLoaded;
    private String articleMarkup;
    /**
     * Makes the first injection report articleViewIsVisible as true and every later one as false.
     */
    private boolean articleViewShown = false;
    private FlipmagArticleView.TextSize textSize;
    /**
     * Package access so the client's deferred runnables read it when they run, which is why each
     * of them null-checks it.
     */
    FlipmagWebViewObserver observer;

    /**
     * Registered under the script name FLBridgeAndroid in configure.
     */
    private FlipmagWebViewJavaScriptBridge javascriptBridge = new FlipmagWebViewJavaScriptBridge(this);

    public FlipmagWebView(Context context) {
        super(context, null);
        // Not focusable, and dispatchKeyEvent below refuses keys, so the view takes no keyboard
        // input.
        setFocusable(false);
    }

    @TargetApi(14)
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Hover-move is consumed so the page sees no hover tracking; every other hover action gets
        // the default handling.
        return event.getAction() == MotionEvent.ACTION_HOVER_MOVE ? true : super.onHoverEvent(event);
    }

    /**
     * Ignore all touches while loading and MOVE events always, so the page never scrolls itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The || binds before ?:, so while loading every action is consumed; afterwards taps still
        // reach the WebView but drags never do.
        return loading || event.getAction() == MotionEvent.ACTION_MOVE ? true : super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reports every key event as unhandled without passing it to the WebView.
        return false;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Tells any view that asks, such as a scrolling parent, that this view cannot scroll
        // sideways.
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Likewise reports that it cannot scroll vertically, since paging is done with scrollTo.
        return false;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(14)
    protected void setTextScale(WebSettings settings) {
        // API 14+ takes a percentage zoom, older versions a coarse enum; both read textSize, so
        // loadFlipmag must set it before configure, as switching on a null enum throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            settings.setTextZoom(getTextZoomScale());
        } else {
            settings.setTextSize(getWebSettingsTextSize());
        }
    }

    public void setWebViewObserver(FlipmagWebViewObserver observer) {
        // Holds a single observer; a new one replaces any earlier one.
        this.observer = observer;
    }

    public void removeWebViewObserver(FlipmagWebViewObserver observer) {
        // Clears only if the same instance is still set, so removing an old observer does not drop
        // a newer one.
        if (this.observer == observer) {
            this.observer = null;
        }
    }

    public void setSourceUrl(String url) {
        sourceUrl = url;
    }

    public void setArticleMarkup(String articleMarkup) {
        this.articleMarkup = articleMarkup;
    }

    public void loadFlipmag(String url, FlipmagArticleView.TextSize textSize) {
        currentPage = 0;
        if (EapUtil.usesTabletLayout(getContext())) {
            // The contains check keeps a second call with the same URL from adding the tag twice.
            if (!url.contains("&formFactor=tablet")) {
                url += "&formFactor=tablet";
            }
        } else {
            if (!url.contains("&formFactor=phone")) {
                url += "&formFactor=phone";
            }
        }

        // Set before configure so touches are blocked from the very start of the load.
        loading = true;
        // set the things we need to load this up
        this.url = url;
        // Example: a density of 2.625 gives floor(262.5) = 262, so 2.62.
        this.density = (float) (Math.floor(getResources().getDisplayMetrics().density * 100) / 100);
        // preallocate some space for snapshots.
        snapshots = new ImageOrVideoSnapshot[25];
        this.textSize = textSize;

        // configure only prepares the view; the URL is loaded later from onLayout, which needs the
        // measured size.
        configure();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    void configure() {
        // WebView timers are process-wide, so this resumes JavaScript timers for every WebView,
        // not just this one.
        resumeTimers();

        // configuration of the webview
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setPadding(0, 0, 0, 0);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setHapticFeedbackEnabled(false);
        // Long clicks are consumed so no text selection or context menu appears.
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // some additional configuration for the rendering engine.
        WebSettings settings = getSettings();
        // JavaScript has to be on for the injected scripts and the FLBridgeAndroid interface to
        // run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The user agent string comes from EapUtil for this context.
        settings.setUserAgentString(EapUtil.getUserAgent(getContext()));
        setTextScale(settings);

        // This name must match the FLBridgeAndroid used by the injected scripts and the client's
        // calls.
        addJavascriptInterface(javascriptBridge, "FLBridgeAndroid");

        // A new client each time, so its pending-task queue starts empty and its pageReady flag
        // starts false.
        setWebViewClient(new FlipmagWebViewClient(this));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int count = getChildCount();
        // Each child view is stretched to the full bounds of this view.
        while (--count >= 0) {
            View clientView = getChildAt(count);
            clientView.layout(0, 0, right - left, bottom - top);
        }

        // url is non-null only after loadFlipmag, so layouts before that load nothing.
        if (url != null && !urlLoaded) {
            loadWithScript(url);
            urlLoaded = true;
        }
    }

    private void loadWithScript(String url) {
        viewHeight = getHeight();
        viewWidth = getWidth();
        // The current orientation decides below which key gets the measured size and which gets
        // the rotated estimate.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        // The context must be an Activity, or this cast throws ClassCastException.
        int statusBarHeight = getStatusBarHeight((Activity) getContext());
        // The part of the display not taken by this view or the status bar; e.g. display 1920,
        // view 1731, status bar 63 gives 126.
        int systemBarHeight = height - viewHeight - statusBarHeight;
        int multiplier = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_LARGE) {
                if (portrait) {
                    multiplier *= 0.85f;
                } else {
                    // Unmultiply older multiply. Hack for 7" devices.
                    multiplier *= 1.17f;
                }
            }
        }

        int socialBarHeight = 0;

        Log.main.debug("display x %s , y %s", width, height);
        Log.main.debug("statusbar height %s", statusBarHeight);
        Log.main.debug("view x %s , y %s", viewWidth, viewHeight);
        Log.main.debug("web x %s, y %s", viewWidth, viewHeight);
        Log.main.debug("systemBarHeight %s", systemBarHeight);
        Log.main.debug("socialBarHeight %s", socialBarHeight);

        float current_width = viewWidth;
        float current_height = viewHeight;
        // Estimates the size after rotation by swapping axes and moving the bar heights across;
        // with view 1080x1731, bars 126 and 63, this gives 1920 wide by 891 high.
        float toggled_width = current_height + systemBarHeight + statusBarHeight + multiplier * socialBarHeight;
        float toggled_height = current_width - systemBarHeight - statusBarHeight - multiplier * socialBarHeight;
        Log.main.debug("current width %s - height %s", current_width, current_height);
        Log.main.debug("after rotation width %s - height %s", toggled_width, toggled_height);

        // Converts to CSS pixels; e.g. 1080 / 2.62 is about 412.2.
        current_width = current_width / density;
        current_height = current_height / density;
        toggled_width = toggled_width / density;
        toggled_height = toggled_height / density;

        // inject javascript to configure the javascript and injects support for the flipmag bridge api to the web page.
        String current = Format.format("{ width: %s, height: %s }", current_width, current_height);
        String toggled = Format.format("{ width: %s, height: %s }", toggled_width, toggled_height);
        // The measured size goes under the current orientation's key and the estimate under the
        // other, so the keys swap in landscape.
        String pageSize = Format.format("window.flipboardPageSizes = { portrait: %s, landscape: %s };", current, toggled);
        if (!portrait) {
            pageSize = Format.format("window.flipboardPageSizes = { landscape: %s, portrait: %s };", current, toggled);
        }

        Log.main.debug("pageSizes %s", pageSize);
        StringBuilder javascript = new StringBuilder();
        javascript.append(pageSize);
        // Orientation goes to the page as degrees: 0 for portrait, 90 otherwise.
        javascript.append("window.flipboardOrientation = " + ((portrait) ? "0" : "90") + ";");
        javascript.append("window.flipboardMagazine = true;");
        javascript.append("window.flipboardCloseAction = true;");
        javascript.append("window.flipboardSignalTapToClose = true;");
        javascript.append("window.flipboardNeedsPageReady = true;");
        javascript.append("window.flipboardBridgeEnabled = true;");
        javascript.append("window.flipboardShowImageEnabled = true;");
        javascript.append("window.flipboardNativeFlip = true;");
        javascript.append("window.flipboardUseClickEventsInsteadOfTaps = true;");
        javascript.append("window.flipboardNativeAdManagerEnabled = true;");
        javascript.append("window.flipboardSocialBarHeight = ");
        javascript.append(socialBarHeight / density);
        javascript.append(";");
        javascript.append("window.flipboardUseVideoCvpUrl = true;");
        // Added only when non-empty markup was set through setArticleMarkup before the load.
        if (articleMarkup != null && articleMarkup.length() > 0) {
            javascript.append("window.flipboardArticleMarkup=\"").append(articleMarkup).append("\";");
        }
        javascript.append("window.articleViewIsVisible = ");
        // The first injection says the article view is visible, and the flag ensures later ones
        // say it is not.
        if (!articleViewShown) {
            articleViewShown = true;
            javascript.append("true");
        } else {
            javascript.append("false");
        }
        javascript.append(";");

        Log.main.debug("injecting javascript ... ...");
        // Runs as a javascript: URL, issued before the real loadUrl call below.
        this.loadUrl("javascript:" + javascript.toString());
        Log.main.debug("javascript injection: " + javascript.toString());

        // loading the actual web address
        Log.main.debug("web.loadUrl( %s )", url);
        this.loadUrl(url);
    }

    /**
     * Stores the content height reported while loading.
     */
    public void setContentHeight(int height) {
        contentHeight = height;
    }

    /**
     * Called from the page script through the bridge with document.body.scrollWidth.
     */
    public void setContentWidth(int width) {
        contentWidth = width;
    }

    /**
     * Run through the client's runWhenReady after pagination-did-finish; it reports pageCount to
     * the observer, then unlocks touch.
     */
    void finishLoading() {
        Log.main.debug("FlipmagWebView Flipmag loading done: " + sourceUrl);
        if (observer != null) {
            observer.onPagesLoaded(pageCount);
        }
        loading = false;
    }

    /**
     * Return the height of the system status bar.
     */
    public static int getStatusBarHeight(Activity activity) {
        // The top of the window's visible display frame is the status bar height; it is 0 when
        // nothing covers the window's top.
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    public void setCurrentPage(int currentPage) {
        // Out-of-range pages are ignored, which includes every page before the page count arrives.
        if (currentPage < 0 || currentPage >= pageCount) {
            return;
        }
        this.currentPage = currentPage;
        if (EapUtil.usesTabletLayout(getContext())) {
            // Example: with a 1080 px wide view, page 2 on a tablet scrolls to x = 2160; on a
            // phone page 2 of a 1731 px high view scrolls to y = 3462.
            scrollTo(viewWidth * currentPage, 0);
        } else {
            scrollTo(0, viewHeight * currentPage);
        }
    }

    public void drawPage(Canvas canvas, int page) {
        // save and restore keep the page translation from leaking into the caller's canvas.
        canvas.save();

        if (EapUtil.usesTabletLayout(getContext())) {
            // Shifts by the same stride as setCurrentPage so the requested page lands at the
            // canvas origin, without changing the view's own scroll.
            canvas.translate(-viewWidth * page, 0f);
        } else {
            canvas.translate(0f, -viewHeight * page);
        }
        draw(canvas);

        canvas.restore();
    }

    public boolean hasImagePage(int pageNumber) {
        if (pageNumber < 0 || pageNumber >= pageCount) {
            return false;
        }
        // False for pages past the array or with no snapshot; only the update-pageimageinfo
        // command sets the flag.
        return pageNumber < snapshots.length && snapshots[pageNumber] != null ? snapshots[pageNumber].hasImage : false;
    }

    public boolean hasVideoPage(int pageNumber) {
        if (pageNumber < 0 || pageNumber >= pageCount) {
            return false;
        }
        // Same checks as hasImagePage, reading the flag set by update-pagevideoinfo.
        return pageNumber < snapshots.length && snapshots[pageNumber] != null ? snapshots[pageNumber].hasVideo : false;
    }

    private int getTextZoomScale() {
        // Maps the text size to a percentage for setTextZoom, from 50 to 150, with 100 as the
        // default.
        int textZoomScale = 100;
        switch (textSize) {
            case SMALLEST:
                textZoomScale = 50;
                break;
            case SMALLER:
                textZoomScale = 70;
                break;
            case NORMAL:
                textZoomScale = 100;
                break;
            case LARGER:
                textZoomScale = 130;
                break;
            case LARGEST:
                textZoomScale = 150;
                break;
        }
        return textZoomScale;
    }

    private WebSettings.TextSize getWebSettingsTextSize() {
        // Older-API counterpart of getTextZoomScale, defaulting to NORMAL.
        WebSettings.TextSize webSettingTextSize = WebSettings.TextSize.NORMAL;
        switch (textSize) {
            case SMALLEST:
                webSettingTextSize = WebSettings.TextSize.SMALLEST;
                break;
            case SMALLER:
                webSettingTextSize = WebSettings.TextSize.SMALLER;
                break;
            case NORMAL:
                webSettingTextSize = WebSettings.TextSize.NORMAL;
                break;
            case LARGER:
                webSettingTextSize = WebSettings.TextSize.LARGER;
                break;
            case LARGEST:
                webSettingTextSize = WebSettings.TextSize.LARGEST;
                break;
        }
        return webSettingTextSize;
    }

    /**
     * The client calls these through runWhenReady, so each one runs posted to this view, on the UI
     * thread, after a 500 ms delay.
     */
    public interface FlipmagWebViewObserver {
        public void onPaginationFinished();

        public void onFirstPageReady();

        public void onPagesLoaded(int pageCount);

        public void onOpenLink(String url);

        public void onPlayVideo(String url);
    }

    /**
     * Image and video flags for one page; both start false and are only ever set to true.
     */
    static class ImageOrVideoSnapshot {
        boolean hasImage;
        boolean hasVideo;
        final FlipmagWebView webView;

        public ImageOrVideoSnapshot(FlipmagWebView webView) {
            this.webView = webView;
            hasImage = false;
            hasVideo = false;
        }
    }

    /**
     * Holds the web view it was made for; configure registers it under the name FLBridgeAndroid.
     */
    static class FlipmagWebViewJavaScriptBridge {
        private final FlipmagWebView webView;

        FlipmagWebViewJavaScriptBridge(FlipmagWebView webView) {
            this.webView = webView;
        }

    }

    /**
     * Receives load events and "flipmag:" commands and forwards results to the web view and its
     * observer.
     */
    static class FlipmagWebViewClient extends WebViewClient {
        final FlipmagWebView webView;
        /**
         * Callbacks queued before the page finishes; every access is synchronized on the list
         * itself, together with pageReady.
         */
        final List<Runnable> pendingTasks = new ArrayList<Runnable>();
        boolean pageReady;

        FlipmagWebViewClient(FlipmagWebView webView) {
            this.webView = webView;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // we need to make sure we grab the content height and width once the
            // page is finished loading.
            Log.main.debug("FlipmagWebView onPageFinished %s", url);
            // Asks the page to report its scroll size through the bridge; the typeof and method
            // checks keep the script from failing when the interface or method is absent.
            webView.loadUrl("javascript:if(typeof FLBridgeAndroid !== \"undefined\"){if(FLBridgeAndroid.setContentHeight){FLBridgeAndroid.setContentHeight(document.body.scrollHeight)}}");
            webView.loadUrl("javascript:if(typeof FLBridgeAndroid !== \"undefined\"){if(FLBridgeAndroid.setContentWidth){FLBridgeAndroid.setContentWidth(document.body.scrollWidth)}}");
            // Queued tasks are posted in order with the same 500 ms delay, then pageReady routes
            // later tasks straight to postDelayed.
            synchronized (pendingTasks) {
                for (Runnable task : pendingTasks) {
                    webView.postDelayed(task, 500);
                }
                pendingTasks.clear();
                pageReady = true;
            }
        }

        /**
         * Before onPageFinished the task waits in the queue; after it, the task is posted with the
         * same 500 ms delay.
         */
        void runWhenReady(Runnable runnable) {
            synchronized (pendingTasks) {
                if (pageReady) {
                    webView.postDelayed(runnable, 500);
                } else {
                    pendingTasks.add(runnable);
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description,
                                    String failingUrl) {
            // A load error still ends pagination for the observer, so it is not left waiting.
            Log.main.error("Error code: %d - %s", errorCode, description);
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (webView.observer != null) {
                        webView.observer.onPaginationFinished();
                    }
                }
            });
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // A "flipmag:" URL is a command from the page and is never loaded; any other URL goes
            // to the observer as a link and is not loaded either, since both paths return true.
            if (url.startsWith("flipmag:")) {
                // handle any commands that are sent during the loading process

                // this command is just to ping the bridge back everything is setup
                view.loadUrl("javascript:FLBridge.setReady(true);");
                // the screen density causes webview to scale content,
                // so the content height is scaled by it.
                webView.setContentHeight((int) Math.ceil(webView.getContentHeight() * webView.density));

                // The observer hears of the finish only after the page is ready, through
                // finishLoading.
                if (url.startsWith("flipmag:pagination-did-finish")) {
                    // the pagination is finished. let the loading finish and all the pages should
                    // be ready to render
                    runWhenReady(new Runnable() {
                        @Override
                        public void run() {
                            webView.finishLoading();
                        }
                    });
                    Log.main.debug("FlipmagWebView Flipmag loading all finished. Received FlipmagBridge  pagination-did-finish");
                    // Width is read again now that pagination is done.
                    webView.loadUrl("javascript:FLBridgeAndroid.setContentWidth(document.body.scrollWidth)");
                } else if (url.startsWith("flipmag://pagination-first-page-did-finish")) {
                    Log.main.debug("FlipmagWebView Flipmag first page loaded. Received FlipmagBridge  pagination-first-page-did-finish");
                    runWhenReady(new Runnable() {
                        @Override
                        public void run() {
                            if (webView.observer != null) {
                                webView.observer.onFirstPageReady();
                            }
                        }
                    });
                } else if (url.startsWith("flipmag://update-pagecount")) {
                    try {
                        // update the page count.
                        Uri uri = Uri.parse(url);
                        String pageCountValue = uri.getQueryParameter("pageCount");
                        // parseInt throws NumberFormatException for a missing or non-numeric
                        // value, which the catch below logs.
                        webView.pageCount = Integer.parseInt(pageCountValue);
                        // adjust image/video flag array to new pageCount
                        if (webView.pageCount > webView.snapshots.length) {
                            ImageOrVideoSnapshot[] newSnapshotsArray = new ImageOrVideoSnapshot[webView.pageCount];
                            for (int i = 0; i < webView.snapshots.length; i++) {
                                newSnapshotsArray[i] = webView.snapshots[i];
                            }
                            for (int i = webView.snapshots.length; i < webView.pageCount; i++) {
                                newSnapshotsArray[i] = new ImageOrVideoSnapshot(webView);
                            }
                            webView.snapshots = newSnapshotsArray;
                        }
                        //it is possible for the client JS to get content width and height at the
                        //incorrect time, so we fetch them again here.
                        webView.loadUrl("javascript:FLBridgeAndroid.setContentHeight(document.body.scrollHeight)");
                        webView.loadUrl("javascript:FLBridgeAndroid.setContentWidth(document.body.scrollWidth)");

                    } catch (NumberFormatException e) {
                        Log.main.error("Error process flipmag command update-pagecount");
                        Log.main.printStackTrace(e);
                    }
                } else if (url.startsWith("flipmag://play-video")) {
                    Uri uri = Uri.parse(url);
                    // The url parameter is read now but decoded only when the deferred task runs.
                    final String queryParameter = uri.getQueryParameter("url");
                    runWhenReady(new Runnable() {
                        @Override
                        public void run() {
                            if (webView.observer != null) {
                                try {
                                    webView.observer.onPlayVideo(URLDecoder.decode(queryParameter, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if (url.startsWith("flipmag://update-pageimageinfo") || url.startsWith("flipmag://update-pagevideoinfo")) {
                    // Both info commands share one path; the query gives a 1-based page number
                    // under a name that depends on the command.
                    boolean processImage = url.startsWith("flipmag://update-pageimageinfo");
                    Uri uri = Uri.parse(url);
                    Integer pageNumber = null;
                    if (processImage) {
                        pageNumber = Integer.parseInt(uri.getQueryParameter("hasImagePageNumber"));
                    } else {
                        pageNumber = Integer.parseInt(uri.getQueryParameter("hasVideoPageNumber"));
                    }
                    if (pageNumber != null) {
                        // Converts to 0-based, so page 1 is index 0; page numbers of 0 or less are
                        // ignored.
                        pageNumber--;  // internal pages are 0-based
                        if (pageNumber >= 0) {
                            if (pageNumber < webView.snapshots.length) {
                                if (webView.snapshots[pageNumber] == null) {
                                    webView.snapshots[pageNumber] = new ImageOrVideoSnapshot(webView);
                                }
                                if (processImage) {
                                    webView.snapshots[pageNumber].hasImage = true;
                                } else {
                                    webView.snapshots[pageNumber].hasVideo = true;
                                }
                            }
                            // grow the image/video flag array so the page fits
                            else {
                                // Grows to double the length, or just enough if that is too small;
                                // with 25 slots, index 30 gives 50 slots and index 60 gives 61.
                                ImageOrVideoSnapshot[] newSnapshotsArray = new ImageOrVideoSnapshot[webView.snapshots.length * 2 > pageNumber + 1 ? webView.snapshots.length * 2 : pageNumber + 1];
                                for (int i = 0; i < webView.snapshots.length; i++) {
                                    newSnapshotsArray[i] = webView.snapshots[i];
                                }
                                webView.snapshots = newSnapshotsArray;
                                if (webView.snapshots[pageNumber] == null) {
                                    webView.snapshots[pageNumber] = new ImageOrVideoSnapshot(webView);
                                }
                                if (processImage) {
                                    webView.snapshots[pageNumber].hasImage = true;
                                } else {
                                    webView.snapshots[pageNumber].hasVideo = true;
                                }
                            }
                        }
                    }
                }

            } else {
                // open an external URL request
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        // Any other URL is handed to the observer once the page is ready, instead
                        // of navigating the WebView.
                        if (webView.observer != null) {
                            webView.observer.onOpenLink(url);
                        }
                    }
                });

                // and return the result.
                return true;
            }
            // and return the result.
            return true;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Requests under /assets/fonts/ are served from the app's "fonts" asset folder;
            // everything else takes the default path.
            if (url.contains("/assets/fonts/")) {
                try {
                    // Takes the name after the last slash, e.g. "Serif.otf"; if that asset is
                    // missing, the other extension ("Serif.ttf") is tried.
                    String fontName = url.substring(url.lastIndexOf("/") + 1);
                    // replace extension to match what's available locally.
                    if (!hasFontAsset(fontName)) {
                        fontName = fontName.endsWith(".otf") ? fontName.replace(".otf", ".ttf") : fontName.replace(".ttf", ".otf");
                    }
                    // let's try and load the font resource and return it
                    if (hasFontAsset(fontName)) {
                        // The open stream goes to the WebResourceResponse, which the WebView
                        // reads.
                        InputStream inputStream = webView.getContext().getAssets().open("fonts/" + fontName);
                        // The MIME type follows the extension of the name that was actually found.
                        String mimeType = fontName.endsWith(".otf") ? "font/otf" : "font/ttf";
                        WebResourceResponse stream = new WebResourceResponse(mimeType, null, inputStream);
                        return stream;
                    }
                } catch (IOException e) {
                    Log.main.error("Error processing fonts");
                    Log.main.printStackTrace(e);
                }
            }
            // Requests with no matching local font fall through to the default handling.
            return super.shouldInterceptRequest(view, url);
        }

        private boolean hasFontAsset(String fontNamne) throws IOException {
            AssetManager assetManager = webView.getResources().getAssets();
            // Lists the whole fonts folder on every check and needs an exact file-name match.
            List<String> fontNamesList = Arrays.asList(assetManager.list("fonts"));
            boolean loadFromAssets = fontNamesList.contains(fontNamne);
            return loadFromAssets;
        }
    }
}
