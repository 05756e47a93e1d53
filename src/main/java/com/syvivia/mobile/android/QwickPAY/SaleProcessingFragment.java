/*
 * Confirms the card payment held in the session and shows its outcome. On the first view creation
 * it registers itself as the payment adapter and calls confirmPayment. The PAYMENT_SUCCESS
 * callback then splits on the approved flag into an approval screen or a decline message, while
 * PAYMENT_FAILURE builds an error message from the fault code. These messages are layered on top
 * of this fragment and shown only for non-demo accounts, and touching one sends the activity to
 * its default fragment. The adapter is cleared on detach, and the action bar is saved, blanked and
 * restored around the fragment's life.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class SaleProcessingFragment extends Fragment implements PaymentAdapter, MessageAdapter
{
    private SessionManager mSessionManager;

    // Activity variables
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Card Payment";
    /**
     * Kept on the fragment instance, so it survives the view being destroyed and rebuilt, for
     * example on a return from the back stack. That way confirmPayment is not sent twice.
     */
    private boolean mPaymentConfirmed = false;

    public void initialize(SessionManager sessionManager)
    {
        mSessionManager = sessionManager;
    }

    /**
     * A success status only means a result came back; the approved flag in the results decides
     * between the approval screen and the decline message.
     */
    public void onPaymentSuccess(Transaction transaction)
    {
        PaymentProcessingResults results = transaction.getPaymentProcessingResults();
        if (results.getApproved())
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
        // Demo mode is read from the settings flag here rather than from isDemoAccount. In demo
        // mode both the brand rewrite and the storage are skipped.
        if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo)
        {
            // set accountType to brand
            PaymentInfo paymentInfo = transaction.getPaymentInfo();
            // The card brand string replaces the account type before the transaction is stored, so
            // the stored record carries the brand.
            paymentInfo.AccountType = PaymentInfoHelper.getCardPaymentBrandString(paymentInfo);

            mSessionManager.getTransactionManager().addTransaction(transaction);
        }

        // show results
        SaleApprovedFragment fragment = new SaleApprovedFragment();
        // True here, while the refund and void approvals pass false.
        fragment.initialize(mSessionManager, "Sale Approved", true);

        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().replace(R.id.container, fragment).addToBackStack("SaleApprovedFragment").commitAllowingStateLoss();
    }

    /**
     * Does nothing; on the decline and failure messages only a touch, through onViewTouched,
     * leaves this flow.
     */
    @Override
    public void onButton()
    {
    }

    @Override
    public void onViewTouched()
    {
        // Goes to the activity's default fragment instead of popping the back stack. Nothing
        // happens if the fragment has no activity.
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null)
        {
        	activity.selectDefaultFragment();
        }
    }    
    
    public void onPaymentDeclined(Transaction transaction)
    {
        // messages are shown only for merchant accounts, not in demo mode
        if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo)
        {
            // The decline body is the results' transaction message under the generic
            // something-went-wrong title.
            String statusCode = transaction.getPaymentProcessingResults().getStatusCode();
            String statusMsg = transaction.getPaymentProcessingResults().getStatusMsg();
            String transactionMsg = transaction.getPaymentProcessingResults().getTransactionMsg();

            // show message
            String title = getResources().getString(R.string.something_went_wrong_message);
            String buttonMsg ="";

            int iconID = R.drawable.icon_error;
            MessageFragment fragment = new MessageFragment();
            fragment.initialize( iconID, title, transactionMsg, buttonMsg, this);
            // Uses the activity's fragment manager and adds the message over this fragment, which
            // stays beneath it. The commit is allowed even after the activity's state has been
            // saved.
            getActivity().getFragmentManager().beginTransaction().add(R.id.container, fragment).addToBackStack("MessageFragment").commitAllowingStateLoss();
        }
    }

    public void onPaymentFailure(Transaction transaction)
    {
        // messages are shown only for merchant accounts, not in demo mode
        if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo)
        {
            String statusMsg = transaction.getPaymentProcessingResults().getStatusMsg();
            String transactionMsg = transaction.getPaymentProcessingResults().getTransactionMsg();
            String faultCode = transaction.getPaymentProcessingResults().getStatusCode();

            // show message
            String title = getResources().getString(R.string.something_went_wrong_message);

            // The fault code is the default body, and one listed code is swapped for its string
            // resource. A code such as "E12" is shown as it is.
            String message = faultCode;
            if(message.equals( "s:701")) message = getResources().getString(R.string.error_s701_text);

            // if faultcode empty, use transactionmessage
            if (faultCode.isEmpty())
            {
                // An empty fault code overrides both earlier choices, so an empty code shows the
                // transaction message instead.
                message = transactionMsg;
            }

            String buttonMsg ="";

            int iconID = R.drawable.icon_error;
            MessageFragment fragment = new MessageFragment();
            fragment.initialize( iconID, title, message, buttonMsg, this);
            getActivity().getFragmentManager().beginTransaction().add(R.id.container, fragment).addToBackStack("MessageFragment").commitAllowingStateLoss();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_sale_processing, container, false);

        IPaymentManager paymentManager = mSessionManager.getPaymentManager();

        paymentManager.setPaymentAdapter(this);

        // Runs on the first view creation only. The adapter is set first so the outcome comes back to this
        // fragment.
        if (!mPaymentConfirmed)
        {
            mPaymentConfirmed = true;
            paymentManager.confirmPayment(mSessionManager.getTransaction());
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        saveActionBarStates();
    }

    /**
     * Clearing the adapter first means the payment manager no longer holds this fragment once it
     * leaves its activity. After that, the action bar saved in onAttach is restored.
     */
    @Override
    public void onDetach()
    {
        // finished using transaction
        mSessionManager.getPaymentManager().setPaymentAdapter(null);

        restoreActionBarStates();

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
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            // Blank title with both flags off while the payment is confirmed.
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
        // Only the payment outcomes are handled. Network failures and all other statuses fall to
        // the default case, unlike in the refund and void fragments.
        switch (status_)
        {
            case PAYMENT_FAILURE:
            {
                onPaymentFailure(transaction_);
            }
            break;

            case PAYMENT_SUCCESS:
            {
                onPaymentSuccess(transaction_);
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


    /**
     * Cancels the pending transaction and then clears the adapter, as onDetach does.
     */
    protected void cancelTransaction()
    {
        mSessionManager.getPaymentManager().cancelTransaction();
        mSessionManager.getPaymentManager().setPaymentAdapter(null);
    }
}
