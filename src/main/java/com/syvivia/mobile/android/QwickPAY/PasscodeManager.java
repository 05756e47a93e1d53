/*
 * Stores and checks two passcodes, one for the app and one for protected functions, and keeps the
 * per-function protection flags, all through the ApplicationSettings held by the SessionManager.
 * Passcodes are saved as signatures from the security manager and checked with verifySignature,
 * and an empty input saves an empty value. The protection flags live in settings as a
 * comma-separated string of 1s and 0s, which is parsed into a list of SelectionItem at
 * construction and written back by saveFunctionSelections(). Each save works on the object from
 * getCopy() and passes it to SaveSettings().
 */
package com.syvivia.mobile.android.QwickPAY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PasscodeManager {
    public enum FunctionType {
        VOID,
        REFUND,
        SETTINGS,
        MERCHANT_INFO,
        NONE
    };

    protected SessionManager mSessionManager;
    
    /**
     * Names in the same order as the first four FunctionType values; isFunctionProtected() relies
     * on this, since it looks items up by enum ordinal.
     */
    protected String[] FUNCTION_LIST = {
            "Void",
            "Refund",
            "Settings",
            "Merchant Info"
    };
    
    protected ArrayList<SelectionItem> mFunctionSelectionList;
    
    public PasscodeManager(SessionManager sessionManager) {
        mSessionManager = sessionManager;
        
        loadFunctionSelectionList();
    }

    public boolean hasPasscode() {
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
        boolean hasPasscode = (applicationSettings.mPasscode != null &&
                               !applicationSettings.mPasscode.isEmpty());
        
        return hasPasscode;
    }
    
    public void savePasscode(String passcode) {
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings().getCopy();
        
        if (applicationSettings != null) {
            if (passcode == null || passcode.isEmpty()) {
                applicationSettings.mPasscode = "";
            }
            else {
                // Only the signature of the passcode is stored; verifyPasscode() compares later
                // input against it.
                applicationSettings.mPasscode = mSessionManager.getSecurityManager().getSignature(passcode);
            } 
            
            mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
        }
    }
    
    public boolean verifyPasscode(String passcode) {
        boolean verified = false;
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
        
        if (applicationSettings != null) {
            verified = mSessionManager.getSecurityManager().verifySignature(passcode, applicationSettings.mPasscode); 
        }
        
        return verified;
    }
    
    public boolean hasFunctionPasscode() {
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
        boolean hasPasscode = (applicationSettings.mFunctionPasscode != null &&
                applicationSettings.mFunctionPasscode.isEmpty() == false);
        
        return hasPasscode;
    }
    
    public boolean verifyFunctionPasscode(String passcode) {
        boolean verified = false;
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
        
        if (applicationSettings != null) {
            verified = mSessionManager.getSecurityManager().verifySignature(passcode, applicationSettings.mFunctionPasscode); 
        }
 
        return verified;
    }
    
    public void saveFunctionPasscode(String passcode) {
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings().getCopy();
        
        if (applicationSettings != null) {
            if (passcode == null || passcode.isEmpty() == true) {
                applicationSettings.mFunctionPasscode = "";
            }
            else {
                applicationSettings.mFunctionPasscode = mSessionManager.getSecurityManager().getSignature(passcode);
            } 
            
            mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
        }
    }
    
    public ArrayList<SelectionItem> getFunctionSelectionList() {
        return mFunctionSelectionList;
    }

    /**
     * Looks up the item at the enum's ordinal; NONE has ordinal 4, which is past the four items,
     * so get() throws, the exception is caught and the result is false.
     */
    public boolean isFunctionProtected(FunctionType functionType) {
        SelectionItem selectionItem = null; 
        
        try {
            int index = functionType.ordinal();
            
            selectionItem = mFunctionSelectionList.get(index);
        }
        catch (Exception ex) {
            //
            // Ignore invalid function types
            //
        }
        
        return (selectionItem != null) ? selectionItem.getEnabled() : false;
    }
    
    /**
     * Builds one unprotected item per function name, then applies the stored flags by position;
     * tokens past the list are ignored, and items without a token stay unprotected.
     */
    public void loadFunctionSelectionList() {
        mFunctionSelectionList = new ArrayList<SelectionItem>();
        
        for (int index = 0; index < FUNCTION_LIST.length; index++) {
            SelectionItem selectionItem = new SelectionItem(FUNCTION_LIST[index], false);
            
            mFunctionSelectionList.add(selectionItem);
        }
        
        String functionProtected = mSessionManager.getApplicationSettings().mFunctionProtected;
        
        if (functionProtected != null && functionProtected.isEmpty() == false) {
            // Splits on any run of whitespace, asterisks or commas, so "1, 0,1" gives the tokens
            // "1", "0" and "1".
            String delims = "[\\s*,]+";
            List<String> functionTokens = new ArrayList<String>(Arrays.asList(functionProtected.split(delims)));
            
            if (functionTokens.size() > 0) {
                for (int index = 0; index < mFunctionSelectionList.size(); index++) {
                    if (index < functionTokens.size()) { 
                        boolean enabled = false;
                        
                        try {
                            // A token counts as protected only if it parses to an integer above 0;
                            // non-numeric tokens such as "x" count as unprotected.
                            int value = Integer.parseInt(functionTokens.get(index));
                            
                            enabled = (value > 0);
                        }
                        catch (Exception ex) {
                            //
                            // ignore exceptions
                            //
                        }
                        
                        mFunctionSelectionList.get(index).setEnabled(enabled);
                    }
                }
            }            
        }
    }
    
    /**
     * Keeps the given list as the current selections and encodes it in order, for example
     * protected, unprotected, protected, unprotected gives "1,0,1,0"; a null or empty list stores
     * an empty string.
     */
    public void saveFunctionSelections(ArrayList<SelectionItem> selectionList) {
        mFunctionSelectionList = selectionList;
        String functionProtected = "";
        
        if (mFunctionSelectionList != null && mFunctionSelectionList.size() > 0) {
            for (int index = 0; index < mFunctionSelectionList.size(); index++) {
                boolean enabled = mFunctionSelectionList.get(index).getEnabled();
                
                if (functionProtected.isEmpty() == true) {
                    functionProtected = enabled ? "1" : "0";
                }
                else {
                    functionProtected += "," + (enabled ? "1" : "0");
                }
            }
        }
        
        ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings().getCopy();
        
        if (applicationSettings != null) {
            applicationSettings.mFunctionProtected = functionProtected;
            
            mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
        }
    }
}
