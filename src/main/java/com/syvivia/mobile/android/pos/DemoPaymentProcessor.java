/*
 * Simulates a payment back end without any network calls. Each request schedules a Runnable on a
 * Handler, and after a fixed delay it reports success to the PaymentProcessorAdapter given at
 * construction. Merchant validation always reports VALID and attaches the default logo.
 * Authentication always succeeds, and payment, void, refund, token and invoice requests always
 * finish approved or with fixed strings. Authentication, payment, void and refund first send an
 * in-progress status synchronously, so the adapter sees two callbacks in that order. The latest
 * results object is shared between the delayed runnables and getPaymentProcessingResults.
 */
package com.syvivia.mobile.android.pos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

public class DemoPaymentProcessor implements IPaymentProcessor
{
    /**
     * Delays are in milliseconds, as Handler.postDelayed expects. Payment, void and refund all use
     * PROCESS_PAYMENT_TIME, so each of them completes 500 ms after the call.
     */
    static final long PROCESS_PAYMENT_TIME = 500;
    static final long AUTHENTICATE_PAYMENT_TIME = 500;
    static final long VALIDATE_MERCHANT_TIME = 500;
    static final long REQUEST_PAYMENT_TOKEN_TIME = 1000;
    static final long GENERATE_INVOICE_TIME = 1000;
    static final long CREATE_INVOICE_TOKEN_TIME = 1000;

    private Context mContext;
    private PaymentProcessorAdapter mPaymentProcessorAdapter;
    private ServiceSettings mServiceSettings;
    private MerchantInfo mMerchantInfo;
    private PaymentInfo mPaymentInfo;
    /**
     * Only the constructor assigns this field, setting it to VALID, so every merchant validation
     * reports VALID.
     */
    private MerchantInfoStatus mMerchantInfoStatus;
    /**
     * Each delayed callback except merchant validation and authentication replaces this with a new
     * approved object. Authentication passes whatever object is current, which before any other
     * call is the one built in the constructor.
     */
    private PaymentProcessingResults mPaymentProcessingResults;
    /**
     * Copied into each validated merchant. While it stays null, the merchant's own logo is left
     * unchanged.
     */
    private Bitmap mBitmap = null;

    public DemoPaymentProcessor(Context context, PaymentProcessorAdapter paymentProcessorAdapter)
    {
        mContext = context;
        mPaymentProcessorAdapter = paymentProcessorAdapter;
        mServiceSettings = null;
        mMerchantInfo = null;
        mPaymentInfo = null;
        mMerchantInfoStatus = MerchantInfoStatus.VALID;
        mPaymentProcessingResults = new PaymentProcessingResults();
    }

    @Override
    public void setDefaultLogo(Bitmap bitmap)
    {
        mBitmap = bitmap;
    }
    @Override
    public void setServiceSettings(ServiceSettings serviceSettings)
    {
        mServiceSettings = serviceSettings;
    }


    @Override
    public void validateMerchant(MerchantInfo merchantInfo)
    {
        // The merchant is marked valid at once and again in the callback, so a caller reading
        // getIsValid before the delay already sees true.
        merchantInfo.setIsValid(true);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        if(mBitmap != null)
        {
            merchantInfo.setMerchantLogo(mBitmap);
        }

        // The runnable reads this field when it runs, so two validations within the delay both
        // report the later MerchantInfo.
        mMerchantInfo = merchantInfo;
        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one. The callback then runs on that same thread after VALIDATE_MERCHANT_TIME.
        new Handler().postDelayed(new Runnable()
        {
            public void run() {
                mMerchantInfo.setIsValid(true);

                if (mPaymentProcessorAdapter != null)
                {
                    mPaymentProcessorAdapter.onMerchantValidation(mMerchantInfo, mMerchantInfoStatus);
                }
            }
        }, VALIDATE_MERCHANT_TIME);

    }

    @Override
    public void authenticatePaymentInfo(PaymentInfo paymentInfo)
    {
        if (mPaymentProcessorAdapter != null)
        {
            // The in-progress status carries null results; only the delayed success callback
            // passes a results object.
            mPaymentProcessorAdapter.onAuthenticationStatus(PaymentProcessingStatus.AUTHENTICATING, null);
        }

        mPaymentInfo = paymentInfo;
        new Handler().postDelayed(new Runnable()
        {
            public void run() {
                // The runnable sets the flag on whatever PaymentInfo the field holds when it runs,
                // so with overlapping calls only the most recent object is marked.
                mPaymentInfo.Authenticated = true;

                if (mPaymentProcessorAdapter != null)
                {
                    mPaymentProcessorAdapter.onAuthenticationStatus(PaymentProcessingStatus.AUTHENTICATION_SUCCESS, mPaymentProcessingResults);
                }
            }
        }, AUTHENTICATE_PAYMENT_TIME);

    }

    @Override
    public void processPayment(Transaction transaction)
    {
        if (mPaymentProcessorAdapter != null)
        {
            mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_PAYMENT, null);
        }

        new Handler().postDelayed(new Runnable()
        {
            public void run() {

                // A fresh object is built for each completion, so a results reference the caller
                // kept from an earlier callback is not altered by this one.
                mPaymentProcessingResults = new PaymentProcessingResults();
                mPaymentProcessingResults.setApproved(true);

                if (mPaymentProcessorAdapter != null)
                {
                    mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PAYMENT_SUCCESS, mPaymentProcessingResults);
                }
            }
        }, PROCESS_PAYMENT_TIME);

    }

    @Override
    public void processVoid(Transaction transaction)
    {
        if (mPaymentProcessorAdapter != null)
        {
            mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_VOID, null);
        }

        new Handler().postDelayed(new Runnable()
        {
            public void run() {

                mPaymentProcessingResults = new PaymentProcessingResults();
                mPaymentProcessingResults.setApproved(true);

                if (mPaymentProcessorAdapter != null)
                {
                    mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.VOID_SUCCESS, mPaymentProcessingResults);
                }
            }
        }, PROCESS_PAYMENT_TIME);

    }
    @Override
    public void processRefund(Transaction transaction, double refundAmount)
    {
        if (mPaymentProcessorAdapter != null)
        {
            mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_REFUND, null);
        }

        new Handler().postDelayed(new Runnable()
        {
            public void run() {

                mPaymentProcessingResults = new PaymentProcessingResults();
                mPaymentProcessingResults.setApproved(true);

                if (mPaymentProcessorAdapter != null)
                {
                    mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.REFUND_SUCCESS, mPaymentProcessingResults);
                }
            }
        }, PROCESS_PAYMENT_TIME);
    }

    /**
     * Returns what the most recent delayed callback stored. Called before a pending callback runs,
     * it still returns the previous object.
     */
    public PaymentProcessingResults getPaymentProcessingResults()
    {
        return mPaymentProcessingResults;
    }

    @Override
    public void requestPaymentToken()
    {
        new Handler().postDelayed(new Runnable()
        {
            public void run() {

                mPaymentProcessingResults = new PaymentProcessingResults();
                mPaymentProcessingResults.setApproved(true);
                // The token is a fixed string. The results are replaced and approved here too,
                // although only the token string reaches the adapter.
                String paymentToken = "123";

                if (mPaymentProcessorAdapter != null)
                {
                    mPaymentProcessorAdapter.onPaymentToken(paymentToken);
                }
            }
        }, REQUEST_PAYMENT_TOKEN_TIME);
    }

    @Override
    public void generateInvoice(Transaction transaction)
    {
        new Handler().postDelayed(new Runnable()
        {
            public void run() {

                mPaymentProcessingResults = new PaymentProcessingResults();
                mPaymentProcessingResults.setApproved(true);
                // A fixed identifier, handed to onInvoiceCreated after GENERATE_INVOICE_TIME;
                // createInvoiceToken follows the same pattern with its own fixed token.
                String invoiceId = "QP_DEMO_TRANSACTION_ID_1001";

                if (mPaymentProcessorAdapter != null)
                {
                    mPaymentProcessorAdapter.onInvoiceCreated(invoiceId);
                }
            }
        }, GENERATE_INVOICE_TIME);
    }

    @Override
    public void createInvoiceToken(Transaction transaction, boolean promptForTip)
    {
        new Handler().postDelayed(new Runnable()
        {
            public void run() {

                mPaymentProcessingResults = new PaymentProcessingResults();
                mPaymentProcessingResults.setApproved(true);
                String invoiceToken = "QP_DEMO_INVOICE_TOKEN_1001";

                if (mPaymentProcessorAdapter != null)
                {
                    mPaymentProcessorAdapter.onInvoiceToken(invoiceToken);
                }
            }
        }, CREATE_INVOICE_TOKEN_TIME);
    }



}
