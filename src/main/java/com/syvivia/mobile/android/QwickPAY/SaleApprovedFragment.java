/*
 * Shows the outcome screen for a finished transaction: status text, item count, total, an optional
 * card summary tinted by a score, and either a signature pad or, for invoices, a QR code of the
 * invoice link. Done saves the receipt through the session manager, storing the signature PNG and
 * location, then returns to the default fragment, sometimes after a remove-card alert. All popups
 * are hosted by the session manager and call back into the same onButtonN and onCancelButton
 * methods, so boolean flags record which popup is open and route each press. Each receipt action
 * first records a ReceiptOption, then saves or fetches the receipt; the ReceiptAdapter callbacks
 * then dispatch on that option to view, email, SMS or print. initialize must run before the view
 * is created, because onViewCreated uses the session manager without a null check.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.CardPaymentBrand;
import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentInfoHelper;
import com.syvivia.mobile.android.pos.PaymentMethod;
import com.syvivia.mobile.android.pos.PrinterStatus;
import com.syvivia.mobile.android.pos.ReceiptAdapter;
import com.syvivia.mobile.android.pos.Sale;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionInfo;
import com.syvivia.mobile.android.pos.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SaleApprovedFragment extends Fragment implements ReceiptAdapter, OptionsPopupAdapter, SendPopupAdapter {

    /**
     * Set only by initialize. onViewCreated dereferences it directly, so initialize has to be
     * called before the fragment's view is created.
     */
    private SessionManager mSessionManager;
    /**
     * Captured in onAttach and handed back to the activity in onDetach, so the blank action bar
     * this screen sets in onResume does not outlive it.
     */
    private ActionBarStates mSavedActionBarStates = null;

    /**
     * Text for the status view; initialize replaces this default.
     */
    private String mStatus = "Approved";
    /**
     * When false, the card summary layout is hidden and no score or card details are read.
     */
    private boolean mShowPaymentInfo = false;

    /**
     * Written by updateLocationImageView just before its background task starts, and read by that
     * task.
     */
    private String mLocationUrl;

    /**
     * Both values at zero mean no location is known. saveReceipt then stores empty strings instead
     * of "0.0".
     */
    private double mCurrentLatitude = 0.0;
    private double mCurrentLongitude = 0.0;

    /**
     * Once true, saveReceipt returns at once and updateActionButtons locks the signature overlay
     * and hides Clear. A failed save sets it back to false.
     */
    private boolean mReceiptSaved = false;

    /**
     * Recomputed in onViewCreated from the transaction type, the invoice flag and the settings.
     * When true, Receipt and Done stay hidden until a stroke is captured.
     */
    private boolean mSignatureRequired = true;
    private boolean mSignatureCaptured = false;

    /**
     * Invoices show a QR code instead of the signature pad, use the invoice options popup, and go
     * down the invoice email path.
     */
    private boolean mInvoiceTransaction = false;

    private ImageButton mClearImageButton;
    private ImageButton mReceiptImageButton;
    private ImageButton mDoneImageButton;

    private LinearLayout mSignatureContainer;
    private GestureOverlayView mSignatureOverlay;
    private TextView mAgreeToPay;

    /**
     * Each flag marks one open popup. The popups share the same button callbacks, so these flags
     * decide what a press means, checked in the order written in each callback.
     */
    private boolean mReceiptOptionsPopupShown = false;
    private boolean mReceiptTypePopupShown = false;
    private boolean mSendPopupShown = false;
    private boolean mSenderMissingPopupShown = false;
    private boolean mRemoveChipCardPopupShown = false;
    private boolean mLocationNotEnabledPopupShown = false;

    /**
     * Set just before a receipt save or fetch. processReceiptReceived reads it to decide what to
     * do with the returned URL; None, set by Done, makes the callback do nothing.
     */
    private ReceiptOption mReceiptOption = ReceiptOption.None;
    /**
     * Chosen in the receipt type popup and read by printReceipt(String) once the receipt URL
     * arrives.
     */
    private ReceiptType mPrintReceiptType;
    /**
     * True only between the customer copy request of a "Both" print and that print's
     * onReceiptPrinted result.
     */
    private boolean mPrintMerchantReceiptCopyPending;
    /**
     * Last receipt URL delivered by a receipt callback; reused to print the merchant copy after
     * the customer copy.
     */
    private String mReceiptURL;

    private LayoutInflater mInflator;

    private ImageView mImageView;

    /**
     * Used only as the monitor object in isDebounced. It is created in onViewCreated before any
     * click listener is set.
     */
    private Handler mDebounceLock = null;
    /**
     * One window shared by the Clear, Receipt and Done buttons: any click within this many
     * milliseconds of the last accepted click is dropped.
     */
    private static long CLICK_DEBOUNCE_TIME = 1000; // 1 second
    private long mLastClickTime = 0;    

    private int mBrightness = 0;
    private boolean mBrightnessChanged = false;
    
    /**
     * Has the session manager render the text as a 300x300 QR bitmap, then sets it as the
     * background of mImageView and makes that view visible. Generation failures are ignored, and
     * failures while applying the bitmap are only logged, so the screen still shows without a
     * code.
     */
    private void showQRCodeImage(String qrCodeText){
        try
        {
            Bitmap bitmap = mSessionManager.generateQRCodeImage(qrCodeText, 300, 300);
            if (bitmap != null)
            {
                try
                {
                    Drawable background = new BitmapDrawable(getResources(), bitmap);
                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setBackground(background);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }

            }
        }
        catch (Exception exception)
        {

        }
    }

    /**
     * Stores the coordinates for saveReceipt; a pair of zeros is read there as no location.
     */
    private void updateLocationInfo(double latitude, double longitude)
    {
        mCurrentLatitude = latitude;
        mCurrentLongitude = longitude;
    }

    /**
     * Builds a static map request centred on the coordinates, with a marker at the same point. It
     * downloads and decodes the image on a background thread, then sets it as the signature
     * overlay background on the UI thread.
     */
    private void updateLocationImageView(double latitude, double longitude)
    {
        // The coordinates appear twice, once as the centre and once in the marker. For example,
        // 37.5 and -122.25 give center=37.5,-122.25 and a marker ending in 37.5,-122.25.
        mLocationUrl = "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=15&size=400x300&sensor=false&maptyp=roadmpa&markers=size:mid%7Ccolor:red%7C" + latitude + "," + longitude;
        AsyncTask<Void, Void, Bitmap> mapTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;               
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(mLocationUrl);

                try
                {
                    HttpResponse response = httpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = null;
                    inputStream = entity.getContent();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();        
                }
                catch(Exception exception)
                {
                    // Any network or decode error is logged and leaves the bitmap null, so
                    // onPostExecute changes nothing.
                    exception.printStackTrace();
                }
                finally
                {
                    // Runs whether execute or decode succeeded or threw, so the client's
                    // connections are released in every case.
                    httpClient.getConnectionManager().shutdown();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result means the download failed; the overlay keeps its current
                // background.
                if(result != null)
                {
                	try
                    {
                	    Drawable background = new BitmapDrawable(getResources(), result);
                	    mSignatureOverlay.setBackground(background);
                    }
                    catch(Exception exception)
                    {
                  	    exception.printStackTrace();
                    }
                }
            }
        };
        mapTask.execute();
    }

    /**
     * Must be called after construction and before onViewCreated. The values are kept only in
     * fields of this instance.
     */
    public void initialize(SessionManager sessionManager, String status, boolean showPaymentInfo)
    {
        mSessionManager = sessionManager;
        mStatus = status;
        mShowPaymentInfo = showPaymentInfo;
    }

    /**
     * The framework creates fragments through a public no-argument constructor; state comes in
     * through initialize instead.
     */
    public SaleApprovedFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates without attaching; the framework adds the returned view to the container.
        View view = inflater.inflate(R.layout.fragment_sale_approved, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Dismisses a soft keyboard left open by the previous screen.
        hideKeyboard();

        // Must exist before the click listeners below can fire, because isDebounced synchronizes
        // on it.
        mDebounceLock = new Handler(Looper.getMainLooper());

        Sale sale = mSessionManager.getSale();
        // A missing sale or transaction shows 0 items and $0.00 instead of failing here.
        long itemCount = 0;
        if (sale != null) itemCount = sale.getItemCount();

        Transaction transaction = mSessionManager.getTransaction();
        double totalAmount = 0.0;;
        if (transaction != null) totalAmount = transaction.getTotalAmount();

        mImageView = (ImageView) view.findViewById(R.id.imageView);
        
        TextView statusTextView = (TextView) view.findViewById(R.id.textViewStatus);
        statusTextView.setText(mStatus);

        TextView itemCountTextView = (TextView) view.findViewById(R.id.textViewSaleItemCount);
        // For example, a count of 1 shows "1" with "Item", while 0 or 3 show "Items".
        if (itemCountTextView != null) itemCountTextView.setText(String.format("%d", itemCount));

        TextView itemCountTextView2 = (TextView) view.findViewById(R.id.textViewSaleItemCountText);
        if (itemCountTextView2 != null) itemCountTextView2.setText((itemCount == 1 ? "Item" : "Items"));

        TextView amountTextView = (TextView) view.findViewById(R.id.textViewAmount);
        // For example, a total of 12.5 shows "$12.50".
        if (amountTextView != null) amountTextView.setText("$" + String.format("%.2f", totalAmount));

        TextView thankYouTextView = (TextView) view.findViewById(R.id.textViewThankYou);
        if (thankYouTextView != null)
        {
            String merchantFooter = mSessionManager.getPaymentManager().getMerchantInfo().getMerchantFooter();
            // A null or empty footer blanks the view rather than keeping the layout's default
            // text.
            if (merchantFooter != null && !merchantFooter.isEmpty())
            {
                thankYouTextView.setText(merchantFooter);
            }
            else
            {
                thankYouTextView.setText("");
            }
        }
        
        LinearLayout paymentInfoLayout = (LinearLayout) view.findViewById(R.id.layoutPaymentInfo);
        if (!mShowPaymentInfo)
        {
            paymentInfoLayout.setVisibility(View.GONE);
        }
        else
        {
            // Color bands: a score of 0.35 or more uses the "greater" color; above -1.0 and below
            // 0.35 uses "less"; -1.0 or below keeps "not numeric". So 0.35 is greater, 0.0 is less
            // and -1.0 is not numeric.
            double score = mSessionManager.getTransactionManager().getScore(transaction);
            int color = getResources().getColor(R.color.mp_score_not_numeric);
            if (score >= 0.35) color = getResources().getColor(R.color.mp_score_greater);
            else if (score < 0.35 && score > -1.0) color = getResources().getColor(R.color.mp_score_less);

            paymentInfoLayout.setBackgroundColor(color);

            PaymentInfo paymentInfo = mSessionManager.getTransaction().getPaymentInfo();

            ImageView cardBrandImageView = (ImageView) view.findViewById(R.id.imageViewCardBrand);
            if (cardBrandImageView != null)
            {
                CardPaymentBrand cardBrand = PaymentInfoHelper.getCardPaymentBrand(paymentInfo);

                // Brands without a case below keep this generic drawable.
                int cardBrandDrawable = R.drawable.other;

                switch (cardBrand)
                {
                    case VISA:
                        cardBrandDrawable = R.drawable.visa;
                        break;
                    case AMEX:
                        cardBrandDrawable = R.drawable.amex;
                        break;
                    case MASTERCARD:
                        cardBrandDrawable = R.drawable.mastercard;
                        break;
                    case DISCOVER:
                        cardBrandDrawable = R.drawable.discover;
                        break;
                    case QWICK_T:
                        cardBrandDrawable = R.drawable.qwickt;
                        break;
                    case QWICK_CODE:
                        cardBrandDrawable = R.drawable.qwickcodes;
                        break;
                        
                }

                cardBrandImageView.setImageResource(cardBrandDrawable);
            }

            TextView cardPANTextView = (TextView) view.findViewById(R.id.textViewCardPAN);
            if (cardPANTextView != null)
            {
                String cardAccountNumber = paymentInfo.AccountNumber;
                String last4 = "0000";
                // Only the last four characters are shown. "4111111111111111" becomes "**** 1111",
                // and a number shorter than four characters shows "**** 0000".
                if (cardAccountNumber.length() >= 4) last4 = cardAccountNumber.substring(cardAccountNumber.length() - 4);

                String pan = "**** " + last4;
                
                // This reads the payment manager's payment info, not the transaction's, to decide
                // whether to replace the masked number with the Qwick Codes label.
                if(mSessionManager.getPaymentManager().getPaymentInfo().PaymentMethod == PaymentMethod.QWICK_CODES)
                    pan = "Qwick Codes";
                
                cardPANTextView.setText(pan);
            }

            TextView cardHolderNameTextView = (TextView) view.findViewById(R.id.textViewCardName);
            if (cardHolderNameTextView != null)
            {
                String formattedName = paymentInfo.AccountHolderName;
                // An empty name shows "Name Unavailable"; any other name is reordered by the
                // helper.
                if(formattedName.isEmpty())
                    formattedName = "Name Unavailable";
                else
                    formattedName = PaymentInfoHelper.formatNameAsFirstLast(formattedName);
                    
                cardHolderNameTextView.setText(formattedName);
            }

            paymentInfoLayout.setVisibility(View.VISIBLE);
        }

        mSignatureOverlay = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        mClearImageButton = (ImageButton) view.findViewById(R.id.imageButtonClear);
        mReceiptImageButton = (ImageButton) view.findViewById(R.id.imageButtonReceipt);
        mDoneImageButton = (ImageButton) view.findViewById(R.id.imageButtonDone);
        mSignatureContainer = (LinearLayout) view.findViewById(R.id.signatureContainer);
        
        // marks the signature as captured once a stroke has been drawn
        mSignatureOverlay.setOnTouchListener(new View.OnTouchListener()
        {
          public boolean onTouch(View v, MotionEvent event)
          {
              
            if (!mSignatureCaptured)
            {
                if (mSignatureOverlay != null && mSignatureOverlay.getGesture() != null)
                {
                    // Checking the stroke length rather than just the gesture's presence keeps a
                    // touch with no drawn path from counting. The flag then stays true until Clear
                    // resets it.
                    if (mSignatureOverlay.getGesture().getLength() > 0.0f)
                    {
                        mSignatureCaptured = true;
                        updateActionButtons();
                    }
                }
            }
            return true;
          }
        });

        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
        // The optional-signature setting and its minimum amount apply only to SALE transactions
        // below.
        boolean signatureOptional = applicationSettings.mSignatureOptional;
        double signatureOptionalMinimum = applicationSettings.mSignatureOptionalMinimum;

        TransactionType transactionType = transaction.getType();
        PaymentInfo paymentInfo = transaction.getPaymentInfo();
        String agreeToPayTitle = "";

        // Any other transaction type leaves the header empty.
        switch (transactionType)
        {
            case SALE:
                agreeToPayTitle = getString(R.string.sales_transaction_agreement_header);
                break;
            case VOID:
                agreeToPayTitle = getString(R.string.voided_transaction_agreement_header);
                break;
            case REFUND:
                agreeToPayTitle = getString(R.string.refunded_transaction_agreement_header);
                break;
        }

        mInvoiceTransaction = false;

        // Invoices need no signature. The overlay is hidden and the QR code carries the invoice
        // URL built from the transaction's invoice token.
        if (transaction.isInvoice())
        {
            mInvoiceTransaction = true;
            mSignatureRequired = false;
            agreeToPayTitle = "";
            
            //Compose the token string that is then embedded into a QR code
            String token = transaction.getTransactionInfo().InvoiceToken;
            
            String url = mSessionManager.getInvoiceURL(token);
            
            TextView  textView = (TextView)view.findViewById(R.id.textViewQRCode);
            textView.setVisibility(View.VISIBLE);

            mSignatureOverlay.setVisibility(View.GONE);
            
            showQRCodeImage(url);
        }
        else
        {
            // Sales require a signature by default. With the optional setting on and the total
            // below the minimum, it is waived: with a minimum of 25.00, a total of 24.99 needs
            // none and 25.00 needs one. VOID never needs one, and REFUND always does.
            mSignatureRequired = true;

            if (transactionType == TransactionType.SALE && signatureOptional)
            {
                if (totalAmount < signatureOptionalMinimum) mSignatureRequired = false;
            }
            else if (transactionType == TransactionType.VOID)
            {
                mSignatureRequired = false;
            }
        }

        mAgreeToPay = (TextView) view.findViewById(R.id.textViewAgreeToPay);
        mAgreeToPay.setText(agreeToPayTitle);

        mClearImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Every button first drops clicks inside the debounce window, then ignores clicks
                // while the fragment is not visible.
                if (!isDebounced()) {
                    return;
                }

                if (!isVisible()) {
                    return;
                }

                // Stops any running fade before clearing the strokes, so the clear takes effect
                // right away.
                mSignatureOverlay.cancelClearAnimation();
                mSignatureOverlay.clear(true);
                // Resetting the flag hides Receipt and Done again on screens that require a
                // signature, until a new stroke is drawn.
                mSignatureCaptured = false;
                updateActionButtons();
            }
        });

        mReceiptImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (!isDebounced()) {
                    return;
                }

                if (!isVisible()) {
                    return;
                }

                // The invoice popup offers only Email. The receipt popup adds Print when the
                // settings enable it.
                if (mInvoiceTransaction) showInvoiceOptionsPopup();
                else showReceiptOptionsPopup();
            }
        });

        mDoneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (!isDebounced()) {
                    return;
                }

                if (!isVisible()) {
                    return;
                }
                
                // Demo accounts skip saving. Otherwise the option is set to None so the save
                // callback opens no popup, and saveReceipt returns at once if the receipt was
                // already saved.
                if(!mSessionManager.isDemoAccount()){
                    mReceiptOption = ReceiptOption.None;
                    saveReceipt(mSessionManager.getTransaction()); 
                }

                Transaction transaction = mSessionManager.getTransaction();
                boolean removeChipCardAlertEnabled = false;

                // The remove-card alert applies only to chip sales whose card is not a financial
                // card type. The flag stops a second Done press from showing it again, so that
                // press goes straight back.
                if (transaction.getType() == TransactionType.SALE && !mRemoveChipCardPopupShown)
                {
                    PaymentInfo paymentInfo = transaction.getPaymentInfo();
                    if (paymentInfo != null)
                    {
                        if (paymentInfo.PaymentMethod == PaymentMethod.CHIP)
                        {
                            if (!paymentInfo.isFinancialCardType()) removeChipCardAlertEnabled = true;
                        }
                    }
                }

                if (removeChipCardAlertEnabled)
                {
                    showRemoveChipCardAlert();
                }
                else
                {
                    goBackToSaleScreen();
                }
            }
        });

        // Sets the first button state from the invoice and signature rules computed above.
        updateActionButtons();

        // updates the current location data
        if (mSessionManager != null)
        {
            // Only the last known fix is read; no updates are requested here. A null fix leaves
            // the coordinates at zero, which saveReceipt treats as no location.
            if (mSessionManager.isLocationServiceEnabled())
            {
                Location location = mSessionManager.getLastKnownLocation();
                if (location != null) updateLocationInfo(location.getLatitude(), location.getLongitude());
            }
            else
            {
                showLocationNotEnabledAlert();
            }
        }
    }

    /**
     * Accepts a click only if at least CLICK_DEBOUNCE_TIME has passed since the last accepted one,
     * using elapsedRealtime so wall-clock changes have no effect. If the last accepted click was
     * at 5000 ms, a click at 5900 is rejected and one at 6000 is accepted and becomes the new
     * mark. Rejected clicks do not move the window.
     */
    private boolean isDebounced()
    {
        final long currentTime = SystemClock.elapsedRealtime();
        synchronized (mDebounceLock)
        {
            if (currentTime - mLastClickTime < CLICK_DEBOUNCE_TIME) return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Derives button and overlay state from the invoice, required, captured and saved flags, so it
     * must run again after any of them changes.
     */
    private void updateActionButtons()
    {
        if (mInvoiceTransaction)
        {
            mReceiptImageButton.setVisibility(View.VISIBLE);
            mDoneImageButton.setVisibility(View.VISIBLE);

            mSignatureOverlay.setEnabled(false);
            mClearImageButton.setVisibility(View.GONE);;
        }
        else
        {
            if (mSignatureRequired)
            {
                int actionButtonVisibility = View.GONE;

                // Receipt and Done appear together only once a stroke exists, so a required
                // signature cannot be skipped.
                if (mSignatureCaptured) actionButtonVisibility = View.VISIBLE;

                mReceiptImageButton.setVisibility(actionButtonVisibility);
                mDoneImageButton.setVisibility(actionButtonVisibility);
            }
            else
            {
                mReceiptImageButton.setVisibility(View.VISIBLE);
                mDoneImageButton.setVisibility(View.VISIBLE);
            }

            // After a save the overlay is disabled and Clear is hidden, so the signature on screen
            // stays the one stored in the receipt.
            if (mReceiptSaved)
            {
                mSignatureOverlay.setEnabled(false);
                mClearImageButton.setVisibility(View.GONE);;
            }
            else
            {
                // only display the clear image button once a signature has been captured
                int clearButtonVisibility = View.GONE;
                if (mSignatureCaptured) clearButtonVisibility = View.VISIBLE;
                mClearImageButton.setVisibility(clearButtonVisibility);
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Saves the activity's current action bar before onResume replaces it.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        restoreActionBarStates();
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the blank bar comes back after popups or other screens change
        // it.
        updateActionBarStates();
    }

    public void updateActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            // Empty title and both flags false for this screen.
            ActionBarStates actionBarStates = new ActionBarStates("", false, false);
            activity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) mSavedActionBarStates = activity.getActionBarStates();
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.updateActionBarStates(mSavedActionBarStates);
    }

    /**
     * Needs an attached activity. It acts only when some view has focus, because the hide call
     * needs that view's window token.
     */
    public void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Formats the name first, then falls back to "Name Unavailable" when the formatted result is
     * empty.
     */
    private String getCardHolderName(PaymentInfo paymentInfo) {
        String accountHolderName = paymentInfo.AccountHolderName;
        String formattedName = PaymentInfoHelper.formatNameAsFirstLast(accountHolderName);
        if(formattedName.isEmpty())
            formattedName = "Name Unavailable";
        return formattedName;
    }

    /**
     * Returns false when there is no session manager.
     */
    private boolean showPrintReceiptOption()
    {
        boolean printOptionEnabled = false;
        if (mSessionManager != null) printOptionEnabled = mSessionManager.getApplicationSettings().mPrintReceipt;
        return printOptionEnabled;
    }

    /**
     * The button handlers treat slot 2 as Email and slot 3 as Print, and slot 5 arrives as
     * onCancelButton. Print is offered only when the setting allows it.
     */
    private void showReceiptOptionsPopup()
    {
        mReceiptOptionsPopupShown = true;

        String title = "Send Receipt";
        String message = "How would you like to send the receipt?";
        String button1 = "";
        String button2 = "Email";
        String button3 = "";
        if (showPrintReceiptOption()) button3 = "Print";
        String button4 = "";
        String button5 = "Cancel";

        mSessionManager.showOptionsPopupFragment(title, message, button1, button2, button3, button4, button5, this);
    }

    private void showInvoiceOptionsPopup()
    {
        // Shares the receipt options flag, so onButton2 uses mInvoiceTransaction to tell an
        // invoice email from a receipt email.
        mReceiptOptionsPopupShown = true;

        String title = "Send Invoice";
        String message = "How would you like to send the invoice?";
        String button1 = "";
        String button2 = "Email";
        String button3 = "";
        String button4 = "";
        String button5 = "Cancel";

        mSessionManager.showOptionsPopupFragment(title, message, button1, button2, button3, button4, button5, this);
    }

    private void showSendPopup(AddressType addressType, String receiptURL, String receiptTo, String receiptCC, String receiptBCC, String receiptMessage, boolean allowAttachment, Bitmap attachmentBitmap)
    {
        // The result comes back through onSendEmail, onSendSMS or onCancelSend, which check this
        // flag.
        mSendPopupShown = true;

        mSessionManager.showSendPopupFragment(addressType, receiptURL, receiptTo, receiptCC, receiptBCC, receiptMessage, allowAttachment, attachmentBitmap, this);
    }

    private void showReceiptTypePopup()
    {
        // While this flag is set, slots 1, 2 and 3 pick customer, merchant and both copies in
        // onButton1 to onButton3.
        mReceiptTypePopupShown = true;

        String title = "Receipt Type";
        String message = "What type of receipt would you like to print?";
        String button1 = "Customer Copy";
        String button2 = "Merchant Copy";
        String button3 = "Both";
        String button4 = "";
        String button5 = "Cancel";

        mSessionManager.showOptionsPopupFragment(title, message, button1, button2, button3, button4, button5, this);
    }

    private void showSenderMissingPopup()
    {
        // Shown on top of the send popup, which stays open with its flag still set, so the user
        // can fill in the field and send again.
        mSenderMissingPopupShown = true;

        String title = getResources().getString(R.string.missing_email_cc_field_title);
        String message = getResources().getString(R.string.missing_email_cc_field_message);
        String button1 = "";
        String button2 = "";
        String button3 = "";
        String button4 = "";
        String button5 = "Okay";

        mSessionManager.showOptionsPopupFragment(title, message, button1, button2, button3, button4, button5, this);
    }

    private void showRemoveChipCardAlert()
    {
        // The Okay press arrives in onCancelButton, which closes this alert and then returns to
        // the sale screen.
        mRemoveChipCardPopupShown = true;

        String title = "Transaction Complete";
        String message = "Transaction Complete.  Please remove card.";
        String button1 = "";
        String button2 = "";
        String button3 = "";
        String button4 = "";
        String button5 = "Okay";

        mSessionManager.showOptionsPopupFragment(title, message, button1, button2, button3, button4, button5, this);
    }

    private void showLocationNotEnabledAlert()
    {
        // Okay only closes the alert; the receipt is later saved without a location.
        mLocationNotEnabledPopupShown = true;

        String title = "Location Error";
        String message = "Location service is turned off, please make sure location is turned on in Settings.";
        String button1 = "";
        String button2 = "";
        String button3 = "";
        String button4 = "";
        String button5 = "Okay";

        mSessionManager.showOptionsPopupFragment(title, message, button1, button2, button3, button4, button5, this);
    }


    /**
     * Also clears the remove-card flag so the next transaction's Done can show the alert again.
     * Nothing happens while detached.
     */
    private void goBackToSaleScreen()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.selectDefaultFragment();
            mRemoveChipCardPopupShown = false;
        }
    }

    private void saveReceipt(Transaction transaction)
    {
        // The flag is set before the attempt and cleared again if the save fails, so a failed
        // save can be retried.
        if (mReceiptSaved) return;

        mReceiptSaved = true;

        // change the background color for signature to white to match printed signature
        mSignatureOverlay.setBackgroundColor(Color.WHITE);
        mSignatureOverlay.setGestureColor(Color.BLACK);

        try
        {
            mSignatureOverlay.setDrawingCacheEnabled(true);
            // The snapshot is taken after the colors above are applied, so the stored image has
            // black strokes on white.
            Bitmap signatureBitmap = Bitmap.createBitmap(mSignatureOverlay.getDrawingCache());

            TransactionInfo transactionInfo = transaction.getTransactionInfo();

            // An exact zero pair is stored as empty strings, the same as having no fix.
            if (mCurrentLatitude == 0.0 && mCurrentLongitude == 0.0)
            {
                transactionInfo.LocationLatitude = "";
                transactionInfo.LocationLongitude = "";
            }
            else
            {
                transactionInfo.LocationLatitude = String.valueOf(mCurrentLatitude);
                transactionInfo.LocationLongitude = String.valueOf(mCurrentLongitude);
            }
            
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument does not change the image.
            signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            transactionInfo.Signature = stream.toByteArray();
            
            // Writes the updated info back onto the session's current transaction as well as the
            // object passed in.
            mSessionManager.getTransaction().setTransactionInfo(transactionInfo);
            stream.close();
            
            // The transaction is updated before the session manager saves the receipt, which
            // reports back through onReceiptSaved.
            mSessionManager.getTransactionManager().updateTransaction(transaction);

            mSessionManager.saveReceipt(this, transaction);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            mReceiptSaved = false;
        }

        // change the background color back to transparent and black gesture color
        mSignatureOverlay.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Runs whether or not the save succeeded, so the pad returns to its normal look either
        // way.
        mSignatureOverlay.setGestureColor(Color.BLACK);
    }

    /**
     * The receipt options flag is checked before the receipt type flag. For demo accounts each
     * branch only closes the popup.
     */
    public void onButton1()
    {
        if (mReceiptOptionsPopupShown)
        {
            // The popup is popped before the next action, so a popup opened by that action is not
            // the one removed.
            getFragmentManager().popBackStack();
            mReceiptOptionsPopupShown = false;

            if(!mSessionManager.isDemoAccount())
                viewReceipt();
        }
        else if (mReceiptTypePopupShown)
        {
            getFragmentManager().popBackStack();
            mReceiptTypePopupShown = false;

            if(!mSessionManager.isDemoAccount()){
                mPrintReceiptType = ReceiptType.CustomerCopy;
                printReceipt();
            }
        }

    }

    /**
     * For invoices, emailInvoice fetches without saving; emailReceipt saves first if needed.
     */
    public void onButton2()
    {
        if (mReceiptOptionsPopupShown)
        {
            getFragmentManager().popBackStack();
            mReceiptOptionsPopupShown = false;

            if(!mSessionManager.isDemoAccount()){
                if(mInvoiceTransaction) emailInvoice();
                else emailReceipt();
            }
        }
        else if (mReceiptTypePopupShown)
        {
            getFragmentManager().popBackStack();
            mReceiptTypePopupShown = false;

            if(!mSessionManager.isDemoAccount()){
                mPrintReceiptType = ReceiptType.MerchantCopy;
                printReceipt();
            }
        }
    }

    /**
     * Print in the options popup opens the receipt type popup, and "Both" in the type popup prints
     * customer then merchant copy.
     */
    public void onButton3()
    {
        if (mReceiptOptionsPopupShown)
        {
            getFragmentManager().popBackStack();
            mReceiptOptionsPopupShown = false;

            if(!mSessionManager.isDemoAccount()){
                showReceiptTypePopup();
            }
        }
        else if (mReceiptTypePopupShown)
        {
            getFragmentManager().popBackStack();
            mReceiptTypePopupShown = false;

            if(!mSessionManager.isDemoAccount()){
                mPrintReceiptType = ReceiptType.CustomerCopyAndMerchantCopy;
                printReceipt();
            }
        }
    }

    /**
     * Only the receipt options popup uses this slot; it opens the receipt type popup the same way
     * Print does.
     */
    public void onButton4()
    {
        if (mReceiptOptionsPopupShown)
        {
            getFragmentManager().popBackStack();
            mReceiptOptionsPopupShown = false;

            if(!mSessionManager.isDemoAccount()){
             showReceiptTypePopup();
            }
        }
    }

    /**
     * Only the first matching flag is handled. Closing the remove-card alert also leaves this
     * screen for the sale screen.
     */
    public void onCancelButton()
    {
        if (mSenderMissingPopupShown)
        {
            getFragmentManager().popBackStack();
            mSenderMissingPopupShown = false;
        }
        else if (mReceiptOptionsPopupShown)
        {
            getFragmentManager().popBackStack();
            mReceiptOptionsPopupShown = false;
        }
        else if (mReceiptTypePopupShown)
        {
            getFragmentManager().popBackStack();
            mReceiptTypePopupShown = false;
        }
        else if (mRemoveChipCardPopupShown)
        {
            getFragmentManager().popBackStack();
            mRemoveChipCardPopupShown = false;
            goBackToSaleScreen();
        }
        else if (mLocationNotEnabledPopupShown)
        {
            getFragmentManager().popBackStack();
            mLocationNotEnabledPopupShown = false;
        }
    }

    public void onCancelSend()
    {
        if (mSendPopupShown)
        {
            getFragmentManager().popBackStack();
            mSendPopupShown = false;
        }
    }

    /**
     * Receipt emails need a non-empty reply-to. Invoice emails use a fixed sender, so any value
     * passes. If it is missing, the send popup stays open and the sender-missing popup is shown
     * over it.
     */
    public void onSendEmail(String replyTo, String to, String cc, String bcc, String subject, String message, Bitmap attachment)
    {
        if (mSendPopupShown)
        {
            boolean fromHasValue = true;
            if (!mInvoiceTransaction) fromHasValue = !replyTo.isEmpty();

            if (fromHasValue)
            {
                getFragmentManager().popBackStack();
                mSendPopupShown = false;
                sendEmail(replyTo, to, cc, bcc, subject, message, attachment);
            }
            else
            {
                showSenderMissingPopup();
            }
        }
    }

    /**
     * The popup is closed before sending, and the result arrives in onReceiptSMSSent.
     */
    public void onSendSMS(String to, String message)
    {
        if (mSendPopupShown)
        {
            getFragmentManager().popBackStack();
            mSendPopupShown = false;
            sendSMS(to, message);
        }
    }

    /**
     * If the receipt is already saved, it is only fetched, and onReceiptReceived follows.
     * Otherwise it is saved, and onReceiptSaved follows. Both callbacks act on the option the
     * caller set.
     */
    public void updateAndFetchReceipt()
    {
        if (mReceiptSaved)
            requestReceipt();
        else
        {
            Transaction transaction = mSessionManager.getTransaction();

            // save the receipt; the result is handled in onReceiptSaved
            saveReceipt(transaction);
            // Refreshes the buttons so a successful save locks the signature overlay and hides
            // Clear.
            updateActionButtons();
        }
    }

    public void viewReceipt()
    {
        mReceiptOption = ReceiptOption.ViewReceipt;
        updateAndFetchReceipt();
    }

    public void emailReceipt()
    {
        mReceiptOption = ReceiptOption.EmailReceipt;
        updateAndFetchReceipt();
    }

    /**
     * Invoices are never saved here; the receipt data is fetched directly.
     */
    public void emailInvoice()
    {
        mReceiptOption = ReceiptOption.InvoiceReceipt;
        requestReceipt();
    }

    public void smsReceipt()
    {
        mReceiptOption = ReceiptOption.SMSReceipt;
        updateAndFetchReceipt();
    }

    public void printReceipt()
    {
        mReceiptOption = ReceiptOption.PrintReceipt;
        updateAndFetchReceipt();
    }

    /**
     * The result arrives in onReceiptReceived.
     */
    protected void requestReceipt()
    {
        SessionManager sessionManager = mSessionManager;
        if (sessionManager != null)
        {
            Transaction transaction = sessionManager.getTransaction();
            mSessionManager.getReceipt(this, transaction);
        }
    }
    
    protected void showReceipt(String receiptURL)
    {
    	// Does nothing while the fragment has no fragment manager, as when it is detached.
    	if (getFragmentManager()!= null)
    		mSessionManager.showReceiptFragment(receiptURL);
    }
    
    /**
     * Both branches encode the optional attachment as base64 JPEG. Invoices use a fixed sender and
     * a body built by the session manager from the message and invoice token.
     */
    protected void sendEmail(String from, String to, String cc, String bcc, String subject, String message, Bitmap attachmentImage)
    {
        SessionManager sessionManager = mSessionManager;
        if (sessionManager != null)
        {
            if (mInvoiceTransaction)
            {
                // Send the invoice email
                String base64Image = null;
                if (attachmentImage != null) base64Image = sessionManager.encodeBitmapToJPGBase64(attachmentImage);

                Transaction transaction = sessionManager.getTransaction();

                String token = transaction.getTransactionInfo().InvoiceToken;

                String invoiceMessageBody = sessionManager.getInvoiceMessageBody(message, token);
                // For example, invoice number 1042 gives the subject "QwickPAY Invoice 1042".
                String invoiceMessageSubject = "QwickPAY Invoice " + transaction.getTransactionInfo().InvoiceNumber;

                sessionManager.sendEmail10(this, transaction, "invoice@merchant.example", to, cc, bcc, invoiceMessageSubject, invoiceMessageBody, "Attachment" + ".jpg", base64Image);
            }
            else
            {
                String base64Image = null;
                if (attachmentImage != null) base64Image = sessionManager.encodeBitmapToJPGBase64(attachmentImage);
                sessionManager.sendEmail(this, mSessionManager.getTransaction(), from, to, cc, bcc, subject, message, "Receipt" + ".jpg", base64Image);
            }
        }
    }

    protected void sendSMS(String address, String message)
    {
        SessionManager sessionManager = mSessionManager;
        if (sessionManager != null) sessionManager.sendSMS(this, address, message);
    }

    protected void printReceipt(String receiptURL)
    {
        // "Both" starts with the customer copy and marks the merchant copy pending;
        // onReceiptPrinted continues from there. Other values print nothing.
        switch (mPrintReceiptType)
        {
            case CustomerCopy:
                requestPrint(receiptURL, "Customer Copy");
                break;
            case MerchantCopy:
                requestPrint(receiptURL, "Merchant Copy");
                break;
            case CustomerCopyAndMerchantCopy:
                mPrintMerchantReceiptCopyPending = true;
                requestPrint(receiptURL, "Customer Copy");
                break;
            default:
                break;
        }
    }

    protected void requestPrint(String receiptURL, String copyCategory)
    {
        // The copy label is passed through to the session manager's print call, and the outcome
        // comes back in onReceiptPrinted.
        mSessionManager.printReceipt(this, receiptURL, copyCategory);
    }
    
    // ReceiptAdapter
    public void onReceiptSaved(Transaction transaction, String receiptURL, String receiptCC, String receiptBCC, String receiptMessage){
        // Saving and fetching share one handler, so the option chosen before either call is
        // honored.
        processReceiptReceived(transaction, receiptURL, receiptCC, receiptBCC, receiptMessage);
    }
    
    // ReceiptAdapter
    public void onReceiptReceived(Transaction transaction, String receiptURL, String receiptCC, String receiptBCC, String receiptMessage)
    {
        processReceiptReceived(transaction, receiptURL, receiptCC, receiptBCC, receiptMessage);
    }

    public void processReceiptReceived(Transaction transaction, String receiptURL, String receiptCC, String receiptBCC, String receiptMessage)
    {
        // The receipt URL is kept so the merchant copy can be printed later
        // from the same URL.
        mReceiptURL = receiptURL;

        // None, set by Done, falls to the default case, so that save ends without a popup.
        switch (mReceiptOption)
        {
            case ViewReceipt:
                showReceipt(mReceiptURL);
                break;

            case EmailReceipt:
            {
                String address = "";

                if (transaction != null)
                {
                    ContactInfo contactInfo = transaction.getContactInfo();
                    if (contactInfo != null) address = contactInfo.Email;
                }
                
                // Prefills the customer's email from the transaction's contact info, or leaves it
                // empty, and allows an attachment.
                showSendPopup(AddressType.Email, mReceiptURL, address, receiptCC, receiptBCC, receiptMessage, true, null);
            }
                break;

            case InvoiceReceipt:
            {
                String address = "";

                if (transaction != null)
                {
                    ContactInfo contactInfo = transaction.getContactInfo();
                    if (contactInfo != null) address = contactInfo.Email;
                }

                // Invoice emails pass no receipt URL, turn off the attachment choice, and supply
                // the invoice bitmap from the session manager.
                Bitmap attachment = mSessionManager.getInvoiceAttachmentBitmap(transaction);
                
                showSendPopup(AddressType.Email, "", address, receiptCC, receiptBCC, receiptMessage, false, attachment);
                
            }
            break;

            case SMSReceipt:
            {
                String address = "";

                if (transaction != null)
                {
                    ContactInfo contactInfo = transaction.getContactInfo();
                    if (contactInfo != null) address = contactInfo.Phone;
                }

                // SMS prefills the contact's phone number instead of the email.
                showSendPopup(AddressType.SMS, mReceiptURL, address, receiptCC, receiptBCC, receiptMessage, true, null);
            }
            break;

            case PrintReceipt:
                printReceipt(mReceiptURL);
                break;

            default:
                break;
        }
    }

    @Override
    public void onReceiptPrinted(Transaction transaction, boolean success)
    {
        // During a "Both" print, a printed customer copy is consumed here and never reaches the
        // session manager; a failed one is forwarded. The merchant copy prints only if the
        // customer copy succeeded. The merchant copy's result is forwarded as usual.
        if (mPrintMerchantReceiptCopyPending)
        {
            mPrintMerchantReceiptCopyPending = false;
            if (success)
            {
                // print the merchant copy
                requestPrint(mReceiptURL, "Merchant Copy");
            }
            else
            {
                mSessionManager.onReceiptPrinted(transaction, success);
            }
        }
        else
        {
            mSessionManager.onReceiptPrinted(transaction, success);
        }
    }

    @Override
    public void onReceiptStatus(Transaction transaction, PrinterStatus printerStatus)
    {
        // Printer status is passed to the session manager unchanged.
        mSessionManager.onReceiptStatus(transaction, printerStatus);
    }

    /**
     * Email results need no handling on this screen.
     */
    @Override
    public void onReceiptEmailSent(Transaction transaction, boolean success)
    {
    }

    /**
     * SMS results need no handling on this screen.
     */
    @Override
    public void onReceiptSMSSent(Transaction transaction, boolean success)
    {
    }

}
