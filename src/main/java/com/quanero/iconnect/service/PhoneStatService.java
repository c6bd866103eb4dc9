/*
 * Runs as a started, unbindable service that listens for call-state changes and advances a
 * callback-tracking status held in static xAppMgr fields. Starting registers one
 * PhoneStateListener, and destroying the service removes it. The status letter moves from 'A' to
 * 'B' when a matching call rings within 60 seconds of mLastCallBackTime, then to 'C' when that
 * call goes off hook. When the line goes idle, the status returns to 'N', the end time is stamped,
 * and from 'B' or 'C' a call record is saved.
 */
package com.quanero.iconnect.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quanero.iconnect.utils.Log;

public class PhoneStatService extends Service {
	
	public static final String THIS_FILE = "PhoneStatService";

	private Context mContext;
	private SharedPreferences sharedPrefs;
	
	private TelephonyManager telephonyManager;
	private ServicePhoneStateReceiver phoneConnectivityReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(THIS_FILE, "Create Service");
		// Fetched here because registerBroadcasts, called from onStart, needs it, and onCreate
		// runs first.
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		registerBroadcasts();
		mContext = xAppMgr.getContext();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterBroadcasts();
	}
	
	private void registerBroadcasts() {
		// The null check keeps repeated onStart calls from registering a second listener.
		if (phoneConnectivityReceiver == null) {
			phoneConnectivityReceiver = new ServicePhoneStateReceiver();
			telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	private void unregisterBroadcasts() {
		if (phoneConnectivityReceiver != null) {
			// LISTEN_NONE stops callbacks, and clearing the field lets a later start register a
			// fresh listener.
			telephonyManager.listen(phoneConnectivityReceiver, PhoneStateListener.LISTEN_NONE);
			phoneConnectivityReceiver = null;
		}
	}
	
	private class ServicePhoneStateReceiver extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d(THIS_FILE, incomingNumber + ":idle");
				// Only an idle after 'A', 'B' or 'C' does work. In each case a non-empty
				// mLastCallBackNumber is cleared and mCallTimeOff is stamped, and 'B' and 'C' also
				// pass mLastCallBackDial to saveCDR.
				switch(xAppMgr.mLastCallStatus.charAt(0)){
				case 'A':
					if(xAppMgr.mLastCallBackNumber!=null)
						if(xAppMgr.mLastCallBackNumber.length()>0 ){
							xAppMgr.mCallTimeOff = System.currentTimeMillis();
							xAppMgr.mLastCallBackNumber = null;
						}
					
					xAppMgr.mLastCallStatus = "N";
					break;
				case 'B':
					if(xAppMgr.mLastCallBackNumber!=null)
						if(xAppMgr.mLastCallBackNumber.length()>0 ){
							xAppMgr.mCallTimeOff = System.currentTimeMillis();
							xAppMgr.saveCDR(xAppMgr.mLastCallBackDial);
							xAppMgr.mLastCallBackNumber = null;
						}
					
					xAppMgr.mLastCallStatus = "N";
					break;
				case 'C':
					if(xAppMgr.mLastCallBackNumber!=null)
						if(xAppMgr.mLastCallBackNumber.length()>0 ){
							xAppMgr.mCallTimeOff = System.currentTimeMillis();
							xAppMgr.saveCDR(xAppMgr.mLastCallBackDial);
							xAppMgr.mLastCallBackNumber = null;
						}
					
					xAppMgr.mLastCallStatus = "N";

					break;
				case 'N':
					break;
				}
				
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d(THIS_FILE, incomingNumber + ":ringing");

				// Rings are only examined when mAppStatus starts with 'N' and mLastCallStatus is
				// 'A'.
				if (xAppMgr.mAppStatus.charAt(0) == 'N') {
					switch(xAppMgr.mLastCallStatus.charAt(0)){
					case 'A':
					try{					
						long nTimeNow  = System.currentTimeMillis();
						// Converts milliseconds to whole seconds: a ring 45,000 ms after
						// mLastCallBackTime gives 45, which is inside the 60-second window.
						long nDiffTime = ( nTimeNow - xAppMgr.mLastCallBackTime ) / 1000l;
						String cCallerID = xAppMgr.toE164Code(incomingNumber);
						String cSysCallbackNumber = xAppMgr.getStringValue("SYS_SYSTEM_CALLBACK_NUMMBER");
						
						if(nDiffTime<60){
							if(cCallerID!=null)
								if( xAppMgr.mLastCallBackNumber != null){
									// && binds tighter than ||, so this matches either a non-empty
									// system callback number or, on its own, mWxUserID.
									if(cSysCallbackNumber!=null && cSysCallbackNumber.length()>0
											&& cCallerID.equalsIgnoreCase(cSysCallbackNumber)
											|| cCallerID.equalsIgnoreCase(xAppMgr.mWxUserID))
									{
										xAppMgr.mCallTimeIn  = nTimeNow;
										xAppMgr.mCallTimeOn  = nTimeNow;
										xAppMgr.mCallTimeOff = nTimeNow;
										xAppMgr.mLastCallStatus = "B";
										// Leaves the status switch, skipping the fallback below
										// that would set the status back to 'A'.
										break;						
									}
								}
							
							xAppMgr.mCallTimeIn  = nTimeNow;
							xAppMgr.mCallTimeOn  = nTimeNow;
							xAppMgr.mCallTimeOff = nTimeNow;
							xAppMgr.mLastCallStatus = "A";
						}
						else{
							xAppMgr.mCallTimeIn  = nTimeNow;
							xAppMgr.mCallTimeOn  = nTimeNow;
							xAppMgr.mCallTimeOff = nTimeNow;
							xAppMgr.mLastCallStatus = "A";
						}

					}catch(Exception e){
						e.printStackTrace();
					}
					break;
					case 'B':
						break;
					case 'C':
						break;
					case 'N':
						break;
					}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(THIS_FILE, incomingNumber + ":offhook");
				
				// Off hook only matters after a matched callback ring; it records the answer time
				// and moves the status to 'C'.
				if(xAppMgr.mLastCallStatus.charAt(0) == 'B'){
					xAppMgr.mCallTimeOff = xAppMgr.mCallTimeOn = System.currentTimeMillis();
					xAppMgr.mLastCallStatus = "C";
				}
				break;
			}
		}
	}
}
