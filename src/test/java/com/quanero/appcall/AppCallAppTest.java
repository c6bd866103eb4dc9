/*
 * Robolectric tests of the app's start and the receivers its manifest registers, using the fake
 * gateway and helpers of GatewayScreens. They check that app start creates the databases and
 * starts and binds the services, and that an active user the gateway rejects goes back to
 * registration. They also cover push registration and chat-push notifications, and that
 * connectivity changes start and stop the services and keep a decoded install referrer.
 */
package com.quanero.appcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;

import com.quanero.appcall.service.xSipService;
import com.quanero.appcall.xmpp.xXmppService;
import com.quanero.iconnect.ScreensFixture;
import com.quanero.iconnect.service.PhoneStatService;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.ui.chat.xChatViewActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, push, and the receivers the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class AppCallAppTest extends GatewayScreens {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * getNextStartedService removes each intent it returns, so the names are kept here. A later
	 * check can then still see a service that an earlier check drained.
	 */
	private final List<String> mStarted = new ArrayList<String>();

	// the services started so far, by class or by action
	private boolean started(String cName) {
		Intent it;
		while ((it = shadowOf(mApp).getNextStartedService()) != null) {
			// Explicit intents are recorded by class name and implicit ones by action, so the push
			// registration is matched as "com.google.android.c2dm.intent.REGISTER".
			mStarted.add((it.getComponent() != null) ? it.getComponent().getClassName() : it.getAction());
		}
		return mStarted.contains(cName);
	}

	@Test
	public void appStartMakesTheDatabasesAndStartsTheServicesOfAnActiveUser() throws Exception {
		// An active user is registered and verified first, so app start has services to start.
		verifyUser(registerUser("N"));
		// the process starts anew: xAppMgr's statics outlive the application of an earlier test in this JVM
		java.lang.reflect.Field xStarted = xAppMgr.class.getDeclaredField("mIsStarted");
		xStarted.setAccessible(true);
		xStarted.set(null, false);
		// This runs the application's start again by hand, now with the start flag cleared.
		mApp.onCreate();
		assertTrue(mApp.getDatabasePath("xCountryCode.db").exists());
		assertTrue(mApp.getDatabasePath("xChat.db").exists());
		// The services start asynchronously, so the check polls until all four names have
		// appeared.
		waitFor(() -> started(PhoneStatService.class.getName()) && started("com.google.android.c2dm.intent.REGISTER")
				&& started("com.quanero.appcall.xmpp.xXmppService") && started("com.quanero.appcall.service.SipService"));
		assertEquals(2, shadowOf(mApp).getBoundServiceConnections().size());
	}

	@Test
	public void activeUserThatTheGatewayNoLongerKnowsGoesBackToRegister() throws Exception {
		// NUMBER is stored as the active user without being registered with the fake gateway, so
		// the start-up check fails.
		xAppMgr.mWxUserID = NUMBER;
		xAppMgr.mAppStatus = "N";
		xAppMgr.writePref();
		AppCallActivity main = Robolectric.buildActivity(AppCallActivity.class).setup().get();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(xRegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The rejected user's status is set back to "A".
		assertEquals("A", status());
		assertEquals(mApp.getString(R.string.err_check).trim(), toast().trim());
	}

	@Test
	public void pushRegistrationIsReportedAndAChatPushOpensTheChat() throws Exception {
		verifyUser(registerUser("N"));
		mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-4711"));
		// The fake gateway records the token under the number's digits.
		waitFor(() -> "reg-4711".equals(mGateway.pushToken(xAppMgr.numberDigits(NUMBER))));

		// one push from a phone contact, one from a number the address book lacks
		Robolectric.setupContentProvider(ScreensFixture.Contacts.class, ContactsContract.AUTHORITY);
		xAppMgr.loadContactList();
		for (String cCaller : new String[] { "886987654321", "447700900888" }) {
			mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
					.putExtra("CallerID", cCaller).putExtra("Type", "chat").putExtra("Message", "Call me"));
		}
		// Notifications are posted on the main looper, so it is run before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager xManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// A caller in the address book is titled by its contact name, and an unknown one by "+"
		// and its number.
		String[][] xExpected = { { "886987654321", "Bee" }, { "447700900888", "+447700900888" } };
		for (String[] xChat : xExpected) {
			// Each notification is looked up by the caller's number as tag, so the second push
			// does not replace the first.
			Notification xNote = shadowOf(xManager).getNotification(xChat[0], R.drawable.ic_launcher);
			assertEquals(xChat[1], xNote.extras.getString(Notification.EXTRA_TITLE));
			Intent it = shadowOf(xNote.contentIntent).getSavedIntent();
			assertEquals(xChatViewActivity.class.getName(), it.getComponent().getClassName());
			// The chat id is the caller's number followed by "@iconnect".
			assertEquals(xChat[0] + "@iconnect", it.getStringExtra("EXTRA_CHAT_ID"));
		}
	}

	@Test
	public void connectivityStartsAndStopsTheServicesAndTheReferrerIsKept() throws Exception {
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// This runs main-looper tasks due within the next 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(started(xSipService.class.getName()));
		assertTrue(started(xXmppService.class.getName()));

		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		// The XMPP service is stopped by its action, not by class.
		assertEquals("com.quanero.appcall.xmpp.xXmppService", shadowOf(mApp).getNextStoppedService().getAction());

		// The referrer arrives URL-encoded; "%3D" is stored as "=".
		mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dfriend"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=friend", xAppMgr.getStringValue("APP_INSTALL_REFERRER"));
		// a referrer with a broken escape is kept as empty
		mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%zz"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", xAppMgr.getStringValue("APP_INSTALL_REFERRER"));
	}
}
