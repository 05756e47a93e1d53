/*
 * Shows an invoice screen for the session's current sale and hands invoice generation to the
 * session manager. initialize is expected before the view is built; it wraps the session sale,
 * takes the transaction's payment and transaction info, sets the payment method to invoice and
 * assigns a new invoice number. Each new view is bound by setupInstance, which fills item count,
 * amounts and total from the sale and, on the first start only, looks up a phone contact by the
 * payer's name and stores the found or a name-only contact on the transaction. The generate button
 * either shows a demo warning popup, whose buttons continue or cancel, or opens the processing
 * screen. Action bar states are saved on attach and restored on detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentMethod;
import com.syvivia.mobile.android.pos.Sale;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionInfo;

/**
 * Serves as the callback for the contact and message popups it opens, passing itself to the
 * session manager so their buttons come back to onButton1, onButton2, onCancelButton and
 * onContactSaved.
 */
public class InvoiceFragment extends Fragment implements AddContactAdapter, MessagePopupAdapter, MessageAdapter, OptionsPopupAdapter  {

    private int apiLevel;
    private SessionManager mSessionManager;

    private TextView mItemCountTextView;
    private TextView mItemCountTextTextView;
    private TextView mTotalAmountTextView;

    private LinearLayout mPaymentInfoLayout;

    private EditText mAmountEditText;
    private EditText mTaxEditText;

    private TextView mContactTextView;
    private Button mContactButton;

    private Button mGenerateInvoiceButton;

    private ActionBarStates mSavedActionBarStates = null;

    /**
     * False until the first setupInstance finishes; later views skip the contact lookup and the
     * automatic contact prompt.
     */
    private boolean mStarted = false;

    private EditText mFocusEditText;
    /**
     * Reset on every setup; -1 marks that no position is held.
     */
    private int mFocusPosition;

    private PaymentInfo mPaymentInfo;
    private TransactionInfo mTransactioninfo;

    /**
     * Set by updateContactInfo and passed to the contact screen; it stays false when the contacts
     * permission is missing, since the lookup then returns early.
     */
    private boolean mContactFound = false;

    private Sale mSale;
    private Transaction mTransaction;

    /**
     * Elapsed-realtime milliseconds of the last accepted tap on the generate button, compared
     * against CLICK_DEBOUNCE_TIME of 1000 ms.
     */
    private long mLastClickTime = 0;
    private static long CLICK_DEBOUNCE_TIME = 1000;

    private boolean mPromptToSaveContact;

    private PopupWindow mUnavailablePopup;

    /**
     * Request code sent with the request for both contacts permissions.
     */
    private static int CONTACT_PERMISSION_REQUEST = 2101;

    private static final int PERMISSION_REQUEST_CODE = 1;

    private String mTitle = "Invoice";

    @Override
    public void onButton()
    {
        // Closes the popup on top of the back stack and returns to this screen.
        getFragmentManager().popBackStack();
    }

    public void initialize(SessionManager sessionManager, String title) {
        mSessionManager = sessionManager;
        mTitle = title;

        if (mSessionManager != null) {
            // The sale is wrapped in a new Sale object, while the payment and transaction info are
            // the transaction's own objects, so the next two assignments are made on those.
            mSale = new Sale(mSessionManager.getSale());
            mTransaction = mSessionManager.getTransaction();
            mPaymentInfo = mTransaction.getPaymentInfo();
            mTransactioninfo = mTransaction.getTransactionInfo();

            mPaymentInfo.PaymentMethod = PaymentMethod.INVOICE;

            // Each initialize call draws a fresh invoice number from the session manager.
            mTransactioninfo.InvoiceNumber = mSessionManager.generateInvoiceNumber();

            // Application setting that decides whether the contact screen opens by itself when no
            // contact is found.
            mPromptToSaveContact = mSessionManager.getApplicationSettings().mSaveContactPrompt;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invoice, container, false);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup runs for every new view, so the widgets of a recreated view are bound and get
        // their listeners.
        setupInstance(view);
    }

    protected void setupInstance(View view) {
        mItemCountTextView = view.findViewById(R.id.textViewSaleItemCount);
        mItemCountTextTextView = view.findViewById(R.id.textViewSaleItemCountText);
        mTotalAmountTextView = view.findViewById(R.id.totalAmountTextView);

        mPaymentInfoLayout = view.findViewById(R.id.paymentInfoLayout);

        mAmountEditText = view.findViewById(R.id.amountEditText);
        mTaxEditText = view.findViewById(R.id.taxEditText);

        mContactTextView = view.findViewById(R.id.contactTextView);
        mContactButton = view.findViewById(R.id.contactButton);

        mGenerateInvoiceButton = view.findViewById(R.id.buttonGenerateInvoice);

        // Tints both amount fields' backgrounds with the body text color, drawn over the existing
        // background.
        mAmountEditText.getBackground().setColorFilter(getResources().getColor(R.color.body_text_1), PorterDuff.Mode.SRC_ATOP);
        mTaxEditText.getBackground().setColorFilter(getResources().getColor(R.color.body_text_1), PorterDuff.Mode.SRC_ATOP);

        // Without a session manager the views keep their layout defaults and no lookup runs.
        if (mSessionManager != null) {
            updateStaticInfo();
            updateView();
            // The lookup and any permission request happen only once, not again when the view is
            // recreated.
            if (!mStarted)
                updateContactInfo();
        }

        mFocusEditText = null;
        mFocusPosition = -1;

        mContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInvoiceContactDetails();
            }
        });

        mGenerateInvoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: accepted tap at 5000 ms, next at 5600 ms gives 600 < 1000 and is
                // ignored; a tap at 6100 ms is accepted. Ignored taps don't update the time, so
                // they don't extend the wait.
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < CLICK_DEBOUNCE_TIME)
                    return;

                mLastClickTime = SystemClock.elapsedRealtime();

                if (mSessionManager != null) {
                    // For a demo account the warning popup is shown first; its continue button
                    // later calls executeGenerateInvoice through onButton1.
                    if (mSessionManager.isDemoAccount())
                        showDemoModeWarning();
                    else
                        executeGenerateInvoice();
                }
            }
        });

        // Opens the contact screen automatically only on first start, when the save prompt setting
        // is on and no matching contact was found.
        if (!mStarted && mPromptToSaveContact && !mContactFound)
            showInvoiceContactDetails();

        // Set last so the two first-start checks above still see false.
        mStarted = true;
    }

    private void executeGenerateInvoice() {
        mSessionManager.showTransactionProcessingFragment();
    }

    private void cancelGenerateInvoice() {
        // Cancels the payment manager's transaction, then detaches its payment adapter.
        mSessionManager.getPaymentManager().cancelTransaction();
        mSessionManager.getPaymentManager().setPaymentAdapter(null);
    }

    private void showInvoiceContactDetails() {
        mSessionManager.showInvoiceContactFragment(this, mTransaction.getContactInfo(), mContactFound, mTransaction.getTransactionInfo());
    }

    private String formatAmountValue(double value) {
        // Two decimals in the default locale, e.g. 12.5 becomes "12.50".
        return String.format("%.2f", value);
    }

    protected void updateStaticInfo() {
        // Count 1 shows "1 Item"; 0 or 3 shows "Items".
        long itemCount = mSale.getItemCount();
        if (mItemCountTextView != null)
            mItemCountTextView.setText(String.format("%d", itemCount));
        if (mItemCountTextTextView != null)
            mItemCountTextTextView.setText(itemCount == 1 ? "Item" : "Items");

        if (mAmountEditText != null)
            mAmountEditText.setText("$" + formatAmountValue(mSale.getLineItemsTotal().doubleValue()));
        if (mTaxEditText != null)
            mTaxEditText.setText("$" + formatAmountValue(mSale.getTaxAmount().doubleValue()));
    }

    protected void updateView() {
        if (mTotalAmountTextView != null)
            mTotalAmountTextView.setText("$" + String.format("%.2f", mSale.getTotal()));
    }

    private void updateContactInfo() {
        boolean hasPermission = true;

        // On API 23 and up both contacts permissions must be granted; if either is missing, both
        // are requested and the method returns with no lookup and no contact stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions((MainActivity)getContext(), new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, CONTACT_PERMISSION_REQUEST);
                hasPermission = false;
            }
        }

        if (!hasPermission)
            return;

        String name = "";

        // The name is "First Last" with one space; the lookup below runs only when the result is
        // non-empty.
        if (mPaymentInfo != null)
            name = mPaymentInfo.getFirstName() + " " + mPaymentInfo.getLastName();

        ContactInfo contactInfo = null;

        if (!name.isEmpty())
            contactInfo = ContactsProvider.getContactInfoFromContacts(getActivity(), name);

        // A found contact is used as is; otherwise a contact holding only the payer's first,
        // middle and last names stands in for it.
        if (contactInfo != null)
            mContactFound = true;
        else {
            mContactFound = false;
            // Didn't find contact so create one based on payment info
            contactInfo = createContactInfoFromPaymentInfo(mPaymentInfo);
        }

        // Stores the chosen contact on the session's transaction, which showInvoiceContactDetails
        // later passes to the contact screen.
        if (mSessionManager != null)
            mSessionManager.getTransaction().setContactInfo(contactInfo);

        updateContactStatus(mContactFound);
    }

    /**
     * Only recolors the contact button when true; false leaves its current background.
     */
    private void updateContactStatus(boolean savedOrFoundInContacts) {
        if (savedOrFoundInContacts) {
            mContactButton.setBackgroundColor(Color.parseColor("#089B8B"));
        }
    }

    private ContactInfo createContactInfoFromPaymentInfo(PaymentInfo paymentInfo) {
        ContactInfo contactInfo = new ContactInfo();

        contactInfo.FirstName = paymentInfo.getFirstName();
        contactInfo.MiddleName = paymentInfo.getMiddleName();
        contactInfo.LastName = paymentInfo.getLastName();

        return contactInfo;
    }

    @Override
    public void onContactSaved(ContactInfo contactInfo) {
        if (mSessionManager != null) {
            mSessionManager.getTransaction().setContactInfo(contactInfo);
        }

        updateContactStatus(true);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Keeps the activity's current bar states so onDetach can put them back after this screen
        // changes them.
        saveActionBarStates();
    }

    @Override public void onDetach() {
        restoreActionBarStates();

        super.onDetach();
    }

    @Override public void onResume() {
        super.onResume();

        // Applies this screen's title with flags true and false, then refreshes the total if
        // initialize set a session manager.
        updateActionBarStates();
        if (mSessionManager != null)
            updateView();
    }

    public void updateActionBarStates() {
        MainActivity mainActivity = (MainActivity)getActivity();

        if (mainActivity != null) {
            ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, false);

            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates() {
        MainActivity mainActivity = (MainActivity)getActivity();

        if (mainActivity != null) {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates() {
        MainActivity mainActivity = (MainActivity)getActivity();

        if (mainActivity != null)
            mainActivity.updateActionBarStates(mSavedActionBarStates);
    }

    private void showKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Requests the soft keyboard for whichever view currently holds focus in the activity.
        inputManager.showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // No view may hold the focus, as in MainActivity.hideKeyboard.
        if (getActivity().getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    private boolean hasPermission() {
        return apiLevel < Build.VERSION_CODES.M;
    }


    @Override
    public void onViewTouched() {

    }


    /**
     * Continue in the demo popup: the popup is removed from the back stack before the processing
     * screen is shown.
     */
    @Override
    public void onButton1() {
        getFragmentManager().popBackStack();

        executeGenerateInvoice();
    }

    /**
     * Cancel in the demo popup: closes it, then cancels the transaction and clears the payment
     * adapter.
     */
    @Override
    public void onButton2() {
        getFragmentManager().popBackStack();

        cancelGenerateInvoice();
    }

    @Override
    public void onButton3() {

    }

    @Override
    public void onButton4() {

    }

    @Override
    public void onCancelButton() {
        getFragmentManager().popBackStack();
    }

    /*
     * Demo Mode Warning Popup functions
     */

    protected void showDemoModeWarning() {
        // Title, message and both button labels come from string resources.
        String title = String.valueOf(getResources().getString(R.string.warning_demo_mode_title));
        String message = String.valueOf(getResources().getString(R.string.warning_demo_mode_message));
        String acceptButtonText = String.valueOf(getResources().getString(R.string.continue_button_text));
        String cancelButtonText = String.valueOf(getResources().getString(R.string.cancel_button_text));

        // Popup id 1 with this fragment as adapter, so its buttons call back into onButton1 and
        // onButton2.
        mSessionManager.showMessagePopupFragment(1, title, message, acceptButtonText, cancelButtonText, this);
    }
}
