/*
 * Callback interface through which a payment session reports device, payment-info and processing
 * status per transaction, and asks for merchant validation.
 */
package com.syvivia.mobile.android.pos;

public interface SessionAdapter {
    void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus paymentDeviceStatus);
    void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus paymentInfoStatus);
    void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus paymentProcessingStatus);
    void onMerchantValidation(MerchantInfo merchantInfo);
}
