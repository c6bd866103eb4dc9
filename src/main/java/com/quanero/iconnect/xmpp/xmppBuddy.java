/*
 * Holds one buddy-list entry: its IDs, display name, phone, presence status and last-seen time.
 * The fields are filled from a roster Contact (loadContact), from raw IDs (setData) or from a
 * database row (loadData), and updateDB writes them back to table xBuddyID. Every loader derives
 * the phone from the user ID and looks up the address-book name by that phone. getView binds the
 * fields into a recycled list row and registers the buddy as the row's click listener, and clicks
 * are passed on to the OnActionListener.
 */
package com.quanero.iconnect.xmpp;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanero.iconnect.R;
import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.xmpp.aidl.IXmppFacade;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class xmppBuddy implements View.OnClickListener {
	private static final String TAG = "xmppBuddy";
	
	/**
	 * Shared by every instance and used by getView to show the last-seen time to the minute.
	 */
	public static final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Zero means the next getAvatar call may ask the server; otherwise it holds the time of the
	 * last server fetch that returned nothing.
	 */
	private long mLastAvatarTime = 0;
	private Bitmap mAvatarBitmap = null;
	
	public interface OnActionListener { 
		public void onClickAction(xmppBuddy xBuddy);
    } 
	
	public String mBuddyID;
	public String mName;
	public String mUserID;
	public String mFullJID;
	public String mPhone;
	public int nBuddyID;
	
	private OnActionListener mOnActionListener;
	View mCellView = null;
	/**
	 * An entry starts offline until setStatus is called.
	 */
	public int nStatus = Contact.STATUS_OFFLINE;
	/**
	 * Starts at creation time and is refreshed by setStatus, by loadContact for online contacts
	 * and by loadData.
	 */
	public Date mLastPresentTime = new Date();
	public Contact mContact;

	public void setOnActionListener(OnActionListener l) {
		this.mOnActionListener = l;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getStatus() {
		return nStatus;
	}
	
	/**
	 * Any status change, offline included, stamps the current time, so the shown time is that of
	 * the last presence change.
	 */
	public void setStatus(int nStatus) {
		this.nStatus = nStatus;
		mLastPresentTime = new Date();
	}
	
	public int getID() {
		return nBuddyID;
	}
	
	/**
	 * The server is skipped while disconnected or within 180000 ms of a failed fetch. Example: a
	 * miss at time t makes calls before t+180000 go straight to the contact avatar. A hit resets
	 * the timestamp to 0, so the next call asks the server again.
	 */
	public Bitmap getAvatar() {
		Bitmap xAvatarBitmap = null;
		
		long currentTime = System.currentTimeMillis();
		// Retry the server avatar at most every 3 minutes after a miss
		if (((mLastAvatarTime <= 0) || 
				(mLastAvatarTime + 180000) < currentTime) && xAppMgr.isXmppConnected()) {
			xAvatarBitmap = xAppMgr.getAvatar(mPhone, false);
			if (xAvatarBitmap != null) {
				mLastAvatarTime = 0;
			} else {
				mLastAvatarTime = currentTime;
			}
		}
				
		// Used when the server was skipped or returned nothing.
		if (xAvatarBitmap == null) {
			xAvatarBitmap = xAppMgr.getContactAvatar(mPhone);
		}
				
		return xAvatarBitmap;
	}
	
	/**
	 * Only fills an existing row: with a null convertView nothing is bound and null is returned,
	 * so the caller must inflate the row first.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView!=null) {
			TextView pView;
			
			pView = (TextView) convertView.findViewById(R.id.buddy_name);
			if		(pView != null)	{ pView.setText(mName); }
			pView = (TextView) convertView.findViewById(R.id.buddy_phone);
			if		(pView != null)	{ pView.setText(mPhone); }
			if		(mLastPresentTime != null)
			{
				pView = (TextView) convertView.findViewById(R.id.buddy_time);	
				if		((pView != null) && (mLastPresentTime != null)) { 
					pView.setText(mDateFormat.format(mLastPresentTime)); 
				}
			}

			pView = (TextView) convertView.findViewById(R.id.buddy_status);
			int contactStatus = getStatus();
			if (pView!=null) {
				// Only STATUS_ONLINE shows as online, with a semi-transparent green background
				// (alpha 0xC0). Every other status shows as offline with no background.
				if(contactStatus==Contact.STATUS_ONLINE) {
					pView.setBackgroundColor(0xC0008000);
					pView.setText(R.string.online);
				} else {
					pView.setBackgroundColor(Color.TRANSPARENT);
					pView.setText(R.string.offline);
				}
			}
			
			ImageView img = (ImageView)convertView.findViewById(R.id.avatar);
			if (img!=null) {
				// The row avatar comes from xAppMgr.displayAvatar with a default placeholder, not
				// from getAvatar.
				xAppMgr.displayAvatar(mPhone, img, R.drawable.contacts_default);
			}
			
			// Setting the listener on each bind makes a recycled row report this buddy, not the
			// one it showed before.
			convertView.setClickable(true);
	        convertView.setOnClickListener(this);                
		}
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		if (mOnActionListener != null) {
			mOnActionListener.onClickAction(this);
		}
	}
	
	/**
	 * Contact must not be null, because its fields are read before the null check below. The full
	 * JID is the bare JID, "/", and the selected resource.
	 */
	public void loadContact(Contact contact) {
		nBuddyID = contact.getID();
		mBuddyID = contact.getJID();
		mUserID = contact.getName();
		mFullJID = mBuddyID + "/" + contact.getSelectedRes();
		mPhone = mUserID;
		// Example: user ID "15551234" gives phone "+15551234", while an ID starting with a letter
		// is kept as is. The ID must be non-empty for charAt(0).
		if (mUserID!=null && Character.isDigit(mUserID.charAt(0))) {
			mPhone = "+" + mUserID;
		}
		
		mName = xAppMgr.getContactName(mPhone);
		// Without an address-book entry, the phone doubles as the display name.
		if (mName == null) { mName = mPhone; }
		mContact = contact;
		if (mContact != null)
		{
			// Only an online contact refreshes the time; otherwise the previous value stays.
			if (mContact.getStatus() == Contact.STATUS_ONLINE) {
				mLastPresentTime = new Date();
			}
		}
	}
	
	/**
	 * Unlike loadContact, this leaves status, contact and last-seen time untouched.
	 */
	public void setData(String userID, String buddyID, String cRes) {
		mBuddyID = buddyID;
		mUserID = userID;
		mFullJID = mBuddyID + "/" + cRes;
		mPhone = mUserID;
		if (mUserID!=null && Character.isDigit(mUserID.charAt(0))) {
			mPhone = "+" + mUserID;
		}
		
		mName = xAppMgr.getContactName(mPhone);
		if (mName == null) { mName = mPhone; }
	}
	
	/**
	 * Reads the cursor's current row, which the caller must already have positioned. Columns are
	 * found by name.
	 */
	public void loadData(Cursor xCursor) {
		mBuddyID = xCursor.getString(xCursor.getColumnIndex("cBuddyJID"));
		mName = xCursor.getString(xCursor.getColumnIndex("cBuddyName"));
		mUserID = xCursor.getString(xCursor.getColumnIndex("cUserID"));
		mFullJID = xCursor.getString(xCursor.getColumnIndex("cFullJID"));
		mPhone = mUserID;

		if (mUserID!=null && Character.isDigit(mUserID.charAt(0))) {
			mPhone = "+" + mUserID;
		}
		
		// An address-book name replaces the cursor's stored name; without one the stored name stays.
		String cContactName = xAppMgr.getContactName(mPhone);
		if (cContactName != null) { mName = cContactName; }
		
		String timeStr = xCursor.getString(xCursor.getColumnIndex("nLastPresentTime"));
		// The time is stored as a string in the format used by xAppMgr.formatDate in updateDB, and
		// parseDate must return a non-null Date for the next lines.
		mLastPresentTime = xAppMgr.parseDate(timeStr);
		Date dateNow = new Date(); 
		// Example: a stored time one hour ahead of the device clock is shown as now.
		if (mLastPresentTime.getTime() > dateNow.getTime()) { mLastPresentTime = dateNow; } 
	}
	
	/**
	 * Upserts the row keyed by cBuddyJID and opens and closes its own database each call. The 'I'
	 * flag is what loadDbData selects on. Status is not stored.
	 */
	public void updateDB() {
		xDbMgr xDB = new xDbMgr(xAppMgr.getContext(), xAppMgr.DB_CHAT_NAME, xAppMgr.DB_CHAT_VERSION);
		if (xDB != null) {
			ContentValues xKey = new ContentValues();
			ContentValues xData = new ContentValues();
			
			xKey.put("cBuddyJID", mBuddyID);
			xData.put("cFlag", "I");
			xData.put("cUserID", mUserID);
			xData.put("cBuddyName", mName);
			xData.put("cFullJID", mFullJID);
			xData.put("nLastPresentTime", xAppMgr.formatDate(mLastPresentTime));
			xDB.updateTable("xBuddyID", xKey, xData);
			xDB.close();
		}
	}
	
	/**
	 * Fetches raw image bytes from the XMPP service by avatar ID and JID and decodes them. It
	 * returns null when either ID is null, the service is unavailable, no data comes back, or any
	 * exception is thrown.
	 */
	private Drawable getAvatarDrawable(String avatarID, String userJID) {
		IXmppFacade xXmppFacade = xAppMgr.getXmppService();
		
		Drawable avatarDrawable = null;

		if ((avatarID != null) && (userJID != null)) {
			try {
				if (xXmppFacade != null) {

					byte[] imageData = xXmppFacade.getUserAvatar(avatarID, userJID);

					if (imageData != null) {
						avatarDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
					}
				}
			} catch (Exception xe) {
				xe.printStackTrace();
			}

		}
		return avatarDrawable;
	}
}
