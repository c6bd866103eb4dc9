package com.quanero.iconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanero.iconnect.service.xAppMgr;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.GatewayServer;

/**
 * Set-up of the main-screen tests: the gateway stand-in with two verified users (the app's user and
 * a buddy), status N, and an address book with the buddy's two numbers.
 */
public abstract class ScreensFixture {
	public static final String ME = "+886912345678", BUDDY = "+886987654321";
	protected GatewayServer mGateway;

	@Before
	public void startGateway() {
		mGateway = new GatewayServer(null);
		mGateway.start();
		xAppMgr.setStringValue("APP_GATE_HOST", "127.0.0.1:" + mGateway.getPort());
		verify(BUDDY);
		// ME is verified last, so the user ID left in xAppMgr is the app's own number.
		verify(ME);
		xAppMgr.mAppStatus = "N";
		xAppMgr.writePref();
		// the buddy, added as the address-book search adds it
		String cBuddy = xAppMgr.numberDigits(BUDDY);
		xAppMgr.getBuddyList().newItem(cBuddy, cBuddy + "@iconnect");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	// registered and verified through the app's own requests
	private void verify(String cNumber) {
		xAppMgr.mWxUserID = cNumber;
		xAppMgr.writePref();
		xAppMgr.httpUrl(xAppMgr.getRegisterStrURL());
		xAppMgr.mVerifyCode = mGateway.lastCode(xAppMgr.numberDigits(cNumber));
		xAppMgr.writePref();
		xAppMgr.httpUrl(xAppMgr.getVerifyStrURL());
	}

	@After
	public void stopGateway() {
		mGateway.stop();
		// Empties the list that set-up added the buddy to, so each test's set-up starts from an
		// empty list.
		xAppMgr.getBuddyList().getBuddyList().clear();
	}

	public static void waitFor(BooleanSupplier xCondition) throws InterruptedException {
		long nEnd = System.currentTimeMillis() + 10000;
		while (!xCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > nEnd) throw new AssertionError("not done in 10 s");
			// Each round advances the main looper's clock by 50 ms and sleeps 20 ms so background
			// requests can answer. The condition is rechecked until it holds or 10 s of wall time
			// pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	// the view under xRoot whose text starts with cText, or null
	public static View findText(View xRoot, String cText) {
		// Searches depth-first in child order and returns the first view whose text starts with
		// cText.
		if (xRoot instanceof TextView && ((TextView) xRoot).getText().toString().startsWith(cText)) return xRoot;
		if (xRoot instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) xRoot).getChildCount(); i++) {
				View xView = findText(((ViewGroup) xRoot).getChildAt(i), cText);
				if (xView != null) return xView;
			}
		}
		return null;
	}

	/** The address book under Robolectric: contact 7, the buddy, with a mobile and a work number. */
	public static class Contacts extends ContentProvider {
		static final Object[][] ROWS = { { 7L, "Bee", BUDDY, 2 }, { 7L, "Bee", "+886223456789", 3 } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor xCursor = new MatrixCursor(projection);
			// A phone lookup matches by digits and returns at most the first matching row.
			// /data/phones returns every row, or only the rows whose contact id equals args[0].
			// Any other path gets an empty cursor.
			boolean isLookup = uri.getPath().startsWith("/phone_lookup/");
			for (Object[] xRow : ROWS) {
				if (isLookup ? !xAppMgr.numberDigits(uri.getLastPathSegment()).equals(xAppMgr.numberDigits((String) xRow[2]))
						: !uri.getPath().equals("/data/phones") || (args != null && !args[0].equals(String.valueOf(xRow[0])))) continue;
				Object[] xValues = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					String cColumn = projection[i];
					// Columns map to the row by name; any other column, such as an id, gets the
					// contact id 7.
					xValues[i] = cColumn.equals("display_name") ? xRow[1] : cColumn.equals("data1") ? xRow[2]
							: cColumn.equals("data2") ? xRow[3] : xRow[0];
				}
				xCursor.addRow(xValues);
				if (isLookup) break;
			}
			return xCursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
