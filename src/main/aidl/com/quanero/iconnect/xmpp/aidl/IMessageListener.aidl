package com.quanero.iconnect.xmpp.aidl;

import com.quanero.iconnect.xmpp.aidl.IChat;
import com.quanero.iconnect.xmpp.aidl.IXmppMessage;

/**
 * Told of each message, receipt and chat state of a chat.
 */
interface IMessageListener {
	void processMessage(IChat chat, IXmppMessage msg);

	void stateChanged(IChat chat);

	void otrStateChanged(String sessionID);
}
