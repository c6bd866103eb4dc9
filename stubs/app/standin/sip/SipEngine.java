/*
 * Stand-in for the SIP signalling and media engine under xSipService, which is not rebuilt. It keeps
 * the account that the service hands it and the calls that the service asks it to place, and
 * reports their state (CALLING, then CONFIRMED, then DISCONNECTED when hung up) to its listeners on
 * the main thread. It sends no SIP message, carries no media and places no real call.
 */
package standin.sip;

import android.os.Handler;
import android.os.Looper;

import com.quanero.iconnect.api.SipProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SipEngine {
	public enum State { CALLING, CONFIRMED, DISCONNECTED }

	public interface CallListener {
		void onCallState(Call call);
	}

	public static class Call {
		public final int mCallID;				// Call ID
		public final String mCallee;			// number dialled
		private volatile State mState = State.CALLING;

		Call(int nCallID, String cCallee) {
			mCallID = nCallID;
			mCallee = cCallee;
		}

		public State getState() {
			return mState;
		}
	}

	private static SipEngine mInstance = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<Integer, Call> mCallTbl = new HashMap<Integer, Call>();
	private final List<CallListener> mListeners = new ArrayList<CallListener>();
	private SipProfile mAccount = null;
	private int mLastCallID = 0;

	public static synchronized SipEngine getInstance() {
		if (mInstance == null) mInstance = new SipEngine();
		return mInstance;
	}

	// The account calls go out on; one that lacks a user, password or host can't register and is dropped
	public synchronized void setAccount(SipProfile account) {
		boolean isValid = (account != null) && (account.mUserName != null) && (account.mUserName.length() > 0)
				&& (account.mPassword != null) && (account.mPassword.length() > 0) && (account.mHost != null) && (account.mHost.length() > 0);
		mAccount = isValid ? account : null;
	}

	// Places a call on the account with this id; null when there is no such account
	public synchronized Call makeCall(String cCallee, int nAccountID) {
		if ((mAccount == null) || (mAccount.mID != nAccountID) || (cCallee == null) || (cCallee.length() == 0)) return null;
		final Call xCall = new Call(++mLastCallID, cCallee);
		mCallTbl.put(xCall.mCallID, xCall);
		notifyState(xCall);
		// the stand-in's far end answers at once
		mHandler.post(new Runnable() {
			public void run() {
				setState(xCall, State.CONFIRMED);
			}
		});
		return xCall;
	}

	public synchronized Call getCall(int nCallID) {
		return mCallTbl.get(nCallID);
	}

	public void hangup(int nCallID) {
		Call xCall = getCall(nCallID);
		if (xCall != null) setState(xCall, State.DISCONNECTED);
	}

	// Ends every call; the account stays
	public void restart() {
		List<Call> xCalls;
		synchronized (this) {
			xCalls = new ArrayList<Call>(mCallTbl.values());
		}
		for (Call xCall : xCalls) hangup(xCall.mCallID);
	}

	public synchronized void addListener(CallListener listener) {
		if (!mListeners.contains(listener)) mListeners.add(listener);
	}

	public synchronized void removeListener(CallListener listener) {
		mListeners.remove(listener);
	}

	// A call only moves forward: CALLING, CONFIRMED, DISCONNECTED
	private void setState(Call xCall, State eTo) {
		synchronized (this) {
			if (xCall.mState.ordinal() >= eTo.ordinal()) return;
			xCall.mState = eTo;
		}
		notifyState(xCall);
	}

	private void notifyState(final Call xCall) {
		mHandler.post(new Runnable() {
			public void run() {
				List<CallListener> xListeners;
				synchronized (SipEngine.this) {
					xListeners = new ArrayList<CallListener>(mListeners);
				}
				for (CallListener xListener : xListeners) xListener.onCallState(xCall);
			}
		});
	}
}
