/*
 * Which copies of a receipt to produce: customer, merchant, or both.
 */
package com.syvivia.mobile.android.QwickPAY;

public enum ReceiptType
{
    CustomerCopyAndMerchantCopy,
    CustomerCopy,
    MerchantCopy
}
