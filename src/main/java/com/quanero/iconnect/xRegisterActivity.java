/*
 * Registration screen with a spinner of countries read from the country-code database and a phone
 * field. Choosing a country records its ISO name and its E.164, exit, trunk and country codes, and
 * pre-fills the phone field with "+code". Clicking the button copies those values into xAppMgr,
 * builds and saves the E.164 user ID, and sends the register request in the background. An ErrCode
 * of 0 finishes the screen with all values in the result intent for MainActivity.
 */
package com.quanero.iconnect;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;

import org.json.JSONObject;

public class xRegisterActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener  {
	private static final String THIS_FILE = "xRegisterActivity";
	
	/**
	 * Opened in loadSpinnerData and left open while the adapter's cursor uses it; closed in
	 * onDestroy.
	 */
	xDbMgr mDB = null ;
	
	
	Button mBtnAction ;
	Spinner mSpinner ;
	EditText mPhoneNo;
	String mCountryName;
	String mCountryCode;
	String mE164Code;
	String mExitCode;
	String mTrunkCode;
	
	SimpleCursorAdapter mCountryAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mSpinner = (Spinner)findViewById(R.id.reg_country);
		mPhoneNo = (EditText)findViewById(R.id.reg_phone);
		loadSpinnerData();
		mBtnAction = (Button)findViewById(R.id.btnAction);
		mBtnAction.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// The cursor is closed and detached before the database it came from is closed.
		if (mCountryAdapter != null) {
			if (mCountryAdapter.getCursor() != null) {
				mCountryAdapter.getCursor().close();
			}
			mCountryAdapter.changeCursor(null);
			mCountryAdapter = null;
		}
		if (mDB != null) {
			mDB.close();
			mDB =null;
		}
		
		super.onDestroy();
	}


	protected void doFinish(){
		Intent intent = getIntent();
		// The phone text holds the normalised user ID that onClick wrote back, not the raw input.
		intent.putExtra("PhoneNo", mPhoneNo.getText().toString());
		intent.putExtra("E164Code", mE164Code);
		intent.putExtra("CountryName", mCountryName);
		intent.putExtra("CountryCode", mCountryCode);
		intent.putExtra("ExitCode", mExitCode);
		intent.putExtra("TrunkCode", mTrunkCode);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// These are set before the request task starts, because the task builds its URL through
		// xAppMgr.
		xAppMgr.mCountryName = mCountryName;
		xAppMgr.mCountryCode = mCountryCode;
		xAppMgr.mE164Code = mE164Code;
		xAppMgr.mExitCode = mExitCode;
		xAppMgr.mTrunkCode = mTrunkCode;
		String cPhone = xAppMgr.toE164Code(mPhoneNo.getText().toString());
		// Drop a leading trunk '0' typed after the country code
		if(cPhone.startsWith("+"+mE164Code) && cPhone.length() > mE164Code.length()+1
				&& cPhone.charAt(mE164Code.length()+1) == '0') {
			cPhone = "+"+mE164Code+cPhone.substring(mE164Code.length()+2) ;
		}
		xAppMgr.mWxUserID = cPhone;
		mPhoneNo.setText(cPhone);
		xAppMgr.writePref();
		new xHttpTask().execute(this);
	}
	


	@Override
	public void onItemSelected(AdapterView<?> vAdapter, View vItem, int nIndex, long id) {
		// Reads the row through the spinner's selected item, which is the adapter's cursor moved
		// to that row, rather than through nIndex; _id holds the ISO name and cCode the E.164
		// code.
		Cursor xCursor = (Cursor)mSpinner.getSelectedItem();
		if(xCursor != null) {
			String cCode = xCursor.getString(xCursor.getColumnIndex("cCode"));
			Log.v(THIS_FILE, "SELECT CODE="+cCode) ;
			if(mPhoneNo != null) {
				mE164Code = cCode;
				mCountryName = xCursor.getString(xCursor.getColumnIndex("_id"));
				mExitCode = xCursor.getString(xCursor.getColumnIndex("cExitCode"));
				mTrunkCode = xCursor.getString(xCursor.getColumnIndex("cTrunkCode"));
				mCountryCode = xCursor.getString(xCursor.getColumnIndex("cCountryCode"));
				// Replaces whatever was typed with "+code" and puts the caret at the end so the
				// number can be appended.
				mPhoneNo.setText("+"+cCode);
				mPhoneNo.setSelection(mPhoneNo.getText().length());			
			}

		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> vAdapter) {
		
	}
	
	private void loadSpinnerData() {
		mDB = new xDbMgr(this, xAppMgr.DB_COUNTRY_CODE_NAME, xAppMgr.DB_COUNTRY_CODE_VERSION) ;
		// _id is an alias because CursorAdapter requires an _id column, and cName is the display
		// text, e.g. "ABC(+44)". Only rows with cFlag 'I' are listed, grouping removes duplicate
		// name/code pairs, and rows are ordered by code, then name.
		String selectQuery = "select cIsoName as _id,cE164Code as cCode,cIsoName3 ||  '(+' || cE164Code || ')' as cName ,cExitCode,cTrunkCode,cCountryCode from xCountryCode where cFlag='I' group by cIsoName,cE164Code  order by cE164Code ,cIsoName "  ;
		
		Cursor cursor = mDB.rawQuery(selectQuery);
		// Ties the cursor to the activity's lifecycle.
		startManagingCursor(cursor);
		
		mCountryAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, cursor, new String[]{"cName" }, new int[]{android.R.id.text1} );
		
		mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mSpinner.setAdapter(mCountryAdapter);
		
		mSpinner.setOnItemSelectedListener(this);
		// Preselects the country saved in xAppMgr.mCountryName if it is in the list.
		setSpinnerSel(xAppMgr.mCountryName);
	}

	/**
	 * Scans the adapter's cursor from the first row and selects the first row whose _id equals
	 * cKey; with no match, the selection is left as it was.
	 */
	public void setSpinnerSel(String cKey) {
		SimpleCursorAdapter dataAdapter = (SimpleCursorAdapter) mSpinner.getAdapter();
		
		Cursor xCursor = dataAdapter.getCursor();
		
		
		if (xCursor != null) {
			xCursor.moveToFirst();
			int nColumn = xCursor.getColumnIndex("_id");
			for(int i=0;i<xCursor.getCount();i++) {
				String xData = xCursor.getString(nColumn);
				if(xData.equals(cKey)) {
					mSpinner.setSelection(i);
					Log.v(THIS_FILE, "FIND KEY="+xData);
					break ;
				}
				xCursor.moveToNext();
				
			}
		}
	}
	
	/**
	 * An inner task that fetches the register URL through httpUrl and, on ErrCode 0, calls
	 * doFinish on the activity passed to execute. A missing ErrCode counts as -1 and, like a null
	 * reply, leaves the screen open.
	 */
	class xHttpTask extends AsyncTask<xRegisterActivity, Integer, JSONObject>   {
		xRegisterActivity mCaller = null;
		@Override
		protected JSONObject doInBackground(xRegisterActivity... params) {
			JSONObject jObject =null;
			mCaller = params.length>0 ? params[0] : null ;
			try {
				JsonParser jsonParser = new JsonParser();
				String strURL = xAppMgr.getRegisterStrURL() ;
				
				String jsonStr  = xAppMgr.httpUrl(strURL) ;
				if(jsonStr.length()>1) {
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
