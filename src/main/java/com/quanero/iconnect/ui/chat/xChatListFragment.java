/*
 * Shows the chat list as a pull-to-refresh list backed by xChatListAdapter. Several paths refresh
 * it: the pull gesture, onResume, doReload, and a WATCH_ON_CHAT broadcast received while resumed.
 * Each one restarts loader 0, and onLoadFinished then has the adapter refetch chats from the XMPP
 * service, ignoring the loader's cursor. The action bar has one button that opens the buddy picker
 * and starts a chat with the chosen phone number, and an edit button that toggles the adapter's
 * delete mode. The loader's URL is mStrURL plus mStrPara, with mStrPara set by doReload.
 */
package com.quanero.iconnect.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;

public class xChatListFragment 
extends SherlockListFragment 
implements 
LoaderManager.LoaderCallbacks<Cursor>,
PullToRefreshBase.OnRefreshListener<ListView>
{
	private static final String THIS_FILE = "xChatListFragment";
	
    public static final String EXTRA_STR_URL = "EXTRA_STR_URL";
    /**
     * Action of the broadcasts that trigger a refresh. The receiver for it is registered only
     * between onResume and onPause.
     */
    public final String WATCH_ON_CHAT = "WATCH_ON_CHAT";
	private Handler mHandler = new Handler();
	private DynamicReceiver mBroadcastReceiver;
	private OnQuitListener quitListener;

	static final int REQ_SEL_BUDDY_LIST = 0x100;
	
	public interface OnQuitListener {
		void onQuit();
	}
	
	// This is the Adapter being used to display the list's data.
    xChatListAdapter mAdapter;
    
    private PullToRefreshListView mPullToRefreshListView;
    ListView mChatListView = null;

    // If non-null, this is the current filter the user has provided.
    String mCurFilter;
    public String mStrURL;
    public String mStrPara;
    
    /**
     * boolean variables for ActionBar Option Menu
     */
    private boolean mShowOptionsMenu;
   
    /**
     * Every matching broadcast just triggers doRefresh; the intent's contents are not read.
     */
    private class DynamicReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        	doRefresh();
        }
    }
    
    /**
     * Clearing the field after unregistering lets the next setWatch register a fresh receiver and
     * stops a repeated call from unregistering twice.
     */
    public void unsetWatch() {
        if(mBroadcastReceiver != null) {
        	getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * The null check keeps a second call without an unsetWatch in between from registering a
     * second receiver.
     */
    public void setWatch() {
        if(mBroadcastReceiver == null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(WATCH_ON_CHAT);
            mBroadcastReceiver = new DynamicReceiver();
            getActivity().registerReceiver(mBroadcastReceiver, intentfilter);
        }
    }
    
    public void setOnQuitListener(OnQuitListener l) {
        this.quitListener = l;
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, 
    					Intent data){
    	// Only RESULT_OK results are handled, so a cancelled pick has no effect.
    	if(resultCode == Activity.RESULT_OK){
			Bundle extras;
	        switch (requestCode) 
	        {
	        case REQ_SEL_BUDDY_LIST:
					if(data != null){
	                	extras = data.getExtras();
						if(extras != null){
	                    	String cPhoneNo = extras.getString("PhoneNo");
							if(cPhoneNo != null){
								// A chat ID is the phone number's digits plus a fixed domain:
								// "12-34 5" becomes "12345@iconnect".
								String cChatID = cPhoneNo.replaceAll("[^0-9]","");
								cChatID += "@iconnect";
								
								Intent it = new Intent(getActivity(), xChatViewActivity.class);
								it.putExtra("EXTRA_CHAT_ID", cChatID);
								startActivity(it);
							}
	                    }
				    }                  	
	        	break;

	        default:
	            break;
	        }			
    	}
    }
    
    /**
     * The chosen contact comes back through onActivityResult under REQ_SEL_BUDDY_LIST.
     */
    public void doSelectBuddyList(){
		Intent it = new Intent(getActivity(), xBuddyListActivity.class);
		startActivityForResult(it, REQ_SEL_BUDDY_LIST);
    }

    @SuppressLint("NewApi")
	@Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
        // Give some text to display if there is no data.
        setEmptyText(xAppMgr.getStringByID(R.string.no_data));

        // We have a menu item to show in action bar.
        setHasOptionsMenu(true);

		// A URL passed in the arguments takes priority; otherwise the app-wide URL from xAppMgr is
		// used.
		Bundle xArg = getArguments();
		if(xArg != null){
			mStrURL = xArg.getString(EXTRA_STR_URL);
		}else{
			mStrURL = xAppMgr.getMenuMoreStrURL();
		}
		
        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new xChatListAdapter(this);
        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // The menu is rebuilt here because onCreateOptionsMenu adds the edit item only once
        // mAdapter exists, and the adapter was created just above.
        SherlockFragmentActivity activity = getSherlockActivity();
		if(activity != null){
			activity.invalidateOptionsMenu();
		}

		// Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
    }
    
    /**
     * Replaces the ListFragment's own ListView with a PullToRefreshListView at the same child
     * index and with the same layout params, so the rest of the base layout is kept.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View layout = super.onCreateView(inflater, container, savedInstanceState);
        ListView lv = (ListView) layout.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup)lv.getParent();

        // Remove ListView and add PullToRefreshListView in its place
        int lvIndex = parent.indexOfChild(lv);
        parent.removeViewAt(lvIndex);
        mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
        mPullToRefreshListView.setOnRefreshListener(this);
        parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());
        
        mChatListView = mPullToRefreshListView.getRefreshableView();
        // Rows hold their own clickable views. Letting items take focus, and making the list
        // itself non-clickable, sends taps to those child views, which is why onListItemClick does
        // nothing.
        mChatListView.setItemsCanFocus(true);
        mChatListView.setClickable(false);
        mChatListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        
        return layout;
    }

	@Override
	public void onDestroyView() {
    	super.onDestroyView();
    }
	
    /**
     * Stores the suffix that onCreateLoader appends to mStrURL. The restart is skipped while the
     * fragment is not added; the stored suffix is then used by the next load.
     */
    public void doReload(String strReloadStr){
		mStrPara = strReloadStr;
		
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
		
		if(isAdded()){
			getLoaderManager().restartLoader(0, null, this);
		}
	}
    
	/**
	 * Return the {@link PullToRefreshListView} used by this ListFragment.
	 */
	public final PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}

	/**
	 * Create the {@link PullToRefreshListView} which will be used.
	 * 
	 * <p>
	 * You can override this method to use your own styleable, or set any
	 * custom attribute values.
	 * 
	 * @param inflater
	 * @param savedInstanceState
	 */
	protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Use PullToRefreshListView
		return new PullToRefreshListView(getActivity());
	}

	/**
	 * Runs for the pull gesture. It checks the XMPP connection, then restarts the loader;
	 * onLoadFinished later ends the refresh animation.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		xAppMgr.checkXmppConnected();
		
	
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}

		getLoaderManager().restartLoader(0, null, this);
    }

	public void doRefresh() {
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
		
		if(isAdded()){
			getLoaderManager().restartLoader(0, null, this);
		}
	}
    
    /**
     * Registers the broadcast watch and reloads each time the fragment resumes, so chats that
     * changed while it was paused appear.
     */
    public void onResume() {
        super.onResume();
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
		
        getLoaderManager().restartLoader(0, null, this);				
		setWatch();
		xAppMgr.checkXmppConnected();
    }

    @Override
    public void onPause() {
        super.onPause();
        unsetWatch();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
    }
    
/////////////////////////////////////////////////////////////////////////////////////////////////
	//Loader Manager 

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null suffix becomes empty, so the concatenated URL does not end in the text null.
		if(mStrPara == null) 
			mStrPara = "";
		
        return new xChatListLoader(getActivity(), mStrURL + mStrPara);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Set the new data in the adapter.
        if(mAdapter != null){
        	// The delivered cursor is not used; the adapter refetches chats from the XMPP service.
        	mAdapter.updateList();
        }
        
        if (mPullToRefreshListView != null) {
        	// Ends the pull animation started by onRefresh; this is also called after loads that
        	// no pull started.
        	mPullToRefreshListView.onRefreshComplete();
			// Call this so that next time the user pulls down on the
			// ListView we get notified in the OnRefreshListener
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		}
        
        // The list should now be shown.   
        if(isResumed()){ 
            // The list is revealed with animation only when the fragment is resumed; otherwise it
            // appears without animation.
            setListShown(true);
        }else{
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(mAdapter != null){
        	// Clears the adapter's items without notifying the list view.
        	mAdapter.clearList();
        }
	}


/////////////////////////////////////////////////////////////////////////////////////////////////
	//Options Menu (Action Bar Menu)

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);

        // The add-chat item opens the buddy picker, and its result arrives in onActivityResult.
        MenuItem addChatMenu = menu.add(R.string.btn_addChat);
    	addChatMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	addChatMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
    		@Override
    		public boolean onMenuItemClick(MenuItem item){
    			doSelectBuddyList();
    			return true;
    		}
    	});
    	
		if(mAdapter != null){
	        // The title shows what a tap will do: Done while editing, Edit otherwise.
	        final MenuItem editMenu = menu.add(mAdapter.isEdit() ? R.string.btn_done : R.string.btn_edit);
	    	editMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    	editMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	    		@Override
	    		public boolean onMenuItemClick(MenuItem item){
	    			if(mAdapter != null){
	    	            mAdapter.toggleEdit();
	    	        	// The item was captured as a final local, so its title is updated in place
	    	        	// without rebuilding the menu.
	    	        	editMenu.setTitle(mAdapter.isEdit() ? R.string.btn_done : R.string.btn_edit);
	    			}
	    			return true;
	    		}
	    	});
		}
    }

}
