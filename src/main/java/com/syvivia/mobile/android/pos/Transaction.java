/*
 * Holds one payment transaction: merchant, type, IDs, creation time, amounts and percentages, plus
 * the payment, contact and processing objects attached to it. The constructor sets every field
 * except the record ID, which stays null until setRecordID. Setting processing results also copies
 * their transaction ID and amount into this object. The type converts to and from the one-letter
 * codes S, R and V.
 */
package com.syvivia.mobile.android.pos;

import java.util.Date;

public class Transaction {

    /** Transaction management service record ID */
    private String mRecordID;

    /** Merchant ID */
    private String mMerchantID = "";

    /** Transaction type  */
    private TransactionType mType = TransactionType.SALE;

    /** Transaction ID  */
    private String mID = "";

    /** Related transaction ID */
    private String mRelatedID = "";

    /** Time-stamp of the transaction  */
    private Date mDateTime;

    /** Transaction total  */
    private double mTotalAmount = 0.0;

    /** Transaction amount  */
    private double mAmount = 0.0;

    /** Transaction amount tax  */
    private double mAmountTax = 0.0;

    /** Transaction amount tip  */
    private double mAmountTip = 0.0;

    /** Transaction tax percentage  */
    private double mTaxPct = 0.0;

    /** Transaction tip percentage  */
    private double mTipPct = 0.0;

    /** Payment information  */
    private PaymentInfo mPaymentInfo;

    /** Contact information  */
    private ContactInfo mContactInfo;

    /** Transaction information  */
    private TransactionInfo mTransactionInfo;

    /** Transaction result object  */
    private PaymentResult mPaymentResult;

    /** Payment processing status code  */
    private String mPaymentProcessingStatusCode = "";

    /** Payment processing results  */
    private PaymentProcessingResults mPaymentProcessingResults;

    /**
     * Stores the amounts and percentages as given, with no relation enforced between total,
     * amount, tax and tip. IDs start empty, the time-stamp is the moment of construction and the
     * payment result starts as NONE.
     */
    public Transaction(String merchantID, TransactionType type, double totalAmount, double amount,
                       double amountTax, double amountTip, double taxPct, double tipPct) {

        mMerchantID = merchantID;

        mType = type;

        mID = "";
        mRelatedID = "";

        mDateTime = new Date();

        mTotalAmount = totalAmount;
        mAmount = amount;
        mAmountTax = amountTax;
        mAmountTip = amountTip;

        mTaxPct = taxPct;
        mTipPct = tipPct;

        mPaymentInfo = new PaymentInfo();
        mContactInfo = new ContactInfo();
        mTransactionInfo = new TransactionInfo();

        mPaymentResult = PaymentResult.NONE;

        mPaymentProcessingStatusCode = "";

        mPaymentProcessingResults = new PaymentProcessingResults();
    }

    // region Setters/Getters

    public void setRecordID(String value) {mRecordID = value;}

    public void setType(TransactionType value) {mType = value;}

    public void setID(String value) {mID = value;}

    public void setRelatedID(String value) {mRelatedID = value;}

    public void setDateTime(Date value) {mDateTime = value;}

    public void setTotalAmount(double value) {mTotalAmount = value;}

    public void setAmountTip(double value) {mAmountTip = value;}

    public void setTipPct(double value) {mTipPct = value;}

    public void setPaymentInfo(PaymentInfo value) {mPaymentInfo = value;}

    public void setContactInfo(ContactInfo value) {mContactInfo = value;}

    public void setTransactionInfo(TransactionInfo value) {mTransactionInfo = value;}

    public void setPaymentResult(PaymentResult value) {mPaymentResult = value;}

    public void setPaymentProcessingStatusCode(String value) {mPaymentProcessingStatusCode = value;}

    /**
     * Passing null clears the results and leaves the ID and total as they were.
     */
    public void setPaymentProcessingResults(PaymentProcessingResults value) {
        mPaymentProcessingResults = value;

        if (null != mPaymentProcessingResults) {
            String transactionID = mPaymentProcessingResults.getTransactionID();

            // A null or empty transaction ID keeps the current ID.
            if (null != transactionID && !transactionID.isEmpty()) {
                mID = transactionID;
            }

            // The amount string must be non-null whenever results are set, since isEmpty is called
            // on it directly. A non-empty value replaces only the total, parsed by
            // TransactionManager.getAmount; amount, tax and tip keep their values.
            String amount = mPaymentProcessingResults.getAmount();

            if (!amount.isEmpty()) {
                mTotalAmount = TransactionManager.getAmount(amount);
            }
        }
    }

    public String getRecordID() {return mRecordID;}

    /**
     * Returns the transaction ID, which is an empty string until one is set.
     */
    @Override
    public String toString() {return mID;}

    public String getMerchantID() {return mMerchantID;}

    public TransactionType getType() {return mType;}

    public String getTypeString() {
        // Maps SALE, REFUND and VOID to S, R and V; any other type, such as UNAVAILABLE, gives an
        // empty string.
        String type = "";

        switch (mType) {
            case SALE:
                type = "S";
                break;
            case REFUND:
                type = "R";
                break;
            case VOID:
                type = "V";
                break;
        }

        return type;
    }

    public static TransactionType getTransactionTypeFromString(String type) {

        TransactionType transactionType = TransactionType.UNAVAILABLE;

        // Only the first character counts, and case matters: "S" and "SALE" give SALE, while "s",
        // an unknown letter, null or an empty string give UNAVAILABLE. The codes from
        // getTypeString map back to their types.
        if (null != type && !type.isEmpty()) {
            if (type.startsWith("S")) {
                transactionType = TransactionType.SALE;
            } else if (type.startsWith("R")) {
                transactionType = TransactionType.REFUND;
            } else if (type.startsWith("V")) {
                transactionType = TransactionType.VOID;
            }
        }

        return transactionType;
    }

    public boolean isInvoice() {
        // True only when payment info is present and its PaymentMethod is INVOICE.
        return (null != mPaymentInfo && mPaymentInfo.PaymentMethod == PaymentMethod.INVOICE);
    }

    public String getID() {return mID;}

    public String getRelatedID() {return mRelatedID;}

    public Date getDateTime() {return mDateTime;}

    public double getTotalAmount() {return mTotalAmount;}

    public double getAmount() {return mAmount;}

    public double getAmountTax() {return mAmountTax;}

    public double getAmountTip() {return mAmountTip;}

    public double getTaxPct() {return mTaxPct;}

    public double getTipPct() {return mTipPct;}

    /**
     * Returns the stored object itself, so changes the caller makes to it show up in this
     * transaction.
     */
    public PaymentInfo getPaymentInfo() {return mPaymentInfo;}

    public ContactInfo getContactInfo() {return mContactInfo;}

    public TransactionInfo getTransactionInfo() {return mTransactionInfo;}

    public PaymentResult getPaymentResult() {return mPaymentResult;}

    public String getPaymentProcessingStatusCode() {return mPaymentProcessingStatusCode;}

    public PaymentProcessingResults getPaymentProcessingResults() {return mPaymentProcessingResults;}

    // endregion
}
