/*
 * Card reading result with fixed sample contents, used in place of a real card reader. Each getter
 * returns one of the preset fields or a constant, so every instance reports the same swipe.
 * Getters with no sample value return an empty string, zero or null.
 */
package com.syvivia.mobile.android.pos;

import com.syvivia.mobile.android.mtlib.IMTCardData;

public class DemoCardData implements IMTCardData {
			
	/**
	 * The three status codes are only read by getTrackDecodeStatus.
	 */
	String mTrack1DecodeStatus = "00";
	String mTrack2DecodeStatus = "00";
	String mTrack3DecodeStatus = "02";
	
	/**
	 * Fixed sample values; nothing in the class changes them.
	 */
	String mMaskedTrack1 = "%B1234567890984321^CARDHOLDER/JOHN Q^2202000000000000000000000000000?";
	String mMaskedTrack2 = ";1234567890984321=2202000000000000000?";
	String mMaskedTrack3 = "00";
	String mEncryptedTrack1 = "1234567890984321";
	String mEncryptedTrack2 = "1234567890984321";
	String mEncryptedTrack3 = "";
	String mMaskedPAN = "1234567890984321";
	String mEncryptedMagneprint = "1234567890984321";
	String mMagneprintStatus = "000000";
	String mDeviceKSN = "1234567890984321";
	String mDeviceSerialNumberSyviVia = "";
	
	String mCardName = "CARDHOLDER/JOHN Q";
	String mCardPAN= "1234567890984321";
	String mCardLast4= "4321";
	String mCardExpDate = "2202";

	/**
	 * The unmasked getters return the mEncryptedTrack fields, and the Masked variants return the
	 * mMaskedTrack fields.
	 */
	public String getTrack1() { 
		return mEncryptedTrack1; 
	}
	public String getTrack2() { 
		return mEncryptedTrack2; 
	}
	public String getTrack3() { 
		return mEncryptedTrack3; 
	}
	public String getTrack1Masked() { 
		return mMaskedTrack1; 
	}
	public String getTrack2Masked() { 
		return mMaskedTrack2; 
	}	
	public String getTrack3Masked() { 
		return mMaskedTrack3; 
	}	
	public String getMagnePrint() { 
		return mEncryptedMagneprint; 	
	}
	public String getMagnePrintStatus() { 
		return mMagneprintStatus; 
	}	
	/**
	 * Returns mDeviceSerialNumberSyviVia, which is empty, so it matches getSyviViaDeviceSerial.
	 */
	public String getDeviceSerial() { 
		return mDeviceSerialNumberSyviVia; 
	}
	public String getKSN() { 
		return mDeviceKSN; 
	}
	public String getCardExpDate() {
		return mCardExpDate;
	}
	public String getCardLast4() {
		return mCardLast4;
	}
	public String getCardName() {
		return mCardName;
	}
	public String getCardPAN() {
		return mCardPAN;
	}
	/**
	 * Counts the characters of the stored PAN; for the 16-character sample this returns 16.
	 */
	public int getCardPANLength() {
		return mCardPAN.length();
	}
	/**
	 * Joins the three two-character codes in track order: "00", "00" and "02" give "000002".
	 */
	public String getTrackDecodeStatus() {
		String status = "";
		status += mTrack1DecodeStatus;
		status += mTrack2DecodeStatus;
		status += mTrack3DecodeStatus;
		return status;
	}
	/**
	 * Fixed counts: the sample always reports one swipe and a battery level of 100.
	 */
	public long getSwipeCount() {
		return 1;
	}
	public long getBatteryLevel() {
		return 100;
	}
	public String getDeviceName() {
		return "";
	}
	public String getFirmware() {
		return "";
	}
	public String getSyviViaDeviceSerial() {
		return "";
	}
	public String getTLVVersion() {
		return "";
	}
	public String getTLVPayload() {
		return "";
	}
	public String getSessionID() {
		return "";
	}
	public String getCapTracks() {
		return "";
	}
	public String getCapMSR() {
		return "";
	}
	public String getResponseType() {
		return "";
	}
	public String getCapMagnePrint() {
		return "";
	}
	public String getCapMagnePrintEncryption() {
		return "";
	}
	public String getCapMagneSafe20Encryption() {
		return "";
	}
	public String getCapMagStripeEncryption() {
		return "";
	}
	public String getMaskedTracks() {
		return "";
	}
	/**
	 * Returns null rather than an empty array, so callers that read the raw data must check for
	 * null.
	 */
	public byte[] getData() {
		return null;
	}
	public int getDataFieldCount() {
		return 0;
	}
	public String getTagValue(String tagName, String parentTagName) {
		return "";
	}
	public String getDeviceConfig(String deviceConfig) {
		return "";
	}
	public long getCardDataCRC() {
		return 0;
	}
	public String getCardStatus() {
		return "";
	}
	public String getCardServiceCode() {
		return "";
	}
	public String getCardIIN() {
		return "";
	}
	public String getEncryptionStatus() {
		return "";
	}
	public String getHashCode() {
		return "";
	}
	/**
	 * There are no buffers to clear; the preset fields keep their values.
	 */
	public void clearBuffers() {
	}
}
