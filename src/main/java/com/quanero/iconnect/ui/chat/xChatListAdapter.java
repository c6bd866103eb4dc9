/*
 * Backs the chat list screen. It keeps xmppChat entries in a SortedList ordered by level, then by
 * newest last message, then by name, and binds each one to a chatlist_item row. The parent
 * fragment calls updateList when its loader finishes, and updateList refills the list from the
 * XMPP service's chat list. Each row's child views carry the bound chat in their tag, so the three
 * click listeners can open the chat, call its phone number, or delete it from both the service
 * list and this adapter. mIsEdit, flipped by toggleEdit, decides whether delete buttons show.
 */
package com.quanero.iconnect.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.utils.SortedList;
import com.quanero.iconnect.xmpp.aidl.IChatList;
import com.quanero.iconnect.xmpp.aidl.IMessageListener;
import com.quanero.iconnect.xmpp.xmppChat;
import com.quanero.iconnect.xmpp.xmppChatList;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class xChatListAdapter extends BaseAdapter {
	private static final String TAG = "xChatListAdapter";
	
    private final ComparatorContactListByTimeAndName<xmppChat> mComparator = new ComparatorContactListByTimeAndName<xmppChat>();
    /**
     * Insertion goes through the comparator, so positions follow sort order, not the order items
     * were added. getItem, getItemId and getView all index into that sorted order.
     */
    private final List<xmppChat> itemList = new SortedList<xmppChat>(new LinkedList<xmppChat>(), mComparator);
    private LayoutInflater mInflater;
    public xChatListFragment mParentFragment;
    public Cursor mCursor;
    public int mStyle = 0;
    public boolean mIsEdit = false;

    public xChatListAdapter(xChatListFragment parent) { 
    	mInflater = (LayoutInflater) parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    	this.mParentFragment = parent;
    }
    
    public boolean isEdit(){
    	return mIsEdit;
    }
    
    /**
     * Opens the chat bound to the tapped row. A view without a chat in its tag is ignored.
     */
    private final View.OnClickListener mPrimaryActionListener = new View.OnClickListener() {
        public void onClick(View v) {
			xmppChat xChat = (xmppChat) v.getTag();
			if (xChat != null) {
				onClickAction(xChat);
			}
        }
    };
    
    /**
     * Places a call to the bound chat's phone number, using the fragment's activity as context.
     */
    private final View.OnClickListener mSecondaryActionListener = new View.OnClickListener() {
        public void onClick(View v) {
			xmppChat xChat = (xmppChat) v.getTag();
			if (xChat != null) {
				xAppMgr.doCallout(mParentFragment.getActivity(), xChat.mPhone);
			}
        }
    };
    
    /**
     * Deletes by chat ID from the service-side chat list first, then removes the same object from
     * the local list and redraws. If the service list is unavailable, only the local entry goes
     * away.
     */
    private final View.OnClickListener mDeleteActionListener = new View.OnClickListener() { 
        public void onClick(View v) {
			xmppChat xChat = (xmppChat) v.getTag();
			if (xChat != null) {
				xmppChatList xChatList = xAppMgr.getChatList();
				if(xChatList != null){
					xChatList.deleteItem(xChat.mChatID);
				}
				itemList.remove(xChat);
				notifyDataSetChanged();
			}
        }
    };
    

    public void onClickAction(xmppChat xChat){
    	Intent it = new Intent(mParentFragment.getActivity(), xChatViewActivity.class);
		it.putExtra("EXTRA_CHAT_ID", xChat.mChatID);
		mParentFragment.startActivity(it);
    }
    
    public void clearList(){
        itemList.clear();
    }
    
    /**
     * Rebuilds from scratch. On RemoteException the error is logged and the list stays empty, but
     * the view is still notified so stale rows disappear.
     */
    public void updateList(){
        itemList.clear();

    	try{
	    	IChatList pChatList = xAppMgr.getXmppChatList();
	    	
	    	if(pChatList != null){
	    		List<xmppChat> chatList = pChatList.getChatList();
	    		itemList.addAll(chatList);
	    	}
	    	
    	}catch(RemoteException e){
    		Log.e(TAG, e.getMessage());
    	}

		notifyDataSetChanged();
    }
    
    public void toggleEdit(){
    	mIsEdit = !mIsEdit;
    	notifyDataSetChanged();
    }

    /**
     * Only chats in the list at call time get the listener. Chats added by a later updateList are
     * not covered unless this runs again.
     */
    public void setMessageListener(IMessageListener listener){
    	for(xmppChat xChat : itemList){
    		xChat.addMessageListener(listener);
   		}
    }
    
	@Override
	public int getCount() {
        return itemList.size();
	}

	@Override
	public Object getItem(int position) {
        return itemList.get(position);
    }
	
	@Override
	public long getItemId(int position) {
        return itemList.get(position).getID();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View nowView = convertView;
		if(nowView == null)
		{
			nowView = mInflater.inflate(R.layout.chatlist_item, null);
			
			// The holder is built once per inflated row and stored in the row's tag, so recycled
			// rows skip the findViewById lookups.
			final ListItemViews views = ListItemViews.fromView(nowView);
			
			views.mPrimaryView.setClickable(true);
	        views.mPrimaryView.setOnClickListener(mPrimaryActionListener);

	        views.mActionView.setClickable(true);
	        views.mActionView.setOnClickListener(mSecondaryActionListener);

			nowView.setTag(views);
		}
		
		if(position >= 0 && position < getCount()){
			ListItemViews views = (ListItemViews) nowView.getTag();
			if(views != null){
				// The delete listener is attached on every bind in edit mode, because a recycled
				// row may have been inflated while edit mode was off.
				if(mIsEdit){
					views.mDeleteView.setVisibility(View.VISIBLE);
			        views.mDeleteView.setClickable(true);
			        views.mDeleteView.setOnClickListener(mDeleteActionListener);
				}else{
					views.mDeleteView.setVisibility(View.GONE);
				}
				xmppChat xChat = itemList.get(position);
				if(xChat != null){
					views.mPrimaryView.setTag(xChat);
					views.mActionView.setTag(xChat);
					views.mDeleteView.setTag(xChat);
					// Chats below level 10 never show the call or delete buttons, even in edit
					// mode. For example, a level 5 chat with mIsEdit true first has delete made
					// visible above, then hidden here.
					if(xChat.getLevel() < 10){
						views.mActionView.setVisibility(View.GONE);
						views.mDeleteView.setVisibility(View.GONE);
					}else{
						views.mActionView.setVisibility(View.VISIBLE);
					}
					// The chat object fills in the rest of the row's content itself.
					xChat.getView(position, nowView, parent);
				}
			}		
		}else{
			// An out-of-range position returns a null view instead of throwing.
			nowView = null;
		}
		return nowView;
	}

    private static class ComparatorContactListByTimeAndName<T> implements Comparator<T> {
        public ComparatorContactListByTimeAndName() { }

        /**
         * Orders by level ascending, then by last message time with newer first, then by name
         * ignoring case. If either argument is null, the two compare as equal. Example: at equal
         * level, a chat with no time meets one last active in the past. The missing time becomes
         * now, compareTo is positive, the result is -1, and the chat with no time sorts first.
         */
        public int compare(T c1, T c2) {
			int nReturn = 0;
			if(c1 != null && c2 != null){
				// 등급 기준 정렬
				int nLevel1 = ((xmppChat) c1).getLevel();
				int nLevel2 = ((xmppChat) c2).getLevel();
				int nCmp = nLevel1 - nLevel2;
				if(nCmp > 0){
					nReturn = 1;
				}else if(nCmp < 0){
					nReturn = -1;
				}else{
					// 날짜 기준 역순 정렬
					Date date1 = ((xmppChat) c1).getLastMsgTime();
					Date date2 = ((xmppChat) c2).getLastMsgTime();
					// A missing last-message time is replaced with one current time per compare,
					// so two items with no time compare equal.
					Date dateNow = new Date();
					if(date1 == null)
						date1 = dateNow;
					if(date2 == null)
						date2 = dateNow;
					nCmp = date1.compareTo(date2);
	                if (nCmp < 0) {
	                	nReturn = 1;
	                }else if(nCmp > 0){
	                	nReturn = -1;
					}else{
						// 이름 순 정렬
		                nReturn = ((xmppChat) c1).getName().compareToIgnoreCase(((xmppChat) c2).getName());
					}
				}
			}
            return nReturn;
        }
    }

    /**
     * Holder for the four child views of a chatlist_item row, looked up once by fromView.
     */
    public static class ListItemViews {
        public final ImageView mPhotoView;
        public final View mPrimaryView;
        public final View mActionView;
        public final View mDeleteView;

        private ListItemViews(
                ImageView photoView, View primaryView, View actionView, View deleteView) {
            this.mPhotoView = photoView;
            this.mPrimaryView = primaryView;
            this.mActionView = actionView;
            this.mDeleteView = deleteView;
        }
        
        public static ListItemViews fromView(View view) {
            return new ListItemViews(
                    (ImageView) view.findViewById(R.id.avatar),
                    view.findViewById(R.id.primary_view),
                    view.findViewById(R.id.action_view),
                    view.findViewById(R.id.action_delete)
                    );
        }
    }

}
