/*
 * Runs the XMPP session inside a sticky Android service. onStartCommand, connectAsync and
 * restartXmppService all go through startConnect, which runs connect on its own thread unless a
 * connect is already running or, outside a restart, the session is authenticated. connect drops
 * the old connection, builds a new one from stored preferences, logs in, and only then publishes
 * it in mConnection and reports XMPP_S_CONNECT. A connect that throws, or a connection that
 * closes, reports XMPP_S_NONE and broadcasts XMPP_CONNECTION_CLOSED. The roster and avatar calls
 * read mConnection once and ask the server only while it is authenticated.
 */
package com.quanero.iconnect.xmpp;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.xmpp.aidl.IRoster;
import com.quanero.iconnect.xmpp.aidl.IXmppFacade;
import com.quanero.iconnect.xmpp.providers.AvatarProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * Owns the XMPP connection of the signed-in user (<digits of APP_USER_ID>@iconnect at APP_HOST),
 * hands it to the buddy list and the chat list, and serves IXmppFacade to xAppMgr.
 */
public class xmppService extends Service {
	private static final String TAG = "xmppService";
	private static final String XMPP_DOMAIN = "iconnect";

	/**
	 * It is volatile because the connect thread writes it while binder and main threads read it.
	 */
	private volatile XMPPConnection mConnection = null;
	/**
	 * The connect thread clears this flag without holding the lock, so it is volatile.
	 */
	private volatile boolean mIsConnecting = false;

	private final IRoster.Stub mRoster = new IRoster.Stub() {
		@Override
		public List<Contact> getContactList() {
			List<Contact> xContactList = new ArrayList<Contact>();
			// The local copy keeps a concurrent connect, which nulls mConnection, from changing
			// the connection mid-method.
			XMPPConnection xConnection = mConnection;
			if (xConnection != null && xConnection.isAuthenticated()) {
				Roster xRoster = xConnection.getRoster();
				for (RosterEntry xEntry : xRoster.getEntries()) {
					String cJID = xEntry.getUser();
					Presence xPresence = xRoster.getPresence(cJID);
					// The name is the JID's local part, so "886912345678@iconnect" gives
					// "886912345678". The resource is empty when the presence's sender is a bare
					// JID.
					xContactList.add(new Contact(xContactList.size() + 1, cJID, StringUtils.parseName(cJID),
							StringUtils.parseResource(xPresence.getFrom()), Contact.getStatusFromPresence(xPresence)));
				}
			}
			return xContactList;
		}

		@Override
		public void addContact(String user, String name, String[] groups) {
			XMPPConnection xConnection = mConnection;
			if (xConnection != null && xConnection.isAuthenticated()) {
				try {
					xConnection.getRoster().createEntry(user, name, groups);
				} catch (Exception e) {
					Log.e(TAG, "addContact " + user, e);
				}
			}
		}
	};

	private final IXmppFacade.Stub mBinder = new IXmppFacade.Stub() {
		@Override
		public void connectAsync() {
			startConnect(false);
		}

		@Override
		public IRoster getRoster() {
			return mRoster;
		}

		/**
		 * The avatar of the user's vCard, kept in AvatarProvider's files; the kept one is given when
		 * the server has none or can't be asked.
		 */
		@Override
		public byte[] getUserAvatar(String avatarID, String userJID) {
			byte[] xAvatar = null;
			XMPPConnection xConnection = mConnection;
			try {
				// When not authenticated, the server is skipped and the cached file is tried.
				if (xConnection != null && xConnection.isAuthenticated()) {
					VCard xCard = new VCard();
					xCard.load(xConnection, userJID);
					xAvatar = xCard.getAvatar();
				}
				// The cache is keyed by avatarID, not by the JID.
				Uri xCacheUri = Uri.withAppendedPath(AvatarProvider.CONTENT_URI, avatarID);
				if (xAvatar != null) {
					// This goes through AvatarProvider.openFile in write mode, so the server's
					// image replaces the kept file.
					OutputStream xOut = getContentResolver().openOutputStream(xCacheUri);
					xOut.write(xAvatar);
					xOut.close();
				} else {
					// With no kept file, openFile throws FileNotFoundException, which the catch
					// below turns into a null result.
					xAvatar = readBytes(getContentResolver().openInputStream(xCacheUri));
				}
			} catch (Exception e) {
				Log.w(TAG, "getUserAvatar " + userJID + ":" + e.getMessage());
			}
			return xAvatar;
		}

		@Override
		public void publishAvatar(String avatarID, Uri avatarUri) {
			XMPPConnection xConnection = mConnection;
			if (xConnection != null && xConnection.isAuthenticated()) {
				try {
					VCard xCard = new VCard();
					// The whole image is read into memory before the vCard is saved.
					xCard.setAvatar(readBytes(getContentResolver().openInputStream(avatarUri)));
					xCard.save(xConnection);
				} catch (Exception e) {
					Log.e(TAG, "publishAvatar " + avatarUri, e);
				}
			}
		}
	};

	private final ChatManagerListener mChatManagerListener = new ChatManagerListener() {
		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			// Every chat, opened here or by an incoming message, goes to the chat list, which
			// keeps one entry per bare JID.
			xAppMgr.getChatList().updateChat(chat);
		}
	};

	private final ConnectionListener mConnectionListener = new ConnectionListener() {
		public void connectionClosed() {
			onConnectionClosed("closed");
		}

		public void connectionClosedOnError(Exception e) {
			// getMessage may be null, and then the broadcast's message extra is null.
			onConnectionClosed(e.getMessage());
		}

		// connect disables Smack's reconnection, so these callbacks do nothing. Recovery is a new
		// startConnect.
		public void reconnectingIn(int seconds) {
		}

		public void reconnectionSuccessful() {
		}

		public void reconnectionFailed(Exception e) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Registering here lets xmppChatList.getChat call createChat on this service.
		xAppMgr.mXmppService = this;
		// Smack's own provider list is not found on Android; these are the packets the chats read
		ProviderManager xProviders = ProviderManager.getInstance();
		xProviders.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		xProviders.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
		xProviders.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		xProviders.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
		xAppMgr.setXmppConnected(xAppMgr.XMPP_S_START);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startConnect(false);
		// START_STICKY has the system restart the service after it is killed. onStartCommand then
		// runs again and starts a new connect, since the intent is not read.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		xAppMgr.mXmppService = null;
		XMPPConnection xConnection = mConnection;
		// mConnection is cleared before the disconnect so binder calls stop using the connection.
		mConnection = null;
		if (xConnection != null) {
			// The listener is removed first so that this deliberate disconnect does not broadcast
			// a closed event.
			xConnection.removeConnectionListener(mConnectionListener);
			xConnection.disconnect();
		}
		xAppMgr.setXmppConnected(xAppMgr.XMPP_S_NONE);
		super.onDestroy();
	}

	public void restartXmppService() {
		startConnect(true);
	}

	/**
	 * Opens the Smack chat with chatJID, which the chat list then holds.
	 */
	public void createChat(String chatJID) {
		XMPPConnection xConnection = mConnection;
		if (xConnection != null && xConnection.isAuthenticated()) {
			xConnection.getChatManager().createChat(chatJID, null);
		}
	}

	private synchronized void startConnect(boolean isRestart) {
		XMPPConnection xConnection = mConnection;
		// The check and the set run under this object's lock, so two callers cannot both start a
		// thread. For example, a restart while connected passes the check, but any call made
		// during a running connect returns here.
		if (mIsConnecting || (!isRestart && xConnection != null && xConnection.isAuthenticated())) {
			return;
		}
		mIsConnecting = true;
		new Thread("XmppConnect") {
			public void run() {
				connect();
				// The flag is cleared after connect returns, whether it succeeded or not, so the
				// next call may try again.
				mIsConnecting = false;
			}
		}.start();
	}

	private void connect() {
		XMPPConnection xConnection = mConnection;
		mConnection = null;
		if (xConnection != null) {
			// The listener is removed before disconnecting, so replacing the connection does not
			// broadcast a closed event.
			xConnection.removeConnectionListener(mConnectionListener);
			xConnection.disconnect();
		}
		String cUserID = xAppMgr.getStringValue("APP_USER_ID");
		String cHost = xAppMgr.getStringValue(xAppMgr.APP_HOST);
		// With no stored user or host this returns quietly and the status is left unchanged.
		if (cUserID == null || cHost == null) {
			return;
		}
		try {
			Uri xHostUri = Uri.parse("http://" + cHost);
			int nPort = xHostUri.getPort() > 0 ? xHostUri.getPort() : 5222;
			// The service name is XMPP_DOMAIN, so every JID ends in @iconnect.
			ConnectionConfiguration xConfig = new ConnectionConfiguration(xHostUri.getHost(), nPort, XMPP_DOMAIN);
			xConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			xConfig.setReconnectionAllowed(false);
			xConnection = new XMPPConnection(xConfig);
			xConnection.connect();
			// The chat listener is added before login, so a chat opened by a message arriving
			// right after login still reaches the chat list.
			xConnection.getChatManager().addChatListener(mChatManagerListener);
			// The buddy list gets the connection before login and before mConnection is published.
			xAppMgr.getBuddyList().setService(xConnection, this);
			// The login name keeps only digits, so "+886 912-345-678" becomes "886912345678". The
			// resource is the SYS_APP_NAME value.
			xConnection.login(cUserID.replaceAll("[^0-9]", ""), xAppMgr.getStringValue("APP_USER_PASSWORD"),
					xAppMgr.getStringValue("SYS_APP_NAME"));
			// The listener is added only after login succeeds. A failed login therefore reports
			// through the catch alone, once.
			xConnection.addConnectionListener(mConnectionListener);
			// The connection is published only once authenticated, so binder calls never see one
			// that is still logging in.
			mConnection = xConnection;
			xAppMgr.setXmppConnected(xAppMgr.XMPP_S_CONNECT);
			xAppMgr.getBuddyList().updateContactList();
		} catch (Exception e) {
			Log.e(TAG, "connect " + cHost, e);
			if (xConnection != null) {
				xConnection.disconnect();
			}
			// The failure is reported like a closed connection, with the exception's message.
			onConnectionClosed(e.getMessage());
		}
	}

	private void onConnectionClosed(String cMessage) {
		xAppMgr.setXmppConnected(xAppMgr.XMPP_S_NONE);
		// The action constant lives in xmppBroadcastReceiver, where receivers of this broadcast
		// match it.
		Intent xIntent = new Intent(xmppBroadcastReceiver.XMPP_CONNECTION_CLOSED);
		xIntent.putExtra("message", cMessage);
		sendBroadcast(xIntent);
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream xOut = new ByteArrayOutputStream();
		byte[] xBuffer = new byte[4096];
		int nRead;
		// read returns -1 at end of stream, which ends the loop; with this 4096-byte buffer it
		// never returns 0.
		while ((nRead = in.read(xBuffer)) > 0) {
			xOut.write(xBuffer, 0, nRead);
		}
		// The stream is closed here, so callers hand over ownership of it.
		in.close();
		return xOut.toByteArray();
	}
}
