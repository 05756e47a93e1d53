/*
 * Runs a QR-code barcode payment: once its view exists it shows the transaction total, registers
 * itself as the payment manager's callback and launches the ZXing scanner. The scanned text comes
 * back through onActivityResult and goes with the session transaction to processBarcodePayment.
 * The payment manager then reports progress through the PaymentAdapter callbacks. A confirmed
 * payment copies the payer's names into the transaction and moves on to the card payment screen.
 * An authentication failure shows an error message whose dismissal pops this screen. initialize
 * must be called before the view is created, because onViewCreated reads the session manager at
 * once.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.Transaction;

/**
 * A Fragment class.
 *
 * The Fragment class for the QR Code Scan
 */
public class ScanFragment extends Fragment implements PaymentAdapter, MessageAdapter
{
	/**
	 * Title pushed to the action bar on every resume.
	 */
	private String mTitle = "Scan Barcode";
	/**
	 * Source of the shared transaction, payment manager and screen navigation; set only by
	 * initialize.
	 */
	private SessionManager   mSessionManager;		
    /**
     * Taken from the session manager in onViewCreated and null until then, which is why onDetach
     * checks it before unregistering.
     */
    private IPaymentManager  mPaymentManager;
	/**
	 * Action bar state captured in onAttach and put back in onDetach.
	 */
	private ActionBarStates  mSavedActionBarStates = null;
	private TextView         mAmountTextView = null;
	/**
	 * Shows progress and cancel messages; payment callbacks reach it only through
	 * updateProcessingStatus, which posts to the main thread.
	 */
	private TextView         mProgressTextView = null;

	/***************************************************************************
	Constructor
	 ***************************************************************************/
	public ScanFragment() 
	{
	}


	/***************************************************************************
    Public Methods	  
	 ***************************************************************************/

	/**
	 * Initialize
	 * @param  sessionManager		session manager
	 * @return                      none
	 */
	public void initialize(SessionManager sessionManager)
	{
		// Must run before the view is created; onViewCreated and the payment callbacks use
		// mSessionManager without a null check.
		mSessionManager = sessionManager;
	}

	/**
	 * Confirm payment
	 * @param  paymentInfo			payment information
	 * @return                      none
	 */
	public void confirmCardPayment(PaymentInfo paymentInfo)
	{
		Transaction transaction = mSessionManager.getTransaction();

		// A null paymentInfo leaves the transaction and its contact untouched, but the card
		// payment screen is still shown below.
		if (paymentInfo != null){

			transaction.setPaymentInfo(paymentInfo);

			// Only first, middle and last names are copied from the payment info into the
			// transaction's contact info.
			ContactInfo contactInfo = transaction.getContactInfo();
			contactInfo.FirstName = paymentInfo.getFirstName();
			contactInfo.MiddleName = paymentInfo.getMiddleName();
			contactInfo.LastName = paymentInfo.getLastName();
		}

		mSessionManager.showCardPaymentFragment("Card Payment");
	}

	/***************************************************************************
    Fragment Methods	  
	 ***************************************************************************/

	/**
	 * Fragment Lifecycle: onCreateView	 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
	    return inflater.inflate(R.layout.fragment_scan, container, false);
	}

	/**
	 * Fragment Lifecycle: onCreate	 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	}

	/**
	 * Fragment Lifecycle: onViewCreated	 
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
	    mAmountTextView = (TextView) view.findViewById(R.id.textViewAmount);
	    mProgressTextView = (TextView) view.findViewById(R.id.textViewProgress);

	    Transaction transaction = mSessionManager.getTransaction();
		
	    // The total is formatted with two decimals behind a dollar sign, so a total of 12.5 shows
	    // as $12.50.
	    if (mAmountTextView != null){
	        mAmountTextView.setText("$"+String.format("%.2f", transaction.getTotalAmount()));			    	
		    }
	    
	    // Registering this fragment routes the processing callbacks below to it; onDetach sets the
	    // adapter back to null.
	    mPaymentManager = mSessionManager.getPaymentManager();
	    mPaymentManager.setPaymentAdapter(this);
	    
	    //
	    // Launch the QR Code Scanner
	    //
	    final IntentIntegrator integrator = new IntentIntegrator(this);
	    // Starts the scanner as a separate activity limited to QR codes; its result arrives in
	    // onActivityResult under IntentIntegrator.REQUEST_CODE.
	    integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
	}

	/**
	 * Fragment Lifecycle: onActivityResult	 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{	
		//
		// Handle return from the QR Code Scanner
		//
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

		// parseActivityResult has already run for any request code, but only the scanner's own
		// code is acted on.
		if(requestCode == IntentIntegrator.REQUEST_CODE)
		{
			if(resultCode == Activity.RESULT_OK) 
			{
				// A successful scan with no contents does nothing, leaving the amount on screen.
				if (result.getContents() != null)
				{
					Transaction transaction = mSessionManager.getTransaction();

					// The raw scanned text and the session transaction go to
					// processBarcodePayment, and the outcome comes back through
					// onPaymentProcessingStatus.
					String barcode = result.getContents();
					
		            //
					// Process the QR Code input
					//
		            mPaymentManager.processBarcodePayment(transaction, barcode);
				}
			}
			else if(resultCode == Activity.RESULT_CANCELED)
			{ 
				// Reads the string form of the newest back stack entry. If it contains
				// LockedPasscodeFragment, the screen stays, clears the amount and asks the user to
				// go back. Otherwise the back stack is popped to leave the scan screen.
				if(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).toString().contains("LockedPasscodeFragment"))
				{
		            //
					// Update the UI
					//
					mAmountTextView.setText("");
					mProgressTextView.setText("Scan was canceled. Please go back.");
				}
				else
				{
		            //
					// Update the UI
					//
					getFragmentManager().popBackStack();
				}
			}
			else if(resultCode == Activity.RESULT_FIRST_USER)
			{
				// RESULT_FIRST_USER is handled exactly like RESULT_CANCELED above; any other
				// result code is ignored.
				if(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).toString().contains("LockedPasscodeFragment"))
				{
		            //
					// Update the UI
					//
					mAmountTextView.setText("");
					mProgressTextView.setText("Scan was canceled. Please go back.");
				}
				else
				{
		            //
					// Update the UI
					//
					getFragmentManager().popBackStack();
				}
			}
		}
		
	}

	/**
	 * Fragment Lifecycle: onAttach	 
	 */
	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
		// Captures the activity's current action bar before onResume replaces it with this
		// screen's title, so onDetach can put it back.
		saveActionBarStates();
	}

	/**
	 * Fragment Lifecycle: onDetach	 
	 */
	@Override
	public void onDetach()
	{
		// Puts back the action bar saved in onAttach, then unregisters so the payment manager no
		// longer calls back into this fragment.
		restoreActionBarStates();
		if (mPaymentManager != null)
		{
			mPaymentManager.setPaymentAdapter(null);
		}
	   	super.onDetach();
	}

	/**
	 * Fragment Lifecycle: onResume	 
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
	    updateActionBarStates();
	}
	
	/***************************************************************************
    ActionBar Support	  
	 ***************************************************************************/
	
	/**
	 * Update the ActionBar
	 */
	public void updateActionBarStates()
	{
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity != null)
		{
			// Each resume re-applies this screen's title with its own flag values.
			mainActivity.updateActionBarStates(new ActionBarStates(mTitle, true, false));
		}
	}
	
	/**
	 * Save the ActionBar
	 */
	public void saveActionBarStates()
	{
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity != null)
		{
			mSavedActionBarStates = mainActivity.getActionBarStates();
		}
	}

	/**
	 * Restore the ActionBar
	 */
	public void restoreActionBarStates()
	{
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity != null)
		{
			mainActivity.updateActionBarStates(mSavedActionBarStates);
		}
	}
	
	/**
	 * Null text is ignored. Otherwise the progress view is changed through runOnUiThread, so the
	 * update happens on the main thread whichever thread calls this.
	 */
	private void updateProcessingStatus(final String data)
	{
		if (data != null)
		{
			getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
					//
                	// Update the UI
                	//
                	mProgressTextView.setText(data);
                }
            });
		}
	}

    @Override
	public void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus status)
	{
		// Every payment-info status is ignored; the switch has only a default arm.
		switch (status)
		{
			default:
				break;
		}
	}
	
    @Override
	public void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus deviceStatus)
	{
    	// Device status changes are ignored here as well.
    	switch (deviceStatus)
    	{
	    	default:
	    		break;
    	}
	}
	
	
    @Override
	public void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus status)
	{
		// Only three processing statuses are acted on: a failure shows an error, a success updates
		// the progress text, and a confirmation moves on to card payment. All others are ignored.
		switch (status)
		{
			case AUTHENTICATION_FAILURE:
				onProcessingFailure(transaction);
				break;
				
			case AUTHENTICATION_SUCCESS:
				updateProcessingStatus(getString(R.string.barcode_authentication_successful));
				break;

			case CONFIRM_PAYMENT:
				confirmCardPayment(transaction.getPaymentInfo());
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Shows the failure text in the progress view, then opens a warning message. Its body is the
	 * processing results' status message, its button label is empty, and this fragment receives
	 * its touch and button events.
	 */
	private void onProcessingFailure(Transaction transaction)
	{
		updateProcessingStatus(getString(R.string.barcode_authentication_failure));
		
		String text = transaction.getPaymentProcessingResults().getStatusMsg();
		String title = getResources().getString(R.string.error_message);
		String buttonText = "";

		mSessionManager.showMessageFragment(R.drawable.icon_warning, title, text, buttonText, this);
	}

	/**
	 * Touching the error message pops the back stack.
	 */
	@Override
	public void onViewTouched()
	{
		getFragmentManager().popBackStack();
	}
	
	/**
	 * Button presses on the message do nothing.
	 */
	@Override
	public void onButton()
	{
	}
	
    @Override
    public void OnPaymentDeviceInfo(String deviceInfo)
    {	
    	//
    	// This call is not used in this fragment.
    	//
    }
    
    @Override
    public void OnEncryptionRestricted()
    {	
    	//
    	// This call is not used in this fragment.
    	//
    }
    
    /**
     * Merchant validation, invoice and token callbacks are ignored in this fragment.
     */
    @Override
    public void onMerchantValidation(MerchantInfo merchantInfo, MerchantInfoStatus status)
	{
	}
    
    @Override
    public void onInvoiceCreated(String invoiceId)
	{
	}
    
    @Override
    public void onInvoiceToken(String invoiceToken)
	{
	}
    
    @Override
    public void onPaymentToken(String paymentToken)
	{
	}
    
}
