/*
 * Renders a story into a downloaded HTML template and shows the result in this web view. loadStory
 * stores the story, sets up the web view clients and queues a Volley GET for the template, using a
 * different host when the china flag is set. The raw bytes go to runTemplate, which calls
 * renderTemplate on a background thread and then loads the HTML on the main thread with a script
 * block added after <head>. renderTemplate walks the template with the shared static regex and
 * replaces each placeholder with a field of the current StoryItem. Page start, finish and error
 * events, from both the web view and the template request, go to the single registered observer.
 */
package flipboard.eap.gui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.flipboard.data.FDLVolley;
import com.flipboard.util.Log;

import flipboard.eap.util.EapUtil;
import flipboard.eap.util.Regex;
import flipboard.eap.util.Tokenizer;

import java.io.IOException;
import java.util.Locale;

/** Fetches an HTML template and displays a story rendered into it. */
public class FlipmagRssDetailView extends FLWebView {
    FlipmagRssDetailViewObserver observer;
    boolean china;
    boolean scaled;

    StoryItem storyItem;

    /**
     * Shared by every instance and compiled once in the static block below.
     */
    private static final Regex templateRegex = new Regex();

    private long createdTime = 0;
    long pageFinishedTime = 0;

    static {
        // Each placeholder gets the token type that renderTemplate's switch handles, so
        // renumbering here means renumbering the matching case.
        templateRegex.addPattern("{language}", 1);
        templateRegex.addPattern("{custom}", 2);
        templateRegex.addPattern("{title}", 3);
        templateRegex.addPattern("{feedTitle}", 4);
        templateRegex.addPattern("{date}", 5);
        templateRegex.addPattern("{sourceURL}", 6);
        templateRegex.addPattern("{author}", 7);
        templateRegex.addPattern("{text}", 8);
        templateRegex.addPattern("<head>", 9);
        // Type 0 is the catch-all: a lone '{' or '<', or a run of text with neither, so text that
        // is not a placeholder is copied through, e.g. "{x}" can come through as "{" and "x}".
        templateRegex.addPattern("({|<)|[^{<]+", 0);

        templateRegex.compile();
    }

    public void setRssDetailViewObserver(FlipmagRssDetailViewObserver observer) {
        this.observer = observer;
    }

    public void removeRssDetailViewObserver(FlipmagRssDetailViewObserver observer) {
        // Clears only when the given observer is the one registered, so a stale observer cannot
        // remove a newer one.
        if (this.observer == observer) {
            this.observer = null;
        }
    }

    /**
     * Only changes the template host, so it must be set before loadStory to have any effect.
     */
    public void setChina(boolean china) {
        this.china = china;
    }

    public FlipmagRssDetailView(Context context) {
        super(context);

        createdTime = System.currentTimeMillis();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // stop loading page if this view has been removed
        this.stopLoading();
    }

    public void loadStory(final StoryItem storyItem) {
        // Must be set before the request is queued, because renderTemplate and onPostExecute read
        // this field when the template arrives.
        this.storyItem = storyItem;
        configureWebView();

        String url;
        if (this.china) {
            url = "http://cdn.magazine.example/lib/rss.html".replace("cdn", "china-cdn");
        } else {
            url = "http://cdn.magazine.example/lib/rss.html";
        }

        if (url == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storyItem.sourceUrl));
            if (EapUtil.canResolveIntent(this.getContext(), intent)) {
                this.getContext().startActivity(intent);
            }
        } else {
            Request request = new Request<byte[]>(Request.Method.GET, url,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (FlipmagRssDetailView.this.observer != null) {
                                FlipmagRssDetailView.this.observer.onError();
                            }
                        }
                    })
            {
                @Override
                protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                    // Keeps the body as raw bytes and attaches the cache headers parsed from the
                    // response, so the request queue can cache the template.
                    return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                protected void deliverResponse(byte[] template) {
                    // The template is rendered only after it has been delivered here; a failed
                    // request reaches the observer through the error listener instead.
                    Log.main.debug("RssDetailView received RSS template: %s bytes", template.length);
                    runTemplate(template);
                }
            };
            FDLVolley.getRequestQueue().add(request);
        }
    }

    private void configureWebView() {
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        this.getSettings().setPluginState(WebSettings.PluginState.OFF);
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The base WebViewClient returns false, so each navigation is handed to an
                // external app when one can resolve it, and returning true keeps the page itself
                // from navigating away.
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    url = url.replaceAll("/%23", "/#"); // undo the escaping of '#' applied to the source URL in the template
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (EapUtil.canResolveIntent(FlipmagRssDetailView.this.getContext(), intent)) {
                        FlipmagRssDetailView.this.getContext().startActivity(intent);
                    }
                }
                return true;
            }

            // Any load error reaches the observer as well as the log.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (FlipmagRssDetailView.this.observer != null) {
                    FlipmagRssDetailView.this.observer.onError();
                }
                Log.main.error("error received %s - %s - %s", errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (FlipmagRssDetailView.this.observer != null) {
                    FlipmagRssDetailView.this.observer.onPageStarted();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Timestamp of the most recent finished page load.
                pageFinishedTime = System.currentTimeMillis();
                if (observer != null) {
                    observer.onPageFinished();
                }
                Log.main.debug("onPageFinished and have we scaled yet? %s", scaled);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });
        this.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Reset by each renderTemplate call so that only the first <head> of each render is replaced.
     */
    private boolean headInserted;

    StringBuilder renderTemplate(String template) throws IOException {
        headInserted = false;
        Tokenizer tokenizer = new Tokenizer(template);
        tokenizer.pushPattern(templateRegex);

        // Presized for output larger than the template: a 1000-char template reserves 1500 chars.
        StringBuilder description = new StringBuilder((int) (template.length() * 1.5F));
        while (tokenizer.next() != -1) {
            switch (tokenizer.getTokenType()) {
                case 1:
                    description.append(Locale.getDefault().getLanguage());
                    break;
                case 2:
                    description.append(getCustomClasses());
                    break;
                case 3:
                    // Text fields are HTML-encoded, and a null field becomes an empty string.
                    description.append(storyItem.title != null ? EapUtil.encodeHtml(storyItem.title) : "");
                    break;
                case 4:
                    description.append(storyItem.feedTitle != null ? EapUtil.encodeHtml(storyItem.feedTitle) : "");
                    break;
                case 5:
                    // The date is a primitive long, so it is always formatted, using the view's
                    // context, and then encoded.
                    description.append(EapUtil.encodeHtml(String.valueOf(formatDate(getContext(), storyItem.date))));
                    break;
                case 6:
                    // "/#" is escaped before encoding, e.g. "a/#b" becomes "a/%23b";
                    // shouldOverrideUrlLoading turns it back into "/#" when the link is followed.
                    description.append(storyItem.sourceUrl != null ? EapUtil.encodeHtml(storyItem.sourceUrl.replaceAll("/#", "/%23")) : "");
                    break;
                case 7:
                    description.append(storyItem.author != null ? EapUtil.encodeHtml(storyItem.author) : "");
                    break;
                case 8:
                    // The story text goes in unencoded so its markup renders; a null text appends
                    // "null", as StringBuilder does.
                    description.append(storyItem.text);
                    break;
                case 9:
                    // Only the first <head> gets the style block; any later <head> token is copied
                    // unchanged.
                    if (!headInserted) {
                        description.append("<head><style type=\"text/css\">");

                        // Each rule maps a font-family name used by the template's CSS to a font
                        // file in the app's assets.
                        description.append("@font-face{font-family: HelveticaNeueLTW1G-MdCn; src: url(file:///android_asset/fonts/Fakt-Medium.otf)}");
                        description.append("@font-face{font-family: HelveticaNeueLTW1G-LtCn; src: url(file:///android_asset/fonts/Fakt-Light.otf)}");
                        description.append("@font-face{font-family: HelveticaNeueLTW1G-Cn; src: url(file:///android_asset/fonts/Fakt-Normal.otf)}");
                        description.append("@font-face{font-family: HelveticaNeueLTW1G-BdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-BdCn.otf)}");
                        description.append("@font-face{font-family: TiemposText-Regular; src: url(file:///android_asset/fonts/TiemposText-Regular.otf)}");

                        // The head is left open, so the template's own head content and closing
                        // tag follow the style block.
                        description.append("</style>");
                        headInserted = true;
                    } else {
                        description.append(tokenizer.getText());
                    }
                    break;
                case 0:     // Plain text content.
                    description.append(tokenizer.getText());
                    break;
                default:    // Unknown token types are dropped.
                    break;
            }
        }
        return description;
    }

    void runTemplate(final byte[] template) {
        // The "javascript:" prefix is stripped again in onPostExecute before the code is wrapped
        // in a script tag.
        final StringBuilder javascript = new StringBuilder();
        javascript.append("javascript:");

        new AsyncTask<Object, Object, StringBuilder>() {
            @Override
            protected StringBuilder doInBackground(Object... objects) {
                StringBuilder html = null;
                try {
                    // Decodes the bytes with the platform default charset; an IOException leaves
                    // html null so nothing is loaded.
                    html = renderTemplate(new String(template));
                    javascript.append("window.flipboardShowImageEnabled = true;");
                    javascript.append("window.flipboardFormFactor = ");
                    // Tells the page's script whether to use the tablet or the phone layout.
                    if (EapUtil.isTablet(getContext())) {
                        javascript.append("'tablet'");
                    } else {
                        javascript.append("'phone'");
                    }
                    javascript.append(";");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return html;
            }

            @Override
            protected void onPostExecute(StringBuilder html) {
                // A null result means rendering failed; nothing is loaded and the observer is not
                // told.
                if (html != null) {
                    // The story's base URL is used only when it is set and differs from the source
                    // URL; otherwise null is passed.
                    String baseUrl = ((storyItem.baseUrl != null) &&
                            !storyItem.baseUrl.equals(storyItem.sourceUrl)) ? storyItem.baseUrl : null;
                    String script = "<script>" + javascript.substring("javascript:".length()) + "</script>";
                    // Finds the <head> that renderTemplate wrote, so the script lands right after
                    // it and before the style block; with no <head> the script goes at position 0.
                    int head = html.indexOf("<head>");
                    html.insert(head >= 0 ? head + "<head>".length() : 0, script);
                    loadDataWithBaseURL(baseUrl, html.toString(),
                            "text/html", "utf-8", null);
                }
            }
        }.execute("");
    }

    /**
     * Formats the millisecond timestamp as a date string for the context's locale, using fixed
     * DateUtils format flags.
     */
    private static CharSequence formatDate(Context context, long date) {
        return android.text.format.DateUtils.formatDateTime(context, date, 20);
    }

    private boolean isFullscreenEnabled() {
        return true;
    }

    /**
     * Joins the story's own classes with "fullscreen", e.g. "dark" gives "dark fullscreen" and
     * null gives "fullscreen".
     */
    private String getCustomClasses() {
        StringBuilder sb = new StringBuilder();

        if (storyItem.customClasses != null) {
            sb.append(storyItem.customClasses);
        }
        if (isFullscreenEnabled()) {
            if (sb.length() > 0) { sb.append(" "); }
            sb.append("fullscreen");
        }

        return sb.toString();
    }

    /**
     * Holds the fields read by renderTemplate and runTemplate; text is HTML markup, date is in
     * milliseconds.
     */
    static class StoryItem {
        String title, feedTitle, author, sourceUrl, text;
        long date; String baseUrl; String customClasses;
    }

    /**
     * Receives page start and finish events from the web view, and errors from both the web view
     * and the template request.
     */
    public interface FlipmagRssDetailViewObserver {
        public void onPageStarted();
        public void onPageFinished();
        public void onError();
    }
}
