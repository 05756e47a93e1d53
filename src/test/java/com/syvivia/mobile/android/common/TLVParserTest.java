package com.syvivia.mobile.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class TLVParserTest {

    @Test
    public void findsTagsInsideContainersWithMultiByteTagsAndLongLengths() {
        // size header, F9 { DFDF25 "B1", FA { 70 { 5F20 "DOE" } }, DFDF59 with a 0x81 length of 130 bytes }
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 130; i++) big.append("5F");
        String body = "DFDF2501B1" + "FA08" + "7006" + "5F2003444F45" + "DFDF598182" + big;
        String f9 = "F9" + String.format("81%02X", body.length() / 2) + body;
        byte[] data = TLVParser.getByteArrayFromHexString(String.format("%04X", f9.length() / 2) + f9);

        List<HashMap<String, String>> list = TLVParser.parseEMVData(data, true, "");

        assertEquals("B1", TLVParser.getTagValue(list, "DFDF25"));
        assertEquals("444F45", TLVParser.getTagValue(list, "5F20"));
        assertEquals(big.toString(), TLVParser.getTagValue(list, "dfdf59"));
        assertEquals("", TLVParser.getTagValue(list, "9F06"));
        assertEquals("", TLVParser.getTagValue(null, "9F06"));
        assertNull(TLVParser.parseEMVData(null, false, ""));
    }

    @Test
    public void truncatedDataKeepsWhatWasWhole() {
        List<HashMap<String, String>> list = TLVParser.parseEMVData(TLVParser.getByteArrayFromHexString("8A02303095050000"), false, "");

        assertEquals("3030", TLVParser.getTagValue(list, "8A"));
        assertEquals("", TLVParser.getTagValue(list, "95"));
    }

    @Test
    public void hexAndTextHelpers() {
        assertEquals("00FF7A", TLVParser.getHexString(new byte[] {0, (byte) 0xFF, 0x7A}));
        assertEquals("", TLVParser.getHexString(null));
        assertNull(TLVParser.getByteArrayFromHexString("ABC"));
        assertNull(TLVParser.getByteArrayFromHexString("ZZ"));
        assertEquals("VISA", TLVParser.getTextString(TLVParser.getByteArrayFromHexString("56495341"), 0));
        assertEquals("", TLVParser.getTextString(null, 0));
    }
}
