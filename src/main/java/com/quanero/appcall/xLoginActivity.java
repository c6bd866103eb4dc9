/*
 * Login screen that shows the stored user ID and asks the server to log in when the button is
 * pressed. Each click starts a new background task that fetches the login URL and parses the JSON
 * reply. onPostExecute finishes with RESULT_OK only when ErrCode is 0, which lets the launcher set
 * the status to "N". Other codes or a missing reply show a toast and leave the screen open for
 * another try.
 */
package com.quanero.appcall;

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

public class xLoginActivity extends Activity implements View.OnClickListener
{
	private static final String THIS_FILE = "xLoginActivity";

    TextView   mPhoneNo;
    Button     mBtnAction;
    
    String mE164Code, mCountryName, mCountryCode, mExitCode, mTrunkCode;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        mPhoneNo      = (TextView) findViewById(R.id.reg_phone);
        // Shows the ID that AppCallActivity derived with toE164Code during registration.
        mPhoneNo.setText(xAppMgr.mWxUserID);

        mBtnAction = (Button) findViewById(R.id.btnAction);	
		mBtnAction.setOnClickListener(this);
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    protected void doFinish() {
    	Intent intent = getIntent();        
        setResult(RESULT_OK,intent);        
        
		finish();
    }
    
    /*
	 *  onClick
	 */
    @Override
	public void onClick(View v) 
	{
		// Each click starts its own task, so repeated taps send repeated requests.
		new xHttpTask().execute(this);
		
	}

    /**
     * Static nested class, so it reaches the activity only through mCaller, taken from execute's
     * argument.
     */
    static class xHttpTask extends AsyncTask<xLoginActivity, Integer, JSONObject> 
	{
	    xLoginActivity mCaller = null;
	    @Override
	    protected JSONObject doInBackground(xLoginActivity... params) {
	        JSONObject jObject = null;
	        mCaller = (params.length > 0)?params[0]:null;
	        try {
	        	JsonParser jsonParser = new JsonParser();
				String strURL = xAppMgr.getLoginStrURL();
		        String jsonStr = xAppMgr.httpUrl(strURL);
		        if (jsonStr.length() > 1) {
		        	Log.v(THIS_FILE, jsonStr);
		            jObject = (JSONObject) jsonParser.parseJson(jsonStr);
		        }
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }  	
	        return jObject;
	    }
	
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	
	    }
	
	    @Override
	    protected void onPostExecute(JSONObject data) {
	        // do we have a data?
	        if (mCaller != null && data != null) {
            	// The default of -1 makes a reply without ErrCode count as a failed login.
            	int      nErrCode = -1;

	            try {	            
	            	String   cErrMessage = "";
	            	if (data.has("ErrCode")) {
	            		nErrCode = data.getInt("ErrCode");
	            	}		            	
	            	if (data.has("ErrMessage")) {
	            		cErrMessage = data.getString("ErrMessage");
	            	}
	            	Log.v(THIS_FILE, cErrMessage);
	            	
	            	if (nErrCode == 0) {
		            	// Only ErrCode 0 returns OK; AppCallActivity then writes status "N".
		            	mCaller.doFinish();
	            	}
	            	else {
	            		// For example, ErrCode 3 with ErrMessage "x" shows the login error text
	            		// followed by "x".
	            		xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_login) + cErrMessage);
	            	}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        else if (mCaller != null) {
	        	// A null reply, from a network failure, a body of one character or less, or a
	        	// parse error, shows the login error followed by the network error.
	        	xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_login) + xAppMgr.getStringByID(R.string.err_network));
	        }
	    }	    
	}

}
