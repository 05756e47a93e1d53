/*
 * Receives payment results: merchant validation, and for each transaction the device status,
 * payment info status and processing status, plus payment tokens. The encryption restriction,
 * device info and invoice callbacks have empty default bodies, so an implementer overrides only
 * the ones it needs.
 */
package com.syvivia.mobile.android.pos;

public interface PaymentAdapter
{
    void onMerchantValidation(MerchantInfo merchantInfo,
                              MerchantInfoStatus merchantInfoStatus);

    void onPaymentDeviceStatus(Transaction transaction,
                               PaymentDeviceStatus paymentDeviceStatus);

    void onPaymentInfoStatus(Transaction transaction,
                             PaymentInfoStatus paymentInfoStatus);

    void onPaymentProcessingStatus(Transaction transaction,
                             PaymentProcessingStatus paymentProcessingStatus);

    default void OnEncryptionRestricted() {
    }

    default void OnPaymentDeviceInfo(String sDeviceInfo) {
    }

    void onPaymentToken(String paymentToken);

    default void onInvoiceCreated(String invoiceId) {
    }

    default void onInvoiceToken(String invoiceToken) {
    }
}
