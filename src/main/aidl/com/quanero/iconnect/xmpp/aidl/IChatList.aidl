package com.quanero.iconnect.xmpp.aidl;

import com.quanero.iconnect.xmpp.xmppChat;

/**
 * The chats of the signed-in user; implemented by xmppChatList.
 */
interface IChatList {
	List<xmppChat> getChatList();

	xmppChat getChat(String chatJID);
}
