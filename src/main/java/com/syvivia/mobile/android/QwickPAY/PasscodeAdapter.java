package com.syvivia.mobile.android.QwickPAY;

/**
 * Checks and receives the passcodes entered on the passcode screen.
 */
public interface PasscodeAdapter
{
    boolean onPasscodeVerify(String passcode);
    void onPasscodeVerified();
    void onPasscodeUpdate(String newPasscode);
    void onPasscodeCancelled();
}
