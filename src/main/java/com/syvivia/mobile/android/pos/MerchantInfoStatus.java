/*
 * The outcome of merchant validation, reported to onMerchantValidation together with the
 * MerchantInfo.
 */
package com.syvivia.mobile.android.pos;

public enum MerchantInfoStatus
{
    INVALID,
    VALID,
    ERROR_HOST_NOT_REACHABLE
}
