/* Stand-in for the PIN pad reader SDK (not on these machines): the data of a card the PIN pad read. */
package com.syvivia.mobile.android.ppscra;

public class CardDataInfo {
    public String Track1 = "";
    public String Track2 = "";
    public byte[] EncryptedTrack1;
    public byte[] EncryptedTrack2;
    public byte[] EncryptedTrack3;
    public byte[] MagnePrint;
    public byte[] MagnePrintStatus;
    public byte[] PINPADSerialNumber;
    public byte[] KSN;
    private final int mTrack1DecodeStatus;
    private final int mTrack2DecodeStatus;
    private final String mName;

    public CardDataInfo(int track1DecodeStatus, int track2DecodeStatus, String name) {
        mTrack1DecodeStatus = track1DecodeStatus;
        mTrack2DecodeStatus = track2DecodeStatus;
        mName = name;
    }

    /** 0 when track 1 was read. */
    public int getTrack1DecodeStatus() {
        return mTrack1DecodeStatus;
    }

    /** 0 when track 2 was read. */
    public int getTrack2DecodeStatus() {
        return mTrack2DecodeStatus;
    }

    public String getName() {
        return mName;
    }
}
