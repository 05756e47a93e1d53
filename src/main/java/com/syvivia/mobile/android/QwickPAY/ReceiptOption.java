/*
 * Choices for how a finished payment's receipt is delivered.
 */
package com.syvivia.mobile.android.QwickPAY;

public enum ReceiptOption
{
    None,
    ViewReceipt,
    EmailReceipt,
    SMSReceipt,
    PrintReceipt,
    InvoiceReceipt
}
