/*
 * Runs the session's current transaction through the payment manager and turns the manager's
 * callbacks into screens. Once the view exists, processTransaction registers this fragment as the
 * payment adapter and starts a sale, an invoice, a refund or a void, depending on the transaction
 * type; onDetach unregisters it. Results arrive in onPaymentProcessingStatus, which dispatches
 * them to success and failure handlers. Successes are recorded in the TransactionManager unless
 * the account is a demo, and an approval screen follows; failures show a message fragment with
 * this fragment as its MessageAdapter. An invoice takes two callbacks: onInvoiceCreated asks for a
 * token, and onInvoiceToken stores it.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentInfoHelper;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentProcessingResults;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionInfo;
import com.syvivia.mobile.android.pos.TransactionManager;
import com.syvivia.mobile.android.pos.TransactionType;

public class TransactionProcessingFragment extends Fragment implements PaymentAdapter, MessageAdapter
{
    private ActionBarStates mSavedActionBarStates = null;
    
	private TextView mTitleTextView;
	private TextView mMessageTextView;

	/**
	 * Set only by initialize, which must run before onViewCreated and onDetach; both use it with
	 * no null check.
	 */
	private SessionManager mSessionManager;

	public TransactionProcessingFragment()
	{
	}

	public void initialize(SessionManager sessionManager)
	{
		mSessionManager = sessionManager;
	}
	
	/**
	 * PAYMENT_SUCCESS means the gateway answered; getApproved then picks approval or decline.
	 */
	public void onPaymentSuccess(Transaction transaction)
	{
		PaymentProcessingResults paymentResults = transaction.getPaymentProcessingResults();
		
		if (paymentResults.getApproved())
		{
			onPaymentApproved(transaction);
		}
		else
		{
			onPaymentDeclined(transaction);
		}
	}

	public void onPaymentApproved(Transaction transaction)
	{
		// For a demo merchant account the sale is not added to the TransactionManager, but the
		// approval screen is still shown.
		if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo)
		{
			PaymentInfo paymentInfo = transaction.getPaymentInfo();

			// The card brand string is stored as the account type before the transaction is saved,
			// so the saved record carries it.
			paymentInfo.AccountType = PaymentInfoHelper.getCardPaymentBrandString(paymentInfo);

			TransactionManager transactionManager = mSessionManager.getTransactionManager();

			transactionManager.addTransaction(transaction);
		}
		
		mSessionManager.showSaleApprovedFragment("Sale Approved", true);
	}

	public void onPaymentDeclined(Transaction transaction)
	{
		// In demo mode a decline shows no message, so this processing screen stays up.
		if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo)
		{
			transaction.getPaymentProcessingResults().getStatusCode();
			transaction.getPaymentProcessingResults().getStatusMsg();
			String transactionMsg = transaction.getPaymentProcessingResults().getTransactionMsg();
			String titleText = getResources().getString(R.string.something_went_wrong_message);
			// Passes an empty button text and this fragment, which receives onButton and
			// onViewTouched from the message.
			mSessionManager.showMessageFragment(R.drawable.icon_error, titleText, transactionMsg, "", this);
		}
	}

	public void onPaymentFailure(Transaction transaction)
	{
		if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo)
		{
			PaymentProcessingResults results = transaction.getPaymentProcessingResults();

			// The defaults let equals and isEmpty below run safely when the results are null.
			String statusCode = "";
			String statusMsg = "";
			String transactionMsg = "";

			if (results != null)
			{
				statusCode = results.getStatusCode();
				statusMsg = results.getStatusMsg();
				transactionMsg = results.getTransactionMsg();
			}

			String titleText = getResources().getString(R.string.something_went_wrong_message);
			String errorText;

			//  Check for Soap Fault errors
			if (statusCode.equals("s:701") || statusCode.equals("soap:Client"))
			{
				errorText = getResources().getString(R.string.error_s701_text);
			}
			else
			{
				errorText = statusMsg;
			}

			// The transaction message wins over both other texts. For example, statusCode "s:701"
			// with transactionMsg "Declined" shows "Declined". The statusMsg is used only when
			// there is no transaction message and no SOAP fault code.
			if (!transactionMsg.isEmpty())
			{
				errorText = transactionMsg;
			}

			mSessionManager.showMessageFragment(R.drawable.icon_error, titleText, errorText, "", this);
		}
	}
	
	public void onNetworkFailure(Transaction transaction)
	{
		if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo)
		{
			String titleText = "No Network";
			String errorText = "Alert!  QwickPAY is unable to communicate with the Magensa Gateway.  " + 
					"Make sure your mobile device has a good internet connection (WiFi or Cellular) and try again.";
			mSessionManager.showMessageFragment(R.drawable.icon_error, titleText, errorText, "", this);
		}
	}

	public void onVoidSuccess(Transaction transaction)
	{
		// Records the void, then looks up the original SALE by the void's related ID and sets that
		// sale's related ID to the void's ID, so the two records point at each other. The check is
		// isDemoAccount, not the settings flag used for payments.
		if (!mSessionManager.isDemoAccount())
		{
			TransactionManager transactionManager = mSessionManager.getTransactionManager();

			transactionManager.addTransaction(transaction);

			String transactionID = transaction.getRelatedID();

			if ((transactionID != null) && !transactionID.isEmpty())
			{
				Transaction referenceTransaction = transactionManager.getTransactionByType(transactionID, TransactionType.SALE);

				if (referenceTransaction != null)
				{
					referenceTransaction.setRelatedID(transaction.getID());
					transactionManager.updateTransaction(referenceTransaction);
				}
			}
		}

		// Replaces the session transaction with the void, so onViewTouched later sees type VOID
		// and pops back instead of selecting the default fragment.
		mSessionManager.setTransaction(transaction);
		mSessionManager.showSaleApprovedFragment("Void Approved", false);
	}

	public void onVoidFailure(Transaction transaction)
	{
		String titleText = "Void Error";
		String errorText = "Void Processing Error";
		PaymentProcessingResults results;
		
		// The default error text remains only when the transaction or its results are null.
		if (transaction != null)
		{
			results = transaction.getPaymentProcessingResults();
			
			if (results != null)
			{
				errorText = results.getTransactionMsg();
			}
		}
		
		showFailureMessage(titleText, errorText);
	}
	
	public void onRefundSuccess(Transaction transaction)
	{
		// Same recording and two-way linking to the original sale as onVoidSuccess, here for a
		// refund.
		if (!mSessionManager.isDemoAccount())
		{
			TransactionManager transactionManager = mSessionManager.getTransactionManager();

			transactionManager.addTransaction(transaction);

			String transactionID = transaction.getRelatedID();

			if ((transactionID != null) && !transactionID.isEmpty())
			{
				Transaction referenceTransaction = transactionManager.getTransactionByType(transactionID, TransactionType.SALE);
	
				if (referenceTransaction != null)
				{
					referenceTransaction.setRelatedID(transaction.getID());
					transactionManager.updateTransaction(referenceTransaction);
				}
			}
		}

		mSessionManager.setTransaction(transaction);
		mSessionManager.showSaleApprovedFragment("Refund Approved", false);
	}
	
	public void onRefundFailure(Transaction transaction)
	{
		String titleText = "Refund Error";
		String errorText = "Refund Processing Error";
		PaymentProcessingResults results;
		
		if (transaction != null)
		{
			results = transaction.getPaymentProcessingResults();
			
			if (results != null)
			{
				errorText = results.getTransactionMsg();
			}
		}
		
		showFailureMessage(titleText, errorText);
	}
	
	/**
	 * Unlike the payment failures, this path is not gated on demo mode; it shows no icon (0) and
	 * an okay button.
	 */
	protected void showFailureMessage(String titleText, String errorText)
	{
		String okayText = getResources().getString(R.string.okay_text);
        
        mSessionManager.showMessageFragment(0, titleText, errorText, okayText, this);
	}

	public void updateTitle(String strTitle)
	{
		if (mTitleTextView != null)
		{
			mTitleTextView.setText(strTitle);
		}
	}
	
	public void updateMessage(String strMessage)
	{
		if (mMessageTextView != null)
		{
			mMessageTextView.setText(strMessage);
		}

	}

	
	/**
	 * Does nothing if the session has no transaction. The adapter is registered before any
	 * request, so every callback from the calls below reaches this fragment. Types other than
	 * SALE, REFUND and VOID start nothing.
	 */
	public void processTransaction()
	{
		Transaction transaction = mSessionManager.getTransaction();
		
		if (transaction != null)
		{
			IPaymentManager paymentManager = mSessionManager.getPaymentManager();

			paymentManager.setPaymentAdapter(this);

			TransactionType type = transaction.getType();					
			
			switch (type)
			{
				case SALE:
					updateTitle("Processing");
					
					// An invoice sale begins with generateInvoice, and its reply comes back
					// through onInvoiceCreated; only invoices set a message text.
					if (transaction.isInvoice())
					{
						updateMessage("Please wait while invoice is being created");
						paymentManager.generateInvoice(transaction);
					}
					else
					{
						paymentManager.confirmPayment(transaction);
					}
					
					break;
				case REFUND:
					updateTitle("Processing Refund");
					// The refund is for the transaction's full total amount.
					paymentManager.processRefund(transaction, transaction.getTotalAmount());
					break;
				case VOID:
					updateTitle("Processing Void");
					paymentManager.processVoid(transaction);
					break;
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    View view = inflater.inflate(R.layout.fragment_transaction_processing, container, false);

	    return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		mTitleTextView = (TextView)view.findViewById(R.id.titleTextView);
		mMessageTextView = (TextView)view.findViewById(R.id.messageTextView);

		// Started here rather than in onCreateView, because updateTitle and updateMessage need the
		// TextViews found above and silently do nothing while those are null.
		processTransaction();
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
		IPaymentManager paymentManager = mSessionManager.getPaymentManager();

		// Unregistered so the payment manager stops calling back into a fragment that is no longer
		// attached.
		paymentManager.setPaymentAdapter(null);

	    super.onDetach();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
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
            // Empty title and both flags false while processing, unlike the details screen's title
            // with both flags true.
            mainActivity.updateActionBarStates(new ActionBarStates("", false, false));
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
    
    /**
     * The message button pops two back-stack entries, the same as a touch on a refund or void
     * message.
     */
    @Override
    public void onButton()
    {
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
    }

    @Override
    public void onViewTouched()
    {
	    // For refunds and voids the session holds the new transaction set by onVoidSuccess or
	    // onRefundSuccess, so a touch pops two entries; a sale, or no transaction at all, returns
	    // to the default fragment.
	    Transaction transaction = mSessionManager.getTransaction();

	    if (transaction != null)
		{
		    TransactionType transactionType = transaction.getType();
		    
		    if ((transactionType == TransactionType.REFUND) || 
		        (transactionType == TransactionType.VOID))   
		    {
		        getFragmentManager().popBackStack();
		        getFragmentManager().popBackStack();
		    }
		    else
		    {
    	        MainActivity mainActivity = (MainActivity)getActivity();
    	        
                if (mainActivity != null)
                {
                    mainActivity.selectDefaultFragment();
                }
    	    }
		}
		else
		{
		    MainActivity mainActivity = (MainActivity)getActivity();
		    
		    if (mainActivity != null)
            {
                mainActivity.selectDefaultFragment();
            }
		}
    }

	@Override
	public void OnEncryptionRestricted()
	{
	}

	@Override
	public void onInvoiceToken(String token)
	{
		Log.i("Invoice Token Received:", "Token=" + token);

		// A null or empty token shows an error and stores nothing.
		if ((token == null) || (token.isEmpty()))
		{
			String titleText = "Invoice";
			String errorText = "Invoice Token Error";
			mSessionManager.showMessageFragment(R.drawable.icon_error, titleText, errorText, "", this);
		}
		else
		{
		    // Only non-demo accounts store the token in the transaction info and add the
		    // transaction; the approval screen is shown either way.
		    if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo)
            {
                Transaction transaction = mSessionManager.getTransaction();
                
                if (transaction != null)
                {
                    TransactionInfo transactionInfo = transaction.getTransactionInfo();
                    
                    transactionInfo.InvoiceToken = token;
                
                    TransactionManager transactionManager = mSessionManager.getTransactionManager();
                
                    transactionManager.addTransaction(transaction);
                }
            }
		    
			mSessionManager.showSaleApprovedFragment("Invoice Created", false);
		}
	}

	@Override
	public void onInvoiceCreated(String transactionID)
	{
		Log.i("Invoice Created:", "TransactionID=" + transactionID);

		Transaction transaction = mSessionManager.getTransaction();

		// Demo mode asks for the token too: the demo processor answers it, and onInvoiceToken
		// stores nothing for a demo account.
		if (transaction != null)
		{
			// A fresh results object holding only the gateway's transaction ID replaces any
			// earlier results before the token request.
			PaymentProcessingResults results = new PaymentProcessingResults(); 
			
			results.setTransactionID(transactionID);
			
			transaction.setPaymentProcessingResults(results);

			IPaymentManager paymentManager = mSessionManager.getPaymentManager();
			
			// The tip-prompt setting is passed with the token request; the token's answer arrives
			// in onInvoiceToken.
			paymentManager.createInvoiceToken(transaction, mSessionManager.getApplicationSettings().mTipPrompt);
		}
	}

	@Override
	public void OnPaymentDeviceInfo(String deviceInfo)
	{
	}
	
	@Override
	public void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus status)
	{
	}

	@Override
	public void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus status)
	{
	}

	@Override
	public void onMerchantValidation(MerchantInfo merchantInfo, MerchantInfoStatus status)
	{
	}

	@Override
	public void onPaymentToken(String token)
	{
	}

	@Override
	public void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus status)
	{
		// Statuses not listed here are ignored.
		switch (status)
		{
			case PAYMENT_FAILURE:
			    onPaymentFailure(transaction);
				break;
			case PAYMENT_SUCCESS:
				onPaymentSuccess(transaction);
				break;
			case VOID_FAILURE:
			    onVoidFailure(transaction);
			    break;
			case VOID_SUCCESS:
				onVoidSuccess(transaction);
				break;
			case REFUND_FAILURE:
			    onRefundFailure(transaction);
				break;
			case REFUND_SUCCESS:
				onRefundSuccess(transaction);
				break;
			case NETWORK_FAILURE:
				onNetworkFailure(transaction);
				break;
			default:
				break;
		}
	}
}
