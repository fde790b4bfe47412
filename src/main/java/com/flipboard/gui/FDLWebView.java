package com.flipboard.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/** The web view of the sign-in page: the page needs its scripts and needs its scripts. */
public class FDLWebView extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public FDLWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
