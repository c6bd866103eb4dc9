/*
 * Builds the in-call screen in code from the intent's call id, remote name and number. It then
 * follows that call's state on the shared SipEngine. onCreate registers the screen as a listener
 * and shows the call's current state once, and onDestroy unregisters it. Each update shows the
 * state's name and closes the screen on DISCONNECTED.
 */
package com.quanero.iconnect.ui.incall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import standin.sip.SipEngine;

/**
 * The in-call screen: the remote name and number of the call the SIP service placed, its state,
 * and a button that hangs it up.
 */
public class InCallActivity extends Activity implements SipEngine.CallListener {
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

	private SipEngine mEngine;
	private int mCallID;
	private TextView mStateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEngine = SipEngine.getInstance();
		// A missing extra reads as call id 0.
		mCallID = getIntent().getIntExtra(EXTRA_CALL_ID, 0);

		LinearLayout xLayout = new LinearLayout(this);
		xLayout.setOrientation(LinearLayout.VERTICAL);
		TextView xRemoteView = new TextView(this);
		// A name or number missing from the intent shows as the text "null", because that is how
		// string concatenation renders a null.
		xRemoteView.setText(getIntent().getStringExtra("cRemoteName") + "\n" + getIntent().getStringExtra("cPhone"));
		xLayout.addView(xRemoteView);
		mStateView = new TextView(this);
		xLayout.addView(mStateView);
		Button xHangup = new Button(this);
		xHangup.setText("Hang up");
		xHangup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEngine.hangup(mCallID);
				finish();
			}
		});
		xLayout.addView(xHangup);
		setContentView(xLayout);

		// The listener is registered before the current state is read, so a change between the two
		// steps still reaches the screen. The direct call covers a state the call reached before
		// this screen existed.
		mEngine.addListener(this);
		SipEngine.Call xCall = mEngine.getCall(mCallID);
		if (xCall != null) onCallState(xCall);
	}

	@Override
	protected void onDestroy() {
		mEngine.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onCallState(SipEngine.Call call) {
		// Only the call this screen was opened for changes the view.
		if (call.mCallID != mCallID) return;
		mStateView.setText(call.getState().name());
		if (call.getState() == SipEngine.State.DISCONNECTED) finish();
	}
}
