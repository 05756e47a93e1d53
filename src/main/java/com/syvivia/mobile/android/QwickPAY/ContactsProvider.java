/*
 * Looks up a device contact by its exact display name and builds a ContactInfo from it, or returns
 * null when no contact has that name. The first and last name are split from the given name by
 * PaymentInfoHelper. A query on the contacts table yields the contact id, and separate queries on
 * the phone, email and postal data tables, each filtered by that id, fill the remaining fields.
 * Every field is read through getColumnString, which picks the first non-empty value of one column
 * in a cursor.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.PaymentInfoHelper;

public class ContactsProvider
{
	private static final Uri URI = ContactsContract.Contacts.CONTENT_URI;
	private static final Uri PURI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	private static final Uri EURI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	private static final Uri AURI = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;

	private static final String DNAME = ContactsContract.Contacts.DISPLAY_NAME;
	private static final String EID = ContactsContract.CommonDataKinds.Email
			.CONTACT_ID;
	private static final String CID = ContactsContract.CommonDataKinds.Phone
			.CONTACT_ID;
	private static final String AID = ContactsContract.CommonDataKinds
			.StructuredPostal.CONTACT_ID;
	private static final String ID = ContactsContract.Contacts._ID;
	private static final String PNUM = ContactsContract.CommonDataKinds.Phone
		    .NUMBER;
	private static final String PHONETYPE = ContactsContract.CommonDataKinds
			.Phone.TYPE;
	private static final String EMAIL = ContactsContract
			.CommonDataKinds.Email.DATA;
	private static final String EMAILTYPE = ContactsContract
			.CommonDataKinds.Email.TYPE;

	private static final String STREET = ContactsContract
			.CommonDataKinds.StructuredPostal.STREET;
	private static final String CITY = ContactsContract
			.CommonDataKinds.StructuredPostal.CITY;
	private static final String STATE = ContactsContract
			.CommonDataKinds.StructuredPostal.REGION;
	private static final String POSTCODE = ContactsContract
			.CommonDataKinds.StructuredPostal.POSTCODE;

	private static final String LOOKY = ContactsContract
			.Contacts.LOOKUP_KEY;
	private static final String HPN = ContactsContract
			.Contacts.HAS_PHONE_NUMBER;

	// Returns the first non-empty value of the column, or the last value read.
	private static String getColumnString(Cursor cursor, String columnName)
	{
        String result="";
        String value;
        int index;
		if(cursor!=null)
		{
			index=cursor.getColumnIndex(columnName);

			// A column missing from the cursor gives index -1, and an empty cursor fails
			// moveToFirst; in both cases the result stays "". Each call rewinds with moveToFirst,
			// so several columns can be read from the same cursor one after another.
			if(index>=0 && cursor.moveToFirst())
			{
				do
				{
					value=cursor.getString(index);
				}
				while(cursor.moveToNext() && (value==null || value.isEmpty()));

				result=value;
			}
		}
		return result;
	}

	private static String getFirstName(String displayName)
	{
		String[] nameElements;
		String result="";

		// A "/" followed by optional spaces marks a "Last/First" form, so "Smith/ John" gives
		// "John"; otherwise whitespace splitting gives the first word, as in "John Smith" to
		// "John", and a single word gives "".
		nameElements = displayName.split("/\\s*");
		if(nameElements.length>=2)
		{
			result=nameElements[1].trim();
		}
		else
		{
			nameElements = displayName.split("\\s+");
			if(nameElements.length>=2)
				result=nameElements[0].trim();
		}

		return result;
	}

	private static String getLastName(String displayName)
	{
		String result="";
		String[] nameElements;

		// "Smith/John" gives "Smith"; without a slash the second word is taken, so "John Smith"
		// gives "Smith" and "John Q Smith" gives "Q".
		nameElements = displayName.split("/\\s*");
		if(nameElements.length>=2)
		{
			result=nameElements[0].trim();
		}
		else
		{
			nameElements = displayName.split("\\s+");
			if(nameElements.length>=2)
				result=nameElements[1].trim();
		}

		return result;
	}

	public static ContactInfo getContactInfoFromContacts(Context ctx, String displayName)
	{
		ContactInfo contactInfo=null;
		String nickName=displayName;
		String firstName=PaymentInfoHelper.getFirstMiddleName(nickName);
		String lastName=PaymentInfoHelper.getLastName(nickName);

		ContentResolver cr = ctx.getContentResolver();
		// The match is exact equality on the display name, and when several contacts share it only
		// the id of the first row is used.
		Cursor cur = cr.query(URI, null, DNAME + " = ? ", new String[]{nickName}, null);

		if (cur.moveToFirst())
		{

			contactInfo = new ContactInfo();

			contactInfo.FirstName=firstName;
			contactInfo.LastName=lastName;

			// The id is read from the first row, since getColumnString rewinds the cursor before
			// reading.
			String contactId=getColumnString(cur,ID);

			Cursor pCur = cr.query(PURI, null, CID + " = ?", new String[]{contactId}, null);
			contactInfo.Phone=getColumnString(pCur,PNUM);
			pCur.close();

            Cursor eCur = cr.query(EURI, null, EID + " = ?", new String[]{contactId}, null);
			contactInfo.Email=getColumnString(eCur,EMAIL);
            eCur.close();

			Cursor aCur = cr.query(AURI, null, AID + " = ?", new String[]{contactId}, null);
			contactInfo.Address1=getColumnString(aCur,STREET);
			// Street, city, region and postcode are each scanned on their own, so with several
			// addresses they can come from different rows.
			contactInfo.City=getColumnString(aCur,CITY);
			contactInfo.State=getColumnString(aCur,STATE);
			contactInfo.Zip=getColumnString(aCur,POSTCODE);
			aCur.close();
		}

		cur.close();

		return contactInfo;
	}

}
