/*
 * Holds one chat's messages in a SortedList ordered by send time, then by ID, and binds each to a
 * chat_msg_row view that the message fills itself. updateList and addItem also mark each message
 * that starts a new date through mIsDateBegin. They use mLastMsgDate to remember the last date
 * seen.
 */
package com.quanero.iconnect.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanero.iconnect.R;
import com.quanero.iconnect.utils.SortedList;
import com.quanero.iconnect.xmpp.xmppMessage;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class xChatViewAdapter extends BaseAdapter {
	private final ComparatorListByTime<xmppMessage> mComparator = new ComparatorListByTime<xmppMessage>();
    private final List<xmppMessage> mItemList = new SortedList<xmppMessage>(new LinkedList<xmppMessage>(), mComparator);
	private LayoutInflater mInflater;
	public xChatViewFragment mParentFragment;
	public Cursor mCursor;
	public int mStyle = 0;
	public String mLastMsgDate;

	public xChatViewAdapter(xChatViewFragment parent) {
		mInflater = (LayoutInflater) parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mParentFragment = parent;
	}

	/**
	 * 데이터 클리어 함수
	 * 
	 */
	public void clearList(){
		// Resets the remembered date together with the items.
		mItemList.clear();
		mLastMsgDate = "";
	}

	/**
	 * 데이터 업데이트 함수
	 * 
	 * @param itemList
	 */
	public void updateList(List<xmppMessage> itemList){
		// Flags are set after addAll, so the scan runs in sorted order: message dates A, A, B get
		// true, false, true.
		mItemList.clear();
		mLastMsgDate = "";
		if(itemList != null){
			mItemList.addAll(itemList);

			int nCnt = mItemList.size();
			for(int i = 0 ; i < nCnt ; i++){
				xmppMessage item = mItemList.get(i);
				String cMsgDate = item.getMsgDate();
				if(cMsgDate.equalsIgnoreCase(mLastMsgDate)){
					item.mIsDateBegin = false;
				}else{
					item.mIsDateBegin = true;
					mLastMsgDate = cMsgDate;
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * 데이터 추가
	 * 
	 * @param item xmppMessage Object
	 */
	public void addItem(xmppMessage item){
		// Does not notify the list view, so callers must call notifyDataSetChanged after adding.
		// The date flag is compared against the date last recorded by updateList or addItem.
		if(item != null){
			mItemList.add(item);
			String cMsgDate = item.getMsgDate();
			if(cMsgDate.equalsIgnoreCase(mLastMsgDate)){
				item.mIsDateBegin = false;
			}else{
				item.mIsDateBegin = true;
				mLastMsgDate = cMsgDate;
			}
		}
	}
		
	@Override
	public int getCount() {
        return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
        return mItemList.get(position);
    }
	
	@Override
	public long getItemId(int position) {
        return mItemList.get(position).getID();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View nowView = convertView;
		if(nowView == null)
		{
			nowView = mInflater.inflate(R.layout.chat_msg_row, null);
		}
		
		if(position >= 0 && position < getCount()){
			xmppMessage item = mItemList.get(position);
			// The message draws itself into the row, using the fragment's activity as context.
			item.getView(mParentFragment.getActivity(), position, nowView, parent);
		}else{
			nowView = null;
		}
		return nowView;
	}

    private static class ComparatorListByTime<T> implements Comparator<T> {
        public ComparatorListByTime() { }

        /**
         * If comparing times throws, for example on a missing time, the error is printed and the
         * times count as equal. Order then falls back to message ID ascending.
         */
        public int compare(T c1, T c2) {
			int nReturn = 0;
			int nCmp = 0;
			try{
				nCmp = ((xmppMessage) c1).getMsgTime().compareTo( ((xmppMessage) c2).getMsgTime() );
			} catch (Exception e){
	      	    e.printStackTrace();
			}
            if (nCmp < 0) {
            	nReturn = -1;
            } else if (nCmp > 0) {
            	nReturn = 1;
            } else {
            	nCmp = ((xmppMessage) c1).getID() - ((xmppMessage) c2).getID();
                if (nCmp < 0) {
                	nReturn = -1;
                } else if (nCmp > 0) {
                	nReturn = 1;
                }
            }

            return nReturn;
        }
    }
}
