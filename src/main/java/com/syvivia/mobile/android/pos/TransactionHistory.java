/*
 * Stores point-of-sale transaction records in a local SQLite table and reads them back as
 * TransactionRecord objects. The nested open helper creates the table, or adds columns when it
 * finds an older schema version. Each read or write method opens the database through that helper,
 * runs one insert, update, delete or query, and closes it again. Every query uses one column list,
 * QPTRAN_FIELDS, whose order also drives the upgrade steps. Rows become records in retrieveRecord,
 * and records become column values in buildRecordContentValues. Database errors are caught, so
 * callers get null, an empty list or no change instead of an exception.
 */
package com.syvivia.mobile.android.pos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class TransactionHistory 
{
	private static String TAG = "TransactionHistory";
	private Context mContext;
	
	/**
	 * Creates the transaction table for new installs and brings older databases up to version 5 by
	 * adding columns; the framework calls onCreate or onUpgrade the first time a database is
	 * opened through this helper.
	 */
	protected static class TransactionOpenHelper extends SQLiteOpenHelper 
	{
		TransactionOpenHelper(Context context)
		{
			super(context, QPTRANS_DB_NAME, null, QPTRANS_DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// Column order here matches QPTRAN_FIELDS, Signature is the only BLOB column, and IF
			// NOT EXISTS stops the statement from failing when the table is already present.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + QPTRANS_TABLE_NAME + " (" +
							QPTRANS_ID + " INTEGER PRIMARY KEY," +
							QPTRANS_PCODE + " TEXT," +
							QPTRANS_TRANSID + " TEXT," +
							QPTRANS_TRANSTYPE + " TEXT," +
							QPTRANS_TRANSDATE + " TEXT," +
							QPTRANS_TRANSMSG + " TEXT," +
							QPTRANS_TRANSCODE + " TEXT," +
							QPTRANS_TOTALAMOUNT + " TEXT," +
							QPTRANS_AUTHCODE + " TEXT," +
							QPTRANS_LAST4DIGIT  + " TEXT," +
							QPTRANS_CUSTNAME + " TEXT," +
							QPTRANS_CUSTEMAIL + " TEXT," +
							QPTRANS_CUSTPHONE + " TEXT," +
							QPTRANS_CUSTADDRESS + " TEXT," +
							QPTRANS_CUSTCITY + " TEXT," +
							QPTRANS_CUSTSTATE + " TEXT," +  
							QPTRANS_CUSTZIP + " TEXT," +
							QPTRANS_INVOICE + " TEXT," + 
							QPTRANS_RECEIPT + " TEXT," + 
							QPTRANS_NOTES + " TEXT," +
							QPTRANS_RELATEDID + " TEXT," +
							QPTRANS_INFO_SCORE + " TEXT," +
							QPTRANS_INFO_DAYS + " TEXT," +
							QPTRANS_INFO_COUNT + " TEXT," +
							QPTRANS_INFO_REGISTRATION + " TEXT," +
							QPTRANS_INFO_ID + " TEXT," +
							QPTRANS_CVV + " TEXT," +
							QPTRANS_BILLING_ZIP + " TEXT," +
							QPTRANS_PURCHASE_ORDER + " TEXT," +
							QPTRANS_LOCATION_LATITUDE + " TEXT," +
							QPTRANS_LOCATION_LONGITUDE + " TEXT," +
							QPTRANS_MERCHANTID + " TEXT," + 
							QPTRANS_PAYMENT_BRAND + " TEXT," + 
							QPTRANS_SIGNATURE + " BLOB," + 
							QPTRANS_PAYMENT_METHOD + " TEXT," +
							QPTRANS_EMV_DATA + " TEXT," + 
							QPTRANS_MASKED_EMV_DATA + " TEXT," +
							QPTRANS_INVOICE_TOKEN + " TEXT" +
							");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// The version checks add up: a version 1 database runs all three blocks in order,
			// adding indexes 20 to 32 and 33, then 34 to 36, then 37.
			if(oldVersion < 2)
			{
				// Indexes 20 through 32 of QPTRAN_FIELDS are RelatedID through PaymentBrand, added
				// with an empty-string default so existing rows read as '' rather than NULL;
				// reordering QPTRAN_FIELDS would make these loops add the wrong columns.
				for(int i=20; i <= 32; i++)
				{
					try
					{
						db.execSQL("ALTER TABLE " + QPTRANS_TABLE_NAME + " ADD COLUMN " + QPTRAN_FIELDS[i] + " TEXT DEFAULT '' ");
					}
					catch(Exception e)
					{
						Log.i(TAG, "onUpgrade Exception Field " + i + ", " + e.getMessage());
					}
				}
				
				try
				{
					// Index 33 is Signature, added with no default, so old rows hold NULL there.
					db.execSQL("ALTER TABLE " + QPTRANS_TABLE_NAME + " ADD COLUMN " + QPTRAN_FIELDS[33] + " BLOB");
				}
				catch(Exception e)
				{
					Log.i(TAG, "onUpgrade Exception (Signature Field)" + e.getMessage());
				}
			}
			
			if(oldVersion < 4)
			{
				// Indexes 34 to 36 are the underscore-suffixed PaymentMethod_, EMVData_ and
				// MaskedEMVData_ columns.
				for(int i=34; i <= 36; i++)
				{
					try
					{
						db.execSQL("ALTER TABLE " + QPTRANS_TABLE_NAME + " ADD COLUMN " + QPTRAN_FIELDS[i] + " TEXT DEFAULT '' ");
					}
					catch(Exception e)
					{
						Log.i(TAG, "onUpgrade Exception Field " + i + ", " + e.getMessage());
					}			
				}
				
				// Copy data from the version 3 column names into the new columns
				if(oldVersion == 3)
				{
					// Each UPDATE copies every row's value from the column of the same name
					// without the trailing underscore; the three statements share one try, so if
					// the first fails the other two are skipped and nothing is logged.
					try
					{
						db.execSQL("UPDATE " + QPTRANS_TABLE_NAME + " SET " + QPTRANS_PAYMENT_METHOD + "=" + V3_QPTRANS_PAYMENT_METHOD );
						db.execSQL("UPDATE " + QPTRANS_TABLE_NAME + " SET " + QPTRANS_EMV_DATA + "=" + V3_QPTRANS_EMV_DATA );
						db.execSQL("UPDATE " + QPTRANS_TABLE_NAME + " SET " + QPTRANS_MASKED_EMV_DATA + "=" + V3_QPTRANS_MASKED_EMV_DATA );
					}
					catch(Exception e) {}
				}
			}
			
			if(oldVersion < 5)
			{
				try
				{
					// Index 37 is InvoiceToken, the last entry in QPTRAN_FIELDS.
					db.execSQL("ALTER TABLE " + QPTRANS_TABLE_NAME + " ADD COLUMN " + QPTRAN_FIELDS[37] + " TEXT DEFAULT '' ");
				}
				catch(Exception e)
				{
					Log.i(TAG, "onUpgrade Exception Field 37 " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Reassigned by each read or write method when it opens the database, and closed before that
	 * method returns; the catch blocks also close the database through this field.
	 */
	private SQLiteDatabase						mTransactionDatabase;
	private TransactionOpenHelper					mTransactionOpenHelper;

	/**
	 * Replaced with a new list on every loadRecords call, so a list returned earlier by getRecords
	 * is not changed by later loads.
	 */
	private ArrayList<TransactionRecord>			mTransactionRecords;	
	
	/**
	 * Raising this makes the helper call onUpgrade with the stored version as oldVersion, so each
	 * new column needs a matching oldVersion < N block there.
	 */
	private static final int						QPTRANS_DB_VERSION = 5;
	
	private static final String						QPTRANS_DB_NAME = "qwickpay_trans.db";
	private static final String						QPTRANS_TABLE_NAME = "tblTransactions";
	
	private static final String						QPTRANS_ID = "_id";
	private static final String						QPTRANS_PCODE = "pcode";	
	private static final String						QPTRANS_TRANSID = "transid";
	private static final String						QPTRANS_TRANSTYPE = "transtype";
	private static final String						QPTRANS_TRANSDATE = "transdate";
	private static final String						QPTRANS_TRANSMSG = "transmsg";
	private static final String						QPTRANS_TRANSCODE = "transcode";
	private static final String						QPTRANS_TOTALAMOUNT = "totalamount";
	private static final String						QPTRANS_AUTHCODE = "authcode";	
	private static final String						QPTRANS_LAST4DIGIT = "last4digit";
	private static final String						QPTRANS_CUSTNAME = "custname";
	private static final String						QPTRANS_CUSTEMAIL = "custemail";
	private static final String						QPTRANS_CUSTPHONE = "custphone";
	private static final String						QPTRANS_CUSTADDRESS = "custaddress";
	private static final String						QPTRANS_CUSTCITY = "custcity";
	private static final String						QPTRANS_CUSTSTATE = "custstate";
	private static final String						QPTRANS_CUSTZIP = "custzip";
	private static final String						QPTRANS_INVOICE = "invoice";
	private static final String						QPTRANS_RECEIPT = "Receipt";
	private static final String 					QPTRANS_NOTES = "Notes";
	private static final String						QPTRANS_RELATEDID = "RelatedID";
	
	private static final String						QPTRANS_INFO_SCORE = "InfoScore";
	private static final String						QPTRANS_INFO_DAYS = "InfoDays";
	private static final String						QPTRANS_INFO_COUNT = "InfoCount";
	private static final String						QPTRANS_INFO_REGISTRATION = "InfoRegistration";
	private static final String						QPTRANS_INFO_ID = "InfoID";
	private static final String 					QPTRANS_CVV = "CVV";
	private static final String						QPTRANS_BILLING_ZIP = "BillingZip";
	private static final String						QPTRANS_PURCHASE_ORDER = "PurchaseOrder";
	private static final String						QPTRANS_LOCATION_LATITUDE = "LocationLatitude";
	private static final String						QPTRANS_LOCATION_LONGITUDE = "LocationLongitude";
	private static final String						QPTRANS_MERCHANTID = "MerchantID";
	private static final String						QPTRANS_PAYMENT_BRAND = "PaymentBrand";
	private static final String						QPTRANS_SIGNATURE = "Signature";
	/**
	 * The trailing underscore keeps these three column names apart from the version 3 names below,
	 * whose values onUpgrade copies across.
	 */
	private static final String						QPTRANS_PAYMENT_METHOD = "PaymentMethod_";
	private static final String						QPTRANS_EMV_DATA = "EMVData_";
	private static final String						QPTRANS_MASKED_EMV_DATA = "MaskedEMVData_";
	private static final String						QPTRANS_INVOICE_TOKEN = "InvoiceToken";
	
	private static final String						V3_QPTRANS_PAYMENT_METHOD = "PaymentMethod";
	private static final String						V3_QPTRANS_EMV_DATA = "EMVData";
	private static final String						V3_QPTRANS_MASKED_EMV_DATA = "MaskedEMVData";
	
	/**
	 * Highest _id first, so list reads normally start with the most recently inserted row and
	 * single-row lookups return the newest match.
	 */
	private static final String						QPTRANS_SORTBY = QPTRANS_ID + " desc";
	
	/**
	 * Serves as the column list for every query and as the index map for onUpgrade, so its order
	 * must stay aligned with the indexes used there.
	 */
	private static final String[] 					QPTRAN_FIELDS = {
		QPTRANS_ID,
		QPTRANS_PCODE,
		QPTRANS_TRANSID,
		QPTRANS_TRANSTYPE,
		QPTRANS_TRANSDATE,
		QPTRANS_TRANSMSG,
		QPTRANS_TRANSCODE,
		QPTRANS_TOTALAMOUNT,
		QPTRANS_AUTHCODE,	
		QPTRANS_LAST4DIGIT,
		QPTRANS_CUSTNAME,
		QPTRANS_CUSTEMAIL,
		QPTRANS_CUSTPHONE,
		QPTRANS_CUSTADDRESS,
		QPTRANS_CUSTCITY,
		QPTRANS_CUSTSTATE,
		QPTRANS_CUSTZIP,
		QPTRANS_INVOICE,
		QPTRANS_RECEIPT,
		QPTRANS_NOTES,
		QPTRANS_RELATEDID,
		
		QPTRANS_INFO_SCORE,
		QPTRANS_INFO_DAYS,
		QPTRANS_INFO_COUNT,
		QPTRANS_INFO_REGISTRATION,
		QPTRANS_INFO_ID,
		QPTRANS_CVV,
		QPTRANS_BILLING_ZIP,
		QPTRANS_PURCHASE_ORDER,
		QPTRANS_LOCATION_LATITUDE,
		QPTRANS_LOCATION_LONGITUDE,
		QPTRANS_MERCHANTID,
		QPTRANS_PAYMENT_BRAND,
		QPTRANS_SIGNATURE,
		QPTRANS_PAYMENT_METHOD,
		QPTRANS_EMV_DATA,
		QPTRANS_MASKED_EMV_DATA,
		QPTRANS_INVOICE_TOKEN
	};
	
	/**
	 * Only builds the helper; the database file is not opened or created until the first read or
	 * write calls getWritableDatabase.
	 */
	public TransactionHistory(Context context)
	{
		mContext = context;
		mTransactionOpenHelper = new TransactionOpenHelper(context);
	}
	
	/**
	 * Copies the cursor's current row into a new TransactionRecord, looking each column up by name
	 * so the result does not depend on column order. The cursor must already sit on a row. A null
	 * cursor gives null, and any exception while reading a column discards the partial record and
	 * also returns null, which loadRecords then skips.
	 */
	protected TransactionRecord retrieveRecord(Cursor cursor)
	{
		TransactionRecord recordAux = null;
		
		try 
		{
			if(cursor != null)
			{
				recordAux = new TransactionRecord();
				
				{
					recordAux.ID = cursor.getString(cursor.getColumnIndex(QPTRANS_ID));
					recordAux.PCode = cursor.getString(cursor.getColumnIndex(QPTRANS_PCODE));
					recordAux.TransID = cursor.getString(cursor.getColumnIndex(QPTRANS_TRANSID));
					recordAux.TransType = cursor.getString(cursor.getColumnIndex(QPTRANS_TRANSTYPE));
					recordAux.TransDate = cursor.getString(cursor.getColumnIndex(QPTRANS_TRANSDATE));
					recordAux.TransMsg = cursor.getString(cursor.getColumnIndex(QPTRANS_TRANSMSG));
					recordAux.TransCode = cursor.getString(cursor.getColumnIndex(QPTRANS_TRANSCODE));
					recordAux.TotalAmount = cursor.getString(cursor.getColumnIndex(QPTRANS_TOTALAMOUNT));
					recordAux.AuthCode = cursor.getString(cursor.getColumnIndex(QPTRANS_AUTHCODE));
					recordAux.Last4Digit = cursor.getString(cursor.getColumnIndex(QPTRANS_LAST4DIGIT));
					recordAux.CustName = cursor.getString(cursor.getColumnIndex(QPTRANS_CUSTNAME));
					recordAux.CustEmail = cursor.getString(cursor.getColumnIndex(QPTRANS_CUSTEMAIL));
					recordAux.CustPhone = cursor.getString(cursor.getColumnIndex(QPTRANS_CUSTPHONE));
					recordAux.CustAddress = cursor.getString(cursor.getColumnIndex(QPTRANS_CUSTADDRESS));
					recordAux.CustCity = cursor.getString(cursor.getColumnIndex(QPTRANS_CUSTCITY));
					recordAux.CustState = cursor.getString(cursor.getColumnIndex(QPTRANS_CUSTSTATE));
					recordAux.CustZip = cursor.getString(cursor.getColumnIndex(QPTRANS_CUSTZIP));
					recordAux.Invoice = cursor.getString(cursor.getColumnIndex(QPTRANS_INVOICE));
					recordAux.Receipt = cursor.getString(cursor.getColumnIndex(QPTRANS_RECEIPT));
					recordAux.Notes = cursor.getString(cursor.getColumnIndex(QPTRANS_NOTES));
					recordAux.RelatedID = cursor.getString(cursor.getColumnIndex(QPTRANS_RELATEDID));
					recordAux.InfoScore = cursor.getString(cursor.getColumnIndex(QPTRANS_INFO_SCORE));
					recordAux.InfoDays = cursor.getString(cursor.getColumnIndex(QPTRANS_INFO_DAYS));
					recordAux.InfoCount = cursor.getString(cursor.getColumnIndex(QPTRANS_INFO_COUNT));
					recordAux.InfoRegistration = cursor.getString(cursor.getColumnIndex(QPTRANS_INFO_REGISTRATION));
					recordAux.InfoID = cursor.getString(cursor.getColumnIndex(QPTRANS_INFO_ID));
					recordAux.CVV = cursor.getString(cursor.getColumnIndex(QPTRANS_CVV));
					recordAux.BillingZip = cursor.getString(cursor.getColumnIndex(QPTRANS_BILLING_ZIP));
					recordAux.PurchaseOrder = cursor.getString(cursor.getColumnIndex(QPTRANS_PURCHASE_ORDER));
					recordAux.Latitude = cursor.getString(cursor.getColumnIndex(QPTRANS_LOCATION_LATITUDE));
					recordAux.Longitude = cursor.getString(cursor.getColumnIndex(QPTRANS_LOCATION_LONGITUDE));
					recordAux.MerchantID = cursor.getString(cursor.getColumnIndex(QPTRANS_MERCHANTID));
					recordAux.PaymentBrand = cursor.getString(cursor.getColumnIndex(QPTRANS_PAYMENT_BRAND));
					// Signature is read as raw bytes to match its BLOB column.
					recordAux.Signature = cursor.getBlob(cursor.getColumnIndex(QPTRANS_SIGNATURE));
					recordAux.PaymentMethod = cursor.getString(cursor.getColumnIndex(QPTRANS_PAYMENT_METHOD));
					recordAux.EMVData = cursor.getString(cursor.getColumnIndex(QPTRANS_EMV_DATA));
					recordAux.MaskedEMVData = cursor.getString(cursor.getColumnIndex(QPTRANS_MASKED_EMV_DATA));
					recordAux.InvoiceToken = cursor.getString(cursor.getColumnIndex(QPTRANS_INVOICE_TOKEN));	
				}
			}
		} 
		catch (Exception e)
		{
			recordAux = null;
		}
		
		return recordAux;
	}
	
	/**
	 * Matches the given merchant ID and also rows with no merchant ID, either NULL or ''. A null
	 * argument becomes the text "null" through String.valueOf, so it matches only a merchant
	 * stored literally as that, plus the unassigned rows.
	 */
	protected void loadRecordsByMerchantID(String merchantID)
	{
		String whereClause = QPTRANS_MERCHANTID + "=? OR " + QPTRANS_MERCHANTID + " IS NULL OR " + QPTRANS_MERCHANTID + "=''";

		loadRecords(whereClause, new String[] { String.valueOf(merchantID) });
	}
	
	protected void loadRecords(String whereClause)
	{
		loadRecords(whereClause, null);
	}
	
	/**
	 * Rebuilds mTransactionRecords from the query result, highest _id first. If opening or
	 * querying fails, the list keeps whatever rows were added before the failure, possibly none,
	 * but it is never left null because it is created first.
	 */
	private void loadRecords(String whereClause, String[] whereArgs)
	{	
		try 
		{
			mTransactionRecords = new ArrayList<TransactionRecord>();

			// Opens read-write even for reads, and this first open is also what triggers onCreate
			// or onUpgrade.
			mTransactionDatabase = mTransactionOpenHelper.getWritableDatabase();

			if (mTransactionDatabase != null)
			{
				// An empty clause is turned into null so the query has no WHERE and returns every
				// row; getRecords relies on this by passing "".
				if(whereClause != null && whereClause.isEmpty())
				{
					whereClause = null;
				}
				
				Cursor qpCursor = mTransactionDatabase.query(QPTRANS_TABLE_NAME, QPTRAN_FIELDS, whereClause, whereArgs, null, null, QPTRANS_SORTBY, null);
				
				mTransactionRecords.clear();
	
				if(qpCursor != null)
				{
					// A false result means no rows, so retrieveRecord is never called and the list
					// stays empty.
					if(qpCursor.moveToFirst() == true)
					{
						do
				        {
				        	TransactionRecord recordAux = retrieveRecord(qpCursor);
				        	
				        	if(recordAux != null)
				        	{
				        		mTransactionRecords.add(recordAux);
				        	}
				        }
				        while(qpCursor.moveToNext() == true);
					}
					
					if(qpCursor.isClosed() == false)
					{
						qpCursor.close();
					}
				}
				
				// Closed after every load, so the next call reopens through the helper.
				mTransactionDatabase.close();
			}
		} 
		catch (Exception e) 
		{
			if (mTransactionDatabase != null)
			{
				mTransactionDatabase.close();
			}
		}
	}
	
	/**
	 * Returns all rows, highest _id first, as the list loadRecords has just built.
	 */
	public ArrayList<TransactionRecord> getRecords()
	{
		loadRecords("");
		
		return mTransactionRecords;
	}
	
	public ArrayList<TransactionRecord> getRecordsByMerchantID(String merchantID)
	{
		loadRecordsByMerchantID(merchantID);
		
		return mTransactionRecords;
	}
	
	public TransactionRecord getRecordByTransactionID(String transID)
	{
		TransactionRecord mTransactionRecord = null;
		
		// A null or empty ID returns null without opening the database.
		if(transID != null && transID.isEmpty() == false)
		{
			String whereClause = QPTRANS_TRANSID + "=?";
			
			mTransactionRecord = getRecordByQuery(whereClause, new String[] { transID });
		}

		return mTransactionRecord;
	}

	public TransactionRecord getRecordByTransactionIDAndType(String transID, String transType)
	{
		TransactionRecord mTransactionRecord = null;
		
		if(transID != null && transID.isEmpty() == false)
		{
			String whereClause = QPTRANS_TRANSID + "=? AND " + QPTRANS_TRANSTYPE + "=?";
			
			// transType goes through String.valueOf, so a null type is matched as the text "null".
			mTransactionRecord = getRecordByQuery(whereClause, new String[] { transID, String.valueOf(transType) });
		}

		return mTransactionRecord;
	}
	
	public TransactionRecord getRecordByRecordID(String recordID)
	{
		TransactionRecord mTransactionRecord = null;
		
		if(recordID != null && recordID.isEmpty() == false)
		{
			String whereClause = QPTRANS_ID + "=?";
			
			mTransactionRecord = getRecordByQuery(whereClause, new String[] { recordID });
		}

		return mTransactionRecord;
	}
	
	/**
	 * The clause is passed as-is with no bound arguments; a null clause selects the whole table,
	 * so the row with the highest _id comes back.
	 */
	public TransactionRecord getRecordByQuery(String whereClause)
	{
		return getRecordByQuery(whereClause, null);
	}
	
	/**
	 * Returns only the first row of the sorted result, so when several rows match, the one with
	 * the highest _id wins; it returns null if nothing matches or an error occurs.
	 */
	private TransactionRecord getRecordByQuery(String whereClause, String[] whereArgs)
	{
		TransactionRecord mTransactionRecord = null;

		try 
		{
			mTransactionDatabase = mTransactionOpenHelper.getWritableDatabase();
			
			if (mTransactionDatabase != null)
			{
				Cursor qpCursor = mTransactionDatabase.query(QPTRANS_TABLE_NAME, QPTRAN_FIELDS, whereClause, whereArgs, null, null, QPTRANS_SORTBY, null);
	
				if(qpCursor != null)
				{
					if(qpCursor.moveToFirst() == true)
					{
						mTransactionRecord = retrieveRecord(qpCursor);
					}
					
					if(qpCursor.isClosed() == false)
					{
						qpCursor.close();
					}
				}

				mTransactionDatabase.close();
			}
		} 
		catch (Exception e) 
		{
			if (mTransactionDatabase != null)
			{
				mTransactionDatabase.close();
			}
		}
		
		return mTransactionRecord;
	}	
	
	/**
	 * _id is left out, so inserts get a new ID from SQLite and updates never change it; null
	 * record fields are stored as SQL NULL.
	 */
	protected ContentValues buildRecordContentValues(TransactionRecord transactionRecord)
	{
		ContentValues qpContentValues = new ContentValues();
		
		qpContentValues.put(QPTRANS_PCODE, transactionRecord.PCode); 		   						
		qpContentValues.put(QPTRANS_TRANSID, transactionRecord.TransID);   						
		qpContentValues.put(QPTRANS_TRANSTYPE, transactionRecord.TransType);   						
		qpContentValues.put(QPTRANS_TRANSDATE, transactionRecord.TransDate);   					
		qpContentValues.put(QPTRANS_TRANSMSG, transactionRecord.TransMsg);   						
		qpContentValues.put(QPTRANS_TRANSCODE, transactionRecord.TransCode);							
		qpContentValues.put(QPTRANS_TOTALAMOUNT, transactionRecord.TotalAmount);   					
		qpContentValues.put(QPTRANS_AUTHCODE, transactionRecord.AuthCode); 							
		qpContentValues.put(QPTRANS_LAST4DIGIT, transactionRecord.Last4Digit); 						
		qpContentValues.put(QPTRANS_CUSTNAME, transactionRecord.CustName);							
		qpContentValues.put(QPTRANS_CUSTADDRESS, transactionRecord.CustAddress);
		qpContentValues.put(QPTRANS_CUSTCITY, transactionRecord.CustCity); 						
		qpContentValues.put(QPTRANS_CUSTSTATE, transactionRecord.CustState); 							
		qpContentValues.put(QPTRANS_CUSTZIP, transactionRecord.CustZip); 		   						
		qpContentValues.put(QPTRANS_CUSTPHONE, transactionRecord.CustPhone);  						
		qpContentValues.put(QPTRANS_CUSTEMAIL, transactionRecord.CustEmail); 					
		qpContentValues.put(QPTRANS_INVOICE, transactionRecord.Invoice); 		
		qpContentValues.put(QPTRANS_RECEIPT, transactionRecord.Receipt);	
		qpContentValues.put(QPTRANS_NOTES, transactionRecord.Notes);
		qpContentValues.put(QPTRANS_RELATEDID, transactionRecord.RelatedID);
		qpContentValues.put(QPTRANS_INFO_SCORE, transactionRecord.InfoScore);
		qpContentValues.put(QPTRANS_INFO_DAYS, transactionRecord.InfoDays);
		qpContentValues.put(QPTRANS_INFO_COUNT, transactionRecord.InfoCount);
		qpContentValues.put(QPTRANS_INFO_REGISTRATION, transactionRecord.InfoRegistration);
		qpContentValues.put(QPTRANS_INFO_ID, transactionRecord.InfoID);
		qpContentValues.put(QPTRANS_CVV, transactionRecord.CVV);
		qpContentValues.put(QPTRANS_BILLING_ZIP, transactionRecord.BillingZip);
		qpContentValues.put(QPTRANS_PURCHASE_ORDER, transactionRecord.PurchaseOrder);
		qpContentValues.put(QPTRANS_LOCATION_LATITUDE, transactionRecord.Latitude);
		qpContentValues.put(QPTRANS_LOCATION_LONGITUDE, transactionRecord.Longitude);
		qpContentValues.put(QPTRANS_SIGNATURE, transactionRecord.Signature);
		qpContentValues.put(QPTRANS_MERCHANTID, transactionRecord.MerchantID);
		qpContentValues.put(QPTRANS_PAYMENT_BRAND, transactionRecord.PaymentBrand);
		qpContentValues.put(QPTRANS_PAYMENT_METHOD, transactionRecord.PaymentMethod);
		qpContentValues.put(QPTRANS_EMV_DATA, transactionRecord.EMVData);
		qpContentValues.put(QPTRANS_MASKED_EMV_DATA, transactionRecord.MaskedEMVData);
		qpContentValues.put(QPTRANS_INVOICE_TOKEN, transactionRecord.InvoiceToken);
		
		return qpContentValues;
	}	
	
	public void addTransactionRecord(TransactionRecord transactionRecord)
	{
		try 
		{
			mTransactionDatabase = mTransactionOpenHelper.getWritableDatabase();
			
			if (mTransactionDatabase != null)
			{
				ContentValues contentValues = buildRecordContentValues(transactionRecord);
				
				// insertOrThrow returns the new row ID, which is stored back into the record so
				// updateTransactionRecord and removeTransactionRecord can find this row later; if
				// the insert throws, ID keeps its old value.
				transactionRecord.ID = Long.toString(mTransactionDatabase.insertOrThrow(QPTRANS_TABLE_NAME, null, contentValues));
	
				mTransactionDatabase.close();
			}
		} 
		catch (Exception e) 
		{
			e.getMessage();
			
			if (mTransactionDatabase != null)
			{
				mTransactionDatabase.close();
			}
		}		
	}
	
	/**
	 * Overwrites every column except _id on the row whose _id equals the record's ID; a null ID
	 * becomes the text "null" and updates no rows.
	 */
	public void updateTransactionRecord(TransactionRecord transactionRecord)
	{
		try 
		{
			mTransactionDatabase = mTransactionOpenHelper.getWritableDatabase();
			
			if (mTransactionDatabase != null)
			{
				ContentValues contentValues = buildRecordContentValues(transactionRecord);
	
				String whereclause = QPTRANS_ID + "=?";
	
				mTransactionDatabase.update(QPTRANS_TABLE_NAME, contentValues, whereclause, new String[] { String.valueOf(transactionRecord.ID) });
	
				mTransactionDatabase.close();
			}
		} 
		catch (Exception e) 
		{
			if (mTransactionDatabase != null)
			{
				mTransactionDatabase.close();
			}
		}
	}

	/**
	 * Deletes by _id only, so the record must carry an ID set by addTransactionRecord or read back
	 * by a query; its other fields are ignored.
	 */
	public void removeTransactionRecord(TransactionRecord transactionRecord)
	{
		try 
		{
			mTransactionDatabase = mTransactionOpenHelper.getWritableDatabase();
			
			if (mTransactionDatabase != null)
			{
				String whereClause = QPTRANS_ID + "=?";

				mTransactionDatabase.delete(QPTRANS_TABLE_NAME, whereClause, new String[] { String.valueOf(transactionRecord.ID) });

				mTransactionDatabase.close();
			}
		} 
		catch (Exception e) 
		{
			if (mTransactionDatabase != null)
			{
				mTransactionDatabase.close();
			}
		}
	}	
}
