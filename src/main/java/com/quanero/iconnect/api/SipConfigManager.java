package com.quanero.iconnect.api;

/**
 * SIP settings naming. The settings themselves are kept by PreferencesProviderWrapper in the app's
 * own preferences, which need no name from the app: setupName has nothing to derive.
 */
public class SipConfigManager {
	/**
	 * Empty: a name changes no SIP setting.
	 */
	public static void setupName(String cName) {
	}
}
