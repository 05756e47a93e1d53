/*
 * Holds a service address together with a host ID and password as plain mutable strings. Any value
 * a constructor is not given defaults to an empty string. The setters accept any value, null
 * included, without checks.
 */
package com.syvivia.mobile.android.pos;

public class ServiceSettings {

    private String mHostID = "";

    private String mHostPassword = "";

    private String mServiceURL = "";

    public ServiceSettings() {
        mServiceURL = "";
        mHostID = "";
        mHostPassword = "";
    }

    public ServiceSettings(String serviceURL) {
        mServiceURL = serviceURL;
        mHostID = "";
        mHostPassword = "";
    }

    public ServiceSettings(String serviceURL, String hostID, String hostPassword) {
        mServiceURL = serviceURL;
        mHostID = hostID;
        mHostPassword = hostPassword;
    }

    public void setServiceURL(String serviceURL) {mServiceURL = serviceURL;}

    public void setHostID(String hostID) {mHostID = hostID;}

    public void setHostPassword(String hostPassword) {mHostPassword = hostPassword;}

    public String getServiceURL() {return mServiceURL;}

    public String getHostID() {return mHostID;}

    public String getHostPassword() {return mHostPassword;}
}
