/*
 * Shows a modal choice popup and forwards the tapped button to its adapter. While it is shown, it
 * blanks the action bar title and turns off back and the drawer. initialize must run before the
 * view is made, because onCreateView reads the stored title, message and labels; the five labels
 * and the five button ids line up by index. onAttach saves the activity's action bar states and
 * onDetach puts them back, so the screen beneath gets its own bar again when the popup goes.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Popup with a title, a message, up to four option buttons and a cancel button; an empty label
 * hides its button. The adapter hears the press and takes the popup away.
 */
public class OptionsPopupFragment extends Fragment {
    /**
     * Action bar states of the screen beneath, read in onAttach and restored in onDetach.
     */
    private ActionBarStates mSavedActionBarStates = null;

    private String mTitle = "";
    private String mMessage = "";
    /**
     * Holds buttons one to four and then cancel. The index matches buttonIds in onCreateView and
     * the cases in onButton.
     */
    private String[] mButtonTexts;
    private OptionsPopupAdapter mOptionsPopupAdapter = null;

    public void initialize(String title, String message, String button1, String button2, String button3, String button4,
                           String cancelButton, OptionsPopupAdapter optionsPopupAdapter) {
        mTitle = title;
        mMessage = message;
        mButtonTexts = new String[] {button1, button2, button3, button4, cancelButton};
        mOptionsPopupAdapter = optionsPopupAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_options_popup, container, false);

        ((TextView) view.findViewById(R.id.titleTextView)).setText(mTitle);
        ((TextView) view.findViewById(R.id.messageTextView)).setText(mMessage);

        int[] buttonIds = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.cancelButton};
        for (int i = 0; i < buttonIds.length; i++) {
            // Copied to a final local so that each listener keeps its own index.
            final int index = i;
            Button button = (Button) view.findViewById(buttonIds[i]);
            button.setText(mButtonTexts[i]);
            // A null or empty label hides the button with GONE, so the button takes no space in
            // the layout.
            button.setVisibility(mButtonTexts[i] == null || mButtonTexts[i].isEmpty() ? View.GONE : View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButton(index);
                }
            });
        }
        return view;
    }

    /**
     * Index 4, the cancel button, falls to the default case. Without an adapter a press does
     * nothing and the popup stays.
     */
    private void onButton(int index) {
        if (mOptionsPopupAdapter == null) {
            return;
        }
        switch (index) {
            case 0: mOptionsPopupAdapter.onButton1(); break;
            case 1: mOptionsPopupAdapter.onButton2(); break;
            case 2: mOptionsPopupAdapter.onButton3(); break;
            case 3: mOptionsPopupAdapter.onButton4(); break;
            default: mOptionsPopupAdapter.onCancelButton(); break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, or this cast fails.
        mSavedActionBarStates = ((MainActivity) activity).getActionBarStates();
    }

    @Override
    public void onDetach() {
        MainActivity activity = (MainActivity) getActivity();
        // getActivity can already be null at detach; in that case the saved states are not
        // restored.
        if (activity != null)
            activity.updateActionBarStates(mSavedActionBarStates);
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Runs on every resume, after onAttach has saved the earlier states. It sets an empty
        // title with back and the drawer both off.
        super.onResume();
        ((MainActivity) getActivity()).updateActionBarStates(new ActionBarStates("", false, false));
    }
}
