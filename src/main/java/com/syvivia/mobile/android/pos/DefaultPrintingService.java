/*
 * Prints a web page through the Android print framework and tells an optional adapter whether the
 * job completed. print loads the URL into a new WebView on the UI thread. When the page finishes
 * loading, submitForPrinting can inject a footer with script, then hands the page to PrintManager.
 * A background thread then polls the job until it ends and reports the result to the adapter.
 * openCashDrawer always reports that no drawer was opened.
 */
package com.syvivia.mobile.android.pos;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DefaultPrintingService implements IPrintingService{

    private Context mContext;
    /**
     * Replaced on every print call; it keeps a reference to the most recent WebView.
     */
    private WebView mWebView;
    private PrintingServiceAdapter mAdapter;
    
    public DefaultPrintingService(Context context) {
        mContext = context;
    }
    public void setAdapter(PrintingServiceAdapter adapter) {
        mAdapter = adapter;
    }
    public void print(final String url, final String footer) {
        // The page callbacks use this call's own arguments.
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                mWebView = new WebView(mContext);
                WebSettings settings = mWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                mWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view,  String url) {
                        // Returning false lets the WebView follow navigations itself instead of
                        // handing them to another app.
                        return false;
                    }
                    public void onPageFinished(WebView view, String url) {
                        submitForPrinting(view, footer);
                    }
                });
                mWebView.loadUrl(url);
            }
        });
    }
    protected void submitForPrinting(WebView webView, String footer) {
        // Below KitKat nothing is printed and the adapter is never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        if (footer != null && !footer.isEmpty()) {
            // The script expects a head element and at least three tables, and puts the footer in
            // a new third row of the third table. Backslashes are escaped before quotes so the
            // added escapes are not doubled: it's becomes it\'s inside the string literal.
            webView.evaluateJavascript(
                    "var viewPortTag=document.createElement('meta');" +
                            "viewPortTag.id=\"viewport\";" +
                            "viewPortTag.name=\"viewport\";" +
                            "viewPortTag.content=\"width=480, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\";" +
                            "document.getElementsByTagName('head')[0].appendChild(viewPortTag);" +

                            "document.getElementsByTagName('table')[0].width=\"100%\";" +
                            "document.getElementsByTagName('table')[1].width=\"100%\";" +
                            "document.getElementsByTagName('table')[2].width=\"100%\";" +

                            "var table = document.getElementsByTagName('table')[2];" +
                            "var row = table.insertRow(2);" +
                            "var cell1 = row.insertCell(0);" +
                            "cell1.innerHTML = '<p style=\"text-align:center; padding-top:20px; padding-bottom:20px;\">"+ footer.replace("\\", "\\\\").replace("'", "\\'") + "</p>';", null);
        }
        PrintDocumentAdapter printAdapter;
        // The adapter with a document name needs Lollipop, so KitKat uses the overload without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter();
        } else {
            printAdapter = webView.createPrintDocumentAdapter("Receipt");
        }
        PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
        final PrintJob printJob = printManager.print("Receipt", printAdapter, new PrintAttributes.Builder().build());
        // If no job is returned there is no polling thread and the adapter is not called.
        if (printJob != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    boolean printed = false;
                    try {
                        // Polls once a second until the job reaches a final state. printed is
                        // true only if the job completed.
                        while (!printJob.isCancelled() && !printJob.isCompleted() && !printJob.isFailed()) {
                            Thread.sleep(1000);
                        }
                        // If the sleep is interrupted, printed stays false and the adapter hears
                        // that the job did not print.
                        printed = printJob.isCompleted();
                    } catch(Exception ex) {
                    }
                    try {
                        // The adapter is read only when the job ends, so an adapter set after
                        // print was called still gets the result; exceptions it throws are
                        // swallowed.
                        if(mAdapter != null) {
                            mAdapter.onPrinted(printed);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }
    public boolean openCashDrawer() {
        return false;
    }
}
