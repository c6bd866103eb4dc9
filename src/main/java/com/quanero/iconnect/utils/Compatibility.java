package com.quanero.iconnect.utils;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

/**
 * API level checks and the audio defaults handed to the SIP settings.
 */
public class Compatibility {

	/**
	 * True on the given API level and above.
	 */
	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public static int getHomeMenuId() {
		return android.R.id.home;
	}

	// Microphone source for calls: the voice communication source where the platform has it
	public static String getDefaultMicroSource() {
		// VOICE_COMMUNICATION arrived in API 11; older devices use the plain microphone.
		if (isCompatible(11)) return Integer.toString(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
		return Integer.toString(MediaRecorder.AudioSource.MIC);
	}

	// Audio mode during a call
	public static String guessInCallMode() {
		// MODE_IN_COMMUNICATION arrived in API 11; older devices stay in normal mode.
		if (isCompatible(11)) return Integer.toString(AudioManager.MODE_IN_COMMUNICATION);
		return Integer.toString(AudioManager.MODE_NORMAL);
	}

	// The routing API is deprecated: speaker and bluetooth are switched through the mode API
	public static boolean shouldUseRoutingApi() {
		return false;
	}

	public static boolean shouldUseModeApi() {
		return true;
	}
}
