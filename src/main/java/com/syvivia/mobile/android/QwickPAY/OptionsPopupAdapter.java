package com.syvivia.mobile.android.QwickPAY;

/**
 * Told which button of the options popup was pressed.
 */
public interface OptionsPopupAdapter
{
    void onButton1();
    void onButton2();
    void onButton3();
    void onButton4();
    void onCancelButton();
}
