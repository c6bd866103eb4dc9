package com.quanero.iconnect.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own settings (APP_ and DB_ keys) in the default SharedPreferences.
 */
public class PreferencesWrapper {
	private SharedPreferences mPrefs;

	public PreferencesWrapper(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferenceStringValue(String key) {
		// Null when the key is unset. A non-string value stored under the key throws
		// ClassCastException.
		return mPrefs.getString(key, null);
	}

	// A null value removes the key
	public void setPreferenceStringValue(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}
}
