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
     * The saved and received callbacks carry the receipt ID, type, file and location as strings.
     */
    void onReceiptSaved(Transaction pTransaction, String pReceiptID,
                        String pReceiptType, String pReceiptFile, String pLocation);
    void onReceiptReceived(Transaction pTransaction, String pReceiptID,
                        String pReceiptType, String pReceiptFile, String pLocation);
}
