/*
 * Declares receipt handling for a transaction under given merchant settings: fetching, saving, and
 * printing a receipt by URL with a footer. It also covers sending by SMS, or by email with an
 * attachment passed as a name and data string, and opening the cash drawer, with results going to
 * a ReceiptAdapter.
 */
package com.syvivia.mobile.android.pos;

public interface IReceiptManager
{
    void setServiceSettings(ServiceSettings serviceSettings);
    void setReceiptAdapter(ReceiptAdapter pReceiptAdapter);
    void setPrinterSettings(PrinterSettings pPrinterSettings);
    void getReceipt(MerchantSettings merchantSettings, Transaction transaction);
    void printReceipt(String receiptURL, String footer);
    void saveReceipt(MerchantSettings merchantSettings, Transaction transaction);
    void sendSMS(String phoneNumber, String message);
    void sendEmail(MerchantSettings merchantSettings, Transaction transaction, String sendFrom, String sendTo, String sendCC, String sendBCC, String subject, String messageBody, String attachmentName, String attachmentData);
    boolean openCashDrawer();
}
