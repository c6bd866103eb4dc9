/*
 * Keeps an in-memory map from bare JID to xmppBuddy for the signed-in user, leaving the user's own
 * JID out of the map. loadDbData fills the map from the database and sets the user's JID.
 * setContactList and updateContactList merge roster contacts. The presence listener registered in
 * setService updates status and notifies watchers with WATCH_ON_BUDDY. doSearchAddress posts
 * address-book numbers not yet in the map to a server, throttled to once per five minutes. A reply
 * with ErrCode 0 goes to doResultData, which creates entries and adds them to the roster. Until
 * loadDbData sets the user JID, the self-filter lets every JID through.
 */
package com.quanero.iconnect.xmpp;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.xmpp.aidl.IRoster;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class xmppBuddyList {
	private static final String TAG = "xBuddyList";
	/**
	 * Static, so one throttle time in milliseconds is shared by every instance.
	 */
	private static long mLastTime = 0;
	
	/**
	 * Keyed by bare JID such as "15551234@iconnect". getBuddyList hands out this map itself,
	 * outside the lock.
	 */
	private final HashMap<String, xmppBuddy> mBuddyList  = new HashMap<String, xmppBuddy>();
	private final PresenceListener mPresenceListener = new PresenceListener();
	private XMPPConnection mAdaptee;
	private xmppService mService;
	private String mUserJID;
	
	public static final String WATCH_ON_BUDDY  = "WATCH_ON_BUDDY";
	
	/**
	 * Presence packets arrive on the connection's thread and reach the synchronized updateStatus.
	 */
	public void setService(XMPPConnection adaptee, xmppService ownerService) {
		mService = ownerService;
		mAdaptee = adaptee;
		
		if (mAdaptee != null) {
			// As filter, only accept presence packets
			PacketFilter filter = new PacketFilter() {
				@Override
				public boolean accept(Packet packet) {
					return packet instanceof Presence;
				}
			};

			mAdaptee.addPacketListener(mPresenceListener, filter);
		}
	}
	
	public HashMap<String, xmppBuddy> getBuddyList() {
		return mBuddyList;
	}
	
	public synchronized void setContactList(List<Contact> contactList) {
		String cBuddyID;
		xmppBuddy xBuddy;
		
		for (Contact c:contactList) {
			cBuddyID = c.getJID();
			xBuddy = mBuddyList.get(cBuddyID);
			// Reusing an existing entry keeps its status and last-seen time while the contact data
			// is reloaded.
			if (xBuddy==null) {
				xBuddy = new xmppBuddy();
			}
			if (xBuddy != null) {
				xBuddy.loadContact(c);
				// Each contact also causes one database open and update through updateItem.
				updateItem(xBuddy.mBuddyID, xBuddy);
			};
		}
	}
	
	public synchronized void updateStatus(String strJID, int nStatus) {
		
		// Presence for the user's own JID is ignored.
		if ((mUserJID==null) || (!mUserJID.equals(strJID))) 
		{
			// Presence for an unknown JID is dropped; no entry is created.
			if (mBuddyList.containsKey(strJID)) {
				xmppBuddy xItem = mBuddyList.get(strJID);
				xItem.setStatus(nStatus);
				
				Log.v(TAG, ">>> updateStatus "+strJID+":S="+nStatus+":"+xItem.getStatus());
				xAppMgr.notifyWatch(WATCH_ON_BUDDY);
			}
		}
	}
	
	public synchronized void newItem(String cUserID, String strJID) {
		if ((cUserID!=null) && (strJID!=null)) {
			xmppBuddy xItem = new xmppBuddy();
			if (xItem!=null) {
				// The resource comes from the SYS_APP_NAME setting; with value X, "123@iconnect"
				// gets full JID "123@iconnect/X".
				String cResource = xAppMgr.getStringValue("SYS_APP_NAME");
				xItem.setData(cUserID, strJID, cResource);
				if ((mUserJID==null) || (!mUserJID.equals(strJID))) {
					mBuddyList.put(strJID,xItem);
				}
				// The row is written even for the user's own JID, which is kept out of the map.
				xItem.updateDB();
			}
		}
	}
	
	public synchronized void updateItem(String strJID, xmppBuddy xItem) {
		if ((mUserJID==null) || (!mUserJID.equals(strJID))) {
			mBuddyList.put(strJID,xItem);
		}
		xItem.updateDB();
	}
	
	public synchronized void loadDbData() {
		String cUserID; 
		
		try {
			cUserID = xAppMgr.getStringValue("APP_USER_ID");
			// Non-digits are removed, e.g. "+1 555-1234" becomes "15551234" and the JID
			// "15551234@iconnect".
			if (cUserID!=null) { cUserID = cUserID.replaceAll("[^0-9]", ""); }
			if (cUserID!=null) {
				mUserJID  = cUserID + "@iconnect";
				
				xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);

				if (xDB!=null) {
					// Selects the rows flagged 'I' by updateDB, except the user's own.
					String selectQuery = "select * from xBuddyID where cFlag='I' and cBuddyJID!='" + cUserID + "@iconnect'";
					
					Cursor xCursor = xDB.rawQuery(selectQuery);
					if (xCursor!=null) {
						int nRowCnt = xCursor.getCount();
						if (nRowCnt > 0) {
							String cBuddyID;
							xmppBuddy xBuddy;
							if (xCursor.moveToFirst()) {
								// Walks exactly the counted rows; existing entries are reused and
								// overwritten from each row.
								for (int i=0; i < nRowCnt; i++) {
									cBuddyID = xCursor.getString(xCursor.getColumnIndex("cBuddyJID"));
									xBuddy = mBuddyList.get(cBuddyID);
									if (xBuddy==null) {
										xBuddy = new xmppBuddy();
									}
									if (xBuddy!=null) {
										xBuddy.loadData(xCursor);
										mBuddyList.put(xBuddy.mBuddyID,xBuddy);
									}
									xCursor.moveToNext();
								}
							}
						}
						xCursor.close();
					}
					xDB.close();
				}
			}
		} catch (Exception xe) {
			// A failure part way leaves the rows read so far in the map.
			xe.printStackTrace();
		}
	}
	
	/**
	 * Not synchronized itself: the remote roster call runs first, and only setContactList takes
	 * the lock.
	 */
	public void updateContactList() {
		IRoster xRoster = xAppMgr.getXmppRoster();

		if (xRoster!=null) {
			try {
				setContactList(xRoster.getContactList());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public synchronized List<String> getNeedSearchList() {
		List<String> xSearchList = new LinkedList<String>();
		
		Set<String> xCodeList = xAppMgr.mContactMgr.keySet();
		String cUserID = xAppMgr.getStringValue("APP_USER_ID");
		
		for (String cCode:xCodeList) {
			if (cCode!=null && !cCode.equalsIgnoreCase(cUserID)) {
				// Example: address-book key "+15551234" becomes "15551234" and is searched only if
				// "15551234@iconnect" is not in the map.
				cCode =	cCode.replaceAll("[+]","");
				String strJID = cCode + "@iconnect";
				if (!mBuddyList.containsKey(strJID)) {
					xSearchList.add(cCode);
				}
			}				
		}
		
		return xSearchList;
	}
	
	public void doSearchAddress(Boolean forceSearch) {
		long currentTime = System.currentTimeMillis();
		
		// Example: after a search at t, a call at t+200000 ms is skipped and one at t+300000 runs;
		// forceSearch skips the check. The time is recorded before the post, so a failed post
		// still starts a new wait.
		if (forceSearch || (mLastTime <= 0) || 
				(mLastTime + 300000) <= currentTime) {
			mLastTime = currentTime; 
			List<String> xCodeList = getNeedSearchList();
			// Numbers are joined with "!", e.g. "111!222"; an empty list gives "", so a body of
			// "SEARCH=&" is still posted.
			String cSearch = TextUtils.join("!", xCodeList);
			
			if (cSearch!=null) {
				cSearch = 	cSearch.replaceAll("[+]","");
				String strURL = xAppMgr.getAddressBookStrURL();
				// The post runs in the background and its reply is handled in onPostExecute.
				new xPostTask().execute(strURL,"SEARCH=" + cSearch + "&"); 			
			}
		}
	}
	
	/**
	 * Expects a "DataList" array of numbers. Each non-empty one becomes a stored entry and, while
	 * connected, is added to the roster with the number as its name.
	 */
	public void doResultData(JSONObject data) {
		try {
			Object jObject = null;
			IRoster xRoster = xAppMgr.getXmppRoster();
			
			if ((data!=null) && (data.has("DataList")))	{
				jObject = data.get("DataList");
			}
				
			if ((jObject!=null) && (jObject instanceof JSONArray)) {
				JSONArray xList = (JSONArray)jObject;
				for (int i = 0; i < xList.length(); i++) {
					String cItemCode = xList.getString(i);
					String strJID;
					if ((cItemCode!=null) && (cItemCode.length() > 0)) {
						strJID = cItemCode + "@iconnect";
						try {
							newItem(cItemCode, strJID);
							if ((xRoster!=null) && (xAppMgr.isXmppConnected()))	{
								xRoster.addContact(strJID, cItemCode, null);						
							}
						} catch (Exception xe) {
							xe.printStackTrace();
						}
					}
					// The check follows the processing, so at most 32 entries, indices 0 to 31,
					// are handled per reply.
					if (i > 30) break;
				}
			}
		} catch (Exception xe) {
			xe.printStackTrace();
		} 
	}
	
	private class xPostTask extends AsyncTask<String, Integer, JSONObject> {   
		String mStrURL;

		@Override  
		protected JSONObject doInBackground(String... params) {
			JSONObject jObject = null;
			mStrURL = params.length > 0 ? params[0] : null;
			String postData = (params.length > 1) ? params[1] : null;        						
			if (mStrURL != null) {
				try {
					JsonParser jParser = new JsonParser(); 
					String json = xAppMgr.postUrl(mStrURL, postData);
					// A reply of zero or one character counts as no data.
					if(json.length() > 1) {
						// A reply whose top level is not a JSON object fails the cast; the
						// exception is caught and null is returned.
						jObject = (JSONObject) jParser.parseJson(json);
					} 
				} catch (Exception xe) {
					xe.printStackTrace();						
				}
			}
			return jObject;
		}

		@Override protected void onProgressUpdate(Integer... progress) {  

		}  

		@Override 
		protected void onPostExecute(JSONObject data) {  
			if (data!=null) {
				// The default of -1 makes a reply without ErrCode count as a failure.
				int nErrCode = -1;
				String cErrMessage = "";
				
				try {
					if ((data!=null) && (data.has("ErrCode"))) { nErrCode = data.getInt("ErrCode"); }
					if ((data!=null) && (data.has("ErrMessage"))) { cErrMessage = data.getString("ErrMessage"); }
					Log.v(TAG,"ADDRESS:"+cErrMessage);
				} catch (Exception xe) {
					xe.printStackTrace();
				}

				if (nErrCode == 0) {
					doResultData(data);				
				} 
			}
	     } 
	} 
			
	private class PresenceListener implements PacketListener {
		public PresenceListener() {
		}

		@Override
		public void processPacket(Packet packet) {
			if (packet instanceof Presence) {
				Presence presence = (Presence) packet;
				// Dropping the resource makes "123@iconnect/res" match the map key "123@iconnect".
				String userJID = StringUtils.parseBareAddress(presence.getFrom());
				updateStatus(userJID, Contact.getStatusFromPresence(presence));
			}
		}
	}
}
