package com.syvivia.mobile.android.pos;

import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.ppscra.CardDataInfo;

/**
 * Card reader callbacks. Raw device messages arrive as byte arrays, and card data arrives as
 * CardDataInfo or IMTCardData depending on the reader. OnDataEncrypted also passes the encrypted
 * data length as its own byte array.
 */
public interface PaymentDeviceAdapter
{
    void OnEncryptRestriction(boolean bRestriction);

    void OnTransactionStatus(byte[] bTransactionStatus);

    void OnDisplayMessageRequest(byte[] bDisplayMessage);

    void OnUserSelectionRequest(byte[] bUserSelection);

    void OnDataEncrypted(byte[] bEncryptedDataLength, byte[] bEncryptedData, byte[] bKSN);

    void OnTransactionResult(byte[] bTransactionResult);

    void onPPSCRAData(CardDataInfo cardDataInfo);

    void onSCRAData(IMTCardData cardDataInfo);

    void onARQCReceived(byte[] bARQC);

    void onDeviceInfo(String sDeviceInfo);

    void onDataStatus(PaymentInfoStatus status);

    void onDeviceStatus(PaymentDeviceStatus paymentDeviceStatus);
}
