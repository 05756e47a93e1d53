/*
 * Status values for payment information, with separate chip and contactless states.
 */
package com.syvivia.mobile.android.pos;

public enum PaymentInfoStatus {
    AVAILABLE, ERROR, INVALID, VALID, CHIP_AVAILABLE, UNAVAILABLE, CHIP_ERROR, QUICK_CHIP_UNAVAILABLE, CONTACTLESS_COMPLETE
}
