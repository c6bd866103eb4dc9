package com.quanero.iconnect.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.quanero.iconnect.service.xAppMgr;

/**
 * Refreshes the contact and buddy data off the main thread; its result is always a null cursor,
 * and the work is done by side effects.
 */
public class xBuddyListLoader extends AsyncTaskLoader<Cursor> {
    //*----------------------(Variable definition)
    //*------------------(mStrURL)
    String mStrURL;
    //*------------------(mStrPara)
    String mStrPara;
    
	//*----------------------(Constructor)
    public xBuddyListLoader(Context xContext, String strURL) {
        super(xContext);
        mStrURL = strURL;
    }//public xBuddyListLoader(Context xContext, String strURL)

    @Override 
    public Cursor loadInBackground() {
		Cursor xCursor = null;
		
		// update address book and buddy list
		////////////////////////////////////////////////////////////////////////
		xAppMgr.loadContactList();
		xAppMgr.loadXmppBuddy();
		// False asks for a normal, not forced, search.
		xAppMgr.getBuddyList().doSearchAddress(false);
		return(xCursor);
    }//public Cursor loadInBackground()

    /* (non-Javadoc)
    * @see android.support.v4.content.Loader#deliverResult(java.lang.Object)
    */
    @Override
    public void deliverResult(Cursor items) {
    	////////////////////////////////////////////////////////////////////////
        if (isReset()) {
            // A result that arrives after reset is dropped.
            return;
        }
        
        ////////////////////////////////////////////////////////////////////////
        if (isStarted()) {
            super.deliverResult(items);
        }//if (isStarted()) 
    }//public void deliverResult(Cursor items) 

    /* (non-Javadoc)
     * @see android.support.v4.content.Loader#onStartLoading()
     */
    @Override
    protected void onStartLoading() {
    	// Loads afresh on every start since no result is cached.
    	forceLoad();
    }//protected void onStartLoading()

    /* (non-Javadoc)
     * @see android.support.v4.content.Loader#onStopLoading()
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }//protected void onStopLoading() 

    /* (non-Javadoc)
     * @see android.support.v4.content.AsyncTaskLoader#onCanceled(java.lang.Object)
     */
    @Override
    public void onCanceled(Cursor items) {
    	super.onCanceled(items);
    }// public void onCanceled(Cursor items) 

    /* (non-Javadoc)
     * @see android.support.v4.content.Loader#onReset()
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Stops any running load after the reset.
        onStopLoading();
    }//protected void onReset() 
}// public class xBuddyListLoader extends AsyncTaskLoader<Cursor>
