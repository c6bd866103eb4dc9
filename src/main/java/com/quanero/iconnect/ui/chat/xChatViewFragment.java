package com.quanero.iconnect.ui.chat;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.xmpp.aidl.IChat;
import com.quanero.iconnect.xmpp.aidl.IChatList;
import com.quanero.iconnect.xmpp.aidl.IMessageListener;
import com.quanero.iconnect.xmpp.aidl.IXmppMessage;
import com.quanero.iconnect.xmpp.xmppChat;
import com.quanero.iconnect.xmpp.xmppMessage;

/**
 * @note <p>A fragment showing the messages of one chat.</p>
 */
public class xChatViewFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshBase.OnRefreshListener<ListView>, TextView.OnEditorActionListener {

	private final static String THIS_FILE = "xChatViewFragment";

	/**
	 * @note <p>The chat id</p>
	 */
	public static final String EXTRA_CHAT_ID = "EXTRA_CHAT_ID";

	private View mLayout = null;
	private EditText mInputField;
	private Button mSendButton;

	public xChatViewAdapter mAdapter;

	/**
	 * @see {@link ChatMsgListener}
	 */
	private final ChatMsgListener mChatMsgListener = new ChatMsgListener();

	private Handler mHandler = new Handler();

	public ListView mMessageListView = null;
	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * @note <p>The chat ID</p>
	 */
	public String mChatID = null;

	/**
	 * {@link #doChat()}
	 */
	public xmppChat mChat = null;

	public static interface OnQuitListener {
		public void onQuit();
	}
	private OnQuitListener quitListener;
	////////////////////////////////////////////////////////////

	/**
	 * @param l quitListener
	 */
	public void setOnQuitListener(OnQuitListener l) {
		this.quitListener = l;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    	setHasOptionsMenu(true);

		Bundle args = getArguments();

		mAdapter = new xChatViewAdapter(this);
    	this.setListAdapter(mAdapter);

    	// Load the chat ID from the arguments
		if(args != null) {

			mChatID = args.getString(EXTRA_CHAT_ID);

			/**
			 * @warning Must clear for next chat id
			 */
			mChat = null;
		}

		doChat();

        this.getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Looks up the chat for {@link #mChatID}, opens it and loads its messages into the adapter.
	 */
	public void doChat() {
		if (mChatID != null) {

			IChatList chatList = xAppMgr.getXmppChatList();

			if (chatList != null) {

				try {

					// The chat is looked up only once per chat id; onActivityCreated resets mChat
					// so a new id is fetched instead of reusing the previous chat.
					if (mChat == null) {
						mChat = chatList.getChat(mChatID);
					}

					if (mChat != null) {

						mChat.setOpen(true);
						// doChat runs again on every load finish and on send when mChat is null,
						// so this registration can be repeated for the same chat.
						mChat.addMessageListener(this.mChatMsgListener);

						ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();
						if (actionBar != null) {
							actionBar.setTitle(mChat.mName);
							actionBar.setSubtitle(mChat.mPhone);
	
						}

						// History is reloaded and the whole list replaced from the chat on each
						// call, so messages added through the listener are refreshed from the chat
						// here.
						mChat.loadChatHistory();

						mAdapter.updateList(mChat.getMessages());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called to have the fragment instantiate its user interface view.
	 */
	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLayout = inflater.inflate(R.layout.chat, container, false);

		if (mLayout != null) {

			// Use better PullToRefreshListView to replace layout current list view<
	    	final ListView lv = (ListView) this.mLayout.findViewById(R.id.chat_messages);
	    	final ViewGroup lvp = (ViewGroup) lv.getParent();
	    	final int lvIndex = lvp.indexOfChild(lv);

	    	lvp.removeViewAt(lvIndex);

	    	this.mPullToRefreshListView = this.onCreatePullToRefreshListView(inflater, savedInstanceState);

	    	mPullToRefreshListView.setOnRefreshListener(this); // Set a listener to be invoked when the list should be refreshed.
	    	lvp.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());

	    	this.mMessageListView = this.mPullToRefreshListView.getRefreshableView();
			mMessageListView.setItemsCanFocus(true); // to blocks the ListView from intercepting the focus away from it's items
			mMessageListView.setClickable(false);
			mMessageListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			mMessageListView.setDivider(null);
			mMessageListView.setDividerHeight(0);
			// With ALWAYS_SCROLL and stacking from the bottom, the list follows new messages and
			// short chats sit against the input field.
			mMessageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

			mMessageListView.setStackFromBottom(true);
	    	// Use better PullToRefreshListView to replace layout list view>

			mInputField = (EditText) mLayout.findViewById(R.id.btn_typeHere);
			mInputField.setOnEditorActionListener(this);
			mInputField.requestFocus();

			mSendButton = (Button) this.mLayout.findViewById(R.id.btn_sendMsg);
			if (mSendButton != null) {
				mSendButton.setOnClickListener(new View.OnClickListener() {
			    	
					public void onClick(View v) {
						xChatViewFragment.this.sendMessage();
					}
			    });
			}
		}

		return mLayout;
	}
    
	/**
	 * Sends the message when the IME send action is triggered on the input field.
	 */
	@Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

		boolean handled = false;

		if (view == this.mInputField && actionId == EditorInfo.IME_ACTION_SEND) {

			this.sendMessage();
			handled = true;
		}

		return handled;
	}
	
	/**
	 * Sends the text of {@link #mInputField} to the chat and adds it to the list.
	 */
	private void sendMessage() {
		// Mark connection
		xAppMgr.checkXmppConnected();

		String inputContent = this.mInputField.getText().toString();
		// Empty input sends nothing and leaves the field as is; whitespace-only text is still
		// sent.
		if (!"".equals(inputContent)) {
		
			// The message is built before the chat is known, so it is added to the list below even
			// when no chat could be found or sending threw.
			xmppMessage msgToSend = new xmppMessage(this.mChatID, xmppMessage.MSG_TYPE_CHAT);
			msgToSend.setBody(inputContent);
			
			try {
				if (mChat == null) {
					doChat();
				}
				if (mChat != null) {
					mChat.sendMessage(msgToSend);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, e.getMessage());
			}

			// Add on list item
			mAdapter.addItem(msgToSend);
			mAdapter.notifyDataSetChanged();

			this.mInputField.setText(null);

			// Only for these three chat ids, a message of the form "$debug$:<level>" also changes
			// the log level; the message itself is still sent first.
			if ((mChatID.equals("000000000001@iconnect")
			  || mChatID.equals("000000000002@iconnect")
			  || mChatID.equals("000000000003@iconnect"))
			 && inputContent.startsWith("$debug$:")) {

				// "$debug$:<level>" sets the log level
				try {
					// Eight is the length of the "$debug$:" prefix, so "$debug$:3" yields level 3;
					// a prefix with nothing after it is ignored, and a non-number is caught below.
					if (inputContent.length() > 8) {
						int nLevel = Integer.valueOf(inputContent.substring(8));
						Log.setLogLevel(nLevel);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// Marks the chat closed and stops its messages when the view goes away; onResume and onPause
		// toggle the same flag while the fragment is visible.
		if (this.mChat != null) {
			mChat.setOpen(false);
			mChat.removeMessageListener(this.mChatMsgListener);
		}
	}

	/**
	 * Refreshes the list and restarts the loader if the fragment is added.
	 */
	public void doReload(String fromFullJID) {

		// Restarting the loader ends in onLoadFinished, which calls doChat to reload the history.
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}

		// getLoaderManager must not be used once the fragment is detached, so a reload for a
		// detached fragment only notifies the adapter.
		if (this.isAdded()) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	
	/**
	 * Return the {@link PullToRefreshListView} being used by this Fragment.
	 * <p>The {@link PullToRefreshListView} is not guaranteed to have been created before this
	 * methods returns.</p>
	 *
	 * @return The {@link PullToRefreshListView} used by the Fragment.
	 */
	public final PullToRefreshListView getPullToRefreshListView() {
	    return mPullToRefreshListView;
	}

	/**
	 * This method will be called from {@link #onCreateView} to allow the creation of custom
	 * in order to change some of the properties of the ListView.
	 *
	 * @return ListView used in the app.
	 */
	protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater,
	        Bundle savedInstanceState) {
	    return new PullToRefreshListView(this.getActivity());
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}

		this.getLoaderManager().restartLoader(0, null, this);
	}
	
    public void onResume() {

    	super.onResume();

		xAppMgr.checkXmppConnected();

    	// Time update
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}

    	this.getLoaderManager().restartLoader(0, null, this);

		if (this.mChat != null) {
			mChat.setOpen(true);
		}
    }

    public void onPause() {

    	super.onPause();

		if (this.mChat != null) {
			mChat.setOpen(false);
		}
    }

	
	/**
	 * Called when an item is clicked in the list view.
	 *
	 * @param listView the parent view.
	 * @param view the view that was clicked in the list.
	 * @param position the position of the item that was clicked.
	 * @param id the id of the row in the database representing the item that was clicked.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new xChatViewLoader(this.getActivity(), this.mChatID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.doChat();

		if (this.mPullToRefreshListView != null) {
			mPullToRefreshListView.onRefreshComplete();
			// Pull-down mode is set again after each load so the list keeps accepting a new pull.
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (this.mAdapter != null) {
			this.mAdapter.clearList();
		}
	}

	 /**
     * Adds a call-out item to the options menu.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
  		final MenuItem callMenu = menu.add(R.string.btn_callout);
  		callMenu.setIcon(R.drawable.ic_menu_call);
  		callMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  		callMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	// With no chat resolved there is no phone number, so the menu item does nothing
            	// but still reports the click as handled.
            	if (xChatViewFragment.this.mChat != null) {
            		xAppMgr.doCallout(xChatViewFragment.this.getActivity(), mChat.mPhone);
            	}
            	return true;
            }
        });
    }

	 
	/**
	 * Callbacks come from the chat service, not the UI thread: items are added and the adapter is
	 * notified through mHandler on the main thread.
	 */
	private class ChatMsgListener extends IMessageListener.Stub {

		public ChatMsgListener() {
		}
	
		@Override
	    public void processMessage(IChat chat, IXmppMessage message) {
	
	        try {

	            if (message != null) {
	
	            	// Skip receipt messages (type 400)
	            	if (message.getMsgType() != 400) {
		                // Add the incoming message to the list view
		                if (message.getBody() != null) {
	
			                // Only local xmppMessage instances can be added to the adapter; other
			                // IXmppMessage implementations are skipped.
			                if (message instanceof xmppMessage) {
			                		
			                	final xmppMessage xmppMsg = (xmppMessage) message;
			                	
				        		// Add on list item and notify on the UI thread through the Handler
				                mHandler.post(new Runnable() {
				            	    public void run() {
				            	    	xChatViewFragment.this.mAdapter.addItem(xmppMsg);
				            	    	xChatViewFragment.this.mAdapter.notifyDataSetChanged();
				            	    }
				            	});
			                }
		                }
	            	}
	            } else {
	            	mHandler.post(new Runnable() {
	        	    	public void run() {
	        	    		xChatViewFragment.this.mAdapter.notifyDataSetChanged();
	        	    	}
	        	    });
	            }

	        } catch (Exception e) {
	        	Log.e(THIS_FILE, e.getMessage());
	        }
	    }
	
	    public void stateChanged(IChat chat) {

		}

		@Override
		public void otrStateChanged(String sessionID) throws RemoteException {

		}

	}
}
