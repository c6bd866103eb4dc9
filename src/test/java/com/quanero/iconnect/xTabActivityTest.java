/*
 * Drives the tab screens under Robolectric, taking waitFor, findText and the BUDDY number from
 * ScreensFixture. Screens are built from the intents earlier screens start, because Robolectric
 * records started activities but does not launch them. The first test goes from AppCallActivity to
 * the three tabs and refreshes the buddies from the gateway. The second opens a buddy's numbers
 * and starts a call. The third picks a buddy from the chat list's menu, follows the result into
 * the chat view, then sends that view a new intent.
 */
package com.quanero.iconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.quanero.appcall.AppCallActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.ui.appdata.xJsonSubFragment;
import com.quanero.iconnect.ui.chat.xBuddyListActivity;
import com.quanero.iconnect.ui.chat.xBuddyListFragment;
import com.quanero.iconnect.ui.chat.xChatListFragment;
import com.quanero.iconnect.ui.chat.xChatViewActivity;
import com.quanero.iconnect.ui.chat.xChatViewFragment;
import com.quanero.iconnect.ui.favorites.FavDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class xTabActivityTest extends ScreensFixture {

	// at status N AppCallActivity checks the user and opens the tabs; each tab shows its screen
	@Test
	public void verifiedUserGetsTheTabs() throws Exception {
		AppCallActivity xMain = Robolectric.buildActivity(AppCallActivity.class).setup().get();
		// AppCallActivity starts the next screen only after its user check, so the test waits for
		// a started intent instead of reading it at once.
		waitFor(() -> shadowOf(xMain).peekNextStartedActivity() != null);
		Intent it = shadowOf(xMain).getNextStartedActivity();
		assertEquals(com.quanero.appcall.xTabActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("N", xAppMgr.mAppStatus);

		// The recorded intent is replayed by building the tab activity with it.
		xTabActivity xTabs = Robolectric.buildActivity(com.quanero.appcall.xTabActivity.class, it).setup().get();
		ActionBar xBar = xTabs.getSupportActionBar();
		FragmentManager xFm = xTabs.getSupportFragmentManager();
		// The three tabs are found by index below: 0 holds "Chats", 1 "Buddies" and 2 "More".
		assertEquals(3, xBar.getTabCount());
		xChatListFragment xChats = (xChatListFragment) xFm.findFragmentByTag("Chats");
		waitFor(() -> xChats.getPullToRefreshListView().isShown());

		// pulling the buddies down asks the gateway which phone contacts are users, and the next pull lists them
		xAppMgr.getBuddyList().getBuddyList().clear();
		xBar.selectTab(xBar.getTabAt(1));
		waitFor(() -> xFm.findFragmentByTag("Buddies") != null);
		xBuddyListFragment xBuddies = (xBuddyListFragment) xFm.findFragmentByTag("Buddies");
		waitFor(() -> xBuddies.getPullToRefreshListView().isShown());
		// The first pull only asks the gateway, and the map key becomes the buddy's digits plus
		// "@iconnect". A second pull is then needed before the adapter shows the buddy.
		xBuddies.onRefresh(xBuddies.getPullToRefreshListView());
		waitFor(() -> xAppMgr.getBuddyList().getBuddyList().containsKey(xAppMgr.numberDigits(BUDDY) + "@iconnect"));
		xBuddies.onRefresh(xBuddies.getPullToRefreshListView());
		waitFor(() -> xBuddies.getListAdapter().getCount() == 1);

		xBar.selectTab(xBar.getTabAt(2));
		waitFor(() -> xFm.findFragmentByTag("More") != null);
		xJsonSubFragment xMore = (xJsonSubFragment) xFm.findFragmentByTag("More");
		// Both halves must hold: the action bar title has switched to "More", and the tab's list
		// has loaded at least one row.
		waitFor(() -> "More".equals(xBar.getTitle()) && xMore.getListAdapter().getCount() > 0);
	}

	// a buddy chosen on the buddies tab shows the contact's numbers, and a number's button calls out
	@Test
	public void buddyShowsContactNumbersToCall() throws Exception {
		// Built with no intent, straight onto the tabs, skipping AppCallActivity.
		xTabActivity xTabs = Robolectric.buildActivity(xTabActivity.class).setup().get();
		FragmentManager xFm = xTabs.getSupportFragmentManager();
		xTabs.getSupportActionBar().selectTab(xTabs.getSupportActionBar().getTabAt(1));
		waitFor(() -> xFm.findFragmentByTag("Buddies") != null);
		xBuddyListFragment xBuddies = (xBuddyListFragment) xFm.findFragmentByTag("Buddies");
		waitFor(() -> xBuddies.getListAdapter().getCount() == 1);

		// getView builds row 0 of the buddy list, and clicking it replaces the content with
		// FavDetailsFragment.
		xBuddies.getListAdapter().getView(0, null, xBuddies.getListView()).performClick();
		waitFor(() -> xFm.findFragmentById(android.R.id.content) instanceof FavDetailsFragment);
		View xDetails = xFm.findFragmentById(android.R.id.content).getView();
		ListView xNumbers = (ListView) xDetails.findViewById(R.id.listView);
		// The contact "Bee" has two numbers, and row 0 holds BUDDY.
		waitFor(() -> xNumbers.getAdapter() != null && xNumbers.getAdapter().getCount() == 2);
		assertEquals("Bee", ((TextView) xDetails.findViewById(R.id.name)).getText().toString());

		View xRow = xNumbers.getAdapter().getView(0, null, xNumbers);
		assertEquals(BUDDY, ((TextView) xRow.findViewById(R.id.number)).getText().toString());
		// The row's secondary action icon is its call button.
		xRow.findViewById(R.id.secondary_action_icon).performClick();
		// call mode 2 (VoIP out): the wait dialog while api_callout runs
		Dialog xDialog = ShadowDialog.getLatestDialog();
		assertTrue(xDialog.isShowing());
		assertNotNull(findText(xDialog.getWindow().getDecorView(), xTabs.getString(R.string.wait_process)));
		xAppMgr.DismissTimerAlert();	// a static

		// Going back pops the details fragment, so the buddies list becomes visible again.
		xTabs.onBackPressed();
		waitFor(() -> xBuddies.isVisible());
	}

	// "new chat" on the chat list picks a buddy in xBuddyListActivity and opens the chat with it
	@Test
	public void newChatPicksBuddyAndOpensItsChat() throws Exception {
		xTabActivity xTabs = Robolectric.buildActivity(xTabActivity.class).setup().get();
		RoboMenu xMenu = new RoboMenu(xTabs);
		// onCreatePanelMenu fills the RoboMenu with the activity's options, so the add-chat item
		// can be found by its title.
		xTabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, xMenu);
		((RoboMenuItem) xMenu.findMenuItem(xTabs.getString(R.string.btn_addChat))).click();
		Intent itPick = shadowOf(xTabs).getNextStartedActivity();
		assertEquals(xBuddyListActivity.class.getName(), itPick.getComponent().getClassName());

		xBuddyListActivity xPicker = Robolectric.buildActivity(xBuddyListActivity.class, itPick).setup().get();
		xBuddyListFragment xBuddies = (xBuddyListFragment) xPicker.getSupportFragmentManager().findFragmentById(android.R.id.content);
		waitFor(() -> xBuddies.getListAdapter().getCount() == 1);
		xBuddies.getListAdapter().getView(0, null, xBuddies.getListView()).performClick();
		// In picker mode, a row click finishes the picker with RESULT_OK and the chosen number in
		// the "PhoneNo" extra.
		assertTrue(xPicker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(xPicker).getResultCode());
		Intent xChosen = shadowOf(xPicker).getResultIntent();
		assertEquals(BUDDY, xChosen.getStringExtra("PhoneNo"));

		// receiveResult hands the picker's result back as onActivityResult would, and the tabs
		// respond by starting the chat view.
		shadowOf(xTabs).receiveResult(itPick, Activity.RESULT_OK, xChosen);
		Intent itChat = shadowOf(xTabs).getNextStartedActivity();
		assertEquals(xChatViewActivity.class.getName(), itChat.getComponent().getClassName());
		ActivityController<xChatViewActivity> xChatView = Robolectric.buildActivity(xChatViewActivity.class, itChat).setup();
		assertEquals("886987654321@iconnect", chatShown(xChatView));

		// a notification for another chat
		xChatView.newIntent(new Intent(xTabs, xChatViewActivity.class).putExtra("EXTRA_CHAT_ID", "system@iconnect"));
		waitFor(() -> "system@iconnect".equals(chatShown(xChatView)));
	}

	/**
	 * Returns mChatID from the fragment in android.R.id.content, the chat the view is showing.
	 */
	private static String chatShown(ActivityController<xChatViewActivity> xChatView) {
		return ((xChatViewFragment) xChatView.get().getSupportFragmentManager().findFragmentById(android.R.id.content)).mChatID;
	}
}
