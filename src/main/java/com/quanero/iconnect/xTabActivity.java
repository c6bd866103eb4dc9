package com.quanero.iconnect;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.ui.appdata.xJsonSubFragment;
import com.quanero.iconnect.ui.chat.xBuddyListFragment;
import com.quanero.iconnect.ui.chat.xChatListFragment;
import com.quanero.iconnect.ui.favorites.FavDetailsFragment;

/**
 * The main tabs after verify or login: chats, buddies and the gateway's "more" menu. A buddy chosen
 * on the buddies tab opens the contact's details in its place until Back or another tab.
 * Back ends with RESULT_CANCELED (the caller finishes); a menu that returns past its top level ends
 * with RESULT_OK (the caller dispatches on the status again).
 */
public class xTabActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		xChatListFragment xChatList = new xChatListFragment();
		xChatList.setOnQuitListener(new xChatListFragment.OnQuitListener() {
			public void onQuit() {
				finish();
			}
		});
		addTab(actionBar, "Chats", xChatList);

		xBuddyListFragment xBuddyList = new xBuddyListFragment();
		xBuddyList.setOnQuitListener(new xBuddyListFragment.OnQuitListener() {
			public void onQuit(Intent xData) {
				// The buddy list hands back the number under "PhoneNo". A missing extra gives
				// null, which showContact ignores.
				showContact(xData.getStringExtra("PhoneNo"));
			}
		});
		addTab(actionBar, "Buddies", xBuddyList);

		xJsonSubFragment xMenuMore = new xJsonSubFragment();
		xMenuMore.setOnQuitListener(new xJsonSubFragment.OnQuitListener() {
			public void onQuit(Intent xData) {
				// xData goes back to the caller as the result.
				setResult(RESULT_OK, xData);
				finish();
			}
		});
		addTab(actionBar, "More", xMenuMore);
	}

	@Override
	protected void onResume() {
		super.onResume();
		xAppMgr.setActivity(this);
	}

	private void addTab(ActionBar actionBar, String cTitle, Fragment xFragment) {
		actionBar.addTab(actionBar.newTab().setText(cTitle).setTabListener(new xTabListener(xFragment, cTitle)));
	}

	/**
	 * Shows the details of the contact that has this number, found through the contacts provider.
	 */
	public void showContact(String cPhoneNo) {
		if (cPhoneNo == null) return;
		// Uri.encode keeps a '+' or other characters of the number from being read as URI syntax.
		Cursor xCursor = getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(cPhoneNo)),
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (xCursor == null) return;
		// Only the first match is shown. With no match nothing changes, and the cursor is still
		// closed below.
		if (xCursor.moveToFirst()) {
			Bundle xArgs = new Bundle();
			// Column 0 is _ID and column 1 DISPLAY_NAME, in the order of the projection.
			xArgs.putLong(FavDetailsFragment.EXTRA_CONTACT_ID, xCursor.getLong(0));
			xArgs.putString(FavDetailsFragment.EXTRA_CONTACT_NAME, xCursor.getString(1));
			FavDetailsFragment xDetails = new FavDetailsFragment();
			xDetails.setArguments(xArgs);
			xDetails.setOnQuitListener(new FavDetailsFragment.OnQuitListener() {
				public void onShowCallLog(long[] contactIds) {
					// the app has no call-log screen
				}

				public void onQuit() {
					getSupportFragmentManager().popBackStack();
				}
			});
			// Replacing android.R.id.content puts the details over the current tab. The back stack
			// entry lets Back or popBackStack bring the tab back.
			getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, xDetails).addToBackStack(null).commit();
		}
		xCursor.close();
	}

	private class xTabListener implements ActionBar.TabListener {
		private final Fragment mFragment;
		private final String mTag;

		/**
		 * The tab title doubles as the fragment tag.
		 */
		xTabListener(Fragment xFragment, String cTag) {
			mFragment = xFragment;
			mTag = cTag;
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The fragment is added the first time its tab is chosen and reattached after that, so
			// the same instance and its quit listener stay.
			if (mFragment.isDetached()) ft.attach(mFragment);
			else ft.add(android.R.id.content, mFragment, mTag);
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// contact details shown in the tab's place go first, then the tab
			getSupportFragmentManager().popBackStack();
			ft.detach(mFragment);
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
