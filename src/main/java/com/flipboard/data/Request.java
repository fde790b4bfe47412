/*
 * Wraps Volley to run an OAuth2 authorization-code flow and to send token-bearing API, content and
 * ad requests. init builds one shared instance, which loads or stores the token pair in
 * SharedPreferences; when no pair exists it opens an authorize activity. requestAuthorization
 * opens that activity with a random state, and its AuthorizationClient observer checks that state
 * and hands the code to exchangeCode. exchangeCode saves the tokens, resends the requests held in
 * pendingRequests and notifies READY. The static authorizing flag is true for the whole flow: it
 * stops a second flow from starting and makes content requests queue instead of throw. Every URL
 * builder funnels into appendParams, and refreshAccessToken swaps a new token into a failed
 * request's URL and resends it.
 */
package com.flipboard.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flipboard.gui.FDLWebViewActivity;
import com.flipboard.util.FDLUtil;
import com.flipboard.util.FlipboardBroadcastReceiver;
import com.flipboard.util.Format;
import com.flipboard.util.Log;
import com.flipboard.util.Observable;
import com.flipboard.util.Observer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class around volley to handle flipboard oauth2 and send API requests to flipboard
 */
public class Request extends Observable<Request, Request.Message, Object> {
    /**
     * Ad host picked once, at class load, from FDLUtil.isBeta; buildAdUrl uses it unless
     * useChinaHost is set.
     */
    private static final String adBaseUrl;
    /**
     * Messages sent to observers: READY carries null, ERROR carries a formatted text, and
     * ACCOUNT_SYNC and ACCOUNT_LOGOUT carry the service name.
     */
    public static enum Message {
        READY,
        REFRESHING,
        ERROR,
        ACCOUNT_SYNC,
        ACCOUNT_LOGOUT
    }

    static {
        adBaseUrl = FDLUtil.isBeta ? "https://ad-beta.flipboard.com" : "https://ad.flipboard.com";
    }

    /**
     * The same redirect URI goes into the authorize URL and the token exchange, and the two values
     * must match for the code grant.
     */
    protected final static String authorizeRedirectUri = Format.format("%s://%s", "fdl", "authorize.redirect");
    protected final static String loginRedirectUri = Format.format("%s://%s", "fdl", "service.login.redirect");

    /**
     * Assigned inside the constructor rather than from init's return value; init reads it right
     * after constructing.
     */
    private static Request instance;
    /**
     * Source of the 32 random bytes behind each authorization state value.
     */
    private final SecureRandom random = new SecureRandom();
    final String clientId;

    /**
     * Both tokens are null until they are loaded or received, and both are reset to null when a
     * refresh is rejected with 403.
     */
    String accessToken;
    String refreshToken;
    Context appContext;
    private Class authorizeActivityClass;
    private Class serviceLoginActivityClass;
    boolean broadcastEnabled;
    private boolean useChinaHost;

    SharedPreferences prefs;
    /**
     * Static, so it spans the single instance's whole flow: set in init and cleared when the flow
     * ends by code error, token response, network error or the 20-second timeout.
     */
    static boolean authorizing;
    private String deviceId;

    /**
     * Holds requests whose URLs were built without a token; exchangeCode appends the token to each
     * one, enqueues it and clears the list. The capacity of 5 is only an initial size.
     */
    List<FLJSONRequest> pendingRequests = new ArrayList<FLJSONRequest>(5);

    /**
     * The order of steps matters: prefs is read before the tokens, and saveTokens runs before
     * broadcastEnabled is assigned, so supplied tokens are stored here without a token broadcast.
     */
    private Request(String clientId, Context context, Class authorizeActivityClass, Class serviceLoginActivityClass, boolean broadcastEnabled, boolean useChinaHost, String accessToken, String refreshToken) {
        this.clientId = clientId;
        // Only the application context is kept, which is why the authorize intent later needs
        // FLAG_ACTIVITY_NEW_TASK.
        this.appContext = context.getApplicationContext();
        if (authorizeActivityClass == null) {
            this.authorizeActivityClass = FDLWebViewActivity.class;
        } else {
            this.authorizeActivityClass = authorizeActivityClass;
        }
        if (serviceLoginActivityClass == null) {
            this.serviceLoginActivityClass = FDLWebViewActivity.class;
        } else {
            this.serviceLoginActivityClass = serviceLoginActivityClass;
        }
        this.useChinaHost = useChinaHost;

        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("com.flipboard.fdl.sharedPreferences",0);

        // The generated id is stored on first run, so later launches reuse the same value.
        deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = FDLUtil.createDeviceId(context);
            prefs.edit().putString("deviceId", deviceId).apply();
        }

        FDLVolley.initialize(context);

        // getAdvertisingIdInfo blocks and cannot run on the main thread, so it runs on its own
        // thread; ad URLs built before it finishes lack the advertising fragment.
        new Thread(new Runnable() {
            public void run() {
                if (advertisingParams == null && adIdFailures < 3) {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                        // The fragment starts with '&' because buildAdUrl appends it after its own
                        // query string.
                        advertisingParams = Format.format("&advertising_id=%s&limit_ad_tracking=%s", adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    } catch (Exception e) {
                        Log.main.logException(e);
                        adIdFailures++;
                    }
                }
            }
        }).start();

        // Supplied tokens override stored ones only when both are non-null; passing just one falls
        // back to the stored pair.
        if (accessToken != null && refreshToken != null) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            saveTokens(accessToken, refreshToken, null);
        } else {
            this.accessToken = prefs.getString("com.flipboard.fdl.ACCESS_TOKEN", null);
            this.refreshToken = prefs.getString("com.flipboard.fdl.PREF_REFRESH_TOKEN", null);
        }
        this.broadcastEnabled = broadcastEnabled;
        Request.instance = this;
        if (this.broadcastEnabled) {
            applyBroadcast();
        }
    }

    /**
     * Only the first call constructs the instance, so later calls ignore their arguments. Each
     * call made while no flow is running runs authorizeIfNeeded, which either re-broadcasts
     * existing tokens or opens the authorize activity again.
     */
    public static Request init(Context context, String clientId, Class authorizeClass, Class serviceLoginActivityClass, boolean broadcastEnabled,
                               boolean useChinaHost, String accessToken, String refreshToken) {
        if (instance == null) {
            new Request(clientId, context, authorizeClass, serviceLoginActivityClass, broadcastEnabled, useChinaHost, accessToken, refreshToken);
        }
        // The flag is set before the call, so repeated init calls during a flow do not open a
        // second authorize activity.
        if (!authorizing) {
            authorizing = true;
            instance.authorizeIfNeeded();
        }
        return instance;
    }

    public static Request getInstance() {
        return instance;
    }

    public boolean hasTokens() {
        return accessToken != null && refreshToken != null;
    }

    /**
     * Copies tokens held in FlipboardBroadcastReceiver's static fields into this instance. With no
     * service name it uses the default name, which saveTokens treats as unchanged when the tokens
     * match. The name is cleared before saving, so a later call does not reuse it. On logout,
     * observers get ACCOUNT_SYNC from saveTokens and then ACCOUNT_LOGOUT.
     */
    public void applyBroadcast() {
        if (broadcastEnabled && (FlipboardBroadcastReceiver.accessToken != null || FlipboardBroadcastReceiver.logout)) {
            String serviceName = null;

            // broadcast with service name
            if (FlipboardBroadcastReceiver.serviceName != null) {
                serviceName = FlipboardBroadcastReceiver.serviceName;
            } else {
                serviceName = "flipboard";
            }
            FlipboardBroadcastReceiver.clearServiceName();
            saveTokens(FlipboardBroadcastReceiver.accessToken, FlipboardBroadcastReceiver.refreshToken, serviceName);
            if (FlipboardBroadcastReceiver.logout) {
                Log.main.log("FDL: Received logout broadcast from the app, notify observers of fdl Request");
                notifyObservers(Message.ACCOUNT_LOGOUT, serviceName);
            }
        }
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Counts failed advertising-id lookups; the lookup is skipped once it reaches 3 or the params
     * are set.
     */
    int adIdFailures = 0;
    String advertisingParams;

    /**
     * Get a content/extract query
     * @throws FDLException if tokens are missing
     */
    public void requestContentExtract(FLSuccessListener successListener,
                                      FLErrorListener errorListener,
                                      String client,
                                      String url,
                                      long articleDate,
                                      boolean cacheOnly,
                                      boolean isTabletDevice,
                                      String version) throws FDLException {
        // Three paths: with a token, the request is sent at once; during authorization, it is
        // queued without a token; otherwise FDLException is thrown.
        FLJSONRequest req = null;
        if (accessToken != null) {
            String fullUrl = "";
            // articleDate and cacheOnly are sent only for a positive date; otherwise both are left
            // out.
            if (articleDate > 0) {
                fullUrl = buildAuthorizedUrl("content/extract",
                        "client", "eap-" + client,
                        "deviceType", FDLUtil.getDeviceType(isTabletDevice),
                        "screensize", FDLUtil.getScreenSize(appContext),
                        "url", url,
                        "articleDate", String.valueOf(articleDate),
                        "cacheOnly", cacheOnly,
                        "version", version);
            } else {
                fullUrl = buildAuthorizedUrl("content/extract",
                        "client", "eap-" + client,
                        "deviceType", FDLUtil.getDeviceType(isTabletDevice),
                        "screensize", FDLUtil.getScreenSize(appContext),
                        "version", version,
                        "url", url);
            }
            
            // The token is masked because the authorized URL carries it in the query.
            Log.main.log("Fdl request content/extract %s", hideAccessToken(fullUrl));
            req = new FLJSONRequest(Method.GET, fullUrl, successListener, errorListener);
            FDLVolley.getRequestQueue().add(req);
        } else if (authorizing) {
            String fullUrl = "";
            if (articleDate > 0) {
                // buildQueryUrl ends with "?", so this gives
                // "content/extract?&client=eap-x&...&flipmag=1"; exchangeCode later appends
                // "&access_token=T" to the end.
                fullUrl = buildQueryUrl("content/extract",
                        "client", "eap-" + client,
                        "deviceType", FDLUtil.getDeviceType(isTabletDevice),
                        "screensize", FDLUtil.getScreenSize(appContext),
                        "url", url,
                        "articleDate", String.valueOf(articleDate),
                        "cacheOnly", cacheOnly,
                        "version", version);
            } else {
                fullUrl = buildQueryUrl("content/extract",
                        "client", "eap-" + client,
                        "deviceType", FDLUtil.getDeviceType(isTabletDevice),
                        "screensize", FDLUtil.getScreenSize(appContext),
                        "version", version,
                        "url", url);
            }
            
            req = new FLJSONRequest(Method.GET, fullUrl, successListener, errorListener);
            pendingRequests.add(req);
            // Logs the article URL only, since the request URL has no token yet.
            Log.main.log("Fdl request not send now because token is not ready. Queued to send later when token is ready. content/extract %s", url);
        } else {
            throw new FDLException("no accessToken has been received");
        }
    }

    /**
     * Requests an authorization_code if no token is saved, otherwise finishes without authorizing
     */
    private void authorizeIfNeeded() {
        // With a stored pair no activity opens; the flag is cleared so a later init can check
        // again.
        if (hasTokens()) {
            if (broadcastEnabled) {
                FDLUtil.sendTokenBroadcast(appContext, accessToken, null);
            }
            authorizing = false;
            return; // already have tokens
        }
        // The success listener receives the JSON built in requestAuthorization, holding either
        // "code" or, failing that, an error.
        requestAuthorization(new FLSuccessListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (jsonObject.has("code")) {
                        exchangeCode(jsonObject.getString("code"));
                    } else if (jsonObject.has("error")) {
                        authorizing = false;
                        notifyObservers(Message.ERROR, Format.format("Error: '%s' while authorizing clientId '%s'", jsonObject.getString("error"), clientId));
                    } else {
                        authorizing = false;
                        notifyObservers(Message.ERROR, Format.format("Error: 'unknown' while authorizing clientId '%s'", clientId));
                    }
                } catch (JSONException e) {
                    authorizing = false;
                    notifyObservers(Message.ERROR, Format.format("Invalid response from server while requesting authorization on clientId '%s': %s", clientId, e.getMessage()));
                }
            }
        }, new FLErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                authorizing = false;
                notifyObservers(Message.ERROR, Format.format("Could not authorize client with id '%s': %s", clientId, volleyError.getMessage()));
            }
        });

        // authorize timeout
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // only report a timeout while still authorizing
                if (authorizing) {
                    notifyObservers(Message.ERROR, Format.format("Request token authorize timeout, please try again"));
                    authorizing = false;
                }
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. After 20000 ms the runnable reports ERROR only if no result has cleared the
        // flag; it does not close the activity.
        new Handler().postDelayed(timeoutRunnable, 20000);
    }

    /** Exchange code for access + refresh tokens */
    void exchangeCode(String code) {
        // The flag is cleared on every outcome. If the JSON lacks a token, ERROR is sent and
        // queued requests stay in pendingRequests.
        exchangeCodeForToken(code,
        new FLSuccessListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                authorizing = false;
                try {
                    String accessToken = jsonObject.getString("access_token");
                    String refreshToken = jsonObject.getString("refresh_token");
                    saveTokens(accessToken, refreshToken, null); // save to prefs, notify observers
                    // send the requests queued while waiting for the token
                    for (FLJSONRequest r : pendingRequests) {
                        // Appending "&access_token=" is valid because every queued URL already has
                        // a query string from buildQueryUrl.
                        FLJSONRequest requestWithToken = new FLJSONRequest(r.getMethod(), r.getUrl() + Format.format("&access_token=%s", accessToken), r.getListener(), r.getErrorListener());
                        FDLVolley.getRequestQueue().add(requestWithToken);
                        Log.main.log("Re-send pending request when token ready: %s", hideAccessToken(requestWithToken.getUrl()));
                    }
                    // Cleared only after the loop, so the list is not modified while it is
                    // iterated.
                    pendingRequests.clear();
                    notifyObservers(Message.READY, null);
                } catch (JSONException e) {
                    notifyObservers(Message.ERROR, Format.format("Invalid response from server: %s", e.getMessage()));
                }
            }
        }, new FLErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                authorizing = false;
                notifyObservers(Message.ERROR, Format.format("Could not retreive token from server: %s", volleyError.getMessage()));
            }
        });
    }

    /** Step 1: begin the authorization flow by requesting an authorization_code with a random 'state' value */
    private void requestAuthorization(final FLSuccessListener successListener, final FLErrorListener errorListener) {
        // 32 random bytes become 43 URL-safe Base64 characters, since padding and line wraps are
        // disabled.
        byte[] stateBytes = new byte[32];
        random.nextBytes(stateBytes);
        final String state = Base64.encodeToString(stateBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        // listen for the result of the authorization (code)
        AuthorizationClient.getInstance().addObserver(new Observer() {
            @Override
            public void notify(Object sender, Object msg, Object argument) {
                AuthorizationClient client = (AuthorizationClient) sender;
                AuthorizationClient.AuthorizeMessage message = (AuthorizationClient.AuthorizeMessage) msg;
                AuthorizationClient.Response response = (AuthorizationClient.Response) argument;

                switch (message) {
                    case SUCCESS: {
                        // A code is accepted only when the returned state equals the one generated
                        // for this attempt; otherwise the error listener receives a mismatch.
                        if (state != null && state.equals(response.state)) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("code", response.code);
                                successListener.onResponse(json);
                            } catch (JSONException e) {
                                response.error = "invalid response";
                                errorListener.onErrorResponse(new VolleyError(response.error));
                            }
                        } else {
                            response.error = "invalid state, state does not match";
                            errorListener.onErrorResponse(new VolleyError(response.error));
                        }
                    } break;
                    case ERROR: {
                        errorListener.onErrorResponse(new VolleyError(response.error));
                    } break;
                    default:
                        break;
                }
                // unsubscribe from the AuthorizationClient once a message has been received
                client.removeObserver(this);
            }
        });

        // With requireQueryParameters false the first pair gets "?":
        // "oauth/authorize?response_type=code&client_id=...&redirect_uri=...&state=...&flipmag=1".
        String url = buildApiUrl("oauth/authorize",
                "response_type","code",
                "client_id", clientId,
                "redirect_uri", authorizeRedirectUri,
                "state", state
        );
        Intent intent = new Intent(appContext, authorizeActivityClass);
        intent.putExtra("com.flipboard.fdl.URL", FDLVolley.rewrite(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /** Step 2: exchange authorization_code for access + refresh tokens
     * Request: {@link FLJSONRequest}
     * Response: JSON
     */
    private void exchangeCodeForToken(String code, final FLSuccessListener successListener, final FLErrorListener errorListener) {
        // Sent as POST parameters. The redirect_uri must equal the one used in the authorize URL.
        Map<String,String> params = new HashMap<String,String>();
        params.put("grant_type","authorization_code");
        params.put("client_id", clientId);
        params.put("code", code);
        params.put("redirect_uri", authorizeRedirectUri);

        // buildApiPath passes no params, so appendParams leaves joinWith as "?" and the URL
        // becomes "oauth/token?flipmag=1".
        FLJSONRequest jsonRequest = new FLJSONRequest(Method.POST, buildApiPath("oauth/token"), params,
                successListener, errorListener);

        FDLVolley.getRequestQueue().add(jsonRequest);
    }

    /**
     * Refresh our access token using the refresh token
     */
    protected void refreshAccessToken(final FLJSONRequest originalRequest) {

        final FLSuccessListener successListener = new FLSuccessListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    String accessToken = jsonObject.getString("access_token");
                    String refreshToken = jsonObject.getString("refresh_token");
                    saveTokens(accessToken, refreshToken, null); // save to prefs, notify observers

                    // resend original request with new access token
                    FLJSONRequest request = new FLJSONRequest(
                            originalRequest.getMethod(),
                            replaceAccessToken(originalRequest.getUrl(), accessToken),
                            originalRequest.getParams(),
                            originalRequest.getListener(),
                            originalRequest.getErrorListener());

                    request.setRetryCount(originalRequest.getRetryCount());
                    FDLVolley.getRequestQueue().add(request);
                } catch (JSONException e) {
                    // send error
                    originalRequest.deliverError(new VolleyError(e));
                } catch (AuthFailureError e) {
                    originalRequest.deliverError(e);
                }
            }
        };
        FLErrorListener errorListener = new FLErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // refresh token has been expired or revoked
                if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 403) {
                    // remove the saved tokens to force authorizing next time
                    prefs.edit().putString("com.flipboard.fdl.ACCESS_TOKEN", null).putString("com.flipboard.fdl.PREF_REFRESH_TOKEN", null).apply();
                    accessToken = refreshToken = null;
                }
                originalRequest.deliverError(volleyError);
            }
        };

        Map<String,String> params = new HashMap<String,String>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);

        FLJSONRequest jsonRequest = new FLJSONRequest(Method.POST, buildApiPath("oauth/token"), params,
                successListener, errorListener);

        FDLVolley.getRequestQueue().add(jsonRequest);

    }

    /**
     * Builds flipboard request for ad provider content
     */
    public void queryAd(FLSuccessListener successListener, FLErrorListener errorListener,
                        boolean authorized, boolean refresh, int pageIndex, String impressionValue,
                        String impressionEvent, long impressionTimestamp, int pagesSinceLastAd,
                        String tocType, String label, String partnerID) {
        // A count of zero or less stays null, so appendParams leaves pages_since_last_ad out.
        String pagesSinceLastAdString = null;
        if (pagesSinceLastAd > 0) {
            pagesSinceLastAdString = String.valueOf(pagesSinceLastAd);
        }
        String url = null;
        // The impression fields are added when at least one is present; a null one is still
        // dropped by appendParams, but impressionTimestamp is a long and always appears in this
        // branch.
        if (impressionValue == null && impressionEvent == null) {
            url = buildAdUrl("query",
                    authorized,
                    "feed_id", tocType,
                    "pages_since_last_ad", pagesSinceLastAdString,
                    "content_category", label,
                    "partner_id", partnerID,
                    "page_index", pageIndex,
                    "screensize", FDLUtil.getScreenSize(appContext)
            );
        } else {
            url = buildAdUrl("query",
                    authorized,
                    "feed_id", tocType,
                    "pages_since_last_ad", pagesSinceLastAdString,
                    "impression_value", impressionValue,
                    "impression_event", impressionEvent,
                    "impression_timestamp", impressionTimestamp,
                    "content_category", label,
                    "partner_id", partnerID,
                    "page_index", pageIndex,
                    "screensize", FDLUtil.getScreenSize(appContext)
            );
        }
        // Appended after "flipmag=1"; the query already exists, so '&' is correct.
        if (refresh)
            url += "&refresh=true";
        Log.main.log("Fdl request ad/query %s", hideAccessToken(url));
        // getHeaders is overridden to return only a User-Agent taken from the http.agent system
        // property.
        FDLVolley.getRequestQueue().add(new FLJSONRequest(Method.GET, url, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", System.getProperty("http.agent"));
                return params;
            }
        });
    }

    public void sendImpression(FLSuccessListener successListener, FLErrorListener errorListener,
                               boolean authorized,
                               String impressionValue, String impressionEvent, long impressionTimestamp) {
        // An ad URL built through buildAdUrl, so it carries the device, user and advertising
        // fields ahead of the impression fields.
        String url = buildAdUrl("impression",
                authorized,
                "impression_value", impressionValue,
                "impression_event", impressionEvent,
                "impression_timestamp", impressionTimestamp
        );
        Log.main.log("Fdl request ad/impression %s", hideAccessToken(url));
        FDLVolley.getRequestQueue().add(new FLJSONRequest(Method.GET, url, successListener, errorListener));
    }

    public void sendMetric(FLSuccessListener successListener, FLErrorListener errorListener,
                           boolean authorized,
                           String metricValue, long metricTimestamp, long metricDuration) {
        String url;

        // metric_duration is sent only when positive.
        if (metricDuration > 0) {
            url = buildAdUrl("metric",
                    authorized,
                    "metric_value", metricValue,
                    "metric_duration", metricDuration,
                    "metric_timestamp", metricTimestamp
            );
        } else {
            url = buildAdUrl("metric",
                    authorized,
                    "metric_value", metricValue,
                    "metric_timestamp", metricTimestamp
            );
        }
        Log.main.log("Fdl request ad/metric %s", hideAccessToken(url));
        FDLVolley.getRequestQueue().add(new FLJSONRequest(Method.GET, url, successListener, errorListener));
    }

    public void sendClick(FLSuccessListener successListener, FLErrorListener errorListener,
                          boolean authorized,
                          String clickValue, long clickTimestamp) {
        String url;

        // Same fixed ad query head as the other ad calls, followed by the click value and
        // timestamp.
        url = buildAdUrl("click",
                authorized,
                "click_value", clickValue,
                "click_timestamp", clickTimestamp
        );
        Log.main.log("Fdl request ad/click %s", hideAccessToken(url));
        FDLVolley.getRequestQueue().add(new FLJSONRequest(Method.GET, url, successListener, errorListener));
    }

    /** Fetch the results of a custom api url (not fdl request format for advertising) */
    public void fetchUrl(FLSuccessListener successListener, FLErrorListener errorListener, String url) {
        // The URL is used as given, with no token and no flipmag parameter added.
        FLJSONRequest jsonObjectRequest = new FLJSONRequest(Method.GET, url, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // add the UA header by default
                params.put("User-Agent", System.getProperty("http.agent"));
                return params;
            }
        };
        FDLVolley.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * A late observer still learns that a token exists: it is told READY directly, and only that
     * observer receives it.
     */
    @Override
    public synchronized void addObserver(Observer<Request, Message, Object> observer) {
        super.addObserver(observer);
        if (accessToken != null) { // already have access token
            observer.notify(this, Message.READY, null);
        }
    }

    /**
     * Writes and notifies only on a change: a service name other than the default, a null token,
     * or a token that differs from the held one. For example, the same pair saved again with a
     * null service name does nothing. Putting null into SharedPreferences removes the key.
     */
    void saveTokens(String accessToken, String refreshToken, String serviceName) {

        if ((serviceName != null && !serviceName.equals("flipboard")) ||
                accessToken == null || !accessToken.equals(this.accessToken) ||
                refreshToken == null || !refreshToken.equals(this.refreshToken)) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            prefs.edit().putString("com.flipboard.fdl.ACCESS_TOKEN", accessToken).
                    putString("com.flipboard.fdl.PREF_REFRESH_TOKEN", refreshToken).
                    apply();
            // notify observers for flipboard SYNC
            notifyObservers(Message.ACCOUNT_SYNC, serviceName);

            if (broadcastEnabled) {
                Log.main.log("FDL: saved service changed and token, then firebroadcast [service: %s] [accessToken: %s] [refreshToken: %s]",
                        serviceName, Log.mask(6, accessToken), Log.mask(6, refreshToken));
                FDLUtil.sendTokenBroadcast(appContext, accessToken, null);
            }
        }
    }

    /** Create url for an api path without params (ie. https://api.flipboard.com/oauth/endpoint) */
    private String buildApiPath(String path) {
        // Token-free URL with no params: the result is "<path>?flipmag=1".
        return buildApiUrl(path);
    }

    /** Create url with params (ie. https://api.flipboard.com/oauth/endpoint?param1=value1 */
    private String buildApiUrl(String path, Object... params) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(useChinaHost ? "https://api.flipboard.cn" : "https://api.flipboard.com").append("/").append(path);
        return appendParams(sb, false, params);
    }

    /** Builds url with accessToken query string parameters appended */
    private String buildAuthorizedUrl(String path, Object... params) throws FDLException {
        if (accessToken == null) {
            throw new FDLException("no accessToken has been received");
        }
        StringBuilder sb = new StringBuilder(128);
        sb.append(useChinaHost ? "https://api.flipboard.cn" : "https://api.flipboard.com").append("/").append(path);
        sb.append(Format.format("?access_token=%s", accessToken));
        return appendParams(sb, true, params);
    }

    /**
     * The trailing "?" followed by appendParams' "&" yields "?&first=...", and exchangeCode later
     * adds the token at the end.
     */
    private String buildQueryUrl(String path, Object... params) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(useChinaHost ? "https://api.flipboard.cn" : "https://api.flipboard.com").append("/").append(path).append("?");
        return appendParams(sb, true, params);
    }

    /**
     * Every ad URL starts with the same fixed query head. user_id is the current access token
     * inserted without URL encoding, and the advertising fragment is added when present. The
     * caller's pairs are joined with '&'.
     */
    public String buildAdUrl(String path, boolean authorized, Object... params) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(useChinaHost ? "https://ad.flipboard.cn" : adBaseUrl).append("/").append(path);
        sb.append(Format.format("?device=%s&user_id=%s&user_id_type=%s&model=%s&ver=%s",
                FDLUtil.urlEncode(FDLUtil.getDevice(authorized)),
                this.accessToken,
                FDLUtil.getUserIdTypePrefix() + "_access_token",
                FDLUtil.urlEncode(FDLUtil.getModel()),
                "0.73"));
        if (this.advertisingParams != null) {
            sb.append(advertisingParams);
        }
        return appendParams(sb, true, params);
    }

    /**
     * params are key/value pairs and must have even length, or params[i++] throws
     * ArrayIndexOutOfBoundsException. Null values are skipped; arrays and Lists repeat the key
     * once per element. Values are URL-encoded, keys are not, and "flipmag=1" always ends the URL.
     * Example: false, ("a","1","b",null) gives "path?a=1&flipmag=1".
     */
    private String appendParams(StringBuilder content, boolean requireQueryParameters, Object... params) {
        String joinWith = (requireQueryParameters ? "&" : "?");
        boolean more = false;
        for (int i = 0; i < params.length;) {
            Object key = params[i++];
            Object value = params[i++];
            if (value != null) {
                if (value instanceof Object[]) {
                    for (Object v : (Object[])value) {
                        content.append(joinWith).append(key).append('=').append(FDLUtil.urlEncode(v.toString()));
                    }
                } else if (value instanceof List) {
                    for (Object v : (List)value) {
                        content.append(joinWith).append(key).append('=').append(FDLUtil.urlEncode(v.toString()));
                    }
                } else {
                    content.append(joinWith).append(key).append('=').append(FDLUtil.urlEncode(value.toString()));
                }
            }
            // After the first pair, even a skipped one, every later separator is '&'.
            if (!more) {
                joinWith = "&"; more = true;
            }
        }
        content.append(joinWith);
        content.append("flipmag=1");
        return content.toString();
    }


    /**
     * Replaces the value after the first "access_token=", which runs up to the next '&' or the end
     * of the URL; returns null when the parameter is absent. Example: "x?access_token=OLD&a=1"
     * with NEW gives "x?access_token=NEW&a=1".
     */
    String replaceAccessToken(String url, String newToken) {
        int paramStart = url.indexOf("access_token=");
        int paramEnd = url.indexOf("&", paramStart) >= 0 ? url.indexOf("&", paramStart) : url.length();

        if (paramStart >= 0 && paramEnd > paramStart) {
            return url.substring(0, paramStart + "access_token=".length()) + newToken + url.substring(paramEnd);
        }
        else {
            return null;
        }
    }

    /** Hides the access token in urls written to the log */
    private String hideAccessToken(String url) {
        // Replaces each occurrence of the current token; URLs are returned unchanged when no token
        // is held.
        return accessToken != null ? url.replace(accessToken, "***") : url;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Named listener types used for every success callback in this class, each receiving the
     * parsed JSON response.
     */
    public static abstract class FLSuccessListener implements Response.Listener<JSONObject> {
    }

    /**
     * Named error listener type; each failure path here delivers a VolleyError or AuthFailureError
     * through it.
     */
    public static abstract class FLErrorListener implements Response.ErrorListener {
    }

}
