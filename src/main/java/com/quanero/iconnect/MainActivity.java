/*
 * Routes the user by the first character of xAppMgr.mAppStatus: 'A' opens registration, 'B'
 * verification, 'L' login and 'N' the main tab screen, each started for a result. Each successful
 * result advances the status, saves it with writePref and runs the routing again after a short
 * delay, so registration leads to verification and then to the tabs. Any non-OK result closes this
 * activity. A status starting with any other character launches nothing.
 */
package com.quanero.iconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;

public class MainActivity extends Activity {
	private static final String THIS_FILE = "MainActivity";
	/**
	 * Delay in ms before the first routing after start-up; NEXT_TIME is the shorter delay used
	 * after each sub-activity returns.
	 */
	private final int WAIT_TIME = 1000;
	private final int NEXT_TIME = 100;
	
	static final int REQ_REGISTER   = 256 ;
	static final int REQ_VERIFIER   = 257 ;
	static final int REQ_LOGIN   	= 512 ;
	static final int REQ_MAIN   	= 513 ;
	String mPhoneNo;
	String mE164Code;
	String mCountryName;
	String mCountryCode;
	String mExitCode;
	String mTrunkCode;
	String mStrURL ;
	
	public static int THEME = R.style.Theme_Sherlock;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		Log.setLogLevel(5);
		Log.d(THIS_FILE,"Init API"+Build.VERSION.SDK_INT);
		
		xAppMgr.init();
		
		// Any status that begins with 'N' (e.g. "N1") is reduced to exactly "N" and saved.
		if(xAppMgr.mAppStatus.charAt(0)=='N') {
			xAppMgr.mAppStatus="N";
			xAppMgr.writePref();
		}
		MenuCheckProc(WAIT_TIME);
	}
	public void MenuCheckProc(int nTimeWait) {
		// The Handler is created on the UI thread, so the Runnable runs there and may start
		// activities.
		new Handler().postDelayed(new Runnable(){
			Intent it ;
			@Override 
			public void run() { 
				switch(xAppMgr.mAppStatus.charAt(0)) {
				case 'A':
					it = new Intent(getApplicationContext(), com.quanero.iconnect.xRegisterActivity.class);
					startActivityForResult(it,REQ_REGISTER);
					break;
				case 'B':
					it = new Intent(getApplicationContext(), com.quanero.iconnect.xVerifierActivity.class);
					startActivityForResult(it,REQ_VERIFIER);
					break;
				case 'L':
					it = new Intent(getApplicationContext(), com.quanero.iconnect.xLoginActivity.class);
					startActivityForResult(it,REQ_LOGIN);
					break;
				case 'N':
					it = new Intent(getApplicationContext(), com.quanero.iconnect.xTabActivity.class);
					startActivityForResult(it,REQ_MAIN);
					break;
				}
			}       
		}, nTimeWait);
	}
		
	/**
	 * handle result of subactivity
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle extras;
			switch (requestCode) {
	
			case REQ_REGISTER:
				// These keys must match those that xRegisterActivity.doFinish puts into its result
				// intent.
				extras = data.getExtras();
				mPhoneNo = extras.getString("PhoneNo");
				mE164Code = extras.getString("E164Code");
				mCountryName = extras.getString("CountryName");
				mCountryCode = extras.getString("CountryCode");
				mExitCode = extras.getString("ExitCode");
				mTrunkCode = extras.getString("TrunkCode");
				xAppMgr.mCountryName = mCountryName;
				xAppMgr.mCountryCode = mCountryCode;
				xAppMgr.mE164Code = mE164Code;
				xAppMgr.mExitCode = mExitCode;
				// The user ID is the phone number converted by toE164Code; status 'B' makes the
				// next routing open verification.
				xAppMgr.mWxUserID = xAppMgr.toE164Code(mPhoneNo) ;
				Log.v(THIS_FILE , "USER="+mPhoneNo +",mE164="+mE164Code+",mExitCode="+mExitCode+",mCountryName="+mCountryName);
				xAppMgr.mAppStatus = "B";
				xAppMgr.writePref();
				break;
			case REQ_VERIFIER:
				extras = data.getExtras();
				Log.v(THIS_FILE , "USER="+mPhoneNo +",mE164="+mE164Code+",mExitCode="+mExitCode+",mCountryName="+mCountryName);
				xAppMgr.mAppStatus="N";
				xAppMgr.writePref();

				break;
			case REQ_LOGIN:
				extras = data.getExtras();
				Log.v(THIS_FILE , "USER="+mPhoneNo +",mE164="+mE164Code+",mExitCode="+mExitCode+",mCountryName="+mCountryName);
				xAppMgr.mAppStatus = "N";
				xAppMgr.writePref();
				break;
			}
			// Also reached for REQ_MAIN, which changes no status, so with status 'N' the tab
			// screen is launched again.
			MenuCheckProc(NEXT_TIME);
		}else {
			finish();
		}
	}
}
