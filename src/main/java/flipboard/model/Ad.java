package flipboard.model;

import java.util.List;

/**
 * An ad the ad server placed: its kind (ad_type, sub_type), the item to show, when it may appear,
 * and the values and URLs its impressions report.
 */
public class Ad {
    public static final String TYPE_NATIVE = "native";
    public static final String TYPE_VAST = "vast";
    public static final String TYPE_MRAID = "mraid";
    public static final String SUB_TYPE_DFP_REDIRECT = "dfp_redirect";
    public static final String SUB_TYPE_FACEBOOK = "facebook";

    public String ad_id;
    public String ad_type;
    public String sub_type;
    public FeedItem item;
    public String impression_value;
    public String click_value;
    public List<String> impression_tracking_urls;
    public List<String> click_tracking_urls;
    public AdMetricValues metric_values;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    /** Floor price of a header-bidding ad; null for other ads. */
    public Float flcpm;
    public String brandsafety;
    public String sectionId;
    public String queryId;
    public int index;
    public int position;
    public int placementIndex;
    /** Set once the impression was reported. */
    public transient boolean impressionLogged;
    /** Open Measurement was started on the Google custom-format ad shown for this ad. */
    public transient boolean gamOmStarted;
    /** Milliseconds the ad took to load. */
    public transient long loadingTime;

    /** What a video ad plays and reports. */
    public static class VideoInfo {
        public String url;
        public AdMetricValues metric_values;
        /** The video is taller than wide. */
        public boolean vertical;
    }

    public String getImpressionValue() {
        return impression_value;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    public boolean isVast() {
        return TYPE_VAST.equals(ad_type);
    }

    /** Filled in by another ad network (Google, Facebook) rather than by the server itself. */
    public boolean isThirdPartyNetworkAd() {
        return SUB_TYPE_DFP_REDIRECT.equals(sub_type) || SUB_TYPE_FACEBOOK.equals(sub_type);
    }

    /** An ad that can be shown: it has a type and, unless another network fills it, an item. */
    public boolean isValid() {
        return ad_type != null && (item != null || isThirdPartyNetworkAd());
    }

    /** Whether the ad's creative carries the Open Measurement script itself. */
    public Boolean opensdk_preembedded;

    public static final String SUB_TYPE_DFP_PERSISTENT_VIDEO = "dfp_persistent_video";

    /** Why the ad is shown in its slot when it replaces another (e.g. a brand-safety drop). */
    public transient String impressionReason;

    /** A Google (DFP) ad played as a persistent video floating over the feed. */
    public boolean isDfpPersistentVideo() {
        return SUB_TYPE_DFP_PERSISTENT_VIDEO.equals(sub_type);
    }

    /** The ad type given to a slot the server (or the feed) left without an ad. */
    public static final String TYPE_NO_AD = "no-ad";

    public boolean isNoAd() {
        return TYPE_NO_AD.equals(ad_type);
    }

    /** A Google (DFP) ad whose creative is a video. */
    public boolean isDfpVideoAd() {
        return isDfpPersistentVideo() || (SUB_TYPE_DFP_REDIRECT.equals(sub_type) && item != null && item.isVideo());
    }

    /** For a header-bidding ad: the ad's id and the bidder that won it, sent along with the Google ad request. */
    public String flint_ad_id;
    public String flint_bidder;
    /** The ad server's order the ad was booked under. */
    public String orderId;
    /** The URLs of the scripts of the vendors that verify (measure) the ad's viewability. */
    public List<String> vendor_verification_scripts;
    /** The Google mediation adapter that filled a third-party network ad, once loaded. */
    public transient String mediationAdapterClassName;
    /** For a storyboard's ad: the ads shown as pages of the storyboard with it. */
    public List<CompanionAd> companion_ads;

    /** An ad shown as a page of a storyboard: before the storyboard's item at [index], or, at -3, after its last page. */
    public static class CompanionAd {
        public int index;
        public Ad companion_ad;
    }
}
