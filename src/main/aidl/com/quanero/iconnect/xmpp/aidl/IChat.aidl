package com.quanero.iconnect.xmpp.aidl;

import com.quanero.iconnect.xmpp.Contact;
import com.quanero.iconnect.xmpp.xmppMessage;
import com.quanero.iconnect.xmpp.aidl.IMessageListener;

/**
 * One chat with another user; implemented by xmppChat.
 */
interface IChat {
	void sendMessage(in xmppMessage message);

	String getRemoteID();

	Contact getParticipant();

	void addMessageListener(IMessageListener listen);

	void removeMessageListener(IMessageListener listen);

	int getUnreadMessageCount();

	String getState();

	void setState(String state);

	void setOpen(boolean isOpen);

	boolean isOpen();

	List<xmppMessage> getMessages();
}
