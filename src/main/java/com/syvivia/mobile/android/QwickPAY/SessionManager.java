/*
 * Holds one merchant session for MainActivity. It reads and writes the app settings through
 * SettingsManager, keeps the merchant account and the login flag, builds the payment, receipt,
 * transaction, passcode and security managers on first use, and opens the app's screens in the
 * activity's container. The payment manager reports merchant validation back here as the
 * PaymentAdapter, and SettingsManager reports printer changes here as the SettingsAdapter. Screen
 * changes go through showFragment, which queues them while the activity is paused;
 * updateFragmentState later runs the queue in order. Location updates fill mLastLocation once
 * startMonitorLocation holds the permission.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvivia.mobile.android.deviceconfig.AccountInfo;
import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.DemoPaymentManager;
import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.MagensaPaymentService;
import com.syvivia.mobile.android.pos.ManualEntryInfo;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.MerchantSettings;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentManager;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.PrinterSettings;
import com.syvivia.mobile.android.pos.PrinterStatus;
import com.syvivia.mobile.android.pos.PrinterType;
import com.syvivia.mobile.android.pos.ReceiptAdapter;
import com.syvivia.mobile.android.pos.ReceiptManager;
import com.syvivia.mobile.android.pos.Sale;
import com.syvivia.mobile.android.pos.SecurityManager;
import com.syvivia.mobile.android.pos.ServiceSettings;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionInfo;
import com.syvivia.mobile.android.pos.TransactionManager;
import com.syvivia.mobile.android.upgrade.v1.QPCommon;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * One merchant session of the app: the settings, the merchant account and its login, the managers
 * that pay, store and print, the sale and transaction in hand, and the screens shown in the
 * activity's container. Screen changes asked for while the activity is paused wait for its resume.
 */
public class SessionManager implements PaymentAdapter, SettingsAdapter, LocationListener {

    /** SharedPreferences of the services the app talks to. */
    public static final String SERVICE_PREF = "Service";
    /**
     * Key under SERVICE_PREF for the payment gateway address. getServiceSettings falls back to a
     * library default when it is unset.
     */
    public static final String KEY_GATEWAY_URL = "GatewayURL";
    /**
     * Key under SERVICE_PREF for the remote service address, read as an empty string when unset.
     */
    public static final String KEY_REMOTE_SERVICE_URL = "RemoteServiceURL";

    /**
     * Alias and subject passed to SecurityManager when it is made.
     */
    private static final String KEY_ALIAS = "QwickPAY";
    private static final String KEY_SUBJECT = "CN=QwickPAY";
    private static final String INVOICE_URL = "https://www.payportal.example/invoice.aspx?token=";
    private static final String ONLINE_SUPPORT_URL = "https://www.merchant-portal.example/merchant-support.aspx";
    private static final String HELP_PORTAL_URL = "https://www.merchant-portal.example/merchant-help.aspx";
    /**
     * Back stack name of the app lock screen. The verified handler pops inclusively to this name,
     * which removes the lock and anything stacked above it.
     */
    private static final String LOCKED_PASSCODE_FRAGMENT = "LockedPasscodeFragment";
    /**
     * Request code that onPermissionGranted matches to restart location monitoring.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 3101;

    private MainActivity mActivity;
    private SettingsManager mSettingsManager;
    private MerchantSettings mMerchantSettings;
    /**
     * Built lazily by getPaymentManager. setMerchantSettings and logout clear it to null, so the
     * next use builds a new one.
     */
    private IPaymentManager mPaymentManager;
    /**
     * The demo flag this payment manager was built for. A mismatch with the stored flag forces a
     * rebuild.
     */
    private boolean mPaymentManagerDemo;
    private ReceiptManager mReceiptManager;
    private TransactionManager mTransactionManager;
    private PasscodeManager mPasscodeManager;
    private SecurityManager mSecurityManager;
    /**
     * Held in memory only. onMerchantValidation sets it true; logout and a failed validation set
     * it false.
     */
    private boolean mLoggedIn;
    private Sale mSale;
    private Transaction mTransaction;
    private Location mLastLocation;
    /**
     * Non-null while the app lock screen is up, which stops checkAppSecurity from stacking a
     * second lock.
     */
    private PasscodeFragment mLockFragment;
    /**
     * Screen changes asked for while the activity is paused. updateFragmentState runs them first
     * in, first out.
     */
    private LinkedList<FragmentAction> mPendingFragmentActions = new LinkedList<FragmentAction>();

    /**
     * The merchant settings start from the stored values, including the validated flag. The login
     * flag starts false, so a stored validation alone does not count as logged in.
     */
    public SessionManager(MainActivity activity) {
        mActivity = activity;
        mSettingsManager = new SettingsManager(activity);
        mSettingsManager.setSettingsAdapter(this);

        ApplicationSettings settings = getApplicationSettings();
        mMerchantSettings = new MerchantSettings(settings.mMerchantID, settings.mMerchantPWD, settings.mMerchantAccountDemo);
        mMerchantSettings.setValidated(settings.mMerchantValidated);
    }

    // region Settings and managers

    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    public ApplicationSettings getApplicationSettings() {
        return mSettingsManager.getApplicationSettings();
    }

    public MerchantSettings getMerchantSettings() {
        return mMerchantSettings;
    }

    /**
     * The payment manager is made again for the new account on its next use.
     */
    public void setMerchantSettings(MerchantSettings merchantSettings) {
        mMerchantSettings = merchantSettings;
        // Dropping the manager makes getPaymentManager build a new one with these settings. The
        // stored settings stay as they were until saveMerchantSettings is called.
        mPaymentManager = null;
    }

    public void saveMerchantSettings(MerchantSettings merchantSettings) {
        // Works on getCopy's result and saves it whole, so the four merchant fields change
        // together and the other settings keep their stored values.
        ApplicationSettings settings = getApplicationSettings().getCopy();
        settings.mMerchantID = merchantSettings.getID();
        settings.mMerchantPWD = merchantSettings.getPassword();
        settings.mMerchantAccountDemo = merchantSettings.isDemoAccount();
        settings.mMerchantValidated = merchantSettings.isValidated();
        mSettingsManager.SaveSettings(settings);
    }

    /**
     * The demo flag as stored, which the processing screens also read straight from the settings.
     */
    public boolean isDemoAccount() {
        // Read on each call, so a newly saved flag takes effect at once; getPaymentManager relies
        // on this to notice a switch.
        return getApplicationSettings().mMerchantAccountDemo;
    }

    public boolean merchantAccountValidated() {
        return getApplicationSettings().mMerchantValidated;
    }

    public boolean isAccountLoggedIn() {
        return mLoggedIn;
    }

    public String getLastLoggedInDate() {
        return getApplicationSettings().mLastDateLoggedIn;
    }

    private SharedPreferences getServicePreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return mActivity.getSharedPreferences(SERVICE_PREF, 0);
    }

    public ServiceSettings getServiceSettings() {
        // When the gateway key is unset, this falls back to the payment service library's invoice
        // service address.
        String url = getServicePreferences().getString(KEY_GATEWAY_URL, MagensaPaymentService.URL_MAGENSA_INVOICE_SERVICE);
        // Builds new settings on each call, with the host id and password taken from QPCommon.
        return new ServiceSettings(url, new String(QPCommon.QWICKPAY_HOSTID), new String(QPCommon.QWICKPAY_HOSTPWD));
    }

    public String getRemoteServiceURL() {
        return getServicePreferences().getString(KEY_REMOTE_SERVICE_URL, "");
    }

    public AccountInfo getRemoteServiceAccountInfo() {
        // Uses the same host id and password as getServiceSettings, with an empty third field.
        return new AccountInfo(new String(QPCommon.QWICKPAY_HOSTID), new String(QPCommon.QWICKPAY_HOSTPWD), "");
    }

    /**
     * The demo account pays through the simulated reader and processor, every other account
     * through the reader and the gateway.
     */
    public IPaymentManager getPaymentManager() {
        // Rebuilds when no manager exists or when the stored demo flag has changed since the
        // build. For example, a manager built as demo is replaced by a PaymentManager on the next
        // call after the flag is saved as false. Both kinds get this session as their adapter and
        // null as the third argument.
        if (mPaymentManager == null || mPaymentManagerDemo != isDemoAccount()) {
            mPaymentManagerDemo = isDemoAccount();
            if (mPaymentManagerDemo) {
                mPaymentManager = new DemoPaymentManager(mActivity, this, null);
            } else {
                mPaymentManager = new PaymentManager(mActivity, this, null);
            }
            // A new manager gets the current service and merchant settings. A reused one keeps
            // what it was given, except what merchantAccountLogin sets again.
            mPaymentManager.setServiceSettings(getServiceSettings());
            mPaymentManager.setMerchantSettings(mMerchantSettings);
        }
        return mPaymentManager;
    }

    public TransactionManager getTransactionManager() {
        if (mTransactionManager == null) {
            mTransactionManager = new TransactionManager(mActivity);
        }
        return mTransactionManager;
    }

    public ReceiptManager getReceiptManager() {
        if (mReceiptManager == null) {
            // Built once. The stored printer settings are applied right after, through
            // onPrinterPreferencesChange, which needs mReceiptManager to be assigned already.
            mReceiptManager = new ReceiptManager(mActivity, null);
            mReceiptManager.setServiceSettings(getServiceSettings());
            onPrinterPreferencesChange();
        }
        return mReceiptManager;
    }

    public PasscodeManager getPasscodeManager() {
        if (mPasscodeManager == null) {
            mPasscodeManager = new PasscodeManager(this);
        }
        return mPasscodeManager;
    }

    public SecurityManager getSecurityManager() {
        if (mSecurityManager == null) {
            mSecurityManager = new SecurityManager(mActivity, KEY_ALIAS, KEY_SUBJECT);
        }
        return mSecurityManager;
    }

    /**
     * The key under which this merchant's transactions are stored.
     */
    public String getMerchantIDSignature() {
        // Builds the security manager if needed. The result comes from the current merchant ID on
        // each call, so switching accounts changes it.
        return getSecurityManager().getSignature(mMerchantSettings.getID());
    }

    @Override
    public void onPrinterPreferencesChange() {
        // Does nothing before getReceiptManager first runs; that first run applies these settings
        // anyway. PRINTER_TYPE_STAR maps to STAR_PRINTER and any other value maps to DEFAULT.
        if (mReceiptManager != null) {
            ApplicationSettings settings = getApplicationSettings();
            PrinterType type = settings.mPrinterType == ApplicationSettings.PRINTER_TYPE_STAR ? PrinterType.STAR_PRINTER : PrinterType.DEFAULT;
            mReceiptManager.setPrinterSettings(new PrinterSettings(type, settings.mPrinterPort, settings.mPrinterAddress));
        }
    }

    @Override
    public void onTipPreferencesChange() {
    }

    public void setPrinterSettings(PrinterType printerType, String port, String address) {
        // If the receipt manager does not exist yet, it is first built with the stored printer
        // settings, which these then replace. Nothing is saved to the settings here.
        getReceiptManager().setPrinterSettings(new PrinterSettings(printerType, port, address));
    }

    // endregion

    // region Login

    public void merchantAccountLogin() {
        // The session becomes the payment adapter so the answer arrives in onMerchantValidation.
        // The merchant settings are set again so that a reused manager validates the account held
        // now.
        IPaymentManager paymentManager = getPaymentManager();
        paymentManager.setPaymentAdapter(this);
        paymentManager.setMerchantSettings(mMerchantSettings);
        paymentManager.validateMerchant();
    }

    public void merchantAccountLogout() {
        // Clearing the manager means the next login builds a new one. The stored settings,
        // including the validated flag, are left as they are.
        mLoggedIn = false;
        mPaymentManager = null;
        mActivity.updateNaviagtion();
    }

    @Override
    public void onMerchantValidation(final MerchantInfo merchantInfo, final MerchantInfoStatus merchantInfoStatus) {
        // The validation answer may arrive off the UI thread, and this work changes screens;
        // runOnUiThread runs it at once when already on that thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unreachable host is checked before the valid flag is read, and it leaves
                // mLoggedIn as it was.
                if (merchantInfoStatus == MerchantInfoStatus.ERROR_HOST_NOT_REACHABLE) {
                    mActivity.showNetworkFailure();
                } else if (merchantInfo.getIsValid()) {
                    mLoggedIn = true;
                    mMerchantSettings.setValidated(true);
                    // The merchant fields are saved first. The login date is then written on a
                    // fresh copy, so the second save keeps what the first one wrote.
                    saveMerchantSettings(mMerchantSettings);
                    ApplicationSettings settings = getApplicationSettings().getCopy();
                    settings.mLastDateLoggedIn = mSettingsManager.getDateStamp();
                    mSettingsManager.SaveSettings(settings);
                    mActivity.selectDefaultFragment();
                } else {
                    // Any other status with an invalid account counts as a failed login.
                    mLoggedIn = false;
                    mActivity.showValidationFailure();
                }
            }
        });
    }

    /**
     * This and the remaining payment callbacks do nothing at the session level; only merchant
     * validation is handled here.
     */
    @Override
    public void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus paymentDeviceStatus) {
    }

    @Override
    public void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus paymentInfoStatus) {
    }

    @Override
    public void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus paymentProcessingStatus) {
    }

    @Override
    public void OnEncryptionRestricted() {
    }

    @Override
    public void OnPaymentDeviceInfo(String sDeviceInfo) {
    }

    @Override
    public void onPaymentToken(String paymentToken) {
    }

    @Override
    public void onInvoiceCreated(String invoiceId) {
    }

    @Override
    public void onInvoiceToken(String invoiceToken) {
    }

    // endregion

    // region Sale in hand

    public Sale getSale() {
        // The sale and the transaction are shared between screens through this session. Screens
        // set them, and nothing in this class resets them.
        return mSale;
    }

    public void setSale(Sale sale) {
        mSale = sale;
    }

    public Transaction getTransaction() {
        return mTransaction;
    }

    public void setTransaction(Transaction transaction) {
        mTransaction = transaction;
    }

    // endregion

    // region Security

    /**
     * Locks the app behind its passcode. True while the lock screen is up.
     */
    public boolean checkAppSecurity(FragmentManager fragmentManager, final AppSecurityAdapter adapter) {
        // Returns true without adding a second lock while one is already shown.
        if (mLockFragment != null) {
            return true;
        }
        // With no app passcode set, it returns false and shows no lock.
        if (!getPasscodeManager().hasPasscode()) {
            return false;
        }
        mLockFragment = new PasscodeFragment();
        mLockFragment.initialize(new PasscodeAdapter() {
            public boolean onPasscodeVerify(String passcode) {
                return getPasscodeManager().verifyPasscode(passcode);
            }

            public void onPasscodeVerified() {
                // Clearing the field first lets a later check lock the app again. The pop uses the
                // activity's fragment manager, not the one passed in.
                mLockFragment = null;
                mActivity.getFragmentManager().popBackStack(LOCKED_PASSCODE_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                adapter.onAppSecuritySuccess();
            }

            // The lock is verify-only and not cancellable, so these two handlers stay empty.
            public void onPasscodeUpdate(String newPasscode) {
            }

            public void onPasscodeCancelled() {
            }
        }, PasscodeFragment.PasscodeAction.PASSCODE_VERIFY, false, "");
        // Added over the current screen directly rather than through showFragment, so it is
        // committed even while the activity is paused; commitAllowingStateLoss permits a commit
        // after state is saved.
        fragmentManager.beginTransaction().add(R.id.container, mLockFragment)
                .addToBackStack(LOCKED_PASSCODE_FRAGMENT).commitAllowingStateLoss();
        return true;
    }

    /**
     * Asks for the function passcode before a protected function. True while it is asked for; the
     * adapter hears the outcome and takes the prompt away.
     */
    public boolean checkFunctionSecurity(FragmentManager fragmentManager, final FunctionSecurityAdapter adapter,
                                         PasscodeManager.FunctionType functionType) {
        final PasscodeManager passcodeManager = getPasscodeManager();
        // Needs both a function passcode and protection for this function type. Otherwise nothing
        // is shown and it returns false.
        if (!passcodeManager.hasFunctionPasscode() || !passcodeManager.isFunctionProtected(functionType)) {
            return false;
        }
        PasscodeFragment fragment = new PasscodeFragment();
        fragment.initialize(new PasscodeAdapter() {
            public boolean onPasscodeVerify(String passcode) {
                return passcodeManager.verifyFunctionPasscode(passcode);
            }

            public void onPasscodeVerified() {
                adapter.onFunctionSecuritySuccess();
            }

            public void onPasscodeUpdate(String newPasscode) {
            }

            public void onPasscodeCancelled() {
                adapter.onFunctionSecurityCancelled();
            }
        }, PasscodeFragment.PasscodeAction.PASSCODE_VERIFY, true, "Enter Function Passcode");
        // Pushed under the name "PasscodeFragment", the same name showPasscodeFragment uses, and
        // passed as cancellable, so onPasscodeCancelled can fire.
        fragmentManager.beginTransaction().add(R.id.container, fragment)
                .addToBackStack("PasscodeFragment").commitAllowingStateLoss();
        return true;
    }

    // endregion

    // region Location

    public void startMonitorLocation() {
        // Without fine location permission, it asks for fine and coarse location and returns.
        // onPermissionGranted calls this method again once a grant arrives.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Each enabled provider registers this listener, at most once a minute or every 10 metres.
        // Each provider's last known fix is read, so the last non-null fix in provider order is
        // kept until an update arrives.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 60000, 10, this);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                mLastLocation = location;
            }
        }
    }

    public void stopMonitorLocation() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Removes this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
    }

    public void onPermissionGranted(int requestCode) {
        // Other request codes are ignored.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            startMonitorLocation();
        }
    }

    public boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on; other providers are not checked.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public Location getLastKnownLocation() {
        // Null until a last known fix is found or an update arrives.
        return mLastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // endregion

    // region Receipts and invoices

    private ReceiptManager getReceiptManager(ReceiptAdapter adapter) {
        // The receipt manager is shared, so each call replaces the adapter set by the one before.
        // Replies go to the most recent caller.
        ReceiptManager receiptManager = getReceiptManager();
        receiptManager.setReceiptAdapter(adapter);
        return receiptManager;
    }

    public void getReceipt(ReceiptAdapter adapter, Transaction transaction) {
        getReceiptManager(adapter).getReceipt(mMerchantSettings, transaction);
    }

    public void saveReceipt(ReceiptAdapter adapter, Transaction transaction) {
        getReceiptManager(adapter).saveReceipt(mMerchantSettings, transaction);
    }

    public void sendEmail(ReceiptAdapter adapter, Transaction transaction, String sendFrom, String sendTo, String sendCC,
                          String sendBCC, String subject, String messageBody, String attachmentName, String attachmentData) {
        getReceiptManager(adapter).sendEmail(mMerchantSettings, transaction, sendFrom, sendTo, sendCC, sendBCC, subject,
                messageBody, attachmentName, attachmentData);
    }

    public void sendEmail10(ReceiptAdapter adapter, Transaction transaction, String sendFrom, String sendTo, String sendCC,
                            String sendBCC, String subject, String messageBody, String attachmentName, String attachmentData) {
        getReceiptManager(adapter).sendEmail10(mMerchantSettings, transaction, sendFrom, sendTo, sendCC, sendBCC, subject,
                messageBody, attachmentName, attachmentData);
    }

    public void sendSMS(ReceiptAdapter adapter, String sendTo, String message) {
        getReceiptManager(adapter).sendSMS(sendTo, message);
    }

    public void printReceipt(ReceiptAdapter adapter, String receiptURL, String footer) {
        getReceiptManager(adapter).printReceipt(receiptURL, footer);
    }

    public void openCashDrawer() {
        getReceiptManager().openCashDrawer();
    }

    /**
     * Both printer reports go through showToast, so they may be called from any thread.
     */
    public void onReceiptPrinted(Transaction transaction, boolean printed) {
        showToast(printed ? "Receipt is ready" : "Receipt was not printed");
    }

    public void onReceiptStatus(Transaction transaction, PrinterStatus printerStatus) {
        showToast("Printer: " + printerStatus);
    }

    public String generateInvoiceNumber() {
        // Twelve digits in local time: two-digit year, month, day, 24-hour hour, minute and
        // second. Two calls within the same second return the same number.
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date());
    }

    public String getInvoiceURL(String invoiceToken) {
        // The token is appended as it is, without URL encoding.
        return INVOICE_URL + invoiceToken;
    }

    public String getInvoiceMessageBody(String message, String invoiceToken) {
        // Two line breaks separate the caller's message from the payment link.
        return message + "\n\nPay this invoice online: " + getInvoiceURL(invoiceToken);
    }

    /**
     * The QR code of the invoice's payment page.
     */
    public Bitmap getInvoiceAttachmentBitmap(Transaction transaction) {
        // The transaction must carry transaction info. The image is 300 by 300 pixels.
        return generateQRCodeImage(getInvoiceURL(transaction.getTransactionInfo().InvoiceToken), 300, 300);
    }

    public Bitmap generateQRCodeImage(String text, int width, int height) {
        try {
            // ZXing renders the code at the requested size. A true cell in the matrix is painted
            // black and any other cell white, one pixel at a time.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public String encodeBitmapToJPGBase64(Bitmap bitmap) {
        // Every attachment is scaled to exactly 640x480, and the aspect ratio is not kept. For
        // example, 1280x720 is scaled by 0.5 across and about 0.67 down. JPEG quality 100 favours
        // fidelity over size.
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 640, 480, false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] image = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output.
        String encodedImage = Base64.encodeToString(image, Base64.DEFAULT);

        return encodedImage;
    }

    public void showToast(final String message) {
        // Posted to the UI thread so that receipt and payment callbacks can call this from other
        // threads.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // endregion

    // region Screens

    /**
     * Root screens replace what is shown and stacked screens are pushed over it under their name
     * on the back stack. Popups, and the forms a screen opens to fill in its own data, are added
     * on top of it, so that screen keeps its views (it sets them up once).
     */
    private void showFragment(Fragment fragment, String name, FragmentAction.ActionType actionType) {
        // The action carries the name, fragment and type until it runs, now or after resume.
        FragmentAction action = new FragmentAction(name, fragment, actionType);
        // A paused activity queues the change, so the screen switch runs after updateFragmentState
        // instead of now.
        if (mActivity.isPaused()) {
            mPendingFragmentActions.add(action);
        } else {
            runFragmentAction(action);
        }
    }

    private void runFragmentAction(FragmentAction action) {
        FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
        switch (action.getActionType()) {
            case New:
                // New is not put on the back stack, so back does not return to the screen it
                // replaced.
                transaction.replace(R.id.container, action.getFragment());
                break;
            case Replace:
                // Replace records the step under its name, so back brings the previous screen
                // back.
                transaction.replace(R.id.container, action.getFragment()).addToBackStack(action.getName());
                break;
            case Add:
            case Popup:
                // Add and Popup do the same thing: the screen below stays in the container with
                // its views, and back removes only the top screen.
                transaction.add(R.id.container, action.getFragment()).addToBackStack(action.getName());
                break;
        }
        // Permits the commit even after the activity has saved its state; such a change is not
        // kept in that saved state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the screens asked for while the activity was paused.
     */
    public void updateFragmentState() {
        // Runs the queued actions in the order they were asked for, emptying the queue.
        while (!mPendingFragmentActions.isEmpty()) {
            runFragmentAction(mPendingFragmentActions.removeFirst());
        }
    }

    public void showMerchantInfoFragment() {
        MerchantInfoFragment fragment = new MerchantInfoFragment();
        fragment.initialize(this);
        showFragment(fragment, "MerchantInfoFragment", FragmentAction.ActionType.New);
    }

    public void showSaleFragment() {
        SaleFragment fragment = new SaleFragment();
        fragment.initialize(this);
        showFragment(fragment, "SaleFragment", FragmentAction.ActionType.New);
    }

    public void showVoidFragment(Transaction transaction) {
        VoidFragment fragment = new VoidFragment();
        fragment.initialize(this, transaction);
        showFragment(fragment, "VoidFragment", FragmentAction.ActionType.New);
    }

    public void showRefundFragment(Transaction transaction) {
        RefundFragment fragment = new RefundFragment();
        fragment.initialize(this, transaction);
        showFragment(fragment, "RefundFragment", FragmentAction.ActionType.New);
    }

    public void showHistoryFragment() {
        HistoryFragment fragment = new HistoryFragment();
        fragment.initialize(this);
        showFragment(fragment, "HistoryFragment", FragmentAction.ActionType.New);
    }

    public void showSettingsFragment() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.initialize(this);
        showFragment(fragment, "SettingsFragment", FragmentAction.ActionType.New);
    }

    public void showSecurityFragment() {
        SecurityFragment fragment = new SecurityFragment();
        fragment.initialize(this);
        showFragment(fragment, "SecurityFragment", FragmentAction.ActionType.New);
    }

    public void showOnlineSupportFragment() {
        ReceiptFragment fragment = new ReceiptFragment();
        fragment.showURL(ONLINE_SUPPORT_URL);
        showFragment(fragment, "OnlineSupportFragment", FragmentAction.ActionType.New);
    }

    public void showHelpPortalFragment() {
        ReceiptFragment fragment = new ReceiptFragment();
        fragment.showURL(HELP_PORTAL_URL);
        showFragment(fragment, "HelpPortalFragment", FragmentAction.ActionType.Replace);
    }

    public void showSignUpPortalFragment() {
        showFragment(new SignUpPortalFragment(), "SignUpPortalFragment", FragmentAction.ActionType.Replace);
    }

    public void showPaymentFragment() {
        PaymentFragment fragment = new PaymentFragment();
        fragment.initialize(this);
        showFragment(fragment, "PaymentFragment", FragmentAction.ActionType.Replace);
    }

    public void showRequestCardFragment(boolean chipEnabled, boolean isManualEntry, ManualEntryInfo manualEntryInfo) {
        RequestCardFragment fragment = new RequestCardFragment();
        fragment.initialize(this, chipEnabled, isManualEntry, manualEntryInfo);
        showFragment(fragment, "RequestCardFragment", FragmentAction.ActionType.Replace);
    }

    public void showCardPaymentFragment(String title) {
        CardPaymentFragment fragment = new CardPaymentFragment();
        fragment.initialize(this, title);
        showFragment(fragment, "CardPaymentFragment", FragmentAction.ActionType.Replace);
    }

    public void showScanFragment() {
        ScanFragment fragment = new ScanFragment();
        fragment.initialize(this);
        showFragment(fragment, "ScanFragment", FragmentAction.ActionType.Replace);
    }

    public void showQwickCodesFragment() {
        QwickCodesFragment fragment = new QwickCodesFragment();
        fragment.initialize(this);
        showFragment(fragment, "QwickCodesFragment", FragmentAction.ActionType.Replace);
    }

    public void showManualEntryFragment() {
        ManualEntryFragment fragment = new ManualEntryFragment();
        fragment.initialize(this);
        showFragment(fragment, "ManualEntryFragment", FragmentAction.ActionType.Replace);
    }

    public void showGenerateInvoiceFragment() {
        InvoiceFragment fragment = new InvoiceFragment();
        fragment.initialize(this, "Invoice");
        showFragment(fragment, "InvoiceFragment", FragmentAction.ActionType.Replace);
    }

    public void showInvoiceContactFragment(AddContactAdapter adapter, ContactInfo contactInfo, boolean contactFound,
                                           TransactionInfo transactionInfo) {
        InvoiceContactFragment fragment = new InvoiceContactFragment();
        fragment.initialize(adapter, contactInfo, contactFound, transactionInfo);
        showFragment(fragment, "InvoiceContactFragment", FragmentAction.ActionType.Add);
    }

    public void showContactDetailsFragment(AddContactAdapter adapter, ContactInfo contactInfo, boolean contactFound) {
        // Uses the transaction in hand, which must already be set.
        showInvoiceContactFragment(adapter, contactInfo, contactFound, mTransaction.getTransactionInfo());
    }

    public void showTransactiionDetailsFragment(TransactionDetailsAdapter adapter, PaymentInfo paymentInfo,
                                                TransactionInfo transactionInfo) {
        TransactionDetailsFragment fragment = new TransactionDetailsFragment();
        fragment.initialize(adapter, paymentInfo, transactionInfo);
        showFragment(fragment, "TransactionDetailsFragment", FragmentAction.ActionType.Add);
    }

    public void showTransactionProcessingFragment() {
        TransactionProcessingFragment fragment = new TransactionProcessingFragment();
        fragment.initialize(this);
        showFragment(fragment, "TransactionProcessingFragment", FragmentAction.ActionType.Replace);
    }

    public void showSaleApprovedFragment(String status, boolean showPaymentInfo) {
        SaleApprovedFragment fragment = new SaleApprovedFragment();
        fragment.initialize(this, status, showPaymentInfo);
        showFragment(fragment, "SaleApprovedFragment", FragmentAction.ActionType.Replace);
    }

    public void showReceiptFragment(String url) {
        ReceiptFragment fragment = new ReceiptFragment();
        fragment.showURL(url);
        showFragment(fragment, "ReceiptFragment", FragmentAction.ActionType.Replace);
    }

    public void showSendPopupFragment(AddressType addressType, String receiptURL, String receiptTo, String receiptCC,
                                      String receiptBCC, String receiptMessage, boolean allowAttachment,
                                      Bitmap attachmentBitmap, SendPopupAdapter adapter) {
        SendPopupFragment fragment = new SendPopupFragment();
        fragment.initialize(addressType, receiptURL, receiptTo, receiptCC, receiptBCC, receiptMessage, allowAttachment,
                attachmentBitmap, adapter);
        showFragment(fragment, "SendPopupFragment", FragmentAction.ActionType.Popup);
    }

    public void showHistoryItemFragment(Transaction transaction) {
        HistoryItemFragment fragment = new HistoryItemFragment();
        fragment.initialize(this, transaction);
        showFragment(fragment, "HistoryItemFragment", FragmentAction.ActionType.Replace);
    }

    public void showImageViewFragment(Bitmap bitmap, String title, String message, String buttonText, MessageAdapter adapter) {
        ImageViewFragment fragment = new ImageViewFragment();
        fragment.initialize(bitmap, title, message, buttonText, adapter);
        showFragment(fragment, "ImageViewFragment", FragmentAction.ActionType.Popup);
    }

    public void showInvoiceDetailsFragment(TransactionInfo transactionInfo, String title) {
        InvoiceDetailsFragment fragment = new InvoiceDetailsFragment();
        fragment.initialize(this, transactionInfo, title);
        showFragment(fragment, "InvoiceDetailsFragment", FragmentAction.ActionType.Add);
    }

    public void showChooseReaderFragment() {
        ChooseReaderFragment fragment = new ChooseReaderFragment();
        fragment.initialize(this);
        showFragment(fragment, "ChooseReaderFragment", FragmentAction.ActionType.Replace);
    }

    /**
     * The paired Bluetooth devices to pick from; the pick is handed to onPicked and the list closes.
     */
    private void showBluetoothDevicePicker(String title, final BluetoothDevicePickAdapter onPicked) {
        final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        ArrayList<SelectionItem> items = new ArrayList<SelectionItem>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Lists bonded devices only; with no Bluetooth adapter the list is empty. The devices
            // and the items share an index, so a list position picks its device.
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                devices.add(device);
                items.add(new SelectionItem(device.getName() + "\n" + device.getAddress(), false));
            }
        }
        SelectionsFragment fragment = new SelectionsFragment();
        // The message tells whether any paired device was found.
        fragment.initialize(title, items.isEmpty() ? "No paired Bluetooth devices" : "Paired Bluetooth devices",
                new SelectionAdapter() {
                    public void onSelectionUpdate(int position, SelectionItem item) {
                        // Items that are not enabled are ignored. A pick calls onPicked and then
                        // pops the latest back stack entry.
                        if (item.getEnabled()) {
                            BluetoothDevice device = devices.get(position);
                            onPicked.onPicked(device.getName(), device.getAddress());
                            mActivity.getFragmentManager().popBackStack();
                        }
                    }
                }, items);
        // Pushed as Replace, so the pop after a pick returns to the screen beneath.
        showFragment(fragment, "BluetoothDeviceFragment", FragmentAction.ActionType.Replace);
    }

    private interface BluetoothDevicePickAdapter {
        void onPicked(String name, String address);
    }

    public void showBluetoothDeviceFragment(final int readerType) {
        showBluetoothDevicePicker("Card Reader", new BluetoothDevicePickAdapter() {
            public void onPicked(String name, String address) {
                ApplicationSettings settings = getApplicationSettings().getCopy();
                // Only the stored settings change here: the reader type with the picked name and
                // address.
                settings.mReaderType = readerType;
                settings.mReaderName = name;
                settings.mReaderAddress = address;
                mSettingsManager.SaveSettings(settings);
            }
        });
    }

    public void showSTARBluetoothDeviceFragment() {
        showBluetoothDevicePicker("Receipt Printer", new BluetoothDevicePickAdapter() {
            public void onPicked(String name, String address) {
                ApplicationSettings settings = getApplicationSettings().getCopy();
                settings.mPrinterType = ApplicationSettings.PRINTER_TYPE_STAR;
                // The port is "BT:" followed by the address. It is saved and then applied to the
                // receipt manager at once, building that manager if needed.
                settings.mPrinterPort = "BT:" + address;
                settings.mPrinterAddress = address;
                mSettingsManager.SaveSettings(settings);
                setPrinterSettings(PrinterType.STAR_PRINTER, settings.mPrinterPort, address);
            }
        });
    }

    public void showPasscodeFragment(PasscodeAdapter adapter, PasscodeFragment.PasscodeAction action, boolean cancellable,
                                     String hint) {
        PasscodeFragment fragment = new PasscodeFragment();
        fragment.initialize(adapter, action, cancellable, hint);
        // Goes through showFragment, so unlike the security checks it waits for resume when the
        // activity is paused.
        showFragment(fragment, "PasscodeFragment", FragmentAction.ActionType.Replace);
    }

    public void showSelectionsFragment(String title, String message, SelectionAdapter adapter,
                                       ArrayList<SelectionItem> selectionItemList) {
        SelectionsFragment fragment = new SelectionsFragment();
        fragment.initialize(title, message, adapter, selectionItemList);
        showFragment(fragment, "SelectionsFragment", FragmentAction.ActionType.Replace);
    }

    public void showMessageFragment(int icon, String title, String message, String buttonText, MessageAdapter adapter) {
        MessageFragment fragment = new MessageFragment();
        fragment.initialize(icon, title, message, buttonText, adapter);
        // Popups are added on top, so the screen beneath keeps its views and back removes only the
        // popup.
        showFragment(fragment, "MessageFragment", FragmentAction.ActionType.Popup);
    }

    public void showMessagePopupFragment(int style, String title, String message, String button1, String button2,
                                         MessagePopupAdapter adapter) {
        MessagePopupFragment fragment = new MessagePopupFragment();
        fragment.initialize(style, title, message, button1, button2, adapter);
        showFragment(fragment, "MessagePopupFragment", FragmentAction.ActionType.Popup);
    }

    public void showOptionsPopupFragment(String title, String message, String button1, String button2, String button3,
                                         String button4, String cancelButton, OptionsPopupAdapter adapter) {
        OptionsPopupFragment fragment = new OptionsPopupFragment();
        fragment.initialize(title, message, button1, button2, button3, button4, cancelButton, adapter);
        showFragment(fragment, "OptionsPopupFragment", FragmentAction.ActionType.Popup);
    }

    // endregion
}
