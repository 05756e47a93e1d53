/*
 * Hosts the point-of-sale screens. It creates a SessionManager that shows each fragment and runs
 * the security checks, and it wires a navigation drawer whose item positions open sale, void,
 * refund, history, account and settings screens. Fragments push title, back and drawer flags
 * through updateActionBarStates, and the activity keeps the action bar and drawer in step with
 * them. Guarded functions go through runFunctionSecurityCheck, which records a pending
 * FunctionType for the later success or cancel callback to open or drop. An auto-login is armed in
 * onCreate and runs either at once or after the app security check succeeds. The screen is locked
 * to a portrait pair on handsets or a landscape pair on xlarge screens, and a connectivity
 * receiver registered from onResume to onPause reports network loss and recovery.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.syvivia.mobile.android.QwickPAY.PasscodeManager.FunctionType;
import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.MerchantSettings;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentMethod;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionType;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, AppSecurityAdapter, FunctionSecurityAdapter, MessageAdapter {
    private static String TAG = "QwickPAY MainAcitivity";

    public NavigationDrawerFragment mNavigationDrawerFragment;

    private String mTitle;
    private Menu mMainMenu = null;
    /**
     * When false, the back key does nothing at all. It is set from ActionBarStates.
     */
    private boolean mAllowBack = false;
    /**
     * Drawer flag from ActionBarStates; updateNaviagtion uses it to decide whether the action bar
     * and drawer are shown.
     */
    private boolean mAllowDrawer = true;

    /**
     * Last connectivity state seen by NetworkReceiver. It starts true, so a first broadcast that
     * reports a connection shows no "restored" message.
     */
    private boolean mNetworkConnected = true;

    private SessionManager mSessionManager;
    /**
     * Function whose security prompt is outstanding; NONE when nothing is pending. Read and reset
     * by onFunctionSecuritySuccess and onFunctionSecurityCancelled.
     */
    private FunctionType mPendingFunctionType = FunctionType.NONE;
    /**
     * Armed in onCreate and consumed once by runAutoLoginCheck.
     */
    private boolean mPendingAutoLogin = false;

    /**
     * Orientation last requested from the system. It is UNSPECIFIED until onCreate's first
     * updateOrientation call, so that call always issues a request.
     */
    private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean mPaused = false;
    private NetworkReceiver mNetworkReceiver = null;
    private OrientationEventListener mOrientationListener = null;

    /**
     * Masks the screen-size bits of the layout configuration; true for xlarge and any larger size
     * class.
     */
    public static boolean isXLargeScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();
        mPaused = true;

        // Stops sensor callbacks while paused; onResume enables the listener again.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

        // Pairs with the registerReceiver in onResume, which registers the same receiver object
        // again on each resume.
        unregisterReceiver(mNetworkReceiver);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
        // Repeats the app security check each time the activity returns to the foreground; unlike
        // in onCreate, the result is not used here.
        runSecurityCheck();
        mPaused = false;
        if (mSessionManager != null) {
            mSessionManager.updateFragmentState();
        }

        if ((mOrientationListener != null) && mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }

        // Created on the first resume and reused across later pause/resume cycles.
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // The session started location updates in onCreate; a closed activity takes no more.
        mSessionManager.stopMonitorLocation();
        super.onDestroy();
    }

    /**
     * Maps a device angle in degrees to one of two locked orientations: the landscape pair on
     * xlarge screens, the portrait pair otherwise. From the normal lock, only an angle strictly
     * between 160 and 200 flips to reverse. From any other lock, only an angle above 340 or below
     * 20 selects normal. The gap keeps small tilts from toggling. Example: a handset locked to
     * PORTRAIT reading 170 switches to REVERSE_PORTRAIT and stays there at 90. An
     * ORIENTATION_UNKNOWN value of -1 counts as below 20.
     */
    protected void updateOrientation(int orientation) {
        int rotation;
        boolean xlarge = isXLargeScreen(getApplicationContext());
        if (xlarge) {
            if (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                if ((orientation > 160) && (orientation < 200)) {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            } else {
                if ((orientation > 340) || (orientation < 20)) {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
        } else {
            if (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if ((orientation > 160) && (orientation < 200)) {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            } else {
                if ((orientation > 340) || (orientation < 20)) {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            }
        }

        // Only a change reaches setRequestedOrientation, so the frequent listener callbacks that
        // resolve to the same lock have no effect.
        if (mScreenOrientation != rotation) {
            mScreenOrientation = rotation;
            setRequestedOrientation(mScreenOrientation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session must exist before anything below, because the drawer, the security checks
        // and every screen call use it.
        mSessionManager = new SessionManager(this);
        mSessionManager.startMonitorLocation();

        // Seeds the lock before the sensor reports. Starting from UNSPECIFIED, 90 on a tablet
        // resolves to REVERSE_LANDSCAPE and 0 on a handset resolves to PORTRAIT.
        if (isXLargeScreen(getApplicationContext()) ) {
            //Tablet
            updateOrientation(90);

        } else {
            //Handset
            updateOrientation(0);
        }

        // Forwards each raw angle from the sensor to updateOrientation.
        OrientationEventListener listener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                Display display = getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                updateOrientation(orientation);
            }
        };

        mOrientationListener = listener;
        // On a device without an orientation sensor, the lock from the seeding call above stays in
        // place.
        if (listener.canDetectOrientation()) {
            listener.enable();
        }

        setContentView(R.layout.activity_main);

        // The drawer fragment comes from the inflated layout, so setContentView must run first. It
        // receives the session before setUp.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.initialize(mSessionManager);

        // Set up the drawer.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNavigationDrawerFragment.setUp(
                this,
                inflater,
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mSessionManager.showMerchantInfoFragment();

        // Auto-login is armed for a validated merchant account or a demo account. A true security
        // result defers the login to onAppSecuritySuccess; otherwise it runs immediately.
        mPendingAutoLogin = mSessionManager.merchantAccountValidated() || mSessionManager.isDemoAccount();
        if (!runSecurityCheck()) {
            runAutoLoginCheck();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // While the drawer is closed, the activity's own title is restored and the menu is
        // reported as handled; with the drawer open, default handling applies.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is examined, and an empty result array is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mSessionManager != null) {
                mSessionManager.onPermissionGranted(requestCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onButton() {
        // Message fragments get this activity as their MessageAdapter, so a button press or a
        // touch dismisses the message by popping the top back stack entry.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onViewTouched() {
        getFragmentManager().popBackStack();
    }

    protected void popLastFragment() {
        // Does nothing when the back stack is empty.
        if ((getFragmentManager() == null) || (getFragmentManager().getBackStackEntryCount() == 0))
            return;

        getFragmentManager().popBackStack();
    }


    public void updateActionBarStates(ActionBarStates states) {
        // A null argument leaves the title and flags unchanged.
        if (states != null) {
            mTitle = states.mTitle;
            mAllowBack = states.mAllowBack;
            mAllowDrawer = states.mAllowDrawer;
            updateMenuVisibility();
            updateNaviagtion();
        }
    }
    /**
     * Returns a new snapshot of the three values, so changes to it do not touch the activity.
     */
    public ActionBarStates getActionBarStates() {
        return new ActionBarStates(mTitle, mAllowBack, mAllowDrawer);
    }

    public void selectDefaultFragment () {
        // Posted to the UI thread, so callers on other threads can use it; position 2 is the sale
        // screen in onNavigationDrawerItemSelected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int position = 2;
                mNavigationDrawerFragment.selectItem(position);
            }
        });
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // updateNaviagtion runs afterwards and may replace this title with the demo title.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);

        updateNaviagtion();
    }

    /**
     * For a demo account the bar always shows "Demo Mode", with the screen title as subtitle only
     * when the drawer is allowed. Otherwise, a non-demo screen with the drawer allowed shows its
     * title and enables the drawer. With the drawer disallowed, the bar and drawer are hidden when
     * more than one back stack entry exists or when no account is logged in. With at most one
     * entry and a logged-in account, both are left as they were.
     */
    public void updateNaviagtion() {
        ActionBar actionBar = getSupportActionBar();
        boolean isDemo = mSessionManager != null ? mSessionManager.isDemoAccount() : false;

        if (mAllowDrawer || isDemo) {
            actionBar.show();
            if(!isDemo) {
                actionBar.setTitle(mTitle);

                String subtitle = "";
                actionBar.setSubtitle(subtitle);
            }
            else {
                actionBar.setTitle("Demo Mode");

                String subtitle = "";
                if (mAllowDrawer) {
                    subtitle = mTitle;
                }
                actionBar.setSubtitle(subtitle);
            }
            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.setDrawerState(true);
            }

        } else {
            if (getFragmentManager().getBackStackEntryCount() > 1) {
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setDrawerState(false);
                }
                actionBar.hide();

            } else if (!mSessionManager.isAccountLoggedIn()) {
                actionBar.hide();
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setDrawerState(false);
                }
            }
        }
    }

    /**
     * Hides the drawer menu for a demo account. It stays visible when there is no session or no
     * merchant settings.
     */
    public void updateMenuVisibility() {

        boolean visible = true;
        if (mSessionManager != null) {
            MerchantSettings settings = mSessionManager.getMerchantSettings();
            if (settings != null) {
                visible = !settings.isDemoAccount();
            }
        }
        mNavigationDrawerFragment.setMenuVisibility(visible);
    }

    @Override
    public void onBackPressed() {
        // Because super.onBackPressed is never called, the back key never closes the activity; it
        // only pops fragments.
        if (mAllowBack) {
            popLastFragment();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Every branch except position 7 clears the back stack first, so the new screen starts a
        // fresh stack. Position 7 opens a browser and leaves the stack alone. Positions not
        // handled here, such as 1, 5 and 8, do nothing.
        if (position == 2) {
            clearFragmentBackstack();
            mSessionManager.showSaleFragment();

        } else if(position == 3)
        {
            clearFragmentBackstack();
            // Drops the session's current transaction before the void screen is built from it; the
            // refund branch does the same.
            mSessionManager.setTransaction(null);
            startVoidFragment();

        } else if(position == 4)
        {
            clearFragmentBackstack();
            mSessionManager.setTransaction(null);
            startRefundFragment();

        } else if(position == 6)
        {
            clearFragmentBackstack();
            mSessionManager.showHistoryFragment();

        } else if(position == 7)
        {
            showOnlineAccount();

        } else if(position == 9)
        {
            clearFragmentBackstack();
            startMerchantInfoFragment();

        } else if(position == 10)
        {
            clearFragmentBackstack();
            startSettingsFragment();

        } else if (position == 11)
        {
            clearFragmentBackstack();
            mSessionManager.showSecurityFragment();

        } else if(position == 12)
        {
            clearFragmentBackstack();
            mSessionManager.showOnlineSupportFragment();

        }
    }

    public void startVoidFragment() {
        // A true result means a security prompt is up, and the screen opens later from
        // onFunctionSecuritySuccess. A false result opens it now.
        if (!runFunctionSecurityCheck(FunctionType.VOID)) {
            mSessionManager.showVoidFragment(getVoidTransaction());
        }
    }

    public void startRefundFragment() {
        if (!runFunctionSecurityCheck(FunctionType.REFUND)) {
            mSessionManager.showRefundFragment(getRefundTransaction());
        }
    }

    public void startMerchantInfoFragment() {
        if (!runFunctionSecurityCheck(FunctionType.MERCHANT_INFO)) {
            mSessionManager.showMerchantInfoFragment();
        }
    }

    public void startSettingsFragment() {
        if (!runFunctionSecurityCheck(FunctionType.SETTINGS)) {
            mSessionManager.showSettingsFragment();
        }
    }

    private PaymentInfo getDemoPaymentInfo() {
        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.AccountNumber = "VTHA123456789";
        paymentInfo.AccountHolderName = "CARDHOLDER/JOHN";
        paymentInfo.PaymentMethod = PaymentMethod.MSR;
        paymentInfo.AccountType = "VISA";

        return paymentInfo;
    }

    private ContactInfo getDemoContactInfo() {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.FirstName = "JOHN";
        contactInfo.LastName = "CARDHOLDER";

        return contactInfo;
    }

    /**
     * Real accounts use the session's current transaction. Demo accounts replace it with a fixed
     * sample void of 9.99 that carries the demo card and contact details.
     */
    private Transaction getVoidTransaction() {
        Transaction transaction = mSessionManager.getTransaction();
        if (mSessionManager.isDemoAccount()) {
            transaction = new Transaction(mSessionManager.getMerchantSettings().getID(), TransactionType.VOID, 9.99, 0.0, 0.0,  0.0, 0.0, 0.0);
            transaction.setID("VTHA123456789");
            transaction.setPaymentInfo(getDemoPaymentInfo());
            transaction.setContactInfo(getDemoContactInfo());
        }
        return transaction;
    }

    private Transaction getRefundTransaction() {
        Transaction transaction = mSessionManager.getTransaction();
        if (mSessionManager.isDemoAccount()) {
            // Unlike the demo void, the demo refund starts with a zero amount.
            transaction = new Transaction(mSessionManager.getMerchantSettings().getID(), TransactionType.REFUND, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
            transaction.setID("VTHA123456789");
            transaction.setPaymentInfo(getDemoPaymentInfo());
            transaction.setContactInfo(getDemoContactInfo());
        }
        return transaction;
    }

    private void showOnlineAccount() {
        // Hands off to an external browser; the activity and its back stack are left as they are.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.payportal.example/"));
        startActivity(intent);
    }

    public void clearFragmentBackstack() {
        FragmentManager fragmentManager = getFragmentManager();

        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the call is skipped when the
        // stack is already empty.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token, so nothing is hidden.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected boolean runSecurityCheck() {
        // With no session, false is returned, which callers treat as "no prompt shown".
        return (mSessionManager != null) ? mSessionManager.checkAppSecurity(getFragmentManager(), this) : false;
    }

    protected boolean runFunctionSecurityCheck(FunctionType type) {
        boolean result = false;
        if (mSessionManager != null) {
            result = mSessionManager.checkFunctionSecurity(getFragmentManager(), this, type);
            // The type is recorded only when a prompt is pending, so a later callback knows which
            // screen to open.
            if (result) {
                mPendingFunctionType = type;
            } else {
                mPendingFunctionType = FunctionType.NONE;
            }
        }
        return result;
    }

    protected void runAutoLoginCheck() {
        if (mPendingAutoLogin) {
            // Cleared before the login call, so each arming triggers at most one login even if
            // security succeeds again.
            mPendingAutoLogin = false;
            mSessionManager.merchantAccountLogin();
        }
    }

    @Override
    public void onAppSecuritySuccess() {
        runAutoLoginCheck();
    }

    @Override
    public void onFunctionSecuritySuccess() {
        if (mPendingFunctionType != FunctionType.NONE) {
            // Pops the top entry, opens the function that was waiting, then resets the type so a
            // repeated callback does nothing.
            popLastFragment();
            showFunctionFragment(mPendingFunctionType);
            mPendingFunctionType = FunctionType.NONE;
        }
    }

    @Override
    public void onFunctionSecurityCancelled() {
        if (mPendingFunctionType != FunctionType.NONE) {
            // Pops the top entry without opening anything and resets the pending type.
            popLastFragment();
            mPendingFunctionType = FunctionType.NONE;
        }
    }

    protected void showFunctionFragment(FunctionType type) {
        // NONE and any other type open no screen.
        switch (type) {
            case VOID:
                mSessionManager.showVoidFragment(getVoidTransaction());
                break;
            case REFUND:
                mSessionManager.showRefundFragment(getRefundTransaction());
                break;
            case SETTINGS:
                mSessionManager.showSettingsFragment();
                break;
            case MERCHANT_INFO:
                mSessionManager.showMerchantInfoFragment();
                break;
        }
    }

    public void showValidationFailure() {
        hideKeyboard();

        String title = getResources().getString(R.string.error_validating_credentials);

        String message = getResources().getString(R.string.error_validating_message);

        // Passes this activity as the MessageAdapter, so the message's button or a touch pops it
        // through onButton or onViewTouched.
        mSessionManager.showMessageFragment(R.drawable.icon_error, title, message, "", this);
    }

    public void showNetworkFailure() {
        // Uses fixed English text, unlike the validation failure, whose strings come from
        // resources.
        mSessionManager.showMessageFragment(R.drawable.icon_error, "No Network", "Alert!  QwickPAY is unable to communicate with the Magensa Gateway.  Make sure your mobile device has a good internet connection (WiFi or Cellular) and try again.", "", this);
    }

    public void showNetworkRestored() {
        mSessionManager.showMessageFragment(R.drawable.icon_warning, "Network Restored", "Success!  QwickPAY is able to connect to the Magensa Gateway.", "", this);
    }

    public boolean isPaused() {
        return mPaused;
    }

    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connected network counts as connected.
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo[] networks = connManager.getAllNetworkInfo();
            boolean isConnected = false;
            if (networks != null) {
                for (int i = 0; i < networks.length; i++) {
                    if (networks[i].isConnected()) {
                        isConnected = true;
                        break;
                    }
                }
            }

            // "Restored" is shown only when the state changes from disconnected to connected. The
            // failure message is shown on every broadcast without a connection, including repeated
            // ones.
            if (isConnected) {
                if (!mNetworkConnected) {
                    mNetworkConnected = true;
                    showNetworkRestored();
                } else {
                    mNetworkConnected = true;
                }
            } else {
                mNetworkConnected = false;
                showNetworkFailure();
            }
        }
    }

    protected void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        final AlertDialog dialog = builder.create();
        // The listener does nothing itself; pressing the button closes the dialog.
        dialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        dialog.show();
    }
}
