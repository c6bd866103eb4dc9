/*
 * Value object that carries one roster entry across the AIDL interface as a Parcelable. The
 * private parcel constructor reads the fields in exactly the order writeToParcel writes them: id,
 * JID, name, resource, status. The two must change together, or every field after a mismatch is
 * read wrongly.
 */
package com.quanero.iconnect.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Presence;

/**
 * One roster entry as the roster hands it over: its bare JID, the user ID (the phone digits), the
 * resource of its best presence and its status (500 online, 100 offline).
 */
public class Contact implements Parcelable {
	/**
	 * These are the only two values getStatusFromPresence produces.
	 */
	public static final int STATUS_OFFLINE = 100;
	public static final int STATUS_ONLINE = 500;

	private int nID;
	private String mJID;
	private String mName;
	private String mSelectedRes;
	private int nStatus;

	public Contact(int id, String jid, String name, String selectedRes, int status) {
		nID = id;
		mJID = jid;
		mName = name;
		mSelectedRes = selectedRes;
		nStatus = status;
	}

	/**
	 * The read order must match writeToParcel: int, three strings, int.
	 */
	private Contact(Parcel in) {
		nID = in.readInt();
		mJID = in.readString();
		mName = in.readString();
		mSelectedRes = in.readString();
		nStatus = in.readInt();
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(nID);
		dest.writeString(mJID);
		dest.writeString(mName);
		dest.writeString(mSelectedRes);
		dest.writeInt(nStatus);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * xmppService sets this to the entry's 1-based position in the list it built, so it is not
	 * stable between calls.
	 */
	public int getID() {
		return nID;
	}

	public String getJID() {
		return mJID;
	}

	public String getName() {
		return mName;
	}

	public String getSelectedRes() {
		return mSelectedRes;
	}

	public int getStatus() {
		return nStatus;
	}

	public static int getStatusFromPresence(Presence presence) {
		// A null presence counts as offline. Any available presence counts as online, whatever its
		// mode (away included).
		if (presence != null && presence.isAvailable()) {
			return STATUS_ONLINE;
		}
		return STATUS_OFFLINE;
	}
}
