/*
 * Stand-in for the card reader SDK's MTSCRA: these machines have no card reader. It plays one
 * reader: a run presents it a card (swipeCard with the card's tracks, insertCard with a chip
 * card's TLV) and the open reader reads it and reports through the Handler it was made with.
 * With no card presented it reports nothing and the app waits, as it would for a real card.
 * There are no keys here: the "encrypted" data it reports is the plain data in hex.
 */
package com.syvivia.mobile.android.mtlib;

import android.content.Context;
import android.os.Handler;

import com.syvivia.mobile.android.common.TLVParser;

import java.security.MessageDigest;
import java.util.Locale;

public class MTSCRA {
    // Handler message kinds (what); 0, 1 and 3 are those DeviceConfigManager reads
    public static final int MESSAGE_CONNECTION_STATE = 0;    // obj: MTConnectionState
    public static final int MESSAGE_CARD_DATA_STATE = 1;     // obj: MTCardDataState
    public static final int MESSAGE_CARD_DATA = 2;           // obj: IMTCardData of a swipe
    public static final int MESSAGE_DEVICE_RESPONSE = 3;     // obj: hex response to a command
    public static final int MESSAGE_TRANSACTION_STATUS = 4;  // obj: byte[] {event, status, progress}
    public static final int MESSAGE_ARQC = 5;                // obj: byte[] ARQC TLV with size header
    public static final int MESSAGE_TRANSACTION_RESULT = 6;  // obj: byte[] result TLV with size header
    public static final int MESSAGE_DATA_ENCRYPTED = 7;      // obj: byte[][] {serial, KSN, data}
    public static final int MESSAGE_ENCRYPTION_RESTRICTED = 8; // obj: Boolean
    public static final int MESSAGE_DEVICE_INFO = 9;         // obj: the reader's configuration text

    protected static final String DEVICE_SERIAL = "B3A7C2D90010";
    private static final String KEY_ID = "9010010B3A7C2D";
    private static final String STATUS_OK = "0000";
    private static final String STATUS_FAILED = "0701";

    private static MTSCRA sOpenReader;
    private static String[] sSwipedTracks;
    private static byte[] sInsertedCard;
    private static boolean sContactless;
    private static boolean sEncryptionRestricted;
    private static int sTransactionCounter;
    private static String sUpdateToken = "";

    private final Handler mHandler;
    private MTConnectionType mConnectionType = MTConnectionType.Audio;
    private boolean mConnected;
    private boolean mChipArmed;
    private String mAmount = "000000000000";

    public MTSCRA(Context context, Handler handler) {
        mHandler = handler;
    }

    /** A card swiped through the reader; track 3 may be empty. */
    public static synchronized void swipeCard(String track1, String track2, String track3) {
        sSwipedTracks = new String[] {track1, track2, track3};
        if (sOpenReader != null) {
            sOpenReader.readSwipe();
        }
    }

    /** A chip card (its EMV TLV) inserted, or tapped when contactless. */
    public static synchronized void insertCard(String cardTLVHex, boolean contactless) {
        sInsertedCard = TLVParser.getByteArrayFromHexString(cardTLVHex);
        sContactless = contactless;
        if (sOpenReader != null && sOpenReader.mChipArmed) {
            sOpenReader.readChip();
        }
    }

    /** The chip card taken out of the reader. */
    public static synchronized void removeCard() {
        sInsertedCard = null;
    }

    /** Bulk encryption restricted until the device-configuration service's command lifts it. */
    public static synchronized void restrictEncryption(boolean restricted) {
        sEncryptionRestricted = restricted;
    }

    public void setConnectionType(MTConnectionType connectionType) {
        mConnectionType = connectionType;
    }

    public void setAddress(String address) {
    }

    public void setDeviceConfiguration(String configuration) {
    }

    public void openDevice() {
        synchronized (MTSCRA.class) {
            sOpenReader = this;
            mConnected = true;
        }
        post(MESSAGE_CONNECTION_STATE, MTConnectionState.Connecting);
        post(MESSAGE_CONNECTION_STATE, MTConnectionState.Connected);
        synchronized (MTSCRA.class) {
            if (sSwipedTracks != null) {
                readSwipe();
            }
        }
    }

    public void closeDevice() {
        synchronized (MTSCRA.class) {
            if (sOpenReader == this) {
                sOpenReader = null;
            }
            mConnected = false;
            mChipArmed = false;
        }
        post(MESSAGE_CONNECTION_STATE, MTConnectionState.Disconnected);
    }

    public boolean isDeviceConnected() {
        return mConnected;
    }

    /**
     * Answers the reader commands the app sends (hex; the audio reader's come wrapped in C102 and
     * 8402 and its answers go back wrapped the same way). 0 when the command was taken.
     */
    public int sendCommandToDevice(String command) {
        if (!mConnected || command == null) {
            return 1;
        }
        boolean audio = mConnectionType == MTConnectionType.Audio;
        if (audio) {
            command = unwrap(unwrap(command, "C102"), "8402");
        }
        String response;
        synchronized (MTSCRA.class) {
            response = answer(command.toUpperCase(Locale.US));
        }
        if (audio) {
            response = tlv("C102", tlv("8402", response));
        }
        post(MESSAGE_DEVICE_RESPONSE, response);
        return 0;
    }

    private String answer(String command) {
        if (command.equals("0900")) {
            return STATUS_OK + ksn();
        } else if (command.equals("1900")) {
            sUpdateToken = hash(DEVICE_SERIAL + System.nanoTime()).substring(0, 16);
            return STATUS_OK + sUpdateToken;
        } else if (command.equals("000103")) {
            return STATUS_OK + TLVParser.getHexString(DEVICE_SERIAL.getBytes());
        } else if (command.equals("1500")) {
            return STATUS_OK + (sEncryptionRestricted ? "02" : "03");
        } else if (command.startsWith("1F")) {
            // Bulk encryption unlock, valid only with the update token this reader last gave
            if (!sUpdateToken.isEmpty() && command.substring(2).equals(sUpdateToken)) {
                sEncryptionRestricted = false;
                sUpdateToken = "";
                return STATUS_OK;
            }
            return STATUS_FAILED;
        } else if (command.equals("0200")) {
            return STATUS_OK;
        }
        return STATUS_FAILED;
    }

    /** Arms the reader for a chip (or contactless) card; a swipe is always read. */
    public int startTransaction(double amount, boolean chip) {
        synchronized (MTSCRA.class) {
            mAmount = String.format(Locale.US, "%012d", Math.round(amount * 100));
            mChipArmed = chip;
            if (chip && sInsertedCard != null) {
                readChip();
            }
        }
        return mConnected ? 0 : 1;
    }

    public int cancelTransaction() {
        mChipArmed = false;
        return 0;
    }

    public int setUserSelectionResult(byte status, byte selection) {
        return mChipArmed ? 0 : 1;
    }

    /** The host's answer to the ARQC: tag 8A "00" approves, then the card is done with. */
    public int setAcquirerResponse(byte[] response) {
        if (!mChipArmed || sInsertedCard == null) {
            return 1;
        }
        String arc = TLVParser.getTagValue(TLVParser.parseEMVData(response, true, ""), "8A");
        boolean approved = arc.equals("3030");
        byte[] card = sInsertedCard;
        String maskedTrack1 = "%B" + mask(tag(card, "5A")) + "^" + text(tag(card, "5F20")) + "^?";
        String result = tlv("F9", tlv("DFDF1A", approved ? "00" : "02")
                + tlv("DFDF31", TLVParser.getHexString(maskedTrack1.getBytes())));
        post(MESSAGE_TRANSACTION_STATUS, new byte[] {(byte) (sContactless ? 0x1C : 0x0A), 0, 0});
        post(MESSAGE_TRANSACTION_RESULT, sizeHeader(result));
        mChipArmed = false;
        return 0;
    }

    /** The reader's own answer: restricted or not, through the Handler. */
    public int requestEncryptionRestriction() {
        post(MESSAGE_ENCRYPTION_RESTRICTED, sEncryptionRestricted);
        return 0;
    }

    /** Encrypts (here: passes on) data under the reader's key; refused while restricted. */
    public int encryptData(byte[] data) {
        if (!mConnected || sEncryptionRestricted) {
            return 1;
        }
        post(MESSAGE_DATA_ENCRYPTED, new byte[][] {DEVICE_SERIAL.getBytes(), TLVParser.getByteArrayFromHexString(ksn()), data});
        return 0;
    }

    private void readSwipe() {
        final String[] tracks = sSwipedTracks;
        sSwipedTracks = null;
        post(MESSAGE_CARD_DATA_STATE, MTCardDataState.DataReady);
        post(MESSAGE_CARD_DATA, cardData(new SwipedCard(tracks, ksn())));
        post(MESSAGE_CARD_DATA_STATE, MTCardDataState.DataNotReady);
    }

    /** What this reader reports of a swiped card. */
    protected Object cardData(SwipedCard card) {
        return card;
    }

    private void readChip() {
        byte[] card = sInsertedCard;
        String pan = tag(card, "5A");
        String expiry = tag(card, "5F24");
        String maskedTrack2 = ";" + mask(pan) + "=" + (expiry.length() >= 4 ? expiry.substring(0, 4) : "") + "?";
        String data = tlv("DFDF52", sContactless ? "06" : "05")
                + tlv("DFDF53", "00")
                + tlv("DFDF4D", TLVParser.getHexString(maskedTrack2.getBytes()))
                + tlv("5F20", tag(card, "5F20"))
                + tlv("9F02", mAmount)
                + tlv("DFDF57", "80")
                + tlv("DFDF58", "00")
                + tlv("DFDF59", TLVParser.getHexString(card));
        String arqc = tlv("F9", tlv("DFDF54", ksn()) + tlv("DFDF55", "82")
                + tlv("DFDF25", TLVParser.getHexString(DEVICE_SERIAL.getBytes())) + tlv("FA", tlv("70", data)));
        post(MESSAGE_TRANSACTION_STATUS, new byte[] {0x01, 0, 0});
        post(MESSAGE_ARQC, sizeHeader(arqc));
    }

    protected static String ksn() {
        return KEY_ID + String.format(Locale.US, "%06X", ++sTransactionCounter);
    }

    protected void post(int what, Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    private static String tag(byte[] tlv, String tag) {
        return TLVParser.getTagValue(TLVParser.parseEMVData(tlv, false, ""), tag);
    }

    private static String text(String hex) {
        return TLVParser.getTextString(TLVParser.getByteArrayFromHexString(hex), 0);
    }

    /** First six and last four digits shown. */
    static String mask(String pan) {
        if (pan.length() < 10) {
            return pan;
        }
        return pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
    }

    private static String tlv(String tag, String valueHex) {
        int length = valueHex.length() / 2;
        String len = length < 0x80 ? String.format("%02X", length) : String.format("82%04X", length);
        return tag + len + valueHex;
    }

    private static byte[] sizeHeader(String tlvHex) {
        return TLVParser.getByteArrayFromHexString(String.format("%04X", tlvHex.length() / 2) + tlvHex);
    }

    /** The value of a two-byte-tag wrapper such as C102, or the command as it is. */
    private static String unwrap(String command, String tag) {
        if (!command.toUpperCase(Locale.US).startsWith(tag) || command.length() < 6) {
            return command;
        }
        int length = Integer.parseInt(command.substring(4, 6), 16);
        int start = 6;
        if (length > 0x80) {
            start = 6 + 2 * (length & 0x7F);
            length = Integer.parseInt(command.substring(6, start), 16);
        }
        return command.substring(start, Math.min(command.length(), start + 2 * length));
    }

    static String hash(String text) {
        try {
            return TLVParser.getHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
        } catch (Exception e) {
            return "";
        }
    }

    /** What the reader read from a swiped card. */
    protected static class SwipedCard implements IMTCardData {
        private final String[] mTracks;
        private final String mKSN;

        SwipedCard(String[] tracks, String ksn) {
            mTracks = tracks;
            mKSN = ksn;
        }

        public String track(int i) {
            return mTracks[i] == null ? "" : mTracks[i];
        }

        /** Two hex digits a track: 00 read, 01 not readable, 02 blank. */
        public String getTrackDecodeStatus() {
            String status = "";
            for (int i = 0; i < 3; i++) {
                String t = track(i);
                char start = i == 0 ? '%' : ';';
                status += t.isEmpty() ? "02" : (t.charAt(0) == start && t.endsWith("?") ? "00" : "01");
            }
            return status;
        }

        public String getMagnePrint() {
            return track(1).isEmpty() ? "" : hash(track(1)) + hash(track(0));
        }

        public String getMagnePrintStatus() {
            return "00002000";
        }

        public String getCardPAN() {
            String t2 = track(1);
            int end = t2.indexOf('=');
            return end > 1 ? t2.substring(1, end) : "";
        }

        public String getCardName() {
            String[] fields = track(0).split("\\^");
            return fields.length > 1 ? fields[1] : "";
        }

        public String getTrack1() {
            return TLVParser.getHexString(track(0).getBytes());
        }

        public String getTrack2() {
            return TLVParser.getHexString(track(1).getBytes());
        }

        public String getTrack3() {
            return TLVParser.getHexString(track(2).getBytes());
        }

        public String getDeviceSerial() {
            return DEVICE_SERIAL;
        }

        public String getKSN() {
            return mKSN;
        }

        /** The three digits after the expiry date on track 2. */
        public String getCardServiceCode() {
            String t2 = track(1);
            int sep = t2.indexOf('=');
            return sep > 0 && t2.length() >= sep + 8 ? t2.substring(sep + 5, sep + 8) : "";
        }
    }
}
