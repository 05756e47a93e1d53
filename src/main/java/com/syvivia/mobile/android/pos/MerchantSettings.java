/*
 * Holds a merchant's login id and password, whether it is a demo account, and a validated flag.
 * The flag starts false in the constructor and changes only through setValidated, and every field
 * can be replaced after construction.
 */
package com.syvivia.mobile.android.pos;

public class MerchantSettings
{
    private String mID;
    private String mPassword;
    private boolean mDemoAccount;
    private boolean mValidated;

    public MerchantSettings(String id, String password, boolean demoAccount)
    {
        mID = id;
        mPassword = password;
        mDemoAccount = demoAccount;
        mValidated = false;
    }

    public void setID(String id)
    {
        mID = id;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public void setDemoAccount(boolean demoAccount)
    {
        mDemoAccount = demoAccount;
    }

    public void setValidated(boolean validated)
    {
        mValidated = validated;
    }

    public String getID()
    {
        return mID;
    }

    public String getPassword()
    {
        return mPassword;
    }


    public boolean isDemoAccount()
    {
        return mDemoAccount;
    }

    public boolean isValidated()
    {
        return mValidated;
    }

}
