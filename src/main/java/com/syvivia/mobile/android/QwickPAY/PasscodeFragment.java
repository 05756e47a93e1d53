/*
 * Shows a four-digit passcode keypad and steps the user through entering the current passcode,
 * creating a new one and re-entering it, depending on the chosen PasscodeAction. Each key press is
 * appended to the buffer of the active stage, the check boxes and the Cancel/Delete label are
 * redrawn, and a full buffer moves to the next stage or is checked through the PasscodeAdapter
 * callbacks. initialize() must run before the view is created, because onViewCreated() ends in
 * reset(), which reads the action and the first hint. The activity's action bar states are saved
 * on attach, replaced on resume and restored on detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Passcode keypad screen. mPINStage is the entry stage: 0 is the current passcode, 1 the new
 * passcode, 2 the re-entry of the new one. Each stage has its own buffer, and the four check boxes
 * show how far the active buffer is filled.
 */
public class PasscodeFragment extends Fragment {
    public enum PasscodeAction {
        PASSCODE_SET,
        PASSCODE_CHANGE,
        PASSCODE_VERIFY
    };

    /**
     * Number of digits that makes a stage complete; completedPIN() compares the active buffer
     * length against it, and updatePINDisplay() has exactly four check boxes to match.
     */
    private static int PIN_LENGTH = 4;
    
    private PasscodeAdapter mPasscodeAdapter;
    private PasscodeAction mPasscodeAction;

    private LinearLayout mPINContainer;
    private CheckBox mPIN1CheckBox;
    private CheckBox mPIN2CheckBox;
    private CheckBox mPIN3CheckBox;
    private CheckBox mPIN4CheckBox;
    
    private Button mNum0Button;
    private Button mNum1Button;
    private Button mNum2Button;
    private Button mNum3Button;
    private Button mNum4Button;
    private Button mNum5Button;
    private Button mNum6Button;
    private Button mNum7Button;
    private Button mNum8Button;
    private Button mNum9Button;
    
    private TextView mTitleTextVieW;
    private TextView mHintTextVieW;
    private TextView mCancelDeleteTextView;

    /**
     * When true, the Cancel/Delete key on an empty buffer reports cancellation to the adapter and
     * is labelled "Cancel"; when false it shows no label and does nothing on an empty buffer.
     */
    private boolean mCancellable;
    
    private int mPINStage;

    private String mCurrentPIN;
    private String mNewPIN;
    private String mNewPIN2;
    
    /**
     * Action bar states captured in onAttach() and put back in onDetach(), so the screen's own
     * title settings last only while the fragment is attached.
     */
    private ActionBarStates mSavedActionBarStates = null;

    private static String mTitle = "Passcode";
    /**
     * Passed to updateTitleHint() on every reset and stage change; it is used only in the verify
     * action or in stage 2, and an empty or null value falls back to the built-in hint.
     */
    private String mFirstHint = "";

    /**
     * Must be called before the view is created, since reset() in onViewCreated() picks the
     * starting stage from the action and shows the hint.
     */
    public void initialize(PasscodeAdapter adapter, PasscodeAction action, boolean cancellable, String hint) {
        mPasscodeAdapter = adapter;
        mPasscodeAction = action;
        mCancellable = cancellable;
        mFirstHint = hint;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        saveActionBarStates();
    }

    @Override
    public void onDetach() {
        restoreActionBarStates();
        
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateActionBarStates();
        hideKeyboard();
    }
    
    public void updateActionBarStates() {
        MainActivity activity = (MainActivity)getActivity();
        
        if (activity != null) {
            // Replaces the bar with this screen's title each time the fragment resumes.
            activity.updateActionBarStates(new ActionBarStates(mTitle, false, mCancellable));
        }
    }
    
    public void saveActionBarStates() {
        MainActivity activity = (MainActivity)getActivity();
        
        if (activity != null) {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }
    
    public void restoreActionBarStates() {
        MainActivity activity = (MainActivity)getActivity();
        
        if (activity != null) {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    public void hideKeyboard() {
        MainActivity activity = (MainActivity)getActivity();
        
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            
            if (inputManager != null) {
                View currentFocusView = activity.getCurrentFocus();

                if (currentFocusView != null) {
                    inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
                }
                else {
                    // With no focused view there is no window token to pass, so null is used.
                    inputManager.hideSoftInputFromWindow(null, 0);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_passcode, container, false);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleTextVieW = (TextView)view.findViewById(R.id.textViewTitle);
        mPINContainer = (LinearLayout)view.findViewById(R.id.containerPIN);
        mPIN1CheckBox = (CheckBox)view.findViewById(R.id.checkboxPIN1);
        mPIN2CheckBox = (CheckBox)view.findViewById(R.id.checkboxPIN2);
        mPIN3CheckBox = (CheckBox)view.findViewById(R.id.checkboxPIN3);
        mPIN4CheckBox = (CheckBox)view.findViewById(R.id.checkboxPIN4);
        
        mHintTextVieW = (TextView)view.findViewById(R.id.textViewHint);

        mNum1Button = (Button)view.findViewById(R.id.buttonNum1);
        mNum2Button = (Button)view.findViewById(R.id.buttonNum2);
        mNum3Button = (Button)view.findViewById(R.id.buttonNum3);
        mNum4Button = (Button)view.findViewById(R.id.buttonNum4);
        mNum5Button = (Button)view.findViewById(R.id.buttonNum5);
        mNum6Button = (Button)view.findViewById(R.id.buttonNum6);
        mNum7Button = (Button)view.findViewById(R.id.buttonNum7);
        mNum8Button = (Button)view.findViewById(R.id.buttonNum8);
        mNum9Button = (Button)view.findViewById(R.id.buttonNum9);
        mNum0Button = (Button)view.findViewById(R.id.buttonNum0);

        mCancelDeleteTextView = (TextView)view.findViewById(R.id.textViewCancelDelete);

        // Each key shows its digit on the first line and the letters below it; "1" and "0" get
        // blank letters so every key keeps two lines.
        mNum1Button.setText(getNumKeySpannable("1", "   "));
        mNum2Button.setText(getNumKeySpannable("2", "ABC"));
        mNum3Button.setText(getNumKeySpannable("3", "DEF"));
        mNum4Button.setText(getNumKeySpannable("4", "GHI"));
        mNum5Button.setText(getNumKeySpannable("5", "JKL"));
        mNum6Button.setText(getNumKeySpannable("6", "MNO"));
        mNum7Button.setText(getNumKeySpannable("7", "PQRS"));
        mNum8Button.setText(getNumKeySpannable("8", "TUV"));
        mNum9Button.setText(getNumKeySpannable("9", "WXYZ"));
        mNum0Button.setText(getNumKeySpannable("0", "   "));

        //
        // One listener for all number keys; the key value is taken from the button tag
        //
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof Button) {
                    Button button = (Button)view;
                    // The digit comes from the button's tag, so each number button must have a
                    // String tag holding its digit, or the cast fails.
                    String key = (String)button.getTag();

                    keyEntered(key);
                }
            }
        };

        mNum1Button.setOnClickListener(buttonClickListener);
        mNum2Button.setOnClickListener(buttonClickListener);
        mNum3Button.setOnClickListener(buttonClickListener);
        mNum4Button.setOnClickListener(buttonClickListener);
        mNum5Button.setOnClickListener(buttonClickListener);
        mNum6Button.setOnClickListener(buttonClickListener);
        mNum7Button.setOnClickListener(buttonClickListener);
        mNum8Button.setOnClickListener(buttonClickListener);
        mNum9Button.setOnClickListener(buttonClickListener);
        mNum0Button.setOnClickListener(buttonClickListener);

        mCancelDeleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDeleteKeyEntered();
            }
        });

        // Starts the first stage and draws the empty indicators and hint now that all views are
        // bound.
        reset();
    }

    protected SpannableStringBuilder getNumKeySpannable(String key, String letters) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // For "2" and "ABC" the text is "2\nABC": the digit spans 0..1 at full size and the
        // letters span 2..5 at 0.3 of it, skipping the newline at index 1.
        sb.append(key + '\n' + letters);
        sb.setSpan(new RelativeSizeSpan(1f), 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (letters != null && !letters.isEmpty()) {
            sb.setSpan(new RelativeSizeSpan(0.3f), key.length() + 1, key.length() + letters.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return sb;
    }

    protected void reset() {
        mPINStage = 0;
        mCurrentPIN = "";
        mNewPIN = "";
        mNewPIN2 = "";

        // Setting a passcode has no old one to check, so it starts at stage 1; changing and
        // verifying both start by checking the current passcode at stage 0. With a null action the
        // stage stays 0.
        if (mPasscodeAction == PasscodeAction.PASSCODE_SET) {
            mPINStage = 1;
        }
        else if (mPasscodeAction == PasscodeAction.PASSCODE_CHANGE) {
            mPINStage = 0;
        }
        else if (mPasscodeAction == PasscodeAction.PASSCODE_VERIFY) {
            mPINStage = 0;
        }

        updateTitleHint(mFirstHint);
        updatePINDisplay();
    }

    /**
     * Returns the length of whichever buffer mPINStage selects, or 0 for a stage outside 0 to 2.
     */
    protected int getPINLength() {
        int len = 0;
        
        if (mPINStage == 0) {
            len = mCurrentPIN.length();
        }
        else if (mPINStage == 1) {
            len = mNewPIN.length();
        }
        else if (mPINStage == 2) {
            len = mNewPIN2.length();
        }
        
        return len;
    }

    protected boolean completedPIN() {
        return getPINLength() >= PIN_LENGTH;
    }

    /**
     * Appends the digit to the active buffer, redraws, and once the buffer reaches PIN_LENGTH acts
     * on the stage: stage 0 asks the adapter to verify, stage 1 moves to re-entry, stage 2
     * compares the two new entries.
     */
    protected void keyEntered(String key) {
        if (mPINStage == 0) {
            mCurrentPIN += key;
        }
        else if (mPINStage == 1) {
            mNewPIN += key;
        }
        else if (mPINStage == 2) {
            mNewPIN2 += key;
        }

        updatePINDisplay();

        if (completedPIN()) {
            if (mPINStage == 0) {
                if (mPasscodeAdapter != null) {
                    // A correct current passcode ends the flow for the verify action; for a change
                    // it moves on to stage 1 to create the new passcode.
                    if (mPasscodeAdapter.onPasscodeVerify(mCurrentPIN) == true) {
                        if (mPasscodeAction == PasscodeAction.PASSCODE_VERIFY) {
                            if (mPasscodeAdapter != null) {
                                mPasscodeAdapter.onPasscodeVerified();
                            }
                        }
                        else {
                            mPINStage++;
                            updatePINDisplay();
                            updateTitleHint(mFirstHint);
                        }
                    }
                    else {
                        // A wrong passcode empties only the current buffer so the user retries at
                        // stage 0; showAlert with an empty message shakes and vibrates for 500 ms,
                        // and the hint is then set back from mFirstHint.
                        mCurrentPIN = "";
                        updatePINDisplay();
                        showAlert("", 500);
                        updateTitleHint(mFirstHint);
                    }
                }
            }
            else if (mPINStage == 1) {
                // The first entry of the new passcode is kept in mNewPIN while the re-entry
                // collects into mNewPIN2.
                mPINStage++;
                updatePINDisplay();
                updateTitleHint(mFirstHint);
            }
            else if (mPINStage == 2) {
                checkNewPIN();
            }
        }
    }

    /**
     * Drops the last character; a one-character or empty string gives "", since len is then 0 or
     * -1 and substring is skipped.
     */
    protected String removeLastCharacter(String s) {
        String output = "";
        int len = s.length() - 1;
        
        if (len > 0) {
            output = s.substring(0, len);
        }
        
        return output;
    }

    /**
     * One key does two jobs: with an empty active buffer it cancels, if allowed, and otherwise it
     * deletes the last digit of that buffer only.
     */
    protected void cancelDeleteKeyEntered() {
        int pinLength = getPINLength();

        if (pinLength == 0) {
            if (mCancellable == true) {
                if (mPasscodeAdapter != null) {
                    mPasscodeAdapter.onPasscodeCancelled();
                }
            }
        }
        else {
            if (mPINStage == 0) {
                mCurrentPIN = removeLastCharacter(mCurrentPIN);
            }
            else if (mPINStage == 1) {
                mNewPIN = removeLastCharacter(mNewPIN);
            }
            else if (mPINStage == 2) {
                mNewPIN2 = removeLastCharacter(mNewPIN2);
            }

            updatePINDisplay();
        }
    }

    /**
     * Checks the first N boxes for a buffer of length N, for example length 2 checks boxes 1 and
     * 2, and labels the key "Delete" whenever there is something to delete.
     */
    protected void updatePINDisplay() {
        int pinLength = getPINLength();

        mPIN1CheckBox.setChecked(pinLength >= 1);
        mPIN2CheckBox.setChecked(pinLength >= 2);
        mPIN3CheckBox.setChecked(pinLength >= 3);
        mPIN4CheckBox.setChecked(pinLength >= 4);

        if (pinLength > 0) {
            mCancelDeleteTextView.setText("Delete");
        }
        else {
            if (mCancellable == true) {
                mCancelDeleteTextView.setText("Cancel");
            }
            else {
                mCancelDeleteTextView.setText("");
            }
        }
    }

    /**
     * Posts to the UI thread through the host activity, so it needs the fragment to be attached.
     */
    protected void setTitle(final String message) {
        Activity activity = getActivity();
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mTitleTextVieW.setText(message);
            }
        });
    }
    
    protected void setHint(final String message) {
        Activity activity = getActivity();
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mHintTextVieW.setText(message);
            }
        });
    }

    /**
     * For set and change the title is "Enter Passcode" and the hint follows the stage, with the
     * given hint used only at stage 2; for verify the title is "Locked" and the given hint is used
     * whenever it is non-empty.
     */
    protected void updateTitleHint(String hint) {
        if (mPasscodeAction == PasscodeAction.PASSCODE_SET || mPasscodeAction == PasscodeAction.PASSCODE_CHANGE) {
            mTitleTextVieW.setText("Enter Passcode");

            if (mPINStage == 0) {
                setHint("Enter Old Passcode");
            }
            else if (mPINStage == 1) { 
                setHint("Create Your Passcode");
            }
            else if (mPINStage == 2) {
                if (hint != null && !hint.isEmpty()) {
                    setHint(hint);
                }
                else {
                    setHint("Re-enter Your New Passcode");
                }
            }
        }
        else if (mPasscodeAction == PasscodeAction.PASSCODE_VERIFY) {
            setTitle("Locked");
            
            if (hint != null && !hint.isEmpty()) {
                setHint(hint);
            }
            else {
                setHint("Enter Passcode to Unlock");
            }
        }
    }

    protected void shakePIN() {
        if (mPINContainer != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_animation);

            mPINContainer.startAnimation(animation);
        }
    }

    /**
     * Puts the message where the hint goes, then shakes the indicator row; delay is also the
     * vibration time, and 0 or less skips vibrating.
     */
    protected void showAlert(String message, int delay) {
        updateTitleHint(message);
        shakePIN();
        
        // delay is the vibration duration in milliseconds
        if (delay > 0) {
            Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            
            if (v != null) {
                v.vibrate(delay);
            }
        }
    }
    
    /**
     * A mismatch clears only the re-entry and stays at stage 2, so mNewPIN is kept and the user
     * types the confirmation again; a match hands mNewPIN to the adapter.
     */
    protected void checkNewPIN() {
        if (mNewPIN.compareTo(mNewPIN2) != 0) {
            mNewPIN2 = "";
            updatePINDisplay();
            showAlert("Passcode did not match.", 500);
        }
        else {
            if (mPasscodeAdapter != null) {
                mPasscodeAdapter.onPasscodeUpdate(mNewPIN);
            }
        }
    }
}
