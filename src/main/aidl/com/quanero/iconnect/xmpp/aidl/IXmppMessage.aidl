package com.quanero.iconnect.xmpp.aidl;

/**
 * One chat message; implemented by xmppMessage.
 */
interface IXmppMessage {
	int getMsgType();

	String getBody();
}
