package com.quanero.iconnect.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Queries on the phone's address book.
 */
public class ContactsWrapper {
	private static ContactsWrapper mInstance = null;

	public static synchronized ContactsWrapper getInstance() {
		// One shared instance, created on first use.
		if (mInstance == null) mInstance = new ContactsWrapper();
		return mInstance;
	}

	/**
	 * The phone numbers of a contact: _id, number and type. The only caller passes 1 as nMode, which
	 * changes nothing.
	 */
	public Cursor getPhoneByContactID(Context ctx, long contactId, int nMode) {
		// The caller owns the cursor, which may be null. No sort order is given, so rows come in
		// the provider's order.
		return ctx.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE },
				Phone.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
	}
}
