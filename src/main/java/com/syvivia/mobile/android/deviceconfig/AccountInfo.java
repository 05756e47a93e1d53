/*
 * Holds the username, password and customer code, set once in the constructor; DeviceConfigManager
 * keeps one and passes it to its remote-service requests.
 */
package com.syvivia.mobile.android.deviceconfig;

public class AccountInfo
{
	private String mUsername;
	private String mPassword;
	private String mCustomerCode;
	
	public AccountInfo(String username, String password, String customerCode)
	{
		mUsername = username;
		mPassword = password;
		mCustomerCode = customerCode;
	}
	
    public String getUsername() { return mUsername; }

    public String getPassword() { return mPassword; }
    
    public String getCustomerCode() { return mCustomerCode; }
}
