/*
 * Mutable record of one command's description, execution type, ID, name and value; the no-argument
 * constructor sets every field to an empty string, not null.
 */
package com.syvivia.mobile.android.deviceconfig;

public class CommandInfo 
{
	public String mDescription;
	public String mExecutionType;
	public String mID;
	public String mName;
	public String mValue;
	
	public CommandInfo()
	{
		mDescription = "";
		mExecutionType = "";
		mID = "";
		mName = "";
		mValue = "";
	}

	public CommandInfo(String description, String executionType, String id, String name, String value)
	{
		mDescription = description;
		mExecutionType = executionType;
		mID = id;
		mName = name;
		mValue = value;
	}
}
