/*
 * Shows xBuddyListFragment full-screen and acts as its quit listener. The intent the fragment
 * hands to onQuit becomes this screen's RESULT_OK result, and then the screen closes.
 */
package com.quanero.iconnect.ui.chat;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Picks a buddy: ends with RESULT_OK and the chosen buddy's "PhoneNo".
 */
public class xBuddyListActivity extends SherlockFragmentActivity implements xBuddyListFragment.OnQuitListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		xBuddyListFragment xFragment = new xBuddyListFragment();
		xFragment.setOnQuitListener(this);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, xFragment).commit();
	}

	public void onQuit(Intent xData) {
		setResult(RESULT_OK, xData);
		finish();
	}
}
