package com.quanero.iconnect.ui.appdata;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows the web page at EXTRA_STR_URL (a menu's web:/webs: action); Back returns to the menu.
 */
public class xJsonWebActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView xWebView = new WebView(this);
		setContentView(xWebView);
		// With no WebViewClient set, links the page follows are handed to another app rather than
		// loaded here.
		xWebView.loadUrl(getIntent().getStringExtra(xJsonSubFragment.EXTRA_STR_URL));
	}
}
