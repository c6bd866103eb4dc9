/*
 * Walks the register screen from AppCallActivity's first launch. The action button waits until the
 * terms are agreed to, and the terms link opens the agreement text. An empty number sends nothing.
 * A number the gateway refuses shows its message and keeps the screen open. A valid number gets
 * exactly one texted code and a RESULT_OK, which moves AppCallActivity on to verify with status B.
 */
package com.quanero.appcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.ui.appdata.xTextActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends GatewayScreens {
	@Test
	public void registerTakesANumberTheGatewayAcceptsAndMovesToVerify() throws Exception {
		AppCallActivity main = Robolectric.buildActivity(AppCallActivity.class).setup().get();
		// A second of main-looper time lets AppCallActivity start its first screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(xRegisterActivity.class.getName(), it.getComponent().getClassName());

		xRegisterActivity reg = Robolectric.buildActivity(xRegisterActivity.class, it).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		EditText phone = (EditText) reg.findViewById(R.id.reg_phone);
		Button action = (Button) reg.findViewById(R.id.btnAction);
		// The action button stays disabled until btnAgree is clicked.
		assertFalse(action.isEnabled());
		reg.findViewById(R.id.btnAgree).performClick();
		assertTrue(action.isEnabled());
		reg.findViewById(R.id.reg_agreeTerm).performClick();
		Intent terms = shadowOf(reg).getNextStartedActivity();
		assertEquals(xTextActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals(R.raw.agreement, terms.getIntExtra(xTextActivity.EXTRA_RAW_ID, 0));

		// an empty number is not sent
		phone.setText("");
		action.performClick();
		// Waiting and then idling gives any request the click might have started time to answer,
		// so a null toast shows that nothing was sent.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(toast());
		assertFalse(reg.isFinishing());

		// a number the gateway refuses shows its error and stays
		phone.setText("+88612");
		action.performClick();
		waitFor(() -> toast() != null);
		assertTrue(toast(), toast().startsWith(xAppMgr.getStringByID(R.string.err_register)));
		assertTrue(toast(), toast().contains("+88612 is not a valid mobile number"));
		assertFalse(reg.isFinishing());
		assertTrue(mCodes.isEmpty());

		phone.setText(NUMBER);
		action.performClick();
		waitFor(() -> reg.isFinishing());
		assertEquals(1, mCodes.size());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

		// The result is passed back by hand. AppCallActivity then writes status B and the user ID,
		// and after a short delay it opens the verify screen.
		shadowOf(main).receiveResult(it, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		assertEquals("B", status());
		assertEquals(NUMBER, xAppMgr.getStringValue("APP_USER_ID"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(xVerifierActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
