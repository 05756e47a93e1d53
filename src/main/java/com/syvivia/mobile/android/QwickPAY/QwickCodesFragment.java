/*
 * Collects a code plus a first and last name for the session's transaction and hands them to the
 * payment manager. When processing reports CONFIRM_PAYMENT, it moves on to the card payment
 * screen. onViewCreated wires the process button, the dash-inserting text watcher and the sale
 * summary, and last registers this fragment as the payment manager's adapter so that status
 * callbacks arrive here. confirmCardPayment copies the returned payment info and cardholder names
 * into the transaction before showing the card payment screen. initialize must run before the view
 * is created, because onViewCreated uses the SessionManager without a null check.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.Sale;
import com.syvivia.mobile.android.pos.Transaction;

public class QwickCodesFragment extends Fragment
                                    implements PaymentAdapter, MessagePopupAdapter
{
    private SessionManager mSessionManager;
    /**
     * Fetched from the session at the end of onViewCreated, which finishes before any button click
     * can be handled.
     */
    private IPaymentManager mPaymentManager;

    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Qwick Codes";

    private static long CLICK_DEBOUNCE_TIME = 1000; // Milliseconds
    /**
     * Unlike PaymentFragment, the debounce check here is done inline in the process handler, with
     * no lock object.
     */
    private long mLastClickTime = 0;

    private EditText mQwickCodesEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;

    private Button   mProcessButton;

    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }

    /**
     * With null payment info, the transaction is left unchanged, but the card payment screen is
     * still shown.
     */
    public void confirmCardPayment(PaymentInfo paymentInfo)
    {
        Transaction transaction = mSessionManager.getTransaction();

        if(paymentInfo != null) {
            transaction.setPaymentInfo(paymentInfo);

            // The names are written into the transaction's existing ContactInfo object, so
            // getContactInfo must return a non-null object here.
            ContactInfo contactInfo = transaction.getContactInfo();
            contactInfo.FirstName = paymentInfo.getFirstName();
            contactInfo.MiddleName = paymentInfo.getMiddleName();
            contactInfo.LastName = paymentInfo.getLastName();
        }

        mSessionManager.showCardPaymentFragment("QwickCodes Payment");
    }

    public void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // In demo mode every field is disabled, so no view may hold the focus.
        if (getActivity().getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getActivity()
                    .getCurrentFocus().getWindowToken(),
                    0);
    }

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_qwick_codes, container, false);

        return view;
    }

    public void onViewCreated (View view, Bundle savedInstanceState) {

        super.onViewCreated (view, savedInstanceState);

        mQwickCodesEditText = view.findViewById(R.id.editTextQwickCodes);
        mFirstNameEditText = view.findViewById(R.id.editTextFirstName);
        mLastNameEditText = view.findViewById(R.id.editTextLastName);
        mProcessButton = view.findViewById(R.id.buttonProcess);

        mProcessButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The keyboard is hidden even for clicks that the debounce check below
                        // then drops.
                        hideKeyboard();

                        // Clicks less than 1000 ms apart are ignored; for example, with clicks at
                        // 3000 and 3500 ms, the second is dropped.
                        if((SystemClock.elapsedRealtime() - mLastClickTime) < CLICK_DEBOUNCE_TIME){
                            return;
                        }

                        mLastClickTime = SystemClock.elapsedRealtime();

                        String qwickCodes = mQwickCodesEditText.getText().toString();
                        String firstName = mFirstNameEditText.getText().toString();
                        String lastName = mLastNameEditText.getText().toString();

                        // All three fields must be non-empty; nothing is trimmed, so a name made
                        // only of spaces still passes.
                        if((qwickCodes != null) && (!qwickCodes.isEmpty()) &&
                                (firstName != null) && (!firstName.isEmpty()) &&
                                (lastName != null) && (!lastName.isEmpty()))
                        {
                            // Every dash is removed before the length is checked: "ABCD-EFGH" (9
                            // characters) becomes "ABCDEFGH" (8) and is sent. A code of any other
                            // length after stripping gets the same missing-fields popup as an
                            // empty field.
                            qwickCodes = qwickCodes.replace("-", "");
                            if(qwickCodes.length() == 8)
                            {
                                Transaction transaction = mSessionManager.getTransaction();
                                // The result arrives later through onPaymentProcessingStatus,
                                // because this fragment is the registered payment adapter.
                                mPaymentManager.processQwickCodesPayment(transaction, qwickCodes, firstName, lastName);
                            }
                            else
                            {
                                showMissingFieldsWarning();
                            }
                        }
                        else
                        {
                            showMissingFieldsWarning();
                        }

                    }
                }
        );

        // Whenever 4 characters are entered in Qwick Codes
        // Automatically insert '-' between code groups
        mQwickCodesEditText.addTextChangedListener(new TextWatcher() {

            // Length captured before each edit; comparing it with the length after the edit
            // separates insertions from deletions.
            int orginalLength = 0;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                orginalLength = mQwickCodesEditText.getText().length();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                int count = editable.length();

                // A dash is added only when the text grows to exactly 4 characters, so typing the
                // fourth letter of "ABCD" gives "ABCD-". Deleting back down to 4 adds nothing, and
                // pasting a longer string in one step skips the dash. The append itself re-enters
                // this watcher at length 5, so it does not repeat.
                if (orginalLength < count)
                {
                    if(count == 4)
                    {
                        editable.append("-");
                    }
                }
            }
        });

        Sale sale = mSessionManager.getSale();

        long itemCount = sale.getItemCount();

        TextView textViewItemCount =
                (TextView)view.findViewById(R.id.textViewSaleItemCount);

        if (textViewItemCount != null) {
            textViewItemCount.setText(String.format("%d", itemCount));
        }

        TextView textViewItemCountText =
                (TextView)view.findViewById(R.id.textViewSaleItemCountText);

        if (textViewItemCountText != null) {
            String sItems = (itemCount == 1) ? "Item" : "Items";
            textViewItemCountText.setText(sItems);
        }

        TextView textViewAmount =
                (TextView)view.findViewById(R.id.textViewAmount);

        if (textViewAmount != null)
        {
            textViewAmount.setText("$" + String.format("%.2f", sale.getTotal()));
        }

        // Demo accounts get fixed sample values in disabled fields, so the process button submits
        // those values unchanged.
        if(mSessionManager.isDemoAccount())
        {
            mQwickCodesEditText.setText("AB34-12GH");
            mFirstNameEditText.setText("JOHN Q");
            mLastNameEditText.setText("CARDHOLDER");
            mQwickCodesEditText.setEnabled(false);
            mFirstNameEditText.setEnabled(false);
            mLastNameEditText.setEnabled(false);
        }

        mPaymentManager = mSessionManager.getPaymentManager();
        // From here on, the payment manager's status callbacks are delivered to this fragment's
        // PaymentAdapter methods.
        mPaymentManager.setPaymentAdapter(this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        // The restore runs before super.onDetach, while getActivity still returns the host.
        restoreActionBarStates();

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateActionBarStates();
    }

    public void updateActionBarStates()
    {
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

    /**
     * This screen reacts only to the processing status; the remaining PaymentAdapter callbacks are
     * left empty.
     */
    @Override
    public void OnEncryptionRestricted()
    {

    }

    @Override
    public void OnPaymentDeviceInfo(String jsonText)
    {

    }

    @Override
    public void onPaymentToken(String token)
    {

    }

    @Override
    public void onMerchantValidation(MerchantInfo merchantInfo, MerchantInfoStatus status)
    {

    }

    @Override
    public void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus paymentDeviceStatus)
    {
        switch(paymentDeviceStatus)
        {

            default:
                break;
        }
    }

    @Override
    public void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus paymentInfoStatus)
    {
        switch (paymentInfoStatus)
        {

            default:
                break;
        }
    }

    @Override
    public void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus paymentProcessingStatus)
    {
        // Only CONFIRM_PAYMENT is acted on, passing the transaction's payment info to
        // confirmCardPayment; every other processing status is ignored.
        switch (paymentProcessingStatus)
        {
            case CONFIRM_PAYMENT:
                confirmCardPayment(transaction.getPaymentInfo());
                break;

            default:
                break;
        }
    }

    @Override
    public void onInvoiceToken(String token)
    {

    }

    @Override
    public void onInvoiceCreated(String invoice)
    {

    }

    @Override
    public void onButton1()
    {

    }

    @Override
    public void onButton2()
    {
        // Closing the popup pops the top back-stack entry and leaves the entered fields as they
        // are.
        getFragmentManager().popBackStack();
    }

    /**
     * Shown both when a field is empty and when the code's length after dash removal is not 8, so
     * the user sees the same message in both cases.
     */
    protected void showMissingFieldsWarning()
    {
        String title = String.valueOf(getResources().getString(R.string.missing_field_title));
        String message = String.valueOf(getResources().getString(R.string.missing_field_message));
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
