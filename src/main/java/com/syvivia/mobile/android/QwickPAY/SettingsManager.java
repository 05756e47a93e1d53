/*
 * Keeps the app's settings in one cached ApplicationSettings object, backed by several named
 * SharedPreferences files (Tip, Tax, Printer, Reader, Trans, DateStamped, PasscodeLock, Merchant),
 * and migrates old values on the first load. getApplicationSettings fills the cache lazily through
 * LoadSettings, which first runs checkForUpgrade. That method compares the version stored in the
 * System file with ApplicationSettings.VERSION and, for version 1, copies merchant, tax, tip and
 * reader values out of the configuration database. SaveSettings compares a caller's object with
 * the cache one group at a time and writes only the groups that changed, notifying an optional
 * SettingsAdapter for tip and printer changes. Doubles are stored as floats, and encrypted
 * database strings are recognised by Z_ and _Z markers.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvivia.mobile.android.upgrade.v1.ConfigurationDataHelper;
import com.syvivia.mobile.android.upgrade.v1.ConfigurationManager;
import com.syvivia.mobile.android.upgrade.v1.SyviViaCryptography;
import com.syvivia.mobile.android.upgrade.v1.QPCommon;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsManager
{
    /**
     * Optional listener set through setSettingsAdapter; SaveSettings checks it for null before
     * each notification, so it may stay unset.
     */
    protected SettingsAdapter mSettingsAdapter = null;

    public SettingsManager(Context context)
    {
        mContext = context;
    }

    /**
     * Used for every SharedPreferences lookup and by the configuration database helper, so it must
     * be non-null before any load, upgrade or save.
     */
    protected Context mContext;
    /**
     * In-memory cache of the stored settings, null until the first getApplicationSettings or
     * LoadSettings call fills it; SaveSettings updates it field by field as it writes each group.
     */
    private ApplicationSettings mApplicationSettings = null;

    /**
     * Returns 0.0 when the string is null or not a number, because Double.valueOf throws and the
     * exception is swallowed; for example "8.25" gives 8.25 and "abc" gives 0.0.
     */
    private double getDoubleValueFromString(String value)
    {
        double result = 0.0;

        try
        {
            Double obj = Double.valueOf(value);
            result = obj.doubleValue();
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Widens a stored float to double, keeping the float's rounding, so a rate saved as 0.1 reads
     * back as 0.10000000149011612 rather than 0.1.
     */
    private double getDoubleValueFromFloat(float value)
    {
        double result = 0.0;

        try
        {
            Float tmp = Float.valueOf(value);
            result = tmp.doubleValue();
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Narrows to float because SharedPreferences has no double type; precision beyond about seven
     * significant digits is lost, and values outside the float range become infinity.
     */
    private float getFloatValueFromDouble(double value)
    {
        float result = 0;

        try
        {
            Float tmp = Float.valueOf((float) value);
            result = tmp;
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Returns the plaintext for a Z_..._Z wrapped value, using QPCommon.APPSEED as the key, or an
     * empty string if anything throws, including a null argument, since the replace calls sit
     * inside the try.
     */
    static public String decryptData(String value)
    {
        String result = "";

        SyviViaCryptography crypto = new SyviViaCryptography();

        try
        {
            // Strip the "Z_" ... "_Z" markers that wrap encrypted values
            value = value.replace("Z_", "");
            // Both replace calls remove every occurrence of the marker, wherever it appears in the
            // string, not only at the ends.
            value = value.replace("_Z", "");

            result = crypto.decrypt(new String(QPCommon.APPSEED), value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Checks only for the two markers; a null value throws NullPointerException here.
     */
    static public boolean isEncrypted(String value)
    {
        return value.startsWith("Z_") && value.endsWith("_Z");
    }

    protected void checkForUpgrade()
    {
        // Mode 0 is Context.MODE_PRIVATE, as for every preferences file in this class; a missing
        // Version key defaults to 1, so an install that never stored a version is treated as
        // version 1.
        SharedPreferences pref = mContext.getSharedPreferences("System", 0);

        int nVersion = pref.getInt("Version", 1);

        if (nVersion < ApplicationSettings.VERSION)
        {
            // The new version is stored before migrating, because performUpgradeForV1 calls
            // getApplicationSettings, which re-enters LoadSettings and checkForUpgrade; the nested
            // check then finds the version current and does nothing instead of recursing.
            performUpgrade(nVersion, ApplicationSettings.VERSION);

            // Only version 1 has a migration step; any other older version just gets the new
            // version stamp.
            switch (nVersion)
            {
                case 1:
                    performUpgradeForV1();
                    break;
            }
        }
    }

    /**
     * fromVersion is not used; toVersion is written with commit, which writes synchronously.
     */
    protected void performUpgrade(int fromVersion, int toVersion)
    {
        SharedPreferences pref = mContext.getSharedPreferences("System", 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("Version", toVersion);
        editor.commit();
    }

    /**
     * Copies legacy values from the configuration database into a copy of the current settings,
     * then hands that copy to SaveSettings so only changed groups are written.
     */
    protected void performUpgradeForV1()
    {
        ConfigurationDataHelper configDataHelper = new ConfigurationDataHelper(mContext);

        configDataHelper.setDBName(QPCommon.QPCONFIG_DB_NAME);
        configDataHelper.openDB();

        // One ConfigurationManager serves as the query for every lookup; section and key are set
        // before each retrieveSingleConfiguration call, whose result is read from cd.value when it
        // returns true.
        ConfigurationManager cd = new ConfigurationManager();

        // Works on getCopy's result rather than on the cache, because SaveSettings compares its
        // argument with the cache and edits made on the cache itself would show no difference.
        ApplicationSettings settings = getApplicationSettings().getCopy();

        String temp;

        cd.section = "MerchantInfo";

        cd.key = "MerchantId";

        // A key that is not found leaves the field as it was copied from the current settings.
        if (configDataHelper.retrieveSingleConfiguration(cd))
        {
            if (isEncrypted(cd.value))
            {
                settings.mMerchantID = decryptData(cd.value);
            }
            else
            {
                settings.mMerchantID = cd.value;
            }
        }

        cd.key = "MerchantPwd";

        if (configDataHelper.retrieveSingleConfiguration(cd))
        {
            if (isEncrypted(cd.value))
            {
                settings.mMerchantPWD = decryptData(cd.value);
            }
            else
            {
                settings.mMerchantPWD = cd.value;
            }
        }

        cd.section = "Settings";

        cd.key = "TaxV2";

        if (configDataHelper.retrieveSingleConfiguration(cd))
        {
            // An unparsable TaxV2 value becomes a tax rate of 0.0 through
            // getDoubleValueFromString.
            settings.mTaxRate = getDoubleValueFromString(cd.value);
        }

        cd.key = "TipV2";

        if (configDataHelper.retrieveSingleConfiguration(cd))
        {
            // Only the first tip rate is migrated; mTip[1] and mTip[2] keep their loaded values.
            settings.mTip[0] = getDoubleValueFromString(cd.value);
        }

        cd.key = "DeviceType";

        if (configDataHelper.retrieveSingleConfiguration(cd))
        {
            temp = cd.value;

            // A null value or exactly "Audio" (case-sensitive) selects the audio reader; any other
            // value, including "audio", selects Bluetooth.
            if (temp == null)
            {
                settings.mReaderType = ApplicationSettings.READER_TYPE_AUDIO;
            }
            else if (temp.equals("Audio"))
            {
                settings.mReaderType = ApplicationSettings.READER_TYPE_AUDIO;
            }
            else
            {
                settings.mReaderType = ApplicationSettings.READER_TYPE_BLUETOOTH;
            }

        }

        // Runs while the outer LoadSettings is still inside checkForUpgrade; that LoadSettings
        // then builds a fresh object from the preferences this save has just written.
        SaveSettings(settings);
    }

    /**
     * Rebuilds the cache from scratch each time, replacing any earlier object; keys never written
     * fall back to the defaults below, such as a tip selection of 3 and line-item tally switched
     * on.
     */
    protected void LoadSettings()
    {
        checkForUpgrade();

        mApplicationSettings = new ApplicationSettings();

        SharedPreferences pref;

        pref = mContext.getSharedPreferences("Tip", 0);

        mApplicationSettings.mTipPrompt = pref.getBoolean("TipPrompt", false);
        mApplicationSettings.mTipType = pref.getInt("TipType", 0);
        // Each rate goes through getDoubleValueFromFloat, so the cached doubles carry float
        // rounding.
        mApplicationSettings.mTip[0] = getDoubleValueFromFloat(pref.getFloat("Rate1", (float) 0.0));
        mApplicationSettings.mTip[1] = getDoubleValueFromFloat(pref.getFloat("Rate2", (float) 0.0));
        mApplicationSettings.mTip[2] = getDoubleValueFromFloat(pref.getFloat("Rate3", (float) 0.0));
        mApplicationSettings.mTipSelection = pref.getInt("Selection", 3);

        pref = mContext.getSharedPreferences("Tax", 0);

        mApplicationSettings.mTaxRate = getDoubleValueFromFloat(pref.getFloat("Rate", (float) 0.0));

        pref = mContext.getSharedPreferences("Printer", 0);

        mApplicationSettings.mPrintReceipt = pref.getBoolean("PrintReceipt", false);
        mApplicationSettings.mPrinterType = pref.getInt("Type", 0);
        mApplicationSettings.mPrinterPort = pref.getString("Port", "");
        mApplicationSettings.mPrinterAddress = pref.getString("Address", "");

        pref = mContext.getSharedPreferences("Reader", 0);
        mApplicationSettings.mReaderType = pref.getInt("Type", 0);
        mApplicationSettings.mReaderName = pref.getString("Name", "");
        mApplicationSettings.mReaderAddress = pref.getString("ReaderAddress", "");
        mApplicationSettings.mReaderConfig = pref.getString("ReaderConfig", "");

        pref = mContext.getSharedPreferences("Trans", 0);

        mApplicationSettings.mSaveContactPrompt = pref.getBoolean("SaveContactPrompt", false);
        mApplicationSettings.mLineItemTally = pref.getBoolean("LineItemTally", true);
        mApplicationSettings.mSignatureOptional = pref.getBoolean("SignatureOptional", false);
        mApplicationSettings.mSignatureOptionalMinimum = getDoubleValueFromFloat(pref.getFloat("SignatureOptionalMinimum", (float) 0.0));
        // The key is spelled NoManuEntryPrompt here and in SaveSettings; renaming it in only one
        // place would lose the stored value.
        mApplicationSettings.mNoManualEntryPrompt = pref.getBoolean("NoManuEntryPrompt", false);

        pref = mContext.getSharedPreferences("DateStamped", 0);
        mApplicationSettings.mLastDateLoggedIn = pref.getString("LastDateLoggedIn", "");

        pref = mContext.getSharedPreferences("PasscodeLock", 0);
        mApplicationSettings.mPasscode = pref.getString("AppUnlockMethod", "");
        mApplicationSettings.mFunctionPasscode = pref.getString("FunctionUnlockMethod", "");
        mApplicationSettings.mFunctionProtected = pref.getString("FunctionProtected", "");

        pref = mContext.getSharedPreferences("Merchant", 0);
        mApplicationSettings.mMerchantID = pref.getString("MerchantID", "");
        mApplicationSettings.mMerchantPWD = pref.getString("MerchantPWD", "");
        mApplicationSettings.mMerchantAccountDemo = pref.getBoolean("MerchantDemo", false);
        mApplicationSettings.mMerchantValidated = pref.getBoolean("MerchantValidated", false);
    }

    /**
     * Needs the cache loaded, since a null mApplicationSettings throws here. Passcodes and the
     * merchant password are compared exactly; other string fields are compared ignoring case. For
     * those, a change only in letter case, such as "abc" to "ABC", is not saved,
     * and a null string field throws. Each group is committed on its own. Only tip and printer
     * changes notify the adapter.
     */
    public void SaveSettings(ApplicationSettings settings)
    {
        // Tip changes
        if (mApplicationSettings.mTipPrompt != settings.mTipPrompt
                || mApplicationSettings.mTipType != settings.mTipType
                || mApplicationSettings.mTip[0] != settings.mTip[0]
                || mApplicationSettings.mTip[1] != settings.mTip[1]
                || mApplicationSettings.mTip[2] != settings.mTip[2]
                || mApplicationSettings.mTipSelection != settings.mTipSelection)
        {
            // The cache is updated before writing so the editor reads the new values; a difference
            // in any one tip field rewrites all six keys.
            mApplicationSettings.mTipPrompt = settings.mTipPrompt;
            mApplicationSettings.mTipType = settings.mTipType;
            mApplicationSettings.mTip[0] = settings.mTip[0];
            mApplicationSettings.mTip[1] = settings.mTip[1];
            mApplicationSettings.mTip[2] = settings.mTip[2];
            mApplicationSettings.mTipSelection = settings.mTipSelection;

            SharedPreferences pref = mContext.getSharedPreferences("Tip", 0);

            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("TipPrompt", mApplicationSettings.mTipPrompt);
            editor.putInt("TipType", mApplicationSettings.mTipType);
            editor.putFloat("Rate1", getFloatValueFromDouble(mApplicationSettings.mTip[0]));
            editor.putFloat("Rate2", getFloatValueFromDouble(mApplicationSettings.mTip[1]));
            editor.putFloat("Rate3", getFloatValueFromDouble(mApplicationSettings.mTip[2]));
            editor.putInt("Selection", mApplicationSettings.mTipSelection);

            // The adapter is notified only after commit has written the values synchronously.
            editor.commit();

            if(mSettingsAdapter != null)
            {
                mSettingsAdapter.onTipPreferencesChange();
            }
        }

        // Tax changes
        if (mApplicationSettings.mTaxRate != settings.mTaxRate)
        {
            mApplicationSettings.mTaxRate = settings.mTaxRate;

            SharedPreferences pref = mContext.getSharedPreferences("Tax", 0);
            SharedPreferences.Editor editor = pref.edit();

            // The cache keeps the full double while the file keeps the rounded float, so after the
            // next LoadSettings the cached rate can differ slightly from what was passed in.
            editor.putFloat("Rate", getFloatValueFromDouble(mApplicationSettings.mTaxRate));

            editor.commit();
        }

        // Receipt Print
        if (mApplicationSettings.mPrintReceipt != settings.mPrintReceipt)
        {
            // PrintReceipt shares the Printer file with type, port and address, but it is
            // committed on its own and does not notify the adapter.
            mApplicationSettings.mPrintReceipt = settings.mPrintReceipt;

            SharedPreferences pref = mContext.getSharedPreferences("Printer", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("PrintReceipt", mApplicationSettings.mPrintReceipt);
            editor.commit();
        }

        // Printer changes
        if (mApplicationSettings.mPrinterType != settings.mPrinterType
                || mApplicationSettings.mPrinterPort.compareToIgnoreCase(settings.mPrinterPort) != 0
                || mApplicationSettings.mPrinterAddress.compareToIgnoreCase(settings.mPrinterAddress) != 0)
        {
            // All three printer fields are replaced when any one differs, and the adapter is
            // notified after the commit.
            mApplicationSettings.mPrinterType = settings.mPrinterType;
            mApplicationSettings.mPrinterPort = settings.mPrinterPort;
            mApplicationSettings.mPrinterAddress = settings.mPrinterAddress;

            SharedPreferences pref;
            pref = mContext.getSharedPreferences("Printer", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putInt("Type", mApplicationSettings.mPrinterType);
            editor.putString("Port", mApplicationSettings.mPrinterPort);
            editor.putString("Address", mApplicationSettings.mPrinterAddress);

            editor.commit();

            if(mSettingsAdapter != null)
            {
                mSettingsAdapter.onPrinterPreferencesChange();
            }
        }

        // Reader changes
        if (mApplicationSettings.mReaderType != settings.mReaderType
                || mApplicationSettings.mReaderName.compareToIgnoreCase(settings.mReaderName) != 0
                || mApplicationSettings.mReaderAddress.compareToIgnoreCase(settings.mReaderAddress) != 0
                || mApplicationSettings.mReaderConfig.compareToIgnoreCase(settings.mReaderConfig) != 0)
        {
            // Reader changes are written but do not notify the adapter.
            mApplicationSettings.mReaderType = settings.mReaderType;
            mApplicationSettings.mReaderName = settings.mReaderName;
            mApplicationSettings.mReaderAddress = settings.mReaderAddress;
            mApplicationSettings.mReaderConfig = settings.mReaderConfig;

            SharedPreferences pref;
            pref = mContext.getSharedPreferences("Reader", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putInt("Type", mApplicationSettings.mReaderType);
            editor.putString("Name", mApplicationSettings.mReaderName);
            editor.putString("ReaderAddress", mApplicationSettings.mReaderAddress);
            editor.putString("ReaderConfig", mApplicationSettings.mReaderConfig);

            editor.commit();
        }

        // No Manual Entry changes
        if (mApplicationSettings.mNoManualEntryPrompt != settings.mNoManualEntryPrompt)
        {
            mApplicationSettings.mNoManualEntryPrompt = settings.mNoManualEntryPrompt;

            // Shares the Trans file with the transaction group below; each block writes only its
            // own keys.
            SharedPreferences pref = mContext.getSharedPreferences("Trans", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("NoManuEntryPrompt", mApplicationSettings.mNoManualEntryPrompt);
            editor.commit();
        }

        // Transaction changes
        if (mApplicationSettings.mSaveContactPrompt != settings.mSaveContactPrompt
                || mApplicationSettings.mLineItemTally != settings.mLineItemTally
                || mApplicationSettings.mSignatureOptional != settings.mSignatureOptional
                || mApplicationSettings.mSignatureOptionalMinimum != settings.mSignatureOptionalMinimum) 
        {
            // A change in any of the four transaction fields rewrites all of them; the signature
            // minimum is narrowed to float like the rates.
            mApplicationSettings.mSaveContactPrompt = settings.mSaveContactPrompt;
            mApplicationSettings.mLineItemTally = settings.mLineItemTally;
            mApplicationSettings.mSignatureOptional = settings.mSignatureOptional;
            mApplicationSettings.mSignatureOptionalMinimum = settings.mSignatureOptionalMinimum;

            SharedPreferences pref = mContext.getSharedPreferences("Trans", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("SaveContactPrompt", mApplicationSettings.mSaveContactPrompt);
            editor.putBoolean("LineItemTally", mApplicationSettings.mLineItemTally);
            editor.putBoolean("SignatureOptional", mApplicationSettings.mSignatureOptional);
            editor.putFloat("SignatureOptionalMinimum", getFloatValueFromDouble(mApplicationSettings.mSignatureOptionalMinimum));

            editor.commit();
        }

        // Last Date LoggedIn
        if (mApplicationSettings.mLastDateLoggedIn.compareToIgnoreCase(settings.mLastDateLoggedIn) != 0)
        {
            // The value is stored as given; getDateStamp produces this kind of string but is not
            // called here.
            mApplicationSettings.mLastDateLoggedIn = settings.mLastDateLoggedIn;

            SharedPreferences pref = mContext.getSharedPreferences("DateStamped", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("LastDateLoggedIn", mApplicationSettings.mLastDateLoggedIn);
            editor.commit();
        }

        // Application Passcode changes
        if (mApplicationSettings.mPasscode.compareTo(settings.mPasscode) != 0 ||
                mApplicationSettings.mFunctionPasscode.compareTo(settings.mFunctionPasscode) != 0 ||
                mApplicationSettings.mFunctionProtected.compareToIgnoreCase(settings.mFunctionProtected) != 0)
        {
            // Passcodes are compared exactly while FunctionProtected is compared ignoring case;
            // all three are rewritten when any one differs.
            mApplicationSettings.mPasscode = settings.mPasscode;
            mApplicationSettings.mFunctionPasscode = settings.mFunctionPasscode;
            mApplicationSettings.mFunctionProtected = settings.mFunctionProtected;

            SharedPreferences pref = mContext.getSharedPreferences("PasscodeLock", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("AppUnlockMethod", mApplicationSettings.mPasscode);
            editor.putString("FunctionUnlockMethod", mApplicationSettings.mFunctionPasscode);
            editor.putString("FunctionProtected", mApplicationSettings.mFunctionProtected);
            editor.commit();
        }

        // Merchant Account Setup changes
        if (mApplicationSettings.mMerchantID.compareToIgnoreCase(settings.mMerchantID) != 0
                || mApplicationSettings.mMerchantPWD.compareTo(settings.mMerchantPWD) != 0
                || mApplicationSettings.mMerchantAccountDemo != settings.mMerchantAccountDemo
                || mApplicationSettings.mMerchantValidated != settings.mMerchantValidated)
        {
            // The merchant ID is compared ignoring case and the password exactly; a change to
            // either flag also rewrites both strings.
            mApplicationSettings.mMerchantID = settings.mMerchantID;
            mApplicationSettings.mMerchantPWD = settings.mMerchantPWD;
            mApplicationSettings.mMerchantAccountDemo = settings.mMerchantAccountDemo;
            mApplicationSettings.mMerchantValidated = settings.mMerchantValidated;

            SharedPreferences pref = mContext.getSharedPreferences("Merchant", 0);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("MerchantID", mApplicationSettings.mMerchantID);
            editor.putString("MerchantPWD", mApplicationSettings.mMerchantPWD);
            editor.putBoolean("MerchantDemo", mApplicationSettings.mMerchantAccountDemo);
            editor.putBoolean("MerchantValidated", mApplicationSettings.mMerchantValidated);

            editor.commit();
        }
    }

    /**
     * Returns the cached object itself, not a copy, so editing it changes the cache directly; a
     * later SaveSettings with that same object finds no difference and writes nothing.
     */
    public ApplicationSettings getApplicationSettings()
    {
        if (mApplicationSettings == null)
        {
            LoadSettings();
        }

        return mApplicationSettings;
    }

    public String getDateStamp()
    {
        // Uses a three-letter month name, two-digit day, four-digit year and a 12-hour clock with
        // an AM/PM marker, in the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        Date currentTime = new Date();

        return sdf.format(currentTime).toString();
    }

    /**
     * Passing null stops notifications, since SaveSettings checks for null before calling the
     * adapter.
     */
    public void setSettingsAdapter(SettingsAdapter settingsAdapter)
    {
        mSettingsAdapter = settingsAdapter;
    }
}
