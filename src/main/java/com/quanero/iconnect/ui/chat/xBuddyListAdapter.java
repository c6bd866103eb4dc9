package com.quanero.iconnect.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.SortedList;
import com.quanero.iconnect.xmpp.xmppBuddy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists buddies that are also contacts, sorted by status and then name, and passes a tapped
 * buddy's phone number to the parent fragment.
 */
public class xBuddyListAdapter extends BaseAdapter implements xmppBuddy.OnActionListener {
	//*//////////////(Variable definition)//////////////////////*//
	//*------------------(mCursor)	
	public Cursor mCursor;
	//*------------------(mParentFragment)
	public xBuddyListFragment mParentFragment;
	
	//*------------------(Private members)
    private final ComparatorContactListByStatusAndName<xmppBuddy> mComparator = 
    							new ComparatorContactListByStatusAndName<xmppBuddy>();
    /**
     * Adding to a SortedList keeps it ordered by mComparator, so positions change as buddies are
     * added.
     */
    private final List<xmppBuddy> itemList = 
		new SortedList<xmppBuddy>(new LinkedList<xmppBuddy>(), mComparator);

    //*//////////////////(Inner classes)/////////////////////////*//
	//*------------------(ComparatorContactListByStatusAndName)
    private static class ComparatorContactListByStatusAndName<T> implements Comparator<T> {
    	//*------------------(ComparatorContactListByStatusAndName)
        public ComparatorContactListByStatusAndName() {
        }//public ComparatorContactListByStatusAndName() 

        /*
         * (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(T c1, T c2) {
	        // The order is reversed: a higher status sorts first.
	        if ( ((xmppBuddy) c1).getStatus() < ((xmppBuddy) c2).getStatus() ) {
	            return 1;
	        }
	        else if ( ((xmppBuddy) c1).getStatus() > ((xmppBuddy) c2).getStatus() ) {
	            return -1;
	        }
	        else {
	            if ( ((xmppBuddy) c1).getName() != null
	                    && ((xmppBuddy) c2).getName() != null ) {
	                return ((xmppBuddy) c1).getName().compareToIgnoreCase(((xmppBuddy) c2).getName());
	            }
	            else {
	                // A null name on either side makes the two equal, so such buddies keep no
	                // fixed order among same-status entries.
	                return 0;
	            }
	        }
        }//public int compare(T c1, T c2)
    };//private static class ComparatorContactListByStatusAndName<T> implements Comparator<T>
	
	//*------------------(Constructor)
	private LayoutInflater mInflater;
	public xBuddyListAdapter(xBuddyListFragment inParent) {
		// The parent fragment must already be attached to an activity when the adapter is built.
		mInflater = (LayoutInflater) inParent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mParentFragment = inParent;
	}//public xBuddyListAdapter(xBuddyListFragment inParent) 

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, 
	 * android.view.ViewGroup)
	 */
	@Override
    public View getView(int inPosition, View inConvertView, 
    						ViewGroup inParent) {
		View xView = null;
		if(inConvertView == null) {
			// Inflated without a parent, so root layout parameters from the item layout are not
			// applied.
			xView = mInflater.inflate(R.layout.buddylist_item, null);
		}else {
			xView = inConvertView;
		}

		if(inPosition >= 0 && inPosition < getCount()) {
			xmppBuddy xBuddy = itemList.get(inPosition);
			// The buddy fills the recycled view itself.
			xBuddy.getView(inPosition, xView, inParent);
		}else {
			// An out-of-range position returns null, even when a recycled view was supplied.
			xView = null;
		}
		return(xView);
    }//public View getView(int inPosition, View inConvertView, ViewGroup inParent)

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
    public int getCount() {
		return itemList.size();
    }//int getCount()
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
    public long getItemId(int inPosition) {
		return itemList.get(inPosition).getID();
    }//public long getItemId(int inPosition)
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
    public Object getItem(int inPosition) {
		return itemList.get(inPosition);
    }//public Object getItem(int inPosition)
	
	/**
	 * Clears all buddies from the list.
	 */
	public void clearList() {
		itemList.clear();
	}//public void clearList()
	
	/**
	 * Rebuilds the list from the buddies that are also contacts.
	 */
	public void updateList() {
		// The list is rebuilt from scratch on each update, so buddies removed from the buddy list
		// disappear.
		itemList.clear();
		HashMap<String, xmppBuddy> xBuddyList = xAppMgr.getBuddyList().getBuddyList();
		// add to list
		for (Iterator<String> nIterator = xBuddyList.keySet().iterator(); 
				 nIterator.hasNext();) {
				 String key = nIterator.next();
				 xmppBuddy xBuddy = xBuddyList.get(key);
				 // Only buddies whose phone is a known contact are shown; each one gets this
				 // adapter as its click listener.
				 if(xAppMgr.isContactItem(xBuddy.mPhone)) {
					 xBuddy.setOnActionListener(this);
					 itemList.add(xBuddy);
				 }
		}//for (Iterator<String> nIterator = xBuddyList.keySet().iterator(); 
		// Must follow the rebuild so the list view reads the new size.
		notifyDataSetChanged();
	}//public void updateList()
	
	/*
	 * (non-Javadoc)
	 * @see com.quanero.iconnect.xmpp.xmppBuddy.OnActionListener#onClickAction(com.quanero.iconnect.xmpp.xmppBuddy)
	 */
	@Override
	public void onClickAction(xmppBuddy xBuddy) {
		Intent xData = new Intent();
		// The caller reads the number back under the key "PhoneNo".
		xData.putExtra("PhoneNo", xBuddy.mPhone);
		mParentFragment.doQuitData(xData);
	}//public void onClickAction(xmppBuddy xBuddy) 
}// public class xBuddyListAdapter extends BaseAdapter implements xmppBuddy.OnActionListener
