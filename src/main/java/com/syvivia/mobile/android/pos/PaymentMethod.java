/*
 * Ways a payment is taken; PaymentInfoHelper maps each one to and from a display string.
 */
package com.syvivia.mobile.android.pos;

public enum PaymentMethod {
    MSR,
    CHIP,
    CONTACTLESS,
    MANUAL,
    CASH,
    BARCODE,
    QWICK_CODES,
    INVOICE,
}
