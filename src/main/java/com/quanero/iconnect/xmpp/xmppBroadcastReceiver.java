/*
 * Reacts to two broadcasts. A connection-closed broadcast shows its "message" extra as a short
 * toast and finishes the receiving context when it is an Activity. A connectivity change that
 * reports no connectivity stops the XMPP service, whose action name comes from the app settings or
 * falls back to a fixed default.
 */
package com.quanero.iconnect.xmpp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.quanero.iconnect.service.xAppMgr;

public class xmppBroadcastReceiver extends BroadcastReceiver {

	public static final String XMPP_CONNECTION_CLOSED = "xmppConnectionClosed";

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();

		if (intentAction.equals(XMPP_CONNECTION_CLOSED)) {
			CharSequence message = intent.getCharSequenceExtra("message");
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		} else if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (noConnectivity) {
				String cXmppServiceAction = xAppMgr.getStringValue("SYS_XMPP_SERVICE");
				if (cXmppServiceAction == null) {
					cXmppServiceAction = "com.quanero.iconnect.xmpp.xmppService";
				}
				// Limiting the intent to this app's own package means only this app's service with
				// that action is stopped.
				context.stopService(new Intent(cXmppServiceAction).setPackage(context.getPackageName()));
			}
		}
	}

}
