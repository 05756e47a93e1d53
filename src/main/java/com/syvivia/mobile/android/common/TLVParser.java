package com.syvivia.mobile.android.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * BER-TLV parsing for the EMV data of the card readers and the gateway, and the hex helpers the
 * payment code shares. Each parsed element is a map with its tag, its parent's tag and its value as
 * upper-case hex; the elements inside a constructed tag follow it in the same flat list.
 */
public class TLVParser {
    private static final String KEY_TAG = "tag";
    private static final String KEY_PARENT = "parent";
    private static final String KEY_VALUE = "value";

    /**
     * With hasSizeHeader the data starts with a 2-byte big-endian length of the TLV data that
     * follows, as the readers send it. Parsing stops at the first element that runs past the end.
     * Returns null for null data.
     */
    public static List<HashMap<String, String>> parseEMVData(byte[] data, boolean hasSizeHeader, String parentTag) {
        if (data == null) {
            return null;
        }
        int offset = 0;
        int end = data.length;
        if (hasSizeHeader) {
            if (data.length < 2) {
                return new ArrayList<HashMap<String, String>>();
            }
            offset = 2;
            end = Math.min(data.length, 2 + (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
        }
        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        parse(data, offset, end, parentTag, result);
        return result;
    }

    private static void parse(byte[] data, int offset, int end, String parentTag, List<HashMap<String, String>> result) {
        while (offset < end) {
            // Tag: the low five bits all set mean more tag bytes follow, each with bit 8 set but the last
            int tagStart = offset;
            boolean constructed = (data[offset] & 0x20) != 0;
            if ((data[offset++] & 0x1F) == 0x1F) {
                while (offset < end && (data[offset] & 0x80) != 0) {
                    offset++;
                }
                offset++;
            }
            if (offset >= end) {
                return;
            }
            String tag = getHexString(data, tagStart, offset - tagStart);

            // Length: short form, or 0x80 plus the count of big-endian length bytes
            int length = data[offset++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                if (count > 3 || offset + count > end) {
                    return;
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[offset++] & 0xFF);
                }
            } else if (length == 0x80) {
                return;
            }
            if (offset + length > end) {
                return;
            }

            HashMap<String, String> element = new HashMap<String, String>();
            element.put(KEY_TAG, tag);
            element.put(KEY_PARENT, parentTag == null ? "" : parentTag);
            element.put(KEY_VALUE, getHexString(data, offset, length));
            result.add(element);
            // Multi-byte tags such as DFDF25 carry reader data, never nested elements
            if (constructed && tag.length() == 2) {
                parse(data, offset, offset + length, tag, result);
            }
            offset += length;
        }
    }

    /**
     * The hex value of the first element with the tag, or "" when the list is null or has none.
     */
    public static String getTagValue(List<HashMap<String, String>> list, String tagHex) {
        if (list != null && tagHex != null) {
            for (HashMap<String, String> element : list) {
                if (tagHex.equalsIgnoreCase(element.get(KEY_TAG))) {
                    return element.get(KEY_VALUE);
                }
            }
        }
        return "";
    }

    /**
     * Upper-case hex, two characters a byte, no separator; "" for null.
     */
    public static String getHexString(byte[] data) {
        return data == null ? "" : getHexString(data, 0, data.length);
    }

    private static String getHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(data[i] & 0x0F, 16)));
        }
        return sb.toString();
    }

    /**
     * Null for null, an odd count of digits or a character that is not hex.
     */
    public static byte[] getByteArrayFromHexString(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * The bytes from offset on read as text, one character a byte; "" for null.
     */
    public static String getTextString(byte[] data, int offset) {
        if (data == null || offset >= data.length) {
            return "";
        }
        return new String(data, offset, data.length - offset, StandardCharsets.ISO_8859_1);
    }
}
