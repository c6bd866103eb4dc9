/*
 * Loads a JSON object in the background. It downloads mStrURL followed by mStrPara, applies
 * xAppMgr.appLoadReplace and parses the text. Around that it keeps the usual loader cycle: the
 * last result stays in mItems and is handed back on start unless the content changed. Loading is
 * cancelled on stop, and the cached result is dropped on reset.
 */
package com.quanero.iconnect.ui.appdata;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.JsonParser;

import org.json.JSONObject;

public class xJsonListLoader extends AsyncTaskLoader<JSONObject> {

	String mStrURL;
	String mStrPara;
	JSONObject mItems;
	
	public xJsonListLoader(Context context,String strURL) {
		super(context);
		mStrURL = strURL;
	}

	@Override
	public JSONObject loadInBackground() {
	    try {
	    	JSONObject jObject = null;
	    	JsonParser jsonParser = new JsonParser();
		    // A null parameter string is sent as nothing after the URL.
		    if (mStrPara == null) mStrPara = "";
	    	String jsonStr = xAppMgr.downloadUrl(mStrURL+mStrPara);
	    	// A response of zero or one character gives null; any exception is logged and also
	    	// gives null.
	    	if (jsonStr.length() > 1) {
	    		jsonStr = xAppMgr.appLoadReplace(jsonStr);
	    		jObject = (JSONObject)jsonParser.parseJson(jsonStr);
	    	}
	    	return jObject;
	    } catch (Exception e) {
	    	Log.d("Exception", e.toString());
	    }
	    return null;
	}

	@Override
	public void deliverResult(JSONObject data) {
		// Once reset, a late result is released instead of delivered.
		if (isReset()){
			//release
			if (data != null) onReleaseResources(data);
			return;
		}
		// oldItems is the data delivered before, released once the new data is out.
		JSONObject oldItems = mItems;
		mItems = data;
		if (isStarted()){
			super.deliverResult(data);
		}
		if (oldItems != null && oldItems != data){
			onReleaseResources(oldItems);
		}
	}
	
	@Override
    protected void onStartLoading() {
		// Reuses the cached result unless content was flagged as changed, in which case it
		// downloads again.
		if (mItems != null && !takeContentChanged()){
			deliverResult(mItems);
		} else {
			forceLoad();
		}
    }

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	public void onCanceled(JSONObject data) {
		super.onCanceled(data);
		onReleaseResources(data);
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mItems != null){
			onReleaseResources(mItems);
			mItems = null;
		}
	}
	
	/**
	 * Empty body, so every release call above has no effect.
	 */
	protected void onReleaseResources(JSONObject data) {
		
	}
}
