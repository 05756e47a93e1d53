/*
 * Mutable holder for the outcome of one payment operation: an approval flag plus string fields for
 * transaction identity, status and message, codes, score, info values, amount, last four PAN
 * digits and masked data output. Callers fill it through the setters and read it back through the
 * matching getters. No method checks or converts a value, so each field holds exactly the last
 * value stored.
 */
package com.syvivia.mobile.android.pos;

public class PaymentProcessingResults {
    /**
     * Starts false, so a result whose approval was never set reads as not approved.
     */
    private boolean mApproved = false;
    /**
     * Every string field starts empty rather than null, so getters on an untouched instance return
     * an empty string; setting null replaces that default with null.
     */
    private String mTransactionID = "";
    private String mTransactionStatus = "";
    private String mTransactionMsg = "";
    private String mPCode = "";
    private String mAuthCode = "";
    private String mStatusCode = "";
    private String mStatusMsg = "";
    private String mScore = "";
    private String mInfoDays = "";
    private String mInfoCount = "";
    private String mInfoRegistration = "";
    private String mInfoID = "";
    private String mAmount = "";
    private String mLast4PAN = "";
    /**
     * Written by setMaskedDataOutput and read by getMaskedDataOuput; both names refer to this one
     * field.
     */
    private String mMaskedDataOuput = "";
    /**
     * Takes no arguments; all state comes from the field defaults and later setter calls.
     */
    public PaymentProcessingResults() {

    }

    //Setters
    public void setApproved(boolean pApproved) {
        mApproved = pApproved;
    }

    public void setTransactionID(String pTransactionID) {
        mTransactionID = pTransactionID;
    }

    public void setTransactionStatus(String pTransactionStatus) {
        mTransactionStatus = pTransactionStatus;
    }

    public void setTransactionMsg(String pTransactionMsg) {
        mTransactionMsg = pTransactionMsg;
    }

    public void setPCode(String pPCode) {
        mPCode = pPCode;
    }

    public void setAuthCode(String pAuthCode) {
        mAuthCode = pAuthCode;
    }

    public void setStatusCode(String pStatusCode) {
        mStatusCode = pStatusCode;
    }

    public void setStatusMsg(String pStatusMsg) { mStatusMsg = pStatusMsg; }

    public void setScore(String pScore) { mScore = pScore; }

    public void setInfoDays(String pInfoDays) { mInfoDays = pInfoDays; }

    public void setInfoCount(String pInfoCount) { mInfoCount = pInfoCount; }

    public void setInfoRegistration(String pInfoRegistration) { mInfoRegistration = pInfoRegistration; }

    public void setInfoID(String pInfoID) { mInfoID = pInfoID; }

    public void setAmount(String pAmount) { mAmount = pAmount; }

    public void setLast4PAN(String pLast4PAN) { mLast4PAN = pLast4PAN; }

    public void setMaskedDataOutput(String pMaskedDataOutput) { mMaskedDataOuput = pMaskedDataOutput; }

    //Getters
    public boolean getApproved() {
        // Reports only the stored flag; no status or code string is consulted.
        return mApproved;
    }

    public String getTransactionID() {
        return mTransactionID;
    }

    public String getTransactionStatus() {
        return mTransactionStatus;
    }

    public String getTransactionMsg() {
        return mTransactionMsg;
    }

    public String getPCode() {
        return mPCode;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public String getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMsg() { return mStatusMsg; }

    public String getScore() { return mScore; }

    public String getInfoDays() { return mInfoDays; }

    public String getInfoCount() { return mInfoCount; }

    public String getInfoRegistration() { return mInfoRegistration; }

    public String getInfoID() { return mInfoID; }

    public String getAmount() { return mAmount; }

    public String getLast4PAN() { return mLast4PAN; }

    public String getMaskedDataOuput() { return mMaskedDataOuput; }

}
