/* Stand-in for the card reader SDK (not on these machines): its hex helpers. */
package com.syvivia.mobile.android.mtlib;

import com.syvivia.mobile.android.common.TLVParser;

public class MTParser {
    public static String getHexString(byte[] data) {
        return TLVParser.getHexString(data);
    }

    public static byte[] getByteArrayFromHexString(String hex) {
        return TLVParser.getByteArrayFromHexString(hex);
    }
}
