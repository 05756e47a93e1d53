package com.syvivia.mobile.android.QwickPAY;

/**
 * Where a receipt is sent.
 */
public enum AddressType
{
    Email,
    SMS
}
