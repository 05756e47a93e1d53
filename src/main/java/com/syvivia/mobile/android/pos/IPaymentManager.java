/*
 * Declares the payment coordinator the application drives. It takes service, reader and merchant
 * settings plus a PaymentAdapter that receives results. It exposes the current merchant, payment
 * info, transaction and processing status. It offers each step of a sale, from merchant validation
 * through payment, confirmation, retry and cancellation to void and refund. Barcode, QwickCodes
 * and manual card entry are further ways to pay a transaction, and the token and invoice requests
 * match those on IPaymentProcessor.
 */
package com.syvivia.mobile.android.pos;

import com.syvivia.mobile.android.common.PPSCRADeviceSettings;
import com.syvivia.mobile.android.common.SCRADeviceSettings;

public interface IPaymentManager
{
    void setServiceSettings(ServiceSettings serviceSettings);
    void setSCRADeviceSettings(SCRADeviceSettings scraDeviceSettings);
    void setPPSCRADeviceSettings(PPSCRADeviceSettings ppscraDeviceSettings);

    void setPaymentAdapter(PaymentAdapter paymentAdapter);
    void setMerchantSettings(MerchantSettings merchantSettings);

    MerchantInfo getMerchantInfo();
    PaymentInfo getPaymentInfo();
    Transaction getTransaction();
    void processTransaction(Transaction transaction);

    void requestPaymentToken();
    void generateInvoice(Transaction transaction);
    void createInvoiceToken(Transaction transaction, boolean promptForTip);

    void validateMerchant();

    PaymentProcessingStatus getPaymentProcessingStatus();
    void processPayment();
    void confirmPayment(Transaction transaction);
    void retryPayment();
    void cancelTransaction();
    void processVoid(Transaction transaction);
    void processRefund(Transaction transaction, double refundAmount);

    void processBarcodePayment(Transaction transaction, String barcode);

    void processQwickCodesPayment(Transaction transaction, String qwickCodes, String firstName, String lastName);

    void processManualEntry(Transaction transaction, ManualEntryInfo manualEntryInfo);

    void requestPaymentDeviceInfo();
}
