/*
 * Callback for changes to printer and tip preferences.
 */
package com.syvivia.mobile.android.QwickPAY;

public interface SettingsAdapter
{
    void onPrinterPreferencesChange();
    void onTipPreferencesChange();
}
