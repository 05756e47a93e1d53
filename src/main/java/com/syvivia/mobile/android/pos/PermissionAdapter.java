/*
 * Callback with one method each for a granted or denied permission.
 */
package com.syvivia.mobile.android.pos;

public interface PermissionAdapter {
    void onPermissionGranted();
    void onPermissionDenied();
}
