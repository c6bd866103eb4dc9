package com.quanero.appcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quanero.iconnect.service.xAppMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends GatewayScreens {
	@Test
	public void loginOfAVerifiedUserReturnsOk() throws Exception {
		// The code the gateway texted on registering is sent straight back, so the user is already
		// verified when the screen opens.
		verifyUser(registerUser("L"));
		xLoginActivity login = Robolectric.buildActivity(xLoginActivity.class).setup().get();
		login.findViewById(R.id.btnAction).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void checkKeepsAVerifiedUserAndSendsAnUnknownOneBackToRegister() throws Exception {
		verifyUser(registerUser("N"));
		xCheckActivity check = Robolectric.buildActivity(xCheckActivity.class).setup().get();
		waitFor(() -> check.isFinishing());
		assertEquals("N", status());

		// A number that was never registered with the gateway.
		xAppMgr.mWxUserID = "+886911111111";
		xCheckActivity denied = Robolectric.buildActivity(xCheckActivity.class).setup().get();
		waitFor(() -> denied.isFinishing());
		assertEquals("A", status());
		assertTrue(toast(), toast().startsWith(xAppMgr.getStringByID(R.string.err_check)));
		// with the gateway gone the check still returns to its caller
		mGateway.stop();
		xCheckActivity offline = Robolectric.buildActivity(xCheckActivity.class).setup().get();
		waitFor(() -> offline.isFinishing());
	}
}
