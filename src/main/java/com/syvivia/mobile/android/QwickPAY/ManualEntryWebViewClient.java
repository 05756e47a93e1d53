/*
 * Keeps a manual-entry page inside the WebView and counts page loads to drive it: the loading
 * panel is removed after the second load, and the page's subtotal and tax fields are filled after
 * the third. The amount and tax rate are fixed at construction. The fill runs as separate
 * JavaScript snippets and ends by calling the page's CalculateCost function.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.Locale;

public class ManualEntryWebViewClient extends WebViewClient
{
    private LinearLayout mMainContainer = null;
    private LinearLayout mStatusContainer = null;

    /**
     * Amount and tax rate written into the page's fields on the third load.
     */
    private double mAmount;
    private double mTaxRate;
    /**
     * Number of the next page finish expected; it starts at 1 and stops at 5.
     */
    private int mCount;

    ManualEntryWebViewClient(LinearLayout mainContainer, LinearLayout statusContainer, double amount, double taxRate)
    {
        mMainContainer = mainContainer;
        mStatusContainer = statusContainer;

        mAmount = amount;
        mTaxRate = taxRate;
        mCount = 1;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Every link loads in this same view, and returning true keeps the navigation from leaving
        // it.
        view.loadUrl(url);

        return true;
    }

    @Override
    public void onPageFinished(final WebView view, String url)
    {
        // Loads are matched by count, not by URL, so the fill happens on the third finish whatever
        // page that is; from the fifth finish on, nothing happens.
        if (mCount == 1)    // Loaded the first time
        {
            mCount++; // Second time
        }
        else if (mCount == 2)    // Loaded the second time
        {
            hideProgress();
            mCount++; // Third time
        }
        else if (mCount == 3)    // Loaded the third time
        {
            // The Handler binds to the main looper, since onPageFinished runs on the main thread.
            new Handler().postDelayed(
                    new Runnable()
                    {
                        public void run()
                        {
                            updateManualEntryWebView(view);
                        }
                    },
                    1000); // Give the page some time before filling in the values.

            mCount++; // Done
        }
        else if (mCount == 4)    // Loaded the fourth time
        {
            mCount++; // Done
        }
        else if (mCount == 5)    // Loaded again
        {
            mCount = 5; // Just stay as is
        }
    }
    protected void hideProgress()
    {
        // The status panel is removed 100 ms later on the current thread's looper.
        new Handler().postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                        removeStatusView();
                    }
                },
                100);
    }
    protected void removeStatusView()
    {
        // If either container is null, the panel stays.
        if ((mMainContainer != null) && (mStatusContainer != null))
        {
            mMainContainer.removeView(mStatusContainer);
        }
    }
    protected void updateManualEntryWebView(final WebView view)
    {
        // evaluateJavascript exists only from API level 19, so older devices see the page
        // unfilled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            loadManualEntryData(view);
        }
    }
    protected void loadManualEntryData(final WebView view)
    {
        final String TaxRateID = "ctl00_cphMainContent_ccTransactionDetails_txtTax";
        final String SubtotalId = "ctl00_cphMainContent_ccTransactionDetails_txtSubtotal";
        String subTotalAmount = formatAmountValue(mAmount);

        // Adds a fixed-width viewport tag and widens the first three tables to the full width.
        String strippedJavaScriptViewport = "var viewPortTag=document.createElement('meta');viewPortTag.id=\"viewport\";viewPortTag.name = \"viewport\";viewPortTag.content = \"width=320; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\";document.getElementsByTagName('head')[0].appendChild(viewPortTag);document.getElementsByTagName('table')[0].width = \"100%\";document.getElementsByTagName('table')[1].width = \"100%\";document.getElementsByTagName('table')[2].width = \"100%\";";
        String strippedJavaSubTotal1 = "document.getElementById('" + SubtotalId + "').value = '" + subTotalAmount + "';";
        String strippedJavaTax = "document.getElementById('" + TaxRateID + "').value = '" + formatTaxRate(mTaxRate) + "';";
        String strippedJavaCalculateCost = "CalculateCost();";

        // Runs the viewport change first, then the two field values, then CalculateCost, so the
        // calculation sees both values.
        view.evaluateJavascript(strippedJavaScriptViewport, null);
        view.evaluateJavascript(strippedJavaSubTotal1, null);
        view.evaluateJavascript(strippedJavaTax, null);
        view.evaluateJavascript(strippedJavaCalculateCost, null);
    }
    private String formatTaxRate(double value)
    {
        // Locale.US keeps a period as the decimal point, e.g. 7.5 becomes "7.500".
        return String.format(Locale.US, "%.3f", value);
    }
    private String formatTipValue(double value)
    {
        return String.format("%.2f", value);
    }
    private String formatAmountValue(double value)
    {
        // Two decimals with a period whatever the device locale, e.g. 12.5 becomes "12.50".
        return String.format(Locale.US, "%.2f", value);
    }
}
