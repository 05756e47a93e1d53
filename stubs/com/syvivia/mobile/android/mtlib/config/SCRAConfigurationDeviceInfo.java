/* Stand-in for the card reader SDK's configuration client (not on these machines): the phone a configuration is asked for. */
package com.syvivia.mobile.android.mtlib.config;

import java.util.TreeMap;

public class SCRAConfigurationDeviceInfo {
    final TreeMap<Integer, String> mProperties = new TreeMap<Integer, String>();

    /** Index 3 is the platform, 5 the phone model. */
    public void setProperty(int index, String value) {
        mProperties.put(index, value);
    }
}
