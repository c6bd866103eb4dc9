/*
 * Two Robolectric checks. One starts xTextActivity with a raw resource id as an extra and reads
 * the shown text back from its text view. The other runs xAppMgr's two substitution paths: the
 * exec form with `<#...>` markers, and the URL form with `@NAME` markers.
 */
package com.quanero.iconnect.ui.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.quanero.iconnect.service.xAppMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The raw text screen, and the variable replacement that the menus' actions and URLs go through. */
@RunWith(RobolectricTestRunner.class)
public class xTextActivityTest {

	@Test
	public void showsTheAgreementText() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), xTextActivity.class)
				.putExtra(xTextActivity.EXTRA_RAW_ID, com.quanero.appcall.R.raw.agreement);
		xTextActivity activity = Robolectric.buildActivity(xTextActivity.class, it).setup().get();
		String cText = ((TextView) activity.findViewById(com.quanero.iconnect.R.id.txtView)).getText().toString();
		assertTrue(cText, cText.contains("AppCall"));
	}

	@Test
	public void variablesDefaultsAndFunctionsAreReplaced() {
		// Both assertions below read APP_USER_ID. Its leading plus stays literal in the exec form
		// and is percent-encoded in the URL form.
		xAppMgr.setStringValue("APP_USER_ID", "+886912345678");
		assertEquals("u=+886912345678 lang=zh app=1 other=0",
				xAppMgr.appExecReplace("u=<#APP_USER_ID> lang=<#SYS_TEST_LANG=zh> app=<#!isInstalled:com.quanero.appcall> other=<#!isInstalled:com.quanero.none>"));
		// A `<#NAME=default>` marker does more than insert the default: the value is also stored,
		// so SYS_TEST_LANG reads back as zh afterwards.
		assertEquals("zh", xAppMgr.getStringValue("SYS_TEST_LANG"));
		// Worked through: `@APP_USER_ID` becomes `%2B886912345678`, the space in "a b" becomes
		// "+", and each parameter ends with "&", so a trailing "&" follows the last one.
		assertEquals("http://h/p.php?USER=%2B886912345678&NAME=a+b&",
				xAppMgr.urlVariableList("http://h/p.php?USER=@APP_USER_ID&NAME=a b"));
	}
}
