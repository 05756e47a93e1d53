/*
 * Sends receipt and email requests to a remote payment service, sends SMS text and drives a
 * printer, reporting each outcome to a ReceiptAdapter. saveReceipt, getReceipt and both email
 * methods fill a request object on the caller's thread and then make the blocking service call on
 * a new background thread. Each of those methods reads host credentials from mServiceSettings, so
 * setServiceSettings must run first. mTransaction holds the transaction of the latest request, and
 * the SMS and print callbacks report that one. The printing service is built lazily from the
 * printer settings and is rebuilt after they change.
 */
package com.syvivia.mobile.android.pos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Also acts as the PrintingServiceAdapter: printReceipt registers this object with the printing
 * service, so onPrinted and onPrintStatus arrive here.
 */
public class ReceiptManager implements IReceiptManager, PrintingServiceAdapter {
    private MagensaPaymentService mMagensaPaymentService;
    /**
     * Replaced with a fresh object on every receipt request; each background thread works on final
     * local references, so a later request cannot change the data an earlier thread is still
     * using.
     */
    private MagensaPaymentService.GetTransactionReceiptInputData mGetTransactionReceiptInputData;
    private MagensaPaymentService.GetTransactionReceiptOutputData mGetTransactionReceiptOutputData;
    protected static String RESULT_ERROR = "Error:";
    protected static String STATUS_MSG_OK = "OK";
    /**
     * A result counts as a failure only when it starts with "Error:", e.g. "Error: timeout" gives
     * true; null gives false, so callers go on to read the output fields.
     */
    protected static boolean ResultError(String result) {
        if (result == null) {
            return false;
        }
        return result.startsWith(RESULT_ERROR);
    }
    /**
     * Case-insensitive, so "ok" and "Ok" also match; null gives false.
     */
    protected static boolean StatusMsgOK(String statusMsg) {
        if (statusMsg == null) {
            return false;
        }
        return statusMsg.equalsIgnoreCase(STATUS_MSG_OK);
    }

    // Send Email method vars
    private MagensaPaymentService.SendEmailInputData mSendEmailInputData;
    /**
     * Like the receipt fields, these are replaced on each call and captured as finals by the
     * worker thread.
     */
    private MagensaPaymentService.SendEmailOutputData mSendEmailOutputData;
    private MagensaPaymentService.SendEmail10InputData mSendEmail10InputData;
    private MagensaPaymentService.SendEmail10OutputData mSendEmail10OutputData;

    private ServiceSettings mServiceSettings;
    private PrinterSettings mPrinterSettings;

    /**
     * A null value means getPrintingService builds a new service on its next call.
     */
    private IPrintingService mPrintingServce;

    private Context mContext;
    private ReceiptAdapter mReceiptAdapter;
    /**
     * Set by every receipt and email request; sendSMS, onPrinted and onPrintStatus report this
     * transaction rather than one passed to them.
     */
    private Transaction mTransaction;

    public ReceiptManager(Context context, ReceiptAdapter receiptAdapter) {
        mContext = context;
        mReceiptAdapter = receiptAdapter;
        // Stays null until setServiceSettings is called; the request methods dereference it
        // without a check.
        mServiceSettings = null;
        mMagensaPaymentService = new MagensaPaymentService();
    }

    @Override
    public void setReceiptAdapter(ReceiptAdapter receiptAdapter) {
        mReceiptAdapter = receiptAdapter;
    }

    @Override
    public void setServiceSettings(ServiceSettings serviceSettings) {
        mServiceSettings =  serviceSettings;
        if (mServiceSettings != null) {
            // Only a non-null settings object updates the service URL; passing null clears
            // mServiceSettings but leaves the previous URL on the payment service.
            mMagensaPaymentService.setServiceURL(mServiceSettings.getServiceURL());
        }
    }

    @Override
    public void setPrinterSettings(PrinterSettings printerSettings) {
        mPrinterSettings = printerSettings;
        // Drops the cached service so the next print or cash-drawer call builds one that matches
        // the new settings.
        mPrintingServce = null;
    }

    /**
     * Builds the full receipt request, including payment, EMV, location and signature data, and
     * reports through onReceiptSaved on the worker thread.
     */
    @Override
    public void saveReceipt(final MerchantSettings merchantSettings, final Transaction transaction) {
        mGetTransactionReceiptInputData = new MagensaPaymentService.GetTransactionReceiptInputData();
        mGetTransactionReceiptInputData.InitializeData();
        mGetTransactionReceiptOutputData = new MagensaPaymentService.GetTransactionReceiptOutputData();
        mGetTransactionReceiptOutputData.InitializeData();

        mGetTransactionReceiptInputData.mHostID = mServiceSettings.getHostID();
        mGetTransactionReceiptInputData.mHostPWD = mServiceSettings.getHostPassword();
        mGetTransactionReceiptInputData.mMerchantID = merchantSettings.getID();
        mGetTransactionReceiptInputData.mMerchantPW = merchantSettings.getPassword();
        mGetTransactionReceiptInputData.mTransactionID = transaction.getID();
        // Invoices are sent with type "I" and skip the signature. Other types start with an empty
        // signature string, so the field is set even when no signature was captured.
        if (transaction.isInvoice()) {
            mGetTransactionReceiptInputData.mTransactionType = "I";
        } else {
            mGetTransactionReceiptInputData.mTransactionType = transaction.getTypeString();
            mGetTransactionReceiptInputData.mSignatureAsBase64String = "";
        }
        // Card and EMV fields are filled only for a SALE that has payment info; every other case
        // keeps the defaults set by InitializeData.
        if (transaction.getType() == TransactionType.SALE) {
            PaymentInfo paymentInfo = transaction.getPaymentInfo();
            if (paymentInfo != null) {
                mGetTransactionReceiptInputData.mTID = paymentInfo.TID;

                mGetTransactionReceiptInputData.mCardType = paymentInfo.CardType;
                mGetTransactionReceiptInputData.mPaymentMethod = PaymentInfoHelper.getPaymentMethodString(paymentInfo.getPhysicalPaymentMethod());

                // EMV
                mGetTransactionReceiptInputData.mAID = paymentInfo.AID;
                mGetTransactionReceiptInputData.mIAD = paymentInfo.IAD;
                mGetTransactionReceiptInputData.mApplicationPreferredName = paymentInfo.ApplicationPreferredName;
                mGetTransactionReceiptInputData.mApplicationLabel = paymentInfo.ApplicationLabel;
                mGetTransactionReceiptInputData.mTVR = paymentInfo.TVR;
                mGetTransactionReceiptInputData.mARC = paymentInfo.ARC;
                mGetTransactionReceiptInputData.mTSI = paymentInfo.TSI;
                mGetTransactionReceiptInputData.mFallback = paymentInfo.isFallback();
            }
        }

        TransactionInfo transactionInfo = transaction.getTransactionInfo();
        if (transactionInfo != null) {
            mGetTransactionReceiptInputData.mLatitude = transactionInfo.LocationLatitude;
            mGetTransactionReceiptInputData.mLongitude = transactionInfo.LocationLongitude;
            // Process signature
            if (!transaction.isInvoice()) {
                byte[] sigbytes = transactionInfo.Signature;
                if (sigbytes != null) {
                    if (sigbytes.length > 0) {
                        Bitmap srcbitmap = BitmapFactory.decodeByteArray(sigbytes, 0, sigbytes.length);
                        // Scales to exactly 270 by 170 pixels whatever the source aspect ratio is;
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        Bitmap scaledbitmap = Bitmap.createScaledBitmap(srcbitmap, 270, 170, true);
                        ByteArrayOutputStream resultbitmap = new ByteArrayOutputStream();
                        scaledbitmap.compress(Bitmap.CompressFormat.PNG, 100, resultbitmap);
                        byte[] resultbytes = resultbitmap.toByteArray();
                        // Base64.DEFAULT inserts line breaks into the encoded text.
                        String signatureBase64String = Base64.encodeToString(resultbytes, Base64.DEFAULT);
                        mGetTransactionReceiptInputData.mSignatureAsBase64String = signatureBase64String;
                    }
                }
            }
        }

        // Print and SMS callbacks report whichever transaction was set last.
        mTransaction = transaction;
        // Final copies let the anonymous thread use the objects built for this call.
        final MagensaPaymentService.GetTransactionReceiptInputData inputData = mGetTransactionReceiptInputData;
        final MagensaPaymentService.GetTransactionReceiptOutputData outputData = mGetTransactionReceiptOutputData;

        Thread thread = new Thread() {
            @Override
            public void run(){
                String receiptURL = "";
                String receiptEmailCC = "";
                String receiptEmailBCC = "";
                String receiptEmailMessage = "";
                // synchronouse call: wait for the call to finish before proceeding
                String result = mMagensaPaymentService.GetTransactionReceipt(mServiceSettings.getHostID(),
                        mServiceSettings.getHostPassword(),
                        inputData,
                        outputData);
                // On a non-error result the four receipt fields come from the output data.
                // Otherwise they stay empty strings, and the adapter is still called, so it always
                // receives a callback.
                if (ResultError(result) == false) {
                    try {
                        receiptURL = outputData.mReceiptURL;
                        receiptEmailCC = outputData.mReceiptEmailCC;
                        receiptEmailBCC = outputData.mReceiptEmailBCC;
                        receiptEmailMessage = outputData.mReceiptEmailMessage;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (mReceiptAdapter != null) {
                    // Runs on the worker thread, not the UI thread, and reports the transaction
                    // passed to this call.
                    mReceiptAdapter.onReceiptSaved(transaction, receiptURL, receiptEmailCC, receiptEmailBCC, receiptEmailMessage);
                }
            }
        };

        thread.start();
    }

    /**
     * Same request header as saveReceipt but without payment, EMV, location or signature data; the
     * outcome goes to onReceiptReceived.
     */
    @Override
    public void getReceipt(final MerchantSettings merchantSettings, final Transaction transaction) {
        mGetTransactionReceiptInputData = new MagensaPaymentService.GetTransactionReceiptInputData();
        mGetTransactionReceiptInputData.InitializeData();
        mGetTransactionReceiptOutputData = new MagensaPaymentService.GetTransactionReceiptOutputData();
        mGetTransactionReceiptOutputData.InitializeData();

        mGetTransactionReceiptInputData.mHostID = mServiceSettings.getHostID();
        mGetTransactionReceiptInputData.mHostPWD = mServiceSettings.getHostPassword();
        mGetTransactionReceiptInputData.mMerchantID = merchantSettings.getID();
        mGetTransactionReceiptInputData.mMerchantPW = merchantSettings.getPassword();
        mGetTransactionReceiptInputData.mTransactionID = transaction.getID();
        if (transaction.isInvoice()) {
            mGetTransactionReceiptInputData.mTransactionType = "I";
        } else {
            mGetTransactionReceiptInputData.mTransactionType = transaction.getTypeString();
            mGetTransactionReceiptInputData.mSignatureAsBase64String = "";
        }
        mTransaction = transaction;
        final MagensaPaymentService.GetTransactionReceiptInputData inputData = mGetTransactionReceiptInputData;
        final MagensaPaymentService.GetTransactionReceiptOutputData outputData = mGetTransactionReceiptOutputData;

        Thread thread = new Thread() {
            @Override
            public void run(){
                String receiptURL = "";
                String receiptEmailCC = "";
                String receiptEmailBCC = "";
                String receiptEmailMessage = "";
                // synchronouse call: wait for the call to finish before proceeding
                String result = mMagensaPaymentService.GetTransactionReceipt(mServiceSettings.getHostID(),
                        mServiceSettings.getHostPassword(),
                        inputData,
                        outputData);
                if (ResultError(result) == false) {
                    try {
                        receiptURL = outputData.mReceiptURL;
                        receiptEmailCC = outputData.mReceiptEmailCC;
                        receiptEmailBCC = outputData.mReceiptEmailBCC;
                        receiptEmailMessage = outputData.mReceiptEmailMessage;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (mReceiptAdapter != null) {
                    mReceiptAdapter.onReceiptReceived(transaction, receiptURL, receiptEmailCC, receiptEmailBCC, receiptEmailMessage);
                }
            }
        };

        thread.start();
    }

    /**
     * Sends a message through the payment service's email call and reports onReceiptEmailSent from
     * a worker thread.
     */
    @Override
    public void sendEmail(final MerchantSettings merchantSettings, final Transaction transaction, String sendFrom, String sendTo, String sendCC, String sendBCC, String subject, String messageBody, String attachmentName, String attachmentData) {
        mSendEmailInputData = new MagensaPaymentService.SendEmailInputData();
        mSendEmailInputData.InitializeData();
        mSendEmailOutputData = new MagensaPaymentService.SendEmailOutputData();
        mSendEmailOutputData.InitializeData();

        mSendEmailInputData.mHostID = mServiceSettings.getHostID();
        mSendEmailInputData.mHostPW = mServiceSettings.getHostPassword();
        mSendEmailInputData.mMerchantID = merchantSettings.getID();
        mSendEmailInputData.mMerchantPW = merchantSettings.getPassword();
        mSendEmailInputData.mSendFrom = sendFrom;
        mSendEmailInputData.mSendTo = sendTo;
        mSendEmailInputData.mSendCC = sendCC;
        mSendEmailInputData.mSendBCC = sendBCC;
        mSendEmailInputData.mSubject = subject;
        mSendEmailInputData.mMessageBody = messageBody;
        mSendEmailInputData.mAttachmentName = attachmentName;
        mSendEmailInputData.mAttachmentData = attachmentData;

        mTransaction = transaction;
        final MagensaPaymentService.SendEmailInputData inputData = mSendEmailInputData;
        final MagensaPaymentService.SendEmailOutputData outputData = mSendEmailOutputData;

        Thread thread = new Thread() {
            @Override
            public void run(){
                boolean sent = false;
                // synchronouse call: wait for the call to finish before proceeding
                String result = mMagensaPaymentService.SendEmail(inputData,
                        outputData);
                if (ResultError(result) == false) {
                    try {
                        // Only status code 1000 counts as sent, e.g. "1000" gives true and "1001"
                        // gives false; a null or non-numeric code makes parseInt throw, which is
                        // caught, so sent stays false.
                        int statusCode = Integer.parseInt(outputData.mStatusCode);
                        if (statusCode == 1000) {
                            sent = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (mReceiptAdapter != null) {
                    mReceiptAdapter.onReceiptEmailSent(transaction, sent);
                }
            }
        };

        thread.start();
    }

    /**
     * Same flow as sendEmail but with the SendEmail10 request types and service call; it also
     * reports through onReceiptEmailSent.
     */
    public void sendEmail10(final MerchantSettings merchantSettings, final Transaction transaction, String sendFrom, String sendTo, String sendCC, String sendBCC, String subject, String messageBody, String attachmentName, String attachmentData) {
        mSendEmail10InputData = new MagensaPaymentService.SendEmail10InputData();
        mSendEmail10InputData.InitializeData();
        mSendEmail10OutputData = new MagensaPaymentService.SendEmail10OutputData();
        mSendEmail10OutputData.InitializeData();

        mSendEmail10InputData.mHostID = mServiceSettings.getHostID();
        mSendEmail10InputData.mHostPW = mServiceSettings.getHostPassword();
        mSendEmail10InputData.mMerchantID = merchantSettings.getID();
        mSendEmail10InputData.mMerchantPW = merchantSettings.getPassword();
        mSendEmail10InputData.mSendFrom = sendFrom;
        mSendEmail10InputData.mSendTo = sendTo;
        mSendEmail10InputData.mSendCC = sendCC;
        mSendEmail10InputData.mSendBCC = sendBCC;
        mSendEmail10InputData.mSubject = subject;
        mSendEmail10InputData.mMessageBody = messageBody;
        mSendEmail10InputData.mAttachmentName = attachmentName;
        mSendEmail10InputData.mAttachmentData = attachmentData;

        mTransaction = transaction;
        final MagensaPaymentService.SendEmail10InputData inputData = mSendEmail10InputData;
        final MagensaPaymentService.SendEmail10OutputData outputData = mSendEmail10OutputData;

        Thread thread = new Thread() {
            @Override
            public void run(){
                boolean sent = false;
                // synchronouse call: wait for the call to finish before proceeding
                String result = mMagensaPaymentService.SendEmail10(inputData,
                        outputData);
                if (ResultError(result) == false) {
                    try {
                        int statusCode = Integer.parseInt(outputData.mStatusCode);
                        if (statusCode == 1000) {
                            sent = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (mReceiptAdapter != null) {
                    mReceiptAdapter.onReceiptEmailSent(transaction, sent);
                }
            }
        };

        thread.start();
    }

    /**
     * Runs on the caller's thread. A null or empty phone skips sending and reports false.
     */
    @Override
    public void sendSMS(String phone, String message) {
        boolean sent = false;
        if (phone != null && !phone.isEmpty()) {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                int messageLength = 0;
                if (message != null) {
                    messageLength = message.length();
                }
                Log.i("sendSMS", "Message Length=" + messageLength);
                // Text longer than 160 characters is split by divideMessage and sent as several
                // parts, e.g. a 200-character message goes out as a multipart send.
                if (messageLength > 160) {
                    ArrayList<String> parts = smsManager.divideMessage(message);
                    smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
                } else {
                    smsManager.sendTextMessage(phone, null, message, null, null);
                }
                // True means SmsManager accepted the call without throwing; no sent or delivery
                // intents are given, so delivery is not confirmed.
                sent = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (mReceiptAdapter != null) {
            mReceiptAdapter.onReceiptSMSSent(mTransaction, sent);
        }
    }

    /**
     * Builds the service on first use after the settings change; a printer type other than DEFAULT
     * or STAR_PRINTER, or no settings, yields null.
     */
    protected IPrintingService getPrintingService() {
        if (mPrintingServce == null) {
            if (mPrinterSettings == null)
                return null;
            PrinterType printerType = mPrinterSettings.getPrinterType();
            if (printerType == PrinterType.DEFAULT) {
                mPrintingServce = new DefaultPrintingService(mContext);
            } else if (printerType == PrinterType.STAR_PRINTER) {
                mPrintingServce = new StarPrinterService(mContext,
                        mPrinterSettings.getAddress(),
                        mPrinterSettings.getmPortName()
                );
            }
        }
        return mPrintingServce;
    }

    @Override
    public void printReceipt(String receiptURL, String footer) {
        IPrintingService printingService = getPrintingService();
        if (printingService != null) {
            // Set before each print so the completion callbacks reach this manager.
            printingService.setAdapter(this);
            printingService.print(receiptURL, footer);
        }
    }

    @Override
    public boolean openCashDrawer() {
        IPrintingService printingService = getPrintingService();
        if (printingService != null) {
            return printingService.openCashDrawer();
        }
        // No printing service means the drawer is reported as not opened.
        return false;
    }

    /**
     * Reports the transaction of the most recent request, which may differ from the one the print
     * was started for.
     */
    @Override
    public void onPrinted(boolean successful) {
        if (mReceiptAdapter != null) {
            mReceiptAdapter.onReceiptPrinted(mTransaction, successful);
        }
    }

    @Override
    public void onPrintStatus(PrinterStatus status) {
        if (mReceiptAdapter != null) {
            mReceiptAdapter.onReceiptStatus(mTransaction, status);
        }
    }
}
