/*
 * Mutable holder for a service URL, host ID and host password. Constructors fill any omitted value
 * with an empty string. RemoteServiceManager reads the URL from it only when setServiceSettings is
 * called.
 */
package com.syvivia.mobile.android.deviceconfig;

/**
 * Holds the remote service connection settings
 */

public class ServiceSettings
{
    private String mServiceURL;
    private String mHostID;
    private String mHostPassword;

    public ServiceSettings()
    {
        // Empty strings rather than null mean the getters return null only if null is passed in.
        mServiceURL = "";
        mHostID = "";
        mHostPassword = "";
    }

    public ServiceSettings(String serviceURL)
    {
        mServiceURL = serviceURL;
        mHostID = "";
        mHostPassword = "";
    }

    public ServiceSettings(String serviceURL, String hostID, String hostPassword)
    {
        mServiceURL = serviceURL;
        mHostID = hostID;
        mHostPassword = hostPassword;
    }

    /**
     * Changing a value here does not reach an existing manager until setServiceSettings runs
     * again.
     */
    public void setServiceURL(String serviceURL) { mServiceURL = serviceURL; }
    public void setHostID(String hostID) { mHostID = hostID; }
    public void setHostPassword(String hostPassword) { mHostPassword = hostPassword; }

    public String getServiceURL() { return mServiceURL; }
    public String getHostID() { return mHostID; }
    public String getHostPassword() { return mHostPassword; }
}
