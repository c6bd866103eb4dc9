package com.quanero.iconnect.api;

import android.os.Bundle;

/**
 * The binder of the SIP service: its account and the calls it places.
 */
interface ISipService {
	void reAddAllAccounts();

	void makeCallWithOptions(String callee, int accountId, in Bundle options);

	void askThreadedRestart();
}
