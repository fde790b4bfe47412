/*
 * Shows one article as a stack of pages inside a FrameLayout, in one of two modes fixed at
 * construction: a FlipView driven by FlipmagAdapter, or a vertical pager whose pages are bitmap
 * snapshots drawn from a FlipmagWebView. On attach it either loads a magazine URL it already holds
 * or asks FdlClient for content, and the FdlClient reply comes back through notify and
 * handleFdlMessage. That reply leads to an RSS detail view, a magazine web view, or handleError,
 * which can open a plain fallback WebView. When the magazine web view reports its page count,
 * onPagesLoaded builds the adapter for the active mode and starts an ad session; page-change
 * listeners then ask FlipAdsHelper for ads to insert as the user lands on pages. Progress, errors,
 * links and page moves are broadcast to observers as FlipmagArticleViewMessage values, and usage
 * events are submitted at enter, load, error and detach. The static bitmap pool and adIndex are
 * shared by every instance in the process.
 */
package flipboard.eap.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flipboard.data.FDLException;
import com.flipboard.usage.UsageEvent;
import com.flipboard.util.FDLUtil;
import com.flipboard.util.Format;
import com.flipboard.util.Log;
import com.flipboard.util.Observable;
import com.flipboard.util.Observable$Proxy;
import com.flipboard.util.Observer;
import com.squareup.otto.Subscribe;

import flipboard.eap.R;
import flipboard.eap.activities.VideoAdActivity;
import flipboard.eap.client.FdlClient;
import flipboard.eap.client.FlipAdsHelper;
import flipboard.eap.objs.Ad;
import flipboard.eap.objs.Page;
import flipboard.eap.util.EapUtil;
import flipboard.flip.FlipView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as observer for three sources: FdlClient replies, callbacks from the RSS detail view, and
 * callbacks from the magazine web view; each callback ends in observer notifications through
 * observableProxy.
 */
public class FlipmagArticleView extends FrameLayout implements
        Observer<FdlClient, FdlClient.Message, JSONObject>, FlipmagRssDetailView.FlipmagRssDetailViewObserver, FlipmagWebView.FlipmagWebViewObserver {

    /**
     * Set on detach from FlipAdsHelper.getPagesShownSinceLastAd and handed to startSession in
     * loadAds, so the ad spacing count carries over from one article view to the next.
     */
    public static int adIndex = 0;
    /**
     * Slot count for obtainBitmap and capacity of the flip-mode RecycleBin; obtainBitmap picks
     * index % bitmapPoolSize, so with 3 slots position 4 reuses slot 1.
     */
    public static int bitmapPoolSize = 3;

    /**
     * Created on the first obtainBitmap call and rebuilt whenever a different width or height is
     * requested; the two size fields record the size of the current bitmaps.
     */
    public static Bitmap[] bitmapPool = null;
    public static int bitmapWidth;
    public static int bitmapHeight;

    // Android 5.0 supports whole document draw for WebView
    static {
        // WebView.enableSlowWholeDocumentDraw must run before any WebView is created in the
        // process, which a static initializer guarantees for every WebView this class creates.
        if (Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    /**
     * Holds whichever content view is active: the magazine web view, the RSS detail view or the
     * fallback WebView.
     */
    private ViewGroup flipmagContainer;

    /**
     * Null until loadFlipmagUrl runs; replaced on each load and set back to null by removeWebPage,
     * so code reading it after a reload must check for null.
     */
    FlipmagWebView flipmagWebView;
    /**
     * Only one of flipView and viewPager is set, depending on the layout initViews inflated; the
     * other stays null.
     */
    private FlipView flipView;
    private EapVerticalViewPager viewPager;
    FlipmagAdapter flipAdapter;
    /**
     * Created in onPagesLoaded in pager mode and dropped on an orientation reload; the pager
     * scroll listener returns early while it is null.
     */
    PageTransitionDynamicPagerAdapter pageTransitionAdapter = null;
    /**
     * Last pager position handled after the pager settled; -1 means none yet, so the first settle
     * always runs the ad logic. reloadContent sets it back to -1.
     */
    int lastPage = -1;

    FdlClient fdlClient;

    /**
     * Fallback page shown after errors; while it or rssDetailView is non-null, touch and key
     * events use normal child dispatch.
     */
    private WebView webView;
    private FlipmagRssDetailView rssDetailView;

    private String sectionId;
    /**
     * Passed to FlipAdsHelper.create; stays "Unknown" unless setFeedId or the special case in
     * setArticle replaces it.
     */
    private String feedId = "Unknown";
    private String partnerId;

    private String articleUrl;
    private String fallbackUrl;

    private String flipmagUrlSmall;
    private String flipmagUrlLarge;

    /**
     * Final value is settled in initViews, which turns it off for API 18 and below and for tablets
     * whatever the constructor asked for.
     */
    private boolean enableFlip = false;

    /**
     * Article markup from the FDL reply, escaped for JavaScript; assigned only while null, so the
     * first reply's markup is kept for later loads.
     */
    private String markup;
    /**
     * preload and displayed together decide isDisplayReady, which holds back snapshot drawing and
     * the first page-move report for a preloaded view until setDisplayed(true).
     */
    private boolean preload = false;
    private boolean displayed = false;


    private FlipmagArticleView.TextSize textSize = TextSize.NORMAL;


    /**
     * Becomes true at the end of onPagesLoaded; in flip mode page moves are reported only while it
     * is true. reloadContent resets it.
     */
    boolean paginated = false;
    ProgressBar loadingSpinner;
    /**
     * When true, every error path opens the fallback page; when false, observers get
     * PAGE_LOAD_ERROR and the spinner is hidden instead.
     */
    private boolean useFallbackPage = true;
    private boolean showLoading = false;

    private boolean isChina;
    private String fdlAppKey;
    private String fdlToken;
    @SuppressWarnings("unused")
    private long firstPageReadyTime;
    /**
     * load_time is paginateTime minus loadStartTime, and time_spent on detach is the detach time
     * minus paginateTime.
     */
    private long paginateTime;
    private long loadStartTime;
    private boolean usageEnabled = true;
    /**
     * Gets every touch before the pages do; headerView is also painted into each pager snapshot
     * above the page content.
     */
    private ViewGroup headerContainer;
    View headerView;
    private long fdlTimestamp;
    /**
     * pageCount is the number of content pages from the web view and never counts ads; flipCount
     * counts landings on content pages; currentPageIndex is the pager position that onPageSelected
     * keeps in step.
     */
    int pageCount;
    int flipCount;
    int currentPageIndex;
    /**
     * Recorded in onLayout from the container; used as the size of every page snapshot bitmap.
     */
    int containerWidth;
    int containerHeight;
    /**
     * Passed to FlipAdsHelper.onPageLanded on each landing and cleared on an orientation reload.
     */
    ArrayList<Ad.NoAd> noAds;


    /**
     * Set once a vertical drag passes the touch slop. While true, touches go only to the pager and
     * the drawing order is reversed; it is cleared 150 ms after the pager lands on a content page.
     */
    boolean pageTransitioning;
    private float touchStartY;
    private float touchSlop;

    /**
     * Returns partnerId, which a PAGE_READY reply carrying "partnerId" can overwrite after
     * setArticle.
     */
    public String getarticlePublisherId() {
        return partnerId;
    }

    private String appId;

    /**
     * Payloads vary by message: PAGE_MOVE carries a map with newIndex, isAds, hasImage and
     * hasVideo; PAGE_LOAD_DONE carries the page count; PLAY_VIDEO and CLICK_LINK carry a string;
     * the error messages carry a FlipmagArticleError or null; the others send null.
     */
    @SuppressWarnings("unused")
    public enum FlipmagArticleViewMessage {
        PLAY_VIDEO,
        CLICK_LINK,
        PAGE_LOAD_ERROR,
        PAGE_LOAD_START,
        PAGE_LOAD_FIRST_PAGE_READY,
        PAGE_LOAD_DONE,
        PAGE_LOAD_ERROR_OPENING_FALLBACK_PAGE,
        FALLBACK_PAGE_WEB_READY,
        FALLBACK_PAGE_LOAD_DONE,
        PAGE_MOVE,
        RSSPAGE_LOAD_START,
        RSSPAGE_WEB_READY,
        RSSPAGE_LOAD_DONE
    }

    /**
     * Carried inside FlipmagArticleError; each value matches one failure path: a load failure in
     * the web view, an FDL reply type, a client exception, or a reply that cannot be parsed.
     */
    public enum FlipmagArticleViewErrorCode {
        UNABLE_TO_LOAD_FLIPAGE_URL,
        FDL_CANNOT_PROCESS_URL,
        FDL_FAIL,
        FDL_INVALID_RESPONSE_JSON,
        PAGE_NOT_CACHED_OR_OUTOFDATE,

        FDL_AUTH_FAIL
    }

    public static class FlipmagArticleError {
        public FlipmagArticleViewErrorCode code;
        public String message;

        public FlipmagArticleError(FlipmagArticleViewErrorCode code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Every notification goes through this proxy with this view as its source, so observers added
     * with addObserver see all messages listed above.
     */
    Observable$Proxy<FlipmagArticleView, FlipmagArticleViewMessage, Object> observableProxy = new Observable$Proxy<>(this);

    public void addObserver(Observer<FlipmagArticleView, FlipmagArticleViewMessage, Object> observer) {
        observableProxy.addObserver(observer);
    }

    public void removeObserver(Observer<FlipmagArticleView, FlipmagArticleViewMessage, Object> observer) {
        observableProxy.removeObserver(observer);
    }

    /**
     * The requested flag is stored before initViews so the layout choice can use it, though
     * initViews may still turn it off.
     */
    public FlipmagArticleView(Context context, boolean enableFlip) {
        super(context);
        this.enableFlip = enableFlip;
        initViews();
    }

    public FlipmagArticleView(Context context) {
        super(context);
        initViews();
    }

    public FlipmagArticleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads enableFlip from XML attributes; recycle sits in finally so the TypedArray is given
     * back even if reading throws.
     */
    public FlipmagArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlipmagArticleView, defStyle, 0);
        try {
            enableFlip = a.getBoolean(R.styleable.FlipmagArticleView_enableFlip, false);
        } finally {
            a.recycle();
        }
        initViews();
    }

    private int layoutMode;

    /**
     * Builds one of two view trees and wires its page-change listener; called once from each
     * constructor, after enableFlip is known.
     */
    void initViews() {
        paginated = false;
        noAds = new ArrayList<>();
        // Slop in pixels; dispatchTouchEvent compares vertical drag distance with it to decide
        // when a page transition starts.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        layoutMode = EapUtil.getOrientationType(getContext());

        // The context is cast to Activity, so this view must be created with an Activity context
        // or the cast throws; phone layouts are locked to portrait.
        if (!EapUtil.isTabletLayout(getContext()))
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (android.os.Build.VERSION.SDK_INT <= 18 || EapUtil.isTablet(getContext())) {
            enableFlip = false;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (enableFlip) {
            inflater.inflate(R.layout.flipmag_article_view, this, true);
            // Without this flag getChildDrawingOrder would never be consulted and its reordering
            // would have no effect.
            setChildrenDrawingOrderEnabled(true);

            flipmagContainer = (ViewGroup) findViewById(R.id.flipmag_container);
            headerContainer = (ViewGroup) findViewById(R.id.header_container);

            loadingSpinner = (ProgressBar) findViewById(R.id.loading_indicator_spinner);
            flipView = (FlipView) findViewById(R.id.flipview);
            // Redraws on each flip-state change because getChildDrawingOrder picks its order from
            // the flip state.
            flipView.addOnFlipStateChangeListener(new Function1<FlipView.FlipState, Unit>() {
                @Override
                public Unit invoke(FlipView.FlipState state) {
                    invalidate();
                    return Unit.INSTANCE;
                }
            });
            // On each landing this listener places the next ad and, once pagination is done,
            // reports the move.
            flipView.addOnPageChangeListener(new Function2<Integer, Boolean, Unit>() {
                @Override
                public Unit invoke(Integer newPageIndex, Boolean fromUser) {
                    // realPageIndex is the Page's pageNumber, used as the content position for ad
                    // bookkeeping.
                    final Page page = flipAdapter.getPage(newPageIndex);

                    int realPageIndex = page.pageNumber;

                    // Ads are neither tracked nor placed in the phone landscape layout.
                    if (!EapUtil.usesPhoneLandscapeLayout(getContext())) {

                        // The ad object is passed only when the landed page is an ad, so content
                        // pages report null.
                        FlipAdsHelper.getInstance().onPageLanded(newPageIndex, realPageIndex, page.isAd? page.adAsset.ad : null, noAds);

                        //place next ad
                        if (FlipAdsHelper.getInstance() != null && FlipAdsHelper.getInstance().isAdReady()) {
                            // The helper gets both the adapter position and the content position
                            // together with the content page total; a null result means no ad is
                            // due here.
                            FlipAdsHelper.AdAsset nextAdInfo = FlipAdsHelper.getInstance().nextAdToPlace(newPageIndex, realPageIndex, pageCount);

                            if (nextAdInfo != null) {
                                if (nextAdInfo.canBePlaced) {


                                    Page pageInserted = new Page(nextAdInfo);
                                    // The ad page goes to the position given by the ad's own page
                                    // value.
                                    flipAdapter.insertPage(pageInserted, nextAdInfo.ad.getPage());

                                } else {
                                    // An ad that cannot be placed is reported to FdlClient as an
                                    // UNPLACED impression with its tracking URLs instead of being
                                    // shown.
                                    fdlClient.reportImpressionEvent(nextAdInfo.ad.impression_value, FdlClient.ImpressionEvent.UNPLACED, nextAdInfo.ad.impression_tracking_urls);
                                }
                            }
                        }
                    }

                    if (paginated) {
                        //report page move
                        int pageIndex = newPageIndex;
                        boolean isAdPage = false;
                        boolean hasImage = false;
                        boolean hasVideo = false;

                        if (page.isAd) {
                            isAdPage = true;
                        } else {
                            isAdPage = false;
                            int currentPage = realPageIndex;

                            // Only content landings count, so flip_count in the detach event
                            // leaves out ad pages.
                            flipCount++;

                            hasImage = flipmagWebView.hasImagePage(currentPage);

                            hasVideo = flipmagWebView.hasVideoPage(currentPage);
                        }

                        // Same map shape as the reports sent from setDisplayed and onPagesLoaded;
                        // for ad pages hasImage and hasVideo stay false.
                        Map<String, Object> properties = new HashMap<>();

                        properties.put("newIndex", pageIndex);
                        properties.put("isAds", isAdPage);
                        properties.put("hasImage", hasImage);
                        properties.put("hasVideo", hasVideo);

                        observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_MOVE, properties);
                        Log.main.debug("Report page move - page %s, isAds = %s, hasImage %s, hasVideo %s", pageIndex, isAdPage, hasImage, hasVideo);
                    }

                    return Unit.INSTANCE;
                }
            });

        } else {
            setChildrenDrawingOrderEnabled(true);
            inflater.inflate(R.layout.flipmag_article_view_viewpager, this, true);
            flipmagContainer = (ViewGroup) findViewById(R.id.flipmag_container);
            headerContainer = (ViewGroup) findViewById(R.id.header_container);
            loadingSpinner = (ProgressBar) findViewById(R.id.loading_indicator_spinner);
            viewPager = (EapVerticalViewPager) findViewById(R.id.verticalviewpager);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int newPage, float onPageOffsetPercentage, int offsetInPixel) {
                    if (pageTransitionAdapter == null)
                        return;

                    if (offsetInPixel == 0) {

                        // Keeps the web view's current page in step with the content page under
                        // the pager; ad positions leave it as it was.
                        if (!pageTransitionAdapter.isAdPage(newPage))
                            flipmagWebView.setCurrentPage(pageTransitionAdapter.pages.get(newPage).pageIndex);

                        // Zero-offset callbacks can repeat for the same position, so comparing
                        // with lastPage handles each settled position only once.
                        if (newPage != lastPage) {

                            if (!EapUtil.usesPhoneLandscapeLayout(getContext())) {
                                boolean isAdPage = pageTransitionAdapter.isAdPage(newPage);


                                // An ad entry always follows its content page (see insertAdPage),
                                // so its content index is read from the previous entry; for
                                // [0,1,2,ad,3], landing on position 3 gives pages[2].pageIndex =
                                // 2.
                                int realPageIndex = isAdPage ? pageTransitionAdapter.pages.get(newPage - 1).pageIndex : pageTransitionAdapter.pages.get(newPage).pageIndex;


                                FlipAdsHelper.getInstance().onPageLanded(newPage, realPageIndex, isAdPage ? pageTransitionAdapter.pages.get(newPage).adAsset.ad : null, noAds);

                                //place next ad
                                if (FlipAdsHelper.getInstance() != null && FlipAdsHelper.getInstance().isAdReady()) {
                                    FlipAdsHelper.AdAsset nextAdInfo = FlipAdsHelper.getInstance().nextAdToPlace(newPage, realPageIndex, pageCount);
                                    if (nextAdInfo != null) {
                                        if (nextAdInfo.canBePlaced) {
                                            // The ad is wrapped in an AdView to serve as a pager
                                            // page of its own.
                                            AdView adView = new AdView(getContext(), nextAdInfo);


                                            // insertAdPage silently ignores content indexes
                                            // outside 1..pageCount.
                                            pageTransitionAdapter.insertAdPage(realPageIndex, adView, nextAdInfo);

                                        } else {

                                            fdlClient.reportImpressionEvent(nextAdInfo.ad.impression_value, FdlClient.ImpressionEvent.UNPLACED, nextAdInfo.ad.impression_tracking_urls);
                                        }
                                    }
                                }
                            }

                            // Only moves made while a drag transition is active are reported, so
                            // programmatic jumps such as syncPager send no PAGE_MOVE here.
                            if (pageTransitioning) {

                                //report page move
                                int pageIndex = currentPageIndex;
                                boolean isAdPage = false;
                                boolean hasImage = false;
                                boolean hasVideo = false;

                                if (pageTransitionAdapter.isAdPage(newPage)) {
                                    isAdPage = true;
                                } else {

                                    int currentPage = pageTransitionAdapter.pages.get(newPage).pageIndex;
                                    flipmagWebView.setCurrentPage(currentPage);

                                    Log.main.debug("hide page transition viewpager");
                                    // The pager stays on top for 150 ms after landing before
                                    // touches and drawing return to the web view; landing on an ad
                                    // leaves pageTransitioning set.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pageTransitioning = false;
                                        }
                                    }, 150);

                                    flipCount++;


                                    hasImage = flipmagWebView.hasImagePage(currentPage);

                                    hasVideo = flipmagWebView.hasVideoPage(currentPage);

                                }


                                Map<String, Object> properties = new HashMap<>();
                                properties.put("newIndex", pageIndex);
                                properties.put("isAds", isAdPage);
                                properties.put("hasImage", hasImage);
                                properties.put("hasVideo", hasVideo);

                                observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_MOVE, properties);
                                Log.main.debug("Report page move - page %s, isAds = %s, hasImage %s, hasVideo %s", pageIndex, isAdPage, hasImage, hasVideo);


                            }
                            // Updated whether or not a transition was active, so the next settle
                            // on this position is skipped.
                            lastPage = newPage;
                        }

                    }

                    // With one page onPageSelected can never move to another index, so the only
                    // snapshot is redrawn here on each scroll callback, including ones with a
                    // non-zero offset.
                    if (pageTransitionAdapter.pages.size() == 1) {
                        pageTransitionAdapter.loadPageBitmap(0);
                    }
                }

                @Override
                public void onPageSelected(int newPage) {

                    if (newPage < currentPageIndex) {
                        if (!pageTransitionAdapter.isAdPage(newPage))
                            flipmagWebView.setCurrentPage(pageTransitionAdapter.pages.get(newPage).pageIndex);
                        currentPageIndex--;
                        pageTransitionAdapter.loadPageBitmap(currentPageIndex - 1);
                    } else if (newPage > currentPageIndex) {
                        if (!pageTransitionAdapter.isAdPage(newPage))
                            flipmagWebView.setCurrentPage(pageTransitionAdapter.pages.get(newPage).pageIndex);
                        currentPageIndex++;
                        pageTransitionAdapter.loadPageBitmap(currentPageIndex + 1);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    @Override
    @SuppressWarnings("UnusedDeclaration")
    protected int getChildDrawingOrder(int childCount, int i) {
        if (flipView != null && flipAdapter != null && flipView.getCurrentPageIndex() >= 0 && flipView.getCurrentPageIndex() < flipAdapter.getCount()) {
            Page currentPage = flipAdapter.getPage(flipView.getCurrentPageIndex());
            if (!currentPage.isAd) {
                switch (flipView.getFlipState()) {
                    case FLIPPING:
                    case ANIMATING:
                        break;
                    default:
                        return childCount - i - 1;
                }
            }
        } else if (viewPager != null && pageTransitionAdapter != null
                & viewPager.getCurrentItem() >= 0 && viewPager.getCurrentItem() < pageTransitionAdapter.getCount()) {
            if (pageTransitionAdapter.isAdPage(viewPager.getCurrentItem()))
                return childCount - 1 - i;
            else if (pageTransitioning) {
                return childCount - 1 - i;
            }

        }
        return i;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Container size is stored after each layout so snapshot bitmaps follow the current size;
        // obtainBitmap rebuilds the pool when it changes.
        super.onLayout(changed, l, t, r, b);

        containerWidth = flipmagContainer.getWidth();
        containerHeight = flipmagContainer.getHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // fallback or rss view is shown?
        if (webView != null || rssDetailView != null) {
            return super.dispatchTouchEvent(ev);
        }

        if (enableFlip) {
            // dispatches to HeaderView first
            if (headerContainer.dispatchTouchEvent(ev)) {
                return true;
            }
            // In flip mode the FlipView's result is returned, so the magazine web view gets no
            // touches directly.
            return flipView.dispatchTouchEvent(ev);
        } else {
            // dispatches to HeaderView first
            if (headerContainer.dispatchTouchEvent(ev)) {
                return true;
            }

            // Before any transition, the drag start is taken from ACTION_DOWN and every later
            // event is measured against it.
            if (pageTransitionAdapter != null) {
                if (!pageTransitioning) {
                    // Forces a redraw on each event so getChildDrawingOrder is asked again as
                    // pageTransitioning changes.
                    postInvalidate();
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartY = ev.getY();
                            break;
                    }
                    // With a slop of 24 px, a touch down at y=500 that moves to y=530 differs by
                    // 30 px and starts a transition; the flag stays set until the landing callback
                    // clears it.
                    if (Math.abs(ev.getY() - touchStartY) > touchSlop) {
                        Log.main.debug("show page transition viewpager");
                        pageTransitioning = true;

                    }
                }
                // The web view gets events only until a transition starts, while the pager gets
                // every event from the down onward so it can follow the drag.
                if (!pageTransitioning) {
                    if (flipmagWebView != null)
                        flipmagWebView.dispatchTouchEvent(ev);
                }

                if (viewPager != null)
                    return viewPager.dispatchTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            } else {
                // Before pagination both views get every event and the touch is always reported
                // handled.
                if (flipmagWebView != null)
                    flipmagWebView.dispatchTouchEvent(ev);

                if (viewPager != null)
                    viewPager.dispatchTouchEvent(ev);
            }
            return true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // fallback or rss view is shown?
        if (webView != null || rssDetailView != null) {
            return super.dispatchKeyEvent(event);
        }
        return false;
    }

    /**
     * Stores article data read by onAttachedToWindow, so it must be called before the view is
     * attached; the feedId argument becomes the FDLUtil app name and is not stored in this.feedId.
     */
    public void setArticle(String appId, String feedId, String sectionId, String partnerId, String articleUrl, String fallbackUrl,
                           String flipmagUrlSmall, String flipmagUrlLarge,
                           long fdlTimestamp, boolean isChina, String fdlAppKey, String fdlToken) {
        this.appId = appId;
        this.articleUrl = articleUrl;
        this.fallbackUrl = fallbackUrl;
        this.flipmagUrlSmall = flipmagUrlSmall;
        this.flipmagUrlLarge = flipmagUrlLarge;
        this.sectionId = sectionId;
        this.partnerId = partnerId;
        this.fdlTimestamp = fdlTimestamp;
        this.isChina = isChina;
        this.fdlAppKey = fdlAppKey;
        this.fdlToken = fdlToken;
        if (feedId != null)
            FDLUtil.setAppName(feedId);

        // When the app name equals one particular value, this.feedId is replaced by a fixed
        // encoded value; for any other name it keeps its earlier value.
        if (FDLUtil.getAppName().equals("cnn"))
            this.feedId = FDLUtil.urlEncode("flipboard/mix%2F205808993");
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    /**
     * Once the view becomes ready after pagination, pager mode jumps to the tracked page and
     * redraws its snapshots, then a PAGE_MOVE for the web view's current page is sent with isAds
     * false.
     */
    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
        if (isDisplayReady() && pageCount > 0 && flipmagWebView != null) {
            if (!enableFlip && viewPager != null && pageTransitionAdapter != null)
                syncPager();

            int currentPage = flipmagWebView.currentPage;

            Map<String, Object> properties = new HashMap<>();

            properties.put("newIndex", currentPage);
            properties.put("isAds", false);

            boolean hasImage = flipmagWebView.hasImagePage(currentPage);
            boolean hasVideo = flipmagWebView.hasVideoPage(currentPage);

            properties.put("hasImage", hasImage);
            properties.put("hasVideo", hasVideo);

            observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_MOVE, properties);
        }
    }

    public void setTextSize(FlipmagArticleView.TextSize textSize) {
        this.textSize = textSize;
    }

    public FlipmagArticleView.TextSize getTextSize() {
        return textSize;
    }

    /**
     * Ready when not preloading at all, or when a preloaded view has been marked displayed; only
     * preload=true with displayed=false is not ready.
     */
    protected boolean isDisplayReady() {
        return !preload || displayed;
    }

    /**
     * Tablets pick by screen size: a 10-inch screen gets the large URL and a 7-inch one the small
     * URL; phones use fallbackUrl. A null result sends onAttachedToWindow and reloadContent to
     * FdlClient.
     */
    String getAdaptedFlipmagUrl() {
        if (EapUtil.usesTabletLayout(getContext())) {
            return FDLUtil.getScreenInches(getContext()) > 8.2 ? flipmagUrlLarge : flipmagUrlSmall;
        } else {
            return fallbackUrl;
        }
    }

    /**
     * Writes into the same slot getAdaptedFlipmagUrl reads on this device, so a URL learned from
     * FDL is reused by a later reload without a new request.
     */
    void setAdaptedFlipmagUrl(String url) {
        if (EapUtil.usesTabletLayout(getContext())) {
            if (FDLUtil.getScreenInches(getContext()) > 8.2) {
                flipmagUrlLarge = url;
            } else {
                flipmagUrlSmall = url;
            }
        } else {
            fallbackUrl = url;
        }
    }

    /**
     * Each attach registers on the event bus, creates a fresh FdlClient observed by this view,
     * resets flipCount and starts loading.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EapUtil.bus.register(this);
        fdlClient = new FdlClient(getContext(), appId, isChina, fdlAppKey, fdlToken);
        fdlClient.addObserver(this);
        flipCount = 0;
        final String flipmagUrl = getAdaptedFlipmagUrl();
        if (flipmagUrl == null) {
            try {
                loadStartTime = System.currentTimeMillis();
                // The reply arrives later through notify as an FdlClient message; the spinner,
                // PAGE_LOAD_START and the enter usage event follow only if the request call does
                // not throw.
                fdlClient.requestContent(FDLUtil.getAppName(), articleUrl, fdlTimestamp, EapUtil.usesTabletLayout(getContext()));
                showLoadingIndicator();
                observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_START, null);
                if (usageEnabled) {
                    boolean isTablet = EapUtil.isTablet(getContext());
                    String appVersion = "0.73";
                    UsageEvent event = new UsageEvent(isTablet, appVersion, UsageEvent.EventAction.enter, UsageEvent.EventCategory.item);
                    event.putCommonData(UsageEvent.CommonEventData.app_id, FDLUtil.getAppName());
                    event.putCommonData(UsageEvent.CommonEventData.url, articleUrl);
                    event.putCommonData(UsageEvent.CommonEventData.partner_id, partnerId);
                    event.putCommonData(UsageEvent.CommonEventData.nav_from, "eap_app");
                    event.submit(isChina);
                }
            } catch (FDLException e) {
                Log.main.error("FDL client content/extact error: %s", e.getMessage());
                handleError(new FlipmagArticleError(FlipmagArticleViewErrorCode.FDL_FAIL, "Error occurred with FDL client"));
            }

        } else {
            loadFlipmagUrl(flipmagUrl);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes onAttachedToWindow's registrations, stores ad state for the next view and submits
        // a viewed usage event with time spent, page count and flip count.
        super.onDetachedFromWindow();
        EapUtil.bus.unregister(this);
        if (FlipAdsHelper.getInstance() != null) {

            // The pages-shown count is kept in the static adIndex for the next loadAds call.
            adIndex = FlipAdsHelper.getInstance().getPagesShownSinceLastAd();

            if (flipAdapter != null && flipView != null && flipView.getCurrentPageIndex() >= 0 && flipView.getCurrentPageIndex() < flipAdapter.getCount()) {
                Page p = flipAdapter.getPage(flipView.getCurrentPageIndex());
                if (p != null) {
                    // Ad pages discard against the previous entry's pageNumber, since an ad has no
                    // content page of its own.
                    int realPageIndex = p.isAd ? flipAdapter.getPage(flipView.getCurrentPageIndex() - 1).pageNumber : p.pageNumber;
                    FlipAdsHelper.getInstance().discardAd(flipView.getCurrentPageIndex(), realPageIndex, false);
                }
            }
            FlipAdsHelper.getInstance().registerListener();
        }
        if (fdlClient != null)
            fdlClient.removeObserver(this);

        // Clearing the URLs makes getAdaptedFlipmagUrl return null, so the next attach asks
        // FdlClient for content again.
        fallbackUrl = null;
        flipmagUrlSmall = null;
        flipmagUrlLarge = null;
        if (usageEnabled) {
            long finishTime = System.currentTimeMillis();
            boolean isTablet = EapUtil.isTablet(getContext());
            String appVersion = "0.73";
            UsageEvent event =  new UsageEvent(isTablet, appVersion, UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item);
            event.putCommonData(UsageEvent.CommonEventData.app_id, FDLUtil.getAppName());
            event.putCommonData(UsageEvent.CommonEventData.url, articleUrl);
            event.putCommonData(UsageEvent.CommonEventData.partner_id, partnerId);
            event.putCommonData(UsageEvent.CommonEventData.nav_from, "eap_app");
            event.putCommonData(UsageEvent.CommonEventData.time_spent, finishTime - paginateTime);
            event.putCommonData(UsageEvent.CommonEventData.page_num, pageCount);
            event.putCommonData(UsageEvent.CommonEventData.flip_count, flipCount);
            event.submit(isChina);
        }
    }

    /**
     * Reloads only on a tablet layout whose orientation type differs from the one recorded; in
     * every other case it just resets paginated, which pauses flip-mode page reports.
     */
    public void reloadContent() {
        paginated = false;

        if (EapUtil.isTabletLayout(getContext()) && EapUtil.getOrientationType(getContext()) != layoutMode) {

            layoutMode = EapUtil.getOrientationType(getContext());
            noAds.clear();
            lastPage = -1;
            boolean firstLoad = false;

            // When the fallback page is showing, firstLoad is true, so a missing URL does not
            // start a new FDL request and observers get FALLBACK_PAGE_LOAD_DONE instead.
            if (webView != null) {
                firstLoad = true;
            }
            removeWebPage();

            if (enableFlip) {
                if (flipAdapter != null) {
                    // Pages are cleared and the adapter dropped; onPagesLoaded builds a new one
                    // after the web view paginates again.
                    flipAdapter.clearPages();
                    flipAdapter.notifyDataSetChanged();
                    flipAdapter = null;
                }
            } else {
                if (pageTransitionAdapter != null) {
                    // The old pager adapter is detached and dropped, which lets the scroll
                    // listener's null check skip events until onPagesLoaded creates a new one.
                    pageTransitionAdapter.setPager(viewPager);
                    pageTransitionAdapter.notifyDataSetChanged();
                    pageTransitionAdapter = null;
                }
            }
            showLoadingIndicator();

            final String flipmagUrl = getAdaptedFlipmagUrl();
            if (!firstLoad && flipmagUrl == null) {
                try {
                    loadStartTime = System.currentTimeMillis();
                    fdlClient.requestContent(FDLUtil.getAppName(), articleUrl, fdlTimestamp, EapUtil.usesTabletLayout(getContext()));
                    showLoadingIndicator();
                    observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_START, null);
                    if (usageEnabled) {
                        boolean isTablet = EapUtil.isTablet(getContext());
                        String appVersion = "0.73";
                        UsageEvent event = new UsageEvent(isTablet, appVersion, UsageEvent.EventAction.enter, UsageEvent.EventCategory.item);
                        event.putCommonData(UsageEvent.CommonEventData.app_id, FDLUtil.getAppName());
                        event.putCommonData(UsageEvent.CommonEventData.url, articleUrl);
                        event.putCommonData(UsageEvent.CommonEventData.partner_id, partnerId);
                        event.putCommonData(UsageEvent.CommonEventData.nav_from, "eap_app");
                        event.submit(isChina);
                    }
                } catch (FDLException e) {
                    Log.main.error("FDL client content/extact error: %s", e.getMessage());
                    handleError(new FlipmagArticleError(FlipmagArticleViewErrorCode.FDL_FAIL, "Error occurred with FDL client"));
                }
            } else if (flipmagUrl != null) {
                showLoadingIndicator();
                loadFlipmagUrl(flipmagUrl);
                observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_START, null);
            } else {
                observableProxy.notifyObservers(FlipmagArticleViewMessage.FALLBACK_PAGE_LOAD_DONE, null);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change goes through reloadContent, which reloads only when the
        // tablet orientation type changed.
        reloadContent();
    }

    /**
     * Pauses only the first view present, in order: fallback, RSS, magazine. WebView.pauseTimers
     * affects every WebView in the process, not just this one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void pauseWebViews() {
        if (webView != null) {
            webView.pauseTimers();
            webView.onPause();
        } else if (rssDetailView != null) {
            rssDetailView.pauseTimers();
            rssDetailView.onPause();
        } else if (flipmagWebView != null) {
            flipmagWebView.pauseTimers();
            flipmagWebView.onPause();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void resumeWebViews() {
        // Resumes in the same priority order as pauseWebViews, calling onResume before restarting
        // the process-wide timers.
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        } else if (rssDetailView != null) {
            rssDetailView.onResume();
            rssDetailView.resumeTimers();
        } else if (flipmagWebView != null) {
            flipmagWebView.onResume();
            flipmagWebView.resumeTimers();
        }
    }

    public void clearViews() {
        removeWebPage();
        removeRssView();
        removeFallbackView();
    }

    @Override
    public void notify(FdlClient observable, FdlClient.Message message, JSONObject data) {
        // FdlClient callbacks go straight to handleFdlMessage, which can also be called directly.
        handleFdlMessage(observable, message, data);
    }

    /**
     * PAGE_READY carries a "content" object that holds either "rss" (shown in the RSS view),
     * "article" (loaded as a magazine URL) or neither (an error); the other message types all go
     * to handleError with their own code.
     */
    public void handleFdlMessage(FdlClient fdlClient, FdlClient.Message message, JSONObject data) {

        switch (message) {
            case PAGE_READY:
                try {
                    JSONObject content = data.getJSONObject("content");
                    // title, source_url and rss are required: getString throws JSONException when
                    // any is missing, and that lands in the invalid-response branch below.
                    if (content.has("rss")) { // rss detail page
                        FlipmagRssDetailView.StoryItem item = new FlipmagRssDetailView.StoryItem();
                        item.title = content.getString("title");
                        item.sourceUrl = content.getString("source_url");
                        item.text = content.getString("rss");
                        if (content.has("publisher")) {
                            JSONObject publisher = content.getJSONObject("publisher");
                            item.feedTitle = publisher.has("name") ? publisher.getString("name") : null;
                        }
                        if (content.has("created_date")) {
                            // Without created_date the current time is used as the story date.
                            item.date = content.getLong("created_date");
                        } else {
                            item.date = System.currentTimeMillis();
                        }
                        if (content.has("author")) {
                            JSONObject author = content.getJSONObject("author");
                            item.author = author.has("name") ? author.getString("name") : null;
                        }
                        item.baseUrl = item.sourceUrl;
                        showRssPage(item);
                        observableProxy.notifyObservers(FlipmagArticleViewMessage.RSSPAGE_LOAD_START, null);
                    } else if (content.has("article")) {
                        JSONObject flipmagObj = content.getJSONObject("article");
                        //extract flipmag url from json
                        String flippagContent = flipmagObj.getString("magazine");
                        setAdaptedFlipmagUrl(flippagContent);

                        if (flipmagObj.has("partnerId")) {
                            partnerId = flipmagObj.getString("partnerId");
                        }

                        // Escaped for JavaScript first, then each '%' becomes '%25', so "50%" is
                        // stored as "50%25".
                        if (flipmagObj.has("markup") && markup == null) {
                            markup = EapUtil.escapeForJs(flipmagObj.getString("markup"));
                            markup = markup.replace("%", "%25");
                        }
                        // The "url" key must exist or JSONException sends the reply to the error
                        // branch; its value is only logged.
                        String url = flipmagObj.getString("url");
                        Log.main.debug("successfully get flipage url: " + url);
                        loadFlipmagUrl(flippagContent);
                    } else {
                        Log.main.warning("Content extraction response does not contain flipmag or rss tag. Open fallback webview instead");
                        handleError(new FlipmagArticleError(FlipmagArticleViewErrorCode.FDL_INVALID_RESPONSE_JSON, "Something went wrong: with the return FDL result json"));
                    }

                } catch (JSONException e) {
                    Log.main.error(Format.format("Something went wrong: with the return result %s", data));
                    Log.main.error("Error processing from content extract response");
                    handleError(new FlipmagArticleError(FlipmagArticleViewErrorCode.FDL_INVALID_RESPONSE_JSON, "Something went wrong: with the return FDL result json"));
                }

                break;
            // After handleError, the spinner is hidden only when no fallback page is opening,
            // since the fallback's page start hides it itself.
            case PAGE_ERROR:
                Log.main.error(Format.format("Something went wrong: %s", data));
                handleError(new FlipmagArticleError(FlipmagArticleViewErrorCode.FDL_CANNOT_PROCESS_URL, "Something went wrong: FDL could not process the url"));
                if (!useFallbackPage) {
                    hideLoadingIndicator();
                }
                break;
            case PAGE_NOT_CACHED:
                Log.main.error(Format.format("Something went wrong: %s", data));
                handleError(new FlipmagArticleError(FlipmagArticleViewErrorCode.PAGE_NOT_CACHED_OR_OUTOFDATE, "Page is either not cached or cache out of date"));
                if (!useFallbackPage) {
                    hideLoadingIndicator();
                }
                break;
            case AUTH_ERROR:
                Log.main.error(Format.format("Something went wrong: %s", data));
                handleError(new FlipmagArticleError(FlipmagArticleViewErrorCode.FDL_AUTH_FAIL, "FDL auth error"));
                if (!useFallbackPage) {
                    hideLoadingIndicator();
                }
                break;
            default:
                Log.main.info("unsupported message: %s - %s", message, data);
                break;
        }
    }

    /**
     * Detaches the magazine web view, stops its callbacks to this view and blanks it before
     * dropping the reference.
     */
    private void removeWebPage() {
        if (flipmagWebView != null) {
            flipmagContainer.removeView(flipmagWebView);
            flipmagWebView.removeWebViewObserver(this);
            clearWebView(flipmagWebView);
            flipmagWebView = null;
        }
    }

    private void removeRssView() {
        if (rssDetailView != null) {
            removeView(rssDetailView);
            rssDetailView.removeRssDetailViewObserver(this);
            clearWebView(rssDetailView);
            rssDetailView = null;
        }
    }

    private void removeFallbackView() {
        if (webView != null) {
            removeView(webView);
            clearWebView(webView);
            webView = null;
        }
    }

    /**
     * Loads about:blank and stops loading, then removes both clients so no further callbacks reach
     * this view, and clears back-forward history.
     */
    private static void clearWebView(WebView wv) {
        wv.loadUrl("about:blank");
        wv.stopLoading();
        wv.setWebChromeClient(null);
        wv.setWebViewClient(null);
        wv.clearHistory();
    }

    /**
     * Fades the spinner in only when showLoading is set and the spinner is not already visible, so
     * repeated calls do not restart the animation.
     */
    private void showLoadingIndicator() {
        if (showLoading && loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE) {
            Animation animationFadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            loadingSpinner.startAnimation(animationFadeIn);
            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the UI thread so it can be called from web view callbacks; the spinner becomes GONE
     * only after the fade-out duration so the animation is seen. A spinner that is not visible is
     * left alone.
     */
    void hideLoadingIndicator() {
        if (loadingSpinner != null && loadingSpinner.getVisibility() == View.VISIBLE) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Animation animationFadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    loadingSpinner.startAnimation(animationFadeOut);
                    int fadeDuration = (int) animationFadeOut.getDuration();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingSpinner.setVisibility(GONE);
                        }
                    }, fadeDuration);
                }
            });
        }
    }

    public void setUseFallbackPage(boolean useFallbackPage) {
        this.useFallbackPage = useFallbackPage;
    }

    /**
     * The flag changes only when appId equals the literal checked here; for any other appId the
     * call has no effect and usage events stay at their current setting.
     */
    public void setUsageEnabled(boolean usageEnabled) {
        if ("YOUR_APP_ID".equals(appId)) {
            this.usageEnabled = usageEnabled;
        }
    }

    /**
     * The feed id is URL-encoded before being stored and later passed to FlipAdsHelper.
     */
    public void setFeedId(String feedId) {
        this.feedId = FDLUtil.urlEncode(feedId);
    }

    @Override
    public void onPagesLoaded(int count) {

        hideLoadingIndicator();
        loadAds(appId, feedId, sectionId, partnerId, this.getWidth(), this.getHeight());
        paginateTime = System.currentTimeMillis();
        this.pageCount = count;
        Log.main.debug("Flapmag paginated %d pages", count);

        if (enableFlip) {
            flipAdapter = new FlipmagAdapter(getContext(), flipmagWebView,
                    new RecycleBin<Bitmap>(bitmapPoolSize, new RecycleBin$Producer<Bitmap>() {
                        @Override
                        public Bitmap create() {
                            return Bitmap.createBitmap(containerWidth, containerHeight, Bitmap.Config.RGB_565);
                        }
                    }));
            flipAdapter.setHeaderView(headerView);
            // One Page per content page, numbered 0 to count - 1; ads are inserted later by the
            // page-change listener.
            for (int i = 0; i < count; i++) {
                flipAdapter.addPage(new Page(i));
            }
            flipView.setAdapter(flipAdapter);
            flipView.setOffscreenPageLimit(1);
        } else {
            pageTransitionAdapter = new PageTransitionDynamicPagerAdapter(this, count);
            viewPager.setAdapter(pageTransitionAdapter);
            // Snapshots for positions 0 and 1 are drawn now only when the view is ready; a
            // preloaded view draws them later through setDisplayed and syncPager.
            viewPager.setCurrentItem(0);
            if (isDisplayReady()) {
                pageTransitionAdapter.loadPageBitmap(0);
                pageTransitionAdapter.loadPageBitmap(1);
            }
        }

        observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_DONE, count);

        // Set after PAGE_LOAD_DONE, so flip-mode page reports start only after observers have the
        // page count.
        paginated = true;
        // The PAGE_MOVE for page 0 is held back for a preloaded view; setDisplayed sends it once
        // the view is displayed.
        if (isDisplayReady()) {
            Map<String, Object> properties = new HashMap<>();

            properties.put("newIndex", 0);
            properties.put("isAds", false);

            boolean hasImage = flipmagWebView.hasImagePage(0);
            boolean hasVideo = flipmagWebView.hasVideoPage(0);

            properties.put("hasImage", hasImage);
            properties.put("hasVideo", hasVideo);
            observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_MOVE, properties);
        }

        if (usageEnabled) {
            boolean isTablet = EapUtil.isTablet(getContext());
            String appVersion = "0.73";
            UsageEvent event =  new UsageEvent(isTablet, appVersion, UsageEvent.EventAction.item_load, UsageEvent.EventCategory.general);
            event.putCommonData(UsageEvent.CommonEventData.app_id, FDLUtil.getAppName());
            event.putCommonData(UsageEvent.CommonEventData.url, articleUrl);
            event.putCommonData(UsageEvent.CommonEventData.partner_id, partnerId);
            event.putCommonData(UsageEvent.CommonEventData.nav_from, "eap_app");
            event.putCommonData(UsageEvent.CommonEventData.load_time, paginateTime - loadStartTime);
            event.submit(isChina);
        }

    }

    /**
     * Creates the helper that the page-change listeners later fetch through getInstance;
     * setDisplaySize takes height before width.
     */
    private void loadAds(String appId, String feedId, String sectionId, String partnerId, int w, int h) {


        FlipAdsHelper adsHelper = FlipAdsHelper.create(this.getContext(), feedId, sectionId, partnerId, appId);
        adsHelper.setDisplaySize(h, w);
        // The session starts from adIndex, the pages-shown count saved by the last detached view.
        adsHelper.startSession(0, 0, adIndex);
    }

    @Override
    public void onFirstPageReady() {
        firstPageReadyTime = System.currentTimeMillis();

        hideLoadingIndicator();
        observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_FIRST_PAGE_READY, null);
    }

    @Override
    public void onPlayVideo(String videoId) {
        observableProxy.notifyObservers(FlipmagArticleViewMessage.PLAY_VIDEO, videoId);
    }

    @Override
    public void onOpenLink(String linkUrl) {
        observableProxy.notifyObservers(FlipmagArticleViewMessage.CLICK_LINK, linkUrl);
    }

    @Override
    public void onPaginationFinished() {
        Log.main.error("Flipmag full url is obtained, but error occurred to load it in webview");
        handleError(new FlipmagArticleError(FlipmagArticleViewErrorCode.UNABLE_TO_LOAD_FLIPAGE_URL, "Something went wrong: could not open the flipage url"));
    }

    /**
     * With useFallbackPage, observers hear that the fallback is opening and the fallback page is
     * shown; without it they get PAGE_LOAD_ERROR and an error usage event carrying the message.
     */
    private void handleError(FlipmagArticleError error) {
        if (useFallbackPage) {
            observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_ERROR_OPENING_FALLBACK_PAGE, error);
            showFallbackPage();
        } else {
            observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_ERROR, error);
            if (usageEnabled) {
                boolean isTablet = EapUtil.isTablet(getContext());
                String appVersion = "0.73";
                UsageEvent event =  new UsageEvent(isTablet, appVersion, UsageEvent.EventAction.error, UsageEvent.EventCategory.item);
                event.putCommonData(UsageEvent.CommonEventData.app_id, FDLUtil.getAppName());
                event.putCommonData(UsageEvent.CommonEventData.url, articleUrl);
                event.putCommonData(UsageEvent.CommonEventData.partner_id, partnerId);
                event.putCommonData(UsageEvent.CommonEventData.nav_from, "eap_app");
                event.putCommonData(UsageEvent.CommonEventData.error, error.message);
                event.submit(isChina);
            }
        }
    }

    @Override
    public void onPageStarted() {
        hideLoadingIndicator();
        observableProxy.notifyObservers(FlipmagArticleViewMessage.RSSPAGE_WEB_READY, null);
    }

    @Override
    public void onPageFinished() {
        observableProxy.notifyObservers(FlipmagArticleViewMessage.RSSPAGE_LOAD_DONE, null);
    }

    @Override
    public void onError() {
        if (useFallbackPage) {
            rssDetailView.setVisibility(GONE);
            removeView(rssDetailView);
            rssDetailView = null;
            observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_ERROR_OPENING_FALLBACK_PAGE, new FlipmagArticleError(FlipmagArticleViewErrorCode.UNABLE_TO_LOAD_FLIPAGE_URL, "Something went wrong: could not init RSS view"));
            showFallbackPage();
        } else {
            hideLoadingIndicator();
            observableProxy.notifyObservers(FlipmagArticleViewMessage.PAGE_LOAD_ERROR, null);
        }
    }

    /**
     * Builds a fresh WebView that loads the original article URL, destroying any earlier fallback
     * view first, and puts it in the container in place of the magazine web view.
     */
    private void showFallbackPage() {

        if (webView != null) {
            flipmagContainer.removeView(webView);
            webView.destroy();
        }
        webView = new WebView(getContext());
        // WebView timers are process-wide and pauseWebViews may have paused them, so they are
        // restarted before loading.
        webView.resumeTimers();
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }

        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        // Consuming long clicks stops the WebView's default long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Until the first page finishes, URL loads such as redirects stay inside the WebView;
            // after that each navigation is blocked and handed to observers as CLICK_LINK.
            boolean pageLoaded = false;

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                hideLoadingIndicator();
                observableProxy.notifyObservers(FlipmagArticleViewMessage.FALLBACK_PAGE_WEB_READY, null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                observableProxy.notifyObservers(FlipmagArticleViewMessage.FALLBACK_PAGE_LOAD_DONE, null);
                pageLoaded = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overriden = false;
                if (pageLoaded) {
                    observableProxy.notifyObservers(FlipmagArticleViewMessage.CLICK_LINK, url);
                    overriden = true;
                }
                return overriden;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Custom views, such as full-screen video, are shown in a dialog and dismissed when
            // the page asks to hide them.
            FullScreenDialog fullScreenDialog;

            @Override
            public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
                fullScreenDialog = new FullScreenDialog(view);
                fullScreenDialog.show();
            }

            @Override
            public void onHideCustomView() {
                if (fullScreenDialog != null) {
                    fullScreenDialog.dismiss();
                }
            }
        });

        String userAgentString = EapUtil.getUserAgent(getContext());
        webView.getSettings().setUserAgentString(userAgentString);

        Map<String, String> referer = new HashMap<>();
        // The Referer header carries the URL-encoded article URL and is sent only with the initial
        // loadUrl.
        referer.put("Referer", Format.format("http://news.example/redirect?url=%@", FDLUtil.urlEncode(articleUrl)));

        if (Build.VERSION.SDK_INT >= 14) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @TargetApi(14)
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume these actions from a non-finger pointer holding the secondary button
                    if (event.getToolType(event.getActionIndex()) != MotionEvent.TOOL_TYPE_FINGER &&
                            (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY) {
                        switch (event.getAction()) {
                            case 211:
                            case 212:
                            case 213:
                                return true;
                        }
                    }
                    // Every event not matched above returns false and reaches the WebView as
                    // usual.
                    return false;
                }
            });
        }

        // The magazine web view leaves the container so the fallback view fills it alone; in flip
        // mode the FlipView is hidden as well.
        flipmagContainer.removeView(flipmagWebView);
        flipmagContainer.addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        webView.loadUrl(articleUrl, referer);
        if (enableFlip) {
            flipView.setVisibility(GONE);
        }
        // FALLBACK_PAGE_LOAD_DONE is also sent after 5000 ms whatever the load state, so observers
        // can get it twice.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                observableProxy.notifyObservers(FlipmagArticleViewMessage.FALLBACK_PAGE_LOAD_DONE, null);
            }
        }, 5000);
    }

    /**
     * Swaps in a fresh RSS detail view, destroying any earlier one, removes the magazine web view
     * from the container and loads the story.
     */
    private void showRssPage(FlipmagRssDetailView.StoryItem item) {
        if (rssDetailView != null) {
            rssDetailView.destroy();
        }
        rssDetailView = new FlipmagRssDetailView(getContext());
        rssDetailView.setChina(isChina);
        rssDetailView.setRssDetailViewObserver(this);
        flipmagContainer.removeView(flipmagWebView);
        flipmagContainer.addView(rssDetailView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rssDetailView.loadStory(item);
        if (enableFlip) {
            flipView.setVisibility(GONE);
        }
    }

    /**
     * Replaces any current magazine web view with a new one; the observer is set before loading so
     * pagination callbacks reach this view, and the position restarts at page 0.
     */
    private void loadFlipmagUrl(String flipmagUrl) {

        removeWebPage();
        flipmagWebView = new FlipmagWebView(getContext());
        flipmagWebView.setWebViewObserver(this);
        flipmagContainer.addView(flipmagWebView, new LayoutParams(-1, -1));

        flipmagWebView.loadFlipmag(flipmagUrl, textSize);
        flipmagWebView.setSourceUrl(articleUrl);
        // Markup is applied only when a non-empty value was stored from an FDL reply.
        if (markup != null && markup.length() > 0) {
            flipmagWebView.setArticleMarkup(markup);
        }
        flipmagWebView.setCurrentPage(0);
        currentPageIndex = 0;
    }

    @Override
    @TargetApi(14)
    public boolean canScrollVertically(int direction) {
        if (!EapUtil.usesTabletLayout(getContext()))
            if (rssDetailView != null && rssDetailView.getVisibility() == VISIBLE) {
                return rssDetailView.canScrollVertically(direction);
            } else if (webView != null && webView.getVisibility() == VISIBLE) {
                return webView.canScrollVertically(direction);
            } else {
                if (enableFlip)
                    return flipView.canScrollVertically(direction);
                else
                    return viewPager.canScrollVertically(direction);
            }
        else {
            return false;
        }
    }

    public int getNumberOfPages() {
        return pageCount;
    }

    public int getFlipCount() {
        return flipCount;
    }


    /**
     * Inflates with attachToRoot false and adds the view itself; it must run before onPagesLoaded
     * for the flip adapter to receive the header, while pager snapshots read headerView each time
     * they draw.
     */
    public View inflateHeader(LayoutInflater inflater, int resourceId) {

        headerView = inflater.inflate(resourceId, headerContainer, false);
        headerContainer.addView(headerView);
        return headerView;
    }


    /**
     * Shared by all instances and synchronized on the class. A size change recycles every old
     * bitmap and allocates a full new set. Index 5 with three slots returns slot 2, and any three
     * consecutive indexes get distinct slots.
     */
    public static synchronized Bitmap obtainBitmap(int width, int height, int index) {
        if (bitmapPool == null || width != bitmapWidth || height != bitmapHeight) {
            if (bitmapPool == null) {
                bitmapPool = new Bitmap[bitmapPoolSize];
            } else {
                // release old bitmap
                for (int i = 0; i < bitmapPoolSize; i++) {
                    if (!bitmapPool[i].isRecycled()) {
                        bitmapPool[i].recycle();
                    }
                }
            }
            bitmapWidth = width;
            bitmapHeight = height;
            for (int i = 0; i < bitmapPoolSize; i++) {
                bitmapPool[i] = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
            }
        }
        return bitmapPool[index % bitmapPoolSize];
    }

    /**
     * One entry per pager position. For an ad, pageIndex is the content page it follows; for
     * content pages, adImageView holds the snapshot image.
     */
    static class PageMeta {
        boolean isAd;
        int pageIndex;
        public FlipAdsHelper.AdAsset adAsset;

        public ImageView adImageView;
        final FlipmagArticleView owner;

        PageMeta(FlipmagArticleView owner) {
            this.owner = owner;
        }
    }

    /**
     * Keeps pages parallel to the adapter's views: content positions are frames showing a 1-based
     * number under a bitmap snapshot, and ad positions are AdViews inserted after their content
     * page.
     */
    class PageTransitionDynamicPagerAdapter extends FlipmagDynamicPagerAdapter {

        final FlipmagArticleView owner;
        ArrayList<PageMeta> pages;

        public PageTransitionDynamicPagerAdapter(FlipmagArticleView owner, int count) {

            this.owner = owner;
            LayoutInflater inflater = (LayoutInflater) owner.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < count; i++) {
                FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.viewpager_frame_layout, null);
                TextView textView = (TextView) frameLayout.findViewById(R.id.textview);
                textView.setText(String.valueOf(i + 1));

                addView(frameLayout, i);
            }
            // Extra capacity of five leaves room for inserted ad entries before the list grows.
            pages = new ArrayList<>(count + 5);
            for (int i = 0; i < count; i++) {
                PageMeta meta = new PageMeta(owner);
                meta.pageIndex = i;
                meta.isAd = false;
                pages.add(meta);
            }
        }

        /**
         * Draws the content page at this position into a pooled bitmap chosen by position and
         * shows it in the frame's image view; ad positions and invalid indexes are skipped.
         */
        public synchronized void loadPageBitmap(int pageIndex) {
            if (isValidIndex(pageIndex)) {
                PageMeta pageMeta = pages.get(pageIndex);
                if (!pageMeta.isAd) {
                    FrameLayout frameLayout = (FrameLayout) getView(pageIndex);

                    Bitmap pageBitmap = obtainBitmap(owner.containerWidth, owner.containerHeight, pageIndex);
                    Canvas canvas = new Canvas(pageBitmap);

                    // With a header, the page is drawn shifted down by the header height and the
                    // header is drawn at the top; a 120 px header puts the page content from
                    // y=120.
                    if (owner.headerView != null) {
                        canvas.save();
                        canvas.translate(0, owner.headerView.getHeight());
                        owner.flipmagWebView.drawPage(canvas, pageMeta.pageIndex);
                        canvas.restore();
                        owner.headerView.draw(canvas);
                    } else {
                        owner.flipmagWebView.drawPage(canvas, pageMeta.pageIndex);
                    }

                    // The image view is created once per entry and reused on later redraws.
                    if (pageMeta.adImageView == null) {
                        pageMeta.adImageView = new ImageView(owner.getContext());
                        frameLayout.addView(pageMeta.adImageView);
                    }
                    pageMeta.adImageView.setImageBitmap(pageBitmap);
                }
            }
        }

        /**
         * Valid content indexes are 1 to the web view's pageCount; the ad goes right after the
         * first entry with that index, and other values return without change.
         */
        public void insertAdPage(int realPageIndex, AdView adView, FlipAdsHelper.AdAsset adAsset) {
            if (realPageIndex <= 0 || realPageIndex > owner.flipmagWebView.pageCount)
                return;
            int pageIndex = indexOfPage(realPageIndex);
            if (pageIndex >= 0 && pageIndex < getCount()) {
                addView(adView, pageIndex + 1);
                PageMeta pageMeta = new PageMeta(owner);
                pageMeta.isAd = true;
                pageMeta.pageIndex = realPageIndex;
                pageMeta.adAsset = adAsset;
                pages.add(pageIndex + 1, pageMeta);
                notifyDataSetChanged();
            }
        }

        /**
         * Out-of-range positions count as content, which lets callers pass neighbor indexes
         * without checking them.
         */
        public boolean isAdPage(int pageIndex) {
            return pageIndex >= 0 && pageIndex < pages.size() && pages.get(pageIndex).isAd;
        }

        /**
         * Linear scan returning the first entry with the content index, which is the content page
         * rather than an ad that follows it; -1 when none match.
         */
        public int indexOfPage(int realPageIndex) {
            int i = 0;
            for (PageMeta p : pages) {
                if (p.pageIndex == realPageIndex)
                    return i;
                i++;
            }
            return -1;
        }
    }

    /**
     * Jumps the pager to currentPageIndex without animation and redraws the snapshots at and on
     * both sides of it; these three positions map to distinct pool slots.
     */
    public void syncPager() {
        viewPager.scrollToPage(currentPageIndex, false);
        pageTransitionAdapter.loadPageBitmap(currentPageIndex - 1);
        pageTransitionAdapter.loadPageBitmap(currentPageIndex);
        pageTransitionAdapter.loadPageBitmap(currentPageIndex + 1);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onReset(VideoAdActivity.ReloadEvent event) {
        reloadContent();
    }

    public enum TextSize {
        SMALLEST,
        SMALLER,
        NORMAL,
        LARGER,
        LARGEST
    }

    /**
     * Applies to the FlipView, which exists only in flip mode.
     */
    public void setOrientation(FlipView.Orientation orientation) {
        flipView.setOrientation(orientation);
    }
}
