/*
 * Shows a popup with a title, a message and up to two buttons, and reports a release on either
 * button to a MessagePopupAdapter. MerchantInfoFragment uses it for the demo-mode caution with
 * style 0. The style picks the first button's background. initialize must run before the view is
 * created. As in MessageFragment, the action bar is blanked on resume, the state captured at
 * attach is put back on detach, and that ordering relies on getActivity still being set in both
 * callbacks.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MessagePopupFragment extends Fragment {
    /**
     * Action bar state from onAttach, reapplied in onDetach.
     */
    private ActionBarStates mSavedActionBarStates = null;

    // 0: green "yes" button, 1: receipt option button
    protected int mStyle = 0;
    protected String mTitle = "";
    protected String mMessage = "";
    protected String mButton1Text = "";
    protected String mButton2Text = "";
    protected MessagePopupAdapter mMessagePopupAdapter = null;

    public MessagePopupFragment() {
    }

    /**
     * Both button texts must be non-null, since isEmpty is called on each; an empty text hides
     * that button.
     */
    public void initialize(int style, String title, String message, String button1, String button2, MessagePopupAdapter messagePopupAdapter) {
        mStyle = style;
        mTitle = title;
        mMessage = message;
        mButton1Text = button1;
        mButton2Text = button2;
        mMessagePopupAdapter = messagePopupAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_popup, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        Button button1 = (Button) view.findViewById(R.id.button1);
        Button button2 = (Button) view.findViewById(R.id.button2);

        titleTextView.setText(mTitle);
        messageTextView.setText(mMessage);
        // A style other than 0 or 1 leaves button1 with the background from the layout.
        if (mStyle == 0)
            button1.setBackground(getResources().getDrawable(R.drawable.yes_green_button));
        else  if (mStyle == 1)
            button1.setBackground(getResources().getDrawable(R.drawable.receipt_option_button));
        button1.setText(mButton1Text);
        button2.setText(mButton2Text);

        int visibility = View.VISIBLE;
        // Each button's visibility is worked out separately. Example: button1 "Yes" and button2 ""
        // show only button1.
        if (mButton1Text.isEmpty())
            visibility = View.GONE;
        button1.setVisibility(visibility);

        visibility = View.VISIBLE;
        if (mButton2Text.isEmpty())
            visibility = View.GONE;
        button2.setVisibility(visibility);

        // onButton1 fires on ACTION_UP even if the finger moved off the button. Returning true on
        // ACTION_DOWN is what lets that release arrive here.
        button1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (mMessagePopupAdapter != null)
                            mMessagePopupAdapter.onButton1();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                return true;
            }
        });

        // Same pattern for onButton2. Consuming every event keeps the button's own click handling
        // from running.
        button2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (mMessagePopupAdapter != null)
                            mMessagePopupAdapter.onButton2();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach so that getActivity returns the new activity.
        saveActionBarStates();
    }

    @Override
    public void onDetach() {
        // Restores before super.onDetach, while getActivity still returns the activity.
        restoreActionBarStates();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBarStates();
    }

    public void updateActionBarStates() {
        // Blank title with both flags false while the popup shows.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.updateActionBarStates(new ActionBarStates("", false, false));
    }

    public void saveActionBarStates() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            mSavedActionBarStates = activity.getActionBarStates();
    }

    public void restoreActionBarStates() {
        // Does nothing if detached. Passes the state saved in onAttach unchanged, even if it is
        // null.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.updateActionBarStates(mSavedActionBarStates);
    }

}
