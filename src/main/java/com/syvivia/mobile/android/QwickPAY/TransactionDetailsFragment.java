/*
 * Lets the user edit a payment's CVV and billing zip and a transaction's invoice number, purchase
 * order and notes, then writes the edits back. initialize must run before the view is created,
 * because onViewCreated fills the five EditTexts from mPaymentInfo and mTransactionInfo. The save
 * menu action copies the text back into those same objects, notifies the adapter and pops the back
 * stack. onAttach stores the activity's action bar state, onResume sets this screen's title, and
 * onDetach hands the stored state back.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.TransactionInfo;

public class TransactionDetailsFragment extends Fragment
{
    /**
     * Captured in onAttach and passed back in onDetach; it stays null if getActivity() returned
     * null at attach time, and restoreActionBarStates then passes that null on.
     */
    private ActionBarStates mSavedActionBarStates = null;

	private String mTitle = "Transaction Details";
	private PaymentInfo mPaymentInfo;
	private TransactionInfo mTransactionInfo;
	private TransactionDetailsAdapter mAdapter = null;
	private EditText mPromptCVV;
	private EditText mPromptBillingZip;	
	private EditText mPromptInvoiceNumber;
	private EditText mPromptPurchaseOrder;
	private EditText mPromptNotes;

	private String mCVV;
	private String mBillingZip;
	private String mInvoiceNumber;
	private String mPurchaseOrder;
	private String mNotes;

	public TransactionDetailsFragment()
	{
	}

	/**
	 * Keeps references, not copies, so SaveTransactionInformation edits the caller's PaymentInfo
	 * and TransactionInfo in place; adapter may be null.
	 */
	public void initialize(TransactionDetailsAdapter adapter, PaymentInfo paymentInfo, TransactionInfo transactionInfo)
	{
		mAdapter = adapter;
		mPaymentInfo = paymentInfo;
		mTransactionInfo = transactionInfo;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_transaction_details, container, false);
        
        return view;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Without this flag onCreateOptionsMenu is never called, so the save action would not
	    // appear.
	    setHasOptionsMenu(true);
	}

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Taken before onResume's updateActionBarStates replaces the bar with this screen's title.
        saveActionBarStates();
    }
    
    @Override
    public void onDetach()
    {
        // Restored before super.onDetach, while getActivity() still returns the activity.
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
        MainActivity mainActivity = (MainActivity)getActivity();
        
        if (mainActivity != null)
        {
            mainActivity.updateActionBarStates(new ActionBarStates(mTitle, true, true));
        }
    }

    public void saveActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        
        if (mainActivity != null)
        {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }
    
    public void restoreActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        
        if (mainActivity != null)
        {
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        
        mPromptCVV = (EditText)view.findViewById(R.id.mPrompt_cvv);
        mPromptBillingZip = (EditText)view.findViewById(R.id.mPrompt_billing_zip);
        mPromptInvoiceNumber = (EditText)view.findViewById(R.id.mPrompt_invoice_number);
        mPromptPurchaseOrder = (EditText)view.findViewById(R.id.mPrompt_purchase_order);
        mPromptNotes = (EditText)view.findViewById(R.id.mPrompt_notes);

        // Prefills each field from the objects given to initialize; a null PaymentInfo or
        // TransactionInfo throws here.
        mPromptCVV.setText(mPaymentInfo.CVV);
        mPromptBillingZip.setText(mPaymentInfo.BillingZip);
        mPromptInvoiceNumber.setText(mTransactionInfo.InvoiceNumber);
        mPromptPurchaseOrder.setText(mTransactionInfo.PurchaseOrder);
        mPromptNotes.setText(mTransactionInfo.Notes);

    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    super.onCreateOptionsMenu(menu, inflater);
	    
		inflater.inflate(R.menu.save_invoice, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		
		switch (item.getItemId()) 
		{
			// The steps run in order: copy the fields, notify the adapter, pop this screen, then
			// hide the keyboard.
			case R.id.action_save_invoice:
			    SaveTransactionInformation();
			    
			    hideKeyboard();
				result = true;
				break;
		}

		// Returns false for any other item, so the item is left for other handlers.
		return result;
	}
	
	@Override
	public void onDestroy()
	{
        super.onDestroy();
	    hideKeyboard();
	}

	private void hideKeyboard()
	{
		// Hides the keyboard only when some view holds focus, using that view's window token.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // No view may hold the focus, as in MainActivity.hideKeyboard.
        if (getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	}
	
	private String getTextString(Editable editable)
	{
		// A null Editable becomes "", so the saved fields are never null.
		String result = "";
		
		if (editable != null)
		{
			result = editable.toString();
		}
		
		return result;
	}

	private void SaveTransactionInformation()
	{
		mCVV = getTextString(mPromptCVV.getText());
		mBillingZip = getTextString(mPromptBillingZip.getText());
		mInvoiceNumber = getTextString(mPromptInvoiceNumber.getText());
		mPurchaseOrder = getTextString(mPromptPurchaseOrder.getText());
		mNotes = getTextString(mPromptNotes.getText()); 
		
		mPaymentInfo.CVV = mCVV;
		mPaymentInfo.BillingZip = mBillingZip;

		mTransactionInfo.InvoiceNumber = mInvoiceNumber;
		mTransactionInfo.PurchaseOrder = mPurchaseOrder;
		mTransactionInfo.Notes = mNotes;

		// With no adapter the edits are still written into the shared objects, and the screen
		// still closes.
		if (mAdapter != null)
		{
			mAdapter.onTransactionDetailsUpdate(mTransactionInfo, mPaymentInfo);
		}
		
		getFragmentManager().popBackStack();
	}

}
