package com.quanero.iconnect.xmpp.aidl;

import com.quanero.iconnect.xmpp.Contact;

/**
 * The roster of the signed-in user.
 */
interface IRoster {
	List<Contact> getContactList();

	void addContact(String user, String name, in String[] groups);
}
