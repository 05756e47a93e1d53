/*
 * Callbacks fired when MessagePopupFragment's first or second button is released.
 */
package com.syvivia.mobile.android.QwickPAY;

public interface MessagePopupAdapter {
    void onButton1();
    void onButton2();
}
