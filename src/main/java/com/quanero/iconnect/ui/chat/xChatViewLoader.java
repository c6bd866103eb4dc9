package com.quanero.iconnect.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader used to trigger a reload of the chat view; it delivers no data.
 */
public class xChatViewLoader extends AsyncTaskLoader<Cursor> {

    String mChatID;

    public xChatViewLoader(Context context, String chatID) {
        super(context);
        this.mChatID = chatID;
    }

    /**
     * Runs in a background thread; returns no cursor.
     */
	@Override
	public Cursor loadInBackground() {
		// The result is always null; the loader only serves as a trigger so that onLoadFinished
		// reloads the chat in the fragment.
		return null;
	}
	
    /**
     * Handles a request to pause the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();
    }
    
    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
    	// Every start runs a fresh load because nothing is cached between loads.
    	forceLoad();
    }

	/**
     * Delivers the result to the LoaderManager while the loader is started.
     */
    @Override public void deliverResult(Cursor items) {
        // Results arriving after a reset are dropped: this branch does nothing, and a reset loader
        // is not started, so the next check skips delivery.
        if (isReset()) {
            // An async query came in after the loader is reset
        }
        if (isStarted()) {
            super.deliverResult(items);
        }
    }
}
