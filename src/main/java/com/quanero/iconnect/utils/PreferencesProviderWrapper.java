package com.quanero.iconnect.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The SIP settings, kept in their own SharedPreferences file so that resetting them leaves the
 * app's settings alone. An unset value reads as its default.
 */
public class PreferencesProviderWrapper {
	private static final String PREFS_NAME = "sip_prefs";
	private Context mContext;
	private SharedPreferences mPrefs;

	public PreferencesProviderWrapper(Context context) {
		mContext = context;
		// MODE_PRIVATE keeps the file to this app.
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getPreferenceBooleanValue(String key, boolean def) {
		return mPrefs.getBoolean(key, def);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return getPreferenceBooleanValue(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		// commit writes synchronously, so the value is stored when the call returns.
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public void setPreferenceStringValue(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public void setPreferenceIntegerValue(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public void setPreferenceFloatValue(String key, float value) {
		mPrefs.edit().putFloat(key, value).commit();
	}

	// Every SIP setting back to its default
	public void resetAllDefaultValues() {
		// Clears only "sip_prefs"; the app's default preferences are untouched.
		mPrefs.edit().clear().commit();
	}

	// Priority of a codec ("PCMU/8000/1") in a band ("nb" or "wb"); "0" disables it
	public void setCodecPriority(String codec, String band, String priority) {
		// "PCMU/8000/1" in band "nb" is stored under "codec_pcmu_8000_1_nb".
		setPreferenceStringValue("codec_" + codec.toLowerCase().replace('/', '_') + "_" + band, priority);
	}

	// Incoming calls and chats need a connected network
	public boolean isValidConnectionForIncoming() {
		ConnectivityManager xManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network counts as not connected.
		NetworkInfo xInfo = (xManager != null) ? xManager.getActiveNetworkInfo() : null;
		return (xInfo != null) && xInfo.isConnected();
	}
}
