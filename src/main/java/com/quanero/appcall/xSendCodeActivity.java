/*
 * Asks the server to send the SMS verification code again. The action button starts an xHttpTask
 * that calls the send-code URL in the background. A response with ErrCode 0 shows a confirmation
 * naming the stored user ID and closes the screen; any other response, or a network failure, only
 * shows an error toast and leaves the screen open. The back button closes the screen directly.
 */
package com.quanero.appcall;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

//==================================================================================
//== 驗證SMS 驗證碼可能過期或沒接到簡訊
//==  需要要求重新發送SMS簡訊,因此需要本功能
//==================================================================================
public class xSendCodeActivity extends SherlockActivity   implements  View.OnClickListener{
	private static final String THIS_FILE="xSendCodeActivity";
	Button   mBtnAction,mBtnBack;
	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendcode);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        //--------------------------------------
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
        // Both the back button and a successful resend return RESULT_OK with the unchanged
        // launching intent, so a caller cannot tell them apart from the result alone.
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
	}
	//-----------------------------------------------------
	@Override
	protected void onPause() 
	{
	  super.onPause();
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
				new xHttpTask().execute(this);
        		break;
		   case R.id.btnBack:
			   doFinish();
			   break;
		   default:
			   break;
	    }
	}
	//=============================================================================
	//== OnExecute Action
	//=============================================================================
	class xHttpTask extends AsyncTask<xSendCodeActivity, Integer, JSONObject> {
		/**
		 * Taken from the execute argument in doInBackground and used on the UI thread in
		 * onPostExecute.
		 */
		xSendCodeActivity mCaller = null;
		@Override
		protected JSONObject doInBackground( xSendCodeActivity... params )
		{
			JSONObject jObject=null;
			//------------------------------------
			mCaller= params.length>0?params[0]:null;
			//------------------------------------
			try
			{
   			    JsonParser jsonParser = new JsonParser();
		        //----------------------------- FOR HTTP
   			    String strURL  = xAppMgr.getSendCodeStrURL();
		        String jsonStr = xAppMgr.httpUrl(strURL);
		        // A reply of one character or less, or an exception during fetch or parse, leaves
		        // the result null.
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
			// A null result gives the network error toast. A missing ErrCode stays -1 and counts
			// as failure, with ErrMessage appended when present.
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
						xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.ok_sendcode)+":"+xAppMgr.mWxUserID);
				        mCaller.doFinish();
					 }
					else                                                           //上傳資料失敗
					 {
					    xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_sendcode)+cErrMessage);
					 }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
            }
			else if(mCaller != null)
			{
			    xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_sendcode)+xAppMgr.getStringByID(R.string.err_network));
			}
		}
	}
}
