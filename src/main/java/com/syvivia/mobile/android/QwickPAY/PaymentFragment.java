/*
 * Shows the payment-method screen for the current sale. initialize builds a sale transaction from
 * the session's Sale and stores it on the SessionManager. onViewCreated then fills in the item
 * count and total, adapts the dip and dip/tap buttons to the configured reader type, and wires
 * each method button to a SessionManager navigation call. Every button click passes through
 * isDebounced, and because all buttons share mLastClickTime, only one click per second is accepted
 * across the whole screen. Manual entry may first raise an options popup whose choices return
 * through the onButton callbacks. initialize must run before the view is created, because
 * onViewCreated returns early without a SessionManager.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.Sale;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionManager;

import java.math.BigDecimal;

public class PaymentFragment extends Fragment
        implements MessagePopupAdapter, OptionsPopupAdapter {

    private SessionManager mSessionManager;

    /**
     * Kept in a field so that the okay button's listener, built inside showNoDevicePopup, can
     * dismiss the same window it belongs to.
     */
    private PopupWindow mUnavailablePopup;

    /**
     * Action bar state captured from the activity in onAttach; restoreActionBarStates hands this
     * value back to the activity, and it stays null if no activity was present at save time.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Payment";

    /**
     * Minimum gap between accepted clicks, measured with SystemClock.elapsedRealtime, which counts
     * from boot and does not jump when the wall clock is changed.
     */
    private static long CLICK_DEBOUNCE_TIME = 1000; // Milliseconds
    /**
     * Created in onViewCreated and used only as the monitor object for isDebounced, so clicks can
     * only be handled once onViewCreated has run.
     */
    private Handler mDebounceLock = null;
    /**
     * Time of the last accepted click; starting at 0 lets the first click through, since
     * elapsedRealtime is normally well past one second by then.
     */
    private long mLastClickTime = 0;

    /**
     * Must be called before the fragment's view is created; the transaction built here replaces
     * whatever transaction the session held before.
     */
    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;

        Sale sale = mSessionManager.getSale();

        // The Sale's BigDecimal amounts are narrowed to double, so a value like 10.10 becomes the
        // nearest binary double rather than an exact decimal.
        Transaction transaction =
                TransactionManager.createSaleTransaction(
                        mSessionManager.getMerchantIDSignature(),
                        sale.getTotal().doubleValue(),
                        sale.getLineItemsTotal().doubleValue(),
                        sale.getTaxAmount().doubleValue(),
                        sale.getTipAmount().doubleValue(),
                        sale.getTaxRate().doubleValue(),
                        0);

        // Later screens read this transaction back through getTransaction; for example,
        // QwickCodesFragment's process button passes it to the payment manager.
        mSessionManager.setTransaction(transaction);
    }

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_payment, container, false);

        return view;
    }

    // Called to do initial creation of a fragment
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
        Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned,
        but before any saved state has been restored in to the view.
        This gives subclasses a chance to initialize themselves once they know their view hierarchy
        has been completely created.
        The fragment's view hierarchy is not however attached to its parent at this point.
         */
    public void onViewCreated (View view, Bundle savedInstanceState) {

        super.onViewCreated (view, savedInstanceState);

        mDebounceLock = new Handler(Looper.getMainLooper());

        ImageView swipeCardImageView;
        ImageView generateInvoiceImageView;
        ImageView scanInvoiceImageView;
        ImageView dipCardImageView;
        ImageView dipTapImageView;
        ImageView manualEntryImageView;
        ImageView qwickCodesImageView;

        LinearLayout row2Layout;
        LinearLayout row3Layout;
        LinearLayout dipLayout;
        LinearLayout qcLayout;

        row2Layout = view.findViewById(R.id.Row2Layout);
        row3Layout = view.findViewById(R.id.Row3Layout);
        dipLayout = view.findViewById(R.id.DipLayout);
        qcLayout = view.findViewById(R.id.QCLayout);

        swipeCardImageView = view.findViewById(R.id.imageViewSwipeCard);
        generateInvoiceImageView = view.findViewById(R.id.imageViewInvoice);
        scanInvoiceImageView = view.findViewById(R.id.imageViewBarcode);
        dipCardImageView = view.findViewById(R.id.imageViewDipCard);
        dipTapImageView = view.findViewById(R.id.imageViewDipTap);
        manualEntryImageView = view.findViewById(R.id.imageViewManualEntry);
        qwickCodesImageView = view.findViewById(R.id.imageViewQwickCodes);

        boolean enableDip;
        boolean enableDipTap;

        TextView dipCardTextView = view.findViewById(R.id.textViewDipCard);

        TextView textViewItemCount =
                view.findViewById(R.id.textViewSaleItemCount);

        TextView textViewItemCountText =
                view.findViewById(R.id.textViewSaleItemCountText);

        TextView textViewAmount =
                view.findViewById(R.id.textViewAmount);

        // Without initialize, the views keep their layout defaults and no click listener is
        // installed, so every button does nothing.
        if (mSessionManager == null)
        {
            return;
        }

        // Reader types that support dipping a card
        enableDip = ((mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_BLEEMV) ||
                    (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_BLEEMV_T) ||
                    (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_BLE) ||
                    (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO) ||
                    (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI) ||
                    (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS));

        // Reader types that support both dipping and tapping a card
        enableDipTap = ((mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_BLEEMV_T) ||
                (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO) ||
                (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI) ||
                (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS));

        if (enableDipTap == false) {
            if (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI) {
                String sReaderConfig = mSessionManager.getApplicationSettings().mReaderConfig;
                if (sReaderConfig != null) {
                    if (sReaderConfig.contains("CLE=2")) {
                        enableDipTap = true;
                    }
                }
            }
        }

        // Only one of the two dip images is visible at a time; both share the same label view, and
        // both click handlers open the card request with the same arguments.
        if (enableDipTap)
        {
            dipCardImageView.setVisibility(View.GONE);
            dipTapImageView.setVisibility(View.VISIBLE);
            dipCardTextView.setText("Dip/Tap");
        }
        else
        {
            dipCardImageView.setVisibility(View.VISIBLE);
            dipTapImageView.setVisibility(View.GONE);
            dipCardTextView.setText("Dip Card");
        }

        // Without dip support, drop the dip button and move Qwick Codes into row 2
        if(enableDip == false)
        {
            // The child count tells which row arrangement was inflated. With two children, the dip
            // cell is removed and QCLayout is moved up from row 3 to fill row 2. With three
            // children, the dip cell is simply removed. Any other count leaves the rows unchanged.
            if (row2Layout.getChildCount() == 2)
            {
                row2Layout.removeView(dipLayout);
                row3Layout.removeView(qcLayout);
                row2Layout.addView(qcLayout);
            }
            else if(row2Layout.getChildCount() == 3)
            {
                row2Layout.removeView(dipLayout);
            }
        }

        Sale sale = mSessionManager.getSale();

        long itemCount = sale.getItemCount();

        if(textViewItemCount != null)
        {
            // String.format uses the default locale, so the digits follow the device's locale
            // settings.
            textViewItemCount.setText(String.format("%d", itemCount));
        }

        if(textViewItemCountText != null)
        {
            // The singular label is used only for exactly 1; a count of 0 shows "Items".
            String sItems = (itemCount == 1) ? "Item" : "Items";
            textViewItemCountText.setText(sItems);
        }

        if (textViewAmount != null)
        {
            // For a BigDecimal, %.2f rounds half-up to two places, so a total of 12.345 shows as
            // $12.35; the dollar sign is fixed text, not taken from the locale.
            textViewAmount.setText("$" + String.format("%.2f", sale.getTotal()));
        }

        // Swipe opens the card request with both boolean flags false; the dip handlers set the
        // first flag, and startManualEntry sets the second.
        swipeCardImageView.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A click that comes less than a second after the previous accepted click on
                    // any button of this screen is dropped.
                    if (isDebounced() == false){
                        return;
                    }

                    mSessionManager.showRequestCardFragment(false, false, null);
                }
            }
        );

        generateInvoiceImageView.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (isDebounced() == false) {
                        return;
                    }

                    mSessionManager.showGenerateInvoiceFragment();
                }
            }
        );

        scanInvoiceImageView.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (isDebounced() == false) {
                        return;
                    }

                    // Demo accounts get the unavailable warning instead of the scanner; the swipe,
                    // invoice and codes buttons do no demo check.
                    if (mSessionManager.isDemoAccount())
                    {
                        showFeatureUnavailableWarning();
                    }
                    else
                    {
                        mSessionManager.showScanFragment();
                    }
                }
            }
        );

        dipCardImageView.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (isDebounced() == false) {
                        return;
                    }

                    if (mSessionManager.isDemoAccount())
                    {
                        showFeatureUnavailableWarning();
                    }
                    else {
                        mSessionManager.showRequestCardFragment(true, false, null);
                    }
                }
            }
        );

        dipTapImageView.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (isDebounced() == false){
                        return;
                    }

                    if (mSessionManager.isDemoAccount())
                    {
                        showFeatureUnavailableWarning();
                    }
                    else
                    {
                        mSessionManager.showRequestCardFragment(true, false, null);
                    }
                }
            }
        );

        manualEntryImageView.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (isDebounced() == false) {
                        return;
                    }

                    if (mSessionManager.isDemoAccount())
                    {
                        showFeatureUnavailableWarning();
                    }
                    else {
                        // The caution prompt is skipped once mNoManualEntryPrompt is set, which
                        // onButton3 saves to the settings.
                        if (!mSessionManager.getApplicationSettings().mNoManualEntryPrompt) {
                            String text =
                                    "Manual Entry or Hand keyed sale transactions require a MagneSafe reader to be " +
                                            "attached or connected to your mobile device.\n" +
                                            "They are also expensive and more likely to result in chargebacks. " +
                                            "If you must hand key a transaction, QwickPAY will encrypt the card data " +
                                            "using the advanced encryption of the MagneSafe Security Architecture " +
                                            "built into your MagneSafe reader.  For maximum chargeback protection when " +
                                            "processing a Manual Entry Sale, you should also take an imprint of the card, " +
                                            "enter the card's CVV2 and obtain a wet ink signature on the imprinted form.\n" +
                                            "By pressing the Continue button, you acknowledge the associated risks.\n";

                            showManualEntryPopup(
                                    "Caution",
                                    text);
                        } else
                            startManualEntry();
                    }
                }
            }
        );

        qwickCodesImageView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (isDebounced() == false) {
                        return;
                    }

                    mSessionManager.showQwickCodesFragment();
                }
            }
        );
    }

    /**
     * Builds a full-screen PopupWindow from unavailable_popup showing the device-not-ready title
     * and message. The alternate button is hidden, so only the okay button remains, labelled with
     * the cancel text, and tapping it dismisses the window.
     */
    protected void showNoDevicePopup()
    {
        LayoutInflater layoutInflater = getActivity().
                getLayoutInflater();

        // Inflated with no parent, so any layout params in the XML root are not applied; the
        // explicit LinearLayout params below are set instead.
        final View popupView = layoutInflater.inflate(R.layout.unavailable_popup, null);

        Display display = (getActivity()).getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;

        screenWidth = screenWidth * 3/3;
        screenHeight = screenHeight * 3/3;

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(screenWidth,screenHeight);

        popupView.setLayoutParams(params);
        popupView.requestLayout();

        final TextView titleTextView = (TextView)popupView.findViewById(R.id.textViewTitle);
        final TextView messageTextView = (TextView)popupView.findViewById(R.id.textViewMessage);
        final Button alternateButton = (Button)popupView.findViewById(R.id.alternateButton);
        alternateButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        alternateButton.setVisibility(View.GONE);

        final Button okayButton = (Button)popupView.findViewById(R.id.buttonOkay);

        titleTextView.setText(String.valueOf(getResources().getString(R.string.device_not_ready_title)));
        messageTextView.setText(String.valueOf(getResources().getString(R.string.device_not_ready_message)));
        okayButton.setText(String.valueOf(getResources().getString(R.string.cancel_button_text)));

        // The last argument makes the window focusable, so it takes key and touch focus while it
        // is shown.
        mUnavailablePopup = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                true);

        mUnavailablePopup.update();

        okayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mUnavailablePopup.dismiss();
            }
        });

        // Posting the show through runOnUiThread lets this method be called from a background
        // thread; on the UI thread, the runnable runs immediately.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mUnavailablePopup
                        .showAtLocation(popupView, Gravity.CENTER, 0, 0);
            }
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Captures the activity's action bar before onResume overwrites it with this screen's
        // title.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateActionBarStates();

        Sale sale = (mSessionManager != null) ? mSessionManager.getSale() : null;

        if(sale != null)
        {
            // compareTo is used because it treats 0 and 0.00 as equal, whereas equals would not; a
            // zero total pops this screen off the back stack whenever it resumes.
            if((sale.getTotal().compareTo(BigDecimal.ZERO) == 0))
            {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Returns true and records the time when at least CLICK_DEBOUNCE_TIME has passed since the
     * last accepted click. For example, with the last click at 5000 ms, a click at 5600 ms gives a
     * gap of 600, which is under 1000, so it returns false. A click at 6000 ms gives exactly 1000
     * and passes.
     */
    private boolean isDebounced()
    {
        synchronized(mDebounceLock){
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < CLICK_DEBOUNCE_TIME){
                return false;
            }
        }

        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    public void updateActionBarStates()
    {
        // The cast assumes a MainActivity host; the null check lets the call run harmlessly while
        // the fragment is detached.
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.updateActionBarStates(
                    new ActionBarStates(mTitle, true, false));
        }
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    @Override
    public void onButton1()
    {

    }

    /**
     * Each popup callback first pops the back stack before doing its own work.
     */
    @Override
    public void onButton2()
    {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onButton3()
    {
        getFragmentManager().popBackStack();
        // The setting is changed on a copy, and the copy is passed to SaveSettings, so the flag is
        // persisted through the settings manager rather than by editing the live object.
        ApplicationSettings settings = mSessionManager.getApplicationSettings().getCopy();
        settings.mNoManualEntryPrompt = true;
        mSessionManager.getSettingsManager().SaveSettings(settings);
        startManualEntry();
    }

    @Override
    public void onButton4()
    {
        getFragmentManager().popBackStack();
        startManualEntry();
    }

    @Override
    public void onCancelButton()
    {
        getFragmentManager().popBackStack();
    }

    /**
     * For READER_TYPE_PPSCRA_BLE, _BLE_GO, _WIFI and _WIFI_TLS, manual entry goes through the card
     * request screen with its second flag set; every other reader type opens the separate manual
     * entry fragment.
     */
    public void startManualEntry()
    {
        if((mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_BLE) ||
                (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO) ||
                (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI) ||
                (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS))
        {
            mSessionManager.showRequestCardFragment(false, true, null);
        }
        else {
            mSessionManager.showManualEntryFragment();
        }
    }

    protected void showManualEntryPopup(final String title, final String message)
    {
        // The handlers above match these labels by effect: onButton3 saves the don't-show flag and
        // starts entry, onButton4 only starts entry, and onCancelButton only pops the back stack.
        mSessionManager.showOptionsPopupFragment(title, message, "", "",
                "Don't Show Again", "Continue", "Cancel", this);
    }

    /**
     * Reuses the session's message popup with a single okay button; the popup reports back through
     * this fragment's MessagePopupAdapter methods.
     */
    protected void showFeatureUnavailableWarning()
    {
        String title = String.valueOf(getResources().getString(R.string.unavailable_title));
        String message = String.valueOf(getResources().getString(R.string.unavailable_message));
        String button = String.valueOf(getResources().getString(R.string.okay_text));

        mSessionManager.showMessagePopupFragment(
                1,
                title,
                message,
                "",
                button,
                this);
    }
}
