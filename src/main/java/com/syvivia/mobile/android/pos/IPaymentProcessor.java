/*
 * Declares the back end that validates merchants, authenticates payment info, and carries out
 * payments, voids, refunds, token and invoice requests. DemoPaymentProcessor implements it and
 * reports results later through a PaymentProcessorAdapter.
 */
package com.syvivia.mobile.android.pos;

import android.graphics.Bitmap;

public interface IPaymentProcessor
{
    void setDefaultLogo(Bitmap bitmap);
    void setServiceSettings(ServiceSettings serviceSettings);
    void validateMerchant(MerchantInfo merchantInfo);

    void authenticatePaymentInfo(PaymentInfo paymentInfo);
    void processPayment(Transaction transaction);
    void processVoid(Transaction transaction);
    void processRefund(Transaction transaction, double refundAmount);

    void requestPaymentToken();
    void generateInvoice(Transaction transaction);
    void createInvoiceToken(Transaction transaction, boolean promptForTip);
}
