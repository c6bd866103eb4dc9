package com.quanero.iconnect.api;

/**
 * A SIP account: its id, user and registrar host ("host:port").
 */
public class SipProfile {
	/**
	 * The id stays -1 until buildAccount sets one.
	 */
	public int mID = -1;			// Account ID
	public String mUserName;		// SIP User
	public String mPassword;		// SIP Password
	public String mHost;			// Registrar "host:port"

	public SipProfile() {
	}

	/**
	 * Every field is overwritten, null values included.
	 */
	public void buildAccount(int id, String user, String password, String host) {
		mID = id;
		mUserName = user;
		mPassword = password;
		mHost = host;
	}
}
