/*
 * Lets the user choose a completed sale and sends a void transaction for it to processing. The
 * view switches between a form (transaction ID, first and last name) and a searchable list of sale
 * transactions. Typing in the SearchView rebuilds the list, filtered by ID, and tapping a row
 * fills the form through setTransaction and showTransaction. The Void button reads the form and
 * looks up the sale for its amount. It then warns about a missing ID, shows a demo-mode popup, or
 * builds the void and hands it to the SessionManager. initialize must run before the view is
 * created, because onViewCreated calls mSessionManager.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionInfo;
import com.syvivia.mobile.android.pos.TransactionManager;
import com.syvivia.mobile.android.pos.TransactionType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Listens to the SearchView's query text and receives the button callbacks of the message popups
 * it opens, since it passes itself to showMessagePopupFragment.
 */
public class VoidFragment extends Fragment implements SearchView.OnQueryTextListener, MessagePopupAdapter {
	
	/**
	 * Uses hh, a 12-hour clock, so the trailing a (AM/PM marker) is needed to tell morning from
	 * afternoon.
	 */
	private static String DATETIME_FORMAT = "MM-dd-yyyy hh:mm:ss a";

    // Labels for ListView items
	private static String TRANSACTION_ID = "id";
    /**
     * These keys are shared by each list row's map and the from array in updateView, which pairs
     * them by position with the row's view IDs.
     */
    private static String TRANSACTION_AMOUNT = "amount";
    private static String TRANSACTION_DATETIME = "datetime";

    /**
     * Rebuilt from scratch on every updateView call and holds only sale rows that pass the current
     * search filter.
     */
    private List<HashMap<String, String>> mTransactionsList;
    private SimpleAdapter mSimpleListAdapter;
    private SessionManager mSessionManager;
    private ArrayAdapter<Transaction> mAdapter;
    
    private Button mVoidButton;
	private SearchView mSearchView;
    private ListView mListView;
    
    private EditText mIdEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private TextView mDetailsTextView;
    private TextView mDetailsTextView2;
    private LinearLayout mListViewContainer;
    private LinearLayout mSearchViewContainer;
    private LinearLayout mTransactionContainer;
    private PopupWindow mUnavailablePopup;
    
    /**
     * Substring filter for the list; empty means every sale is listed, and onViewCreated resets it
     * for each new view.
     */
    private String mSearchText = "";
    /**
     * Used both as the action bar title and as the title passed to the invoice details screen.
     */
    private String mTitle = "Void";
    
    private Transaction mTransaction = null;
    /**
     * A separate instance whose three fields are copied from the selected sale; it feeds the
     * invoice details screen and is copied again into the void.
     */
    private TransactionInfo mTransactionInfo = new TransactionInfo();
    
    /**
     * These three keep the form values read at the Void tap, so the demo popup's Continue path can
     * reuse them after the dialog closes.
     */
    private String mTransactionID = "";
    private String mFirstName = "";
    private String mLastName = "";

    /**
     * Builds a new SimpleDateFormat on each call and adds a "Date: " prefix for display in a list
     * row.
     */
    protected static String getDateTimeString(Date date)
    {
        DateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
        
        return "Date: " + df.format(date);
    }

    /**
     * For example, 12.5 becomes "$12.50". String.format uses the default locale, so the decimal
     * separator can differ between devices.
     */
    protected static String getAmountString(double amount)
    {
        String str = String.format("$%.2f", amount);
        
        return str;
    }
    
	public VoidFragment() {
	}
	
	/**
	 * Must be called before the view is created, because onViewCreated reads the demo flag from
	 * the session manager.
	 */
	public void initialize(SessionManager sessionManager, Transaction transaction) {
		mSessionManager = sessionManager;
		setTransaction(transaction);
    }
	
	/**
	 * Keeps the selected sale and copies its invoice number, purchase order and notes. If the sale
	 * has no TransactionInfo, the previous values stay as they were. Passing null blanks all
	 * three.
	 */
	public void setTransaction(Transaction transaction) {
		mTransaction = transaction;
        
        if (mTransaction != null) {
            
            TransactionInfo transactionInfo = mTransaction.getTransactionInfo();
            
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
        // Passes false so the inflated view isn't attached to the container here, because the
        // fragment framework adds it itself.
        return inflater.inflate(R.layout.fragment_void, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onViewCreated(View addedView, Bundle savedInstanceState) {
        super.onViewCreated(addedView, savedInstanceState);
        
        // All views are looked up before any listener is attached, because the listeners and the
        // final showTransaction call use these fields.
        mSearchViewContainer =  (LinearLayout)addedView.findViewById(R.id.searchViewContainerVoid);
        
        mDetailsTextView = (TextView)addedView.findViewById(R.id.voidDetailsTextView);
        mDetailsTextView2 = (TextView)addedView.findViewById(R.id.voidDetailsTextView2);

        mSearchView = (SearchView)addedView.findViewById(R.id.searchViewVoid);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("Search Transactions");
        mSearchView.setOnQueryTextListener(this);
        
        mIdEditText = (EditText)addedView.findViewById(R.id.editTextTransctionIDVoid);
        mFirstNameEditText = (EditText)addedView.findViewById(R.id.editTextFirstNameVoid);
        mLastNameEditText = (EditText)addedView.findViewById(R.id.editTextLastNameVoid);
		
		// Demo accounts can't type into the form fields.
		if (mSessionManager.isDemoAccount()) {
			mIdEditText.setEnabled(false);
	        mFirstNameEditText.setEnabled(false);
	        mLastNameEditText.setEnabled(false);
		}
        
        mVoidButton = (Button)addedView.findViewById(R.id.buttonVoid);
		
        mTransactionContainer = (LinearLayout)addedView.findViewById(R.id.transactionContainerVoid);
		mListViewContainer = (LinearLayout)addedView.findViewById(R.id.listViewContainerVoid);
		mListView = (ListView)addedView.findViewById(R.id.listViewVoid);
		
        mListView.setTextFilterEnabled(true);

        // The row's ID is read from its tvID view rather than taken from the position, so it
        // matches whatever filtered list is showing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // on selecting a single list item
                TextView textView = (TextView)view.findViewById(R.id.tvID);

                if (textView != null) {
                    // Clearing the query fires onQueryTextChange with empty text, which restores
                    // the old selection. The new selection is applied afterwards and overwrites
                    // it, so this order matters.
                    clearSearchView();

                    String transactionID = textView.getText().toString();
                    // The lookup may return null; in that case setTransaction and showTransaction
                    // clear the form.
                    Transaction transaction = getTransaction(transactionID);

                    setTransaction(transaction);
                    showTransaction(transaction);
                }
            }
        });
        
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
	
        mVoidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                hideKeyboard();
                
                voidTransaction();
            }
        });
        
        mSearchText = "";
        // Starts on the form view, pre-filled when initialize supplied a sale.
        showTransaction(mTransaction);
    }

    /**
     * Rebuilds the list from the TransactionManager and replaces the adapter each time.
     */
    private void updateView() {
    	String merchantID;
    	
    	// Demo accounts query transactions with an empty merchant ID instead of the merchant
    	// signature.
    	if (mSessionManager.isDemoAccount()) {
    		merchantID = "";
    	} else {
    		merchantID = mSessionManager.getMerchantIDSignature();
    	}
    	
        TransactionManager tm = mSessionManager.getTransactionManager();             
        List<Transaction> transactions = tm.getTransactions(merchantID);
        
        mTransactionsList = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> itemMap;
        
        ListIterator<Transaction> iterator = transactions.listIterator();

        while (iterator.hasNext()) {
        	Transaction transaction = iterator.next();
        	
        	// Only SALE transactions are listed, since those are what this screen voids.
        	if (transaction.getType() == TransactionType.SALE) {
        		
        		String transactionID = transaction.getID();
            	
                // Case-insensitive substring match: a search for "ab" keeps an ID such as "XAB12".
                // Rows with an empty ID always pass.
                if ((mSearchText.isEmpty() == true) || (transactionID.isEmpty() == true) || (transactionID.toLowerCase().contains(mSearchText.toLowerCase()))) {
                    itemMap = new HashMap<String, String>();

                    itemMap.put(TRANSACTION_ID, transactionID);
                    itemMap.put(TRANSACTION_DATETIME, getDateTimeString(transaction.getDateTime()));
                    itemMap.put(TRANSACTION_AMOUNT, getAmountString(transaction.getTotalAmount()));

                    mTransactionsList.add(itemMap);
                }
        	}
        }
            
        // Keys used in Hashmap
        String[] from = { TRANSACTION_ID, TRANSACTION_DATETIME, TRANSACTION_AMOUNT };
         
        // Ids of views in the list item layout
        int[] to = { R.id.tvID, R.id.tvDateTime, R.id.tvAmount };
         
        // Instantiating an adapter to store each items
        // R.layout.void_refund_list_item defines the layout of each item
        mSimpleListAdapter = new SimpleAdapter (getActivity(), mTransactionsList, R.layout.void_refund_list_item, from, to);
         
        mListView.setAdapter(mSimpleListAdapter); 
    }

    public void hideKeyboard() {        
        // Hides the soft keyboard only when a view has focus, because the window token comes from
        // that view.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	
    @Override
    public void onResume() {
        super.onResume();
		
		// Re-applies the title and action bar flags each time the fragment becomes visible again,
		// for example after returning from a popup.
		updateActionBarStates();
    }
	
	public void updateActionBarStates() {
		MainActivity mainActivity = (MainActivity)getActivity();
		
		// getActivity() returns null while the fragment is detached, so the update is skipped
		// then.
		if (mainActivity != null) {
			ActionBarStates actionBarStates = new ActionBarStates(mTitle, false, true);
			
			mainActivity.updateActionBarStates(actionBarStates);
		}
	}
	
    @Override
    public boolean onQueryTextChange(String newText) {
        // Non-empty text filters the list and shows it. Clearing the search returns to the form
        // with the current selection, or an empty form if there is none.
        if (!newText.isEmpty()) {
            updateSearchText(newText);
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
                    
        // Returning true marks the query change as handled.
        return true;
    }
    
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting does nothing more, because the list is already updated on every text change.
        return true;
    }
    
    private Transaction getTransaction(String transactionID)
    {
        TransactionManager transactionManager = mSessionManager.getTransactionManager();
        Transaction transaction = transactionManager.getTransaction(transactionID);

        return transaction;
    }

    /**
     * Fills the form from a sale, or empties it for null, and always hides the list.
     */
    private void showTransaction(Transaction transaction) {
        if (transaction != null) {
            mIdEditText.setText(transaction.getID());
            // The ID field is locked while a sale is shown, so the ID on screen stays the one the
            // sale was looked up by.
            mIdEditText.setEnabled(false);
            
            ContactInfo contactInfo = transaction.getContactInfo();

            // Without contact info the name fields are cleared.
            if (contactInfo != null) {
                String firstName = contactInfo.FirstName;
                String middleName = contactInfo.MiddleName;            

                // The middle name is appended to the first name: "Ann" with middle "Lee" shows
                // "Ann Lee".
                if (middleName.isEmpty() == false) {
                    firstName = firstName + " " + middleName;
                }
                
            	mFirstNameEditText.setText(firstName);
            	mLastNameEditText.setText(contactInfo.LastName);
            } else {
            	mFirstNameEditText.setText("");
            	mLastNameEditText.setText("");
            }
            
        } else {
        	mIdEditText.setText("");
        	mFirstNameEditText.setText("");
        	mLastNameEditText.setText("");
            // With no selection the ID can be typed in by hand.
            mIdEditText.setEnabled(true);
        }
        
        mListViewContainer.setVisibility(View.GONE);
        mTransactionContainer.setVisibility(View.VISIBLE);
        
        // Focus moves to the ID field and the cursor is placed after its last character.
        mIdEditText.requestFocus();
        mIdEditText.setSelection(mIdEditText.length());
    }
    
	protected void showInvoiceDetailsFragment() {
		
		hideKeyboard();

		// Passes the fragment's own TransactionInfo copy and title to the session manager, which
		// opens the details screen.
		mSessionManager.showInvoiceDetailsFragment(mTransactionInfo, mTitle);
	}

    /**
     * Shows the list instead of the form and gives the search box focus so typing can continue.
     */
    private void showListView() {
        mTransactionContainer.setVisibility(View.GONE);
        mListViewContainer.setVisibility(View.VISIBLE);
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.requestFocus();
    }
    
    private void clearSearchView() {
        // Passing false only replaces the text and doesn't submit the query.
        mSearchView.setQuery("", false);
        mSearchView.clearFocus();
    }

    private void updateSearchText(String searchText)
    {
        // Must be set before updateView, which reads it to filter.
        mSearchText = searchText;
       
        updateView(); //rebuild the filtered list
    }
    
    /**
     * Reads the form, stores the values, then either warns or starts the void.
     */
    private void voidTransaction() {
    	double amount = 0.0;
    	
    	mTransactionID = mIdEditText.getText().toString();
    	mFirstName = mFirstNameEditText.getText().toString();
    	mLastName = mLastNameEditText.getText().toString();

        // The amount comes from looking up the typed ID and stays 0.0 when no transaction matches.
        // The lookup runs even when the ID turns out to be empty.
        Transaction transaction = getTransaction(mTransactionID);

        if (transaction != null) {
            amount = transaction.getTotalAmount();
        }
    	
    	if (mTransactionID.isEmpty() == true) {
    		showMissingFieldsWarning();
    	} else {  
			// Demo accounts get a confirmation popup instead of the immediate void; its Continue
			// button leads to executeDemoVoidTransaction.
			if (mSessionManager.isDemoAccount() == true) {
				showDemoModeWarning();
			} else {
				String merchantID = mSessionManager.getMerchantIDSignature();
	
                executeVoidTransaction(merchantID, mTransactionID, mFirstName, mLastName, amount, mTransactionInfo);
			}
		}
    }
    
    private void clearTransactionData()
    {
	    setTransaction(null);
	    showTransaction(null);
    }
    
    /**
     * Builds a void carrying the customer name, a copy of the invoice fields, and the sale's
     * payment details. The void is linked to the sale through its related ID and handed to the
     * session manager, and then the processing screen opens.
     */
    private void executeVoidTransaction(String merchantID, String transactionID, String firstName, String lastName, double amount, TransactionInfo transactionInfo)
    {
        ContactInfo contactInfo = new ContactInfo();
        
        contactInfo.FirstName = firstName;
        contactInfo.LastName = lastName;

        TransactionInfo transactionInfo2 = new TransactionInfo();
        
        transactionInfo2.InvoiceNumber = transactionInfo.InvoiceNumber;
        transactionInfo2.PurchaseOrder = transactionInfo.PurchaseOrder;
        transactionInfo2.Notes = transactionInfo.Notes;
        
        mSessionManager.getTransactionManager();

        Transaction transaction = TransactionManager.createVoidTransaction(merchantID, amount);
        
        // Payment info comes from the selected sale if there is one; otherwise it comes from a
        // lookup of the typed ID. If neither finds a sale, no payment info is set.
        if (mTransaction != null) {
            transaction.setPaymentInfo(mTransaction.getPaymentInfo());
        } else {
            Transaction sale = getTransaction(transactionID);

            if (sale != null) {
                transaction.setPaymentInfo(sale.getPaymentInfo());
            }
        }

        transaction.setContactInfo(contactInfo);
        transaction.setTransactionInfo(transactionInfo2);
        transaction.setRelatedID(transactionID);
        
        mSessionManager.setTransaction(transaction);
        
        // Outside demo mode the form and selection are cleared before the processing screen
        // appears.
        if (mSessionManager.isDemoAccount() == false) {
        	clearTransactionData();
        }
        
        mSessionManager.showTransactionProcessingFragment();
    }
    
    /**
     * Demo voids reuse the values saved by voidTransaction but use the fixed amount instead of the
     * looked-up one.
     */
    protected void executeDemoVoidTransaction()
    {
        String merchantID = mSessionManager.getMerchantIDSignature();
        
        double amount = 9.99;

        executeVoidTransaction(merchantID, mTransactionID, mFirstName, mLastName, amount, mTransactionInfo);
    }
    
	@Override
	public void onButton1() {
		// Pops the popup off the back stack before starting the void, so the popup isn't left
		// behind the processing screen.
		getFragmentManager().popBackStack();
		executeDemoVoidTransaction();
	}

	@Override
	public void onButton2() {
		getFragmentManager().popBackStack();
	}
	
    protected void showDemoModeWarning() {
        String title = String.valueOf(getResources().getString(R.string.warning_demo_mode_title));
        String message = String.valueOf(getResources().getString(R.string.warning_demo_mode_message));
        String buttonText1 = String.valueOf(getResources().getString(R.string.continue_button_text));
        String buttonText2 = String.valueOf(getResources().getString(R.string.cancel_button_text));

        // The continue label goes on button 1, handled by onButton1, and the cancel label on
        // button 2, handled by onButton2.
        mSessionManager.showMessagePopupFragment(1, title, message, buttonText1, buttonText2, this);
    }
    
	protected void showMissingFieldsWarning() {
        String title = String.valueOf(getResources().getString(R.string.missing_field_title));
        String message = String.valueOf(getResources().getString(R.string.missing_field_message));
        String buttonText2 = String.valueOf(getResources().getString(R.string.okay_text));

        // Passes an empty first-button label, so this popup's only labelled button is the okay
        // button, handled by onButton2.
        mSessionManager.showMessagePopupFragment(1, title, message, "", buttonText2, this);
	}
}
