/*
 * Holds one xmppChat per bare JID in a map. Every public method is synchronized on this object.
 * loadDbData fills the map from the chat database rows flagged 'I'. Smack chats arrive from
 * xmppService's chat listener in updateChat and are attached to the entry with the same bare JID.
 * getChat asks the service for a Smack chat when an entry has none. deleteItem removes an entry
 * and marks its row 'D'.
 */
package com.quanero.iconnect.xmpp;

import android.content.ContentValues;
import android.database.Cursor;

import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.xmpp.aidl.IChatList;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Chats keyed by bare JID, loaded from xChat.db and joined by the live chats of xmppService.
 */
public class xmppChatList extends IChatList.Stub {
	private final HashMap<String, xmppChat> mChatList = new HashMap<String, xmppChat>();

	public synchronized void loadDbData() {
		try {
			xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
			Cursor xCursor = xDB.rawQuery("select * from xChatID where cFlag='I'");
			if (xCursor != null) {
				if (xCursor.moveToFirst()) {
					do {
						// An entry already in the map is reused, so a reload refreshes its data
						// instead of dropping a live chat.
						String cChatID = xCursor.getString(xCursor.getColumnIndex("cChatJID"));
						xmppChat xChat = mChatList.get(cChatID);
						if (xChat == null) {
							xChat = new xmppChat((Chat) null);
						}
						xChat.loadData(xCursor);
						// The key is the id the loaded chat holds after loadData, not cChatID.
						mChatList.put(xChat.mChatID, xChat);
					} while (xCursor.moveToNext());
				}
				xCursor.close();
			}
			xDB.close();
		} catch (Exception xe) {
			xe.printStackTrace();
		}
	}

	/**
	 * Joins a Smack chat to the chat with the same bare JID, or starts a new one.
	 */
	public synchronized xmppChat updateChat(Chat chat) {
		// The participant is a full JID with a resource. Stripping it,
		// "886912345678@iconnect/phone" becomes "886912345678@iconnect", so chats from several
		// resources share one entry.
		String cChatID = StringUtils.parseBareAddress(chat.getParticipant());
		xmppChat xChat = mChatList.get(cChatID);
		if (xChat == null) {
			xChat = new xmppChat(chat);
			mChatList.put(cChatID, xChat);
		} else {
			xChat.updateChat(chat);
		}
		// The buddy is looked up again on every call and is null when the JID is not in the buddy
		// list.
		xChat.mBuddy = xAppMgr.getBuddyList().getBuddyList().get(cChatID);
		return xChat;
	}

	@Override
	public synchronized List<xmppChat> getChatList() {
		// The copy lets callers iterate outside the lock while chats are added or removed.
		return new LinkedList<xmppChat>(mChatList.values());
	}

	/**
	 * A chat with no live Smack chat gets one from the service while it is connected.
	 */
	@Override
	public synchronized xmppChat getChat(String chatJID) {
		xmppChat xChat = mChatList.get(chatJID);
		// Smack's createChat notifies chat listeners on the calling thread. xmppService's listener
		// reenters updateChat under this same lock (Java locks are reentrant) and stores the chat,
		// so the second get finds it. When the service is not authenticated nothing is added, and
		// null or the old entry comes back.
		if ((xChat == null || xChat.mAdaptee == null) && xAppMgr.mXmppService != null) {
			xAppMgr.mXmppService.createChat(chatJID);
			xChat = mChatList.get(chatJID);
		}
		return xChat;
	}

	public synchronized void deleteItem(String chatJID) {
		xmppChat xChat = mChatList.remove(chatJID);
		// An entry with nChatID 0 has no row to mark.
		if (xChat != null && xChat.nChatID != 0) {
			xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
			ContentValues xKey = new ContentValues();
			ContentValues xData = new ContentValues();
			xKey.put("nChatID", xChat.nChatID);
			// The row is flagged rather than deleted. loadDbData reads only 'I' rows, so it stays
			// hidden from later loads.
			xData.put("cFlag", "D");
			xDB.updateTable("xChatID", xKey, xData);
			xDB.close();
		}
	}

	public synchronized int getUnReadCount() {
		int nCount = 0;
		for (xmppChat xChat : mChatList.values()) {
			// The total is the sum of the unread counts of all chats in the map.
			nCount += xChat.nUnReadCount;
		}
		return nCount;
	}
}
