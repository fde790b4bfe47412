package flipboard.eap.client;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.flipboard.data.FDLVolley;
import com.flipboard.data.FLJSONRequest;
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
        ADS_IMPRESSION_SUCCESS, ADS_IMPRESSION_ERROR
    }

    /** What became of an ad: seen, passed over, or never placed. */
    public enum ImpressionEvent { IMPRESSION, SKIPPED, UNPLACED }

    private final String clientId;

    public FdlClient(Context context, String clientId) {
        this.clientId = clientId;
        FDLVolley.initialize(context);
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
