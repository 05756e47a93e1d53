package com.syvivia.mobile.android.pos;

import com.syvivia.mobile.android.common.TLVParser;
import com.syvivia.mobile.android.mtlib.MTParser;

import java.util.HashMap;
import java.util.List;

/**
 * Card data gathered for one payment; the setters below parse TLV bytes into these fields.
 */
public class PaymentInfo {
    public PaymentMethod PaymentMethod; // indicates payment method //

    // Common payment properties //
    public String AccountHolderName; // Cardholder's name //
    public String AccountNumber; // Card number //
    public String AccountType; // Account type //

    public boolean Authenticated;

    public String EncryptedData; // Encrypted track data //
    public String EncryptedDataPadding; // Padding, bytes to be taken off encrypted
                                        // data //
    public String EncryptedData1; // Encrypted track 1 data //
    public String EncryptedData2; // Encrypted track 2 data //
    public String EncryptedData3; // Encrypted track 3 data (Tag DFDF59) //
    public String EncryptedDataType1; // Encryption type //
    public String EncryptedDataType2; // Encryption type //
    public String EncryptedDataType3; // Encrypted data type for EncryptedData3 (Tag DFDF57)
    public String EncryptedDataPadding1; // EncTrack1 padding //
    public String EncryptedDataPadding2; // EncTrack2 padding //
    public String EncryptedDataPadding3; // Encrypted data padding for
                                         // EncryptedData3 (Tag DFDF58)

    public String VendorSpecificData1; // Vendor specific data //
    public String VendorSpecificData2; // Vendor specific data //
    public String DeviceData1; // Tag DFDF25, Device specific data //
    public String DeviceData2; // Tag DFDF54, Device specific data //
    public String DeviceData3; // Tag DFDF56, Device specific data //
    public String DeviceDataEncryptionType1; // Encryption type for
                                             // DeviceData1
    public String DeviceDataEncryptionType2; // Encryption type for
                                             // DeviceData2 (Tag DFDF55)
    public String DeviceDataEncryptionType3; // Encryption type for
                                             // DeviceData3

    public String CVV; // Card Security Value //
    public String BillingZip; // Authorization, billing zip code //
    public String MMYY; // Expiration date, format MMYY //
    public String CVV2; // Security code //
    public String TID; // Tag 9F1C, Terminal ID //

    public String CardType; // Card type //
    public String AID; // Tag 9F06, Application identifier //
    public String IAD; // Tag 9F10, Issuer Application Data //
    public String ApplicationPreferredName; // Tag 9F12, Application Preferred Name
                                            // //
    public String ApplicationLabel; // Tag 50, Application Label //
    public String TVR; // Tag 95, TVR //
    public String ARC; // Tag 8A, ARC //
    public String TSI; // Tag 9B, TSI //

    private byte[] EMVData;
    private byte[] MaskedEMVData;
    private byte[] EMVBatchData;

    //// Additional Properties ////
    public byte CardTypeCode;
    public byte FallbackCode; // non-zero means fallback //

    // Initialize //
    public PaymentInfo() {
        PaymentMethod = PaymentMethod.MSR;
        Authenticated = false;

        // Common payment info //
        AccountHolderName = "";
        AccountNumber = "";
        AccountType = "";

        EncryptedData = ""; // Encrypted track data //
        EncryptedDataPadding = ""; // Padding, to be taken off encrypted data //
        EncryptedData1 = ""; // Encrypted track 1 data //
        EncryptedData2 = ""; // Encrypted track 2 data //
        EncryptedData3 = ""; // Encrypted track 3 data //
        EncryptedDataType1 = ""; // Encryption type //
        EncryptedDataType2 = ""; // Encryption type //
        EncryptedDataType3 = ""; // Encrypted data type for EncryptedData3
        EncryptedDataPadding1 = ""; // EncTrack1 padding //
        EncryptedDataPadding2 = ""; // EncTrack2 padding //
        EncryptedDataPadding3 = ""; // EncryptedData3 padding //

        VendorSpecificData1 = ""; // Vendor specific data //
        VendorSpecificData2 = ""; // Vendor specific data //
        DeviceData1 = ""; // Device specific data //
        DeviceData2 = ""; // Device specific data //
        DeviceData3 = ""; // Device specific data //
        DeviceDataEncryptionType1 = ""; // Encryption type for DeviceData1
        DeviceDataEncryptionType2 = ""; // Encryption type for DeviceData2
        DeviceDataEncryptionType3 = ""; // Encryption type for DeviceData3

        // Payment properties set by user //
        CVV = "";
        BillingZip = "";
        MMYY = "";
        CVV2 = "";
        TID = ""; // Tag 9F1C, Terminal identification, EMV only //

        // EMV payment info //
        CardType = "";
        AID = ""; // Tag 9F06, Application identifier //
        IAD = ""; // Tag 9F10, Issuer Application Data //
        ApplicationPreferredName = "";// Tag 9F12, Application Preferred Name //
        ApplicationLabel = ""; // Tag 50, Application Label //
        TVR = ""; // Tag 95, TVR //
        ARC = ""; // Tag 8A, ARC //
        TSI = ""; // Tag 9B, TSI //

        EMVData = null;
        MaskedEMVData = null;
        EMVBatchData = null;

        // additional properties //
        CardTypeCode = 0;
        FallbackCode = 0;
    }

    // //// Helper methods ////
    public String getMiddleName() {
        String MiddleName = "";
        return MiddleName;
    }

    /**
     * Returns first and middle names together, e.g. "DOE/JOHN A" gives "JOHN A".
     */
    public String getFirstName() {
        return PaymentInfoHelper.getFirstMiddleName(AccountHolderName);
    }

    public String getLastName() {
        return PaymentInfoHelper.getLastName(AccountHolderName);
    }

    // return true if card type is financial
    public boolean isFinancialCardType() {
        return (CardTypeCode == 0x01) || (CardTypeCode == 0x07);
    }

    // return true if MSR mode
    public boolean isMSRMode() {
        return (CardTypeCode == 0x01);
    }

    // return true if entrymethod = fallback
    public boolean isFallback() {
        return (FallbackCode != 0);
    }

    /**
     * A chip read whose card type code is financial (0x01 or 0x07) is reported as a swipe. Every
     * other method is returned unchanged.
     */
    public PaymentMethod getPhysicalPaymentMethod() {
        PaymentMethod result = PaymentMethod;
        // if chip is card type financial swipe
        if (PaymentMethod == PaymentMethod.CHIP) {
            if (isFinancialCardType()) {
                result = PaymentMethod.MSR;
            }
        }
        return result;
    }

    /**
     * Each field is overwritten only when its tag is present with a value, so values from the
     * constructor or an earlier call otherwise remain.
     */
    public void setEMVData(byte[] EMVData) {
        this.EMVData = EMVData;
        // CHIP is set before the card type tag is read, so a DFDF52 value of 0x06 or 0x08 can
        // still turn it into CONTACTLESS.
        PaymentMethod = PaymentMethod.CHIP;
        MTParser.getHexString(EMVData);
        List<HashMap<String, String>> dataArray = TLVParser.parseEMVData(this.EMVData, true, "");
        String temp = "";
        if (dataArray != null) {
            // Tag DFDF25, Device Specific Tag //
            temp = TLVParser.getTagValue(dataArray, "DFDF25");
            if (temp.length() > 0) {
                // More than 16 hex characters (8 bytes) is decoded as text; anything shorter is
                // kept as the hex string.
                if (temp.length() > 16) {
                    byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                    DeviceData1 = TLVParser.getTextString(bytes, 0);
                } else {
                    DeviceData1 = new String(temp);
                }
            }

            // Tag DFDF52, Card Type Code //
            temp = TLVParser.getTagValue(dataArray, "DFDF52");
            if (temp.length() > 0) {
                byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                // Only a value of exactly one byte is taken; a longer or unparsable value leaves
                // the card type code unchanged.
                if ((bytes != null) && (bytes.length == 1)) {
                    CardTypeCode = bytes[0];
                    if ((CardTypeCode == 0x06) || (CardTypeCode == (byte) 0x08)) {
                        PaymentMethod = PaymentMethod.CONTACTLESS;
                    }
                }
            }

            // Tag DFDF53, Fallback Code //
            temp = TLVParser.getTagValue(dataArray, "DFDF53");
            if (temp.length() > 0) {
                byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                if ((bytes != null) && (bytes.length == 1)) {
                    FallbackCode = bytes[0];
                }
            }

            // Tag DFDF54, Device Specific Tag //
            temp = TLVParser.getTagValue(dataArray, "DFDF54");
            if (temp.length() > 0) {
                DeviceData2 = temp;
            }

            // Tag DFDF55, Device Specific Tag Encrypt Type //
            temp = TLVParser.getTagValue(dataArray, "DFDF55");
            if (temp.length() > 0) {
                DeviceDataEncryptionType2 = temp;
            }

            // Tag DFDF56, Device Specific Tag //
            temp = TLVParser.getTagValue(dataArray, "DFDF56");
            if (temp.length() > 0) {
                DeviceData3 = temp;
            }

            // Tag DFDF57, Device Specific Tag Encrypt Type //
            temp = TLVParser.getTagValue(dataArray, "DFDF57");
            if (temp.length() > 0) {
                EncryptedDataType3 = temp;
            }

            // Tag DFDF58, Device Specific Tag Encrypt Pad //
            temp = TLVParser.getTagValue(dataArray, "DFDF58");
            // Reset to "0" on every call, so a missing tag or a value that is not a decimal number
            // leaves "0" rather than an older value.
            EncryptedDataPadding3 = "0";
            if (temp.length() > 0) {
                try {
                    // Read as a decimal number, e.g. "07" is stored as "7".
                    EncryptedDataPadding3 = String.valueOf(Integer.parseInt(temp));
                } catch (Exception e) {
                }
            }

            // Tag DFDF59, Device Specific Tag Encrypted Data //
            temp = TLVParser.getTagValue(dataArray, "DFDF59");
            if (temp.length() > 0) {
                EncryptedData3 = temp;
            }

            // Tag DFDF4D, Device Specific Tag //
            temp = TLVParser.getTagValue(dataArray, "DFDF4D");
            // DFDF4D takes precedence; DFDF33 is consulted only when DFDF4D is absent or empty.
            if (temp.length() > 0) {
                byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                String a = TLVParser.getTextString(bytes, 0);
                // The decoded text is passed as track 2, so the PAN is the text between ';' and
                // '='. Without both characters the account number becomes "".
                AccountNumber = PaymentInfoHelper.getMaskedPAN("", a);
            } else {
                // Tag DFDF33, Device Specific Tag; keep only the last 4 digits //
                temp = TLVParser.getTagValue(dataArray, "DFDF33");
                if (temp.length() > 0) {
                    byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                    String a = TLVParser.getTextString(bytes, 0);
                    String b = PaymentInfoHelper.getMaskedPAN("", a);
                    // Only the last four characters are kept, e.g. "4000********0002" gives
                    // "0002".
                    AccountNumber = PaymentInfoHelper.getTrailingString(b, 4);
                }
            }

            // Tag 5F20, Cardholder Name //
            temp = TLVParser.getTagValue(dataArray, "5F20");
            if (temp.length() > 0) {
                byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                String a = TLVParser.getTextString(bytes, 0).trim();
                AccountHolderName = a;
            }
        }
    }

    /**
     * Tags 9F06, 9F10, 95, 8A and 9B are kept as hex strings. 9F1C, 9F12 and 50 are decoded to
     * text. The payment method is not changed here.
     */
    public void setMaskedEMVData(byte[] MaskedEMVData) {
        this.MaskedEMVData = MaskedEMVData;
        List<HashMap<String, String>> dataArray = TLVParser.parseEMVData(this.MaskedEMVData, false, "");
        String temp = "";
        if (dataArray != null) {
            // AID Tag //
            temp = TLVParser.getTagValue(dataArray, "9F06");
            if (temp.length() > 0) {
                AID = temp;
            }
            // TID Tag //
            temp = TLVParser.getTagValue(dataArray, "9F1C");
            if (temp.length() > 0) {
                byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                String a = TLVParser.getTextString(bytes, 0);
                TID = a;
            }

            // Tag 9F10, Issuer Application Data //
            temp = TLVParser.getTagValue(dataArray, "9F10");
            if (temp.length() > 0) {
                IAD = temp;
            }
            // Tag 9F12, Application Preferred Name //
            temp = TLVParser.getTagValue(dataArray, "9F12");
            if (temp.length() > 0) {
                byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                String a = TLVParser.getTextString(bytes, 0);
                ApplicationPreferredName = a;
            }
            // Tag 50, Application Label //
            temp = TLVParser.getTagValue(dataArray, "50");
            if (temp.length() > 0) {
                byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                String a = TLVParser.getTextString(bytes, 0);
                ApplicationLabel = a;
            }

            // TVR Tag //
            temp = TLVParser.getTagValue(dataArray, "95");
            if (temp.length() > 0) {
                TVR = temp;
            }
            // ARC Tag //
            temp = TLVParser.getTagValue(dataArray, "8A");
            if (temp.length() > 0) {
                ARC = temp;
            }
            // TSI Tag //
            temp = TLVParser.getTagValue(dataArray, "9B");
            if (temp.length() > 0) {
                TSI = temp;
            }
        }
    }

    /**
     * Fills the cardholder name only when it is still empty. A name from tag 5F20, set by
     * setEMVData, therefore wins if that call came first.
     */
    public void setEMVBatchData(byte[] EMVBatchData) {
        this.EMVBatchData = EMVBatchData;
        List<HashMap<String, String>> dataArray = TLVParser.parseEMVData(this.EMVBatchData, true, "");
        String temp = "";
        if (dataArray != null) {
            // Cardholder name missing, take it from the masked track 1 //
            if ((AccountHolderName == null) || (AccountHolderName.isEmpty())) {
                // Tag DFDF31, masked track 1 //
                temp = TLVParser.getTagValue(dataArray, "DFDF31");
                if (temp.length() > 0) {
                    byte[] bytes = TLVParser.getByteArrayFromHexString(temp);
                    String a = TLVParser.getTextString(bytes, 0);
                    AccountHolderName = PaymentInfoHelper.getNameFromMaskedTrack1(a);
                }
            }
        }
    }

    /**
     * Returns the same array that was passed to the setter, not a copy.
     */
    public byte[] getEMVData() {
        return EMVData;
    }

    public byte[] getMaskedEMVData() {
        return MaskedEMVData;
    }

    public byte[] getEMVBatchData() {
        return EMVBatchData;
    }

}
