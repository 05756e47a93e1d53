/*
 * Holds the outcome of validating a merchant: the settings used, a validity flag, and the logo,
 * header and footer shown for that merchant. Both constructors start it invalid, with no logo and
 * an empty header and footer. DemoPaymentProcessor.validateMerchant sets the flag to true and
 * attaches the default logo when one is set.
 */
package com.syvivia.mobile.android.pos;

import android.graphics.Bitmap;

public class MerchantInfo
{
    private MerchantSettings mMerchantSettings;
    private boolean mIsValid;
    private Bitmap mBitmap;
    private String mHeader;
    private String mFooter;

    public MerchantInfo()
    {
        // The no-argument form leaves the settings null until setMerchantSettings is called, so
        // getMerchantSettings can return null.
        mMerchantSettings = null;
        mIsValid = false;
        mBitmap = null;
        mHeader = "";
        mFooter = "";
    }

    public MerchantInfo(MerchantSettings merchantSettings)
    {
        mMerchantSettings = merchantSettings;
        mIsValid = false;
        mBitmap = null;
        mHeader = "";
        mFooter = "";
    }

    public void setMerchantSettings(MerchantSettings merchantSettings)
    {
        mMerchantSettings = merchantSettings;
    }

    public void setIsValid(boolean isValid)
    {
        mIsValid = isValid;
    }

    public void setMerchantLogo(Bitmap bitmap)
    {
        mBitmap = bitmap;
    }

    public void setMerchantHeader(String header)
    {
        mHeader = header;
    }

    public void setMerchantFooter(String footer)
    {
        mFooter = footer;
    }

    public MerchantSettings getMerchantSettings()
    {
        return mMerchantSettings;
    }

    public boolean getIsValid()
    {
        return mIsValid;
    }

    public Bitmap getMerchantLogo()
    {
        return mBitmap;
    }

    public String getMerchantHeader()
    {
        return mHeader;
    }

    public String getMerchantFooter()
    {
        return mFooter;
    }

}
