/*
 * Holds one set of application settings as public fields, next to string constants for setting
 * keys and group names, default values, and numeric codes for reader types, printer types, tip
 * types and tip selections. Callers read and write the fields directly. getCopy builds a separate
 * instance with the same values and gives it its own tip array, so changing tips on the copy
 * leaves the source unchanged.
 */
package com.syvivia.mobile.android.QwickPAY;

public class ApplicationSettings 
{
    public static final int VERSION = 2;
    
    /**
     * Each KEY_ constant holds the key text for one setting, and that text can differ from the
     * constant's name: KEY_NO_MANUAL_ENTRY_PROMPT, for example, holds "NoManuEntryPrompt".
     */
    public static final String KEY_VERSION               = "Version";
    public static final String KEY_TYPE                  = "Type";
    public static final String KEY_NAME                  = "Name";
    public static final String KEY_ADDRESS               = "Address";
    public static final String KEY_PORT                  = "Port";
    public static final String KEY_MODEL                 = "Model";
    public static final String KEY_SELECTION             = "Selection";
    
    public static final String KEY_SIGNATURE_OPTIONAL_MINIMUM = "SignatureOptionalMinimum";
    public static final String KEY_SAVE_CONTACT_PROMPT   = "SaveContactPrompt";
    public static final String KEY_SIGNATURE_OPTIONAL    = "SignatureOptional";
    public static final String KEY_NO_MANUAL_ENTRY_PROMPT = "NoManuEntryPrompt";
    
    public static final String KEY_LAST_DATE_LOGGED_IN_STAMP = "LastDateLoggedIn";
    public static final String KEY_APP_UNLOCK            = "AppUnlockMethod";
    public static final String KEY_FUNCTION_UNLOCK       = "FunctionUnlockMethod";
    public static final String KEY_FUNCTION_PROTECTED    = "FunctionProtected";
    
    public static final String KEY_MERCHANT_ID           = "MerchantID";
    public static final String KEY_MERCHANT_PWD          = "MerchantPWD";
    public static final String KEY_MERCHANT_DEMO         = "MerchantDemo";
    public static final String KEY_MERCHANT_VALIDATED    = "MerchantValidated";
    
    public static final String KEY_READER_ADDRESS        = "ReaderAddress";
    public static final String KEY_READER_CONFIG         = "ReaderConfig";
    public static final String KEY_PRINT_RECEIPT         = "PrintReceipt";
    
    public static final String KEY_LINE_ITEM_TALLY       = "LineItemTally";
    public static final String KEY_TIP_PROMPT            = "TipPrompt";
    public static final String KEY_TIP_TYPE              = "TipType";
    public static final String KEY_RATE                  = "Rate";
    public static final String KEY_RATE_1                = "Rate1";
    public static final String KEY_RATE_2                = "Rate2";
    public static final String KEY_RATE_3                = "Rate3";
    
    /**
     * These _PREF constants name groups of settings rather than single settings, and MERCH_PERF
     * belongs with them.
     */
    public static final String DATE_LOGGED_PREF          = "DateStamped";
    public static final String READER_PREF               = "Reader";
    public static final String PRINTER_PREF              = "Printer";
    public static final String PASSCODE_PREF             = "PasscodeLock";
    public static final String MERCH_PERF                = "Merchant";
    public static final String SYSTEM_PREF               = "System";
    public static final String TRANS_PREF                = "Trans";
    public static final String TAX_PREF                  = "Tax";
    public static final String TIP_PREF                  = "Tip";
    
    /**
     * By default signature skipping, contact saving and the no-manual-entry prompt are off, and
     * the signature minimum is zero.
     */
    public static final float SIGNATURE_OPTIONAL_MINIMUM_DEFAULT = (float)0.00;
    public static final boolean SAVE_CONTACT_PROMPT_DEFAULT = false;
    public static final boolean SIGNATURE_OPTIONAL_DEFAULT = false;
    public static final boolean NO_MANUAL_ENTRY_PROMPT_DEFAULT = false;
    
    /**
     * The unlock methods, merchant ID and merchant password all default to empty strings.
     */
    public static final String APP_UNLOCK_DEFAULT        = "";
    public static final String FUNCTION_UNLOCK_DEFAULT   = "";
    
    public static final String MERCHANT_PWD_DEFAULT      = "";
    public static final String MERCHANT_ID_DEFAULT       = "";
    
    /**
     * READER_TYPE_DEFAULT has the same value 0 as READER_TYPE_AUDIO, so an int comparison cannot
     * tell them apart. Codes 0 to 5 run consecutively, and the PPSCRA variants jump to 102 through
     * 105.
     */
    public static final int READER_TYPE_DEFAULT          = 0;
    public static final int READER_TYPE_AUDIO            = 0;
    public static final int READER_TYPE_BLEEMV           = 1;
    public static final int READER_TYPE_BLE              = 2;
    public static final int READER_TYPE_BLUETOOTH        = 3;
    public static final int READER_TYPE_USB              = 4;
    public static final int READER_TYPE_BLEEMV_T         = 5;
    public static final int READER_TYPE_PPSCRA_BLE       = 102;

    public static final int READER_TYPE_PPSCRA_WIFI      = 103;    
    public static final int READER_TYPE_PPSCRA_WIFI_TLS  = 104;    

    public static final int READER_TYPE_PPSCRA_BLE_GO    = 105;    

    /**
     * Printer type 0 is the default and 1 is the Star code.
     */
    public static final int PRINTER_TYPE_DEFAULT         = 0;
    public static final int PRINTER_TYPE_STAR            = 1;
    
    public static final boolean LINE_ITEM_TALLY_DEFAULT  = true;
    
    public static final float TAX_RATE_DEFAULT           = (float)0.00;
    public static final float TIP_DEFAULT_1              = (float)0.00;
    public static final float TIP_DEFAULT_2              = (float)0.00;
    public static final float TIP_DEFAULT_3              = (float)0.00;
    
    public static final int TIP_TYPE_PERCENTAGE          = 0;
    public static final int TIP_TYPE_AMOUNT              = 1;
    /**
     * The default is tied to TIP_TYPE_PERCENTAGE, so both equal 0.
     */
    public static final int TIP_TYPE_DEFAULT             = TIP_TYPE_PERCENTAGE;
    
    /**
     * Selection codes 0 to 2 match the three indexes of mTip, while codes 3 to 5 fall outside that
     * range. The default is the no-tip code 3.
     */
    public static final int TIP_SELECTION_TIP1           = 0;
    public static final int TIP_SELECTION_TIP2           = 1;
    public static final int TIP_SELECTION_TIP3           = 2;
    public static final int TIP_SELECTION_NO_TIP         = 3;
    public static final int TIP_SELECTION_CUSTOM_AMOUNT  = 4;
    public static final int TIP_SELECTION_CUSTOM_PERCENTAGE = 5;
    public static final int TIP_SELECTION_DEFAULT        = TIP_SELECTION_NO_TIP;
    
    public String 		mLastDateLoggedIn;    
    
    public int    		mReaderType;
    public String 		mReaderName; 
    public String 		mReaderAddress;  
    public String 		mReaderConfig;
    public String 		mPrinterPort;
    public String 		mPrinterAddress;
    public int    		mPrinterType;
    public boolean  	mPrintReceipt;
    
    /**
     * These are Boolean wrappers rather than primitives, so they start as null until assigned, and
     * unboxing a null one throws a NullPointerException.
     */
    public Boolean		mMerchantAccountDemo;
    public Boolean      mMerchantValidated;
    public String       mMerchantID;
    public String       mMerchantPWD;
    
    public String 		mPasscode;
    public String 		mFunctionPasscode;
    
    public String 		mFunctionProtected;
    
    public boolean 		mLineItemTally;
    public double  		mTaxRate;
    public boolean 		mTipPrompt;
    public int     		mTipType;
    /**
     * Allocated with three slots at construction, matching the three TIP_DEFAULT constants and the
     * three tip selection codes.
     */
    public double  		mTip[] = new double[3];
    public int     		mTipSelection;
    
    public boolean      mSaveContactPrompt;
    public boolean      mSignatureOptional;
    public double       mSignatureOptionalMinimum;
    public boolean      mNoManualEntryPrompt;
    
    /**
     * Primitive fields are copied by value, and String and Boolean fields share references with
     * the source; both types are immutable, so neither instance can change the other's values
     * through them. Only the tip array needs copying element by element.
     */
    ApplicationSettings getCopy()
    {
    	ApplicationSettings s = new ApplicationSettings();
    	
        s.mReaderType = mReaderType;
        s.mReaderName = mReaderName; 
    	s.mReaderAddress = mReaderAddress;
    	s.mReaderConfig = mReaderConfig;
    	
    	s.mPrinterType = mPrinterType;
        s.mPrinterPort = mPrinterPort;
        s.mPrinterAddress = mPrinterAddress;
        s.mPrintReceipt = mPrintReceipt;    	
        
        s.mTaxRate = mTaxRate;
        s.mTipPrompt = mTipPrompt;
        s.mTipType = mTipType;
        
        // The loop is bounded by the copy's array length of 3, so the source must still hold at
        // least three tips. Copying the entries instead of assigning the array keeps the two
        // instances from sharing one array.
        for(int i=0; i<s.mTip.length; i++)
        {
        	s.mTip[i] = mTip[i];	
        }
        
        s.mTipSelection = mTipSelection;
        
        s.mSaveContactPrompt = mSaveContactPrompt;
        
        s.mLineItemTally = mLineItemTally;
        
        s.mSignatureOptional = mSignatureOptional;
        s.mSignatureOptionalMinimum = mSignatureOptionalMinimum;
        s.mNoManualEntryPrompt = mNoManualEntryPrompt;
        
        s.mLastDateLoggedIn = mLastDateLoggedIn;
        
        s.mPasscode = mPasscode;
        s.mFunctionPasscode = mFunctionPasscode;
        
        s.mFunctionProtected = mFunctionProtected;
    	
        s.mMerchantID = mMerchantID;
        s.mMerchantPWD = mMerchantPWD;
        s.mMerchantAccountDemo = mMerchantAccountDemo;
        s.mMerchantValidated = mMerchantValidated;
        
    	return s;
    }
}
