package com.quanero.iconnect.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;

/**
 * Pull-to-refresh list of chat buddies; it reloads when a WATCH_ON_BUDDY broadcast arrives while
 * resumed and hands a selected buddy to its OnQuitListener.
 */
public class xBuddyListFragment extends SherlockListFragment implements
												LoaderManager.LoaderCallbacks<Cursor>,
														PullToRefreshBase.OnRefreshListener<ListView> 
{
	//*///////////////(Interface definition)/////////////////////*//
	//*------------------(OnQuitListener)
	public interface OnQuitListener {
		public void onQuit(Intent xData);
	}//public interface OnQuitListener 
	
	//*///////////////(Variable definition)//////////////////////*//
	//*------------------(TAG)
	private static final String THIS_FILE = "ChatListFragment";
	//*------------------(WATCH_ON_BUDDY)
	public final String WATCH_ON_BUDDY = "WATCH_ON_BUDDY";
	
	//*------------------(EXTRA_STR_URL)
	public static final String EXTRA_STR_URL = "EXTRA_STR_URL";
	
	//*------------------(Private members)
	private PullToRefreshListView mPullToRefreshListView;
	xBuddyListAdapter mAdapter;
	private DynamicReceiver mBroadcastReceiver;
	String mCurFilter;
	public String mStrURL;
	public String mStrPara;
	ListView mBuddyListView = null;
	private OnQuitListener mQuitListener;
	/**
	 * Set by a pull-to-refresh and cleared again when a load finishes.
	 */
	private Boolean mForceReload = false;
	
	//*//////////////(Inner classes)////////////////////////////*//
	private class DynamicReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread when the buddy list changes.
			doRefresh();
		}// public void onReceive(Context context, Intent intent) 
	}// private class DynamicReceiver extends BroadcastReceiver 

	//*//////////////(Functional methods)///////////////////////*//
	//*------------------(unsetWatch)
	public void unsetWatch() {
		// Unregister the receiver on pause since the system won't do it for us
		if(mBroadcastReceiver != null) {
			// Must be matched with setWatch; unregistering an unregistered receiver throws, which
			// the null check prevents.
			getActivity().unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}//public void unsetWatch() 
	
	//*------------------(setWatch)
	public void setWatch() {
		// The null check keeps a second call from registering a duplicate receiver.
		if(mBroadcastReceiver == null) {
			// Set a receiver to listen to the broadcast that the BuddyList
			// has been changed.
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(WATCH_ON_BUDDY);
			mBroadcastReceiver = new DynamicReceiver();
			getActivity().registerReceiver(mBroadcastReceiver, intentfilter);
		}
	}//public void setWatch() 
	
	//*////////////////(Event Listeners)////////////////////////*//
	public void setOnQuitListener(OnQuitListener l) {
		mQuitListener = l;
	}//public void setOnQuitListener(OnQuitListener l) 
	
	//*------------------(doQuit)
	public void doQuitData(Intent xData) {
		// With no listener set, a tap on a buddy is dropped.
		if(mQuitListener != null) {
			mQuitListener.onQuit(xData);
		}
	}//public void doQuitData(Intent xData)
	
	//*//////////////////(Overridden parent methods)//////////////*//
	/**
	 * Sets up the adapter and starts loading the buddy list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(xAppMgr.getStringByID(R.string.no_data));
	    setHasOptionsMenu(true);
	    //get parameters from the fragment arguments
		Bundle xArg = getArguments();
		if(xArg != null) {
			mStrURL = xArg.getString(EXTRA_STR_URL);
		} else {
			// Without arguments, the URL comes from the app manager's default.
			mStrURL = xAppMgr.getMenuMoreStrURL();	
		}
	    // Create an empty adapter we will use to display the loaded data.
	    mAdapter = new xBuddyListAdapter(this);
	    setListAdapter(mAdapter);
	    // Keeps the progress indicator up until the first load finishes.
	    setListShown(false);
	    
		// Prepare the loader.  Either re-connect with an existing one,
	    // or start a new one.
	    getLoaderManager().initLoader(0, null, this);
	}	

	////////////////////////////////////////////////////////////////////////////
	/*
    * (non-Javadoc)
    * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
    * android.view.ViewGroup, android.os.Bundle)
    */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, 
									Bundle savedInstanceState) {
	    View root = super.onCreateView(inflater, container, savedInstanceState);
	    
	    // get original listView so we can use some of its layout parameters
	    ListView lv = (ListView) root.findViewById(android.R.id.list);
	    // Swaps the stock ListView for a pull-to-refresh view at the same index with the same
	    // layout parameters, so the ListFragment's empty and progress views still work.
	    ViewGroup parent = (ViewGroup) lv.getParent();
	    
	    // preserve index and remove original listview
	    int lvIndex = parent.indexOfChild(lv);
	    parent.removeViewAt(lvIndex);
	    
	    // insert the pull to refresh view in its place
	    mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
	    mPullToRefreshListView.setOnRefreshListener(this);
	    parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());
	    
	    // get listview from pull to refresh
	    mBuddyListView = mPullToRefreshListView.getRefreshableView();
	    mBuddyListView.setItemsCanFocus(true);
	    // Items take focus and clicks themselves; row clicks go through each buddy's own listener,
	    // not onListItemClick.
	    mBuddyListView.setClickable(false);
	    mBuddyListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	    return root;
	}//public final View onCreateView(LayoutInflater, ViewGroup, Bundle)

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}//public void onDestroyView()
	
	public void doRefresh() {
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}//if(mAdapter != null)
		
		// restartLoader needs an attached fragment; a broadcast can arrive after detaching.
		if(isAdded()) {
		  getLoaderManager().restartLoader(0, null, this);
		}//if(isAdded())
	}//public void doRefresh()
	
	public void doReload(String strReloadStr) {
		// The new parameter takes effect only once onCreateLoader runs again for the restarted
		// loader.
		mStrPara = strReloadStr;
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}//if(mAdapter != null)
		
		if(isAdded()) {
		  getLoaderManager().restartLoader(0, null, this);
		}//if(isAdded())
	}//public void doReload(String strReloadStr)
	
	/**
	 * Returns the PullToRefreshListView.
	 * @return the PullToRefreshListView
	 */
	public final PullToRefreshListView getPullToRefreshListView()
	{
		return mPullToRefreshListView;
	}//public final PullToRefreshListView getPullToRefreshListView()
	
	/**
	 * Creates the PullToRefreshListView.
	 */
	protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
		return new PullToRefreshListView(getActivity());
	}//protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState)
	
	/*
	 * (non-Javadoc)
	 * @see com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener#onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase)
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Forces the buddy search to reload before the list is refreshed.
		mForceReload = true;
		xAppMgr.getBuddyList().doSearchAddress(mForceReload);
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}//if(mAdapter != null)
		
		// No isAdded check here; this is reached only from the view's own pull gesture.
		getLoaderManager().restartLoader(0, null, this);
    }//public void onRefresh(PullToRefreshBase<ListView> refreshView)

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}//if(mAdapter != null)
		// Reloads on every resume, then starts listening for changes made while visible.
		getLoaderManager().restartLoader(0, null, this);
		setWatch();
	}//public void onResume() 
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops listening while paused, so broadcasts sent then are missed; onResume reloads to
		// catch up.
		unsetWatch();
	}//public void onPause()

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}//public void onListItemClick(ListView l, View v, int position, long id)
	
	 /*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if(mStrPara == null) {
			// Avoids the text "null" being appended to the URL.
			mStrPara = "";
		}
		
		return new xBuddyListLoader(getActivity(), mStrURL + mStrPara);
	}//public Loader<Cursor> onCreateLoader(int id, Bundle args) 

	 /*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The returned cursor is always null; the adapter reads the buddy list directly from the
		// app manager.
		mForceReload = false;
		if(mAdapter != null)
		{
			mAdapter.updateList();
		}
		
		if(mPullToRefreshListView != null) {
			mPullToRefreshListView.onRefreshComplete();
			// Reset after each load so only pulling down refreshes the list.
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		}//if(mPullToRefreshListView != null)
		
		// The list should now be shown.
	    if (isResumed()) {
	        setListShown(true);
	    } else {
	        setListShownNoAnimation(true);
	    }
	}//public void onLoadFinished(Loader<Cursor> loader, Cursor data)

	 /*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		 // Clear the data in the adapter.
	    if(mAdapter != null) {
	    	mAdapter.clearList();
	    }//if(mAdapter != null)
	}//public void onLoaderReset(Loader<Cursor> loader)
	
}// public class xBuddyListFragment extends SherlockListFragment
