/*
 * Checks the country table of the country-code database, both through the register screen's
 * spinner and through xAppMgr.toE164Code. toE164Code depends on xAppMgr.mE164Code and mExitCode,
 * which useCountry loads from that same table before each group of numbers.
 */
package com.quanero.appcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {

	@Test
	public void registerScreenListsTheCountriesOfTheCountryDatabase() {
		xRegisterActivity activity = Robolectric.buildActivity(xRegisterActivity.class).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.reg_country);
		SpinnerAdapter adapter = spinner.getAdapter();
		// This is only a loose lower bound on the number of countries.
		assertTrue(adapter.getCount() >= 200);
		int nTaiwan = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor row = (Cursor) adapter.getItem(i);
			// The spinner's rows are cursor positions, and _id holds the ISO name. If TW is
			// missing, nTaiwan stays -1 and getItem fails below.
			if ("TW".equals(row.getString(row.getColumnIndex("_id")))) nTaiwan = i;
		}
		Cursor row = (Cursor) adapter.getItem(nTaiwan);
		assertEquals("Taiwan(+886)", row.getString(row.getColumnIndex("cName")));
		assertEquals("002", row.getString(row.getColumnIndex("cExitCode")));
		assertEquals("466", row.getString(row.getColumnIndex("cCountryCode")));

		spinner.setSelection(nTaiwan);
		// Idling lets the spinner's selection listener run, which puts "+" and the dialling code
		// into the phone field.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("+886", ((EditText) activity.findViewById(R.id.reg_phone)).getText().toString());
	}

	@Test
	public void numbersAreNormalisedToE164WithTheChosenCountrysCodes() {
		useCountry("TW");
		// The trunk 0 is dropped: "0912-345-678" becomes 912345678, which gets +886 in front.
		assertEquals("+886912345678", xAppMgr.toE164Code("0912-345-678"));
		// The exit code 002 is replaced by "+", leaving +1 4155550100.
		assertEquals("+14155550100", xAppMgr.toE164Code("002 1 415 555 0100"));
		// A number that starts with "+" keeps its own country code.
		assertEquals("+442079460000", xAppMgr.toE164Code("+44 20 7946 0000"));
		// Brazil dials 00 and a two-digit carrier code before the country code
		useCountry("BR");
		// The "0021" prefix is dropped as a whole, leaving 1 212 555 0100.
		assertEquals("+12125550100", xAppMgr.toE164Code("0021 1 212 555 0100"));
		// Only the single 0 is dropped here. The 21 after it stays, unlike after 00, and +55 goes
		// in front.
		assertEquals("+5521987654321", xAppMgr.toE164Code("021 98765-4321"));
	}

	// What the register button takes from the chosen row
	private static void useCountry(String cIsoName) {
		xDbMgr db = new xDbMgr(RuntimeEnvironment.getApplication(), xAppMgr.DB_COUNTRY_CODE_NAME, xAppMgr.DB_COUNTRY_CODE_VERSION);
		// The row is chosen by ISO name, and both codes are read as strings.
		Cursor row = db.getReadableDatabase().rawQuery("select cE164Code,cExitCode from xCountryCode where cIsoName=?", new String[] { cIsoName });
		// The test fails here when the table has no row for that ISO name.
		assertTrue(row.moveToFirst());
		xAppMgr.mE164Code = row.getString(0);
		xAppMgr.mExitCode = row.getString(1);
		row.close();
		db.close();
	}
}
