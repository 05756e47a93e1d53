/*
 * Prints a web page as a raster receipt on a Star printer and opens the attached cash drawer.
 * print loads the URL in an off-screen WebView on the UI thread. One second after loading
 * finishes, startPrinting reads the page height, and submitPrinting renders the view to a bitmap,
 * scales it to the paper width, appends footer text and a cut command, and sends the bytes on a
 * background thread. mURL, mFooter, mDocumentHeight and mPrinterWebView are shared across these
 * steps, so a new print call replaces the state a pending job relies on.
 */
package com.syvivia.mobile.android.pos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvivia.mobile.android.thirdparty.starmicronics.Communication;
import com.syvivia.mobile.android.thirdparty.starmicronics.PrinterFunctions;

/*
    StarPrinterService implementation of printing service using STAR Micronics printers.
 */
public class StarPrinterService implements IPrintingService {

    // Private members
    private Context mContext = null;

    private String mAddress = "";

    /**
     * The port name is passed to every send and also decides the paper width through
     * hasTwoInchPaper.
     */
    private String mPrinterPort = "";

    private String mURL = "";

    private String mFooter = "";

    private int mDocumentWidth = 320;

    /**
     * Overwritten with the page's measured body height before each capture; 600 is only the
     * starting value.
     */
    private int mDocumentHeight = 600;

    private int mViewPortHeight = 0;

    private int mViewPortScrollHeight = 0;

    /**
     * Recreated on every print call, after the previous view has been destroyed.
     */
    private PrinterWebView mPrinterWebView = null;

    /**
     * May be null; every callback site checks it, and events are dropped while it is unset.
     */
    PrintingServiceAdapter mAdapter;

    /** Constructor */
    public StarPrinterService(Context context, String address, String printerPort) {

        mContext = context;
        mAddress = address;
        mPrinterPort = printerPort;
    }

    /**
     * The paper is taken as two-inch when the port name contains either of the two markers checked
     * here; any other port counts as three-inch.
     */
    private boolean hasTwoInchPaper() {
        return ((mPrinterPort.contains("mPOP")) || (mPrinterPort.contains("L200")));
    }

    private int getPrintPageWidth() {
        // The raster width handed to the printer: 384 pixels on two-inch paper, otherwise 576.
        return (hasTwoInchPaper() ? 384 : 576);
    }

    private int getPageWidth() {
        // The width the page is laid out and captured at. It is fixed at 576 regardless of paper,
        // so two-inch output is scaled down afterwards.
        return 576;
    }

    private int getPageLength() {
        return (hasTwoInchPaper() ? 1200 : 1200);
    }

    private int getDocumentWidth() {
        return mDocumentWidth;
    }

    private int getDocumentHeight() {
        return mDocumentHeight;
    }

    private int getViewPortHeight() {
        return mViewPortHeight;
    }

    private int getViewPortScrollHeight() {
        return mViewPortScrollHeight;
    }

    // region Events

    @Override
    public void setAdapter(PrintingServiceAdapter adapter) {mAdapter = adapter;}

    /**
     * Casts the context to Activity, so the service must be built with an Activity context;
     * otherwise the cast throws before anything loads.
     */
    @Override
    public void print(String url, String footer) {

        mURL = url;
        mFooter = footer;

        ((Activity)this.mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mPrinterWebView != null) {
                    // A fresh view per job means no page or layout carries over from an earlier
                    // print.
                    mPrinterWebView.destroy();
                }
                mPrinterWebView = new PrinterWebView(mContext);

                WebSettings webSettings = mPrinterWebView.getSettings();
                //Enable javascript and other necessary settings.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);

                mPrinterWebView.setWebChromeClient(new WebChromeClient());
                mPrinterWebView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Handler() binds to the looper of the current thread, here the UI thread,
                        // so startPrinting runs on the same thread as the WebView.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                startPrinting();
                            }
                        }, 1000);
                    }

                    // Returning false lets the WebView load redirects and links itself instead of
                    // passing them to another app.
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        return false;
                    }
                });

                // Laid out at 576 by 1200 before loading because the view is never attached to a
                // window, so no parent gives it a size.
                mPrinterWebView.layout(0, 0, getPageWidth(), getPageLength());

                mPrinterWebView.setInitialScale(100);

                // Clearing the cache makes each job fetch the receipt URL again rather than reuse
                // a stored copy.
                mPrinterWebView.clearCache(true);
                mPrinterWebView.loadUrl(mURL);
            }
        });

    }

    @Override
    public boolean openCashDrawer() {
        // Sends synchronously on the calling thread and can block for up to the 10000 timeout
        // given to sendCommands.
        byte[] commands = PrinterFunctions.createCommandsOpenCashDrawer();
        Communication.Result result = Communication.sendCommands(commands, mPrinterPort,
                ";l", 10000, mContext);
        // Returns true only when the commands were sent successfully.
        return result == Communication.Result.Success;
    }

    // endregion

    class PrinterWebView extends WebView {
        PrinterWebView(Context context) {
            super(context);
        }

        int getVerticalScrollRange() {

            return this.computeVerticalScrollRange();
        }
    }

    // region Helper methods

    protected void sendPrinterStatus(PrinterStatus printerStatus) {

        // Forwards a status only when an adapter is set.
        if (mAdapter != null) {
            mAdapter.onPrintStatus(printerStatus);
        }
    }

    protected void startPrinting() {

        // Only when a footer is given, the script adds a viewport tag at the page width and sets
        // the first three tables to 95% width.
        if (mFooter != null && !mFooter.isEmpty()) {

            String javascript = "var viewPortTag=document.createElement('meta');viewPortTag.id=\"viewport\";viewPortTag.name=\"viewport\";viewPortTag.content=\"width=" + getPageWidth() + ", initial-scale=1.0, maximum-scale=1.0, user-scalable=0\";document.getElementsByTagName('head')[0].appendChild(viewPortTag);document.getElementsByTagName('table')[0].width=\"95%\";document.getElementsByTagName('table')[1].width=\"95%\";document.getElementsByTagName('table')[2].width=\"95%\";";

            mPrinterWebView.evaluateJavascript(javascript, null);
        }

        if (mPrinterWebView != null) {
            // The callback receives the JSON result as a string, e.g. "900" for a 900-pixel body,
            // which becomes the capture height.
            mPrinterWebView.evaluateJavascript("document.body.clientHeight", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // An empty result ends the job with no onPrinted call. A non-numeric result
                    // such as "null" throws in Integer.valueOf and is reported as
                    // onPrinted(false).
                    if (!s.isEmpty()) {
                        try {
                            mDocumentHeight = Integer.valueOf(s);
                            submitPrinting(mPrinterWebView, mFooter);
                        } catch (Exception e) {
                            if (mAdapter != null) {
                                mAdapter.onPrinted(false);
                            }
                        }
                    }
                }
            });
        }
    }

    protected void submitPrinting(final PrinterWebView webView, final String footerText) {
        //Create a bitmap to print from the webView.
        if (webView != null) {

            // Lays the view out again at the full document height so the capture covers the whole
            // page rather than the first 1200 pixels.
            mPrinterWebView.layout(0, 0, getPageWidth(), getDocumentHeight());
            mPrinterWebView.invalidate();

            try {
                // Blocks this thread for half a second after invalidating; an interrupt is ignored
                // and the capture goes ahead.
                Thread.sleep(500);
            }
            catch (Exception e) {

            }

            webView.setDrawingCacheEnabled(true);

            // Measures at exactly page width by document height, e.g. 576×900, which sets the size
            // of the drawing-cache bitmap.
            webView.measure(View.MeasureSpec.makeMeasureSpec(getPageWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getDocumentHeight(), View.MeasureSpec.EXACTLY));

            webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            webView.buildDrawingCache(false);

            byte[] commands = null;
            byte[] footerCommands = null;
            byte[] cutCommands = null;

            Bitmap bm = null;

            try {
                // The cache bitmap is copied before the cache is destroyed. If getDrawingCache
                // gives null, createBitmap throws, bm stays null and no image commands are built.
                bm = Bitmap.createBitmap(webView.getDrawingCache());
                webView.setDrawingCacheEnabled(false);
                webView.destroyDrawingCache();
            } catch (Exception e) {

            }

            if (bm != null) {
                if (hasTwoInchPaper()) {
                    Bitmap scaledBm = null;
                    try {
                        // Scales the 576-wide capture to the print width and the height in
                        // proportion. For example, 576×900 becomes 384×600 on two-inch paper;
                        // on three-inch paper the width stays 576.
                        scaledBm = Bitmap.createScaledBitmap(bm, getPrintPageWidth(),
                                getDocumentHeight() * getPrintPageWidth() / getPageWidth(), true);
                    } catch (Exception e) {

                    }
                    commands = PrinterFunctions.createCommandsEnglish2inchRasterModeReceipt(this.getPrintPageWidth(), scaledBm);
                } else {
                    Bitmap scaledBm = null;
                    try {
                        // On three-inch paper the target is 576 by the document height, so the
                        // capture keeps its size.
                        scaledBm = Bitmap.createScaledBitmap(bm, getPrintPageWidth(), getDocumentHeight(), true);
                    } catch (Exception e) {

                    }
                    commands = PrinterFunctions.createCommandsEnglish3inchRasterModeReceipt(this.getPrintPageWidth(), false, scaledBm);
                }

                // Only the unscaled copy is recycled here; the scaled bitmap is not.
                bm.recycle();
            }

            if ((footerText != null) && (!footerText.isEmpty())) {
                footerCommands = PrinterFunctions.createCommandsFooterText(footerText);
            }

            // Cut commands are always built, but they are sent only when image commands exist.
            cutCommands = PrinterFunctions.createCommandsCutPaper();

            byte[] printerCommands = null;

            // The buffer holds image commands, then footer commands if any, then cut commands. For
            // example, 1000, 50 and 4 bytes give a 1054-byte buffer with the footer at offset 1000
            // and the cut at 1050.
            if (commands != null) {
                if (footerCommands != null) {
                    printerCommands = new byte[commands.length + footerCommands.length + cutCommands.length];
                    System.arraycopy(commands, 0, printerCommands, 0, commands.length);
                    System.arraycopy(footerCommands, 0, printerCommands, 0 + commands.length, footerCommands.length);
                    System.arraycopy(cutCommands, 0, printerCommands, 0 + commands.length + footerCommands.length, cutCommands.length);
                } else {
                    printerCommands = new byte[commands.length + cutCommands.length];
                    System.arraycopy(commands, 0, printerCommands, 0, commands.length);
                    System.arraycopy(cutCommands, 0, printerCommands, 0 + commands.length, cutCommands.length);
                }
            }

            if (printerCommands != null && printerCommands.length > 0) {
                // Copied into a final array so the anonymous Runnable can capture it.
                final byte[] finalPrinterCommands = new byte[printerCommands.length];

                System.arraycopy(printerCommands, 0, finalPrinterCommands, 0, printerCommands.length);

                // Sending runs off the calling thread, so onPrinted and onPrintStatus arrive on
                // this background thread, and adapters that touch views must switch to the UI
                // thread themselves.
                Thread printThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Communication.Result result = Communication.sendCommands(finalPrinterCommands, mPrinterPort, ";l", 10000, mContext);

                            if (result == Communication.Result.Success) {
                                if (mAdapter != null) {
                                    mAdapter.onPrinted(true);
                                }
                            } else {
                                // Each listed failure sends its printer status first and is then
                                // followed by onPrinted(false); a result not listed sends no
                                // status but still gets onPrinted(false).
                                switch (result) {
                                    case ErrorOpenPort:
                                        sendPrinterStatus(PrinterStatus.ERROR_OPEN);
                                        break;
                                    case CoverOpen:
                                        sendPrinterStatus(PrinterStatus.COVER_OPEN);
                                        break;
                                    case ErrorWritePort:
                                    case ErrorBeginCheckedBlock:
                                    case ErrorEndCheckedBlock:
                                    case ErrorReadPort:
                                    case ErrorUnknown:
                                        sendPrinterStatus(PrinterStatus.ERROR_SEND_DATA);
                                        break;
                                    case ReceiptPaperEmpty:
                                        sendPrinterStatus(PrinterStatus.OUT_OF_PAPER);
                                        break;
                                    case Offline:
                                        sendPrinterStatus(PrinterStatus.OFFLINE);
                                        break;
                                    case Success:
                                    default:
                                        break;
                                }

                                if (mAdapter != null) {
                                    mAdapter.onPrinted(false);
                                }
                            }
                        }
                        catch (Exception e) {
                            if (mAdapter != null) {
                                mAdapter.onPrinted(false);
                            }
                        }
                    }
                });

                printThread.setPriority(Thread.MAX_PRIORITY);
                printThread.start();
            } else if (mAdapter != null) {
                // Nothing to send: the adapter is told the print failed.
                mAdapter.onPrinted(false);
            }
        }
    }

    // endregion
}
