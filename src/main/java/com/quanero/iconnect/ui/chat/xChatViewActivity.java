package com.quanero.iconnect.ui.chat;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quanero.iconnect.service.xAppMgr;

/**
 * Shows the chat with EXTRA_CHAT_ID ("<digits>@iconnect"). A chat notification that arrives while
 * this screen exists brings it back with the new chat id, which replaces the chat shown.
 */
public class xChatViewActivity extends SherlockFragmentActivity implements xChatViewFragment.OnQuitListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showChat(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step, so later reads see the new chat id.
		setIntent(intent);
		showChat(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		xAppMgr.setActivity(this);
	}

	private void showChat(Intent it) {
		Bundle xArgs = new Bundle();
		xArgs.putString(xChatViewFragment.EXTRA_CHAT_ID, it.getStringExtra(xChatViewFragment.EXTRA_CHAT_ID));
		// A new fragment each time, so nothing of the previous chat's fragment carries over.
		xChatViewFragment xFragment = new xChatViewFragment();
		xFragment.setArguments(xArgs);
		xFragment.setOnQuitListener(this);
		// a new intent may come while this screen is stopped, after its state was saved
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, xFragment).commitAllowingStateLoss();
	}

	/**
	 * Closes the screen without setting a result.
	 */
	public void onQuit() {
		finish();
	}
}
