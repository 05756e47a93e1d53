/*
 * Shows a receipt web page in a WebView and swaps the host activity's action bar settings while
 * the fragment is attached. The caller sets the address with showURL before the view is created,
 * because onViewCreated loads whatever mURL holds at that moment. ReceiptWebViewClient keeps every
 * navigation inside the same WebView and, once a page finishes, removes the status container and
 * injects script that fits the receipt to the screen. onAttach saves the activity's action bar
 * states, onResume applies the receipt title, and onDetach puts the saved states back.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class ReceiptFragment extends Fragment
{
    /**
     * Action bar states captured in onAttach and handed back to the activity in onDetach.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Receipt";

    private WebView mWebView;
    /**
     * Address to load, read only once, in onViewCreated.
     */
    private String mURL;
    /**
     * Holds the two containers so the status container can be removed from the main one when
     * loading ends.
     */
    private class ReceiptWebViewClient extends WebViewClient
    {
        private LinearLayout mMainContainer = null;
        private LinearLayout mStatusContainer = null;
        ReceiptWebViewClient(LinearLayout mainContainer, LinearLayout statusContainer)
        {
            mMainContainer = mainContainer;
            mStatusContainer = statusContainer;
        }

        /**
         * Loads each link in this WebView and returns true, so navigation stays inside the
         * fragment.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            mWebView = view;
            mWebView.loadUrl(url);

            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onPageFinished(final WebView view, String url)
        {
            // Either container may be null if the layout lacks it, and then nothing is removed.
            if (mMainContainer != null && mStatusContainer != null)
                mMainContainer.removeView(mStatusContainer);

            // The fragment may already be detached when loading finishes
            Activity activity = getActivity();

            // Inject a viewport and widen the receipt tables to fit the screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && activity != null)
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // evaluateJavascript exists only from KitKat on, hence the SDK check
                        // above. The script adds a 320-pixel-wide viewport at scale 0.8 and sets
                        // the first three tables to 95% width.
                        view.evaluateJavascript(
                                "var viewPortTag=document.createElement('meta');" +
                                        "viewPortTag.id=\"viewport\";" +
                                        "viewPortTag.name=\"viewport\";" +
                                        "viewPortTag.content=\"width=320, initial-scale=0.8, maximum-scale=1.0, user-scalable=0\";" +
                                        "document.getElementsByTagName('head')[0].appendChild(viewPortTag);" +

                                        "document.getElementsByTagName('table')[0].width=\"95%\";" +
                                        "document.getElementsByTagName('table')[1].width=\"95%\";" +
                                        "document.getElementsByTagName('table')[2].width=\"95%\";", null);
                    }
                });
        }
    }

    /**
     * Must be called before the view is created to take effect.
     */
    public void showURL(String url)
    {
        mURL = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_receipt, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout mainContainer = (LinearLayout) view.findViewById(R.id.mainContainerReceipt);
        LinearLayout statusContainer = (LinearLayout) view.findViewById(R.id.statusContainerReceipt);

        mWebView = (WebView) view.findViewById(R.id.webViewReceipt);
        if (mWebView != null)
        {
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            mWebView.setWebViewClient(new ReceiptWebViewClient(mainContainer, statusContainer));
            // mURL comes from showURL and is not checked for null here.
            mWebView.loadUrl(mURL);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Runs after super.onAttach so getActivity returns the new host.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        // Runs before super.onDetach while getActivity still returns the host.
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
        // The cast assumes the host is MainActivity.
        MainActivity activity = (MainActivity) this.getActivity();
        if (activity != null)
            activity.updateActionBarStates(new ActionBarStates(mTitle, true, false));
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity) this.getActivity();
        if (activity != null)
            mSavedActionBarStates = activity.getActionBarStates();
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity) this.getActivity();
        if (activity != null)
            activity.updateActionBarStates(mSavedActionBarStates);
    }

}
