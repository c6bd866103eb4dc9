/*
 * Serves the ISipService binder on top of the single shared SipEngine and keeps no state of its
 * own. reAddAllAccounts hands the app's SIP account to the engine. makeCallWithOptions places a
 * call and opens xInCallActivity for its call id. askThreadedRestart restarts the engine on its
 * own thread.
 */
package com.quanero.appcall.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanero.appcall.xInCallActivity;
import com.quanero.iconnect.api.ISipService;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.ui.incall.InCallActivity;
import com.quanero.iconnect.utils.Log;

import standin.sip.SipEngine;

/**
 * The SIP service: it hands the app's SIP account to the engine, places the calls it is asked for
 * and opens the in-call screen on each.
 */
public class xSipService extends Service {
	private static final String THIS_FILE = "xSipService";

	private final SipEngine mEngine = SipEngine.getInstance();

	private final ISipService.Stub mBinder = new ISipService.Stub() {
		@Override
		public void reAddAllAccounts() throws RemoteException {
			mEngine.setAccount(xAppMgr.getSipAccount());
		}

		@Override
		public void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException {
			SipEngine.Call xCall = mEngine.makeCall(callee, accountId);
			// A null call means the engine has no account with this id, so the caller gets a
			// RemoteException and no screen opens.
			if (xCall == null) throw new RemoteException("No SIP account " + accountId);
			Log.d(THIS_FILE, "makeCall:" + callee + ":" + xCall.mCallID);

			Intent it = new Intent(xSipService.this, xInCallActivity.class);
			if (options != null) it.putExtras(options);
			// This is set after the caller's options are copied, so a call id inside those options
			// is overwritten by the id of the call just placed.
			it.putExtra(InCallActivity.EXTRA_CALL_ID, xCall.mCallID);
			// Android requires this flag when an activity is started from a Service context, which
			// has no task of its own.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}

		@Override
		public void askThreadedRestart() throws RemoteException {
			// The binder call returns at once and does not wait for the restart to finish.
			new Thread("SipRestart") {
				public void run() {
					mEngine.restart();
				}
			}.start();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
