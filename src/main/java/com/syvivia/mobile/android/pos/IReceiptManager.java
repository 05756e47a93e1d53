package com.syvivia.mobile.android.pos;

/**
 * Builds and delivers receipts for a transaction.
 */
public interface IReceiptManager
{
    void setServiceSettings(ServiceSettings serviceSettings);
    void setReceiptAdapter(ReceiptAdapter pReceiptAdapter);
    void setPrinterSettings(PrinterSettings pPrinterSettings);
    void getReceipt(MerchantSettings merchantSettings, Transaction transaction);
    void printReceipt(String recipient1, String recipient2);
    void saveReceipt(MerchantSettings merchantSettings, Transaction transaction);
    void sendSMS(String phoneNumber, String message);
    /**
     * Merchant contact details are passed explicitly here, not read from merchantSettings.
     */
    void sendEmail(MerchantSettings merchantSettings, Transaction transaction, String merchantEmail, String merchantPhone, String merchantName, String merchantAddress, String sentFrom, String receiverEmail, String receiverPhone, String note);
    boolean openCashDrawer();
}
