/*
 * setUp points xAppMgr at the shared server, binds the XMPP action to a new xXmppService, starts
 * the app and waits for it to connect. It then logs in B as a bare Smack client whose incoming
 * messages collect in mBuddyMessages. Tests act as A through the app and as B through that
 * connection. tearDown disconnects B and destroys the service, so each test starts with a fresh
 * service and chat list.
 */
package com.quanero.iconnect.xmpp;

import static com.quanero.iconnect.ScreensFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.widget.EditText;

import com.quanero.appcall.xmpp.xXmppService;
import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.ui.chat.xChatViewActivity;
import com.quanero.iconnect.ui.chat.xChatViewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.packet.DeliveryReceiptRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.XmppServer;

/**
 * The app (user A) chats through xmppService with user B, a plain Smack client, on the Vysper
 * stand-in: messages, receipts, unread counts, notifications, history, presence and avatars.
 */
@RunWith(RobolectricTestRunner.class)
public class xmppServiceTest {
	static final String USER_A = "886900000001";
	static final String USER_B = "886900000002";
	static final String USER_C = "886900000003";
	static final String JID_A = USER_A + "@iconnect";
	static final String JID_B = USER_B + "@iconnect";

	static XmppServer mServer;
	Application mApp;
	ServiceController<xXmppService> mService;
	XMPPConnection mBuddy;
	/**
	 * Copy-on-write because Smack's listener thread adds messages while the test thread reads and
	 * removes them.
	 */
	final List<Message> mBuddyMessages = new CopyOnWriteArrayList<Message>();

	@BeforeClass
	public static void startServer() throws Exception {
		mServer = XmppServer.start();
		mServer.addUser(USER_A, "pass-a");
		mServer.addUser(USER_B, "pass-b");
		mServer.addUser(USER_C, "pass-c");
	}

	@AfterClass
	public static void stopServer() {
		mServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		xAppMgr.setStringValue("APP_USER_ID", "+" + USER_A);
		xAppMgr.setStringValue("APP_USER_PASSWORD", "pass-a");
		xAppMgr.setStringValue("APP_HOST", "127.0.0.1:" + mServer.getPort());
		xAppMgr.readPref();
		// A fresh chat list per test keeps chats from an earlier test out of the unread totals.
		xAppMgr.mChatList = new xmppChatList();

		// the host's part: the XMPP service's action binds to xXmppService
		mService = Robolectric.buildService(xXmppService.class).create();
		// Robolectric does not resolve service intents by action, so the action's intent is mapped
		// by hand to the new service's binder.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.quanero.appcall.xmpp.xXmppService").setPackage(mApp.getPackageName()),
				new ComponentName(mApp, xXmppService.class), mService.get().onBind(null));
		xAppMgr.startMain();
		// startMain connects in the background; nothing can be sent or received until the
		// connection is up.
		waitFor(() -> xAppMgr.isXmppConnected());

		mBuddy = connect(USER_B, "pass-b");
		// Only Message packets are collected, so presence and other packets never reach the list.
		mBuddy.addPacketListener(packet -> mBuddyMessages.add((Message) packet), new PacketTypeFilter(Message.class));
	}

	@After
	public void tearDown() {
		mBuddy.disconnect();
		mService.destroy();
	}

	@Test
	public void chatsGoBothWaysWithReceiptsUnreadCountsAndHistory() throws Exception {
		// a message from someone with no chat yet starts one, unread, with a notification
		XMPPConnection stranger = connect(USER_C, "pass-c");
		// C has no chat with A yet, so this message must create one.
		stranger.getChatManager().createChat(JID_A, null).sendMessage("who is this?");
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the sender's number as tag and the launcher icon as id.
		waitFor(() -> shadowOf(notifications).getNotification(USER_C, R.drawable.ic_launcher) != null);
		assertEquals(1, xAppMgr.getChatUnReadCount());
		stranger.disconnect();

		// A writes to B from the chat screen; B's receipt marks the message delivered
		Intent it = new Intent(mApp, xChatViewActivity.class).putExtra("EXTRA_CHAT_ID", JID_B);
		ActivityController<xChatViewActivity> view = Robolectric.buildActivity(xChatViewActivity.class, it).setup();
		Activity screen = view.get();
		((EditText) screen.findViewById(R.id.btn_typeHere)).setText("hello B");
		screen.findViewById(R.id.btn_sendMsg).performClick();
		waitFor(() -> !mBuddyMessages.isEmpty());
		Message hello = mBuddyMessages.remove(0);
		assertEquals("hello B", hello.getBody());
		// Each outgoing message carries a receipt request in the delivery-receipt namespace.
		assertNotNull(hello.getExtension("request", DeliveryReceipt.NAMESPACE));
		Message receipt = new Message(hello.getFrom(), Message.Type.normal);
		// The receipt names the original packet id, which is what the app matches to mark the
		// message.
		receipt.addExtension(new DeliveryReceipt(hello.getPacketID()));
		mBuddy.sendPacket(receipt);
		xmppChat chat = xAppMgr.getChatList().getChat(JID_B);
		// nStat 2 is the delivered state the receipt should set on A's first message.
		waitFor(() -> chat.getMessages().get(0).nStat == 2);

		// B writes while the chat is on screen: the row joins the list on the main thread
		xChatViewFragment chatView = (xChatViewFragment) view.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		int nRows = chatView.mAdapter.getCount();
		Message more = new Message(JID_A, Message.Type.chat);
		// Reusing the thread of A's message keeps B's messages in the same chat.
		more.setThread(hello.getThread());
		more.setBody("one moment");
		mBuddy.sendPacket(more);
		// Polls up to 500 times at 20 ms (10 s) until the message reaches the chat model. The
		// extra 500 ms gives any off-main-thread row a chance to show up before the check that
		// none did.
		for (int i = 0; i < 500 && chat.getMessages().size() < 2; i++) Thread.sleep(20);
		Thread.sleep(500);
		// The adapter is still unchanged, because the new row is posted to the main looper rather
		// than added on the receiving thread.
		assertEquals(nRows, chatView.mAdapter.getCount());
		// Running the main looper's pending tasks adds the row.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(nRows + 1, chatView.mAdapter.getCount());
		view.pause().stop().destroy();
		// the closed screen no longer listens to the chat
		Field listeners = xmppChat.class.getDeclaredField("mRemoteListeners");
		listeners.setAccessible(true);
		assertEquals(0, ((RemoteCallbackList<?>) listeners.get(chat)).getRegisteredCallbackCount());

		// B's reply to the closed chat is unread, notified, and acknowledged with a receipt
		Message reply = new Message(JID_A, Message.Type.chat);
		reply.setThread(hello.getThread());
		reply.setBody("hi A");
		// The request asks A to acknowledge; the receipt checked below must carry this reply's
		// packet id.
		reply.addExtension(new DeliveryReceiptRequest());
		mBuddy.sendPacket(reply);
		waitFor(() -> shadowOf(notifications).getNotification(USER_B, R.drawable.ic_launcher) != null);
		assertEquals(1, chat.getUnReadCount());
		// The total is two unread: C's earlier message and this reply.
		assertEquals(2, xAppMgr.getChatUnReadCount());
		waitFor(() -> !mBuddyMessages.isEmpty());
		assertEquals(reply.getPacketID(), ((DeliveryReceipt) mBuddyMessages.get(0).getExtension("received", DeliveryReceipt.NAMESPACE)).getId());

		// the chats come back from xChat.db with their messages
		xmppChatList reloaded = new xmppChatList();
		reloaded.loadDbData();
		// Two chats are stored, C's and B's, so B's chat is searched out by id.
		assertEquals(2, reloaded.getChatList().size());
		xmppChat history = null;
		for (xmppChat item : reloaded.getChatList()) {
			if (JID_B.equals(item.mChatID)) {
				history = item;
			}
		}
		history.loadChatHistory();
		assertEquals(1, history.getUnReadCount());
		assertEquals(3, history.getMessages().size());
		assertEquals("hello B", history.getMessages().get(0).getBody());
		// The delivered state survives the round trip through the database.
		assertEquals(2, history.getMessages().get(0).nStat);
		assertEquals("one moment", history.getMessages().get(1).getBody());
		assertEquals("hi A", history.getMessages().get(2).getBody());
	}

	@Test
	public void buddyPresenceShowsAndAvatarsArePublishedAndCached() throws Exception {
		// the address search finds B: B joins the roster and shows online
		xAppMgr.getBuddyList().doResultData(new JSONObject("{\"DataList\":[\"" + USER_B + "\"]}"));
		// A search result listing B's number adds B to the buddy list and roster, and B's
		// logged-in connection then shows as online.
		waitFor(() -> xAppMgr.getBuddyList().getBuddyList().get(JID_B).getStatus() == Contact.STATUS_ONLINE);
		List<Contact> roster = xAppMgr.getXmppRoster().getContactList();
		assertEquals(1, roster.size());
		assertEquals(USER_B, roster.get(0).getName());
		assertEquals(Contact.STATUS_ONLINE, roster.get(0).getStatus());
		// stored without an address-book entry, B keeps its number as its name
		xmppBuddyList stored = new xmppBuddyList();
		stored.loadDbData();
		// With no address-book entry, the stored name is the number with a leading plus.
		assertEquals("+" + USER_B, stored.getBuddyList().get(JID_B).getName());

		// the picture goes into A's vCard, and stays readable from the cache once offline
		byte[] picture = new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		File file = new File(mApp.getCacheDir(), "me.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();
		xAppMgr.setMyAvatar(Uri.fromFile(file));
		assertArrayEquals(picture, xAppMgr.getXmppService().getUserAvatar(USER_A, JID_A));
		// After onDestroy the service is offline, so the second read has to come from the cache.
		mService.get().onDestroy();
		assertArrayEquals(picture, xAppMgr.getXmppService().getUserAvatar(USER_A, JID_A));
	}

	static XMPPConnection connect(String user, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", mServer.getPort(), "iconnect");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(user, password, "test");
		return connection;
	}
}
