/*
 * Declares callbacks for a ready command list, a fetched command, or an error.
 */
package com.syvivia.mobile.android.deviceconfig;

public interface RemoteServiceAdapter
{
	void onCommandList ();
	void onCommand (String sCommand);
	void onError (String sError);

}
