package com.quanero.appcall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quanero.iconnect.MainActivity;
import com.quanero.iconnect.service.xAppMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Register and verify on iConnect's own screens: MainActivity registers a new user, verifies the texted code and opens the tabs. */
@RunWith(RobolectricTestRunner.class)
public class IConnectFlowTest extends GatewayScreens {

	// the screen MainActivity opens next, where the user types cTyped and presses the button; its result goes back to MainActivity
	private void next(MainActivity main, Class<? extends Activity> cls, int nField, String cTyped) throws Exception {
		// MainActivity may open the next screen only after an async answer, so this waits instead
		// of reading at once.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		// A zero field only checks which screen was opened; that screen is not driven.
		if (nField == 0) return;
		Activity screen = Robolectric.buildActivity(cls, it).setup().get();
		((TextView) screen.findViewById(nField)).setText(cTyped);
		screen.findViewById(R.id.btnAction).performClick();
		waitFor(screen::isFinishing);
		// The result is handed back by hand, since Robolectric does not return it between these
		// separately built activities.
		shadowOf(main).receiveResult(it, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void newUserRegistersVerifiesAndGetsTheTabs() throws Exception {
		xAppMgr.mAppStatus = "A";
		xAppMgr.writePref();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(main, com.quanero.iconnect.xRegisterActivity.class, R.id.reg_phone, NUMBER);
		assertEquals("B", status());
		// The code texted by the registration just above is the first one the gateway sent.
		next(main, com.quanero.iconnect.xVerifierActivity.class, R.id.verify_code, mCodes.get(0));
		assertEquals("N", status());
		next(main, com.quanero.iconnect.xTabActivity.class, 0, null);
	}
}
