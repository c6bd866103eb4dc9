/*
 * Verify screen tests, each starting from a user registered with status B and the code the gateway
 * texted. The code arrives either in an incoming SMS built by smsPdu or typed into the field.
 * Success finishes the screen with status N, and a wrong code shows the gateway's error and keeps
 * status B. The not-yet button resends the code, and the back button returns to register.
 */
package com.quanero.appcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quanero.iconnect.service.xAppMgr;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifierTest extends GatewayScreens {
	@Test
	public void codeTextedBySmsVerifiesTheUser() throws Exception {
		String code = registerUser("B");
		xVerifierActivity ver = Robolectric.buildActivity(xVerifierActivity.class).setup().get();

		// The broadcast carries one raw PDU in the pdus extra, as the telephony stack delivers it;
		// the screen fills its field from the message text.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {smsPdu("886900000000", "AppCall verification code " + code)}));
		waitFor(() -> ver.isFinishing());
		assertEquals(code, ((EditText) ver.findViewById(R.id.verify_code)).getText().toString());
		assertEquals("N", status());
		// The stored password is the code followed by the first six characters of the device ID
		// that GatewayScreens sets.
		assertEquals(code + xAppMgr.mDeviceUID.substring(0, 6), xAppMgr.getStringValue("APP_USER_PASSWORD"));
		assertEquals("127.0.0.1:5222", xAppMgr.getStringValue("APP_HOST"));
	}

	@Test
	public void wrongCodeShowsTheErrorAndTypedCodeVerifies() throws Exception {
		String code = registerUser("B");
		xVerifierActivity ver = Robolectric.buildActivity(xVerifierActivity.class).setup().get();
		EditText field = (EditText) ver.findViewById(R.id.verify_code);

		// Raises the first digit by one and wraps 9 to 0, so 482913 becomes 582913 and 982913
		// becomes 082913; the code must start with a digit.
		field.setText((char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
		ver.findViewById(R.id.btnAction).performClick();
		waitFor(() -> toast() != null);
		assertEquals(xAppMgr.getStringByID(R.string.err_verify) + "Wrong verification code", toast());
		assertFalse(ver.isFinishing());
		assertEquals("B", status());

		field.setText(code);
		ver.findViewById(R.id.btnAction).performClick();
		waitFor(() -> ver.isFinishing());
		assertEquals("N", status());
	}

	@Test
	public void notYetResendsTheCodeAndBackReturnsToRegister() throws Exception {
		String code = registerUser("B");
		xVerifierActivity ver = Robolectric.buildActivity(xVerifierActivity.class).setup().get();

		ver.findViewById(R.id.btnNotYet).performClick();
		Intent it = shadowOf(ver).getNextStartedActivity();
		assertEquals(xSendCodeActivity.class.getName(), it.getComponent().getClassName());
		xSendCodeActivity send = Robolectric.buildActivity(xSendCodeActivity.class, it).setup().get();
		send.findViewById(R.id.btnAction).performClick();
		waitFor(() -> send.isFinishing());
		// The resend adds a second texted code, equal to the first.
		assertEquals(2, mCodes.size());
		assertEquals(code, mCodes.get(1));
		assertTrue(toast(), toast().startsWith(xAppMgr.getStringByID(R.string.ok_sendcode)));

		ver.findViewById(R.id.btnBack).performClick();
		assertTrue(ver.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ver).getResultCode());
		assertEquals("A", status());
	}

	// a GSM SMS-DELIVER PDU as the radio hands it to Android: no SMSC, international sender, 7-bit text
	static byte[] smsPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(from.length());
		pdu.write(0x91);
		// Digits are packed two per byte with the second of each pair in the high nibble, padded
		// with F when the count is odd; 886900000000 becomes 88 96 00 00 00 00.
		String digits = (from.length() % 2 == 0) ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x00);
		pdu.write(new byte[] {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
		pdu.write(text.length());
		int acc = 0, bits = 0;
		for (char c : text.toCharArray()) {
			// Septets are packed least significant bit first. For AB, A (0x41) fills bits 0-6 and
			// B (0x42) fills bits 7-13, which gives the bytes 0x41 and then 0x21.
			acc |= (c & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) pdu.write(acc & 0xff);
		}
		// Bits left over from the last septet go out as one final byte.
		if (bits > 0) pdu.write(acc);
		return pdu.toByteArray();
	}
}
