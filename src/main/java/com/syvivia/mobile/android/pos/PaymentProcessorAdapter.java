/*
 * Callbacks for payment processing: merchant validation, invoice and token strings, and status
 * updates pairing a PaymentProcessingStatus with PaymentProcessingResults.
 */
package com.syvivia.mobile.android.pos;

public interface PaymentProcessorAdapter {
    void onMerchantValidation(MerchantInfo pMerchantInfo, MerchantInfoStatus pMerchantInfoStatus);
    void onProcessingStatus(PaymentProcessingStatus pStatus, PaymentProcessingResults pResults);
    void onInvoiceCreated(String pInvoice);
    void onInvoiceToken(String pToken);
    void onPaymentToken(String pToken);
    void onAuthenticationStatus(PaymentProcessingStatus pStatus, PaymentProcessingResults pResults);

}
