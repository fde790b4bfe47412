package flipboard.eap.client;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.flipboard.data.FDLException;
import com.flipboard.data.FDLVolley;
import com.flipboard.data.FLJSONRequest;
import com.flipboard.util.FDLUtil;
import com.flipboard.util.Observable;
import com.flipboard.util.Observer;

import flipboard.service.FlintOverrides;

import java.util.List;

import org.json.JSONObject;

/**
 * The flipmag library's client of the ad server: asks for the next ad of a placement (reporting, in the same
 * request, what became of the last one) and reports impressions, clicks and timed events. Its answers reach the
 * observers as messages; an ad query's answer carries the ad.
 */
public class FdlClient extends Observable<FdlClient, FdlClient.Message, JSONObject> {

    public enum Message {
        ADS_QUERY_SUCCESS, ADS_QUERY_ERROR,
        ADS_REPORT_CLICK_SUCCESS, ADS_REPORT_CLICK_ERROR,
        ADS_IMPRESSION_SUCCESS, ADS_IMPRESSION_ERROR,
        PAGE_READY, PAGE_ERROR, PAGE_NOT_CACHED, AUTH_ERROR
    }

    /** What became of an ad: seen, passed over, or never placed. */
    public enum ImpressionEvent {
        IMPRESSION, SKIPPED, UNPLACED;

        /** The event as the ad server takes it in a query. */
        public final String value = name().toLowerCase(java.util.Locale.ROOT);
    }

    private final String clientId;
    private final boolean china;
    private final String appKey;
    private final String token;

    public FdlClient(Context context, String clientId) {
        this(context, clientId, false, null, null);
    }

    /** A client that also asks for articles' content: with the app's key and the user's token, from the API of its region. */
    public FdlClient(Context context, String clientId, boolean china, String appKey, String token) {
        this.clientId = clientId;
        this.china = china;
        this.appKey = appKey;
        this.token = token;
        FDLVolley.initialize(context);
    }

    /**
     * Asks the API for the readable content of an article (its paginated magazine page, or the text of an RSS story).
     * The answer comes as PAGE_READY with the content; an address the API cannot process as PAGE_ERROR, a cached copy
     * older than the timestamp as PAGE_NOT_CACHED, a refused key or token as AUTH_ERROR.
     */
    public void requestContent(String appName, String url, long timestamp, boolean tablet) throws FDLException {
        if (appKey == null) throw new FDLException("no access token to request content with");
        Uri.Builder request = Uri.parse(china ? "https://api.flipboard.cn" : "https://api.flipboard.com").buildUpon()
                .appendEncodedPath("v1/flipmag/content")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("app", appName)
                .appendQueryParameter("url", url)
                .appendQueryParameter("timestamp", String.valueOf(timestamp))
                .appendQueryParameter("formFactor", FDLUtil.getDeviceType(tablet))
                .appendQueryParameter("access_token", appKey);
        optional(request, "refresh_token", token);
        FDLVolley.getRequestQueue().add(new FLJSONRequest(Request.Method.GET, request.build().toString(),
                response -> notifyObservers(Message.PAGE_READY, response),
                error -> {
                    int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                    notifyObservers(status == 401 || status == 403 ? Message.AUTH_ERROR : status == 410 ? Message.PAGE_NOT_CACHED : Message.PAGE_ERROR, null);
                }));
    }

    /** Adds the observer unless it already listens. */
    public synchronized void registerListener(Observer<FdlClient, Message, JSONObject> observer) {
        for (Object o : observers) {
            if (o == observer) return;
        }
        addObserver(observer);
    }

    public void queryAds(boolean sessionStart, int locationIndex, String impressionValue, int pagesShown, ImpressionEvent event,
                         String placement, String section, String origin, List<String> impressionTrackingUrls) {
        Uri.Builder url = ads("query")
                .appendQueryParameter("session_start", String.valueOf(sessionStart))
                .appendQueryParameter("location_index", String.valueOf(locationIndex))
                .appendQueryParameter("pages_shown", String.valueOf(pagesShown));
        optional(url, "placement", placement);
        optional(url, "section", section);
        optional(url, "origin", origin);
        if (impressionValue != null && event != null) {
            url.appendQueryParameter("impression_value", impressionValue).appendQueryParameter("event", event.name());
            ping(impressionTrackingUrls);
        }
        send(url, Message.ADS_QUERY_SUCCESS, Message.ADS_QUERY_ERROR);
    }

    public void reportImpressionEvent(String impressionValue, ImpressionEvent event, List<String> trackingUrls) {
        if (impressionValue == null) return;
        send(ads("impression").appendQueryParameter("impression_value", impressionValue).appendQueryParameter("event", event.name()),
                Message.ADS_IMPRESSION_SUCCESS, Message.ADS_IMPRESSION_ERROR);
        ping(trackingUrls);
    }

    public void reportImpression(String impressionValue) {
        reportImpressionEvent(impressionValue, ImpressionEvent.IMPRESSION, null);
    }

    /** A click on an ad's part (its value) and the ad's click tracking URLs. */
    public void reportTrackingUrls(String clickValue, List<String> trackingUrls) {
        if (clickValue != null) {
            send(ads("click").appendQueryParameter("click_value", clickValue), Message.ADS_REPORT_CLICK_SUCCESS, Message.ADS_REPORT_CLICK_ERROR);
        }
        ping(trackingUrls);
    }

    /** An ad's metric (its URL for a like, share, flip... of the ad) happened. */
    public void trackMetric(String metricUrl) {
        if (metricUrl != null) {
            ping(java.util.Collections.singletonList(metricUrl));
        }
    }

    public void reportTimedEvent(String eventName, long duration) {
        send(ads("event").appendQueryParameter("name", eventName).appendQueryParameter("duration", String.valueOf(duration)), null, null);
    }

    private Uri.Builder ads(String path) {
        return Uri.parse(FlintOverrides.getDEFAULT_BASE_URL()).buildUpon().appendEncodedPath("v1/flipmag/" + path)
                .appendQueryParameter("client_id", clientId);
    }

    private static void optional(Uri.Builder url, String name, String value) {
        if (value != null) url.appendQueryParameter(name, value);
    }

    private void send(Uri.Builder url, final Message success, final Message failure) {
        FDLVolley.getRequestQueue().add(new FLJSONRequest(Request.Method.GET, url.build().toString(),
                response -> { if (success != null) notifyObservers(success, response); },
                error -> { if (failure != null) notifyObservers(failure, null); }));
    }

    /** Calls each tracking URL once; what they answer is not read. */
    private static void ping(List<String> urls) {
        if (urls == null) return;
        for (String u : urls) {
            FDLVolley.getRequestQueue().add(new StringRequest(Request.Method.GET, u, response -> { }, error -> { }));
        }
    }
}
