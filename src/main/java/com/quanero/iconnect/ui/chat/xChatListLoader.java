package com.quanero.iconnect.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that only signals completion. loadInBackground returns null, and the fragment rebuilds
 * its data elsewhere when the result arrives.
 */
public class xChatListLoader extends AsyncTaskLoader<Cursor> {
	String mStrURL;
	String mStrPara;

	public xChatListLoader(Context context, String strURL) {
		super(context);
		mStrURL = strURL;
	}

	@Override
	protected void onStartLoading() {
		// A load is always forced on start. No result is cached between starts.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	    
	@Override
	public void deliverResult(Cursor items) {
        // A reset loader drops the result, and a stopped loader does not deliver it.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            return;
        }
        
        if (isStarted()) {
            super.deliverResult(items);
        }
	}

	@Override
	public void onCanceled(Cursor items) {
		super.onCanceled(items);
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();
	}
		
	@Override
	public Cursor loadInBackground() {
		return null;
	}

}
