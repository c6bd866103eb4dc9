package com.quanero.iconnect.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class xDbMgrTest {

	private final xDbMgr mDb = new xDbMgr(RuntimeEnvironment.getApplication(), "xChat.db", 201305200);

	private void saveChat(int nChatID, String cText) {
		ContentValues xKey = new ContentValues();
		xKey.put("nChatID", nChatID);
		ContentValues xData = new ContentValues();
		xData.put("cFlag", "I");
		xData.put("cLastMsgText", cText);
		mDb.updateTable("xChatID", xKey, xData);
	}

	private String chats() {
		Cursor xCursor = mDb.rawQuery("select nChatID, cLastMsgText from xChatID order by nChatID");
		StringBuilder cRows = new StringBuilder();
		while (xCursor.moveToNext()) cRows.append(xCursor.getInt(0)).append('=').append(xCursor.getString(1)).append(' ');
		xCursor.close();
		return cRows.toString().trim();
	}

	@Test
	public void updateTableInsertsANewKeyAndUpdatesAKnownOne() {
		saveChat(7, "first");
		saveChat(8, "other");
		saveChat(7, "second");
		assertEquals("7=second 8=other", chats());
	}

	@Test
	public void reqTableIDNeverHandsOutAnIdInUseOrAlreadyGiven() {
		saveChat(5, "saved");
		int nFirst = mDb.reqTableID("xChatID", 0);
		int nSecond = mDb.reqTableID("xChatID", 0);	// the first is not saved yet
		assertEquals(6, nFirst);
		assertEquals(7, nSecond);
		saveChat(nSecond, "later");
		assertEquals(1, mDb.reqTableID("xMsgID", 0));
		assertEquals(8, mDb.reqTableID("xChatID", 0));
	}
}
