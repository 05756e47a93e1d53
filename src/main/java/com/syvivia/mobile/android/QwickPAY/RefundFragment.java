/*
 * Lets the user refund an earlier sale. The user either searches stored sales by ID and picks one,
 * or types a transaction ID, then enters an amount on an on-screen keypad and presses refund.
 * initialize must run before the view is created, because onViewCreated reads the session manager.
 * Search text switches between a filtered sale list and the refund form; picking a row loads that
 * sale into the form and copies its invoice fields into a shared TransactionInfo, which the
 * invoice details screen receives. refundTransaction checks the amount against the original sale,
 * then either shows a message popup whose buttons call back into onButton1 and onButton2, or
 * builds a refund, hands it to the session manager and opens the processing screen.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionInfo;
import com.syvivia.mobile.android.pos.TransactionManager;
import com.syvivia.mobile.android.pos.TransactionType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class RefundFragment extends Fragment implements SearchView.OnQueryTextListener, MessagePopupAdapter {

    /**
     * Shown as the action bar title, and passed to the invoice details screen along with
     * mTransactionInfo.
     */
    private String mTitle = "Refund";
    private SessionManager mSessionManager;
    /**
     * Rows for the sale list, one map per sale keyed by the three static keys below; rebuilt on
     * every search change.
     */
    private List<HashMap<String, String>> mTransactionsList;
    private SimpleAdapter mSimpleListAdapter;
    private LinearLayout mTransactionContainer;
    private LinearLayout mListViewContainer;
    private LinearLayout mSearchViewContainer;
    private LinearLayout mAmountKeypadContainer;

    private ListView mListView;
    private SearchView mSearchView;
    private Button mRefundButton;
    private Button mRefundButtonCalculator;

    private EditText mIdEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mAmountEditText;
    private TextView mDetailsTextView;
    private TextView mDetailsTextView2;
    /**
     * Filter for the sale list; an empty string lets every sale through.
     */
    private String mSearchText = "";
    /**
     * The sale that is loaded into the form, or null when the form was cleared or filled in by
     * hand.
     */
    private Transaction mTransaction = null;
    /**
     * A single instance for the fragment's lifetime: setTransaction overwrites its fields rather
     * than replacing it, and the invoice details screen is given this same object.
     */
    private TransactionInfo mTransactionInfo = new TransactionInfo();

    /**
     * Form values captured by refundTransaction and kept in fields so that the demo path, which
     * runs later from the popup's first button, can reuse them.
     */
    private String mTransactionID = "";
    private String mFirstName = "";
    private String mLastName = "";
    private double mRefundAmount = 0;

    /**
     * Map keys shared by updateView's row maps and its SimpleAdapter "from" array; they must match
     * for the row views to be filled.
     */
    private static String TRANSACTION_ID = "id";
    private static String DATETIME_FORMAT = "MM-dd-yyyy hh:mm:ss a";
    private static String TRANSACTION_DATETIME = "datetime";
    private static String TRANSACTION_AMOUNT = "amount";

    public RefundFragment() {
    }

    /**
     * Builds the date column of a list row, e.g. "Date: 03-07-2021 02:15:09 PM" with a 12-hour
     * clock and an AM/PM marker, using the default locale.
     */
    protected static String getDateTimeString(Date dateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
        String dateString = "Date: " + dateFormat.format(dateTime);
        return dateString;
    }

    /**
     * Formats with the default locale and two decimals, e.g. 12.5 gives "$12.50"; also used in the
     * amount-exceeded message.
     */
    protected static String getAmountString(double amount) {
        String amountString = String.format("$%.2f", amount);
        return amountString;
    }

    /**
     * Must be called before the view is created, since onViewCreated calls mSessionManager
     * directly.
     */
    public void initialize(SessionManager sessionManager, Transaction transaction) {
        this.mSessionManager = sessionManager;
        setTransaction(transaction);
    }

    /**
     * Copies invoice number, purchase order and notes from the sale into mTransactionInfo. A null
     * sale blanks all three; a sale with no TransactionInfo leaves the earlier values in place.
     */
    public void setTransaction(Transaction transaction) {

        this.mTransaction = transaction;
        if (transaction != null) {
            TransactionInfo transactionInfo = transaction.getTransactionInfo();
            if (transactionInfo != null) {
                mTransactionInfo.InvoiceNumber = transactionInfo.InvoiceNumber;
                mTransactionInfo.PurchaseOrder = transactionInfo.PurchaseOrder;
                mTransactionInfo.Notes = transactionInfo.Notes;
            }
        } else {
            mTransactionInfo.InvoiceNumber = "";
            mTransactionInfo.PurchaseOrder = "";
            mTransactionInfo.Notes = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_refund, container, false);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires the form, the custom amount keypad, the search box and the sale list, then shows the
     * form for whatever sale was set through initialize.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);
        mSearchViewContainer = (LinearLayout) v.findViewById(R.id.searchViewContainerRefund);

        mDetailsTextView = (TextView) v.findViewById(R.id.refundDetailsTextView);
        mDetailsTextView2 = (TextView) v.findViewById(R.id.refundDetailsTextView2);
        mSearchView = (SearchView) v.findViewById(R.id.searchViewRefund);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("Search Transactions");
        mSearchView.setOnQueryTextListener(this);

        mIdEditText = (EditText) v.findViewById(R.id.editTextTransctionIDRefund);
        mFirstNameEditText = (EditText) v.findViewById(R.id.editTextFirstNameRefund);
        mLastNameEditText = (EditText) v.findViewById(R.id.editTextLastNameRefund);
        mAmountEditText = (EditText) v.findViewById(R.id.editTextAmountRefund);

        // In demo mode the ID and name fields are locked, so only the amount can be entered.
        if (mSessionManager.isDemoAccount()) {
            mIdEditText.setEnabled(false);
            mFirstNameEditText.setEnabled(false);
            mLastNameEditText.setEnabled(false);
        } else {
            mAmountEditText.setText("");
        }

        mRefundButton = (Button) v.findViewById(R.id.buttonRefund);
        mRefundButtonCalculator = (Button) v.findViewById(R.id.buttonRefundCalculator);
        mAmountKeypadContainer = (LinearLayout) v.findViewById(R.id.amounKeypadLayout);

        // The amount field takes input only from the custom keypad: the touch still reaches the
        // field so it can take focus and place the cursor, but the soft keyboard is hidden
        // straight afterwards.
        mAmountEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Although we consume the event, calling onTouchEvent() lets the view handle the touch
                v.onTouchEvent(event);
                hideKeyboard();
                return true;
            }
        });

        // The keypad is visible only while the amount field has focus.
        mAmountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mAmountEditText.setHint("$0.00");
                    mAmountKeypadContainer.setVisibility(View.VISIBLE);
                } else {
                    mAmountEditText.setHint("Amount to Refund");
                    mAmountKeypadContainer.setVisibility(View.GONE);
                }
            }
        });

        // Each digit shifts the amount one place left and puts the new digit in the last cent. The
        // label is parsed as the digit, and text that cannot be parsed counts as 0. E.g. "$1.20"
        // then 5: (1200 + 5) / 100 = 12.05. On an empty field, 7 gives "$0.07", while 0 gives 0
        // and leaves the field unchanged.
        View.OnClickListener onNumberButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double buttonNumber = 0;

                if (v instanceof Button) {
                    Button aButton = (Button) v;
                    String cInput = (String) aButton.getText();
                    buttonNumber = Double.parseDouble(cInput);
                }

                if (mAmountEditText != null) {
                    double nAmount = 0.0;

                    Editable amountText = mAmountEditText.getText();
                    if (amountText != null) {
                        String cAmount = amountText.toString();
                        double amount = 0.0;
                        try {
                            String cAmount2 = cAmount.replace("$", "");
                            if (cAmount2.isEmpty()) {
                                cAmount2 = "0.00";
                            }
                            amount = Double.parseDouble(cAmount2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        nAmount = ((amount * 1000) + buttonNumber) / 100;
                    }

                    if (nAmount > 0) {
                        mAmountEditText.setText("$" + String.format(Locale.US, "%.2f", nAmount));
                        // Puts the cursor after the last character so the field reads as filled
                        // from the right.
                        Selection.setSelection(mAmountEditText.getText(), mAmountEditText.length());
                    }
                }

            }
        };

        // Appends two zeros by multiplying by 100, e.g. "$0.07" becomes "$7.00". substring(1)
        // skips the leading "$"; on an empty field it throws, the amount stays 0, and nothing
        // changes.
        View.OnClickListener onNumberButton00Click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mAmountEditText != null) {
                    double nAmount = 0.0;

                    Editable amountText = mAmountEditText.getText();
                    if (amountText != null) {
                        String cAmount = amountText.toString();
                        double amount = 0.0;
                        try {
                            String cAmount2 = cAmount.substring(1);
                            amount = Double.parseDouble(cAmount2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        nAmount = (amount * 10000) / 100;
                    }

                    if (nAmount > 0) {
                        mAmountEditText.setText("$" + String.format(Locale.US, "%.2f", nAmount));
                        Selection.setSelection(mAmountEditText.getText(), mAmountEditText.length());
                    }
                }

            }
        };

        // Drops the last cent digit and shifts the rest right, e.g. "$12.05" gives floor(120.5) =
        // 120, which is 1.20. "$0.07" gives 0, so the field is emptied and its hint shows again.
        View.OnClickListener onNumberButtonBackspaceClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mAmountEditText != null) {
                    double nAmount = 0.0;

                    Editable amountText = mAmountEditText.getText();
                    if (amountText != null) {
                        String cAmount = amountText.toString();
                        double amount = 0.0;
                        try {
                            String cAmount2 = cAmount.substring(1);
                            amount = Double.parseDouble(cAmount2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        double cents = Math.floor(amount * 10);
                        nAmount = cents / 100;
                    }

                    if (nAmount == 0) {
                        mAmountEditText.setText("");
                    } else {
                        mAmountEditText.setText("$" + String.format(Locale.US, "%.2f", nAmount));
                        Selection.setSelection(mAmountEditText.getText(), mAmountEditText.length());
                    }
                }

            }
        };

        Button button;

        button = (Button) v.findViewById(R.id.buttonNum1);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum2);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum3);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum4);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum5);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum6);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum7);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum8);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum9);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum0);
        button.setOnClickListener(onNumberButtonClick);

        button = (Button) v.findViewById(R.id.buttonNum00);
        button.setOnClickListener(onNumberButton00Click);

        button = (Button) v.findViewById(R.id.buttonBackspace);
        button.setOnClickListener(onNumberButtonBackspaceClick);

        button = (Button) v.findViewById(R.id.buttonRefund);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refundTransaction();
            }
        });

        // The form (mTransactionContainer) and the list (mListViewContainer) are shown one at a
        // time; showTransaction and showListView switch between them.
        mTransactionContainer = (LinearLayout) v.findViewById(R.id.transactionContainerRefund);
        mListViewContainer = (LinearLayout) v.findViewById(R.id.listViewContainerRefund);
        mListView = (ListView) v.findViewById(R.id.listViewRefund);
        mListView.setTextFilterEnabled(true);

        // A row carries only its ID text, so the full sale is looked up again by that ID. The
        // search box is cleared before the form is filled.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView aTextView = (TextView) view.findViewById(R.id.tvID);
                if (aTextView != null) {

                    clearSearchView();

                    String cTransaction = aTextView.getText().toString();
                    Transaction transaction = getTransaction(cTransaction);
                    setTransaction(transaction);
                    showTransaction(transaction);
                }

            }
        });

        // Both detail labels open the invoice details screen for mTransactionInfo.
        mDetailsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvoiceDetailsFragment();
            }
        });

        mDetailsTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvoiceDetailsFragment();
            }
        });

        // The refund buttons all lead to refundTransaction; the calculator one first hides the
        // soft keyboard.
        mRefundButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                refundTransaction();
            }
        });

        mRefundButtonCalculator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                hideKeyboard();
                refundTransaction();
            }
        });

        // Starts unfiltered and shows the form for the sale given to initialize, or an empty form
        // if there was none.
        mSearchText = "";
        showTransaction(mTransaction);
    }

    /**
     * Rebuilds the list from the stored transactions, keeping only sales whose ID contains the
     * search text, ignoring case. Sales with an empty ID are always kept. A demo account queries
     * with an empty merchant ID and a live account uses its own ID. A new adapter is set on every
     * call.
     */
    private void updateView() {

        String merchanID = "";
        if (!mSessionManager.isDemoAccount()) {
            merchanID = mSessionManager.getMerchantIDSignature();
        }

        TransactionManager transactionManager = mSessionManager.getTransactionManager();
        List<Transaction> sales = transactionManager.getTransactions(merchanID);

        // Generate mTransactionsList
        mTransactionsList = new ArrayList<HashMap<String, String>>();
        ListIterator li = sales.listIterator();
        while (li.hasNext()) {
            Transaction transaction = (Transaction) li.next();
            if (transaction.getType() == TransactionType.SALE) {
                String transactionID = transaction.getID();
                if (mSearchText.isEmpty() || transactionID.isEmpty() ||
                        transactionID.toLowerCase().contains(mSearchText.toLowerCase())) {

                    HashMap<String, String> itemMap = new HashMap<String, String>();
                    itemMap.put(TRANSACTION_ID, transactionID);
                    itemMap.put(TRANSACTION_DATETIME, getDateTimeString(transaction.getDateTime()));
                    itemMap.put(TRANSACTION_AMOUNT, getAmountString(transaction.getTotalAmount()));
                    mTransactionsList.add(itemMap);
                }
            }
        }
        String[] from = {TRANSACTION_ID, TRANSACTION_DATETIME, TRANSACTION_AMOUNT};
        int[] to = {R.id.tvID, R.id.tvDateTime, R.id.tvAmount};
        mSimpleListAdapter = new SimpleAdapter(getActivity(), mTransactionsList, R.layout.void_refund_list_item, from, to);
        mListView.setAdapter(mSimpleListAdapter);
    }

    /**
     * Needs an attached activity. It does nothing when no view has focus, since there is no window
     * token to pass.
     */
    public void hideKeyboard() {

        // Hide the soft keyboard if a view has focus
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((getActivity().getCurrentFocus() != null)) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBarStates();
    }

    /**
     * Sets this screen's title on the action bar; skipped when the fragment has no activity.
     */
    public void updateActionBarStates() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {

            ActionBarStates actionBarStates = new ActionBarStates(mTitle, false, true);
            activity.updateActionBarStates(actionBarStates);
        }
    }

    /**
     * Any text filters the list and shows it. Clearing the text goes back to the form, reloading
     * the selected sale, or an empty form if none. Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String query) {

        if (!query.isEmpty()) {
            updateSearchText(query);
            showListView();
        } else {
            if (mTransaction != null) {
                setTransaction(mTransaction);
                showTransaction(mTransaction);
            } else {
                setTransaction(null);
                showTransaction(null);
            }
        }
        return true;
    }

    /**
     * Submitting does nothing: the list already filters as the user types, and the submit button
     * is turned off.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        return true;
    }

    private Transaction getTransaction(String id) {

        TransactionManager transactionManager = mSessionManager.getTransactionManager();
        Transaction transaction = transactionManager.getTransaction(id);
        return transaction;
    }

    /**
     * Fills the form from a sale and locks the ID so it stays tied to that sale. A non-empty
     * middle name is added to the first-name field. Null clears every field and unlocks the ID for
     * typing. The amount always starts blank, and refundTransaction reads a blank amount as a full
     * refund.
     */
    private void showTransaction(Transaction transaction) {

        if (transaction != null) {

            mIdEditText.setText(transaction.getID());
            double amount = 0;
            if (mSessionManager.isDemoAccount() && amount == 0) {
                mAmountEditText.setText("");
            } else {
                mAmountEditText.setText("");
            }

            ContactInfo contactInfo = transaction.getContactInfo();
            if (contactInfo != null) {
                String firstName = contactInfo.FirstName;
                String middleName = contactInfo.MiddleName;
                if (!middleName.isEmpty()) {
                    mFirstNameEditText.setText(firstName + " " + middleName);
                } else {
                    mFirstNameEditText.setText(firstName);
                }
                mLastNameEditText.setText(contactInfo.LastName);
            } else {
                mFirstNameEditText.setText("");
                mLastNameEditText.setText("");
            }
            mIdEditText.setEnabled(false);
        } else {
            mIdEditText.setText("");
            mFirstNameEditText.setText("");
            mLastNameEditText.setText("");
            mAmountEditText.setText("");
            mIdEditText.setEnabled(true);
        }

        mListViewContainer.setVisibility(View.GONE);
        mTransactionContainer.setVisibility(View.VISIBLE);
    }

    protected void showInvoiceDetailsFragment() {

        hideKeyboard();

        mSessionManager.showInvoiceDetailsFragment(mTransactionInfo, mTitle);
    }

    /**
     * Also focuses the search box so typing goes on refining the list.
     */
    private void showListView() {

        mTransactionContainer.setVisibility(View.GONE);
        mListViewContainer.setVisibility(View.VISIBLE);

        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.requestFocus();
    }

    /**
     * Empties the query and drops focus from the search box.
     */
    private void clearSearchView() {

        mSearchView.setQuery("", false);
        mSearchView.clearFocus();
    }

    private void updateSearchText(String str) {

        mSearchText = str;
        updateView();
    }

    /**
     * Strips one leading "$" and parses the rest; null, empty or unparseable input yields 0, e.g.
     * "$12.05" gives 12.05 and "abc" gives 0.
     */
    private double getDoubleFromString(String input) {
        double a = 0;

        try {
            if (input != null) {
                if (!input.isEmpty()) {
                    String input2 = input;
                    if (input.startsWith("$")) {
                        input2 = input.substring(1);
                    }

                    a = Double.parseDouble(input2);
                }
            }
        } catch (Exception e) {

        }

        return a;
    }

    /**
     * Order matters: the amount is checked against the sale before the ID or demo checks. If the
     * sale is found, a zero amount becomes a full refund, e.g. a $10.00 sale with a blank amount
     * refunds 10.00, while 12.05 shows "Amount Exceeded" and stops. If no sale matches the ID, the
     * amount is passed on unchecked. An empty ID then shows the missing-field popup, and a demo
     * account shows the demo popup instead of refunding at once.
     */
    private void refundTransaction() {

        mTransactionID = mIdEditText.getText().toString();
        mFirstName = mFirstNameEditText.getText().toString();
        mLastName = mLastNameEditText.getText().toString();
        mRefundAmount = getDoubleFromString(mAmountEditText.getText().toString());

        // Check for refund amount correction
        Transaction originalTransaction = getTransaction(mTransactionID);
        if (originalTransaction != null) {

            double originalAmount = originalTransaction.getTotalAmount();

            if (mRefundAmount == 0) {
                mRefundAmount = originalAmount;
            } else if (mRefundAmount > originalAmount) {

                String title = "Amount Exceeded";
                String message = "Refund amount is more than original amount of " + getAmountString(originalAmount);
                showAmountWarning(title, message);
                return;
            }
        }

        if (mTransactionID.isEmpty()) {
            showMissingFieldsWarning();
        } else if (mSessionManager.isDemoAccount()) {
            showDemoModeWarning();
        } else {

            String merchantID = mSessionManager.getMerchantIDSignature();
            executeRefundTransaction(merchantID, mTransactionID, mFirstName, mLastName, mRefundAmount, mTransactionInfo);
        }
    }

    /**
     * Resets mTransactionInfo and empties the form, unlocking the ID field.
     */
    private void clearTransactionData() {

        setTransaction(null);
        showTransaction(null);
    }

    /**
     * Builds the refund from the form values and links it to the sale through the related ID. Only
     * first and last name go into the contact, with any middle name kept inside the first name.
     * Payment info comes from the loaded sale, or else from a lookup by ID; with neither, none is
     * set.
     */
    private void executeRefundTransaction(String merchantID,
                                          String transactionID,
                                          String firstName,
                                          String lastName,
                                          double amount,
                                          TransactionInfo transactionInfo) {

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.FirstName = firstName;
        contactInfo.LastName = lastName;

        // The invoice fields are copied into a new object, so clearing mTransactionInfo afterwards
        // does not blank them on the refund.
        TransactionInfo ti = new TransactionInfo();
        ti.InvoiceNumber = transactionInfo.InvoiceNumber;
        ti.PurchaseOrder = transactionInfo.PurchaseOrder;
        ti.Notes = transactionInfo.Notes;

        TransactionManager transactionManager = mSessionManager.getTransactionManager();
        Transaction transaction = transactionManager.createRefundTransaction(merchantID, amount);

        if (mTransaction != null) {
            transaction.setPaymentInfo(mTransaction.getPaymentInfo());
        } else {
            Transaction sale = getTransaction(transactionID);

            if (sale != null) {
                transaction.setPaymentInfo(sale.getPaymentInfo());
            }
        }

        transaction.setContactInfo(contactInfo);
        transaction.setTransactionInfo(ti);
        transaction.setRelatedID(transactionID);

        // The session manager holds the refund for the processing screen opened below.
        mSessionManager.setTransaction(transaction);

        // A live refund empties the form first; a demo keeps its values.
        if (!mSessionManager.isDemoAccount()) {
            clearTransactionData();
        }

        mSessionManager.showTransactionProcessingFragment();
    }

    /**
     * Runs from the demo popup's first button, using the values that refundTransaction stored in
     * fields.
     */
    protected void executeDemoRefundTransaction() {

        String merchantID = mSessionManager.getMerchantIDSignature();
        executeRefundTransaction(merchantID, mTransactionID, mFirstName, mLastName, mRefundAmount, mTransactionInfo);
    }

    /**
     * First button of any popup shown here: it closes the popup, and on a demo account it goes on
     * with the refund. The missing-field and amount popups pass empty text for this button.
     */
    @Override
    public void onButton1() {

        getFragmentManager().popBackStack();

        if (mSessionManager.isDemoAccount()) {
            executeDemoRefundTransaction();
        }
    }

    /**
     * Second button (cancel or okay) only closes the popup.
     */
    @Override
    public void onButton2() {

        getFragmentManager().popBackStack();
    }

    /**
     * The popup reports back to this fragment, whose onButton1 continues the demo refund.
     */
    protected void showDemoModeWarning() {

        String title = String.valueOf(getResources().getString(R.string.warning_demo_mode_title));
        String message = String.valueOf(getResources().getString(R.string.warning_demo_mode_message));
        String button1Text = String.valueOf(getResources().getString(R.string.continue_button_text));
        String button2Text = String.valueOf(getResources().getString(R.string.cancel_button_text));
        mSessionManager.showMessagePopupFragment(1, title, message, button1Text, button2Text, this);
    }

    /**
     * Only an okay button is labelled, so the popup can only be dismissed.
     */
    protected void showMissingFieldsWarning() {

        String title = String.valueOf(getResources().getString(R.string.missing_field_title));
        String message = String.valueOf(getResources().getString(R.string.missing_field_message));
        String button2Text = String.valueOf(getResources().getString(R.string.okay_text));
        mSessionManager.showMessagePopupFragment(1, title, message, "", button2Text, this);
    }

    /**
     * Shows the given title and message with a single okay button; refundTransaction uses it when
     * the amount is more than the original sale.
     */
    protected void showAmountWarning(String title, String message) {

        String button2Text = String.valueOf(getResources().getString(R.string.okay_text));
        mSessionManager.showMessagePopupFragment(1, title, message, "", button2Text, this);
    }
}
