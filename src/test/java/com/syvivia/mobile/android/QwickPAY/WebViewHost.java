package com.syvivia.mobile.android.QwickPAY;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's web renderer, which Robolectric lacks: a page asked for is reported
 * loaded to the WebView's client, as a device reports it once it has rendered it. Nothing is
 * drawn and no script runs.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    /** The height every page is taken to have, as no page is laid out here. */
    private static final int PAGE_HEIGHT = 800;

    /**
     * Scripts run on nothing here: each answers "null", as a statement does, but for the page's
     * height.
     */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            String answer = script.trim().equals("document.body.clientHeight") ? String.valueOf(PAGE_HEIGHT) : "null";
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
    }
}
