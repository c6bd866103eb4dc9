package com.quanero.iconnect.ui.appdata;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quanero.iconnect.service.xAppMgr;

/**
 * Shows the gateway menu at EXTRA_STR_URL. A menu that returns (ret:n, pop:) ends this screen with
 * RESULT_OK and its "Level" and "retURL", which the menu that opened it acts on.
 */
public class xJsonSubActivity extends SherlockFragmentActivity implements xJsonSubFragment.OnQuitListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle xArgs = new Bundle();
		// Only the URL is handed to the fragment; other extras of the intent stay here.
		xArgs.putString(xJsonSubFragment.EXTRA_STR_URL, getIntent().getStringExtra(xJsonSubFragment.EXTRA_STR_URL));
		xJsonSubFragment xFragment = new xJsonSubFragment();
		xFragment.setArguments(xArgs);
		xFragment.setOnQuitListener(this);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, xFragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen with xAppMgr each time it comes to the front.
		xAppMgr.setActivity(this);
	}

	public void onQuit(Intent xData) {
		// xData carries the menu's "Level" and "retURL" to the menu that opened this one.
		setResult(RESULT_OK, xData);
		finish();
	}
}
