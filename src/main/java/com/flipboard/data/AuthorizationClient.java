/*
 * Turns a redirect seen by the sign-in WebView into one message for the registered observers. A
 * single shared instance, made lazily under the class lock, holds the observer list, so observers
 * added through getInstance hear the redirects of any WebView that uses that instance as its
 * client. Observers should be added before the page can redirect.
 */
package com.flipboard.data;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flipboard.util.Observable;
import com.flipboard.util.Observable$Proxy;

/**
 * Watches the sign-in page: when it redirects back to the library ("fdl://..."), the code, token or
 * error it carries goes to the observers (SUCCESS or ERROR) and the redirect is not loaded.
 */
public class AuthorizationClient extends WebViewClient {
    public enum AuthorizeMessage {
        SUCCESS, ERROR
    }

    /** What a redirect carried. */
    public static class Response {
        public String code;
        public String state;
        public String accessToken;
        public String refreshToken;
        public String error;
    }

    private static AuthorizationClient instance;
    private final Observable<AuthorizationClient, AuthorizeMessage, Response> observers = new Observable$Proxy<>(this);

    public static synchronized AuthorizationClient getInstance() {
        if (instance == null) {
            instance = new AuthorizationClient();
        }
        return instance;
    }

    public void addObserver(com.flipboard.util.Observer observer) {
        observers.addObserver(observer);
    }

    public void removeObserver(com.flipboard.util.Observer observer) {
        observers.removeObserver(observer);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Because && binds tighter than ||, a URL is handled here only if it is non-null and
        // starts with one of the two redirect URIs; returning false lets the WebView load every
        // other URL itself.
        if (url == null || !url.startsWith(Request.authorizeRedirectUri) && !url.startsWith(Request.loginRedirectUri)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Response response = new Response();
        response.code = uri.getQueryParameter("code");
        response.state = uri.getQueryParameter("state");
        response.accessToken = uri.getQueryParameter("access_token");
        response.refreshToken = uri.getQueryParameter("refresh_token");
        response.error = uri.getQueryParameter("error");
        // A redirect carrying only "state" has neither code nor token, so it is reported as ERROR
        // with a filled-in reason; an ERROR message therefore always has a non-null error.
        boolean success = response.error == null && (response.code != null || response.accessToken != null);
        if (!success && response.error == null) {
            response.error = "no code in redirect";
        }
        observers.notifyObservers(success ? AuthorizeMessage.SUCCESS : AuthorizeMessage.ERROR, response);
        // True keeps the WebView from loading the redirect URL.
        return true;
    }
}
