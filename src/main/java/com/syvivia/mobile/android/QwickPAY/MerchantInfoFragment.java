/*
 * Runs the merchant login screen. Credentials typed into two fields are stored through the session
 * manager, which then starts or ends a real or demo merchant session, and updateUI redraws the
 * widgets for the resulting state. The session manager set by initialize is state shared by nearly
 * every handler, so initialize must run before the view is created. Turning the demo switch on
 * while a real account is logged in opens a caution popup with this fragment as its
 * MessagePopupAdapter. mConfirmingDemoLogin keeps the switch listener from reacting while the code
 * flips the switch itself during that exchange.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.MerchantSettings;

public class MerchantInfoFragment extends Fragment implements MessagePopupAdapter {
    /**
     * Debounce window in milliseconds, measured with SystemClock.elapsedRealtime, for the
     * login/logout button.
     */
    private static long CLICK_DEBOUNCE_TIME = 1000;

    private SessionManager mSessionManager;
    private Button mButtonLogin;
    private EditText mEditTextMerchantID;
    private EditText mEditTextPassword;
    private Button mButtonSignUp;
    private Switch mDemoSwitch;
    private TextView mDemoSwitchText;
    private TextView mTextViewLogInBottom1;
    private TextView mTextViewLogInBottom2;
    private Button mDemoMode;
    private Button mHelpMode;

    private String mTitle = "QwickPAY";
    /**
     * Time of the last accepted login/logout tap. Starting at 0 lets the first tap through unless
     * the device booted less than 1000 ms ago.
     */
    private long mLastClickTime = 0;
    /**
     * True while the demo caution popup is open. It is set before the switch is changed in code,
     * so the change listener ignores that change. onButton1 and onButton2 clear it.
     */
    private boolean mConfirmingDemoLogin = false;

    public MerchantInfoFragment() {
    }

    /**
     * Must be called before the view is created. updateUI, the handlers and setDemoAccount use
     * mSessionManager without a null check on several paths.
     */
    public void initialize(SessionManager sessionManager) {
        mSessionManager = sessionManager;
    }

    /**
     * Takes the window token from the currently focused view, so nothing happens when no view has
     * focus. Needs the fragment to be attached to an activity.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_merchant_info, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEditTextMerchantID = (EditText) view.findViewById(R.id.editTextMerchantID);
        mEditTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
        mButtonLogin = (Button) view.findViewById(R.id.buttonLogin);
        mButtonSignUp = (Button) view.findViewById(R.id.buttonSignUp);
        mDemoSwitchText = (TextView) view.findViewById(R.id.demo_mode_text);
        mDemoSwitch = (Switch) view.findViewById(R.id.demoSwitch);
        mDemoMode = (Button) view.findViewById(R.id.demo_mode);
        mHelpMode = (Button) view.findViewById(R.id.help_mode);
        mTextViewLogInBottom1 = (TextView) view.findViewById(R.id.textViewLoginBottom1);
        mTextViewLogInBottom2 = (TextView) view.findViewById(R.id.textViewLoginBottom2);

        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before the debounce check, so even an ignored tap hides the keyboard.
                hideKeyboard();
                // Example: with an accepted tap at 5000 ms, a tap at 5600 ms is ignored (600 <
                // 1000) and one at 6100 ms is accepted. Ignored taps don't move mLastClickTime, so
                // the window counts from the last accepted tap.
                if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_DEBOUNCE_TIME)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();
                // One button both logs in and logs out; updateUI sets its label to match.
                if (isAccountLoggedIn())
                    accountLogout();
                else
                    accountLogin();
            }
        });

        mButtonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSessionManager.showSignUpPortalFragment();
            }

        });

        mDemoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Skips switch changes made by confirmDemoLogin and onButton1.
                if (mConfirmingDemoLogin)
                    return;
                // Switching on while already in demo mode does nothing. Switching on with a real
                // account logged in asks for confirmation first; otherwise it starts demo mode at
                // once. Switching off goes through setDemoAccount(false), which logs out and
                // clears the password.
                if (b) {
                    if (!isDemoAccount()) {
                        if (isAccountLoggedIn())
                            confirmDemoLogin();
                        else
                            demoAccountLogin();
                    }
                } else {
                    setDemoAccount(false);
                }
            }
        });

        mDemoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                demoAccountLogin();
            }
        });

        mHelpMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSessionManager.showHelpPortalFragment();
            }
        });

        // Brings the freshly bound widgets in line with the current session state.
        updateUI();
    }

    /**
     * Puts the switch back off and sets the flag first, so the listener ignores that change. The
     * switch stays off unless the user confirms; the popup's answer comes back through onButton1
     * or onButton2.
     */
    private void confirmDemoLogin() {
        mConfirmingDemoLogin = true;
        mDemoSwitch.setChecked(false);

        String title = "" + getResources().getString(R.string.caution_title);
        String message = "" + getResources().getString(R.string.caution_message);
        String button1 = "" +  getResources().getString(R.string.turn_on_demo_mode);
        String button2 = "" + getResources().getString(R.string.cancel_demo_mode);

        // style 0: green "yes" button
        mSessionManager.showMessagePopupFragment(0,
                title, message, button1, button2, this);
    }

    /**
     * Reports false while there is no session manager, which sends updateUI to its non-demo
     * branch.
     */
    private boolean isDemoAccount() {
        if (mSessionManager != null)
            return mSessionManager.isDemoAccount();
        return false;
    }

    private boolean isAccountLoggedIn() {
        if (mSessionManager != null)
            return mSessionManager.isAccountLoggedIn();
        return false;
    }

    /**
     * Does nothing when no account is logged in. Redraws the screen after logging out.
     */
    private void accountLogout() {
        if (!isAccountLoggedIn())
            return;
        mSessionManager.merchantAccountLogout();
        updateUI();
    }

    /**
     * Ends any real session before marking the settings as demo, then logs in. If the settings are
     * already in demo mode, setDemoAccount returns early and only the login call does anything.
     */
    private void demoAccountLogin() {
        if (isAccountLoggedIn())
            accountLogout();
        setDemoAccount(true);
        mSessionManager.merchantAccountLogin();
    }

    /**
     * Ignored if an account is already logged in. Field text is passed on as typed; empty fields
     * become empty strings, and nothing is checked here.
     */
    private void accountLogin() {
        if (isAccountLoggedIn())
            return;

        String merchantID = mEditTextMerchantID.getText().toString();
        String password = mEditTextPassword.getText().toString();

        MerchantSettings merchantSettings = new MerchantSettings(merchantID, password, false);
        mSessionManager.setMerchantSettings(merchantSettings);
        mSessionManager.saveMerchantSettings(merchantSettings);
        // Redraws from the newly saved settings before merchantAccountLogin is called.
        updateUI();

        mSessionManager.merchantAccountLogin();
    }

    /**
     * Returns early when the demo flag already matches. Otherwise it logs out, clears the stored
     * password, changes the flag, then sets and persists the settings. getMerchantSettings must
     * not return null here.
     */
    private void setDemoAccount(boolean demo) {
        MerchantSettings settings = mSessionManager.getMerchantSettings();
        if (demo == settings.isDemoAccount())
            return;
        accountLogout();
        settings.setPassword("");
        settings.setDemoAccount(demo);
        mSessionManager.setMerchantSettings(settings);
        mSessionManager.saveMerchantSettings(settings);
        updateUI();
    }

    /**
     * Returns "" when no last login date is stored. Otherwise returns the resource text, a space,
     * the date and a period, e.g. date D gives "<text> D.".
     */
    private String getLastLoggedInInfo() {
        String info = "";
        if (!mSessionManager.getLastLoggedInDate().isEmpty())
            info = getResources().getString(R.string.blank_log_in_credentials) + " " + mSessionManager.getLastLoggedInDate() + ".";
        return info;
    }

    /**
     * Draws one of three states, checked in this order: demo mode, logged out, logged in.
     */
    protected void updateUI() {
        updateActionBarStates();
        if (isDemoAccount()) {
            mEditTextMerchantID.setVisibility(View.GONE);
            mEditTextPassword.setVisibility(View.GONE);
            mButtonLogin.setVisibility(View.GONE);
            mButtonSignUp.setVisibility(View.GONE);
            mDemoSwitchText.setVisibility(View.VISIBLE);
            mDemoSwitch.setVisibility(View.VISIBLE);
            mDemoSwitch.setChecked(true);
            mDemoMode.setVisibility(View.GONE);
            mHelpMode.setVisibility(View.GONE);
            mTextViewLogInBottom1.setVisibility(View.VISIBLE);
            mTextViewLogInBottom2.setVisibility(View.VISIBLE);
            mTextViewLogInBottom1.setText(R.string.blank_demo_screen);
            mTextViewLogInBottom2.setText(R.string.blank_demo_credentials);
            mDemoSwitch.setChecked(true);
            mEditTextMerchantID.setText("");
            mEditTextPassword.setText("");
        } else {
            // Logged out: the fields are editable, and the sign-up, demo and help buttons show.
            // The bottom texts are filled in but hidden.
            if (!isAccountLoggedIn()) {
                mButtonLogin.setText("Login");
                mEditTextMerchantID.setVisibility(View.VISIBLE);
                mEditTextPassword.setVisibility(View.VISIBLE);
                mEditTextMerchantID.setEnabled(true);
                mEditTextPassword.setEnabled(true);
                mButtonLogin.setVisibility(View.VISIBLE);
                mButtonSignUp.setVisibility(View.VISIBLE);
                mDemoSwitchText.setVisibility(View.GONE);
                mDemoSwitch.setVisibility(View.GONE);
                mDemoSwitch.setChecked(false);
                mDemoMode.setVisibility(View.VISIBLE);
                mHelpMode.setVisibility(View.VISIBLE);
                mTextViewLogInBottom1.setVisibility(View.GONE);
                mTextViewLogInBottom2.setVisibility(View.GONE);
                mTextViewLogInBottom1.setText(R.string.blank_log_in_screen);
                mTextViewLogInBottom2.setText(getLastLoggedInInfo());
            } else {
                mButtonLogin.setText("Logout");
                mEditTextMerchantID.setVisibility(View.VISIBLE);
                mEditTextPassword.setVisibility(View.VISIBLE);
                mEditTextMerchantID.setEnabled(false);
                mEditTextPassword.setEnabled(false);
                mButtonLogin.setVisibility(View.VISIBLE);
                mButtonSignUp.setVisibility(View.GONE);
                mDemoSwitchText.setVisibility(View.VISIBLE);
                mDemoSwitch.setVisibility(View.VISIBLE);
                mDemoSwitch.setChecked(false);
                mDemoMode.setVisibility(View.GONE);
                mHelpMode.setVisibility(View.GONE);
                mTextViewLogInBottom1.setVisibility(View.VISIBLE);
                mTextViewLogInBottom2.setVisibility(View.VISIBLE);
                mTextViewLogInBottom1.setText(R.string.blank_log_in_screen);
                mTextViewLogInBottom2.setText(getLastLoggedInInfo());
            }
            // Both non-demo states refill the fields from the stored settings. With null settings
            // the fields keep whatever text they had.
            MerchantSettings settings = mSessionManager.getMerchantSettings();
            if (settings != null) {
                mEditTextMerchantID.setText(settings.getID());
                mEditTextPassword.setText(settings.getPassword());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies this screen's action bar when it comes back to the foreground.
        updateActionBarStates();
    }

    public void updateActionBarStates() {
        // Does nothing when detached. The last flag is true when either a real or a demo session
        // is active.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.updateActionBarStates(new ActionBarStates(mTitle, false, isAccountLoggedIn() || isDemoAccount()));
    }

    @Override
    public void onButton1() {
        // Pops the fragment back stack, then rechecks the switch while the flag is still true. If
        // the flag were cleared first, the listener would see a logged-in, non-demo account and
        // call confirmDemoLogin again.
        getFragmentManager().popBackStack();
        mDemoSwitch.setChecked(true);
        mConfirmingDemoLogin = false;
        demoAccountLogin();
    }

    @Override
    public void onButton2() {
        // The switch was already turned off in confirmDemoLogin, so cancelling only clears the
        // flag and pops the back stack.
        mConfirmingDemoLogin = false;
        getFragmentManager().popBackStack();
    }

}
