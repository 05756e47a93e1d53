package com.syvivia.mobile.android.QwickPAY;

/**
 * Told when the app passcode has been entered.
 */
public interface AppSecurityAdapter
{
    void onAppSecuritySuccess();
}
