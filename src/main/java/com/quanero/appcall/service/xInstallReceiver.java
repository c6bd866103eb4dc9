/*
 * Records the URL-decoded install referrer from the INSTALL_REFERRER broadcast in two places: the
 * default shared preferences under APP_INSTALL_REFERRER, and xAppMgr under
 * SYS_APP_INSTALL_REFERRER. When the broadcast carries no referrer, the marker "*" is stored in
 * both places instead.
 */
package com.quanero.appcall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanero.iconnect.service.xAppMgr;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class xInstallReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "xInstallReceiver";

	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Kept so handleInstall reaches the preferences through the field rather than its own
		// parameter.
		mContext = context;
		
		String action = intent.getAction();
		if (action.equals("com.android.vending.INSTALL_REFERRER")) {
			handleInstall(context, intent);
		}
		
		Log.e(THIS_FILE, "----------------------------------------------------------");
		
	}

	private void handleInstall(Context context, Intent intent) {
		final String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			Log.d(THIS_FILE, "raw: " + referrer);
			String ref = "";
			try {
				// Turns percent-escapes back into characters and '+' into a space, e.g. "a%3Db+c"
				// becomes "a=b c"; if decoding throws, ref keeps its empty initial value and that
				// is what gets stored.
				ref = URLDecoder.decode(referrer, "UTF-8");
				
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}
			Log.d(THIS_FILE, "decoded: " + ref);
			// commit() writes synchronously, so the value is saved before the receiver returns.
			PreferenceManager.getDefaultSharedPreferences(mContext).edit()
					.putString("APP_INSTALL_REFERRER", ref).commit();

			xAppMgr.setStringValue("SYS_APP_INSTALL_REFERRER", ref);
		} else {
			Log.e(THIS_FILE, "referrer is null");
			
			PreferenceManager.getDefaultSharedPreferences(mContext).edit()
					.putString("APP_INSTALL_REFERRER", "*").commit();
			
			xAppMgr.setStringValue("SYS_APP_INSTALL_REFERRER", "*");
			
		}
	}
}
