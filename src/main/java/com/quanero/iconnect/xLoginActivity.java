/*
 * Login screen that shows the stored user ID. A button click runs an AsyncTask that fetches the
 * login URL from xAppMgr and parses the JSON reply, and the screen finishes with RESULT_OK only
 * when the reply's ErrCode is 0. On any other reply, a missing ErrCode or a failed request, the
 * screen stays open for another try.
 */
package com.quanero.iconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class xLoginActivity extends Activity implements View.OnClickListener {
	private static final String THIS_FILE = "xLoginActivity";
	TextView mPhoneNo;
	Button mBtnAction ;
	String mE164Code;
	String mCountryName;
	String mCountryCode;
	String mExitCode;
	String mTrunkCode;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mPhoneNo = (TextView)findViewById(R.id.reg_phone);
		mPhoneNo.setText(xAppMgr.mWxUserID);
		mBtnAction = (Button)findViewById(R.id.btnAction);
		mBtnAction.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}


	protected void doFinish(){
		Intent intent = getIntent();
		// Returns the launching intent unchanged, and MainActivity then sets status 'N'.
		setResult(RESULT_OK, intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		new xHttpTask().execute(this);
	}
	
	/**
	 * Static, so it holds the activity only through mCaller, which is set from the execute
	 * argument on the background thread and read on the UI thread in onPostExecute.
	 */
	static class xHttpTask extends AsyncTask<xLoginActivity, Integer, JSONObject>   {
		xLoginActivity mCaller = null;
		@Override
		protected JSONObject doInBackground(xLoginActivity... params) {
			JSONObject jObject =null;
			mCaller = params.length>0 ? params[0] : null ;
			try {
				JsonParser jsonParser = new JsonParser();
				String strURL = xAppMgr.getLoginStrURL() ;
				String jsonStr  = xAppMgr.downloadUrl(strURL) ;
				// Replies of length 0 or 1 count as empty and leave jObject null; any exception in
				// fetching, parsing or the JSONObject cast is caught and also yields null.
				if(jsonStr.length()>1) {
					Log.v(THIS_FILE, jsonStr) ;
					jObject = (JSONObject) jsonParser.parseJson(jsonStr) ;
					
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}

			return jObject;
		}
		@Override
    	protected void onProgressUpdate(Integer... progress) {
    	}
		@Override
		protected void onPostExecute(JSONObject data) {
			// -1 stands for a missing ErrCode, so a reply without that key never finishes the
			// activity.
			int nErrCode = -1 ;
			if(mCaller != null && data != null) {
				try {
					String cErrMessage="" ;
					if(data.has("ErrCode")) {
						nErrCode = data.getInt("ErrCode");
					}
					if(data.has("ErrMessage")) {
						cErrMessage = data.getString("ErrMessage");
					}
					Log.v(THIS_FILE,cErrMessage) ;
					
					if(nErrCode == 0 ) {
						mCaller.doFinish() ;
					}

				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
    	}
		
	}
}
