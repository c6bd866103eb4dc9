/*
 * Starts the SIP and XMPP services, each only when xAppMgr reports it enabled, after a
 * connectivity change or a completed boot. This happens only while the stored preferences allow
 * incoming connections and the user has not quit. An account-activation broadcast is first checked
 * for the CONFIGURE_SIP permission, and then its account id is read.
 */
package com.quanero.appcall.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanero.appcall.xmpp.xXmppService;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.utils.PreferencesProviderWrapper;

public class xDeviceStateReceiver extends BroadcastReceiver {

    private static final String THIS_FILE = "xDeviceStateReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {

		PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(context);
		
		String intentAction = intent.getAction();
		
		if( intentAction.equals("android.net.conn.CONNECTIVITY_CHANGE") || 
				intentAction.equals("android.intent.action.BOOT_COMPLETED")) {
			// Both conditions must hold, or the broadcast is ignored; startService on a service
			// that is already running does not create a second instance.
			if( prefWrapper.isValidConnectionForIncoming() && !prefWrapper.getPreferenceBooleanValue("has_been_quit")) {
				Log.d(THIS_FILE, "Try to start service if not already started");
				if(xAppMgr.isSipEnable()) {
					context.startService(new Intent(context, xSipService.class));
				}
				if(xAppMgr.isXmppEnable()) {
					context.startService(new Intent(context, xXmppService.class));
				}
			}
			
		}  else if( intentAction.equals("com.quanero.iconnect.accounts.activate")) {
			// Throws SecurityException unless the sender or this app holds the permission, so the
			// id is never read for a caller without it.
			context.enforceCallingOrSelfPermission("android.permission.CONFIGURE_SIP", null);

			long accountId = intent.getLongExtra("id", -1L);
			
			// The id may arrive as a long or an int extra; -1 marks it absent in both.
			if(accountId == -1L) {
				//Try as an integer 
				accountId = intent.getIntExtra("id", -1);
			}
			if(accountId == -1L) {
				//Invalid account id fetched
				return;
			}
			
		}
		
	}

}
