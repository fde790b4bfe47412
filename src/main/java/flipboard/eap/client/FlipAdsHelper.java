/*
 * Holds at most one pending ad from an FdlClient and decides, page by page, when it may be placed
 * in a paged reader. Query results arrive as observer callbacks, and the asset that best fits the
 * display is downloaded through Volley. startSession resets the page counters and sends the first
 * query. onPageLanded then counts forward pages, reports impressions or skips, and asks for the
 * next ad. isAdReady and nextAdToPlace hand out the pending ad once its image has loaded and
 * enough pages have passed. Placed ads are indexed by page so that jumps over them are reported as
 * skipped. create must run first because it builds the client; enabled becomes true only in
 * startSession, so the page methods do nothing before it. State is changed under the instance
 * lock, and network reports are sent after the lock is released.
 */
package flipboard.eap.client;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.flipboard.data.FDLVolley;
import com.flipboard.util.FDLUtil;
import com.flipboard.util.Log;
import com.flipboard.util.Observable;
import com.flipboard.util.Observer;

import flipboard.eap.objs.Ad;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebroadcasts ad state to its own observers as Message values and observes its FdlClient for
 * query and report results.
 */
public class FlipAdsHelper extends Observable<FlipAdsHelper, FlipAdsHelper.Message, Object> implements Observer {
    public static final Log log = Log.getLog("adclient");

    /**
     * Pairs an ad with the asset chosen for the display size. asset is null when no asset was
     * chosen, and its bitmap is filled in later by the image download.
     */
    public static class AdAsset {
        public AdAsset(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
        public final Ad ad;
        public Ad.Asset asset;
        /** Whether the page the ad was given lies within the pages shown (set by nextAdToPlace). */
        public boolean canBePlaced;
    }

    // Ad currently loaded and waiting to be placed
    volatile AdAsset currentAsset;

    // last ad placed
    private volatile Ad lastAd;

    // page tracking
    private volatile int pagesShownSinceLastAd;
    /**
     * Highest page reached while moving forward; -1 means none yet. It only grows, so going back
     * does not add to pagesShownSinceLastAd.
     */
    private volatile int lastPageIndexShown;
    /**
     * Page of the latest landing, used as the starting point of the queued navigation hops; -1
     * after startSession.
     */
    private volatile int lastLandedPage;
    /**
     * Rebuilt by each startSession, so ads placed in an earlier session are never reported as
     * skipped.
     */
    private AdPageIndices adPageIndices;

    /**
     * Page of the previous landing, compared with the new page to tell forward from backward moves
     * for no-ad reports; unlike lastLandedPage, startSession does not reset it.
     */
    private int previousLandedPage;
    private String adPlacement, adSection, adOrigin;
    private int displayHeight, displayWidth;
    private boolean enabled;

    // queued navigation pages and their times
    private List<Integer> queuedNavigationPages;
    /**
     * Parallel to queuedNavigationPages: entry i in both lists describes one navigation.
     * handleQueuedNavigations reads both lists and then clears them.
     */
    private List<Long> queuedNavigationTimes;

    FdlClient client;

    /**
     * The helper from the latest create call; each call replaces it.
     */
    public static FlipAdsHelper instance = null;
    /**
     * Doubles page numbers into keys so a page holds two slots. An ad with an image on page p uses
     * key 2p, and one without uses 2p-1, which sorts after page p-1's image ad. Example: page 3
     * gives keys 6 and 5. A second ad on the same slot replaces the first.
     */
    static class AdPageIndices {
        private TreeMap<Integer, AdAsset> assetsByPage = new TreeMap<>();
        public void addAsset(int adPageIndex, AdAsset adAsset) {
            // ads without an image asset are keyed just before their page's slot
            if (adAsset.asset == null) {
                assetsByPage.put(adPageIndex * 2 - 1, adAsset);
            }
            else {
                assetsByPage.put(adPageIndex * 2, adAsset);
            }
        }
        /**
         * Returns a view, backed by the map, of the ads jumped over between two pages. The
         * origin's image slot is always left out. The destination's image slot is included only
         * when the destination is not the current page, because an ad shown there is not skipped.
         * Example: going forward from 2 to 5 while on 5 covers keys 5 to 9.
         */
        public Collection<AdAsset> getAssetsBetween(int origPage, int destPage, int currentPage) {
            NavigableMap<Integer, AdAsset> assets;
            if (destPage > origPage) {
                boolean includeDest = false;
                if (destPage != currentPage) {
                    includeDest = true;
                }
                // subMap takes (from, fromInclusive, to, toInclusive). Going backward swaps the
                // ends, so the lower key is always given first.
                assets = assetsByPage.subMap(origPage * 2, false, destPage * 2, includeDest);
                log.verbose("forward adPages %s => %s(current, %s): %s",
                        origPage, destPage, includeDest, assets.keySet());
            } else {
                boolean includeDest = false;
                if (destPage != currentPage) {
                    includeDest = true;
                }
                assets = assetsByPage.subMap(destPage * 2, includeDest, origPage * 2, false);
                log.verbose("backward adPages %s(current,%s) <= %s: %s",
                        destPage, includeDest, origPage, assets.keySet());
            }
            return assets.values();
        }
    }

    //
    // Messages
    //
    /**
     * Messages
     */
    public enum Message {
        // issued when a new ad is received
        AD_RECEIVED,

        // issued when the ad image has loaded
        AD_IMAGE_READY
    }

    /**
     * The casts assume this helper observes only an FdlClient that sends JSONObject payloads; any
     * other sender throws ClassCastException.
     */
    @Override
    public void notify(Object observed, Object message, Object object) {
        onClientMessage((FdlClient) observed, (FdlClient.Message)message, (JSONObject)object);
    }

    /**
     * Only ADS_QUERY_SUCCESS changes state; every other case just logs. A parsed ad becomes
     * currentAsset only if no ad is pending. Otherwise it is reported UNPLACED at once, so at most
     * one ad ever waits.
     */
    public void onClientMessage(FdlClient observed, FdlClient.Message message, final JSONObject object) {
        switch (message) {
            case ADS_QUERY_SUCCESS:
                final Ad ad = new Ad();
                try {
                    ad.parseJson(object);
                } catch (JSONException e) {
                    Log.main.warning("Ad QUERY FAIL %s", "--------");
                    break;
                }

                final boolean adReceived;
                Ad.Asset mostUsefulAsset = null;
                // Checking and setting currentAsset under one lock stops two query results that
                // arrive together from both becoming current.
                synchronized (this) {
                    if (ad != null && currentAsset == null) {
                        ad.setTime(System.currentTimeMillis());
                        // Uses the size from setDisplaySize, which is zero for both sides if that
                        // was never called.
                        currentAsset = new AdAsset(ad, ad.getBestAssetToDisplay(displayHeight, displayWidth));
                        mostUsefulAsset = currentAsset.asset;
                        adReceived = true;
                    } else {
                        adReceived = false;
                    }
                }

                // Reporting and notifying happen outside the lock so observers and network calls
                // do not run while it is held.
                if (!adReceived) {
                    if (ad != null) {
                        client.reportImpressionEvent(ad.impression_value, FdlClient.ImpressionEvent.UNPLACED, ad.impression_tracking_urls);
                    }
                }
                else {
                    FlipAdsHelper.this.notifyObservers(Message.AD_RECEIVED, ad);
                }

                if (null != mostUsefulAsset) {
                    // Capturing the asset that was requested means the bitmap goes to that asset
                    // even if currentAsset has been cleared or replaced by then.
                    final Ad.Asset requestedAsset = mostUsefulAsset;
                    // With Volley, zero for both maximum sizes means the image is decoded without
                    // scaling. There is no error listener, so a failed download leaves bitmap null
                    // and isAdReady stays false for this ad.
                    ImageRequest imageRequest = new ImageRequest(mostUsefulAsset.url,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    requestedAsset.bitmap = response;
                                    FlipAdsHelper.this.notifyObservers(Message.AD_IMAGE_READY, null);
                                }
                            },
                            0,
                            0,
                            null,
                            null);
                    FDLVolley.getRequestQueue().add(imageRequest);
                }
                break;
            // These outcomes only log and change no state.
            case ADS_QUERY_ERROR:
                Log.main.warning("Ad QUERY FAIL %s", "--------");
                break;
            case ADS_REPORT_CLICK_SUCCESS:
                Log.main.debug("Ad CLICK SUCCESS %s", "--------");
                break;
            case ADS_REPORT_CLICK_ERROR:
                Log.main.warning("Ad CLICK FAIL %s", "--------");
                break;
            case ADS_IMPRESSION_SUCCESS:
                Log.main.warning("Ad IMPRESSION SUCCESS %s", "--------");
                break;
            case ADS_IMPRESSION_ERROR:
                Log.main.warning("Ad IMPRESSION FAIL %s", "--------");
                break;
        }
    }

    //
    // Public class
    //
    public static FlipAdsHelper create(Context context, String adPlacement, String adSection, String adOrigin, String cobrand) {
        // Each call builds a new client and subscribes the helper to it, so query results reach
        // onClientMessage.
        instance = new FlipAdsHelper();
        instance.client = new FdlClient(context, cobrand);
        instance.adPlacement = adPlacement;
        instance.adSection = adSection;
        instance.adOrigin = adOrigin;
        instance.client.addObserver(instance);
        instance.previousLandedPage = 0;
        return instance;
    }
    public static FlipAdsHelper getInstance() { return instance; }

    /**
     * Registers the shared instance, not necessarily this object, with the client.
     */
    public void registerListener() {
        instance.client.registerListener(instance);
    }

    /**
     * Affects only ads received after this call, since the asset is picked when an ad arrives.
     */
    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;

    }
    public void startSession(int pageCount, int firstVisibleLocationIndex, int totalLocationsCount) {
        // discardAd checks enabled, so in the first session this does nothing. In later sessions
        // it reports a still-pending ad as UNPLACED before the state is wiped.
        discardCurrentAd();

        currentAsset = null;
        pagesShownSinceLastAd = 0;
        lastPageIndexShown = -1;
        lastAd = null;
        lastLandedPage = -1;
        adPageIndices = new AdPageIndices();

        queuedNavigationPages = new ArrayList<>();
        queuedNavigationTimes = new ArrayList<>();


        // enable the ad system
        enabled = true;
        if (enabled) {
            // The first query passes true as its first argument, with no impression key and zero
            // pages shown.
            client.queryAds(true, firstVisibleLocationIndex, null, 0, null, adPlacement, adSection, adOrigin, null);
        }
    }

    /**
     * Walks the queued pages starting from lastLandedPage, collects the ads each hop jumped over,
     * and reports them as SKIPPED after the lock is released. A repeated page adds no hop.
     * Example: last landed on 2, queue [4, 4, 7] gives hops 2→4 and 4→7.
     */
    private void handleQueuedNavigations(int currentPage) {
        List<Runnable> tasks = null;
        synchronized(this) {
            log.debug("handleQueuedNavigationActions: %s, lastLand=%s currLand=%s", queuedNavigationPages, lastLandedPage, currentPage);

            // the intermediate navigations need a contiguous range
            int prevPage = lastLandedPage;
            for (int i=0; i < queuedNavigationPages.size(); ++i) {
                final int page = queuedNavigationPages.get(i);

                if (page != prevPage) {
                    long time = queuedNavigationTimes.get(i);

                    final Collection<AdAsset> assets = adPageIndices.getAssetsBetween(prevPage, page, currentPage);
                    // A map's values view is never null, so every hop adds a task, even one that
                    // reports nothing.
                    if (null != assets) {
                        if (null == tasks) tasks = new ArrayList<>();
                        tasks.add(new Runnable() {
                            @Override public void run() {
                                for (AdAsset pair : assets) {
                                    client.reportImpressionEvent(pair.ad.impression_value, FdlClient.ImpressionEvent.SKIPPED, pair.ad.impression_tracking_urls);
                                }
                            }
                        });
                    }

                    prevPage = page;
                }
        }

            // Clearing under the lock means each queued navigation is handled once.
            queuedNavigationPages.clear();
            queuedNavigationTimes.clear();

        }
        if (null != tasks) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    // New page destination
    public void onPageLanded(int page, int locationIndex, final Ad adOnPage, final ArrayList<Ad.NoAd> noAdOnPage) {
        if (enabled) {
            String impressionKeyForPrevPage;
            FdlClient.ImpressionEvent impressionEventForPrevPage;
            List<String> impressionUrlsForPrevPage;
            boolean shouldQueryAPI;
            int pagesShownForAPI;

            // Must run before lastLandedPage is overwritten below, because the hops start from the
            // previous landing.
            handleQueuedNavigations(page);

            impressionKeyForPrevPage = null;
            impressionEventForPrevPage = null;
            shouldQueryAPI = false;
            pagesShownForAPI = -1;
            impressionUrlsForPrevPage = null;
            synchronized(this) {
                lastLandedPage = page;
                // A non-null adOnPage means the caller is showing a placed ad here, so an
                // IMPRESSION is reported.
                if (adOnPage != null) {
                    // We landed on the page with the ad - report its impression

                    impressionKeyForPrevPage = adOnPage.impression_value;
                    impressionEventForPrevPage = FdlClient.ImpressionEvent.IMPRESSION;
                    impressionUrlsForPrevPage = adOnPage.impression_tracking_urls;

                    if (currentAsset == null && lastAd != null) {
                        // we are on the page where the last ad was placed and no ad is loaded:
                        // reset the page count and query again
                        if (page == lastAd.getPage()) {
                            log.debug("last ad with query %s, lastAdPageIndex=%s", page, lastAd.getPage());
                            pagesShownSinceLastAd = 0;
                            lastPageIndexShown = page;
                            shouldQueryAPI = true;
                        }
                    }
                } else {

                    // have we navigated forwards?
                    if (lastPageIndexShown < 0 || page > lastPageIndexShown) {
                        pagesShownSinceLastAd += 1;
                        lastPageIndexShown = page;
                    }

                    // currentAsset == null && we are at or past the last ad's page (or none was placed yet), then we need to issue a new query
                    if (currentAsset == null && (lastAd == null || page >= lastAd.getPage())) {
                        log.debug("issuing new query because we skipped past last ad %s", page);
                        pagesShownSinceLastAd = 1;
                        impressionKeyForPrevPage = null;
                        impressionEventForPrevPage = null;
                        impressionUrlsForPrevPage = null;
                        shouldQueryAPI = true;
                        pagesShownForAPI = 0;
                        lastPageIndexShown = page;
                    }
                    else if (null != currentAsset && currentAsset.ad != null && "no-ad".equals(currentAsset.ad.ad_type)) {
                        // no ad
                        final Ad ad = currentAsset.ad;
                        // A no-ad placeholder is used up only once the count is strictly greater
                        // than its minimum, while isAdReady uses >=. With a minimum of 2, the
                        // third page triggers it. It is reported SKIPPED in the new query and
                        // added to the caller's noAdOnPage list, which must not be null.
                        if (pagesShownSinceLastAd > ad.min_pages_before_shown) {
                            log.debug("nextAdToPlace: hit no-ad type ad, report impression.skip, currentArticlePageIndex=%s", page);
                            currentAsset = null;
                            pagesShownSinceLastAd = 0;
                            impressionKeyForPrevPage = ad.impression_value;
                            impressionUrlsForPrevPage = ad.impression_tracking_urls;
                            impressionEventForPrevPage = FdlClient.ImpressionEvent.SKIPPED;
                            shouldQueryAPI = true;

                            // remember the no-ad for this page
                            if (impressionKeyForPrevPage != null) noAdOnPage.add(new Ad.NoAd(page, impressionKeyForPrevPage, impressionUrlsForPrevPage));

                        }
                        else {
                            impressionKeyForPrevPage = null;
                            impressionEventForPrevPage = null;
                            impressionUrlsForPrevPage = null;
                        }
                    }
                    else {
                        impressionKeyForPrevPage = null;
                        impressionEventForPrevPage = null;
                        impressionUrlsForPrevPage = null;
                    }
                }
            }
            log.debug("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s", page, adOnPage != null, pagesShownSinceLastAd, lastPageIndexShown);

            if (shouldQueryAPI) {
                // A negative pagesShownForAPI means no override was set, so the running count is
                // sent.
                client.queryAds(false, locationIndex, impressionKeyForPrevPage, pagesShownForAPI < 0 ? pagesShownSinceLastAd : pagesShownForAPI, impressionEventForPrevPage, adPlacement, adSection, adOrigin, impressionUrlsForPrevPage);
            } else {
                // track last ad
                if (null != impressionKeyForPrevPage) {
                    // Only the adOnPage branch leaves a key here without a query, so adOnPage is
                    // non-null below.
                    assert null != impressionEventForPrevPage;
                    client.reportImpressionEvent(impressionKeyForPrevPage, impressionEventForPrevPage, adOnPage.impression_tracking_urls);
                }
                else {
                    // track no-ads

                    for (Ad.NoAd noAd : noAdOnPage) {

                        // kick off an impression for the no ad
                        if (previousLandedPage < page && noAd.page == previousLandedPage) {
                            // Moving forward off a page recorded with a no-ad reports it as
                            // skipped and restarts the count. Example: from 4 to 5 with a no-ad on
                            // page 4.
                            pagesShownSinceLastAd = 0;

                            client.reportImpressionEvent(noAd.impressionValue, FdlClient.ImpressionEvent.SKIPPED, noAd.trackingUrls);
                        }
                        else if (previousLandedPage > page && noAd.page == page) {
                            // Moving backward onto a page recorded with a no-ad reports it as
                            // skipped again, without touching the count.
                            client.reportImpressionEvent(noAd.impressionValue, FdlClient.ImpressionEvent.SKIPPED, noAd.trackingUrls);
                        }

                    }
                }
            }

            // Updated only while enabled, so landings before startSession are not compared.
            previousLandedPage = page;
        }
    }

    // Something is willing to place an ad
    public boolean isAdReady() {
        // Ready when the pending ad is a no-ad or its image has loaded, and it is either expired
        // or enough pages have passed. Expired ads count as ready so that nextAdToPlace gets to
        // drop and report them. currentAsset is read once because another thread may clear it.
        boolean ready = false;
        if (enabled) {
            final AdAsset asset = currentAsset;
            if (asset != null && (
                    (asset.ad != null && "no-ad".equals(asset.ad.ad_type)) ||
                            (asset.asset != null && asset.asset.bitmap != null)))
            {
                long time = System.currentTimeMillis();
                if (asset.ad.isExpired(time) ||
                        pagesShownSinceLastAd >= asset.ad.min_pages_before_shown) {
                    ready = true;
                }
            }
        }
        return ready;
    }
    /**
     * Checks readiness without the lock, then rechecks under it. An expired ad is cleared and
     * reported UNPLACED with a new query. A no-ad, or an ad with too few pages shown, returns null
     * and reports nothing.
     */
    public AdAsset nextAdToPlace(int page, int locationIndex, int locationCount) {
        Ad ad = null;
        AdAsset adToPlace;
        if (!enabled) return null;

        if (!isAdReady()) return null;

        synchronized(this) {
            adToPlace = currentAsset;

            if (adToPlace != null) {
                ad = adToPlace.ad;

                long time = System.currentTimeMillis();

                // has this ad expired?
                if (ad.isExpired(time)) {
                    currentAsset = null;
                    log.debug("nextAdToPlace: discarding expired ad, %s ms ago", time - ad.getTime());
                } else {
                    if (!"no-ad".equals(ad.ad_type)) {
                        // here we are ready to place an ad
                        if (pagesShownSinceLastAd >= ad.min_pages_before_shown) {

                            // The ad goes just past the furthest page seen. Example: page 3 with
                            // lastPageIndexShown 5 gives 6, and with locationCount 5, canBePlaced
                            // is false.
                            int nextAdPage = Math.max(page, lastPageIndexShown) + 1;
                            log.debug("next ad at %s at %s/%s, lastPageIndexShown=%s pagesShownSinceLastAd=%s",
                                    nextAdPage, page, locationCount, lastPageIndexShown, pagesShownSinceLastAd);
                            // clear the current ad and return it
                            currentAsset = null;
                            ad.setPage(nextAdPage);
                            lastAd = ad;
                            adPageIndices.addAsset(nextAdPage, adToPlace);
                            adToPlace.canBePlaced = nextAdPage <= locationCount;
                            return adToPlace;
                        }
                    }
                    // Clearing ad here means only the expired branch reaches the query below.
                    ad = null;
                }
            }
        }
        // report the expired ad as unplaced and query for a new one
        if (ad != null) {
            client.queryAds(false, locationIndex, ad.impression_value, pagesShownSinceLastAd, FdlClient.ImpressionEvent.UNPLACED, adPlacement, adSection, adOrigin, ad.impression_tracking_urls);
        }

        return null;
    }

    public void discardAd(int page, int locationIndex, boolean changePages) {
        if (enabled) {
            // A page change needs a page of zero or more; discardCurrentAd passes -1 only with
            // changePages false.
            assert(!changePages || page >= 0);
            final Ad ad;
            final AdAsset toDiscard;

            synchronized(this) {

                if (currentAsset != null) {
                    toDiscard = currentAsset;
                    ad = currentAsset.ad;
                    currentAsset = null;
                } else {
                    toDiscard = null;
                    ad = null;
                }
            }
            if (null != toDiscard) {
                if (changePages) {
                    // The discarded ad is reported UNPLACED in the same request that asks for a
                    // new one.
                    client.queryAds(false, locationIndex, ad.impression_value, pagesShownSinceLastAd, FdlClient.ImpressionEvent.UNPLACED, adPlacement, adSection, adOrigin, ad.impression_tracking_urls);
                }
                else {
                    client.reportImpressionEvent(ad.impression_value, FdlClient.ImpressionEvent.UNPLACED, ad.impression_tracking_urls);
                }
            } else {
                if (changePages) {
                    log.debug("discarding in progress ad");
                    // With no pending ad, a page change still asks for a new ad, but with no
                    // impression key attached.
                    client.queryAds(false, locationIndex, null, pagesShownSinceLastAd, FdlClient.ImpressionEvent.UNPLACED, adPlacement, adSection, adOrigin, null);
                }
                else {
                    log.verbose("no ad to discard");
                }

            }
        }
    }

    public int getPagesShownSinceLastAd() {
        return pagesShownSinceLastAd;
    }
    /**
     * These pass straight through to the client and change no ad state here.
     */
    public void reportTrackingUrls(String impressionKey, List<String> trackingUrls) {
        client.reportTrackingUrls(impressionKey, trackingUrls);
    }
    public void reportImpression(String impressionKey) {
        client.reportImpression(impressionKey);
    }

    public void reportTimedEvent(String eventName, long duration) {
        client.reportTimedEvent(eventName, duration);
    }

    /**
     * Reports any pending ad as UNPLACED without asking for a new one; the -1 location is never
     * read on that path.
     */
    public void discardCurrentAd() {
        discardAd(-1, -1, false);
    }
}
