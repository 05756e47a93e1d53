/*
 * Connection and availability states of the card reader, delivered through onPaymentDeviceStatus
 * and onDeviceStatus.
 */
package com.syvivia.mobile.android.pos;

public enum PaymentDeviceStatus
{
    DISCONNECTED,
    CONNECTED,
    CONNECTING,
    DISCONNECTING,
    UNAVAILABLE,
    DENIED,
    UNREACHABLE,
    POWER_LOW,
    NOT_PAIRED
}
