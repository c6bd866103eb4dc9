/*
 * Logs phone-state broadcasts: it reads the call state and incoming number from the intent extras
 * and writes them to the debug log, adding a second passthrough line when a number is present.
 */
package com.quanero.iconnect.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.utils.PreferencesProviderWrapper;

public class PhoneStatReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "PhoneStatReceiver";

	private Context context;

	private PreferencesProviderWrapper prefsWrapper;

	@Override
	public void onReceive(Context context, Intent intent) {
		PreferenceManager.getDefaultSharedPreferences(context);
		String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

		String action = intent.getAction();
		Log.d(THIS_FILE, action + " PhoneState number " + number + " state " + stateStr);

		// When the broadcast carries no incoming number extra, only the first log line is written.
		if (number != null) {
			stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING);
			Log.d(THIS_FILE, action + " passthrough number " + number + " state " + stateStr);
		}
	}
}
