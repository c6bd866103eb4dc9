/*
 * Handles C2DM broadcasts. A registration result either logs a failure or an unregistration, or
 * stores the new device token and, when the service is enabled, calls the check URL. A received
 * message of type chat becomes a chat notification, showing the contact name when one is found.
 */
package com.quanero.iconnect.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanero.iconnect.utils.Log;

public class PushReceiver extends BroadcastReceiver {
	
	private static final String THIS_FILE = "PushReceiver";
	
    private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		 mContext = xAppMgr.getContext();
		
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(mContext, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(mContext, intent);
		}
	}
	
	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		// The error extra is checked first, so a failure is logged even if a registration id is
		// also present.
		if (intent.getStringExtra("error") != null) {
			// Registration failed
			
			String error = intent.getStringExtra("error");
			Log.d(THIS_FILE, "registration failed:" + error);
			
		} else if (intent.getStringExtra("unregistered") != null) {
			// Unregistration done
			
            Log.d(THIS_FILE, "unregistered");

		} else if (registration != null) {

			// Store the new device token and notify the server if the service is enabled
			
			Log.d(THIS_FILE, registration);
			xAppMgr.setStringValue("APP_DEVICE_TOKEN", registration);
			if(xAppMgr.isServiceEnable()){
				String strURL = xAppMgr.getCheckStrURL();
				xAppMgr.httpUrlEx(strURL);
			}
		}
	}
	
	private void handleMessage(Context context, Intent intent) {
		String chatCallerID = intent.getStringExtra("CallerID");
		String chatType = intent.getStringExtra("Type");
		String chatMessage = intent.getStringExtra("Message");

		String chatName = chatCallerID;
		// Numeric caller IDs get a leading plus, so 4412345 is looked up as +4412345; a null ID
		// passes through unchanged.
		if (chatCallerID != null && Character.isDigit(chatCallerID.charAt(0))) {
			chatName = "+" + chatCallerID;
		}
		String cPhone = chatName;
		chatName = xAppMgr.getContactName(chatName);
		// Falls back to the phone string when no contact name is found.
		if (chatName == null) chatName = cPhone;
		
		if ((chatType != null ) && (chatType.equals("chat")))
			xAppMgr.notifyChatMessage(chatCallerID, chatName, 1, chatMessage);
	}
}
