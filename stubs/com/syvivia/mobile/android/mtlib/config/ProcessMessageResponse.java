/* Stand-in for the card reader SDK's configuration client (not on these machines): a parsed configuration answer. */
package com.syvivia.mobile.android.mtlib.config;

import java.util.LinkedHashMap;

public class ProcessMessageResponse {
    final LinkedHashMap<String, String> mProperties = new LinkedHashMap<String, String>();

    public int getPropertyCount() {
        return mProperties.size();
    }
}
