/*
 * Device permission categories, six kinds from camera through storage.
 */
package com.syvivia.mobile.android.pos;

public enum PermissionType {
    CAMERA,
    CONTACTS,
    LOCATION,
    MICROPHONE,
    SMS,
    STORAGE

}
