/*
 * Screen that runs one server status check when created and then returns RESULT_OK to its caller.
 * A background task fetches the check URL and parses the reply as JSON. On the UI thread, the
 * reply decides whether the account is denied. A denial shows a toast with the server's message
 * and resets and persists the shared status as "A". A missing reply finishes the screen without
 * changing the status.
 */
package com.quanero.appcall;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;

import org.json.JSONObject;

public class xCheckActivity extends Activity 
{
	private static final String THIS_FILE = "xCheckActivity";

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        
        new xHttpTask().execute(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    /**
     * Returns the launching intent as the result data; the caller's onActivityResult needs
     * RESULT_OK to continue its flow.
     */
    protected void doFinish() {
    	Intent intent = getIntent();        
        setResult(RESULT_OK,intent);        
		finish();
    }

    /*
     * Http Task.
     */
    class xHttpTask extends AsyncTask<xCheckActivity, Integer, JSONObject> 
	{
	    xCheckActivity mCaller = null;
	    @Override
	    protected JSONObject doInBackground(xCheckActivity... params) {
	        JSONObject jObject = null;
	        mCaller = (params.length > 0)?params[0]:null;
	        try {
	        	JsonParser jsonParser = new JsonParser();
				String strURL = xAppMgr.getCheckStrURL();
		        // Uses the one-argument httpUrl, with no explicit timeout.
		        String jsonStr = xAppMgr.httpUrl(strURL);
		        // A reply of length 0 or 1 leaves jObject null.
		        if (jsonStr.length() > 1) {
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
	            try {
	            	String cErrMessage = "";	            	
	            	// The default of -1 is neither 0 nor 60, so a reply without ErrCode is not a
	            	// denial and the screen just finishes.
	            	int    nErrCode = -1;
	            	String cUserStat = "U";
	            	boolean isSysDeny = false;
	            	if (data.has("ErrCode")) {
	            		nErrCode = data.getInt("ErrCode");
	            	}		            	
	            	if (data.has("ErrMessage")) {
	            		cErrMessage = data.getString("ErrMessage");
	            	}
	            	
	            	if (nErrCode == 0) {
		            	if (data.has("Data")) {
			            	JSONObject retData = data.getJSONObject("Data");		            	
		            		if (retData != null && retData.has("STAT")) {
		            			cUserStat = retData.getString("STAT");            		
		            			// A first STAT letter other than 'N' means denied.
		            			if (cUserStat != null && cUserStat.charAt(0) != 'N') {
		            				isSysDeny = true;	
		            			}
		            		}
		            	}
	            	}
	            	else if (nErrCode == 60) {
	            		isSysDeny = true;
	            	}

	            	if (isSysDeny) {
	            		// The server's ErrMessage is appended to the check error text; it is empty
	            		// when the reply had none.
	            		xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_check) + cErrMessage);
	                    xAppMgr.mAppStatus = "A";
	            		xAppMgr.writePref();
	            	}
	            	// If a JSON read above throws, this is skipped and the screen stays open.
	            	mCaller.doFinish();
	            	
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        else if (mCaller != null) {
	        	// No reply: finish with OK and leave the status untouched.
	        	mCaller.doFinish();
	        }
	    }	    
	}
}
