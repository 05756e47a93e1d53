package com.syvivia.mobile.android.pos;

/**
 * Every callback receives the Transaction the receipt belongs to. The print, email and SMS
 * callbacks report success as a boolean.
 */
public interface ReceiptAdapter {
    void onReceiptPrinted(Transaction pTransaction, boolean pReceiptPrinted);
    void onReceiptEmailSent(Transaction pTransaction, boolean pSENT);
    void onReceiptSMSSent(Transaction pTransaction, boolean pSENT );
    void onReceiptStatus(Transaction pTransaction, PrinterStatus pPrinterError);
    /**
     * The saved and received callbacks carry the receipt's URL, its email CC and BCC lists and
     * its email message.
     */
    void onReceiptSaved(Transaction pTransaction, String pReceiptURL,
                        String pReceiptEmailCC, String pReceiptEmailBCC, String pReceiptEmailMessage);
    void onReceiptReceived(Transaction pTransaction, String pReceiptURL,
                        String pReceiptEmailCC, String pReceiptEmailBCC, String pReceiptEmailMessage);
}
