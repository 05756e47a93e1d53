/*
 * Shows the manual-entry sale inside a WebView. On creation it registers for payment callbacks,
 * sets up the view and a ManualEntryWebViewClient with the transaction amount and tax rate, and
 * requests a payment token. A non-empty token is URL-encoded into a login address with the
 * merchant ID, and the view loads it on the main thread. An empty token shows a no-network
 * message, and touching that message closes two back-stack entries. initialize must be called
 * before onCreateView, which uses the session manager without a null check; the action bar is
 * saved on attach, titled on resume and restored on detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.Transaction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ManualEntryWebViewFragment extends Fragment implements PaymentAdapter, MessageAdapter
{
    private SessionManager mSessionManager;

    private IPaymentManager mPaymentManager;
    private WebView mWebView;

    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Manual Entry Sale";

    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }
    /**
     * Pops the back stack twice, so one touch removes the two top entries.
     */
    @Override
    public void onViewTouched()
    {
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
    }

    public void showNetworkFailure()
    {
        // This fragment is passed as the message's adapter, so a touch on the message reaches
        // onViewTouched.
        mSessionManager.showMessageFragment(R.drawable.icon_error, "No Network", "Alert!  QwickPAY is unable to communicate with the Magensa Gateway.  Make sure your mobile device has a good internet connection (WiFi or Cellular) and try again.", "", this);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_manual_entry_webview, container, false);

        // Registered here so the token requested at the end of this method comes back to
        // onPaymentToken.
        mPaymentManager = mSessionManager.getPaymentManager();
        mPaymentManager.setPaymentAdapter(this);

        LinearLayout mainContainer = (LinearLayout) rootView.findViewById(R.id.mainContainerManualEntryWebView);
        LinearLayout statusContainer = (LinearLayout) rootView.findViewById(R.id.statusContainerManualEntry);
        mWebView = (WebView) rootView.findViewById(R.id.webViewManualEntry);

        if (mWebView != null)
        {
            // Cookies, JavaScript, DOM storage and script-opened windows are all enabled for the
            // loaded page.
            CookieManager.getInstance().setAcceptCookie(true);

            WebSettings webSettings = mWebView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            Transaction transaction = mSessionManager.getTransaction();
            double amount = 0;
            double taxRate = 0;

            // Without a transaction both values stay 0, so the page is later filled with subtotal
            // "0.00" and tax "0.000".
            if (transaction != null)
            {
                amount = transaction.getAmount();
                taxRate = mSessionManager.getApplicationSettings().mTaxRate;
            }
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new ManualEntryWebViewClient(mainContainer, statusContainer, amount, taxRate));
        }
        // Requested even when the WebView is missing; loadWebView then drops the token because it
        // checks for the view.
        requestPaymentToken();

        return rootView;
    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        saveActionBarStates();
    }
    @Override
    public void onDetach()
    {
        restoreActionBarStates();
        super.onDetach();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        updateActionBarStates();
    }
    public void updateActionBarStates()
    {
        MainActivity context = (MainActivity) getActivity();
        if (context != null)
        {
            ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, true);
            context.updateActionBarStates(actionBarStates);
        }
    }
    public void saveActionBarStates()
    {
        MainActivity context = (MainActivity)getActivity();
        if (context != null)
        {
            mSavedActionBarStates = context.getActionBarStates();
        }
    }
    public void restoreActionBarStates()
    {
        MainActivity context = (MainActivity)getActivity();
        if (context != null)
        {
            context.updateActionBarStates(mSavedActionBarStates);
        }
    }
    @Override
    public void onPaymentToken(String paymentToken)
    {
        // An empty token is treated as a failed network call.
        if (!paymentToken.isEmpty())
        {
            loadWebView(paymentToken);
        }
        else
        {
            showNetworkFailure();
        }
    }
    @Override
    public void onMerchantValidation(MerchantInfo merchantInfo, MerchantInfoStatus merchantInfoStatus)
    {
    }
    @Override
    public void onInvoiceToken(String s)
    {
    }
    @Override
    public void onInvoiceCreated(String s)
    {
    }
    @Override
    public void OnEncryptionRestricted()
    {
    }
    @Override
    public void OnPaymentDeviceInfo(String s)
    {
    }
    @Override
    public void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus paymentDeviceStatus)
    {
    }

    @Override
    public void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus paymentInfoStatus)
    {
    }
    @Override
    public void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus paymentProcessingStatus)
    {
    }
    private void requestPaymentToken()
    {
        // Does nothing if the payment manager was never obtained.
        if (mPaymentManager != null)
        {
            mPaymentManager.requestPaymentToken();
        }
    }
    /**
     * Presses on the message's button are ignored.
     */
    @Override
    public void onButton()
    {
    }

    /**
     * Opens the same login address in an external browser through an ACTION_VIEW intent; an
     * encoding failure only prints its stack trace.
     */
    private void launchWebBrowser(final String paymentToken)
    {
        // The merchant ID is appended as is, not URL-encoded.
        String mid = mSessionManager.getMerchantSettings().getID();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        try
        {
            intent.setData(Uri.parse("https://www.payment-portal.example/login.aspx?otp=" + URLEncoder.encode(paymentToken, "UTF-8") + "&mid=" + mid + "&redirect=salemanualentry&options=1"));

            startActivity(intent);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
    private void loadWebView(final String paymentToken)
    {
        if (mWebView != null)
        {
            String mid = mSessionManager.getMerchantSettings().getID();
            String url = null;

            try
            {
                url = "https://www.payment-portal.example/login.aspx?otp=" + URLEncoder.encode(paymentToken, "UTF-8") + "&mid=" + mid + "&redirect=salemanualentry&options=1";
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            final String finalUrl = url;

            Activity activity = getActivity();
            // A detached fragment skips the load.
            if (activity == null)
            {
                return;
            }

            // Posted to the UI thread, so the load runs there whichever thread delivered the
            // token.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mWebView.loadUrl(finalUrl);
                }
            });
        }
    }
}
