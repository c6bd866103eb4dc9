package com.quanero.iconnect.ui.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quanero.iconnect.ScreensFixture;
import com.quanero.iconnect.xTabActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class xJsonSubActivityTest extends ScreensFixture {

	// the "more" menu from the gateway and its menu:, pop:, ret:n, reload:, alert:, sms: and web: actions
	@Test
	public void moreMenuActions() throws Exception {
		xTabActivity xTabs = Robolectric.buildActivity(xTabActivity.class).setup().get();
		// Tab 2 holds the More fragment, which is added under the tag "More" only later, hence the
		// wait.
		xTabs.getSupportActionBar().selectTab(xTabs.getSupportActionBar().getTabAt(2));
		waitFor(() -> xTabs.getSupportFragmentManager().findFragmentByTag("More") != null);
		xJsonSubFragment xMore = (xJsonSubFragment) xTabs.getSupportFragmentManager().findFragmentByTag("More");
		// The title is set only once the gateway's menu has arrived.
		waitFor(() -> "More".equals(xMore.mAdapter.mTitle));

		// alert: shows the text
		click(xMore, "About");
		assertEquals("AppCall, number " + ME, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// sms: hands the text to the messaging app for the user to send, then runs the action after '|'
		click(xMore, "Text myself a test SMS");
		// SmsManager is never used: nothing is sent without the user.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		Intent xSms = shadowOf(xTabs).getNextStartedActivity();
		// The three parts are joined so a failure shows all of them together.
		assertEquals(Intent.ACTION_SENDTO + "|smsto:" + ME + "|AppCall test", xSms.getAction() + "|" + xSms.getData() + "|" + xSms.getStringExtra("sms_body"));
		assertEquals("Test SMS sent to " + ME, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// reload: loads the menu again
		JSONObject xOld = xMore.mAdapter.mJsonData;
		int nGroups = xMore.mAdapter.mGroupList.size();
		click(xMore, "Refresh");
		waitFor(() -> xMore.mAdapter.mJsonData != xOld);
		assertEquals(nGroups, xMore.mAdapter.mGroupList.size());

		// web: opens the page in xJsonWebActivity
		click(xMore, "Help page");
		Intent it = shadowOf(xTabs).getNextStartedActivity();
		String cURL = "http://127.0.0.1:" + mGateway.getPort() + "/gate/appcall/api/a/help.html";
		assertEquals(cURL, it.getStringExtra("EXTRA_STR_URL"));
		// The web activity's first content child is its WebView.
		ViewGroup xPage = (ViewGroup) Robolectric.buildActivity(xJsonWebActivity.class, it).setup().get().findViewById(android.R.id.content);
		assertEquals(cURL, shadowOf((WebView) xPage.getChildAt(0)).getLastLoadedUrl());

		// menu: opens the sub-menu in xJsonSubActivity
		click(xMore, "My account");
		Intent itAccount = shadowOf(xTabs).getNextStartedActivity();
		xJsonSubFragment xAccount = open(itAccount, "My account");

		// pop:url closes it and the menu below opens the url
		click(xAccount, "Back to call-back rates");
		assertTrue(xAccount.getActivity().isFinishing());
		// The result is handed back by hand; the url in it makes the menu below open the rates
		// page.
		shadowOf(xTabs).receiveResult(itAccount, Activity.RESULT_OK, shadowOf(xAccount.getActivity()).getResultIntent());
		Intent itRates = shadowOf(xTabs).getNextStartedActivity();
		assertTrue(itRates.getStringExtra("EXTRA_STR_URL").contains("/a/api_menu_rate.php?USER=886912345678&RATE_TYPE=A"));
		xJsonSubFragment xRates = open(itRates, "Call rates");

		// ret:2 closes this menu and the tabs, which return OK (AppCallActivity dispatches again)
		xRates.doActionCmd("ret:2");
		shadowOf(xTabs).receiveResult(itRates, Activity.RESULT_OK, shadowOf(xRates.getActivity()).getResultIntent());
		assertTrue(xTabs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(xTabs).getResultCode());
		// ret:2 reaches the tabs' result as Level 1.
		assertEquals(1, shadowOf(xTabs).getResultIntent().getIntExtra("Level", 0));
	}

	// an item with no Type is left out and the items after it are still built
	@Test
	public void cellSkipsAnItemWithoutAType() throws Exception {
		xJsonListCell xCell = new xJsonListCell(new JSONObject("{\"ItemList\":[{\"Key\":\"a\"},{\"Type\":\"Label\",\"Key\":\"b\"}]}"));
		xCell.setupItemList(0, 0, 0);
		assertEquals(1, xCell.mItemList.size());
	}

	private static xJsonSubFragment open(Intent it, String cTitle) throws Exception {
		assertEquals(xJsonSubActivity.class.getName(), it.getComponent().getClassName());
		xJsonSubActivity xSub = Robolectric.buildActivity(xJsonSubActivity.class, it).setup().get();
		xJsonSubFragment xFragment = (xJsonSubFragment) xSub.getSupportFragmentManager().findFragmentById(android.R.id.content);
		waitFor(() -> cTitle.equals(xFragment.mAdapter.mTitle));
		return xFragment;
	}

	// clicks the menu's button that starts with cText
	private static void click(xJsonSubFragment xMenu, String cText) {
		for (int i = 0; i < xMenu.mAdapter.getCount(); i++) {
			// A null convertView builds a fresh row each time; the first row with a match is
			// clicked, and the text is the failure message if none matches.
			View xButton = findText(xMenu.mAdapter.getView(i, null, xMenu.getListView()), cText);
			if (xButton != null) {
				xButton.performClick();
				return;
			}
		}
		throw new AssertionError(cText);
	}
}
