/*
 * Represents one XMPP conversation as an object that can be called remotely and also parceled. A
 * Smack chat passes incoming packets to the inner listener. The listener turns packets with a body
 * into received messages, answers receipt requests, marks sent messages as delivered when a
 * receipt arrives, and relays each packet and chat-state change to registered remote listeners.
 * Outgoing messages pass through transferMessage and then addMessage, which share mMsgList (capped
 * at 100 entries and locked on the list itself), update the last-message fields and unread count,
 * and save both the message and the chat row through xDbMgr. A chat can also be rebuilt from a
 * database cursor and drawn into a list row.
 */
package com.quanero.iconnect.xmpp;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanero.iconnect.R;
import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.xmpp.aidl.IChat;
import com.quanero.iconnect.xmpp.aidl.IMessageListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.packet.DeliveryReceiptRequest;

public class xmppChat extends IChat.Stub  implements Parcelable {
	private static final String TAG = "xmppChat";
	/**
	 * Upper bound on entries in mMsgList; when full, the oldest is dropped before a new one is
	 * appended, and loadChatHistory reads at most this many rows.
	 */
	private static final int HISTORY_MAX_SIZE = 100;
	
	/**
	 * Event name passed to xAppMgr.notifyWatch when a message arrives while the chat is not open.
	 */
	private static final String WATCH_ON_CHAT = "WATCH_ON_CHAT";
	
	/**
	 * Minute-precision format used by getView for the row's last-message time.
	 */
	public static final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
    /**
     * With a null chat only the defaults are set: there is no adaptee, the identity fields stay
     * null, nChatID is 0 and no history is loaded.
     */
    public xmppChat(Chat chat) {
    	
        nChatID = 0;
        mLevel = 100;
        mMsgList = new LinkedList<xmppMessage>();
        
        if(chat != null) {
	        mAdaptee = chat;
	        mAdaptee.addMessageListener(mMsgListener);
	        
	        // The bare address drops the resource, e.g. a participant "12345@iconnect/phone" gives
	        // mChatID "12345@iconnect" and mUserID "12345".
	        mChatID = StringUtils.parseBareAddress(chat.getParticipant());
			mUserID = StringUtils.parseName(mChatID);
			
			mPhone = mUserID;
			// A user ID that starts with a digit is treated as a phone number, so "12345" becomes
			// "+12345"; other IDs are used unchanged.
			if(mUserID != null && Character.isDigit(mUserID.charAt(0))) {
				mPhone = "+"+mUserID;
			}
			
			mName = xAppMgr.getContactName(mPhone);
			if(mName == null) {
				mName = mPhone;
			}
			
			// The "system" account gets level 1 and every other chat gets 100; getLevel exposes
			// this value.
			if(mPhone != null && mPhone.equalsIgnoreCase("system")) {
				mLevel = 1;
			} else {
				mLevel = 100;
			}
			// nChatID was set to 0 above, so in the constructor an ID is always requested from
			// xDbMgr for the xChatID table.
			if(nChatID <= 0) {
			    xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
			    if(xDB != null) {
				    nChatID = xDB.reqTableID("xChatID",0);
				    xDB.close();
			    }
			}
			// A new object has mIsLoadHistory false, so history is loaded here whenever a chat was
			// given.
			if(!mIsLoadHistory) {
				loadChatHistory();
			}
        }
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. mMsgList is not created
     * here, so it stays null in a copy read from a Parcel.
     */
    private xmppChat(Parcel in) {
    	nChatID 		= in.readInt();
    	nLastMsgID		= in.readInt(); 
    	nMsgCount		= in.readInt();
    	nUnReadCount	= in.readInt();
    	mChatID			= in.readString();
    	mUserID			= in.readString();
    	mLastMsgText	= in.readString();
    	mName			= in.readString();
    	mPhone			= in.readString();
    	// An int flag says whether a time follows; when it is 0, no long is read and the time is
    	// null.
    	mLastMsgTime	= (in.readInt() != 0) ? new Date(in.readLong()) : null; 
    	mState			= in.readString();
    	mLevel			= in.readInt();
    }
    
    /**
     * Required by the Parcelable contract so the framework can rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<xmppChat> CREATOR = new Parcelable.Creator<xmppChat>() {
        
    	@Override
        public xmppChat createFromParcel(Parcel source) {
            return new xmppChat(source);
        }

        @Override
        public xmppChat[] newArray(int size) {
            return new xmppChat[size];
        }
    };

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The message list, the Smack chat, listeners, mIsOpen and mBuddy are not written, so a
		// copy made from a Parcel has none of them. mLastMsgTime is written as a flag and, when set,
		// its millisecond value.
		dest.writeInt(nChatID); 
		dest.writeInt(nLastMsgID);
        dest.writeInt(nMsgCount);
        dest.writeInt(nUnReadCount);
        dest.writeString(mChatID);
        dest.writeString(mUserID);
        dest.writeString(mLastMsgText);
        dest.writeString(mName);
        dest.writeString(mPhone);
        dest.writeInt((mLastMsgTime != null) ? 1 : 0);
        if (mLastMsgTime != null) dest.writeLong(mLastMsgTime.getTime()); 
        dest.writeString(mState);
        dest.writeInt(mLevel);
	}
	
	@Override
	public int describeContents() {
		
		return 0;
	}
    
    /**
     * Rebinds to a Smack chat and refreshes the identity fields; a null chat is ignored. Each call
     * adds mMsgListener to the given chat. A database ID is requested only when nChatID is not
     * positive, so a chat restored with loadData keeps its stored ID. History loads only if it has
     * not been loaded already.
     */
    public void updateChat(Chat chat) {
    	if(chat != null) {
	        mAdaptee = chat;
	        mAdaptee.addMessageListener(mMsgListener);
	        
	        mChatID = StringUtils.parseBareAddress(chat.getParticipant());
			mUserID = StringUtils.parseName(mChatID);
			
			mPhone = mUserID;
			if(mUserID != null && Character.isDigit(mUserID.charAt(0))) {
				mPhone = "+"+mUserID;
			}
			
			mName = xAppMgr.getContactName(mPhone);
			if(mName == null) {
				mName = mPhone;
			}
			
			if(mPhone != null && mPhone.equalsIgnoreCase("system")) {
				mLevel = 1;
			} else {
				mLevel = 100;
			}
			if(nChatID <= 0) {
			    xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
			    if(xDB != null) {
				    nChatID = xDB.reqTableID("xChatID",0);
				    xDB.close();
			    }
			}
			if(!mIsLoadHistory) {
				loadChatHistory();
			}
        }
    }
    
    public Date getLastMsgTime() {
    	return mLastMsgTime;
    }
    
    public String getName() {
    	return mName; 
    }
    
    public int getUnReadCount() {
		return nUnReadCount; 
	}
	
	public int getLevel() {
		return mLevel; 
	}
	
	public int getID() {
		return nChatID; 
	}
	
	/**
	 * Marks the message as received text and stores it under the list lock; addMessage handles
	 * unread counting and notifications.
	 */
	public void recvMessage(xmppMessage message) {
		message.nType = xmppMessage.XMPP_MSG_T_RECV;
		message.nFormat = xmppMessage.XMPP_MSG_F_TEXT;
		synchronized (mMsgList) {
			addMessage(message);
		}
	}
	
	/**
	 * Searches from the newest entry back, matching the packet ID without regard to case. The
	 * first match gets status 2 and is saved. Returns null when the ID is null or is not in the
	 * loaded history.
	 */
	public xmppMessage receiptMessage(String messageID) {
		xmppMessage theMsg = null;
		synchronized (mMsgList) {
			Log.d(TAG, "RECEIPT ID:"+messageID);
			if(mMsgList != null && messageID != null) {
				int nSize = mMsgList.size();
				for(int nIx = nSize - 1; nIx >= 0; nIx --) {
					xmppMessage msg = mMsgList.get(nIx);
					if(msg != null && msg.mMsgID != null) {
						if(msg.mMsgID.equalsIgnoreCase(messageID)) {
							msg.nStat = 2;
							Log.d(TAG, "FIND RECEIPT ID:"+messageID);
							msg.updateDB();
							theMsg = msg;
							break;
						}
					}
				}
			}
		}
		
		return theMsg;
		
	}

	/** 
	 * 
	 * @see com.quanero.iconnect.xmpp.aidl.IChat#sendMessage(xmppMessage)
	 */
	@Override
	public void sendMessage(xmppMessage message) throws RemoteException {
		message.nType = xmppMessage.XMPP_MSG_T_SEND;
		message.nFormat = xmppMessage.XMPP_MSG_F_TEXT;
		// Without a sender, one is built from xAppMgr.mWxUserID with all non-digits removed, e.g.
		// "+1 234" becomes "1234@iconnect"; if that ID is null, mFrom stays null.
		if(message.mFrom == null) {
			String cUserID = xAppMgr.mWxUserID;
			if(cUserID != null) {
				cUserID = cUserID.replaceAll("[^0-9]", "");
				message.mFrom = cUserID +"@iconnect";
			}
		}
		// transferMessage has already appended the message, so addMessage finds it present and
		// only updates the last-message fields, the unread state and the database.
		synchronized (mMsgList) {
			transferMessage(message);
			addMessage(message);
		}
	}

	/** 
	 * 
	 * @see com.quanero.iconnect.xmpp.aidl.IChat#getRemoteID()
	 */
	@Override
	public String getRemoteID() {
		
		return mChatID;
	}
	
	@Override
	public Contact getParticipant() throws RemoteException {
		return mBuddy.mContact;
	}

	@Override
	public void addMessageListener(IMessageListener listen) {
		if(listen != null) {
			mRemoteListeners.register(listen);
		}
	}

	@Override
	public void removeMessageListener(IMessageListener listen) {
		if(listen != null) {
			mRemoteListeners.unregister(listen);
		}
	}

	@Override
	public int getUnreadMessageCount() throws RemoteException {
		
		return nUnReadCount;
	}

	@Override
	public String getState() throws RemoteException {
		
		return mState;
	}

	@Override
	public void setState(String state) throws RemoteException {
		
		mState = state;
	}
	
	/**
	 * Opening a chat with unread messages resets the count to 0, saves the chat row and clears its
	 * notification; closing only changes the flag. While the chat is open, addMessage neither
	 * counts nor announces received messages.
	 */
	@Override
	public void setOpen(boolean isOpen) {
		mIsOpen = isOpen;
		if(isOpen && (nUnReadCount != 0)) {
			nUnReadCount = 0;
			updateDB();
			xAppMgr.clearNotifyChatMessage(mUserID);
		}
	}

	@Override
	public boolean isOpen() {
		
		return mIsOpen;
	}
	
	/**
	 * Returns mMsgList itself rather than a copy.
	 */
	@Override
	public List<xmppMessage> getMessages() {
		return mMsgList;
	}
	
	/**
	 * Attached to the Smack chat in the constructor and in updateChat; it handles both message
	 * packets and chat-state changes.
	 */
	private class MsgListener implements ChatStateListener {
		
		@Override
		public void processMessage(Chat chat, Message message) {
			try {
				xmppMessage theMsg = null;
				// A packet with a body is a chat message; one without a body is checked for a
				// delivery receipt.
				if(message.getBody() != null) {
		            xmppMessage msg = new xmppMessage(message);
                    Log.d(TAG, "new msg "+msg.getMsgText());
		            recvMessage(msg);
		            // If the sender asked for a receipt, a normal-type message carrying a receipt
		            // with the incoming packet ID is sent back; a failure there is logged and the
		            // broadcast still runs.
		            PacketExtension request = message.getExtension("request", "urn:xmpp:receipts");
		            if(request != null) {
						   Message ack = new Message(message.getFrom(),
								   Message.Type.normal);
						   ack.addExtension(new DeliveryReceipt(message.getPacketID()));
						   try {
							   mAdaptee.sendMessage(ack);
						   } catch (Exception e) {
							   Log.w(TAG, "Error while sending the receipt", e);
						   }
		            }
		            theMsg = msg;
				} else {
					PacketExtension statusExtension = message.getExtension("received", "urn:xmpp:receipts");
					if(statusExtension != null && (statusExtension instanceof DeliveryReceipt)) {
						DeliveryReceipt xReceipt = (DeliveryReceipt)statusExtension;
						receiptMessage(xReceipt.getId());
					}
				}
				// Every packet is broadcast, so for receipts and other packets without a body,
				// listeners get a null message.
				int n = mRemoteListeners.beginBroadcast();
				IMessageListener listener;
				for (int i = 0; i < n; i++) {
					listener = mRemoteListeners.getBroadcastItem(i);
					try {
						if(listener != null) {
							listener.processMessage(xmppChat.this, theMsg);
						}
					} catch (RemoteException e) {
						Log.w(TAG, "Error while diffusing message to listener", e);
					}
				}
				// finishBroadcast must close each beginBroadcast before RemoteCallbackList allows
				// another broadcast to begin.
				mRemoteListeners.finishBroadcast();
			} catch (Exception e) {
				Log.w(TAG, "Error:", e);
			}
		}

		@Override
		public void stateChanged(Chat chat, ChatState state) {
			int n;
			IMessageListener listener;
			// Stores the enum name, such as composing, which getState later returns.
			mState = state.name();
			n = mRemoteListeners.beginBroadcast();
			for (int i = 0; i < n; i++) {
				listener = mRemoteListeners.getBroadcastItem(i);
				try {
					listener.stateChanged(xmppChat.this);
				} catch (RemoteException e) {
					Log.w(TAG, e.getMessage());
				}
			}
			mRemoteListeners.finishBroadcast();
		}

		
	}

	/**
	 * Smack chat used for sending; it is null in a copy made from a Parcel or in an object built
	 * with a null chat.
	 */
	public Chat mAdaptee = null;

	private final RemoteCallbackList<IMessageListener> mRemoteListeners = 
		new RemoteCallbackList<IMessageListener>();

	/**
	 * A single listener instance, added to each Smack chat this object is bound to.
	 */
	private final MessageListener mMsgListener = new MsgListener();
	
	/**
	 * Time of the last failed server avatar fetch; 0 lets the next getAvatar call fetch again.
	 */
	private long mLastAvatarTime = 0;
	private Bitmap mAvatarBitmap = null;
	
	/**
	 * The generated packet ID becomes the message's mMsgID, so a later receipt can be matched in
	 * receiptMessage. Status is 0 before sending, 1 after success unless a receipt has already set
	 * it to 2, and -1 if sending throws.
	 */
	private void transferMessage(xmppMessage message) {
		Message send = new Message();
		message.mMsgID = send.getPacketID();
		message.nStat = 0;
		message.nChatID = nChatID;
		message.mChat = this;
		if(message.nMsgID <= 0) {
		    xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
		    if(xDB != null) {
			    message.nMsgID = xDB.reqTableID("xMsgID",0);
			    xDB.close();
		    }
		}
		String msgBody = message.getBody();
		send.setTo(message.getTo());
		Log.w(TAG, "message to "+message.getTo());
		send.setBody(msgBody);
		send.setThread(message.getThread());
		send.setSubject(message.getSubject());
		send.setType(Message.Type.chat);
		
		// Asks the peer for a delivery receipt, which returns through the branch of processMessage
		// that handles packets without a body.
		send.addExtension(new DeliveryReceiptRequest());
		
		// Appending and saving before the send means the message is listed and stored even when
		// sending fails.
		if(!mMsgList.contains(message)) {
			if(mMsgList.size() >= HISTORY_MAX_SIZE) {
				mMsgList.removeFirst();
			}
			nMsgCount++;
			mMsgList.addLast(message);
			message.updateDB();
			Log.d(TAG, "AddMessageFirst:"+message.nMsgID+":"+message.mMsgID+",COUNT="+mMsgList.size());
		}
		try {
			mAdaptee.sendMessage(send);
			if(message.nStat != 2) {
				message.nStat = 1;
			}
		} catch (Exception e) {
			message.nStat = -1;
			e.printStackTrace();
		}
	}
	
	/**
	 * Callers hold the mMsgList lock. Tags the message with this chat, gives it a database ID if
	 * needed, records it as the last message, appends it unless it is already present, and saves
	 * both the message and the chat row.
	 */
	private void addMessage(xmppMessage message) {
		message.nChatID = nChatID;
		message.mChat = this;
		if(message.nMsgID <= 0) {
		    xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
		    if(xDB != null) {
			    message.nMsgID = xDB.reqTableID("xMsgID",0);
			    xDB.close();
		    }
		}
		if(mMsgList != null) {
			nLastMsgID = message.nMsgID;
			mLastMsgTime = message.getMsgTime();
			mLastMsgText = message.getMsgText();
			if(!mMsgList.contains(message)) {
				if(mMsgList.size() >= HISTORY_MAX_SIZE) {
					mMsgList.removeFirst();
				}
				nMsgCount++;
				mMsgList.addLast(message);
				Log.d(TAG, "AddMessage:"+message.nMsgID+":"+message.mMsgID+",COUNT="+mMsgList.size());
			}
			message.updateDB();
		}
		
		// Only received messages in a closed chat raise the unread count and trigger the toast,
		// sound, watch event and notification.
		if(!isOpen()) {
			if(message.nType == xmppMessage.XMPP_MSG_T_RECV) {
				nUnReadCount++;
				xAppMgr.toastMessage(mName+":"+mLastMsgText);
				xAppMgr.playSound(R.raw.sound_recv);
				xAppMgr.notifyWatch(WATCH_ON_CHAT);
				xAppMgr.notifyChatMessage(mUserID, mName, nUnReadCount, mLastMsgText);
			}
		}
		updateDB();
		xAppMgr.playSound(0);
	}
	
	/**
	 * After a failed server fetch, the server is not asked again for 180 seconds; e.g. a failure
	 * at time T blocks fetches until T+180000 ms. A successful fetch resets the timer to 0, so the
	 * next call fetches again. Otherwise the local contact avatar is returned, which may be null.
	 */
	public Bitmap getAvatar() {
		long currentTime = System.currentTimeMillis();
		Bitmap xAvatarBitmap = null;
		if(mLastAvatarTime <= 0 || (mLastAvatarTime+180 * 1000 < currentTime)) {
			if(xAppMgr.isXmppConnected()) {
				xAvatarBitmap = xAppMgr.getAvatar(mPhone, false);
				if(xAvatarBitmap != null) {
					mLastAvatarTime = 0;
				} else {
					mLastAvatarTime = currentTime;
				}
			}
		}
		if(xAvatarBitmap == null) {
			xAvatarBitmap = xAppMgr.getContactAvatar(mPhone);
		}
		return xAvatarBitmap;
	}
	
	/**
	 * Key of this chat's xChatID row; at 0, updateDB writes nothing and loadChatHistory only
	 * clears the list.
	 */
	public int nChatID;
	public int nLastMsgID; 
	/**
	 * Starts from the stored count and grows by one per appended message, independent of the
	 * capped list size.
	 */
	public int nMsgCount;
	public int nUnReadCount;
	public String mChatID;
	public String mUserID;
	public String mLastMsgText;
	public String mName;
	public String mPhone;
	public Date mLastMsgTime; 
	private String mState;
	public boolean mIsOpen;
	public xmppBuddy mBuddy;
    public int mLevel;
    /**
     * Set once history has been read from the database; loadData clears it so that history is read
     * again.
     */
    public boolean mIsLoadHistory;
	
    /**
     * Oldest entry first, newest last; holds at most HISTORY_MAX_SIZE entries.
     */
    public LinkedList<xmppMessage> mMsgList;

	View mCellView = null;
	
	/**
	 * Fills a reused row view with the name, last text, time, unread badge and avatar; a null
	 * convertView is returned unchanged. Views missing from the layout are skipped.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView != null) {
			TextView pView = (TextView)convertView.findViewById(R.id.chat_name);
			if(pView != null) {
				pView.setText(mName);
			}
			pView = (TextView)convertView.findViewById(R.id.chat_last_msg);
			if(pView != null) {
				pView.setText(mLastMsgText);
			}
			// With no last-message time, the time view keeps the text the reused row already had.
			if(mLastMsgTime != null) {
				pView = (TextView)convertView.findViewById(R.id.chat_time);
				if(pView != null && mLastMsgTime != null) {
					pView.setText(mDateFormat.format(mLastMsgTime));
				}
			}
			pView = (TextView)convertView.findViewById(R.id.chat_unread);
			if(pView != null) {
				if(nUnReadCount > 0) {
					pView.setVisibility(View.VISIBLE);
					pView.setText(String.valueOf(nUnReadCount));
				} else {
					pView.setVisibility(View.GONE);
				}
			}
            
            ImageView img = (ImageView) convertView.findViewById(R.id.avatar);
            if (img != null) {
            	if(mPhone != null && mPhone.equalsIgnoreCase("system")) {
					img.setImageResource(R.drawable.customer_service);
				} else {
	        		xAppMgr.displayAvatar(mPhone, img, R.drawable.contacts_default);
				}
            }
		}
		return convertView;
	}
    
    /**
     * Reads from a cursor already positioned on a chat row. The stored name is replaced by the
     * current contact name, or by the phone string when no contact name is found.
     */
    public void loadData(Cursor xCursor) {
    	mIsLoadHistory = false;
        
    	mChatID = xCursor.getString(xCursor.getColumnIndex("cChatJID"));
    	nChatID = xCursor.getInt(xCursor.getColumnIndex("nChatID"));
    	mName = xCursor.getString(xCursor.getColumnIndex("cChatName"));
    	mUserID = xCursor.getString(xCursor.getColumnIndex("cUserID"));
    	nMsgCount = xCursor.getInt(xCursor.getColumnIndex("nMsgCount"));
    	nUnReadCount = xCursor.getInt(xCursor.getColumnIndex("nUnReadCount"));
    	nLastMsgID = xCursor.getInt(xCursor.getColumnIndex("nLastMsgID"));
    	mLastMsgText = xCursor.getString(xCursor.getColumnIndex("cLastMsgText"));
    	String timeStr = xCursor.getString(xCursor.getColumnIndex("nLastMsgTime"));
    	mLastMsgTime = xAppMgr.parseDate(timeStr);
    	
		mPhone = mUserID;
		if(mUserID != null && Character.isDigit(mUserID.charAt(0))) {
			mPhone = "+"+mUserID;
		}
		
		mName = xAppMgr.getContactName(mPhone);
		if(mName == null) {
			mName = mPhone;
		}
    }
    
	/**
	 * Writes the summary fields to the xChatID row keyed by nChatID. The time is stored with
	 * xAppMgr.formatDate and read back with parseDate in loadData.
	 */
	public void updateDB() {
		xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
		if(xDB == null || nChatID == 0) {
			return;
		}
		ContentValues xKey = new ContentValues();
		ContentValues xData = new ContentValues();
		xKey.put("nChatID", nChatID);
		xData.put("cChatJID", mChatID);
		xData.put("cFlag", "I");
		xData.put("cUserID", mUserID);
		xData.put("cChatName", mName);
		xData.put("nMsgCount", nMsgCount);
		xData.put("nUnReadCount", nUnReadCount);
		xData.put("nLastMsgID", nLastMsgID);
		xData.put("cLastMsgText", mLastMsgText);
		xData.put("nLastMsgTime", xAppMgr.formatDate(mLastMsgTime));
		xDB.updateTable("xChatID", xKey, xData);
		xDB.close();
	}
	
	/**
	 * Replaces the list with this chat's stored messages in nMsgID order. The flag is set only
	 * after the database is read with a non-zero nChatID, so a chat without an ID tries again on
	 * the next call.
	 */
	public void loadChatHistory() {
		if(mIsLoadHistory)
			return;
		synchronized (mMsgList) {
			mMsgList.clear();
			if(nChatID != 0) {
			    xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
			    if(xDB != null) {
			    	int nLoadCnt = HISTORY_MAX_SIZE;
					// Loads only the newest nLoadCnt messages of this chat.
					String selectQuery = "select * from xMsgID where cFlag='I' and nChatID=" + nChatID 
							+ " order by nMsgID limit ((select count(*) from xMsgID where cFlag='I' and nChatID="+nChatID+") -"+nLoadCnt+"),"+nLoadCnt+";";
					// The offset is the row count minus 100; e.g. 130 rows give offset 30, so rows
					// 31 to 130 load. With fewer rows the offset is negative, which SQLite treats
					// as zero, so every row loads.
					Cursor xCursor = xDB.rawQuery(selectQuery);
					if(xCursor != null) {
						int nRowCnt = xCursor.getCount();
						Log.v(TAG, "CHAT-MESSAGE:" + mUserID + ":" + nRowCnt);
						// Each row becomes a message linked to this chat and is appended in cursor
						// order, so the newest message ends up last.
						if(nRowCnt > 0 && xCursor.moveToFirst()) {
							for(int i = 0; i < nRowCnt; i++) {
								xmppMessage msg = new xmppMessage();
								if(msg != null) {
									msg.loadData(xCursor);
									msg.mChat = this;
									msg.nChatID = nChatID;
									mMsgList.add(msg);
								}
								xCursor.moveToNext();
							}
						}
						xCursor.close();
					}
			    	xDB.close();
					mIsLoadHistory = true;
			    }
			}
		}
	}

}
