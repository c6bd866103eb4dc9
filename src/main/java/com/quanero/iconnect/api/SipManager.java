package com.quanero.iconnect.api;

/**
 * Names of the SIP service. The intent action follows the app's name: setupName("appcall") gives
 * "com.quanero.appcall.service.SipService", the action its SIP service declares.
 */
public class SipManager {
	public static String INTENT_SIP_SERVICE = "com.quanero.iconnect.service.SipService";	// SIP Service action

	public static void setupName(String cName) {
		// This changes the static action for every later reader, so call it before the SIP service
		// is bound.
		INTENT_SIP_SERVICE = "com.quanero." + cName + ".service.SipService";
	}
}
