package com.syvivia.mobile.android.pos;

import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.ppscra.CardDataInfo;

/**
 * Card reader callbacks. Raw device messages arrive as byte arrays, and card data arrives as
 * CardDataInfo or IMTCardData depending on the reader. OnDataEncrypted passes the reader's two
 * device data fields with the encrypted data.
 */
public interface PaymentDeviceAdapter
{
    void OnEncryptRestriction(boolean bRestriction);

    void OnTransactionStatus(byte[] bTransactionStatus);

    void OnDisplayMessageRequest(byte[] bDisplayMessage);

    void OnUserSelectionRequest(byte[] bUserSelection);

    void OnDataEncrypted(byte[] bDeviceData1, byte[] bDeviceData2, byte[] bEncryptedData);

    void OnTransactionResult(byte[] bTransactionResult);

    void onPPSCRAData(CardDataInfo cardDataInfo);

    void onSCRAData(IMTCardData cardDataInfo);

    void onARQCReceived(byte[] bARQC);

    void onDeviceInfo(String sDeviceInfo);

    void onDataStatus(PaymentInfoStatus status);

    void onDeviceStatus(PaymentDeviceStatus paymentDeviceStatus);
}
