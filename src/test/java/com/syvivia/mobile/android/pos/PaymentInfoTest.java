package com.syvivia.mobile.android.pos;

import static org.junit.Assert.assertEquals;

import com.syvivia.mobile.android.common.TLVParser;

import org.junit.Test;

public class PaymentInfoTest {

    @Test
    public void maskedEMVDataFillsTheReceiptFields() {
        PaymentInfo info = new PaymentInfo();
        info.PaymentMethod = PaymentMethod.CHIP;

        info.setMaskedEMVData(TLVParser.getByteArrayFromHexString(
                "9F0607A0000000031010" + "500456495341" + "9F1C0454455231" + "950500000080009B02E800" + "8A023030"));

        assertEquals("A0000000031010", info.AID);
        assertEquals("VISA", info.ApplicationLabel);
        assertEquals("TER1", info.TID);
        assertEquals("0000008000", info.TVR);
        assertEquals("E800", info.TSI);
        assertEquals("3030", info.ARC);
        assertEquals(PaymentMethod.CHIP, info.PaymentMethod);
    }

    @Test
    public void readerARQCSetsContactlessNameAndLastDigits() {
        String track2 = TLVParser.getHexString(";411111******1111=2512?".getBytes());
        String data = "DFDF520106" + "DFDF5801" + "07" + "DFDF4D" + String.format("%02X", track2.length() / 2) + track2
                + "5F2008444F452F4A4F484E";
        String tlv = "F9" + String.format("%02X", data.length() / 2 + 2) + "70" + String.format("%02X", data.length() / 2) + data;
        PaymentInfo info = new PaymentInfo();

        info.setEMVData(TLVParser.getByteArrayFromHexString(String.format("%04X", tlv.length() / 2) + tlv));

        assertEquals(PaymentMethod.CONTACTLESS, info.PaymentMethod);
        assertEquals("411111******1111", info.AccountNumber);
        assertEquals("DOE/JOHN", info.AccountHolderName);
        assertEquals("7", info.EncryptedDataPadding3);
    }
}
