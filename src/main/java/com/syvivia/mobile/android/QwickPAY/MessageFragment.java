/*
 * Shows one message screen: an optional icon, a title, text and at most one button. It reports
 * touch releases on the button and on the background to a MessageAdapter. initialize must be
 * called before the view is created, because onViewCreated reads the fields it sets. The fragment
 * blanks the action bar on resume, keeps the bar state captured in onAttach, and puts that state
 * back in onDetach.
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
import android.widget.ImageView;
import android.widget.TextView;

public class MessageFragment extends Fragment {
    /**
     * Action bar state from onAttach, reapplied in onDetach.
     */
    private ActionBarStates mSavedActionBarStates = null;

    /**
     * Drawable resource id; 0 means no icon.
     */
    protected int mIcon = 0;
    protected String mTitle = "";
    protected String mMessage = "";
    protected String mButtonText = "";
    protected MessageAdapter mMessageAdapter = null;

    public MessageFragment() {
    }

    /**
     * The values are read only in onViewCreated. buttonText must not be null, since isEmpty is
     * called on it; an empty string hides the button.
     */
    public void initialize(int icon, String title, String message, String buttonText, MessageAdapter messageAdapter) {
        mIcon = icon;
        mTitle = title;
        mMessage = message;
        mButtonText = buttonText;
        mMessageAdapter = messageAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container,false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        Button button = (Button) view.findViewById(R.id.button);

        // With icon 0 the image view keeps the background from the layout.
        if (mIcon != 0)
            iconImageView.setBackgroundResource(mIcon);
        titleTextView.setText(mTitle);
        messageTextView.setText(mMessage);
        button.setText(mButtonText);

        int visibility = View.VISIBLE;
        // GONE rather than INVISIBLE, so a hidden button takes no space.
        if (mButtonText.isEmpty())
            visibility = View.GONE;
        button.setVisibility(visibility);

        // onButton fires on ACTION_UP even if the finger moved off the button. Every event is
        // consumed, so the button's normal click handling never runs.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (mMessageAdapter != null)
                            mMessageAdapter.onButton();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                // Returning true for ACTION_DOWN claims the gesture, and that is what lets the
                // later ACTION_UP arrive here.
                return true;
            }
        });

        // Touches on the button are consumed by the button's listener and don't reach here; a
        // release anywhere else in the view calls onViewTouched.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (mMessageAdapter != null)
                            mMessageAdapter.onViewTouched();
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
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.updateActionBarStates(mSavedActionBarStates);
    }

}
