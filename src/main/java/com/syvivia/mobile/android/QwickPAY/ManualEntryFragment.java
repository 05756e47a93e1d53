/*
 * Shows the sale's item count and total beside a form for keying in a card by hand, and formats
 * the card number and expiry as they are typed. When the process button is pressed it checks the
 * card-number and CVV lengths, then passes the entered fields to the session manager's
 * request-card screen. A SessionManager must be supplied through initialize before the view is
 * created; it supplies the sale, the payment manager this fragment registers with, and the warning
 * popup. The action bar is saved on attach, set to this screen's title on resume and restored on
 * detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.ManualEntryInfo;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.Sale;
import com.syvivia.mobile.android.pos.Transaction;

public class ManualEntryFragment extends Fragment implements OptionsPopupAdapter, PaymentAdapter
{
    /**
     * Set only by initialize; every sale, payment and popup call goes through it.
     */
    private SessionManager mSessionManager;
    private IPaymentManager mPaymentManager;

    private TextView mItemCountTextView;
    private TextView mItemCountTextTextView;
    private TextView mTotalAmountTextView;

    private EditText mCardNumbersOnCard;
    private EditText mExpirationDateOnCard;
    private EditText mFirstNameOnCard;
    private EditText mLastNameOnCard;
    private EditText mCVV2OnCard;

    private Button mProcessManualEntryTransactionButton;

    /**
     * The activity's action bar states found on attach and handed back on detach; null until
     * onAttach finds an activity.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Manual Entry Sale";

    /**
     * Call this before the view is created. Without a session manager the sale summary stays blank,
     * no payment adapter is registered and a checked card is not processed.
     */
    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }

    /**
     * Only inflates the layout; all view lookups and listeners are set up in onViewCreated.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_manual_entry, container, false);
    }

    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mItemCountTextView = (TextView)view.findViewById(R.id.textViewSaleItemCount);
        mItemCountTextTextView = (TextView)view.findViewById(R.id.textViewSaleItemCountText);
        mTotalAmountTextView = (TextView)view.findViewById(R.id.textViewSaleTotal);

        mFirstNameOnCard = (EditText)view.findViewById(R.id.editTextFirstNameManualEntry);
        mLastNameOnCard = (EditText)view.findViewById(R.id.editTextLastNameManualEntry);
        mCardNumbersOnCard = (EditText)view.findViewById(R.id.editTextCardNumberManualEntry);
        mExpirationDateOnCard = (EditText)view.findViewById(R.id.editTextExpirationDateManualEntry);
        mCVV2OnCard = (EditText)view.findViewById(R.id.editTextCVV2ManualEntry);

        mProcessManualEntryTransactionButton = (Button) view.findViewById(R.id.buttonProcessManualTransaction);

        // Without a session manager the summary fields keep their layout text and no payment
        // adapter is registered, but the input formatting and the button are still wired.
        if (mSessionManager != null)
        {
            mPaymentManager = mSessionManager.getPaymentManager();
            mPaymentManager.setPaymentAdapter(this);

            Sale sale = mSessionManager.getSale();
            long itemCount = sale.getItemCount();

            if (mItemCountTextView != null)
            {
                mItemCountTextView.setText(String.format("%d", itemCount));
            }
            if (mItemCountTextTextView != null)
            {
                // The singular label is used only for exactly one item, so zero reads "0 Items".
                mItemCountTextTextView.setText((itemCount == 1) ? "Item" : "Items");
            }
            if (mTotalAmountTextView != null)
            {
                // Two decimals after a dollar sign, e.g. a total of 12.5 shows as $12.50; the
                // number format follows the device locale.
                mTotalAmountTextView.setText("$" + String.format("%.2f", sale.getTotal()));
            }
        }
        // Inserts the slash after the month: typing "1" then "2" grows the text from 1 to 2
        // characters and turns it into "12/". Deleting never triggers it because the length must
        // have grown, so backspacing over the slash leaves "12".
        mExpirationDateOnCard.addTextChangedListener(new TextWatcher()
        {
            int originalLength = 0;

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Captured before every edit so afterTextChanged can tell typing from deleting.
                originalLength = mExpirationDateOnCard.getText().length();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable editable)
            {
                int newlength = editable.length();

                if (originalLength < newlength)
                {
                    if (newlength == 2)
                    {
                        // The append fires this watcher again, but that pass sees the length go
                        // from 2 to 3, so no second slash is added.
                        editable.append("/");
                    }
                }
            }
        });
        // Groups the number in fours by appending a space when the text grows to 4, 9 or 14
        // characters. For example "1234" becomes "1234 ", and "1234 5678 9012" gets its third
        // space, so a 16-digit number ends as 19 characters.
        mCardNumbersOnCard.addTextChangedListener(new TextWatcher()
        {
            int originalLength = 0;

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                originalLength = mCardNumbersOnCard.getText().length();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable editable)
            {
                int newLength = editable.length();

                if (originalLength < newLength)
                {
                    if ((newLength == 4) || (newLength == 9) || (newLength == 14))
                    {
                        // The nested watcher call sees 4 to 5, 9 to 10 or 14 to 15, none of which
                        // match, so each group gets exactly one space.
                        editable.append(" ");
                    }
                }
            }
        });
        mProcessManualEntryTransactionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The soft keyboard is hidden before validation, so it is already down when a
                // warning or the next screen appears.
                hideKeyboard();
                processTransaction();
            }
        });
    }
    /**
     * Checks run in order and stop at the first failure, so only one warning shows at a time; the
     * session manager is needed only for the final hand-off.
     */
    protected void processTransaction()
    {
        // The CVV length is the raw character count, so 3 or 4 characters pass, spaces included.
        int cvvLength = mCVV2OnCard.getText().length();
        int cardNumberLength = mCardNumbersOnCard.getText().toString().replace(" ", "").length();

        // The length counts digits only, so grouping spaces typed in fours or a pasted number
        // without them give the same result.
        if ((cardNumberLength < 15) || (cardNumberLength > 19))
        {
            showOptionsWarning("Invalid Number Length:", "Card Number is wrong length.");
        }
        else if ((cvvLength < 3) || (cvvLength > 4))
        {
            showOptionsWarning("Invalid CVV:", "CVV is wrong length.");
        }
        else if (mSessionManager != null)
        {
            Transaction transaction = mSessionManager.getTransaction();
            ManualEntryInfo manualEntryInfo = new ManualEntryInfo();

            manualEntryInfo.AccountFirstName = mFirstNameOnCard.getText().toString().trim();
            manualEntryInfo.AccountLastName = mLastNameOnCard.getText().toString().trim();
            // Only outer whitespace is trimmed, so the grouping spaces inserted while typing stay
            // in the account number.
            manualEntryInfo.AccountNumber = mCardNumbersOnCard.getText().toString().trim();
            // The slash is removed, so "MM/YY" becomes the four characters "MMYY".
            manualEntryInfo.ExpirationDate = mExpirationDateOnCard.getText().toString().replace("/", "");
            manualEntryInfo.CVV2 = mCVV2OnCard.getText().toString().trim();

            // Address verification is off and CVV2 verification is on for the request-card step.
            boolean validateAVS = false;
            boolean validateCVV2 = true;

            mSessionManager.showRequestCardFragment(validateAVS, validateCVV2, manualEntryInfo);
        }
    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Captures the activity's current action bar before onResume replaces it with this
        // screen's title.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        // Hands back the states saved in onAttach; if none were saved, null is passed.
        restoreActionBarStates();
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The title is applied here, after saveActionBarStates has already captured the previous
        // states.
        updateActionBarStates();
    }
    public void updateActionBarStates()
    {
        // Does nothing while detached, when getActivity returns null; the cast assumes the host is
        // MainActivity.
        MainActivity context = (MainActivity) getActivity();
        if (context != null)
        {
            ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, true);
            context.updateActionBarStates(actionBarStates);
        }
    }
    public void saveActionBarStates()
    {
        MainActivity context = (MainActivity)getActivity();
        if (context != null)
        {
            mSavedActionBarStates = context.getActionBarStates();
        }
    }
    public void restoreActionBarStates()
    {
        MainActivity context = (MainActivity) getActivity();
        if (context != null)
        {
            context.updateActionBarStates(mSavedActionBarStates);
        }
    }
    private void showOptionsWarning(final String title, final String message)
    {
        // Only the "Okay" label is filled in, and this fragment receives the popup's button
        // callbacks.
        mSessionManager.showOptionsPopupFragment(title, message, "", "", "", "", "Okay", this);
    }

    /**
     * The numbered button callbacks do nothing; only cancel changes the screen.
     */
    @Override
    public void onButton1()
    {

    }

    @Override
    public void onButton2()
    {

    }

    @Override
    public void onButton3()
    {

    }

    @Override
    public void onButton4()
    {

    }

    @Override
    public void onCancelButton()
    {
        // Pops the top back-stack entry.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onMerchantValidation(MerchantInfo merchantInfo, MerchantInfoStatus merchantInfoStatus)
    {
    }

    @Override
    public void onPaymentToken(String s)
    {
    }

    @Override
    public void onInvoiceToken(String s)
    {
    }

    @Override
    public void onInvoiceCreated(String s)
    {
    }

    @Override
    public void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus paymentDeviceStatus)
    {
    }

    @Override
    public void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus paymentInfoStatus)
    {
    }

    @Override
    public void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus paymentProcessingStatus)
    {
    }

    @Override
    public void OnPaymentDeviceInfo(String s)
    {
    }

    @Override
    public void OnEncryptionRestricted()
    {
        // This is the only payment callback here that acts, and it only logs.
        Log.w("Manual Entry", "*** Encryption is currently restricted on the device.");
    }
    /**
     * Replaces the main container with a new request-card screen on the back stack.
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state.
     */
    private void goToRequestCard(ManualEntryInfo manualEntryInfo)
    {
        RequestCardFragment requestCardFragment = new RequestCardFragment();

        requestCardFragment.initialize(mSessionManager, false, false, null);

        getFragmentManager().beginTransaction().replace(R.id.container, requestCardFragment).addToBackStack("RequestCardFragment").commitAllowingStateLoss();
    }
    public void hideKeyboard()
    {
        // Hides the keyboard through the focused view's window, and does nothing when no view has
        // focus; the fragment must be attached, since getActivity is dereferenced.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Check if no view has focus:
        if (getActivity().getCurrentFocus() != null)
        {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
}
