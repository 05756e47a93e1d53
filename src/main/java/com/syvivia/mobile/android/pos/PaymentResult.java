/*
 * Final outcome of a payment attempt, from NONE through APPROVED.
 */
package com.syvivia.mobile.android.pos;

public enum PaymentResult
{
    NONE,
    CANCELLED,
    DEVICE_ERROR,
    PAYMENT_ERROR,
    AUTHENTICTATION_ERROR,
    PROCESSING_ERROR,
    DECLINED,
    APPROVED
}
