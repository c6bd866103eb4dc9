/*
 * Registers an in-memory ContentProvider under the contacts authority and adds one phone contact
 * through xAppMgr. It then checks that number lookups, a reloaded xmppChat and xmppBuddyList all
 * find that contact. The provider hands out raw contact ids from a counter and keeps every data
 * row in one SQLite table. It answers only the phones query, joining each phone row to its
 * contact's name row.
 */
package com.quanero.iconnect.utils.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.xmpp.xmppBuddyList;
import com.quanero.iconnect.xmpp.xmppChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

	/** The phone's contacts provider, as far as the app uses it: raw contacts, data rows and the phone list. */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * The database is in memory (`create(null)`). It holds every data row, names and phones
		 * alike, tied together by raw_contact_id.
		 */
		private SQLiteDatabase mDb;
		/**
		 * Raw contacts are never stored; this counter alone hands out their ids, starting at 1.
		 */
		private long nRawContacts = 0;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("create table data (_id integer primary key, raw_contact_id integer, mimetype text, data1 text, data2 integer, data15 blob)");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// A raw-contact insert only takes the next id. Every other insert lands in the data
			// table, and its new row id is appended to the uri.
			if (uri.getPath().equals("/raw_contacts")) return ContentUris.withAppendedId(uri, ++nRawContacts);
			return ContentUris.withAppendedId(uri, mDb.insert("data", null, values));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only the /data/phones path is served; every other query returns null.
			if (!uri.getPath().equals("/data/phones")) return null;
			// The subquery builds the phones view. Each phone_v2 row gets raw_contact_id renamed
			// to contact_id, and display_name comes from the name row of the same raw contact. The
			// join is a left join, so a phone with no name row still appears, with a null name.
			// The caller's projection, selection and sort apply on top.
			return mDb.query("(select d._id, d.raw_contact_id as contact_id, n.data1 as display_name, d.data1, d.data2 from data d"
					+ " left join data n on n.raw_contact_id = d.raw_contact_id and n.mimetype = 'vnd.android.cursor.item/name'"
					+ " where d.mimetype = 'vnd.android.cursor.item/phone_v2')", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public String getType(Uri uri) { return null; }
	}

	@Test
	public void chatsAndBuddiesFindPhoneContactsByE164Code() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// With country code 886 and exit code 002 set, the national number "0912 345 678" stored
		// below is expected to answer lookups for +886912345678.
		xAppMgr.mE164Code = "886";
		xAppMgr.mExitCode = "002";
		assertTrue(xAppMgr.addSystemContact("Alice", "0912 345 678", null));

		assertTrue(xAppMgr.isContactItem("+886912345678"));
		assertEquals("Alice", xAppMgr.getContactName("+886912345678"));
		assertNull(xAppMgr.getContactName("+886900000000"));
		// The contact was added with no photo, so the photo lookup comes back null.
		assertNull(xAppMgr.getContactPhoto("+886912345678", false, null));

		// a chat reloaded from xChat.db takes its name from the address book
		MatrixCursor row = new MatrixCursor(new String[] { "cChatJID", "nChatID", "cChatName", "cUserID", "nMsgCount",
				"nUnReadCount", "nLastMsgID", "cLastMsgText", "nLastMsgTime" });
		// The stored chat name is just the digits, and the last message time is null. The
		// assertion below expects loadData to swap the name for the address-book name.
		row.addRow(new Object[] { "886912345678@iconnect", 1, "886912345678", "886912345678", 0, 0, 0, "", null });
		row.moveToFirst();
		xmppChat chat = new xmppChat(null);
		chat.loadData(row);
		assertEquals("Alice", chat.getName());

		// the buddies tab searches the gateway for the contacts that are not buddies yet
		assertEquals("[886912345678]", new xmppBuddyList().getNeedSearchList().toString());
	}
}
