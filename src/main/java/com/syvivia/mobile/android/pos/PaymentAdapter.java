package com.syvivia.mobile.android.pos;

/**
 * Callbacks from the payment manager. OnEncryptionRestricted and OnPaymentDeviceInfo start with a
 * capital letter, and implementations must match that exactly.
 */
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

    void OnEncryptionRestricted();

    void OnPaymentDeviceInfo(String sDeviceInfo);

    void onPaymentToken(String paymentToken);

    void onInvoiceCreated(String invoiceId);

    void onInvoiceToken(String invoiceToken);
}
