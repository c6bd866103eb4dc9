/*
 * Creates xmppChat objects on a Smack connection that is never opened. Each chat gets an id of its
 * own, and one that has no messages keeps a null last time across a Parcel. One message is
 * received and one sent, then the chat list and its history are reloaded from the chat database,
 * as the app would at the next start.
 */
package com.quanero.iconnect.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	@Test
	public void chatHistoryIsSavedToAndReloadedFromTheChatDatabase() throws Exception {
		// Smack chats on a connection that is never opened: sending fails, saving does not
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "iconnect"));
		xmppChat chat = new xmppChat(connection.getChatManager().createChat("886912345678@iconnect", null));
		xmppChat otherChat = new xmppChat(connection.getChatManager().createChat("886900000000@iconnect", null));
		assertNotEquals(chat.getID(), otherChat.getID());
		// a chat with no message yet crosses to another process with no last time
		Parcel parcel = Parcel.obtain();
		otherChat.writeToParcel(parcel, 0);
		// Rewinding is needed so CREATOR reads from the start of what was written.
		parcel.setDataPosition(0);
		assertNull(xmppChat.CREATOR.createFromParcel(parcel).mLastMsgTime);
		chat.setOpen(true);

		Message incoming = new Message("886911111111@iconnect", Message.Type.chat);
		// The sender carries a resource ("/phone"), but the reloaded chat below is keyed by the
		// bare address.
		incoming.setFrom("886912345678@iconnect/phone");
		incoming.setBody("hello");
		chat.recvMessage(new xmppMessage(incoming));
		xmppMessage reply = new xmppMessage("886912345678@iconnect");
		reply.setBody("hi there");
		chat.sendMessage(reply);

		// what the chat list and the chat view do at the next start
		xmppChatList chats = new xmppChatList();
		chats.loadDbData();
		// Only one chat comes back: the one that has messages. otherChat, which has none, is not
		// reloaded.
		assertEquals(1, chats.getChatList().size());
		xmppChat reloaded = chats.getChat("886912345678@iconnect");
		reloaded.loadChatHistory();

		assertEquals("886912345678@iconnect", reloaded.getRemoteID());
		assertEquals("hi there", reloaded.mLastMsgText);
		assertEquals(2, reloaded.getMessages().size());
		assertEquals("hello", reloaded.getMessages().get(0).getBody());
		// nType is 1 for the received message and 0 for the sent one, and the history keeps
		// arrival order.
		assertEquals(1, reloaded.getMessages().get(0).nType);
		assertEquals("hi there", reloaded.getMessages().get(1).getBody());
		assertEquals(0, reloaded.getMessages().get(1).nType);
	}
}
