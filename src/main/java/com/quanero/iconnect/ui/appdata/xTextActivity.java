package com.quanero.iconnect.ui.appdata;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Compatibility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows the text of one raw resource, whose id arrives in EXTRA_RAW_ID, in a single TextView under
 * an untitled action bar.
 */
public class xTextActivity extends SherlockFragmentActivity {
	//*////////////////(Const definition)////////////////////////*//
	//*------------------(EXTRA_RAW_ID)
	public static final String EXTRA_RAW_ID = "EXTRA_RAW_ID";
	
	//*///////////////(Variable definition)//////////////////////*//
	//*------------------(THIS_FILE)
	private static final String THIS_FILE = "xTextActivity";
	//*------------------(mRawID)
	public int mRawID = 0;
	
	//*///////(Main entry point of the application)///////////////*//
	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState If the activity is being re-initialized after 
	 * previously being shut down then this Bundle contains the data it most 
	 * recently supplied in onSaveInstanceState(Bundle).  Note: Otherwise it is null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(com.quanero.iconnect.R.layout.showtext);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setTitle("");
			actionbar.setBackgroundDrawable(
					getResources().getDrawable(
							com.quanero.iconnect.R.drawable.action_bar_background));
		}
		
		//get parameters from the calling intent
		Bundle xArg = getIntent().getExtras();
		if(xArg != null) {
			// A missing key yields 0, which below means nothing is loaded.
			mRawID = xArg.getInt(EXTRA_RAW_ID);
		}
		
		//load raw data file
		TextView txtView = (TextView) findViewById(com.quanero.iconnect.R.id.txtView);
		// An id of 0 is never a valid resource, so the view stays empty rather than failing on a
		// lookup.
		if(txtView != null && mRawID != 0) {
			String showText = readRawTextFile(this, mRawID);
			// A null result means the read failed; the layout's own text is then kept.
			if(showText != null) {
				txtView.setText(showText);
			}
		}
	}// onCreate
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start so the home arrow is enabled again after the activity returns to the
		// foreground.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}//protected void onStart()

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}//protected void onDestroy() 
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen with the app manager each time it comes to the front.
		xAppMgr.setActivity(this);
	}//protected void onResume() 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bFlag = false;
		// The home id is taken from Compatibility rather than a fixed constant; pressing it closes
		// this screen instead of navigating up.
		if (item.getItemId() == Compatibility.getHomeMenuId()) {
			finish();
			bFlag = true;
		} else {
			bFlag = super.onOptionsItemSelected(item);
		}
		return bFlag;
	}//public boolean onOptionsItemSelected(MenuItem item)
	
	/**
	 * Method that reads every line of the raw text file line by line and 
	 * returns it as a single string with line feeds.
	 * @param ctx the context used to open the resource
	 * @param resId the raw file (R.raw.raw_file)
	 * @return the file content, or null if it could not be read
	 */
	public static String readRawTextFile(Context ctx, int resId) {
		// Every line, including the last, gets a trailing '\n', so a file "a\nb" with no final
		// line feed comes back as "a\nb\n". Any exception, including a missing resource, returns
		// null rather than a partial text.
		String strRet = null;
		StringBuilder buf = new StringBuilder();
		try {
			InputStream inputStream = ctx.getResources().openRawResource(resId);
			// Uses the platform default charset.
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			String line;
			while ((line = buffreader.readLine()) != null) {
				buf.append(line);
				buf.append('\n');
			}

			// Both closes are skipped when a read throws part way through.
			buffreader.close();
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception notfound) {
			return strRet;
		}
		strRet = buf.toString();
		return strRet;
	}// public static String readRawTextFile(Context ctx, int resId)
}// public class xTextActivity extends SherlockFragmentActivity
