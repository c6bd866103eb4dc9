/*
 * Collects a phone number for registration. A spinner lists countries from a local country-code
 * database. Choosing a country fills the phone field with that country's dialing prefix and
 * records its codes. The action button stays disabled until the agreement box is checked. On
 * action the number is normalized to E.164 form, then copied with the country codes into xAppMgr's
 * shared static fields and saved to preferences, and an xHttpTask sends the register request off
 * the UI thread. Only a response with ErrCode 0 ends the screen, through doFinish, which hands the
 * number and country codes back to the launcher as the result.
 */
package com.quanero.appcall;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.ui.appdata.xTextActivity;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

//==================================================================================
//== 註冊用途
//==  註冊錯誤要顯示錯誤原因
//==================================================================================
public class xRegisterActivity extends SherlockActivity  implements AdapterView.OnItemSelectedListener,View.OnClickListener{
	private static final String THIS_FILE="xRegisterActivity";
	private Spinner 		  mSpinner   = null;   //國家代碼
	private EditText          mPhoneNo   = null;   //電話號碼
	/**
	 * Dialing code of the selected country without the plus sign, set in onItemSelected and used
	 * in onClick to build and correct the number.
	 */
	private String            mE164Code  = null;
	private Button            mBtnAction = null;
	//-------------------------------------------
	private xDbMgr 			  mDB          = null;
	private SimpleCursorAdapter mCountryAdapter  = null;
	
	/**
	 * Codes of the selected row, refreshed on each spinner selection; mCountryName holds the ISO
	 * name from the _id column, which is also the key setSpinnerSel matches against.
	 */
	private String            mCountryCode = null,mCountryName   = null,mExitCode    = null,mTrunkCode   = null;
	//----------------------------------------------------------------
	private boolean isFirst = true; 
	
	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        //--------------------------------------
        mSpinner      = (Spinner)findViewById(R.id.reg_country);
		mPhoneNo      = (EditText)findViewById(R.id.reg_phone);
		//--------------------------------------
		loadSpinnerData();
		//--------------------------------------
        mBtnAction = (Button)         findViewById(R.id.btnAction);
        if(mBtnAction!=null)
         {
           mBtnAction.setOnClickListener(this);
           // Starts disabled; the btnAgree case in onClick enables it only while the agreement
           // checkbox is checked.
           mBtnAction.setEnabled(false);
         }
        CheckBox xBtnAgree = (CheckBox)       findViewById(R.id.btnAgree);
        if (xBtnAgree != null )
         {
        	xBtnAgree.setOnClickListener(this);
         }
    	
        TextView  xTextView = (TextView)       findViewById(R.id.reg_agreeTerm);
        if (xTextView != null )
         {
        	xTextView.setOnClickListener(this);
         }
    }	
	//----------------------------------------
	@Override
	protected void onDestroy() 
	{
		// The adapter's cursor is closed and detached first, then the database it was read from is
		// closed.
		if(mCountryAdapter!=null)
		  {
	        if(mCountryAdapter.getCursor() != null)  mCountryAdapter.getCursor().close(); 
	        mCountryAdapter.changeCursor(null);
	        mCountryAdapter=null;
		  }
		//-----------------------------
		if(mDB!=null)
		  {
			 mDB.close();
			 mDB=null;	
		  }
	  super.onDestroy();
	}
	//----------------------------------------
	protected void doFinish()
	{
        // Reuses the launching intent to carry the result; in this class it is called only after a
        // successful register response, and it ends the activity.
        Intent intent = getIntent();
        //-----------------------------------------------
        intent.putExtra("PhoneNo",   mPhoneNo.getText().toString());
        intent.putExtra("E164Code",  mE164Code);
        intent.putExtra("CountryName",  mCountryName);
        intent.putExtra("CountryCode",  mCountryCode);
        intent.putExtra("ExitCode",mExitCode);
        intent.putExtra("TrunkCode",mTrunkCode);
        //-----------------------------------------------
        setResult(RESULT_OK, intent);
    	finish();
        //-----------------------------------------------
	}
	//-------------------------------------------------------Button Click to Action
	@Override
	public void onClick(View view)
	{
	    int tagID = view.getId();
	    switch(tagID)
	    {	    
		   case R.id.btnAction:            
	    		//--------------------------
        	    xAppMgr.mCountryName     = mCountryName;
        	    xAppMgr.mCountryCode     = mCountryCode;
        	    xAppMgr.mE164Code        = mE164Code;
        	    xAppMgr.mExitCode        = mExitCode;
        	    xAppMgr.mTrunkCode       = mTrunkCode;
        	    //--------------------------
        	    String cPhone=xAppMgr.toE164Code(mPhoneNo.getText().toString());
        	    if(cPhone!=null && cPhone.length()>=6)
        	      {
        	    	// Drops a national trunk zero left right after the country code: with
        	    	// mE164Code "886", "+8860912345678" has '0' at index 4 and becomes "+886" +
        	    	// "912345678".
        	    	if(cPhone.startsWith("+"+mE164Code) && cPhone.charAt(mE164Code.length()+1)=='0')   //去掉 +886 0912345678 的 0號問題
        	    	   cPhone="+"+mE164Code+cPhone.substring(mE164Code.length()+2);                     				
        	      }
        	    //--------------------------
        	    if(cPhone!=null && cPhone.length()>=6)
        	     {
        	    	// The normalized number becomes the user ID, is shown back in the field and is
        	    	// saved to preferences before the request starts.
        	    	xAppMgr.mWxUserID=cPhone;
        	    	mPhoneNo.setText(cPhone);
        	    	xAppMgr.writePref();
					// A new task per click, since an AsyncTask instance can run only once; the
					// activity is passed so the task can call doFinish on success.
					new xHttpTask().execute(this);
        	     }
        		break;
		   case R.id.btnAgree:	    		
	    		if(mBtnAction!=null)
	    		  {
	    		   CheckBox xCheckBox=(CheckBox)view;
	    		   if(xCheckBox.isChecked())   mBtnAction.setEnabled(true);
	    	       else                        mBtnAction.setEnabled(false);
	    		  }
				break;
		   case R.id.reg_agreeTerm:
               Intent it = new Intent(getApplicationContext(),xTextActivity.class);
               // Opens the terms screen, passing the raw resource id of the agreement text.
               it.putExtra("EXTRA_RAW_ID", R.raw.agreement);
               startActivity(it);
               break;
	    }
	}
	//--------------------------------------------------------
	private void loadSpinnerData() 
	  {
		    // The database stays open for as long as the spinner's cursor is in use and is closed
		    // in onDestroy.
		    mDB = new xDbMgr(this,xAppMgr.DB_COUNTRY_CODE_NAME,xAppMgr.DB_COUNTRY_CODE_VERSION);
			if(mDB!=null)
			  {				 
				try
				  {
					// cIsoName is aliased to _id because a cursor adapter needs an _id column.
					// cName is rebuilt for display, so a row named N with code 886 shows as
					// "N(+886)". Grouping keeps one row per ISO name and code pair among rows
					// flagged 'I'.
					String selectQuery="select cIsoName as _id,cE164Code as cCode,cName ||  '(+' || cE164Code || ')' as cName "
										+",cExitCode,cTrunkCode,cCountryCode "
					                    +"from xCountryCode "
											+"where cFlag='I' "                                                      
											+"group by cIsoName,cE164Code  "
											+"order by cName,cE164Code ,cIsoName ";
					
					  Cursor cursor = mDB.rawQuery(selectQuery);	
					  // Ties the cursor to the activity lifecycle; onDestroy still closes it
					  // explicitly.
					  startManagingCursor(cursor);
			
					  mCountryAdapter = new SimpleCursorAdapter(this,
												       		android.R.layout.simple_dropdown_item_1line,									         		
															cursor,
														 	new String[] {"cName"},
														 	new int[] { android.R.id.text1});
			
					  mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// attaching data adapter to spinner
					  mSpinner.setAdapter(mCountryAdapter);
					  mSpinner.setOnItemSelectedListener(this);
					  // Preselects the country saved in xAppMgr; the resulting selection event
					  // fills the codes and the phone field through onItemSelected.
					  setSpinnerSel(xAppMgr.mCountryName);
				}
			catch(Exception e)
				{
				  e.printStackTrace();
				}				
			  }
	  }
    //================================================================================
    public void setSpinnerSel(String cKey)
      {  		    
		 // Scans the cursor row by row, comparing the _id column with cKey, and selects the first
		 // match. A null or unknown cKey leaves the current selection unchanged, and any exception
		 // is only printed.
		 try
		   {
			 SimpleCursorAdapter dataAdapter=(SimpleCursorAdapter) mSpinner.getAdapter(); 
			 Cursor xCursor=dataAdapter.getCursor();
			 if(xCursor!=null)
			   {
				  xCursor.moveToFirst();
				  int nColumn=xCursor.getColumnIndex("_id");
			
				  for(int i=0;i<xCursor.getCount();i++)
					{
										       				    	
			    	String xData=xCursor.getString(nColumn);
			    	if(xData.equals(cKey))
			    	  {
			    		 mSpinner.setSelection(i);
			    		 Log.v(THIS_FILE,"FIND KEY="+xData);
			    	     break;
			    	  }
			    	xCursor.moveToNext();
					}
			   }
		   }
		 catch(Exception e)
		    {
		      e.printStackTrace();
		    }
       }
	//Operation when an item is selected
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		//------------------------------------------
		try
		{
			// For a cursor adapter the selected item is the cursor itself, moved to the chosen
			// row, so the columns below are read from that row.
			Cursor  xCursor=(Cursor) mSpinner.getSelectedItem();
			if(xCursor!=null)
			  {
				String cCode=xCursor.getString(xCursor.getColumnIndex("cCode"));
				//----------------------------
				if(mPhoneNo!=null && cCode!=null)
				  {
				  	  Log.v(THIS_FILE,"SELECT CODE="+cCode);
				  	  mE164Code=cCode;
				  	  mCountryName = xCursor.getString(xCursor.getColumnIndex("_id"));
				  	  mExitCode    = xCursor.getString(xCursor.getColumnIndex("cExitCode"));
				  	  mTrunkCode   = xCursor.getString(xCursor.getColumnIndex("cTrunkCode"));
				  	  mCountryCode = xCursor.getString(xCursor.getColumnIndex("cCountryCode"));
				  	  //---------------------------------------------------------------------------
				  	  if(isFirst && xAppMgr.mWxUserID!=null && xAppMgr.mWxUserID.length()>5) 
				  	   {
				  		 isFirst=false;
				  		 mPhoneNo.setText(xAppMgr.mWxUserID);
				  	   }
				  	  else                           mPhoneNo.setText("+"+cCode);
				  	  //-----------------------------
				  	  mPhoneNo.setSelection(mPhoneNo.getText().length());
				  }
			  }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	//=============================================================================
	//== OnExecute Action
	//=============================================================================
	class xHttpTask extends AsyncTask<xRegisterActivity, Integer, JSONObject> {
		/**
		 * Set from the first execute argument in doInBackground and read in onPostExecute; while
		 * it is null, no toast is shown.
		 */
		xRegisterActivity mCaller = null;
		@Override
		protected JSONObject doInBackground( xRegisterActivity... params )
		{
			JSONObject jObject=null;
			//------------------------------------
			mCaller= params.length>0?params[0]:null;
			//------------------------------------
			try
			{
   			    JsonParser jsonParser = new JsonParser();
		        //----------------------------- FOR HTTP
   			    String strURL  = xAppMgr.getRegisterStrURL();
		        // A reply of one character or less leaves jObject null. Any exception, including
		        // one from a null reply, is printed and also yields null, which onPostExecute
		        // reports as a network error.
		        String jsonStr = xAppMgr.httpUrl(strURL);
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
			// Runs on the UI thread. A missing ErrCode keeps nErrCode at -1 and counts as failure;
			// the server's ErrMessage, empty if absent, is appended to the failure toast.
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
						xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.ok_register)+":"+xAppMgr.mWxUserID);
						// The success toast names the stored user ID, then doFinish returns the
						// result and closes the screen.
						mCaller.doFinish();
					 }
					else                                                           //上傳資料失敗
					 {
					    xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_register)+cErrMessage);
					 }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
            }
			else if(mCaller != null)
			{
			    xAppMgr.toastMessage(xAppMgr.getStringByID(R.string.err_register)+xAppMgr.getStringByID(R.string.err_network));
			}
		}

	}	
}
