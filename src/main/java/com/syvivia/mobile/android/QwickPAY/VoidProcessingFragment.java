/*
 * Voids the session's current transaction and shows the result. On the first view creation it
 * registers as the payment adapter and calls processVoid once. onPaymentProcessingStatus sends
 * VOID_SUCCESS to onVoidSuccess, which stores the void, links it to the original and replaces the
 * screen with an approval view. Void and network failures go to message fragments layered on top,
 * and dismissing a message pops it and this fragment off the back stack. The action bar is saved
 * on attach, set to this fragment's title on resume and restored on detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class VoidProcessingFragment extends Fragment implements PaymentAdapter, MessageAdapter
{
    private SessionManager mSessionManager;

    // Activity variables
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Void Processing";
    /**
     * Instance field, so rebuilding the view after a return from the back stack re-registers the
     * adapter but does not send a second void.
     */
    private boolean mVoidRequested = false;

    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }

    /**
     * A null transaction or null results leave the generic text. Otherwise the results'
     * transaction message is shown as it is.
     */
    public void onVoidFailure(Transaction transaction)
    {
        String errorMsg = "Void Processing Error";
        if (transaction != null)
        {
            PaymentProcessingResults results = transaction.getPaymentProcessingResults();
            if (results != null)
            {
                errorMsg = results.getTransactionMsg();
            }
        }

        showFailureMessage("Void Error", errorMsg);
    }

    public void onVoidSuccess(Transaction transaction)
    {
        // Demo accounts go straight to the approval view without storing anything.
        if (!mSessionManager.isDemoAccount())
        {
            // first add it to transactions
            TransactionManager transactionManager = mSessionManager.getTransactionManager();
            transactionManager.addTransaction(transaction);
            // now update related transaction if available in transactions
            String relatedID = transaction.getRelatedID();
            // Links the two records both ways. Storing void V with related ID S sets the stored
            // S's related ID to V and saves S again. No link is made when the related ID is null
            // or empty, or when S is not in the list.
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
        // The session's transaction is now the void itself. The false argument matches the refund
        // flow, while sales pass true.
        fragment.initialize(mSessionManager, "Void Approved", false);

        FragmentManager fm = getFragmentManager();
        // Replace takes this fragment out of the container. Committing with state loss allowed
        // avoids the exception commit throws after the activity has saved its state.
        fm.beginTransaction().replace(R.id.container, fragment).addToBackStack("SaleApprovedFragment").commitAllowingStateLoss();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_sale_processing, container, false);

        TextView textView = (TextView)rootView.findViewById(R.id.textViewProcessing);
        textView.setText("Processing Void");

        IPaymentManager paymentManager = mSessionManager.getPaymentManager();
        // Set before the void request and on every view creation, so callbacks reach this instance
        // even when an earlier view sent the request.
        paymentManager.setPaymentAdapter(this);

        Transaction transaction = mSessionManager.getTransaction();
        if (!mVoidRequested)
        {
            mVoidRequested = true;
            paymentManager.processVoid(transaction);
        }

        return rootView;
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
            // Unlike the sale and refund screens, the bar shows this fragment's own title.
            activity.updateActionBarStates(new ActionBarStates(mTitle, false, false));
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
        // Only the void and network outcomes are handled; other statuses are ignored.
        switch (status_)
        {
            case VOID_FAILURE:
            {
                onVoidFailure(transaction_);
            }
            break;

            case VOID_SUCCESS:
            {
                onVoidSuccess(transaction_);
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
        // Both pops are queued, since popBackStack is asynchronous, and run in order: the message
        // entry first, then the one below it.
        FragmentManager fm = getFragmentManager();

        // pop message
        fm.popBackStack();

        // pop void processing
        fm.popBackStack();
    }

    @Override
    public void onViewTouched()
    {
        // Touching the message dismisses it exactly like its button.
        FragmentManager fm = getFragmentManager();

        // pop message
        fm.popBackStack();

        // pop void processing
        fm.popBackStack();

    }
    protected void showFailureMessage(String title, String message)
    {
        MessageFragment fragment = new MessageFragment();
        // Generic failures use icon ID 0 with an OK label, while the network alert uses the error
        // icon with an empty label.
        int iconID = 0;
        String buttonMsg = String.valueOf(getResources().getString(R.string.okay_text));
        fragment.initialize(iconID, title, message, buttonMsg, this);

        FragmentManager fm = getFragmentManager();
        // Added over this fragment rather than replacing it, so this fragment stays beneath the
        // message until onButton pops both.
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
