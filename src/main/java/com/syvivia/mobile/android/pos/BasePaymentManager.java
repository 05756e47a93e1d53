/*
 * Coordinates one payment at a time between a card reader (IDeviceManager), a payment processor
 * (IPaymentProcessor) and the app's PaymentAdapter listener. Card data from the reader arrives as
 * swipe data, chip EMV messages, or encrypted manual entry, while barcode and vendor-code data are
 * passed in directly. Each is turned into a PaymentInfo on the current Transaction and handed to
 * the processor for authentication. Processor callbacks are then mapped to transaction results and
 * status events for the adapter. All paths share mTransaction plus flags tracking pending chip
 * processing, a pending reader stop, an MSR-swipe cancel and a transaction error. The constructor
 * leaves the device manager and processor null, so both must be set before calls that forward to
 * them.
 */
package com.syvivia.mobile.android.pos;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syvivia.mobile.android.common.PPSCRADeviceSettings;
import com.syvivia.mobile.android.common.SCRADeviceSettings;
import com.syvivia.mobile.android.common.TLVParser;
import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.mtlib.MTParser;
import com.syvivia.mobile.android.ppscra.CardDataInfo;

/**
 * Implements the app-facing manager interface and the device and processor callback interfaces, so
 * outbound requests and inbound events meet in one object and share its fields.
 */
public class BasePaymentManager implements IPaymentManager, PaymentDeviceAdapter, PaymentProcessorAdapter {

    protected Context mContext;
    protected PaymentAdapter mPaymentAdapter;
    protected IDeviceManager mDeviceManager;
    protected IPaymentProcessor mPaymentProcessor;
    protected MerchantInfo mMerchantInfo;
    /**
     * The transaction currently being worked on; most callbacks read or write its PaymentInfo and
     * results directly, so one must be set before device or processor events arrive.
     */
    protected Transaction mTransaction;
    /**
     * Last status passed to setPaymentProcessingStatus; null until the first one.
     */
    protected PaymentProcessingStatus mPaymentProcessingStatus;
    /**
     * Set when a swiped card takes the chip path in processSCRAData; processPayment authenticates
     * the stored swipe data once, then clears it.
     */
    protected boolean mPendingPaymentProcessing;
    /**
     * Set in processTransactionStatus when the reader reports the card read or invalid;
     * processTransactionResult consumes it to stop the reader once.
     */
    protected boolean mPendingStopPayment;
    /**
     * Set on an MSR-swipe cancel status; makes processTransactionResult drop a later success code.
     */
    protected boolean mCancelledByMSRSwipe;
    /**
     * Set on an invalid-card status and likewise blocks a later success code; processTransaction,
     * retryPayment, processPayment and cancelTransaction clear it.
     */
    protected boolean mTransactionError;

    /**
     * Replaced on each user-selection request and bound to the Looper of the thread that made that
     * call.
     */
    protected Handler m_delayRunnableHandler;
    /**
     * Only 0 and 1 are handled; any other value builds no response, so setAcquirerResponse
     * receives null.
     */
    protected int mEmvMessageFormat = 0; // selects the acquirer response layout built in processARQC

    /***** Constructor *****/
    public BasePaymentManager(Context context, PaymentAdapter paymentAdapter) {
        // Device manager and processor stay null until setDeviceManager and setPaymentProcessor
        // are called.
        mContext = context;
        mPaymentAdapter = paymentAdapter;

        mDeviceManager = null;
        mPaymentProcessor = null;

        mMerchantInfo = null;
        mTransaction = null;
        mPendingPaymentProcessing = false;
        mPendingStopPayment = false;
        mCancelledByMSRSwipe = false;
        mTransactionError = false;
    }

    /***** PaymentManager methods *****/
    public void setPaymentAdapter(PaymentAdapter paymentAdapter) {
        mPaymentAdapter = paymentAdapter;
    }

    public void setDeviceManager(IDeviceManager deviceManager) {
        mDeviceManager = deviceManager;
    }

    public void setPaymentProcessor(IPaymentProcessor paymentProcessor) {
        mPaymentProcessor = paymentProcessor;
    }

    public Transaction getTransaction() {
        return mTransaction;
    }

    /**
     * Returns null when no transaction is set; otherwise returns the transaction's PaymentInfo,
     * which may itself be null.
     */
    public PaymentInfo getPaymentInfo() {
        PaymentInfo paymentInfo = null;

        if (mTransaction != null) {
            paymentInfo = mTransaction.getPaymentInfo();
        }

        return paymentInfo;
    }

    public PaymentProcessingStatus getPaymentProcessingStatus() {
        return mPaymentProcessingStatus;
    }

    /**
     * Stores the status before notifying, so getPaymentProcessingStatus already returns it inside
     * the adapter callback, and also when no adapter is set.
     */
    private void setPaymentProcessingStatus(PaymentProcessingStatus paymentProcessingStatus) {

        mPaymentProcessingStatus = paymentProcessingStatus;
        if(mPaymentAdapter != null)
            mPaymentAdapter.onPaymentProcessingStatus(mTransaction, mPaymentProcessingStatus);
    }

    public void setSCRADeviceSettings(SCRADeviceSettings scraDeviceInfo) {
        mDeviceManager.setSCRADeviceSettings(scraDeviceInfo);
    }

    public void setPPSCRADeviceSettings(PPSCRADeviceSettings scraDeviceInfo) {
        mDeviceManager.setPPSCRADeviceSettings(scraDeviceInfo);
    }

    public void setServiceSettings(ServiceSettings serviceSettings) {
        mPaymentProcessor.setServiceSettings(serviceSettings);
    }

    /**
     * Wraps the settings in a new MerchantInfo each time, replacing any earlier one;
     * validateMerchant sends whatever is held here, null if never set.
     */
    public void setMerchantSettings(MerchantSettings merchantSettings) {

        mMerchantInfo = new MerchantInfo(merchantSettings);
    }

    public void validateMerchant() {

        mPaymentProcessor.validateMerchant(mMerchantInfo);
    }

    public MerchantInfo getMerchantInfo() {

        return mMerchantInfo;
    }

    public void requestPaymentDeviceInfo() {
        mDeviceManager.requestDeviceInfo();
    }

    /**
     * Resets the per-transaction flags so chip, cancel or error state from an earlier sale cannot
     * suppress this one. It then marks the result NONE, reports CONNECTING and asks the reader for
     * the total. Card data returns later through the device callbacks.
     */
    public void processTransaction(Transaction transaction) {

        mPendingPaymentProcessing = false;
        mCancelledByMSRSwipe = false;
        mTransactionError = false;
        mTransaction = transaction;
        mTransaction.setPaymentResult(PaymentResult.NONE);
        sendPaymentDeviceStatus(PaymentDeviceStatus.CONNECTING);
        mDeviceManager.startPayment(transaction.getTotalAmount(), false);
    }

    /**
     * Keeps the current transaction and its payment info. Only the error flag is cleared, so a
     * later chip success code is accepted again; without a transaction nothing else happens.
     */
    public void retryPayment() {

        mTransactionError = false;
        if (mTransaction != null) {
            mDeviceManager.retryPayment(mTransaction.getTotalAmount());
        }
    }

    /**
     * Second step of the chip-capable swipe path. processSCRAData leaves the swipe data on the
     * transaction, sets the pending flag and reports CHIP_AVAILABLE; this call then authenticates
     * that data. Without the flag the call does nothing, so repeating it cannot authenticate
     * twice.
     */
    public void processPayment() {

        if (mPendingPaymentProcessing) {
            mPendingPaymentProcessing = false;
            mCancelledByMSRSwipe = false;
            mTransactionError = false;
            authenticatePaymentInfo(getPaymentInfo());
        }
    }

    /**
     * With entry data, builds a MANUAL PaymentInfo and starts the reader. Once it reports
     * CONNECTED, onDeviceStatus drives encryption of the account number and CVV2 before
     * authentication. With no entry data, an empty MANUAL PaymentInfo is stored and the reader is
     * started with the second flag true. A null transaction is ignored.
     */
    public void processManualEntry(Transaction transaction, ManualEntryInfo manualEntryInfo) {

        if (transaction != null) {
            mTransaction = transaction;
            mTransaction.setPaymentResult(PaymentResult.NONE);
            sendPaymentDeviceStatus(PaymentDeviceStatus.CONNECTING);
            if (manualEntryInfo != null) {
                PaymentInfo paymentInfo = new PaymentInfo();
                paymentInfo.PaymentMethod = PaymentMethod.MANUAL;

                paymentInfo.AccountHolderName = PaymentInfoHelper.getCardHolderName(
                        manualEntryInfo.AccountFirstName, "", manualEntryInfo.AccountLastName);

                // Keeps only digits and dots, so spaces or dashes typed between digit groups are
                // removed.
                paymentInfo.AccountNumber = manualEntryInfo.AccountNumber.replaceAll("[^0-9.]", "");

                // Separators are stripped, so an entry typed as MM/YY becomes four characters and
                // is stored as MMYY; any other resulting length leaves MMYY unset.
                String expirationDate = manualEntryInfo.ExpirationDate.replaceAll("[^0-9.]", "");
                if (expirationDate.length() == 4) {
                    paymentInfo.MMYY = expirationDate;
                }
                paymentInfo.CVV2 = manualEntryInfo.CVV2.replaceAll("[^0-9.]", "");
                mTransaction.setPaymentInfo(paymentInfo);
                mDeviceManager.startPayment(mTransaction.getTotalAmount(), false);
            } else {
                PaymentInfo paymentInfo = new PaymentInfo();
                paymentInfo.PaymentMethod = PaymentMethod.MANUAL;
                mTransaction.setPaymentInfo(paymentInfo);
                mDeviceManager.startPayment(mTransaction.getTotalAmount(), true);
            }
        }
    }

    /**
     * The transaction is set first because processBarcodeData writes its PaymentInfo to
     * mTransaction; null or empty barcode data leaves the transaction set but sends no events.
     */
    public void processBarcodePayment(final Transaction transaction, final String barcodeData) {


                mTransaction = transaction;

                processBarcodeData(barcodeData);

    }

    /**
     * The transaction must be set first because processQwickCodes reads its contact info.
     */
    public void processQwickCodesPayment(Transaction transaction, String vendorData, String firstName, String lastName) {

        mTransaction = transaction;
        processQwickCodes(vendorData, firstName, lastName);
    }

    /**
     * Clears all four flags, stops the reader and marks any current transaction CANCELLED; the
     * transaction itself stays held in mTransaction.
     */
    public void cancelTransaction() {

        mPendingPaymentProcessing = false;
        mPendingStopPayment = false;
        mCancelledByMSRSwipe = false;
        mTransactionError = false;

        mDeviceManager.stopPayment();

        if (mTransaction != null) {
            mTransaction.setPaymentResult(PaymentResult.CANCELLED);
        }
    }

    /**
     * Replaces the held transaction with the one given and hands it to the processor; the outcome
     * returns through onProcessingStatus as PAYMENT_SUCCESS, PAYMENT_FAILURE or NETWORK_FAILURE.
     */
    public void confirmPayment(Transaction transaction) {
        mTransaction = transaction;
        mPaymentProcessor.processPayment(transaction);
    }

    /**
     * The outcome returns through onProcessingStatus, where VOID_SUCCESS sets APPROVED and
     * VOID_FAILURE sets DECLINED on this transaction.
     */
    public void processVoid(Transaction transaction) {
        mTransaction = transaction;
        mPaymentProcessor.processVoid(transaction);
    }

    /**
     * The outcome returns through onProcessingStatus, where REFUND_SUCCESS sets APPROVED and
     * REFUND_FAILURE sets DECLINED.
     */
    public void processRefund(Transaction transaction, double amount) {
        mTransaction = transaction;
        mPaymentProcessor.processRefund(transaction, amount);
    }

    public void requestPaymentToken() {

        mPaymentProcessor.requestPaymentToken();
    }

    public void generateInvoice(final Transaction transaction) {
        mPaymentProcessor.generateInvoice(transaction);
    }

    public void createInvoiceToken(final Transaction transaction, final boolean promptForTip) {
        mPaymentProcessor.createInvoiceToken(transaction, promptForTip);
    }
    /***** Status notifications *****/
    public void sendPaymentDeviceStatus(PaymentDeviceStatus deviceStatus) {
        // Each status goes to the adapter with the current transaction, which is null before the
        // first payment call sets one.
        if(mPaymentAdapter != null)
            mPaymentAdapter.onPaymentDeviceStatus(mTransaction, deviceStatus);
    }

    public void sendPaymentInfoStatus(PaymentInfoStatus paymentInfoStatus) {
        if(mPaymentAdapter != null)
            mPaymentAdapter.onPaymentInfoStatus(mTransaction, paymentInfoStatus);
    }

    protected void checkEncryptionRestriction() {

        mDeviceManager.checkEncryptionRestriction();
    }

    /**
     * Builds the plaintext "account,CVV2", copies it into a fixed 24-byte zero-filled buffer and
     * sends it to the reader for encryption; the result returns through OnDataEncrypted. The count
     * of added zero bytes is stored in EncryptedDataPadding. Example: a 16-digit account, a comma
     * and a 3-digit CVV2 give 20 bytes, so 4 padding bytes are added and "4" is stored.
     */
    protected void encryptManualTransaction() {

        PaymentInfo paymentInfo = getPaymentInfo();
        if (paymentInfo != null) {
            String temp = paymentInfo.AccountNumber + "," + paymentInfo.CVV2;
            byte[] data = temp.getBytes();
            temp = MTParser.getHexString(data);
            data = MTParser.getByteArrayFromHexString(temp);

            byte[] paddedData = new byte[24];
            System.arraycopy(data, 0, paddedData, 0, data.length);
            // When the text fills all 24 bytes, paddingSize is 0, the loop is skipped and "0" is
            // stored.
            int paddingSize = paddedData.length - data.length;
            if (paddingSize > 0) {
                for (int i = data.length; i < paddedData.length; ++i) {
                    paddedData[i] = 0;
                }
            }

            paymentInfo.EncryptedDataPadding = String.valueOf(paddingSize);

            mDeviceManager.encryptData(paddedData);
        }
    }


    /***** PaymentDeviceAdapter methods *****/
    public void onDeviceInfo(String deviceInfo) {
        // Passes reader identity text straight to the adapter without changing any state.
        if(mPaymentAdapter != null)
            mPaymentAdapter.OnPaymentDeviceInfo(deviceInfo);

    }

    /**
     * Forwards the status first. For a manual entry with an account number, a CONNECTED status
     * starts the encryption chain one second later: checkEncryptionRestriction,
     * OnEncryptRestriction, encryptManualTransaction, then OnDataEncrypted. Swipe and chip
     * payments take no action here.
     */
    public void onDeviceStatus(PaymentDeviceStatus deviceStatus) {
        sendPaymentDeviceStatus(deviceStatus);

        if (deviceStatus == PaymentDeviceStatus.CONNECTED) {
            PaymentInfo paymentInfo = getPaymentInfo();
            if (paymentInfo != null) {
                if (paymentInfo.PaymentMethod == PaymentMethod.MANUAL && paymentInfo.AccountNumber.length() > 0) {

                    // new Handler() binds to the calling thread's Looper, so this callback must
                    // arrive on a thread that has one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkEncryptionRestriction();
                        }
                    }, 1000);

                }
            }
        }
    }

    public void onDataStatus(PaymentInfoStatus paymentInfoStatus) {

        sendPaymentInfoStatus(paymentInfoStatus);
    }

    public void onSCRAData(IMTCardData scraCardData) {

        processSCRAData(scraCardData);
    }

    public void onPPSCRAData(CardDataInfo ppscraCardData) {

        processPPSCRAData(ppscraCardData);
    }

    /**
     * Display requests from the reader are accepted and ignored.
     */
    public void OnDisplayMessageRequest(byte[] data) {
    }

    /**
     * Reader EMV events are routed to public process methods, so subclasses can override
     * processing while these entry points stay the same.
     */
    public void OnTransactionStatus(byte[] data) {

        processTransactionStatus(data);
    }

    public void OnUserSelectionRequest(byte[] data) {

        processUserSelectionRequest(data);
    }

    public void onARQCReceived(byte[] data) {
        processARQC(data);
    }

    public void OnTransactionResult(byte[] data) {

        processTransactionResult(data);
    }

    /**
     * false means encryption is allowed, and the manual data is encrypted half a second later.
     * true ends the manual flow and only notifies the adapter through OnEncryptionRestricted.
     */
    public void OnEncryptRestriction(boolean result) {

        if (result == false) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    encryptManualTransaction();
                }
            }, 500);
        } else {
            if(mPaymentAdapter != null)
                mPaymentAdapter.OnEncryptionRestricted();
        }
    }

    /**
     * The three hex-encoded buffers are stored only on MANUAL payment info. Reporting AVAILABLE,
     * stopping the reader and authenticating still happen for whatever payment info the
     * transaction holds.
     */
    public void OnDataEncrypted(byte[] data_1, byte[] data_2, byte[] encryptedData) {
        if (mTransaction != null) {

            PaymentInfo paymentInfo = mTransaction.getPaymentInfo();
            if (paymentInfo != null) {
                if (paymentInfo.PaymentMethod == PaymentMethod.MANUAL) {
                    paymentInfo.EncryptedData = TLVParser.getHexString(encryptedData);
                    paymentInfo.DeviceData1 = TLVParser.getHexString(data_1);
                    paymentInfo.DeviceData2 = TLVParser.getHexString(data_2);
                }
            }

            if(mPaymentAdapter != null)
                mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.AVAILABLE);

            mDeviceManager.stopPayment();

            authenticatePaymentInfo(paymentInfo);
        }
    }

    /***** Payment data processing *****/
    protected boolean validateTrack1Track2DecodeStatus(String trackDecodeStatus) {
        // Valid only when the first four characters are "0000"; an empty or shorter string is
        // invalid. Example: "0000" and "00001" pass, "0100" fails. processSCRAData does not use
        // this check; it uses validateTrackDecodeStatus.
        boolean result = false;

        if (!trackDecodeStatus.isEmpty()) {
            if (trackDecodeStatus.length() >= 4) {
                result = (trackDecodeStatus.substring(0, 4).equalsIgnoreCase("0000"));
            }
        }

        return result;
    }

    /**
     * Checks only the characters at positions 2 and 3. So "0100" passes here but fails the
     * four-character check; strings shorter than four characters fail.
     */
    public boolean validateTrack2DecodeStatus(String trackDecodeStatus) {
        boolean result = false;

        if (!trackDecodeStatus.isEmpty()) {
            if (trackDecodeStatus.length() >= 4) {
                result = (trackDecodeStatus.substring(2, 4).equalsIgnoreCase("00"));
            }
        }

        return result;
    }

    /**
     * The rule processSCRAData applies; a subclass can override it to choose another check.
     */
    public boolean validateTrackDecodeStatus(String trackDecodeStatus) {

        return validateTrack2DecodeStatus(trackDecodeStatus);
    }

    /**
     * Handles a swipe from the SCRA reader. Valid data goes into a new MSR PaymentInfo, unless the
     * stored one is MANUAL, which is filled in place. An empty MagnePrint ends with ERROR before
     * anything is stored. A three-character service code starting with '2' parks the data for
     * processPayment and reports CHIP_AVAILABLE; any other code authenticates at once.
     */
    public void processSCRAData(IMTCardData scraCardData) {
        boolean trackDecodeStatusValid = false;
        if (scraCardData != null) {
            trackDecodeStatusValid = validateTrackDecodeStatus(scraCardData.getTrackDecodeStatus());
        }

        if (trackDecodeStatusValid == true) {
            boolean useChip = false;

            PaymentInfo paymentInfo = getPaymentInfo();
            if (paymentInfo != null) {
                if (paymentInfo.PaymentMethod != PaymentMethod.MANUAL) {
                    paymentInfo = new PaymentInfo();
                    paymentInfo.PaymentMethod = PaymentMethod.MSR;
                }
            } else {
                paymentInfo = new PaymentInfo();
                paymentInfo.PaymentMethod = PaymentMethod.MSR;
            }

            String magnePrint = scraCardData.getMagnePrint();
            String magnePrintStatus = scraCardData.getMagnePrintStatus();

            // Checked after the decode status, so a read without MagnePrint is reported as an
            // error rather than sent for authentication.
            if(magnePrint.isEmpty()) {
                if(mPaymentAdapter != null)
                    mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.ERROR);
                return;
            }
            String accountNumber = scraCardData.getCardPAN();
            paymentInfo.AccountNumber = accountNumber;
            String accountName = scraCardData.getCardName();
            paymentInfo.AccountHolderName = accountName.trim();
            paymentInfo.EncryptedData1 = scraCardData.getTrack1();
            paymentInfo.EncryptedData2 = scraCardData.getTrack2();
            paymentInfo.EncryptedData3 = scraCardData.getTrack3();
            paymentInfo.VendorSpecificData1 = magnePrint;
            paymentInfo.VendorSpecificData2 = magnePrintStatus;
            paymentInfo.DeviceData1 = scraCardData.getDeviceSerial();
            paymentInfo.DeviceData2 = scraCardData.getKSN();

            mTransaction.setPaymentInfo(paymentInfo);

            if(mPaymentAdapter != null)
                mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.AVAILABLE);

            // The data is stored and the reader stopped before the service-code decision, so both
            // branches leave the swipe on the transaction with the reader stopped.
            mDeviceManager.stopPayment();
            String serviceCode = scraCardData.getCardServiceCode();
            // A service code that is not exactly three characters never takes the chip path and is
            // authenticated as plain swipe data.
            if (serviceCode.length() == 3) {
                if (serviceCode.charAt(0) == '2') {
                    useChip = true;
                    mPendingPaymentProcessing = true;
                    if(mPaymentAdapter != null)
                        mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.CHIP_AVAILABLE);
                }
            }

            if (useChip == false) {
                authenticatePaymentInfo(paymentInfo);
            }
        } else {
            if(mPaymentAdapter != null)
            mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.ERROR);
        }
    }

    /**
     * Unlike processSCRAData, any existing payment info is reused and overwritten whatever its
     * method; a new MSR entry is made only when none exists. Both track decode statuses must be
     * zero. The PAN is masked from the clear tracks and the byte fields are stored as hex strings.
     * There is no chip branch: the data is always authenticated right after the reader is stopped.
     */
    public void processPPSCRAData(CardDataInfo ppscraCardData) {

        boolean trackDecodeStatusValid = false;
        if (ppscraCardData != null) {
            if ((ppscraCardData.getTrack1DecodeStatus() == 0) && (ppscraCardData.getTrack2DecodeStatus() == 0)) {
                trackDecodeStatusValid = true;
            }
        }

        if (trackDecodeStatusValid == true) {
            PaymentInfo paymentInfo = getPaymentInfo();
            if (paymentInfo == null) {
                paymentInfo = new PaymentInfo();
                paymentInfo.PaymentMethod = PaymentMethod.MSR;
            }

            String accountNumber = PaymentInfoHelper.getMaskedPAN(ppscraCardData.Track1, ppscraCardData.Track2);
            paymentInfo.AccountNumber = accountNumber;
            String accountName = ppscraCardData.getName();
            paymentInfo.AccountHolderName = accountName.trim();
            paymentInfo.EncryptedData1 = TLVParser.getHexString(ppscraCardData.EncryptedTrack1);
            paymentInfo.EncryptedData2 = TLVParser.getHexString(ppscraCardData.EncryptedTrack2);
            paymentInfo.EncryptedData3 = TLVParser.getHexString(ppscraCardData.EncryptedTrack3);
            paymentInfo.VendorSpecificData1 = TLVParser.getHexString(ppscraCardData.MagnePrint);
            paymentInfo.VendorSpecificData2 = TLVParser.getHexString(ppscraCardData.MagnePrintStatus);
            paymentInfo.DeviceData1 = TLVParser.getHexString(ppscraCardData.PINPADSerialNumber);
            paymentInfo.DeviceData2 = TLVParser.getHexString(ppscraCardData.KSN);

            mTransaction.setPaymentInfo(paymentInfo);

            if(mPaymentAdapter != null)
            mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.AVAILABLE);

            mDeviceManager.stopPayment();

            authenticatePaymentInfo(paymentInfo);
        } else {
            if(mPaymentAdapter != null)
            mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.ERROR);
        }
    }

    /**
     * Parses pipe-separated barcode data into a new BARCODE PaymentInfo and authenticates it. Null
     * or empty input does nothing. With fewer than 17 fields every value stays empty, yet that
     * empty info is still stored, reported AVAILABLE and authenticated.
     */
    public void processBarcodeData(String barcodeData) {
        if (barcodeData != null) {
            if (barcodeData.isEmpty() == false) {
                // split takes a regular expression, so the pipe is escaped. split also drops
                // trailing empty fields, so data ending in empty fields can fall below the 17
                // required.
                String[] fields = barcodeData.split("\\|");
                int fieldLength = fields.length;

                String Track1 = "";
                String Track2 = "";
                String EncryptedData1 = "";
                String EncryptedData2 = "";
                String EncryptedData3 = "";
                String VendorSpecificData1 = "";
                String VendorSpecificData2 = "";
                String DeviceData1 = "";
                String DeviceData2 = "";

                // Field positions: 0 is track 1 and 16 is track 2; 2 to 4 are the encrypted
                // tracks; 6 and 5 fill the two vendor fields in that order; 7 and 9 are the device
                // fields. Fields 1, 8 and 10 to 15 are not read.
                if (fieldLength >= 17) {
                    Track1 = fields[0];
                    Track2 = fields[16];
                    EncryptedData1 = fields[2];
                    EncryptedData2 = fields[3];
                    EncryptedData3 = fields[4];
                    VendorSpecificData1 = fields[6];
                    VendorSpecificData2 = fields[5];
                    DeviceData1 = fields[7];
                    DeviceData2 = fields[9];
                }

                String accountName = PaymentInfoHelper.getNameFromMaskedTrack1(Track1);

                PaymentInfo paymentInfo = new PaymentInfo();
                paymentInfo.PaymentMethod = PaymentMethod.BARCODE;
                paymentInfo.AccountNumber = PaymentInfoHelper.getMaskedPAN(Track1, Track2);
                paymentInfo.AccountHolderName = accountName.trim();
                paymentInfo.EncryptedData1 = EncryptedData1;
                paymentInfo.EncryptedData2 = EncryptedData2;
                paymentInfo.EncryptedData3 = EncryptedData3;
                paymentInfo.VendorSpecificData1 = VendorSpecificData1;
                paymentInfo.VendorSpecificData2 = VendorSpecificData2;
                paymentInfo.DeviceData1 = DeviceData1;
                paymentInfo.DeviceData2 = DeviceData2;

                mTransaction.setPaymentInfo(paymentInfo);

                if(mPaymentAdapter != null)
                mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.AVAILABLE);

                authenticatePaymentInfo(paymentInfo);

            }
        }
    }

    /**
     * The vendor string goes into VendorSpecificData2 with an empty account number. The names are
     * written to the transaction's contact info, and used for the holder name, only when contact
     * info exists. Otherwise AccountHolderName keeps the value PaymentInfo's constructor gives it.
     */
    public void processQwickCodes(String barcodeData, String firstName, String lastName) {

        PaymentInfo paymentInfo = new PaymentInfo();
        paymentInfo.PaymentMethod = PaymentMethod.QWICK_CODES;

        ContactInfo contactInfo = mTransaction.getContactInfo();
        if (contactInfo != null) {
            contactInfo.FirstName = firstName;
            contactInfo.LastName = lastName;
            paymentInfo.AccountHolderName = PaymentInfoHelper.getCardHolderName(firstName, "", lastName);
        }
        paymentInfo.AccountNumber = "";
        paymentInfo.VendorSpecificData2 = barcodeData;

        mTransaction.setPaymentInfo(paymentInfo);

        if(mPaymentAdapter != null)
        mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.AVAILABLE);

        authenticatePaymentInfo(paymentInfo);

    }

    /**
     * Replies to the reader one second later with selection 0 and error code 0 every time; the
     * request bytes are not read beyond the null check.
     */
    public void processUserSelectionRequest(final byte[] data) {
        if (data != null) {
            m_delayRunnableHandler = new Handler();
            Runnable selectionRunnable = new Runnable() {
                public void run() {

                    int selectionResult = 0;
                    byte errorcode = 0;

                    mDeviceManager.setUserSelectionResult((byte) selectionResult, errorcode);
                }
            };
            m_delayRunnableHandler.postDelayed(selectionRunnable, 1000);
        }
    }

    /**
     * The EMV bytes fill a new CHIP PaymentInfo. Its device string fields are turned back into
     * bytes and packed into the acquirer response sent to the reader, always built as approved.
     * Format 0 sends DeviceData1 under DFDF25; format 1 also sends DeviceData2 under DFDF54 and
     * DeviceDataEncryptionType2 under DFDF55.
     */
    public void processARQC(final byte[] data) {
        if (data != null) {
            PaymentInfo paymentInfo = new PaymentInfo();
            paymentInfo.PaymentMethod = PaymentMethod.CHIP;
            paymentInfo.setEMVData(data);
            mTransaction.setPaymentInfo(paymentInfo);

            // getBytes uses the platform default charset, which is UTF-8 on Android, so these are
            // the text bytes of the stored strings.
            byte[] deviceData2 = paymentInfo.DeviceData2.getBytes();
            byte[] deviceDataEncryptionType2 = paymentInfo.DeviceDataEncryptionType2.getBytes();
            byte[] deviceData1 = paymentInfo.DeviceData1.getBytes();

            byte[] ats = null;
            if (mEmvMessageFormat == 0) {
                ats = buildAcquirerResponse(deviceData1, true);
            } else if (mEmvMessageFormat == 1) {
                ats = buildAcquirerResponse2(deviceData2, deviceDataEncryptionType2, deviceData1, true);
            }

            String aqc = MTParser.getHexString(data);
            String decryptedInitializationVector = MTParser.getHexString(deviceData2);
            String decryptionKeySerialNumber = MTParser.getHexString(deviceDataEncryptionType2);
            String arqcAndPAN = MTParser.getHexString(deviceData1);

            mDeviceManager.setAcquirerResponse(ats);
        }
    }

    /**
     * data[0] is read only when at least two bytes arrive, and data[2] only when at least three
     * do; a single message can trigger both a first-byte and a third-byte action.
     */
    public void processTransactionStatus(final byte[] data) {
        if (data != null) {
            if (data.length > 1) {
                if (data[0] == 0x01) {
                    if(mPaymentAdapter != null)
                    {
                        mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.AVAILABLE);
                        // The flag and the AUTHENTICATING status are set only inside the adapter
                        // check, so without an adapter this status byte changes nothing.
                        mPendingStopPayment = true;
                        setPaymentProcessingStatus(PaymentProcessingStatus.AUTHENTICATING);
                    }
                } else if (data[0] == 0x1C || data[0] == 0x2C) {
                    // Contactless complete
                    if(mPaymentAdapter != null)
                    {
                    mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.CONTACTLESS_COMPLETE);
                    }
                }
            }

            if (data.length >= 3) {
                if (data[2] == 0x12) {
                    // Once set, mTransactionError makes processTransactionResult drop a success
                    // code until processTransaction, retryPayment, processPayment or
                    // cancelTransaction clears it.
                    mPendingStopPayment = true;
                    mTransactionError = true;
                    // Invalid card
                    if(mPaymentAdapter != null)
                    mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.INVALID);

                } else if (data[2] == 0x15) {
                    // Cancelled by MSR
                    mPendingStopPayment = false;
                    // Makes a later success code in processTransactionResult return early without
                    // touching the payment info.
                    mCancelledByMSRSwipe = true;
                }
            }
        }
    }

    // data is TLV format; tag DFDF1A holds the transaction result code
    public void processTransactionResult(final byte[] data) {

        // The result code is read from tag DFDF1A of the parsed TLV data and compared as a
        // two-character hex string.
        String TagVal1A = TLVParser.getTagValue(TLVParser.parseEMVData(data, true, ""), "DFDF1A");

        Log.i("TransactionResult", "DFDF1A="+TagVal1A);

        // "00", "01" and "25" take the success path; "24" reports CHIP_ERROR; "02", "FF" and any
        // other code report INVALID.
        if (TagVal1A.equals("00") || TagVal1A.equals("01") || TagVal1A.equals("25")) {
            // This check comes before any state change, so a blocked success leaves the stored
            // payment info and the pending-stop flag untouched.
            if (mCancelledByMSRSwipe == true || mTransactionError == true) {
                // Chip completed happened after cancel or transaction error.
                return;
            }

            if (data != null) {
                PaymentInfo paymentInfo = getPaymentInfo();
                if (paymentInfo == null) {
                    paymentInfo = new PaymentInfo();
                    paymentInfo.PaymentMethod = PaymentMethod.CHIP;
                }

                // The flag is cleared before stopping, so a repeated result does not stop the
                // reader a second time.
                if (mPendingStopPayment == true) {
                    mPendingStopPayment = false;
                    mDeviceManager.stopPayment();
                }

                paymentInfo.setEMVBatchData(data);
                mTransaction.setPaymentInfo(paymentInfo);

                // Success is decided here without calling the processor: an empty results object
                // is stored and the info marked Authenticated. The adapter then receives
                // AUTHENTICATION_SUCCESS and CONFIRM_PAYMENT in that order, the same pair
                // onAuthenticationStatus sends.
                PaymentProcessingResults results = new PaymentProcessingResults();
                paymentInfo.Authenticated = true;
                mTransaction.setPaymentProcessingResults(results);

                setPaymentProcessingStatus(PaymentProcessingStatus.AUTHENTICATION_SUCCESS);

                setPaymentProcessingStatus(PaymentProcessingStatus.CONFIRM_PAYMENT);
            }
        }
        else if (TagVal1A.equals("24")) {
            if(mPaymentAdapter != null) mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.CHIP_ERROR);


        } else if (TagVal1A.equals("02") || TagVal1A.equals("FF")) {
            if(mPaymentAdapter != null) mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.INVALID);

        } else {
            if(mPaymentAdapter != null)mPaymentAdapter.onPaymentInfoStatus(mTransaction, PaymentInfoStatus.INVALID);
        }
    }

    // Build acquirer response with the PAN under tag DFDF25
    protected byte[] buildAcquirerResponse(byte[] PAN, boolean Approved) {
        // Layout: a two-byte big-endian length of everything after it, container tag F9 with a
        // one-byte length, DFDF25 with the PAN bytes, the fixed four-byte cPAN block, then four
        // bytes chosen by Approved. Example: a 10-byte PAN gives TL = 2 + (2 + 4 + 10 + 4 + 4) =
        // 26, header bytes 0x00 0x18 (24), container length 22, and 26 bytes written.
        int PL = 0;
        byte[] hPAN = null;

        if (PAN != null) {
            PL = PAN.length;
            hPAN = PAN;
        }

        // The length is a single byte, so PL is stored correctly only up to 255; the container
        // length byte has the same limit on the whole content.
        byte[] sPAN = {(byte) 0xDF, (byte) 0xDF, 0x25, (byte) PL};

        byte[] cPAN = {(byte) 0xFA, 0x06, 0x70, 0x04};

        byte[] cODE = {(byte) 0x8A, 0x02, 0x30, 0x30};

        byte[] dFLD = {(byte) 0x8A, 0x02, 0x30, 0x35};

        // Total Length
        int TL = 2 + (2 + sPAN.length + PL + cPAN.length + cODE.length);

        // In TL, the outer 2 is the length header and the inner 2 is the container tag and its
        // length byte. The approved and declined blocks are both four bytes, so cODE.length sizes
        // either one.
        byte[] resp = new byte[TL];
        int offset = 0;

        // Length
        resp[offset] = (byte) ((TL - 2) >> 8 & 0xFF); offset += 1;
        resp[offset] = (byte) ((TL - 2) >> 0 & 0xFF); offset += 1;

        // Container tag [F9]
        resp[offset] = (byte) 0xF9; offset += 1;
        resp[offset] = (byte) ((TL - 2) - 2); offset += 1;

        // Tag and value
        System.arraycopy(sPAN, 0, resp, offset, sPAN.length); offset += sPAN.length;
        System.arraycopy(hPAN, 0, resp, offset, PL); offset += PL;
        System.arraycopy(cPAN, 0, resp, offset, cPAN.length); offset += cPAN.length;
        if (Approved == true)
            System.arraycopy(cODE, 0, resp, offset, cODE.length);
        else
            System.arraycopy(dFLD, 0, resp, offset, dFLD.length);

        return resp;
    }

    // Build acquirer response with tags DFDF54, DFDF55 and DFDF25
    protected byte[] buildAcquirerResponse2(byte[] DecryptedInitializationVector, byte[] DecryptionKeySerialNumber, byte[] PAN, boolean Approved) {
        // Same framing as buildAcquirerResponse, with container tag F8 and three tagged fields in
        // the order DFDF54, DFDF55, DFDF25. The array is extended by the padding and four more
        // bytes, all left zero, while the length header still counts only TL - 2. Example: field
        // lengths 8, 10 and 10 give TL = 2 + 50 = 52.
        int DIVL = 0;
        byte[] hDIV = null;
        if (DecryptedInitializationVector != null) {
            DIVL = DecryptedInitializationVector.length;
            hDIV = DecryptedInitializationVector;
        }

        int KSNL = 0;
        byte[] hKSN = null;
        if (DecryptionKeySerialNumber != null) {
            KSNL = DecryptionKeySerialNumber.length;
            hKSN = DecryptionKeySerialNumber;
        }

        int PL = 0;
        byte[] hPAN = null;
        if (PAN != null) {
            PL = PAN.length;
            hPAN = PAN;
        }

        // Each of the three length bytes stores its field length correctly only up to 255.
        byte[] sDIV = {(byte) 0xDF, (byte) 0xDF, 0x54, (byte) DIVL};
        byte[] sKSN = {(byte) 0xDF, (byte) 0xDF, 0x55, (byte) KSNL};
        byte[] sPAN = {(byte) 0xDF, (byte) 0xDF, 0x25, (byte) PL};

        byte[] cPAN = {(byte) 0xFA, 0x06, 0x70, 0x04};

        byte[] cODE = {(byte) 0x8A, 0x02, 0x30, 0x30};

        byte[] dFLD = {(byte) 0x8A, 0x02, 0x30, 0x35};

        // Total Length
        int TL = 2 + (2 + sDIV.length + DIVL + sKSN.length + KSNL + sPAN.length + PL + cPAN.length + cODE.length);

        // Pad to a multiple of 8 bytes
        int RTI = TL % 8;
        // RTI is the count of bytes to the next multiple of 8 and stays 0 when TL already is one.
        // Example: 52 % 8 = 4, so RTI = 4; for 56 it stays 0.
        if (RTI > 0) {
            RTI = 8 - RTI;
        }

        // For the 52-byte example this gives 52 + 4 + 4 = 60 bytes, with a header of 50, a
        // container byte of 48, and the last 8 bytes zero.
        byte[] resp = new byte[TL + RTI + 4];
        int offset = 0;

        // Length
        resp[offset] = (byte) ((TL - 2) >> 8 & 0xFF); offset += 1;
        resp[offset] = (byte) ((TL - 2) >> 0 & 0xFF); offset += 1;

        // Container tag [F8]
        resp[offset] = (byte) 0xF8; offset += 1;
        resp[offset] = (byte) ((TL - 2) - 2); offset += 1;

        // Tag and value
        System.arraycopy(sDIV, 0, resp, offset, sDIV.length); offset += sDIV.length;
        System.arraycopy(hDIV, 0, resp, offset, DIVL); offset += DIVL;

        System.arraycopy(sKSN, 0, resp, offset, sKSN.length); offset += sKSN.length;
        System.arraycopy(hKSN, 0, resp, offset, KSNL); offset += KSNL;

        System.arraycopy(sPAN, 0, resp, offset, sPAN.length); offset += sPAN.length;
        System.arraycopy(hPAN, 0, resp, offset, PL); offset += PL;

        System.arraycopy(cPAN, 0, resp, offset, cPAN.length); offset += cPAN.length;
        if (Approved == true)
            System.arraycopy(cODE, 0, resp, offset, cODE.length);
        else
            System.arraycopy(dFLD, 0, resp, offset, dFLD.length);

        return resp;
    }

    /***** Payment Processor methods *****/
    public void authenticatePaymentInfo(PaymentInfo paymentInfo) {
        // Swipe, manual, barcode and vendor-code paths end here; the chip success path in
        // processTransactionResult does not.
        mPaymentProcessor.authenticatePaymentInfo(paymentInfo);
    }

    /***** PaymentProcessorAdapter methods *****/
    public void onMerchantValidation(MerchantInfo merchantInfo, MerchantInfoStatus merchantInfoStatus) {
        // Passes the merchant result to the adapter; mMerchantInfo is not updated from it.
        if(mPaymentAdapter != null)
        mPaymentAdapter.onMerchantValidation(merchantInfo, merchantInfoStatus);
    }

    /**
     * Only four statuses are handled, and any other is ignored. The failure, success and
     * network-failure cases store the results on the transaction before notifying.
     * AUTHENTICATION_SUCCESS is always followed by CONFIRM_PAYMENT in that order.
     */
    public void onAuthenticationStatus(PaymentProcessingStatus status, PaymentProcessingResults results) {
        PaymentInfo paymentInfo = getPaymentInfo();
        PaymentProcessingResults processingResults = null;
        switch (status) {
            case AUTHENTICATING:
                setPaymentProcessingStatus(PaymentProcessingStatus.AUTHENTICATING);
                break;

            case AUTHENTICATION_FAILURE:
                if (paymentInfo != null) paymentInfo.Authenticated = false;
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                setPaymentProcessingStatus(PaymentProcessingStatus.AUTHENTICATION_FAILURE);
                break;

            case AUTHENTICATION_SUCCESS:
                if (paymentInfo != null) paymentInfo.Authenticated = true;
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                setPaymentProcessingStatus(PaymentProcessingStatus.AUTHENTICATION_SUCCESS);
                setPaymentProcessingStatus(PaymentProcessingStatus.CONFIRM_PAYMENT);
                break;

            case NETWORK_FAILURE:
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                setPaymentProcessingStatus(PaymentProcessingStatus.NETWORK_FAILURE);
                break;
        }
    }

    /**
     * Each success (payment, void, refund) sets APPROVED, and each failure, including network
     * failure, sets DECLINED. Results are stored before the adapter hears the status. Unlisted
     * statuses change nothing.
     */
    public void onProcessingStatus(PaymentProcessingStatus status, PaymentProcessingResults results) {
        PaymentProcessingResults processingResults = null;
        switch (status) {
            case PAYMENT_SUCCESS:
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                mTransaction.setPaymentResult(PaymentResult.APPROVED);
                PaymentInfo paymentInfo = mTransaction.getPaymentInfo();
                if (paymentInfo != null) {
                    if (paymentInfo.PaymentMethod == PaymentMethod.CHIP || paymentInfo.PaymentMethod == PaymentMethod.CONTACTLESS) {
                        // For chip and contactless payments, the processor's masked output hex
                        // string is converted to bytes and stored before PAYMENT_SUCCESS is
                        // reported.
                        paymentInfo.setMaskedEMVData(MTParser.getByteArrayFromHexString(processingResults.getMaskedDataOuput()));
                    }
                }
                setPaymentProcessingStatus(PaymentProcessingStatus.PAYMENT_SUCCESS);
                break;

            case PAYMENT_FAILURE:
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                mTransaction.setPaymentResult(PaymentResult.DECLINED);
                setPaymentProcessingStatus(PaymentProcessingStatus.PAYMENT_FAILURE);
                break;

            case NETWORK_FAILURE:
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                mTransaction.setPaymentResult(PaymentResult.DECLINED);
                setPaymentProcessingStatus(PaymentProcessingStatus.NETWORK_FAILURE);
                break;
            case VOID_SUCCESS:
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                mTransaction.setPaymentResult(PaymentResult.APPROVED);
                setPaymentProcessingStatus(PaymentProcessingStatus.VOID_SUCCESS);
                break;

            case VOID_FAILURE:
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                mTransaction.setPaymentResult(PaymentResult.DECLINED);
                setPaymentProcessingStatus(PaymentProcessingStatus.VOID_FAILURE);
                break;

            case REFUND_SUCCESS:
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                mTransaction.setPaymentResult(PaymentResult.APPROVED);
                setPaymentProcessingStatus(PaymentProcessingStatus.REFUND_SUCCESS);
                break;

            case REFUND_FAILURE:
                processingResults = results;
                mTransaction.setPaymentProcessingResults(processingResults);
                mTransaction.setPaymentResult(PaymentResult.DECLINED);
                setPaymentProcessingStatus(PaymentProcessingStatus.REFUND_FAILURE);
                break;
        }
    }

    /**
     * Token and invoice callbacks pass straight through to the adapter without changing the
     * transaction.
     */
    public void onPaymentToken(String paymentToken) {

        if(mPaymentAdapter != null)
            mPaymentAdapter.onPaymentToken(paymentToken);
    }

    public void onInvoiceCreated(String invoiceNumber) {

        if(mPaymentAdapter != null)
            mPaymentAdapter.onInvoiceCreated(invoiceNumber);
    }

    public void onInvoiceToken(String paymentToken) {

        if(mPaymentAdapter != null)
            mPaymentAdapter.onInvoiceToken(paymentToken);
    }
}
