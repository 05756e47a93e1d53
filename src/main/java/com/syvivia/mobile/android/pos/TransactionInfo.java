/*
 * Holds optional per-transaction extras; the text fields default to empty and Signature to null.
 */
package com.syvivia.mobile.android.pos;

public class TransactionInfo 
{
	public String	InvoiceNumber = "";
	public String	Notes = "";
	public String	PurchaseOrder = "";
	public String	LocationLatitude = "";
	public String	LocationLongitude = "";
	public String	InvoiceToken = "";
	
	public byte[]	Signature = null;
}
