/*
 * Flat row form of one transaction, written by TransactionManager.buildTransactionRecord and read
 * back by buildTransaction.
 */
package com.syvivia.mobile.android.pos;

public class TransactionRecord {
	public String ID;
	public String PCode;
	public String TransID;
	/**
	 * One letter, S, V or R, or empty for other types.
	 */
	public String TransType;
	/**
	 * Text in MM/dd/yyyy HH:mm:ss.
	 */
	public String TransDate;
	public String TransMsg;
	public String TransCode;
	public String AuthCode;
	/**
	 * Two-decimal text such as "12.50".
	 */
	public String TotalAmount;
	public String Last4Digit;
	public String CustName;
	public String CustEmail;
	public String CustPhone;
	/**
	 * Up to two address lines joined by a newline.
	 */
	public String CustAddress;
	public String CustCity;
	public String CustState;
	public String CustZip;
	public String Notes;
	public String Invoice;
	public String Receipt;
	public String EMVData;
	public String RelatedID;
	public String InfoScore;
	public String InfoDays;
	public String InfoCount;
	public String InfoRegistration;
	public String InfoID;
	public String CVV;
	public String BillingZip;
	public String PurchaseOrder;
	public String Latitude;
	public String Longitude;
	public byte[] Signature;
	public String InvoiceToken;
	public String MerchantID;
	public String PaymentBrand;
	public String PaymentMethod;
	public String MaskedEMVData;
}
