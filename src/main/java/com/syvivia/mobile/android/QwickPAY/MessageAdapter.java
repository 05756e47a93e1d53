/*
 * Callbacks fired when MessageFragment's button or its background is released.
 */
package com.syvivia.mobile.android.QwickPAY;

public interface MessageAdapter {
    void onButton();
    void onViewTouched();
}
