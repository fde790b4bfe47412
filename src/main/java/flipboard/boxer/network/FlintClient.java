/*
 * Lazily creates a singleton client that fetches ads through Retrofit and logs ad events reported
 * by an FdlClient. getInstance builds the client once: it derives an HTTP client from the shared
 * FleaClient one, adds an interceptor that appends a locale, and binds the Flint interface to it.
 * getAd and getSubsequentAd fill a query map and run it through an RxJava chain. That chain looks
 * up the advertising id, adds device and connection parameters, runs the query synchronously and
 * emits the response's ad. getFdlClient creates its FdlClient on first call and registers this
 * object as its observer, whose notify only logs outcomes.
 */
package flipboard.boxer.network;

import android.content.Context;
import android.net.NetworkInfo;
import android.util.ArrayMap;

import com.flipboard.util.FDLUtil;
import com.flipboard.util.Log;
import com.flipboard.util.Observer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import flipboard.boxer.BoxerApplication;
import flipboard.model.Ad;
import flipboard.boxer.model.FlintResponse;
import flipboard.eap.client.FdlClient;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Connectivity;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Func1;

public class FlintClient implements Observer<FdlClient, FdlClient.Message, JSONObject> {
    public static final com.flipboard.util.Log log = com.flipboard.util.Log.getLog("FlintClient");

    /**
     * Singleton slot; stays null until the first getInstance call.
     */
    public static FlintClient flintClient = null;

    private static final String FLINT_HOST = "https://ad.adserver.example";
    private static final String FLINT_HOST_BETA = "https://ad-beta.adserver.example";

    private FdlClient fdlClient;
    /**
     * Retrofit proxy for Flint, assigned once inside getInstance.
     */
    public Flint flint;

    /**
     * Synchronized so concurrent first calls build a single client; later calls return the stored
     * instance.
     */
    public static synchronized FlintClient getInstance() {
        if (flintClient == null) {
            flintClient = new FlintClient();

            // Derived through newBuilder, so the shared client's settings carry over while the
            // added interceptor applies only to this client.
            OkHttpClient.Builder httpClientBuilder = FleaClient.getInstance().httpClient.newBuilder();
            httpClientBuilder.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Every request gets a locale query parameter from the device locale, replaced
                    // by a fixed locale in debug builds.
                    String locale = AndroidUtil.getLocaleString();
                    if (BoxerApplication.isDebugging()) {
                        locale = "zh_CN";
                    }

                    HttpUrl url = chain.request().url().newBuilder().addQueryParameter("locale", locale).build();

                    return chain.proceed(chain.request().newBuilder().url(url).build());
                }
            });

            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.client(httpClientBuilder.build());
            retrofitBuilder.baseUrl(FLINT_HOST);
            retrofitBuilder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
            // Responses are parsed with the application's shared Gson instance, and calls can be
            // adapted to RxJava.
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(BoxerApplication.gson));

            flintClient.flint = retrofitBuilder.build().create(Flint.class);
        }

        return flintClient;
    }

    public FdlClient getFdlClient() {
        // Created on first call. With a cached access token the client also gets the debug flag
        // and the access and refresh tokens; otherwise it gets only the context and client id. The
        // observer is registered once, at creation.
        if (fdlClient == null) {
            boolean isDebugging = BoxerApplication.isDebugging();
            AccessToken accessToken = OAuthManager.getInstance().getCachedAccessToken();
            if (accessToken != null) {
                fdlClient = new FdlClient(BoxerApplication.instance.getApplicationContext(), "YOUR_FDL_CLIENT_ID", isDebugging, accessToken.access_token, accessToken.refresh_token);
            } else {
                fdlClient = new FdlClient(BoxerApplication.instance.getApplicationContext(), "YOUR_FDL_CLIENT_ID");
            }
            fdlClient.addObserver(this);
        }
        return fdlClient;
    }

    public Observable<Ad> getAd() {
        // Fresh request: refresh=true and no impression data.
        Map<String, String> queryMap = new ArrayMap<>();
        queryMap.put("refresh", "true");
        return getAd(queryMap);
    }

    public Observable<Ad> getSubsequentAd(String impressionValue, String impressionType, long impressionTimestamp) {
        // Follow-up request with refresh=false and the previous impression's value, event type and
        // timestamp, the last sent as a decimal string, e.g. 1234 becomes "1234".
        Map<String, String> queryMap = new ArrayMap<>();
        queryMap.put("refresh", "false");
        queryMap.put("impression_value", impressionValue);
        queryMap.put("impression_event", impressionType);
        queryMap.put("impression_timestamp", Long.toString(impressionTimestamp));
        return getAd(queryMap);
    }

    private Observable<Ad> getAd(final Map<String, String> map) {
        // The maps run only on subscription, on the subscriber's thread. Both the advertising id
        // lookup and the query block, so callers need a background scheduler.
        return Observable.just(BoxerApplication.instance)
                .map(new Func1<Context, AdvertisingIdClient.Info>() {
                    @Override
                    public AdvertisingIdClient.Info call(Context context) {
                        AdvertisingIdClient.Info adInfo = null;
                        // Any of the three lookup failures is printed and yields null, so the
                        // query still goes ahead without an advertising id.
                        try {
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        }
                        return adInfo;
                    }
                })
                .map(new Func1<AdvertisingIdClient.Info, FlintResponse>() {
                    @Override
                    public FlintResponse call(AdvertisingIdClient.Info adInfo) {
                        // Connection type is wifi, mobile or none; the subtype is the mobile
                        // network subtype, else 0.
                        NetworkInfo info = Connectivity.getNetworkInfo(BoxerApplication.instance);
                        String connectionType;
                        if (Connectivity.isWifi(info)) {
                            connectionType = "wifi";
                        } else if (Connectivity.isMobile(info)) {
                            connectionType = "mobile";
                        } else {
                            connectionType = "none";
                        }
                        int connectionSubtype = 0;
                        if ("mobile".equals(connectionType)) {
                            connectionSubtype = info.getSubtype();
                        }

                        // The captured map is filled here, at subscription time; put overwrites,
                        // so subscribing again resends the same keys.
                        map.put("device", FDLUtil.getDevice(OAuthManager.getInstance().getCachedAccessToken() != null));
                        map.put("user_id", String.valueOf(BoxerUsageManager.getInstance().getUserId()));
                        map.put("model", FDLUtil.getModel());
                        map.put("ver", "0.73");
                        map.put("feed_id", "flipboard/briefing");
                        map.put("connection_type", connectionType);
                        map.put("connection_subtype", String.valueOf(connectionSubtype));
                        map.put("app_version", BoxerUsageManager.getInstance().getVersion());
                        map.put("user_id_type", "flipboard_briefing_access_token");

                        // Without ad info, guid is null, which Retrofit leaves out of the query,
                        // and limit_ad_tracking is false.
                        String guid = adInfo != null ? adInfo.getId() : null;
                        boolean limitAdTracking = adInfo != null && adInfo.isLimitAdTrackingEnabled() ? true : false;


                        try {
                            // Synchronous call; an IOException is rethrown unchecked so RxJava
                            // delivers it to onError.
                            return flint.query(guid, limitAdTracking, map).execute().body();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                })
                .map(new Func1<FlintResponse, Ad>() {
                    @Override
                    public Ad call(FlintResponse flintResponse) {
                        // Only the ad is emitted; the rest of the response is dropped.
                        return flintResponse.ad;
                    }
                });
    }

    @Override
    public void notify(FdlClient from, FdlClient.Message msg, JSONObject arg) {
        // Only logs: success at info and failure at warning, for queries, click reports and
        // impressions; any other message is ignored.
        switch (msg) {
            case ADS_QUERY_SUCCESS:
                log.info("Ad QUERY SUCCESS %s", "--------");
                break;
            case ADS_QUERY_ERROR:
                log.warning("Ad QUERY FAIL %s", "--------");
                break;
            case ADS_REPORT_CLICK_SUCCESS:
                log.info("Ad CLICK SUCCESS %s", "--------");
                break;
            case ADS_REPORT_CLICK_ERROR:
                log.warning("Ad CLICK FAIL %s", "--------");
                break;
            case ADS_IMPRESSION_SUCCESS:
                log.info("Ad IMPRESSION SUCCESS %s", "--------");
                break;
            case ADS_IMPRESSION_ERROR:
                log.warning("Ad IMPRESSION FAIL %s", "--------");
                break;
        }
    }
}
