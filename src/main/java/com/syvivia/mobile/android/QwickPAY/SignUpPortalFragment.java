/*
 * Shows a sign-up web page inside a fragment and manages the host activity's action bar over the
 * fragment's lifetime. onAttach saves the host's current action-bar state, onResume replaces it
 * with this page's title, and onDetach puts the saved state back. The page loads in a WebView with
 * JavaScript and DOM storage enabled. An inner WebViewClient keeps followed links in the same view
 * and removes the loading status container once a page finishes.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class SignUpPortalFragment extends Fragment
{
    /**
     * State captured from the host in onAttach and handed back to it in onDetach.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "SignUp";

    public SignUpPortalFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_signup_portal, container, false);

        LinearLayout mainContainer = null;
        LinearLayout statusConstainer = null;

        // Both containers go to the web client; if either lookup returns null, the status view is
        // never removed.
        mainContainer = (LinearLayout) rootView.findViewById(R.id.mainContainerSignUpPortal);
        statusConstainer = (LinearLayout) rootView.findViewById(R.id.statusContainerSignUpPortal);

        WebView webView = (WebView) rootView.findViewById(R.id.webViewSignUpPortal);

        // Without a WebView in the layout nothing is loaded and only the inflated layout is shown.
        if (webView != null)
        {
            WebSettings settings = webView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            SignUpPortalWebViewClient client = new SignUpPortalWebViewClient(mainContainer, statusConstainer);

            webView.setWebViewClient(client);

            webView.loadUrl("https://www.merchant-portal.example/merchant-contact.aspx");
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Called after super.onAttach, so getActivity already returns the host.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        // Restored before super.onDetach, while getActivity still returns the host.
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
        // Casts the host to MainActivity; hosting this fragment in any other activity throws
        // ClassCastException here.
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null)
        {
            ActionBarStates tmp = new ActionBarStates(mTitle, true, false);

            activity.updateActionBarStates(tmp);
        }
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null)
        {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null)
        {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    private class SignUpPortalWebViewClient extends WebViewClient
    {
        private LinearLayout mMainContainer = null;
        private LinearLayout mStatusContainer = null;

        SignUpPortalWebViewClient(LinearLayout mainContainer, LinearLayout statusContainer)
        {
            super();

            mMainContainer = mainContainer;
            mStatusContainer = statusContainer;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loads each requested URL in this same WebView and returns true to mark the request
            // as handled here.
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Hide the loading status once the page is shown
            if (mMainContainer != null && mStatusContainer != null)
            {
                // Runs after every page load, including pages reached through followed links.
                mMainContainer.removeView(mStatusContainer);
            }
        }
    }
}
