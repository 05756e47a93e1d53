/*
 * Holds one configuration record together with a set of typed settings in a single object.
 * ConfigurationDataHelper matches and fills the public section, key and value fields; it reads
 * those three and writes only value. The private settings are plain get/set pairs with no
 * validation. The constructor gives each one a non-null default (0.0, false or an empty string)
 * and then clears the record fields.
 */
package com.syvivia.mobile.android.upgrade.v1;

import android.app.Application;

public class ConfigurationManager extends Application {
	/**
	 * ConfigurationDataHelper does not use id; rows are matched by section and key.
	 */
	public String id;
	public String section;
	public String key;
	/**
	 * value is both an input, used for insert, update and delete matching, and an output that
	 * retrieveSingleConfiguration overwrites.
	 */
	public String value;

	/**
	 * Returns a primitive double from a Double field, so unboxing throws NullPointerException if
	 * setTaxAmount was given null; the constructor default of 0.0 prevents that until then.
	 */
	public double getTaxAmount() {
		return taxAmount;
	}

	/**
	 * The setters take boxed types and store them as they are, with no range or format check.
	 */
	public void setTaxAmount(Double taxAmount) {
		this.taxAmount = taxAmount;
	}

	/**
	 * Follows the same unboxing rule as getTaxAmount: storing null through setTaxRate makes this
	 * getter throw.
	 */
	public double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}

	/**
	 * Unboxes promptTip into a boolean, so a null passed to setPromptTip makes this call throw
	 * NullPointerException.
	 */
	public boolean getPrompTip() {
		return promptTip;
	}

	public void setPromptTip(Boolean promptTip) {
		this.promptTip = promptTip;
	}
	
	/**
	 * The string settings are kept verbatim; nothing here parses or checks their content, and each
	 * defaults to an empty string.
	 */
	public String getTipTypeList() {
		return tipTypeList;
	}

	public void setTipTypeList(String tipTypeList) {
		this.tipTypeList = tipTypeList;
	}
	
	public String getTipTypeSelectionPreference() {
		return tipTypeSelectionPreference;
	}

	public void setTipTypeSelectionPreference(String tipTypeSelectionPreference) {
		this.tipTypeSelectionPreference = tipTypeSelectionPreference;
	}

	/**
	 * Each of the three tip selection getters unboxes to double, so it throws if its setter was
	 * passed null; all three default to 0.0.
	 */
	public double getTipTypeSelection1() {
		return tipTypeSelection1;
	}

	public void setTipTypeSelection1(Double tipTypeSelection1) {
		this.tipTypeSelection1 = tipTypeSelection1;
	}

	public double getTipTypeSelection2() {
		return tipTypeSelection2;
	}

	public void setTipTypeSelection2(Double tipTypeSelection2) {
		this.tipTypeSelection2 = tipTypeSelection2;
	}

	public double getTipTypeSelection3() {
		return tipTypeSelection3;
	}

	public void setTipTypeSelection3(Double tipTypeSelection3) {
		this.tipTypeSelection3 = tipTypeSelection3;
	}
	
	public String getDefaultTipList() {
		return defaultTipList;
	}

	public void setDefaultTipList(String defaultTipList) {
		this.defaultTipList = defaultTipList;
	}
	
	public String getCardPreferenceScreen() {
		return cardPreferenceScreen;
	}

	public void setCardPreferenceScreen(String cardPreferenceScreen) {
		this.cardPreferenceScreen = cardPreferenceScreen;
	}
	
	public String getReceiptPrinterList() {
		return receiptPrinterList;
	}

	public void setReceiptPrinterList(String receiptPrinterList) {
		this.receiptPrinterList = receiptPrinterList;
	}
	
	public String getApplicationPasscodeUnlockMethod() {
		return applicationPasscodeUnlockMethod;
	}

	public void setApplicationPasscodeUnlockMethod(String applicationPasscodeUnlockMethod) {
		this.applicationPasscodeUnlockMethod = applicationPasscodeUnlockMethod;
	}
	
	public String getFunctionPasscodeUnlockMethod() {
		return functionPasscodeUnlockMethod;
	}

	public void setFunctionPasscodeUnlockMethod(String functionPasscodeUnlockMethod) {
		this.functionPasscodeUnlockMethod = functionPasscodeUnlockMethod;
	}
	
	public String getSaleDisplayTypeList() {
		return saleDisplayTypeList;
	}

	public void setSaleDisplayTypeList(String saleDisplayTypeList) {
		this.saleDisplayTypeList = saleDisplayTypeList;
	}
	
	public String getSaveContactList() {
		return saveContactList;
	}

	public void setSaveContactList(String saveContactList) {
		this.saveContactList = saveContactList;
	}
	
	public String getSignatureList() {
		return signatureList;
	}

	public void setSignatureList(String signatureList) {
		this.signatureList = signatureList;
	}
	
	public String getEmailReceiptList() {
		return emailReceiptList;
	}

	public void setEmailReceiptList(String emailReceiptList) {
		this.emailReceiptList = emailReceiptList;
	}
	
	public String getPrintReceipt() {
		return printReceipt;
	}

	public void setPrintReceipt(String printReceipt) {
		this.printReceipt = printReceipt;
	}

	public String getSmsReceipt() {
		return smsReceipt;
	}

	public void setSmsReceipt(String smsReceipt) {
		this.smsReceipt = smsReceipt;
	}

	/**
	 * Unlike the tax and tip getters, every Boolean getter from here to getBtBullet returns the
	 * boxed value. A null stored through the setter comes back as null, and only callers that
	 * unbox it would throw.
	 */
	public Boolean getVoidBoxIsChecked() {
		return voidBoxIsChecked;
	}

	public void setVoidBoxIsChecked(Boolean voidBoxIsChecked) {
		this.voidBoxIsChecked = voidBoxIsChecked;
	}
	
	public Boolean getRefundBoxIsChecked() {
		return refundBoxIsChecked;
	}

	public void setRefundBoxIsChecked(Boolean refundBoxIsChecked) {
		this.refundBoxIsChecked = refundBoxIsChecked;
	}
	
	public Boolean getSettingsBoxIsChecked() {
		return settingsBoxIsChecked;
	}

	public void setSettingsBoxIsChecked(Boolean settingsBoxIsChecked) {
		this.settingsBoxIsChecked = settingsBoxIsChecked;
	}
	
	public Boolean getMerchantBoxIsChecked() {
		return merchantBoxIsChecked;
	}

	public void setMerchantBoxIsChecked(Boolean merchantBoxIsChecked) {
		this.merchantBoxIsChecked = merchantBoxIsChecked;
	}
	
	/**
	 * These flags are independent fields. Nothing here keeps them mutually exclusive, so several
	 * can be true at once.
	 */
	public Boolean getAudioUDynamo() {
		return audioUDynamo;
	}

	public void setAudioUDynamo(Boolean audioUDynamo) {
		this.audioUDynamo = audioUDynamo;
	}
	
	public Boolean getBleEDynamo() {
		return bleEDynamo;
	}

	public void setBleEDynamo(Boolean bleEDynamo) {
		this.bleEDynamo = bleEDynamo;
	}
	
	public Boolean getBleDynaMag() {
		return bleDynaMag;
	}

	public void setBleDynaMag(Boolean bleDynaMag) {
		this.bleDynaMag = bleDynaMag;
	}
	
	public Boolean getBleDynaMAX() {
		return bleDynaMAX;
	}

	public void setBleDynaMAX(Boolean bleDynaMAX) {
		this.bleDynaMAX = bleDynaMAX;
	}
	
	public Boolean getBleDynaProMini() {
		return bleDynaProMini;
	}

	public void setBleDynaProMini(Boolean bleDynaProMini) {
		this.bleDynaProMini = bleDynaProMini;
	}
	
	public Boolean getUsbEDynamo() {
		return usbEDynamo;
	}

	public void setUsbEDynamo(Boolean usbEDynamo) {
		this.usbEDynamo = usbEDynamo;
	}
	
	public Boolean getUsbDynaMAX() {
		return usbDynaMAX;
	}

	public void setUsbDynaMAX(Boolean usbDynaMAX) {
		this.usbDynaMAX = usbDynaMAX;
	}
	
	public Boolean getUsbDynaProMini() {
		return usbDynaProMini;
	}

	public void setUsbDynaProMini(Boolean usbDynaProMini) {
		this.usbDynaProMini = usbDynaProMini;
	}
	
	public Boolean getBtBullet() {
		return btBullet;
	}

	public void setBtBullet(Boolean btBullet) {
		this.btBullet = btBullet;
	}
	
	/**
	 * devicePicked, deviceName, deviceType and deviceAddress are separate strings. No link between
	 * them, or to the Boolean flags above, is enforced.
	 */
	public String getDevicePicked() {
		return devicePicked;
	}

	public void setDevicePicked(String devicePicked) {
		this.devicePicked = devicePicked;
	}
	
	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	public String getDeviceAddress() {
		return deviceAddress;
	}
	
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
	
	/**
	 * Like the other strings, the printer fields default to empty and are stored unchanged by
	 * their setters.
	 */
	public String getPrinterType() {
		return printerType;
	}

	public void setPrinterType(String printerType) {
		this.printerType = printerType;
	}
	
	public String getPrinterPortName() {
		return printerPortName;
	}

	public void setPrinterPortName(String printerPortName) {
		this.printerPortName = printerPortName;
	}
	
	public String getPrinterMacAddress() {
		return printerMacAddress;
	}
	
	public void setPrinterMacAddress(String printerMacAddress) {
		this.printerMacAddress = printerMacAddress;
	}
	
	/**
	 * The backing fields are private, so other classes reach them only through the getters and
	 * setters above.
	 */
	private Double taxAmount;
	private Double taxRate;
	private Boolean promptTip;
	private String tipTypeList;
	private String tipTypeSelectionPreference;
	private Double tipTypeSelection1;
	private Double tipTypeSelection2;
	private Double tipTypeSelection3;
	private String defaultTipList;
	private String cardPreferenceScreen;
	private String receiptPrinterList;
	private String applicationPasscodeUnlockMethod;
	private String functionPasscodeUnlockMethod;
	private String saleDisplayTypeList;
	private String saveContactList;
	private String signatureList;
	private String emailReceiptList;
	private String printReceipt;
	private String smsReceipt;
	private Boolean voidBoxIsChecked;
	private Boolean refundBoxIsChecked;
	private Boolean settingsBoxIsChecked;
	private Boolean merchantBoxIsChecked;
	private Boolean audioUDynamo;
	private Boolean bleEDynamo;
	private Boolean bleDynaMag;
	private Boolean bleDynaMAX;
	private Boolean bleDynaProMini;
	private Boolean usbEDynamo;
	private Boolean usbDynaMAX;
	private Boolean usbDynaProMini;
	private Boolean btBullet;
	private String devicePicked;
	private String deviceName;
	private String deviceType;
	private String deviceAddress;
	private String printerPortName;
	private String printerMacAddress;
	private String printerType;

	/**
	 * Assigns a default to every private field, so a new object returns no null from any getter,
	 * and the double and boolean getters cannot throw until a setter stores null.
	 */
	public ConfigurationManager() {
		taxAmount = 0.0;
		taxRate = 0.0;
		promptTip = false;
		applicationPasscodeUnlockMethod = "";
		functionPasscodeUnlockMethod = "";
		tipTypeList = "";
		tipTypeSelectionPreference = "";
		tipTypeSelection1 = 0.0;
		tipTypeSelection2 = 0.0;
		tipTypeSelection3 = 0.0;
		defaultTipList = "";
		cardPreferenceScreen = "";
		receiptPrinterList = "";
		saleDisplayTypeList = "";
		saveContactList = "";
		signatureList = "";
		emailReceiptList = "";
		printReceipt = "";
		smsReceipt = "";
		voidBoxIsChecked = false;
		refundBoxIsChecked = false;
		settingsBoxIsChecked = false;
		merchantBoxIsChecked = false;
		audioUDynamo = false;
		bleEDynamo = false;
		bleDynaMag = false;
		bleDynaMAX = false;
		bleDynaProMini = false;
		usbEDynamo = false;
		usbDynaMAX = false;
		usbDynaProMini = false;
		btBullet = false;
		devicePicked = "";
		deviceName = "";
		deviceType = "";
		deviceAddress = "";
		printerPortName = "";
		printerMacAddress = "";
		printerType = "";
		// Runs last so the public record fields also start empty; with an empty section and key, a
		// lookup matches only rows stored with an empty section and key.
		InitializeData();
	}
	
	/**
	 * Resets only the four public record fields and leaves the typed settings untouched. Call it
	 * before reusing one instance for another record, so that a stale section, key or value is not
	 * carried into the next insert, update or delete.
	 */
	public void InitializeData() {
		this.id = "";
		this.section = "";
		this.key = "";
		this.value = "";
	}
}
