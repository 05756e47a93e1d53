/*
 * Runs a refund of the session's current transaction and turns the payment manager's result
 * callbacks into screens. onCreateView registers the fragment as the payment adapter and starts
 * the refund. onPaymentProcessingStatus then sends a success to onRefundSuccess, which records the
 * refund and replaces the screen with an approval view. Refund and network failures go to a
 * message fragment layered on top, and dismissing that message pops it and this fragment off the
 * back stack. The activity's action bar state is saved on attach, blanked on resume and restored
 * on detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentProcessingResults;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionManager;

public class RefundProcessingFragment extends Fragment implements PaymentAdapter, MessageAdapter
{
    /**
     * Set by initialize, which must run before the view is created, because onCreateView and every
     * result handler read it.
     */
    private SessionManager mSessionManager;

    private PopupWindow mUnavailablePopup;

    // Activity variables
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Refund Processing";

    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }

    /**
     * Falls back to the generic text when the transaction or its results are null. Otherwise the
     * results' transaction message is shown as it is, even if it is empty.
     */
    public void onRefundFailure(Transaction transaction)
    {
        String errorMsg = "Refund Processing Error";
        if (transaction != null)
        {
            PaymentProcessingResults results = transaction.getPaymentProcessingResults();
            if (results != null)
            {
                errorMsg = results.getTransactionMsg();
            }
        }

        showFailureMessage("Refund Error", errorMsg);
    }

    public void onRefundSuccess(Transaction transaction)
    {
        // Demo accounts skip storage: the refund is shown but never added to the transaction list.
        if (!mSessionManager.isDemoAccount())
        {
            // first add it to transactions
            TransactionManager transactionManager = mSessionManager.getTransactionManager();
            transactionManager.addTransaction(transaction);
            // now update related transaction if available in transactions
            String relatedID = transaction.getRelatedID();
            // Links the two records both ways. A refund with ID R and related ID S is stored
            // first, then the stored transaction S gets its related ID set to R and is saved
            // again. Nothing is linked when the related ID is null or empty, or when S is not in
            // the list.
            if (relatedID != null && !relatedID.isEmpty())
            {
                Transaction relatedTransaction = transactionManager.getTransaction(relatedID);
                if (relatedTransaction != null)
                {
                    relatedTransaction.setRelatedID(transaction.getID());
                    transactionManager.updateTransaction(relatedTransaction);
                }
            }
        }

        // set as current in session
        mSessionManager.setTransaction(transaction);

        // show results
        SaleApprovedFragment fragment = new SaleApprovedFragment();
        // The session's current transaction was just set to the refund before this view is built.
        // The third argument is false here, while the sale flow passes true.
        fragment.initialize(mSessionManager, "Refund Approved", false);

        FragmentManager fm = getFragmentManager();
        // Replace takes this fragment out of the container. commitAllowingStateLoss lets the
        // change go through even after the activity has saved its state, where commit would throw.
        fm.beginTransaction().replace(R.id.container, fragment).addToBackStack("SaleApprovedFragment").commitAllowingStateLoss();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_sale_processing, container, false);

        TextView textView = (TextView)rootView.findViewById(R.id.textViewProcessing);
        textView.setText("Processing Refund");

        IPaymentManager paymentManager = mSessionManager.getPaymentManager();
        // The adapter is set before the refund starts so the status callbacks reach this fragment.
        paymentManager.setPaymentAdapter(this);
        
        Transaction transaction = mSessionManager.getTransaction();
        // The refund amount is the full total of the session's current transaction.
        paymentManager.processRefund(transaction, transaction.getTotalAmount());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Captures the activity's action bar before onResume overwrites it, so onDetach can put it
        // back.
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

        updateActionBarStates();
    }

    public void updateActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            // Shows a blank title with both flags off while the refund runs.
            activity.updateActionBarStates(new ActionBarStates("", false, false));
        }
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    @Override
    public void onPaymentToken(String paymentToken_)
    {

    }

    @Override
    public void onPaymentInfoStatus(Transaction transaction_, PaymentInfoStatus status_)
    {

    }

    @Override
    public void onMerchantValidation(MerchantInfo merchantInfo_, MerchantInfoStatus status_)
    {

    }

    @Override
    public void onPaymentProcessingStatus(Transaction transaction_, PaymentProcessingStatus status_)
    {
        // Only the refund and network outcomes are handled; any other status is ignored.
        switch (status_)
        {
            case REFUND_FAILURE:
            {
                onRefundFailure(transaction_);
            }
            break;

            case REFUND_SUCCESS:
            {
                onRefundSuccess(transaction_);
            }
            break;
            
            case NETWORK_FAILURE:
            {
                showNetworkFailure();
            }
            break;            

            default:
                break;
        }
    }

    @Override
    public void onPaymentDeviceStatus(Transaction transaction_, PaymentDeviceStatus status_)
    {

    }

    @Override
    public void onButton()
    {
        // popBackStack is asynchronous, so both pops are queued and run in order. The first
        // removes the message entry added by showFailureMessage or showNetworkFailure, the second
        // the entry below it.
        FragmentManager fm = getFragmentManager();

        // pop message
        fm.popBackStack();

        // pop refund processing
        fm.popBackStack();
    }

    @Override
    public void onViewTouched()
    {
        // Runs the same two pops as onButton, so touching the message dismisses it the same way as
        // its button.
        FragmentManager fm = getFragmentManager();

        // pop message
        fm.popBackStack();

        // pop refund processing
        fm.popBackStack();

    }

    protected void showFailureMessage(String title, String message)
    {
        MessageFragment fragment = new MessageFragment();
        int iconID = 0;
        // The generic failure message uses icon ID 0 and an OK button label. The network message
        // uses the error icon and an empty label.
        String buttonMsg = String.valueOf(getResources().getString(R.string.okay_text));
        fragment.initialize(iconID, title, message, buttonMsg, this);

        FragmentManager fm = getFragmentManager();
        // Add rather than replace keeps this fragment in the container beneath the message until
        // onButton pops both.
        fm.beginTransaction().add(R.id.container, fragment).addToBackStack("MessageFragment").commitAllowingStateLoss();
        
    }

    public void showNetworkFailure()
    {
        int iconID = R.drawable.icon_error;
        String title = "No Network";
        String msg = "Alert!  QwickPAY is unable to communicate with the Magensa Gateway.  Make sure your mobile device has a good internet connection (WiFi or Cellular) and try again.";
        
        MessageFragment fragment = new MessageFragment();
        fragment.initialize(iconID, title, msg, "", this);

        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().add(R.id.container, fragment).addToBackStack("MessageFragment").commitAllowingStateLoss();
    }    
}
