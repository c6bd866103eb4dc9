/*
 * Entry activity that routes the user through screens chosen by the first letter of the shared
 * status in xAppMgr.mAppStatus. On create it reloads saved preferences. If the status is 'N' it
 * first runs a background server check before routing; otherwise it routes after a one-second
 * delay. MenuCheckProc re-reads the status after a delay and starts the matching screen for a
 * result. onActivityResult stores what that screen returned, advances and persists the status,
 * then calls MenuCheckProc again, so each finished screen loops back to routing until a screen
 * returns a non-OK result, which closes this activity.
 */
package com.quanero.appcall;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class AppCallActivity extends SherlockActivity 
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to decide how
	 * the returned data changes the status.
	 */
	static final int REQ_REGISTER = 0x0100;
	static final int REQ_VERIFIER = 0x0101;
	static final int REQ_CHECK    = 0x0199;
	static final int REQ_LOGIN    = 0x0200;
	static final int REQ_MAIN     = 0x0201;
	
	private static final String THIS_FILE = "MainActivity";
    public static int THEME = R.style.Theme_Sherlock;
    
    /**
     * Registration details copied from the register screen's result extras; all but mTrunkCode are
     * also forwarded to xAppMgr.
     */
    private String mPhoneNo, mE164Code, mCountryName, mCountryCode, mExitCode, mTrunkCode;
    
    /**
     * Delays in milliseconds for MenuCheckProc: the longer one for the first route at launch, the
     * shorter one after each returned screen or server check.
     */
    private final int WAIT_TIME = 1000;
    private final int NEXT_TIME = 100;
    
    private String mStrURL;
    /**
     * Keeps xAppMgr.startMain from being called twice by this instance: it is set before the
     * server check when launched in state 'N', or the first time MenuCheckProc routes to the tabs.
     */
    private boolean mIsActivate = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        
        // Reloads persisted preferences so mAppStatus matches the last writePref; charAt(0)
        // requires a non-empty status.
        xAppMgr.readPref();
        if (xAppMgr.mAppStatus.charAt(0) == 'N') {
        	mIsActivate = true;
    		// An already-activated user is checked with the server first; onPostExecute may reset
    		// the status to "A" and then calls MenuCheckProc, so routing waits for the reply.
    		new xHttpTask().execute(this);        	
        	
        }
        else  {
        	// Any other status routes after WAIT_TIME, 1000 ms.
        	MenuCheckProc(WAIT_TIME);
        }
    }
    

    @Override
    public void onPause() {
        super.onPause();
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
    	
        // Hands the current activity to xAppMgr on every resume.
        xAppMgr.setActivity(this);        
    }
    
    /*
	 * Menu Proc
	 */
	public void MenuCheckProc(int nTimeWait) {
		// The Runnable runs on a Handler bound to the calling thread after nTimeWait ms. It reads
		// the status again inside run, so a value written just before the call is seen. Example:
		// after the register screen returns OK, the status is written as "B", and 100 ms later
		// this opens the verifier screen.
		new Handler().postDelayed(new Runnable() {
			public void run() {
		        xAppMgr.readPref();
		        
		        // A status letter other than A, B, C, L or N starts no screen, leaving this
		        // activity showing.
		        switch(xAppMgr.mAppStatus.charAt(0)) {
		        	case 'A':	//A:Init
		        		Intent it = new Intent(getApplicationContext(), xRegisterActivity.class);
		        		startActivityForResult(it, REQ_REGISTER);
		        		break;
		        	case 'B':	//B:Register
		        		it = new Intent(getApplicationContext(), xVerifierActivity.class);
		        		startActivityForResult(it, REQ_VERIFIER);
		        		
		        		break;
		        	// B and C lead to the same verifier screen and request code.
		        	case 'C':	//C:Verifiy
		        		it = new Intent(getApplicationContext(), xVerifierActivity.class);
		        		startActivityForResult(it, REQ_VERIFIER);
		        		
		        		break;		        		
		        	case 'L':	//L.Login
		        		it = new Intent(getApplicationContext(), xLoginActivity.class);
		        		startActivityForResult(it, REQ_LOGIN);
		        		
		        		break;
		        	case 'N':	//N.Normal		        		
			        	// In the onCreate 'N' path the flag is already true, so only the tab
			        	// screen opens and startMain is not repeated.
			        	if (mIsActivate == false) {
			        		mIsActivate = true;
			                Log.d(THIS_FILE, "startMain");
			                xAppMgr.startMain();
			        	}
			        	
		        		// The tab screen is also started for a result: an OK result routes again,
		        		// and any other result finishes this activity.
		        		it = new Intent(getApplicationContext(), xTabActivity.class);
		        		startActivityForResult(it, REQ_MAIN);
		        		break;		

		        }
		        
			}
		}, nTimeWait);
	}    
    
	/*
	 * onActivityResult
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Only RESULT_OK continues; cancelling or backing out of any child screen closes the
		// launcher and ends the flow.
		if (resultCode == RESULT_OK) {
			
			switch(requestCode) {
				case REQ_REGISTER:
	    			// Copies the registration extras into fields and into xAppMgr's shared state;
	    			// the user ID is derived from the phone number by xAppMgr.toE164Code.
	    			Bundle extras = data.getExtras();
	    			mPhoneNo      = extras.getString("PhoneNo");
	    			mE164Code     = extras.getString("E164Code");
	    			mCountryName  = extras.getString("CountryName");
	    			mCountryCode  = extras.getString("CountryCode");
	    			mExitCode     = extras.getString("ExitCode");
	    			mTrunkCode    = extras.getString("TrunkCode");
	    			
	        		xAppMgr.mCountryName = mCountryName;
	        		xAppMgr.mCountryCode = mCountryCode;
	    			xAppMgr.mE164Code    = mE164Code;
	    			xAppMgr.mExitCode    = mExitCode;
	    			xAppMgr.mWxUserID    = xAppMgr.toE164Code(mPhoneNo);
	        		
	    			Log.v(THIS_FILE,"USER="+mPhoneNo+",mE164="+mE164Code+",mExitCode="+mExitCode+",mCountryName="+mCountryName);
	    			
	        		// Writing and persisting "B" is what makes the next MenuCheckProc open the
	        		// verifier screen.
	        		xAppMgr.mAppStatus = "B";
	        		xAppMgr.writePref();
	    			break;
	    			
				// A verifier result sets no status here; the next route depends on what the
				// verifier screen itself persisted, which MenuCheckProc re-reads.
				case REQ_VERIFIER:
					extras = data.getExtras();
				
					break;
				case REQ_CHECK:
					extras = data.getExtras();
	        		// Reloads preferences so values written by the check screen are picked up.
	        		xAppMgr.readPref();
					
					break;					
				case REQ_LOGIN:
					extras = data.getExtras();

					// A successful login moves the status to "N", so the next route starts the
					// main service and the tab screen.
					xAppMgr.mAppStatus = "N";
	        		xAppMgr.writePref();
					break;
					
					
			}
			// Every OK result, including request codes not listed above, loops back to routing
			// after NEXT_TIME, 100 ms.
			MenuCheckProc(NEXT_TIME);
		} else {
			finish();			
		}
    	
    }
    
    /*
     * Http Task.
     */
    class xHttpTask extends AsyncTask<AppCallActivity, Integer, JSONObject> 
	{
	    /**
	     * The activity passed to execute, captured on the worker thread and read in onPostExecute;
	     * null if execute got no argument.
	     */
	    AppCallActivity mCaller = null;
	    @Override
	    protected JSONObject doInBackground(AppCallActivity... params) {
	        JSONObject jObject = null;
	        mCaller = (params.length > 0)?params[0]:null;
	        try {
	            final int TIMEOUT = 5000;

	        	JsonParser jsonParser = new JsonParser();
		        // Fetches the check URL with a 5000 ms timeout. A body of one character or less,
		        // or any exception while fetching, parsing or casting, yields null.
		        String jsonStr = xAppMgr.httpUrl(xAppMgr.getCheckStrURL(), TIMEOUT, 2);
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
	            	// ErrCode starts at -1, so a reply without one counts as neither success nor
	            	// denial and leaves the status unchanged.
	            	int    nErrCode = -1;
	            	String cUserStat = "U";
	            	String cUserData;
	            	String cUserHost;
	            	
	            	boolean isSysDeny = false;
	            	if (data.has("ErrCode")) {
	            		nErrCode = data.getInt("ErrCode");
	            	}		            	
	            	if (data.has("ErrMessage")) {
	            		data.getString("ErrMessage");
	            	}
	            	
	            	if (nErrCode == 0) {
	            		
		            	if (data.has("Data")) {
			            	JSONObject retData = data.getJSONObject("Data");		            	
		            		if (retData != null && retData.has("STAT")) {
		            			cUserStat = retData.getString("STAT");            		
		            			// Any STAT whose first letter is not 'N' marks the account as
		            			// denied. For example "X" sets isSysDeny, while a value starting
		            			// with 'N' leaves it false.
		            			if (cUserStat != null && cUserStat.charAt(0) != 'N') {
		            				isSysDeny = true;	
		            			}
		            		}
		            		
		            		// Host
			            	if (retData != null && retData.has("HOST")) {
			            		cUserHost = retData.getString("HOST");
			            		if (cUserHost != null) {
			            			// Server-supplied hosts overwrite the defaults that AppCallApp
			            			// seeds at startup.
			            			xAppMgr.setStringValue("APP_HOST", cUserHost);
			            		}			            	
			            	}
			            	
			            	if (retData.has("RX_NUMBER")) {
			            		cUserData = retData.getString("RX_NUMBER");
				            	xAppMgr.setStringValue("SYS_RX_NUMBER", cUserData);
			            	}

			            	if (retData.has("CHARGE_TYPE")) {
			            		cUserData = retData.getString("CHARGE_TYPE");
				            	xAppMgr.setStringValue("SYS_CHARGE_TYPE", cUserData);
			            	}

			            	// CallHost
			            	if (retData != null && retData.has("CALL_HOST")) {
			            		cUserHost = retData.getString("CALL_HOST");
			            		if (cUserHost != null) {
			            			xAppMgr.setStringValue("APP_CALL_HOST", cUserHost);
			            		}			            	
			            	}			            	
		            	}
	            	}
	            	else if (nErrCode == 60) {
	            		// Error code 60 counts as a denial even without a Data object.
	            		isSysDeny = true;
	            	}

	            	// A denial resets the status to "A", persists it and shows the check error, so
	            	// the following MenuCheckProc sends the user back to registration.
	            	if (isSysDeny) {
	                    xAppMgr.mAppStatus = "A";
	            		xAppMgr.writePref();
	            		xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_check));            		
	            	}
	            	
	            } catch (Exception e) {
	                e.printStackTrace();
	            }	            
	        }
	        // Routing runs after any outcome; a failed or empty check keeps the current status.
	        MenuCheckProc(NEXT_TIME);
	    }	    
	}
}
