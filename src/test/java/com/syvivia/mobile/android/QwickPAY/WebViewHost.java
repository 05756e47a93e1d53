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

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's web renderer, which Robolectric lacks: a page asked for is reported
 * loaded to the WebView's client, as a device reports it once it has rendered it. As the
 * device's renderer does, it takes the frame the WebView is laid out in, measures the page and
 * draws it (a blank white page: no page is fetched here), so the WebView can be drawn into a
 * Bitmap. It hands out the page's print document adapter, which tells a one-page document and
 * writes it as a PDF with one blank page of the printer's paper size. No script runs.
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
            private PrintAttributes.MediaSize mPaper;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                mPaper = newAttributes.getMediaSize();
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                    out.write(blankPage(mPaper.getWidthMils() * 72 / 1000, mPaper.getHeightMils() * 72 / 1000));
                    callback.onWriteFinished(new PageRange[] {new PageRange(0, 0)});
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                }
            }
        };
    }

    /** A PDF of one blank page, this many points wide and high. */
    private static byte[] blankPage(int width, int height) {
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
