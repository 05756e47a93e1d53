/*
 * Wraps a READ_CONTACTS check and request around the context given at construction.
 * checkPermissionContact asks only when the permission is currently denied.
 * requestContactPermission casts the context to an Activity and issues the request with
 * PERMISSION_REQUEST_CODE. onRequestPermissionsResult matches that code and shows a toast when the
 * first result is not a grant.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Asks for contact read access. The check and requests use the context given to the
 * constructor, which must be an activity; request results are delivered to that activity.
 */
public class PermissionManager extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * requestContactPermission casts this to Activity, so any other Context type throws
     * ClassCastException there.
     */
    private Context mContext;
    private int apiLevel;
    /**
     * The same code is matched again in onRequestPermissionsResult to recognise the answer.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    public PermissionManager(Context mContext){
        this.mContext = mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //Permission Manager / Check Contact
    public void checkPermissionContact() {
        apiLevel = Build.VERSION.SDK_INT;
        // Only PERMISSION_DENIED leads to a request; if the permission is already granted, the
        // method returns having done nothing else.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            requestContactPermission();
        }
    }

    public void requestContactPermission() {
        Activity activity = (Activity) mContext;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS,}, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, which Android delivers when a request is
                // interrupted, falls into the denial branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }

        }
    }

}
