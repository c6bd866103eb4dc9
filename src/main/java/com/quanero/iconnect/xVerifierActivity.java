/*
 * Verification screen that shows the stored user ID and a field for the code received. A click
 * saves the code into xAppMgr, then a background task requests the verify URL and parses the JSON
 * reply. Only an ErrCode of 0 finishes the screen with RESULT_OK, after which MainActivity sets
 * status 'N'.
 */
package com.quanero.iconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class xVerifierActivity extends Activity implements View.OnClickListener {
	private static final String THIS_FILE = "xVerifierActivity";

	TextView mPhoneNo;
	EditText mVerifyCode;
	
	
	Button mBtnAction ;
	String mE164Code;
	String mCountryName;
	String mCountryCode;
	String mExitCode;
	String mTrunkCode;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verifier);
		mPhoneNo = (TextView)findViewById(R.id.reg_phone);
		mPhoneNo.setText(xAppMgr.mWxUserID);
		mVerifyCode = (EditText)findViewById(R.id.verify_code);
		mBtnAction = (Button)findViewById(R.id.btnAction);
		mBtnAction.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}


	protected void doFinish(){
		Intent intent = getIntent();
		// The code goes back as the VerifyCode extra, but MainActivity's verifier branch uses none
		// of the extras.
		intent.putExtra("VerifyCode", mVerifyCode.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		mVerifyCode.getText();
		// Stored and saved before the request task is started.
		xAppMgr.mVerifyCode = mVerifyCode.getText().toString();
		xAppMgr.writePref();
		new xHttpTask().execute(this);
	}
	
	class xHttpTask extends AsyncTask<xVerifierActivity, Integer, JSONObject>   {
		xVerifierActivity mCaller = null;
		@Override
		protected JSONObject doInBackground(xVerifierActivity... params) {
			JSONObject jObject =null;
			mCaller = params.length>0 ? params[0] : null ;
			try {

				
				JsonParser jsonParser = new JsonParser();
				String strURL = xAppMgr.getVerifyStrURL() ;
				String jsonStr  = xAppMgr.httpUrl(strURL) ;
				// Replies of one character or less are skipped; exceptions from the request, the
				// parse or the cast leave jObject null, so onPostExecute does nothing.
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
			// A missing ErrCode stays -1, so only an explicit 0 calls doFinish; for any other code
			// the message is only logged.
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
