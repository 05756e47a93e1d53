/*
 * Card brands that a payment can be tagged with, UNKNOWN included.
 */
package com.syvivia.mobile.android.pos;

public enum CardPaymentBrand {
    UNKNOWN,
    VISA,
    MASTERCARD,
    AMEX,
    DISCOVER,
    QWICK_CODE,
    QWICK_T,
}
