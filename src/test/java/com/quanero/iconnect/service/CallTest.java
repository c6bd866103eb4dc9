package com.quanero.iconnect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanero.appcall.service.xSipService;
import com.quanero.appcall.xInCallActivity;
import com.quanero.iconnect.R;
import com.quanero.iconnect.api.SipManager;
import com.quanero.iconnect.ui.incall.InCallActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayServer;
import standin.sip.SipEngine;

/**
 * The calls of xAppMgr.doCallout against the gateway stand-in: VoIP through the SIP service and
 * its in-call screen, call-back followed by the phone-state service into the call log, the help and
 * select dialogs, and a refused call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * USER is the caller. DIALLED is the number as typed, and E164 is the form the asserts expect
	 * once 886 replaces the leading 0.
	 */
	static final String USER = "+886912345678";
	static final String DIALLED = "0912345679";
	static final String E164 = "+886912345679";

	Application mApp;
	GatewayServer mGateway;
	Activity mActivity;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mGateway = new GatewayServer(null);
		mGateway.start();
		xAppMgr.setStringValue("APP_GATE_HOST", "127.0.0.1:" + mGateway.getPort());
		xAppMgr.mE164Code = "886";
		xAppMgr.mExitCode = "002";
		xAppMgr.mWxUserID = USER;
		xAppMgr.mAppStatus = "N";
		xAppMgr.writePref();
		xAppMgr.setStringValue("APP_USER_PASSWORD", "123456abcdef");
		xAppMgr.mSipAccount = null;

		// the host's part: the SIP service's action binds to xSipService
		xSipService service = Robolectric.buildService(xSipService.class).create().get();
		// The host side is faked here: binding the SIP action, limited to this package, yields
		// xSipService's binder, so startMain can connect.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(mApp.getPackageName()),
				new ComponentName(mApp, xSipService.class), service.onBind(null));
		xAppMgr.startMain();
		waitFor(() -> xAppMgr.getConnectedService());
		// A bare Activity serves as the screen that doCallout and its dialogs attach to.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		xAppMgr.setActivity(mActivity);
	}

	@After
	public void tearDown() {
		mGateway.stop();
	}

	void registerUser() {
		xAppMgr.httpUrl(xAppMgr.getRegisterStrURL());
		xAppMgr.mVerifyCode = mGateway.lastCode(xAppMgr.numberDigits(USER));
		xAppMgr.httpUrl(xAppMgr.getVerifyStrURL());
	}

	@Test
	public void voipCallGoesThroughTheGatewayToTheSipServiceAndInCallScreen() throws Exception {
		registerUser();
		xAppMgr.setIntValue("SYS_APP_CALL_MODE", 2);
		xAppMgr.doCallout(mActivity, DIALLED);

		// The in-call screen is started from the application context, which is why the new-task
		// flag is asserted below.
		Intent it = waitFor(() -> shadowOf(mApp).getNextStartedActivity());
		assertEquals(xInCallActivity.class.getName(), it.getComponent().getClassName());
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(E164, it.getStringExtra("cPhone"));
		assertEquals(USER, it.getStringExtra("cCallerID"));
		SipEngine.Call call = SipEngine.getInstance().getCall(it.getIntExtra(InCallActivity.EXTRA_CALL_ID, 0));
		// The SIP engine's call carries the callee as a fixed prefix followed by the E.164 number.
		assertEquals("100102" + E164, call.mCallee);

		xInCallActivity screen = Robolectric.buildActivity(xInCallActivity.class, it).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen's root layout holds, in order, the number label, the call state and the
		// hang-up control.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(DIALLED + "\n" + E164, ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals("CONFIRMED", ((TextView) layout.getChildAt(1)).getText().toString());

		// Clicking the third child hangs up, so the call goes to DISCONNECTED and the screen
		// finishes.
		layout.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SipEngine.State.DISCONNECTED, call.getState());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void callBackIsFollowedThroughThePhoneStatesIntoTheCallLog() throws Exception {
		registerUser();
		// Registering starts PhoneStatService. The test waits for that start intent and builds the
		// service from it, because Robolectric does not create started services on its own.
		Intent started = waitFor(() -> {
			Intent next = shadowOf(mApp).getNextStartedService();
			return (next != null && next.getComponent() != null && PhoneStatService.class.getName().equals(next.getComponent().getClassName())) ? next : null;
		});
		PhoneStatService phone = Robolectric.buildService(PhoneStatService.class, started).create().startCommand(0, 1).get();
		xAppMgr.setIntValue("SYS_APP_CALL_MODE", 3);
		xAppMgr.doCallout(mActivity, DIALLED);
		// Waits until the call-back request has marked xAppMgr as calling and stored the number to
		// ring back.
		waitFor(() -> xAppMgr.isCalling() ? true : null);
		assertEquals(E164, xAppMgr.mLastCallBackNumber);

		TelephonyManager tm = (TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE);
		// an unrelated caller is not taken as the call-back, which shows the user's own number
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+886200000000");
		assertEquals("A", xAppMgr.mLastCallStatus);
		// Ringing from the user's own number counts as the call-back arriving: status goes from A
		// to B on ring, C off-hook and N when idle again.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, USER);
		assertEquals("B", xAppMgr.mLastCallStatus);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals("C", xAppMgr.mLastCallStatus);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals("N", xAppMgr.mLastCallStatus);

		ShadowContentResolver resolver = shadowOf(mApp.getContentResolver());
		// The last insert is the call-log row written when the call went idle.
		ShadowContentResolver.InsertStatement row = resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1);
		assertEquals("content://call_log/calls", row.getUri().toString());
		assertEquals(DIALLED, row.getContentValues().getAsString("number"));
		// Type 2 is CallLog.Calls.OUTGOING_TYPE, and the number logged is the one dialled, not the
		// E.164 form.
		assertEquals(Integer.valueOf(2), row.getContentValues().getAsInteger("type"));
	}

	@Test
	public void otherModesShowTheHelpThenTheSelectDialog() throws Exception {
		// Mode 0 with the help not yet dismissed makes doCallout show the help dialog first; its
		// rate button opens the call-back rate page.
		xAppMgr.setIntValue("SYS_APP_CALL_MODE", 0);
		xAppMgr.setIntValue("APP_CALL_HELP", 0);
		xAppMgr.doCallout(mActivity, DIALLED);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCheckRateCallBack).performClick();
		assertTrue(shadowOf(mActivity).getNextStartedActivity().getStringExtra("EXTRA_STR_URL").endsWith("&RATE_TYPE=A"));

		// Ticking btnNextTime and pressing OK closes the help and opens the select dialog, which
		// offers VoIP and call-back.
		xAppMgr.doCallout(mActivity, DIALLED);
		Dialog help = ShadowDialog.getLatestDialog();
		help.findViewById(R.id.btnNextTime).performClick();
		help.findViewById(R.id.buttonOK).performClick();
		Dialog select = ShadowDialog.getLatestDialog();
		assertFalse(help.isShowing());
		assertTrue(select.isShowing());
		assertNotNull(select.findViewById(R.id.btnVoipOut));
		assertNotNull(select.findViewById(R.id.btnCallBack));

		// "next time" ticked: straight to the select dialog
		select.findViewById(R.id.buttonCancel).performClick();
		xAppMgr.doCallout(mActivity, DIALLED);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnVoipOut));
	}

	@Test
	public void refusedCallShowsTheGatewayErrorAndPlacesNoCall() throws Exception {
		// With no registerUser here, the gateway answers the callout that the user is not
		// registered.
		xAppMgr.setIntValue("SYS_APP_CALL_MODE", 2);
		xAppMgr.doCallout(mActivity, DIALLED);

		AlertDialog alert = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
		assertEquals(xAppMgr.getStringByID(R.string.err_callout) + "+886912345678 is not registered", shadowOf(alert).getMessage().toString());
		// The positive button is fetched through waitFor, which idles the looper first. After OK,
		// a pause and an idle show that no in-call screen was started.
		waitFor(() -> alert.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(mApp).getNextStartedActivity());

		// closing the alert with the back key releases the waiting call as OK does
		Field field = xAppMgr.class.getDeclaredField("mExecSemaphore");
		field.setAccessible(true);
		Semaphore gate = (Semaphore) field.get(null);
		// getQueueLength counts the threads blocked on the semaphore, so the count before the call
		// is the baseline.
		int nWaiting = gate.getQueueLength();
		xAppMgr.doCallout(mActivity, DIALLED);
		// The new alert must differ from the first one and a thread must be parked on the
		// semaphore before cancel is tried.
		AlertDialog again = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != alert && gate.getQueueLength() > nWaiting ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
		again.cancel();
		waitFor(() -> gate.getQueueLength() == nWaiting ? true : null);
	}

	/**
	 * Idles the main looper without advancing its clock before each check, and returns the first
	 * non-null value or fails after 10 s of wall time.
	 */
	static <T> T waitFor(Supplier<T> check) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.get();
			if (value != null) return value;
			if (System.currentTimeMillis() > end) throw new AssertionError("nothing in 10 s");
			Thread.sleep(20);
		}
	}
}
