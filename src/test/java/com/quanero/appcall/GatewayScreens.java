package com.quanero.appcall;

import android.provider.Settings;

import com.quanero.iconnect.ScreensFixture;
import com.quanero.iconnect.service.xAppMgr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;

/**
 * Shared set-up of the register / verify / login screen tests: the gateway stand-in on 127.0.0.1
 * with the app pointed at it, the codes it texts, and a bounded wait for the screens' async answers.
 */
abstract class GatewayScreens {
	/**
	 * The same number is used for registration, the code lookup and every status check, so all
	 * tests in a subclass act on one user.
	 */
	static final String NUMBER = "+886912345678";
	GatewayServer mGateway;
	/**
	 * Copy-on-write because the code listener adds to it while the tests read it.
	 */
	final List<String> mCodes = new CopyOnWriteArrayList<String>();

	@Before
	public void startGateway() {
		// a device has an id when the app starts (the verify screen keeps its first six characters)
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c27e1d04b86");
		// The application is created only after the id is stored, so it starts with an id to read.
		RuntimeEnvironment.getApplication().onCreate();
		mGateway = new GatewayServer(null);
		mGateway.setCodeListener((number, code) -> mCodes.add(code));
		mGateway.start();
		// The host is set only after start(), because the port is known only once the gateway is
		// running.
		xAppMgr.setStringValue("APP_GATE_HOST", "127.0.0.1:" + mGateway.getPort());
	}

	@After
	public void stopGateway() {
		mGateway.stop();
	}

	// the user as the register screen leaves it, registered with the gateway through the app's own request
	String registerUser(String cStatus) {
		xAppMgr.mWxUserID = NUMBER;
		xAppMgr.mAppStatus = cStatus;
		xAppMgr.writePref();
		xAppMgr.httpUrl(xAppMgr.getRegisterStrURL());
		// The gateway files codes under the number's digits, so it is asked with numberDigits and
		// not the "+" form.
		return mGateway.lastCode(xAppMgr.numberDigits(NUMBER));
	}

	void verifyUser(String cCode) {
		xAppMgr.mVerifyCode = cCode;
		xAppMgr.writePref();
		xAppMgr.httpUrl(xAppMgr.getVerifyStrURL());
	}

	static String status() {
		// Reads the stored preference, so the value is what the screens wrote and not just the
		// field set here.
		return xAppMgr.mPrefsWrapper.getPreferenceStringValue("USER_STATUS");
	}

	static String toast() {
		// Null while no toast has been shown in the test.
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitFor(BooleanSupplier xCondition) throws InterruptedException {
		ScreensFixture.waitFor(xCondition);
	}
}
