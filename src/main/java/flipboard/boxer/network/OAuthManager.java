/*
 * Hands out OAuth access tokens for the briefing server, keeping the current token in the app's
 * disk cache under "access_token". An unexpired token is emitted at once. An expired one is
 * refreshed, and with none stored, an authorization code is read from the authorize redirect and
 * exchanged for a token. Subscribers that arrive while a request is in flight are queued in
 * oAuthCallbacks, so only one network request runs, and tokenCallback completes or fails every
 * queued emitter together. All access to the queue synchronizes on the OAuthManager instance.
 */
package flipboard.boxer.network;

import app.notify.FcmRegistrar;
import app.notify2.BriefingNotifier;

import android.net.Uri;
import android.text.TextUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import flipboard.boxer.BoxerApplication;
import flipboard.service.FlipboardManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cache.DiskCache;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class OAuthManager {
    private static OAuthManager oAuthManager;
    static final int HTTP_STATUS_UNAUTHORIZED = 401;

    /**
     * Emitters waiting on the token request in flight; it is non-empty exactly while a request
     * started by getAccessToken is pending.
     */
    private List<ObservableEmitter<String>> oAuthCallbacks = new ArrayList<>();
    DiskCache persister;

    private OAuthManager() {
        this.persister = BoxerApplication.getInstance().getCache();
    }

    static synchronized public OAuthManager getInstance() {
        if (oAuthManager == null) {
            oAuthManager = new OAuthManager();
        }
        return oAuthManager;
    }

    /**
     * Called on a 401 from the token endpoint and by FleaClient on any 403, so the next
     * getAccessToken falls through to the authorization-code path.
     */
    public void flushToken() {
        persister.remove("access_token");
    }

    public Observable<String> getAccessToken() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                synchronized (OAuthManager.this) {
                    Flea flea = FleaClient.getInstance().flea;
                    AccessToken refreshToken = OAuthManager.this.persister.get("access_token", AccessToken.class);
                    // True when no emitter is queued, which means no token request is in flight,
                    // so this subscriber must start one.
                    boolean isWaitingForCallback = OAuthManager.this.oAuthCallbacks.isEmpty();
                    if (refreshToken != null) {
                        // expiresAt is in milliseconds; a token saved with expires_in 3600 at time
                        // T is served until T + 3,600,000. A stored token with expiresAt left at 0
                        // always takes the refresh path.
                        if (System.currentTimeMillis() < refreshToken.expiresAt) {
                            emitter.onNext(refreshToken.access_token);
                            emitter.onComplete();
                            return;
                        }
                        // Queued before the refresh starts, so the callback, which drains this
                        // list, also completes this emitter.
                        oAuthCallbacks.add(emitter);
                        if (isWaitingForCallback) {
                            flea.refreshToken("refresh_token", refreshToken.refresh_token)
                                    .enqueue(tokenCallback(false));
                            return;
                        }
                        // Another subscriber's request is already in flight; this emitter simply
                        // waits in the queue for its result.
                        return;
                    }

                    // Fetch new token from Flea
                    oAuthCallbacks.add(emitter);
                    if (isWaitingForCallback) {
                        // A blocking HTTP call made while holding the lock, so other subscribers
                        // wait here until the code has been fetched.
                        String authCode = OAuthManager.this.getAuthCode();
                        if (authCode != null) {
                            flea.token(FleaClient.FLEA_CLIENT_ID, FleaClient.CALLBACK_URL, "authorization_code", authCode, FlipboardManager.getInstance().getUdid())
                                    .enqueue(tokenCallback(true));
                            return;
                        }

                        RuntimeException e = new RuntimeException("Error fetching Oauth code");
                        // Without a code there is nothing to exchange, so every queued emitter
                        // fails and the queue is emptied for the next attempt.
                        for (ObservableEmitter<String> callback : oAuthCallbacks) {
                            callback.onError(e);
                        }
                        oAuthCallbacks.clear();
                    }
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Requests the authorize URL with redirects turned off and reads the code query parameter from
     * the Location header of the redirect. Trailing slashes are stripped from the base URL so the
     * path does not begin with "//". Any exception, or a reply with no Location header, yields
     * null.
     */
    String getAuthCode() {
        try {
            URL url = new URL(String.format("%s/oauth/authorize?client_id=%s&redirect_uri=%s&response_type=code", FleaHelper.getBaseUrl().replaceAll("/+$", ""), FleaClient.FLEA_CLIENT_ID, URLEncoder.encode(FleaClient.CALLBACK_URL, "utf-8")));
            Request request = new Request.Builder().url(url).build();
            // Touching FleaClient.httpClient runs FleaClient's static setup if it has not run yet.
            OkHttpClient.Builder clientBuilder = FleaClient.httpClient.newBuilder();
            clientBuilder.followRedirects(false);
            OkHttpClient client = clientBuilder.build();
            okhttp3.Response directToCode = client.newCall(request).execute();
            String redirectUrl = directToCode.header("Location");
            directToCode.close();
            if (redirectUrl != null) {
                Uri uri = Uri.parse(redirectUrl);
                return uri.getQueryParameter("code");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public AccessToken getCachedAccessToken() {
        return persister.get("access_token", AccessToken.class);
    }

    /**
     * Stores the token as given; expiresAt is not computed here, so a caller that leaves it at 0
     * makes the next getAccessToken refresh at once.
     */
    public void saveAccessToken(AccessToken accessToken) {
        persister.put("access_token", accessToken);
    }

    /**
     * The flag is true only for the authorization-code exchange, which also registers the push
     * token with the server once the new token is stored.
     */
    Callback<AccessToken> tokenCallback(final boolean isNewRefreshTokenCallback) {
        return new Callback<AccessToken>() {
            // Fails and clears the queue under the same lock that getAccessToken uses, so a
            // subscriber cannot be queued between the notification and the clear.
            private void notifyFailure(Throwable e) {
                synchronized (OAuthManager.this) {
                    for (ObservableEmitter<String> callback : oAuthCallbacks) {
                        callback.onError(e);
                    }
                    oAuthCallbacks.clear();
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                notifyFailure(t);
            }

            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                int responseCode = response.code();
                AccessToken token = response.body();

                if (token != null && !TextUtils.isEmpty(token.access_token)) {
                    // expires_in is in seconds, so an expires_in of 3600 received at time T gives
                    // expiresAt = T + 3,600,000 ms.
                    token.expiresAt = (token.expires_in * 1000L) + System.currentTimeMillis();
                    // Stored before any emitter is notified, so a subscriber arriving right after
                    // finds a valid cached token.
                    persister.put("access_token", token);
                    if (isNewRefreshTokenCallback) {
                        FcmRegistrar.fetchFcmToken(fcmToken -> {
                            // If no push token is available, the push registration is skipped.
                            if (fcmToken != null) {
                                BriefingNotifier.registerWithFlea(
                                        FlipboardManager.getInstance().getCurrentUser(),
                                        fcmToken
                                );
                            }
                            return null;
                        });
                    }
                    synchronized (OAuthManager.this) {
                        // Every subscriber queued while the request was in flight receives the
                        // same token and completes.
                        for (ObservableEmitter<String> callback : oAuthCallbacks) {
                            callback.onNext(token.access_token);
                            callback.onComplete();
                        }
                        oAuthCallbacks.clear();
                    }
                    return;
                }

                // Only a 401 discards the stored token; other failures keep it, so the next call
                // retries the refresh with the same refresh token.
                if (responseCode == HTTP_STATUS_UNAUTHORIZED) {
                    OAuthManager.this.flushToken();
                }
                notifyFailure(new RuntimeException("Refresh token was invalid"));
            }
        };
    }
}
