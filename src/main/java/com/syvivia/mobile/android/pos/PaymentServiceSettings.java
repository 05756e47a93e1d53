package com.syvivia.mobile.android.pos;

/**
 * This is the PaymentServiceSettings class
 */
public class PaymentServiceSettings
{
    /**
     * Every field starts empty, so the one-argument constructor leaves the host ID and host
     * password as empty strings.
     */
    private String mServiceURL = "";
    private String mHostID = "";
    /**
     * Returned unchanged by getHostPassword.
     */
    private String mHostPassword = "";

    /**
     * Class constructor.
     */
    public PaymentServiceSettings()
    {

    }
    /**
     * Class constructor.
     * @param pServiceURL String
     */
    public PaymentServiceSettings(String pServiceURL)
    {
        mServiceURL = pServiceURL;
    }
    /**
     * Class constructor.
     * @param pServiceURL String
     * @param pHostID String
     * @param pHostPassword String
     */
    public PaymentServiceSettings(String pServiceURL, String pHostID, String pHostPassword)
    {
        mServiceURL = pServiceURL;
        mHostID = pHostID;
        mHostPassword = pHostPassword;
    }

    /**
     * serviceURL.
     * @param pServiceURL String
     */
    public void setServiceURL(String pServiceURL) {
        mServiceURL = pServiceURL;
    }
    /**
     * hostID.
     * @param pHostID String
     */
    public void setHostID(String pHostID) {
        mHostID = pHostID;
    }
    /**
     * hostPassword.
     * @param pHostPassword String
     */
    public void setHostPassword(String pHostPassword) {
        mHostPassword = pHostPassword;
    }
    /**
     * get serviceURL.
     * @return serviceURL String
     */
    public String getServiceURL() {
        return mServiceURL;
    }
    /**
     * hostID.
     * @return hostID String
     */
    public String getHostID() {
        return mHostID;
    }
    /**
     * hostPassword.
     * @return hostPassword String
     */
    public String getHostPassword() { return mHostPassword; }
}
