/*
 * Declares control of the card reader: settings for the two reader types, a connection check, and
 * starting, stopping and retrying a payment for an amount. It also covers device info requests,
 * data encryption, and replies to the reader's acquirer and user-selection prompts.
 */
package com.syvivia.mobile.android.pos;

import com.syvivia.mobile.android.common.PPSCRADeviceSettings;
import com.syvivia.mobile.android.common.SCRADeviceSettings;

public interface IDeviceManager
{
    void setSCRADeviceSettings(SCRADeviceSettings scraDeviceSettings);
    void setPPSCRADeviceSettings(PPSCRADeviceSettings ppscraDeviceSettings);

    boolean isDeviceConnected();

    boolean startPayment(double amount, boolean emvFullService);

    void stopPayment();

    boolean retryPayment(double amount);

    boolean checkEncryptionRestriction();

    void requestDeviceInfo();

    boolean encryptData(byte[] plainText);

    boolean setAcquirerResponse(byte[] responseCode);

    boolean setUserSelectionResult(byte status, byte item);
}
