/* Stand-in for the card reader SDK (not on these machines): the data of a swiped card. */
package com.syvivia.mobile.android.mtlib;

public interface IMTCardData {
    String getTrackDecodeStatus();
    String getMagnePrint();
    String getMagnePrintStatus();
    String getCardPAN();
    String getCardName();
    String getTrack1();
    String getTrack2();
    String getTrack3();
    String getDeviceSerial();
    String getKSN();
    String getCardServiceCode();
}
