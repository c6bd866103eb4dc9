/*
 * Takes the SMS verification code that completes registration. The code is either typed in or
 * filled by a broadcast receiver that is active only between onResume and onPause; both paths
 * store it in xAppMgr and start an xHttpTask for the verify URL. On ErrCode 0 the task saves any
 * HOST returned, derives the account password, sets app status "N" and closes the screen. The back
 * button sets status "A" to return to registration, and the not-yet button opens xSendCodeActivity
 * to request a new code.
 */
package com.quanero.appcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

//==================================================================================
//== 註冊成功後,輸入認證碼
//==   如果沒接到要求重送
//==================================================================================
public class xVerifierActivity extends SherlockActivity implements View.OnClickListener {
	private static final String THIS_FILE="xVerifierActivity";
	/**
	 * Holds the code the user types; the receiver also writes a broadcast code into it.
	 */
	EditText mVerifyCode ;
	Button   mBtnAction,mBtnBack,mBtnNotYet;
	TextView mPhoneNo;
	BroadcastReceiver mReceiver=null;
	//
	String mE164Code,mCountryName,mExitCode,mTrunkCode,mCountryCode;
	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifier);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        //--------------------------------------
        mPhoneNo   = (TextView)         findViewById(R.id.reg_phone);
        // Shows the user ID saved by the register screen; mPhoneNo is used without a null check,
        // so the layout must contain reg_phone.
        mPhoneNo.setText(xAppMgr.mWxUserID);
        //-----------------------------
        mVerifyCode= (EditText)         findViewById(R.id.verify_code);
        mBtnAction = (Button)        findViewById(R.id.btnAction);
        if(mBtnAction!=null)
         {
           mBtnAction.setOnClickListener(this);
         }
        mBtnBack = (Button)        findViewById(R.id.btnBack);
        if(mBtnBack!=null)
        {
          mBtnBack.setOnClickListener(this);
        }
        mBtnNotYet = (Button)        findViewById(R.id.btnNotYet);
        if(mBtnNotYet!=null)
         {           
        	// ORs the underline flag into the existing paint flags so the button looks like a link
        	// without losing its other flags.
        	mBtnNotYet.setPaintFlags(mBtnNotYet.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	        mBtnNotYet.setOnClickListener(this);	
         }
        //--------------------------------------
    }
	//========================================
	@Override
	protected void onDestroy() 
	{
	  super.onDestroy();
	}
	//----------------------------------------
	protected void doFinish()
	{
        Intent intent = getIntent();
        //-----------------------------------------------
        setResult(RESULT_OK, intent);
    	finish();
        //-----------------------------------------------
	}
	//------------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
		//---------------------------------
    	IntentFilter intentFilter = new IntentFilter(xAppMgr.getStringValue("APP_VERIFY_MESSAGE"));
    	mReceiver = new BroadcastReceiver()
    	{
            @Override
            public void onReceive(Context context, Intent intent) 
            {            	                       	
            	 String cVerifyCode = intent.getStringExtra("VerifyCode");
              	 // Only a VerifyCode extra of exactly six characters is accepted. It is shown,
              	 // saved to preferences and submitted at once, just as if the action button had
              	 // been pressed.
              	 if(cVerifyCode!=null && cVerifyCode.length()==6)
              	 {
              	   xVerifierActivity.this.mVerifyCode.getText().toString();
              	   xVerifierActivity.this.mVerifyCode.setText(cVerifyCode);
              	   xAppMgr.mVerifyCode = cVerifyCode;
               	   xAppMgr.writePref();                 	                	 
               	    //---- 需要提示訊息
               	   String cVerifyStr=xAppMgr.getStringByID(R.string.verify_auto);
          	       if(cVerifyStr!=null) xAppMgr.toastMessage(cVerifyStr);        
               	   //----- 啟動Http位元
                   new xHttpTask().execute(xVerifierActivity.this);
          		 } 
            }
	    };
    	registerReceiver(mReceiver, intentFilter);
	}
	//-----------------------------------------------------
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Removes the receiver registered in onResume, so broadcasts are handled only while the
		// screen is in the foreground.
		unregisterReceiver(mReceiver);
	}
	//-------------------------------////////////////////////////////////////////////////////////
	@Override
	public void onClick(View view)
	{
	    int tagID = view.getId();
	    
	    switch(tagID)
	    {
	    
		   case R.id.btnAction:
			   //--------------------	    		   
			   xAppMgr.mVerifyCode = mVerifyCode.getText().toString();
        	   xAppMgr.writePref();
				new xHttpTask().execute(this);
        		break;
		   case R.id.btnBack:
			   // Status "A" sends the flow back to registration; it is saved before the screen
			   // closes with RESULT_OK.
			   xAppMgr.mAppStatus ="A";                                 //退回註冊
			   xAppMgr.writePref();
			   doFinish();
			   break;
		   case R.id.btnNotYet:
               // Opens the resend screen on top; this screen stays open underneath and picks up
               // the new code when it resumes.
               Intent it = new Intent(getApplicationContext(),xSendCodeActivity.class);
               startActivity(it);
			   break;
		   default:
			   break;
	    }
	}
	//=============================================================================
	//== OnExecute Action
	//=============================================================================
	class xHttpTask extends AsyncTask<xVerifierActivity, Integer, JSONObject> {
		xVerifierActivity mCaller = null;
		@Override
		protected JSONObject doInBackground( xVerifierActivity... params )
		{
			JSONObject jObject=null;
			//------------------------------------
			mCaller= params.length>0?params[0]:null;
			//------------------------------------
			try
			{
   			    JsonParser jsonParser = new JsonParser();
		        //----------------------------- FOR HTTP
   			    String strURL  = xAppMgr.getVerifyStrURL();
		        String jsonStr = xAppMgr.httpUrl(strURL);
		        // A reply of one character or less, or any exception during fetch or parse, gives
		        // null and the network error toast.
		        if(jsonStr.length()>1)
		          jObject  = (JSONObject)jsonParser.parseJson(jsonStr);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return jObject;
		}				

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute( JSONObject data )
		{
			if(mCaller != null && data != null)
            {
				int      nErrCode    = -1;
			    //----------------------------------
				try
				{
					String      cErrMessage = "";
					//----------------------------------
					if ( data.has( "ErrCode" ))    nErrCode=data.getInt("ErrCode");
					if ( data.has( "ErrMessage" )) cErrMessage =data.getString("ErrMessage") ;
					
					Log.v(THIS_FILE,cErrMessage);
					//--- OK 
					if(nErrCode==0 )                                                //上傳資料成功
					 {
						 JSONObject retData=null;
						 if(data.has("Data"))
						   {							   								
							   retData = data.getJSONObject("Data");
							   // HOST is optional; when the Data object carries it, it is stored
							   // as APP_HOST before registration is marked complete.
							   if(retData!=null && retData.has("HOST"))
							   {
								 String cUserHost = retData.getString("HOST");
                                 if(cUserHost!=null)
                                 {
								   xAppMgr.setStringValue("APP_HOST",cUserHost);
								 }
							   }   
						   }
						 //------------------------------------- OK   完成註冊
						 xAppMgr.setStringValue("APP_USER_PASSWORD",xAppMgr.mVerifyCode+xAppMgr.mDeviceUID.substring(0,6));
						 // Status "N" is saved along with the values above by writePref before the
						 // screen closes.
						 xAppMgr.mAppStatus ="N";
						 xAppMgr.writePref();                                 //表示註冊準備完成
				         mCaller.doFinish();
					 }
					else                                                           //上傳資料失敗
					 {
					    xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_verify)+cErrMessage);
					 }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
            }
			else if(mCaller != null)
			{
			    xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_verify)+xAppMgr.getStringByID(R.string.err_network));
			}
		}
	}
}
