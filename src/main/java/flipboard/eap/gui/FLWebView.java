package flipboard.eap.gui;

import android.content.Context;
import android.webkit.WebView;

/** The library's web view for the pages it renders itself: JavaScript is on, as their templates run scripts. */
public class FLWebView extends WebView {
    public FLWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
