package com.syvivia.mobile.android.QwickPAY;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's web renderer, which Robolectric lacks: a page asked for is reported
 * loaded to the WebView's client, as a device reports it once it has rendered it. As the
 * device's renderer does, it takes the frame the WebView is laid out in, measures the page and
 * draws it (a blank white page: no page is fetched here), so the WebView can be drawn into a
 * Bitmap. It hands out the page's print document adapter, which tells a one-page document but
 * cannot write it (no PDF can be drawn here). No script runs.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {
    @RealObject
    private WebView webView;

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

    /* The WebView hands its frame, measure and drawing to its renderer, which calls back as here. */

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        webView.new PrivateAccess().setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                View.resolveSize(PAGE_HEIGHT, heightMeasureSpec));
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
                callback.onWriteFailed("No page is rendered here");
            }
        };
    }
}
