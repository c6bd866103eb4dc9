/*
 * Keeps an in-memory map from normalised phone code to contact id and name, built from the address
 * book's phone rows. loadCodeList builds a whole new map and swaps it in only on success, so
 * readers keep the previous map while a reload runs and after it fails. isItem, getName and
 * getPhoto look codes up in that map. Photos are not cached: they are read from the contacts
 * provider by contact id on every call. addSystemContact writes one new contact in a single batch
 * and then reloads the map, so the new number can be looked up at once.
 */
package com.quanero.iconnect.utils.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ImageView;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Cache of the phone's address book keyed by E.164 code ("+886912345678"): every phone number of
 * every contact, normalised by xAppMgr.toE164Code, with the contact's id and name.
 */
public class xContactMgr {
	private static final String THIS_FILE = "xContactMgr";

	private static class xContactItem {
		long nContactID;
		String mName;
	}

	/**
	 * This is volatile so that a map published by loadCodeList on one thread is seen by readers on
	 * other threads. A published map is never changed afterwards; a reload replaces it with a new
	 * one.
	 */
	private volatile HashMap<String, xContactItem> mCodeList = new HashMap<String, xContactItem>();

	// Reads the address book again; false when it can't be read
	public boolean loadCodeList() {
		Context context = xAppMgr.getContext();
		// With no context there is nothing to query, so false is returned and the current map
		// stays as it is.
		if (context == null) return false;
		HashMap<String, xContactItem> xCodeList = new HashMap<String, xContactItem>();
		Cursor xCursor = null;
		try {
			xCursor = context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
			if (xCursor == null) return false;
			while (xCursor.moveToNext()) {
				String cCode = xAppMgr.toE164Code(xCursor.getString(xCursor.getColumnIndex(Phone.NUMBER)));
				// Numbers that toE164Code turns into null or an empty code are skipped, so they
				// cannot be looked up.
				if (cCode == null || cCode.length() == 0) continue;
				xContactItem xItem = new xContactItem();
				xItem.nContactID = xCursor.getLong(xCursor.getColumnIndex(Phone.CONTACT_ID));
				xItem.mName = xCursor.getString(xCursor.getColumnIndex(Phone.DISPLAY_NAME));
				// When several rows give the same code, from one contact or from two, the last row
				// read wins. The query asks for no sort order.
				xCodeList.put(cCode, xItem);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "loadCodeList", e);
			return false;
		} finally {
			// The cursor is closed on every exit, including the error path.
			if (xCursor != null) xCursor.close();
		}
		// The new map is published only after every row has been read.
		mCodeList = xCodeList;
		return true;
	}

	public Set<String> keySet() {
		// This is a live view of the map current at the time of the call. After a reload it still
		// shows the old map's codes.
		return mCodeList.keySet();
	}

	public boolean isItem(String cCode) {
		return mCodeList.containsKey(cCode);
	}

	public String getName(String cCode) {
		xContactItem xItem = mCodeList.get(cCode);
		return (xItem != null) ? xItem.mName : null;
	}

	// The contact's photo, else the default resource's picture, else null
	public Bitmap getPhoto(String cCode, boolean hiRes, Integer defaultResource) {
		Context context = xAppMgr.getContext();
		xContactItem xItem = mCodeList.get(cCode);
		// An unknown code skips the provider and goes straight to the default resource.
		Bitmap xBitmap = (xItem != null) ? loadPhoto(context, xItem.nContactID, hiRes) : null;
		if (xBitmap == null && defaultResource != null) {
			// If the resource can't be decoded, the result stays null.
			xBitmap = BitmapFactory.decodeResource(context.getResources(), defaultResource);
		}
		return xBitmap;
	}

	// Shows the contact's photo in the view when the contact has one
	public static void updatePhoto(long contactId, ImageView view) {
		Bitmap xBitmap = loadPhoto(view.getContext(), contactId, false);
		if (xBitmap != null) view.setImageBitmap(xBitmap);
	}

	private static Bitmap loadPhoto(Context context, long contactId, boolean hiRes) {
		try {
			InputStream xStream = Contacts.openContactPhotoInputStream(context.getContentResolver(),
					ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), hiRes);
			// A null stream means the contact has no photo, and the method then returns null.
			if (xStream != null) {
				Bitmap xBitmap = BitmapFactory.decodeStream(xStream);
				xStream.close();
				return xBitmap;
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "loadPhoto", e);
		}
		return null;
	}

	/**
	 * Adds a phone contact (no account) with the name, the number as its mobile number and the
	 * drawable as its photo, then reads the address book again.
	 */
	public boolean addSystemContact(String displayName, String mobileNumber, Integer photoResource) {
		Context context = xAppMgr.getContext();
		ArrayList<ContentProviderOperation> xOps = new ArrayList<ContentProviderOperation>();
		// A null account type and name make a local contact that no sync account owns.
		xOps.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		xOps.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, displayName).build());
		xOps.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, mobileNumber)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		if (photoResource != null) {
			Bitmap xPhoto = BitmapFactory.decodeResource(context.getResources(), photoResource);
			if (xPhoto != null) {
				ByteArrayOutputStream xBytes = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect on the bytes.
				xPhoto.compress(Bitmap.CompressFormat.PNG, 100, xBytes);
				xOps.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, xBytes.toByteArray()).build());
			}
		}
		try {
			// The operations run as one batch. On an exception the method returns false and the
			// map is not reloaded.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, xOps);
		} catch (Exception e) {
			Log.e(THIS_FILE, "addSystemContact", e);
			return false;
		}
		// The reload's own result is not checked, so true only tells the caller that the batch was
		// applied.
		loadCodeList();
		return true;
	}
}
