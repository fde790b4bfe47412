/*
 * Builds one usage record and sends it to the usage service. The constructor takes a Properties
 * snapshot of device and app state and starts an empty event-data map that callers fill through
 * putData or putCommonData. toJson nests that map under event_data and the snapshot under
 * properties, and submit posts the resulting string as form parameter "data" on the shared Volley
 * queue at low priority. Responses go to shared listener instances that only log failures. Call
 * submit only after the Volley request queue exists, or the event is dropped.
 */
package com.flipboard.usage;

import com.android.volley.Request.Priority;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flipboard.data.FDLVolley;
import com.flipboard.data.FLJSONRequest;
import com.flipboard.data.Request;
import com.flipboard.util.FDLUtil;
import com.flipboard.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to represent a usage event
 */
public class UsageEvent {

    static Log log = Log.getLog("usage");

    public static enum EventCategory {
        general, item;
    }

    public static enum EventAction {
        enter, item_load, viewed, error;
    }

    public static enum CommonEventData {
        app_id, nav_from, time_spent, partner_id, item_partner_id, url, page_num, flip_count, error, load_time;
    }

    /**
     * Snapshot of device and app values; the no-argument constructor leaves every field at its
     * Java default.
     */
    public static class Properties {
        public String uniqueId;
        public long time;
        public int timeOffset;
        public String appVersion;
        public String os;
        public String osVersion;
        public String deviceModel;
        public String deviceVersion;
        public String appMode;
        public String locale;
        public String language;

        public Properties() {

        }

        public Properties(boolean isCn, String versionName) {
            uniqueId = Request.getInstance().getDeviceId();
            // Time is captured once at construction, so a delayed submit still reports when the
            // event was created.
            time = System.currentTimeMillis();
            Calendar localTime = Calendar.getInstance();
            // Offset includes daylight saving, so UTC+5:30 with no DST gives 19,800,000 ms, which
            // becomes 330 minutes.
            long offset = localTime.get(Calendar.ZONE_OFFSET) + localTime.get(Calendar.DST_OFFSET);
            timeOffset = (int) (offset / 60000); // In minutes
            appVersion = versionName;
            os = "android";
            // Joins the release name and SDK level with a slash, for example "4.4/19".
            osVersion = android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK;
            deviceModel = android.os.Build.MANUFACTURER;
            deviceVersion = android.os.Build.MODEL;
            appMode = FDLUtil.getAppMode(isCn);
            Locale locale = Locale.getDefault();
            this.locale = locale.toString();
            language = locale.getLanguage();
        }

        /**
         * The network field is sent as the fixed text "unknown".
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("unique_id", uniqueId);
            json.put("time", time);
            json.put("time_offset", timeOffset);
            json.put("app_version", appVersion);
            json.put("locale", locale);
            json.put("appmode", appMode);
            json.put("device_model", deviceModel);
            json.put("device_version", deviceVersion);
            json.put("network", "unknown");
            json.put("os", os);
            json.put("os_version", osVersion);
            return json;
        }
    }

    public final EventAction action;
    public final EventCategory category;
    // prod_type is always "embedded".
    public final String prodType = "embedded";

    public Properties properties;
    public Map<String, Object> eventData;

    /**
     * Properties are gathered here, so building an event reads the device id from the Request
     * instance.
     */
    public UsageEvent(boolean isCn, String versionName, EventAction action,
                      EventCategory category) {
        this.action = action;
        this.category = category;
        properties = new Properties(isCn, versionName);
        eventData = new HashMap<String, Object>();
    }

    /**
     * A null value removes the key rather than storing null, so putting null clears an earlier
     * value; a null key throws.
     */
    public void putData(String k, Object v) {
        if (k == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (v == null) {
            eventData.remove(k);
        } else {
            eventData.put(k, v);
        }
    }

    /**
     * The key is the enum constant's name, so time_spent is stored under "time_spent".
     */
    public void putCommonData(CommonEventData k, Object v) {
        this.putData(k.toString(), v);
    }

    /**
     * Serialization can fail with JSONException, which submit catches and logs.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("event_action", action.toString());
        json.put("event_category", category.toString());
        json.put("prod_type", prodType);

        JSONObject jeventData = new JSONObject();
        // Entries are copied into a new object in HashMap order, so key order in the output is not
        // fixed.
        for (Map.Entry<String, Object> entry : eventData.entrySet()) {
            jeventData.put(entry.getKey().toString(), entry.getValue());
        }
        json.put("event_data", jeventData);
        json.put("properties", properties.toJson());

        return json;
    }

    public void submit(boolean isCn) {
        // Without an initialized queue the event is logged as dropped and nothing is retried.
        if (FDLVolley.getRequestQueue() == null) {
            Log.main.warning("Currently not support submit usage before Volley Request is initialized. Usage report abort!");
            return;
        }

        String data = null;
        try {
            data = this.toJson().toString();
        } catch (JSONException e) {
            Log.main.warning("Cannot covert usageEvent object to json string: %s", e.getMessage());
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", data);

        Log.main.info("POST usage data %s", new Object[]{data});
        // Method code 1 is POST in Volley; the anonymous subclass lowers priority so other queued
        // requests are served first.
        FLJSONRequest request = new FLJSONRequest(1 /* POST */, this.getUrl(isCn),
                params, UsageSuccessListener.getInstance(), UsageErrorListener.getInstance()) {
            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }
        };
        FDLVolley.getRequestQueue().add(request);
    }

    /**
     * The isCn flag picks the regional endpoint, and it should match the flag given to the
     * constructor.
     */
    public String getUrl(boolean isCn) {
        return isCn ? "https://usage-cn.example/usage" : "https://usage.example/usage";
    }

    public static class UsageSuccessListener implements Response.Listener<JSONObject> {
        private static UsageSuccessListener instance = null;

        /**
         * Created lazily on first use and then shared by every submission.
         */
        public static UsageSuccessListener getInstance() {
            if (instance == null) {
                instance = new UsageSuccessListener();
            }
            return instance;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int resultCode = response.getInt("result");
                // Only a result of 0 is logged as a failure; a missing or non-integer "result"
                // throws and is logged in the catch below.
                if (resultCode == 0) {
                    Log.main.warning("Usage report failed %s", resultCode);
                }
            } catch (JSONException e) {
                Log.main.warning("Usage report failed %s", e.getMessage());
            }
        }
    }

    public static class UsageErrorListener implements Response.ErrorListener {

        private static UsageErrorListener instance = null;

        public static UsageErrorListener getInstance() {
            if (instance == null) {
                instance = new UsageErrorListener();
            }
            return instance;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network or HTTP errors are only logged; the event is not resent.
            Log.main.warning("Usage report failed %s", error.getMessage());
        }
    }
}
