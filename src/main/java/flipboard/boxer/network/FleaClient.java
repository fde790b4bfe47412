package flipboard.boxer.network;

import io.reactivex.rxjava3.functions.Function;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.json.JsonHelper;
import ads.UserAgentKt;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.model.FeedResponse;
import flipboard.boxer.model.LocaleResponse;
import flipboard.boxer.model.PublisherResponse;
import flipboard.boxer.model.SportsResponse;
import flipboard.boxer.model.TopicsResponse;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.service.FlipboardManager;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Singleton Retrofit wrapper; each public call first gets an access token from OAuthManager.
 */
public class FleaClient {
    public static final String FLEA_CLIENT_ID = "YOUR_FLEA_CLIENT_ID";
    public static final String CALLBACK_URL = "oauth://callback.example";
    public final Flea flea;
    private static FleaClient instance;
    /**
     * Base client with only the user-agent headers; getAuthCode builds on it, so it skips the
     * locale parameters and the 403 handling added per instance.
     */
    static final OkHttpClient httpClient;

    static {
        // Runs on first use of the class, so FlipboardManager must already be initialised by then.
        OkHttpClient.Builder builder = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newBuilder();
        builder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // The system's user agent followed by the app's name and version.
                String systemAgent = System.getProperty("http.agent");
                String userAgent = systemAgent != null ? UserAgentKt.formatFlipboardAndroidUserAgent(systemAgent) : null;
                // With no user agent the request goes out without either header rather than with
                // an empty one.
                if (userAgent != null) {
                    builder.addHeader("User-Agent", userAgent);
                    builder.addHeader("X-Flipboard-User-Agent", userAgent);
                }
                return chain.proceed(builder.build());
            }
        });
        httpClient = builder.build();
    }


    private FleaClient() {
        OkHttpClient.Builder builder = httpClient.newBuilder();

        // Locale is read on every request, so a locale change applies without rebuilding the
        // client; the parameters are appended even if the URL already has them.
        builder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                String locale = BoxerApplication.getInstance().getLocaleManager().getCurrentLocale();
                HttpUrl.Builder httpUrl = chain.request().url().newBuilder();
                httpUrl.addQueryParameter("locale", locale);
                httpUrl.addQueryParameter("version", "3.4.4");
                httpUrl.addQueryParameter("flipmag", "1");
                httpUrl.addQueryParameter("app", "briefingplus");
                HttpUrl url = httpUrl.build();
                Request request = chain.request().newBuilder().url(url).build();
                return chain.proceed(request);
            }
        });

        // A 403 drops the cached token so the next getAccessToken starts over; the response itself
        // still goes back to the caller unchanged.
        builder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                int code = response.code();
                if (code == 403) {
                    OAuthManager.getInstance().flushToken();
                }
                return response;
            }
        });

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.addCallAdapterFactory(RxJava3CallAdapterFactory.create());
        retrofitBuilder.client(builder.build());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(JsonHelper.gson()));
        // The base URL is fixed here; only clearInstance followed by getInstance picks up a
        // different one.
        retrofitBuilder.baseUrl(FleaHelper.getBaseUrl());
        this.flea = retrofitBuilder.build().create(Flea.class);
    }

    /**
     * The next getInstance builds a fresh client; code still holding the old instance keeps using
     * it.
     */
    static synchronized public void clearInstance() {
        instance = null;
    }

    /** The briefing API's base URL when the internal settings give none. */
    public static String getAPIServeBaseUrlDefault() {
        return FleaHelper.getDefaultBaseUrl();
    }

    static synchronized public FleaClient getInstance() {
        if (instance == null) {
            instance = new FleaClient();
        }

        return instance;
    }

    /**
     * Registering sends the current locale, while unregistering sends only the id; both subscribe
     * on the io scheduler.
     */
    private Observable<Object> notifyFleaForGcmWithAccessToken(
            String accessToken,
            String gcmRegistrationId,
            boolean register
    ) {
        if (register) {
            return flea.registerGcmToken(
                    accessToken,
                    gcmRegistrationId,
                    BoxerApplication.getInstance().getLocaleManager().getCurrentLocale()
            ).subscribeOn(Schedulers.io());
        } else {
            return flea.unregisterGcmToken(accessToken, gcmRegistrationId).subscribeOn(Schedulers.io());
        }
    }

    /**
     * The tablet flag becomes fulltext=1, otherwise 0; the endcard count is always null, so it is
     * left out of the URL.
     */
    public Observable<List<FeedItem>> getFeedInFlipboardFormat(int countPerTopic, List<String> topics, String topicOrder, List<String> subtopics) {
        return OAuthManager.getInstance().getAccessToken()
                .flatMap(new Function<String, Observable<FeedItemStream>>() {
                    @Override
                    public Observable<FeedItemStream> apply(String accessToken) {
                        return FleaClient.this.flea.feedInFlipboardFormat(
                                accessToken,
                                countPerTopic,
                                topics,
                                topicOrder,
                                subtopics,
                                null,
                                BoxerApplication.getInstance().isTablet() ? 1 : 0
                        );
                    }
                })
                .map(new Function<FeedItemStream, List<FeedItem>>() {
                    @Override
                    public List<FeedItem> apply(FeedItemStream response) {
                        // RxJava's map turns a null stream into a NullPointerException error.
                        return response.getStream();
                    }
                });
    }

    public Observable<LocaleResponse> getLocales() {
        return OAuthManager.getInstance().getAccessToken()
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<LocaleResponse>>() {
                    @Override
                    public Observable<LocaleResponse> apply(String token) {
                        return FleaClient.this.flea.getLocales(token);
                    }
                });
    }

    public Observable<Object> notifyFleaForGcm(
            String gcmRegistrationId,
            boolean register
    ) {
        return OAuthManager.getInstance().getAccessToken()
                .flatMap(new Function<String, Observable<?>>() {
                    @Override
                    public Observable<?> apply(String accessToken) {
                        return FleaClient.this.notifyFleaForGcmWithAccessToken(accessToken, gcmRegistrationId, register);
                    }
                });
    }

    /** A feed fetch's result: the briefing feed and the sports scores that came with it (none from this server). */
    public static class FeedData {
        public FeedResponse feedResponse;
        public SportsResponse sportsResponse;
    }

    private static String accessToken() {
        return OAuthManager.getInstance().getAccessToken().blockingFirst();
    }

    /** The briefing's topics and their subtopics (older clients: RxJava 1). */
    public rx.Observable<TopicsResponse> updateTopics() {
        return rx.Observable.fromCallable(() -> flea.topics(accessToken()).execute().body());
    }

    /** The briefing feed of the topics and subtopics, on io; ends in an error unless the feed is valid. */
    public rx.Observable<FeedData> loadAndValidateFeed(List<String> topics, List<String> subtopics) {
        return rx.Observable.fromCallable(() -> {
            FeedResponse feed = flea.briefingFeed(accessToken(), topics, subtopics).execute().body();
            if (feed == null || !feed.isValid()) {
                throw new IOException("invalid briefing feed");
            }
            FeedData data = new FeedData();
            data.feedResponse = feed;
            return data;
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /** A publisher's latest items. */
    public rx.Observable<PublisherResponse> doLoadPublisherItems(String accessToken, String feed) {
        return rx.Observable.fromCallable(() -> flea.publisherItems(accessToken, feed).execute().body());
    }
}
