/*
 * Converts between in-memory Transaction objects and flat, all-text TransactionRecord rows, and
 * answers lookups against a TransactionHistory store created from the Android context given to the
 * constructor. Reads go from the store to a record and then through buildTransaction; writes go
 * through buildTransactionRecord to a record and then to the store. Static helpers encode and
 * decode the parts: type letters S, V and R, dates in one fixed pattern, amounts with two
 * decimals, and customer names. Refunds and voids point at their original through the related ID,
 * which the relation and info getters follow.
 */
package com.syvivia.mobile.android.pos;

import android.content.Context;

import com.syvivia.mobile.android.mtlib.MTParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;

public class TransactionManager {
	/**
	 * Shared by getDateTimeString and getDateTime so stored dates parse back with the same
	 * pattern; if it changed, getDateTime would return the current time for rows written with the
	 * old pattern.
	 */
	private static String DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
	
	/**
	 * Create a sale transaction.
	 * @param merchantID merchant ID
	 * @return sale Transaction object
	 */
	public static Transaction createSaleTransaction(String merchantID, double totalAmount, double amount, double amountTax, double amountTip, double taxPct, double tipPct) {
		return new Transaction(merchantID, TransactionType.SALE, totalAmount, amount, amountTax, amountTip, taxPct, tipPct);
	}

	/**
	 * Create a void transaction.
	 * @param merchantID merchant ID
	 * @param amount transaction amount
	 * @return void Transaction object
	 */
	public static Transaction createVoidTransaction(String merchantID, double amount)
	{
		// Void and refund carry only a total, so the amount parts and both rates are zero.
		return new Transaction(merchantID, TransactionType.VOID, amount, 0, 0, 0, 0, 0);
	}

	/**
	 * Create a refund transaction.
	 * @param merchantID merchant ID
	 * @param amount transaction amount
	 * @return refund Transaction object
	 */
	public static Transaction createRefundTransaction(String merchantID, double amount)
	{
		return new Transaction(merchantID, TransactionType.REFUND, amount, 0, 0, 0, 0, 0);
	}


	protected static String getTransactionTypeString(TransactionType type) {
		// Inverse of getTransactionType; UNAVAILABLE maps to an empty string, which
		// getTransactionType reads back as SALE.
		switch (type) {
			case SALE: return "S";
			case VOID: return "V";
			case REFUND: return "R";
			default: return "";
		}
	}

	public static String getDateTimeString(Date date) {
		// A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
		// thread-safe; it uses the device's default locale.
		SimpleDateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
		return df.format(date);
	}
	
	/**
	 * Rounds to two decimals with a period separator, e.g. 12.5 gives "12.50" and 3.456 gives
	 * "3.46".
	 */
	public static String getAmountString(double amount) {
		return String.format(Locale.US, "%.2f", amount);
	}
	
	/**
	 * Returns the last length characters, or the whole string when it is shorter, e.g. "ABCDEFG"
	 * with 4 gives "DEFG" and "AB" gives "AB"; null and empty both give "".
	 */
	public static String getTrailingString(String s, int length) {
		if (s==null) return "";
		int idx = s.length()>length ? s.length() - length : 0;
		return idx < s.length() ? s.substring(idx) : "";
	}
	
	public static TransactionType getTransactionType(String strType) {
		// Any code other than S, V or R, including an empty string, leaves the SALE default; a
		// null strType makes the switch throw NullPointerException.
		TransactionType transType = TransactionType.SALE;
		switch (strType) {
		case "S":
			transType = TransactionType.SALE;
			break;
		case "V":
			transType = TransactionType.VOID;
			break;
		case "R":
			transType = TransactionType.REFUND;
			break;
		}
		return transType;
	}
	
	/**
	 * Throws on null or non-numeric text. A comma separator, as older records may hold, is read
	 * as a period.
	 */
	public static double getAmount(String s) {
		return Double.parseDouble(s.replace(',', '.'));
	}
	
	public static Date getDateTime(String s) {
		DateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
		// Fallback value: if the text is null or does not match DATETIME_FORMAT, the exception is
		// swallowed and the current time is returned.
		Date date = new Date();
		try {
			date = df.parse(s);
		}
		catch(Exception e) {}
		
		return date;
	}

	/**
	 * Accepts "LAST/FIRST MIDDLE" or "FIRST MIDDLE LAST" after collapsing runs of whitespace to
	 * one space, so "DOE/JOHN A" gives "JOHN" and "John A Doe" gives "John".
	 */
	public static String getFirstName(String name) {
		String firstName = "";

		String fullName = name.trim().replaceAll("\\s+", " ");

		if (fullName.contains("/")) {
			//has a / that determines last name
			String[] names = fullName.split("/", -1);
			// The -1 limit keeps a trailing empty part, so "DOE/" still has names[1], which is
			// empty and yields an empty first name.
			if (names[1].contains(" ")) {
				String[] first = names[1].split(" ");
				if (first.length > 0) {
					firstName = first[0];
				}
			}
			else {
				firstName = names[1];
			}
		}
		else {
			//space format preset
			String[] names = fullName.split(" ");
			if (names.length > 0) {
				firstName = names[0];
			}
		}
		return firstName;
	}

	/**
	 * Takes the second word after the slash, or the middle word when there are three or more
	 * space-separated words; "John Doe" gives "".
	 */
	public static String getMiddleName(String name) {
		String middleName = "";

		String fullName = name.trim().replaceAll("\\s+", " ");

		if (fullName.contains("/")) {
			//has a / that determines last name
			String[] names = fullName.split("/", -1);
			if (names[1].contains(" ")) {
				String[] first = names[1].split(" ");
				if (first.length > 1) {
					middleName = first[1];
				}
			}
		}
		else {
			//space format preset
			String[] names = fullName.split(" ");
			if (names.length > 2) {
				middleName = names[1];
			}
		}
		return middleName;
	}

	/**
	 * "DOE/JOHN" gives "DOE". Without a slash, two words give the second and three or more give
	 * the third, so "John Quincy Adams" gives "Adams".
	 */
	public static String getLastName(String name) {
		String lastName = "";

		String fullList = name.trim().replaceAll("\\s+", " ");

		if (fullList.contains("/")) {
			//has a / that determines last name
			lastName = fullList.split("/")[0];
		}
		else {
			//space format preset
			String[] names = fullList.split(" ");
			if (names.length > 2) {
				lastName = names[2];
			}
			else if (names.length == 2) {
				lastName = names[1];
			}
		}
		return lastName;
	}

	/**
	 * Store for TransactionRecord rows, created once per manager.
	 */
	private TransactionHistory mTransactionHistory;
	private Context mContext;

	public TransactionManager(Context context) {
		this.mContext = context;
		mTransactionHistory = new TransactionHistory(mContext);
	}
	
	/**
	 * Returns null when the lookup found no record, which lets isVoidedTransaction and
	 * isRefundedTransaction test for absence.
	 */
	protected Transaction buildTransaction(TransactionRecord transRec) {
		if (transRec == null) return null;
		
		TransactionType transType = getTransactionType(transRec.TransType);
		double amount = getAmount(transRec.TotalAmount);
		// Only the total is stored, so the other amounts and the tax and tip rates come back as zero.
		Transaction trans = new Transaction(transRec.MerchantID, transType, amount, 0, 0, 0, 0, 0);
		
		PaymentInfo paymentInfo = trans.getPaymentInfo();
		ContactInfo contactInfo = trans.getContactInfo();
		TransactionInfo transInfo = trans.getTransactionInfo();
		PaymentProcessingResults resp = trans.getPaymentProcessingResults();
		
		trans.setRecordID(transRec.ID);
		// The stored transaction ID feeds both the transaction's own ID and the processing
		// result's ID.
		trans.setID(transRec.TransID);
		resp.setPCode(transRec.PCode);
		resp.setTransactionID(transRec.TransID);
		trans.setDateTime(getDateTime(transRec.TransDate));
		resp.setTransactionMsg(transRec.TransMsg);
		resp.setTransactionStatus(transRec.TransCode);
		resp.setAuthCode(transRec.AuthCode);
		
		paymentInfo.AccountNumber = transRec.Last4Digit;
		paymentInfo.CVV = transRec.CVV; 
		paymentInfo.BillingZip = transRec.BillingZip; 
		paymentInfo.AccountType = transRec.PaymentBrand; 
		
		// Names come back through PaymentInfoHelper rather than the parsers above, and MiddleName
		// is cleared.
		contactInfo.FirstName = PaymentInfoHelper.getFirstMiddleName(transRec.CustName);
		contactInfo.MiddleName = "";
		contactInfo.LastName = PaymentInfoHelper.getLastName(transRec.CustName);
		contactInfo.Email = transRec.CustEmail;
		contactInfo.Phone = transRec.CustPhone;
		
		String add1 = "";
		String add2 = "";
		String quikList = transRec.CustAddress;
		// Reverses the join in buildTransactionRecord: exactly two lines become Address1 and
		// Address2; any other line count keeps the whole text, newlines included, in Address1.
		if (quikList != null) {
			if (quikList.contains("\n")) {
				String[] addys = quikList.split("\n");
				if (addys.length == 2) {
					add1 = addys[0];
					add2 = addys[1];
				}
				else {
					//corrupt address
					add1 = quikList;
				}
			}
			else {
				add1 = quikList;
			}
		}
		
		contactInfo.Address1 = add1;
		contactInfo.Address2 = add2;
		contactInfo.City = transRec.CustCity;
		contactInfo.State = transRec.CustState;
		contactInfo.Zip = transRec.CustZip;
		
		transInfo.InvoiceNumber = transRec.Invoice;
		transInfo.Notes = transRec.Notes;
		transInfo.PurchaseOrder = transRec.PurchaseOrder;
		transInfo.LocationLatitude = transRec.Latitude;
		transInfo.LocationLongitude = transRec.Longitude;
		transInfo.Signature = transRec.Signature;
		transInfo.InvoiceToken = transRec.InvoiceToken;
		
		paymentInfo.PaymentMethod = PaymentInfoHelper.getPaymentMethod(transRec.PaymentMethod);
		// Masked EMV data is decoded from hex only for chip and contactless payments.
		if (paymentInfo.PaymentMethod == PaymentMethod.CHIP || paymentInfo.PaymentMethod == PaymentMethod.CONTACTLESS)
		{
			paymentInfo.setMaskedEMVData(MTParser.getByteArrayFromHexString(transRec.MaskedEMVData));
		}
		
		trans.setRelatedID(transRec.RelatedID);
		resp.setScore(transRec.InfoScore);
		resp.setInfoDays(transRec.InfoDays);
		resp.setInfoCount(transRec.InfoCount);
		resp.setInfoRegistration(transRec.InfoRegistration);
		resp.setInfoID(transRec.InfoID);
		
		return trans;
	}
	
	
	/**
	 * Every value becomes text except the signature bytes; type, date and total go through the
	 * static encoders so buildTransaction can decode them.
	 */
	protected TransactionRecord buildTransactionRecord(Transaction trans) {
		PaymentInfo paymentInfo = trans.getPaymentInfo();
		ContactInfo contactInfo = trans.getContactInfo();
		TransactionInfo transInfo = trans.getTransactionInfo();
		PaymentProcessingResults resp = trans.getPaymentProcessingResults();
		TransactionRecord transRec = new TransactionRecord();
		
		transRec.ID = trans.getRecordID();
		transRec.PCode = resp.getPCode();
		transRec.TransID = resp.getTransactionID();
		transRec.TransType = getTransactionTypeString(trans.getType());
		transRec.TransDate = getDateTimeString(trans.getDateTime());
		transRec.TransMsg = resp.getTransactionMsg();
		transRec.TransCode = resp.getTransactionStatus();
		transRec.TotalAmount = getAmountString(trans.getTotalAmount());
		transRec.AuthCode = resp.getAuthCode();
		
		String last4PAN = resp.getLast4PAN();
		// Prefers the last four digits reported by the processor and otherwise takes the final
		// four characters of the account number; getLast4PAN must return non-null here, or isEmpty
		// throws.
		transRec.Last4Digit = (last4PAN.isEmpty()) ? getTrailingString(paymentInfo.AccountNumber, 4) : last4PAN;
		transRec.CustName = PaymentInfoHelper.getCardHolderName(contactInfo.FirstName, contactInfo.MiddleName, contactInfo.LastName);
		transRec.CustEmail = contactInfo.Email;
		transRec.CustPhone = contactInfo.Phone;
		String address1 = contactInfo.Address1;
		// The newline is added only when Address2 has text, so a one-line address is stored
		// without one.
		if (contactInfo.Address2!=null && !contactInfo.Address2.isEmpty()) {
			address1 = address1 + "\n" + contactInfo.Address2;
		}
		transRec.CustAddress = address1;
		transRec.CustCity = contactInfo.City;
		transRec.CustState = contactInfo.State;
		transRec.CustZip = contactInfo.Zip;
		transRec.Invoice = transInfo.InvoiceNumber;
		transRec.Receipt = "";
		transRec.Notes = transInfo.Notes;
		transRec.RelatedID = trans.getRelatedID();
		transRec.InfoScore = resp.getScore();
		transRec.InfoDays = resp.getInfoDays();
		transRec.InfoCount = resp.getInfoCount();
		transRec.InfoRegistration = resp.getInfoRegistration();
		transRec.InfoID = resp.getInfoID();
		// The CVV is never stored, so buildTransaction reads it back as an empty string.
		transRec.CVV = "";
		transRec.BillingZip = paymentInfo.BillingZip;
		transRec.PurchaseOrder = transInfo.PurchaseOrder;
		transRec.Latitude = transInfo.LocationLatitude;
		transRec.Longitude = transInfo.LocationLongitude;
		transRec.Signature = transInfo.Signature;
		transRec.InvoiceToken = transInfo.InvoiceToken;
		transRec.MerchantID = trans.getMerchantID();
		transRec.PaymentBrand = trans.getPaymentInfo().AccountType;

		transRec.PaymentMethod = PaymentInfoHelper.getPaymentMethodString(paymentInfo.getPhysicalPaymentMethod());
		// Stored as hex so buildTransaction can decode it with MTParser.getByteArrayFromHexString.
		transRec.MaskedEMVData = MTParser.getHexString(paymentInfo.getMaskedEMVData());
		return transRec;
	}
	
	/**
	 * Converts every record the history returns for the merchant, in the order it returns them.
	 */
	public ArrayList<Transaction> getTransactions(String merchantID) {
		ArrayList<Transaction> transList = new ArrayList<Transaction>();
		ArrayList<TransactionRecord> recList = mTransactionHistory.getRecordsByMerchantID(merchantID);
		
		ListIterator<TransactionRecord> iterator = recList.listIterator();
		while (iterator.hasNext()) {
			Transaction trans = buildTransaction(iterator.next());
			transList.add(trans);
		}
		return transList;
	}
	
	public Transaction getTransaction(String transactionID) {
		return buildTransaction(mTransactionHistory.getRecordByTransactionID(transactionID));
	}
	
	public Transaction getTransactionByType(String transactionID, TransactionType transType) {
		String transTypeStr = getTransactionTypeString(transType);
		return buildTransaction(mTransactionHistory.getRecordByTransactionIDAndType(transactionID, transTypeStr));
	}
	
	public Transaction getTransactionByRecordID(String recordID) {
		return buildTransaction(mTransactionHistory.getRecordByRecordID(recordID));
	}
	
	/**
	 * The record ID is copied back after addTransactionRecord, so an ID the history sets on the
	 * record reaches the transaction and later update and remove records carry it.
	 */
	public void addTransaction(Transaction trans) {
		TransactionRecord transRec = buildTransactionRecord(trans);
		mTransactionHistory.addTransactionRecord(transRec);
		trans.setRecordID(transRec.ID);
	}

	public void updateTransaction(Transaction trans) {
		TransactionRecord transRec = buildTransactionRecord(trans);
		mTransactionHistory.updateTransactionRecord(transRec);
	}

	public void removeTransaction(Transaction trans) {
		TransactionRecord transRec = buildTransactionRecord(trans);
		mTransactionHistory.removeTransactionRecord(transRec);
	}

	/**
	 * Follows the related ID to the transaction it names; null when the ID is null, empty or
	 * matches no record.
	 */
	public Transaction getRelatedTransaction(Transaction trans) {
		String transId = trans.getRelatedID();
		if ((transId != null) &&
				(!transId.isEmpty())) {
			return getTransaction(transId);
		}
		return null;
	}
	
	/**
	 * True only when a VOID record's transaction ID equals this transaction's related ID.
	 */
	public boolean isVoidedTransaction(Transaction trans) {
		String transId = trans.getRelatedID();
		if ((transId != null) &&
			(!transId.isEmpty())) {
			Transaction relatedTrans = getTransactionByType(transId, TransactionType.VOID);
			if (relatedTrans != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as isVoidedTransaction, looking for a REFUND record.
	 */
	public boolean isRefundedTransaction(Transaction trans) {
		String transId = trans.getRelatedID();
		if ((transId != null) &&
			(!transId.isEmpty())) {
			Transaction relatedTrans = getTransactionByType(transId, TransactionType.REFUND);
			if (relatedTrans != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For a refund or void, returns the original transaction it points at; any other type, or an
	 * original that cannot be found, gives trans itself.
	 */
	public Transaction getSourceTransaction(Transaction trans) {
		Transaction relatedTrans = null;
		if ((trans.getType() == TransactionType.REFUND) ||
			(trans.getType() == TransactionType.VOID)) {
			relatedTrans = getRelatedTransaction(trans);
			if (relatedTrans != null) {
				return relatedTrans;
			}
		}
		return trans;
	}

	/**
	 * Reads the code from trans itself, not from its source transaction; any exception leaves the
	 * result as "".
	 */
	public String getAuthorizationCode(Transaction trans)
	{
		String code = "";
		try
		{
			Transaction sourceTrans = trans;
			PaymentProcessingResults resp = sourceTrans.getPaymentProcessingResults();
			code = resp.getAuthCode();
		}
		catch(Exception e)
		{

		}
		return code;
	}
	/**
	 * Reads from the source transaction, so a refund reports the original sale's score; -1 means
	 * the score was null or not numeric, since Double.valueOf throws and the catch keeps the
	 * default.
	 */
	public double getScore(Transaction trans)
	{
		double score = -1;
		try 
		{
			Transaction sourceTrans = getSourceTransaction(trans);
			
			PaymentProcessingResults resp = sourceTrans.getPaymentProcessingResults();
			score = Double.valueOf(resp.getScore());
		}
		catch(Exception e)
		{

		}
		return score;
	}
	
	/**
	 * Same source lookup as getScore; any failure returns "".
	 */
	public String getInfoDays(Transaction trans)
	{
		String infoDays = "";
		try 
		{
			Transaction sourceTrans = getSourceTransaction(trans);
			
			PaymentProcessingResults resp = sourceTrans.getPaymentProcessingResults();
			infoDays = resp.getInfoDays();
		}
		catch(Exception e)
		{

		}
		return infoDays;
	}
	
	/**
	 * Same source lookup as getScore; any failure returns "".
	 */
	public String getInfoRegistration(Transaction trans)
	{
		String infoReg = "";
		try 
		{
			Transaction sourceTrans = getSourceTransaction(trans);
			
			PaymentProcessingResults resp = sourceTrans.getPaymentProcessingResults();
			infoReg = resp.getInfoRegistration();
		}
		catch(Exception e)
		{

		}
		return infoReg;
	}
	/**
	 * Same source lookup as getScore; any failure returns "".
	 */
	public String getInfoCount(Transaction trans)
	{
		String infoCount = "";
		try 
		{
			Transaction sourceTrans = getSourceTransaction(trans);
			
			PaymentProcessingResults resp = sourceTrans.getPaymentProcessingResults();
			infoCount = resp.getInfoCount();
		}
		catch(Exception e)
		{

		}
		return infoCount;
	}
}
