/*
 * Holds card details typed in by hand; every field starts as an empty string rather than null.
 */
package com.syvivia.mobile.android.pos;

public class ManualEntryInfo
{
    public String AccountFirstName = "";
    public String AccountLastName = "";
    public String AccountNumber = "";
    public String ExpirationDate = "";
    public String CVV2= "";
}
