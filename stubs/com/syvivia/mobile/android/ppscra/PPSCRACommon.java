/* Stand-in for the PIN pad reader SDK (not on these machines): its hex helpers. */
package com.syvivia.mobile.android.ppscra;

import com.syvivia.mobile.android.common.TLVParser;

public class PPSCRACommon {
    public static String getHexString(byte[] data) {
        return TLVParser.getHexString(data);
    }

    /** The bytes from offset on, each two hex digits, with the separator (if any) between them. */
    public static String getHexString(byte[] data, int offset, String separator) {
        String hex = TLVParser.getHexString(data).substring(2 * offset);
        return separator == null ? hex : hex.replaceAll("(..)(?!$)", "$1" + separator);
    }

    public static byte[] getByteArrayFromHexString(String hex, String separator) {
        return TLVParser.getByteArrayFromHexString(separator == null ? hex : hex.replace(separator, ""));
    }
}
