/*
 * Shows a list screen whose content is a JSON object loaded from a URL, and turns action strings
 * such as "http:", "menu:", "web:", "run:", "sms:" or "pop:" into child screens, browser or app
 * launches, background posts and returns. onActivityCreated takes the URL from the arguments or
 * from xAppMgr, installs the adapter and starts loader 0. Each refresh path restarts that loader
 * with mStrURL plus mStrPara. onLoadFinished hands the JSON to the adapter and applies the
 * adapter's style bits to the list. Child screens report back through REQ_SUB_MENU results
 * carrying a "Level" count, which is passed up one screen at a time through OnQuitListener.
 */
package com.quanero.iconnect.ui.appdata;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Compatibility;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.widgets.SideBar;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * The Class xJsonSubFragment.
 */
@SuppressLint("NewApi")
public class xJsonSubFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<JSONObject>, PullToRefreshBase.OnRefreshListener<ListView> {
	/**
	 * Tag passed to Log for every message from this fragment.
	 */
	private static final String THIS_FILE = "xJsonSubFragment";	
	/**
	 * Request codes read in onActivityResult; a result under REQ_PICK_IMAGE reaches the default
	 * case and nothing is done with it.
	 */
	public static final int REQ_PICK_IMAGE = 0x0100;
	public static final int REQ_PICK_AVATAR = 0x0101; 
	public static final int REQ_SUB_MENU = 0x0200; 
	 
	/**
	 * Intent extra and argument key holding the URL a screen loads.
	 */
	public  static final String EXTRA_STR_URL = "EXTRA_STR_URL"; 
	public  String mStrURL;
	/**
	 * Suffix appended to mStrURL when the loader is created; "reload:" actions set it, and it is
	 * treated as empty while null.
	 */
	public  String mStrPara;
	xJsonListAdapter mAdapter;
	/**
	 * True when no arguments were given and the URL came from xAppMgr.getMenuMoreStrURL(); each
	 * onResume then also runs xAppMgr.doUserCheck().
	 */
	private boolean mIsMenuMore = false;
	
	  // Pull to Refresh List View
	  private PullToRefreshListView mPullToRefreshListView;
	  // ListView
	  ListView mMessageListView = null;
	  /**
	   * Built in onCreateView: the side bar indexes the list, and the bottom bar starts hidden and
	   * is handed to the adapter after each load.
	   */
	  private SideBar mSideBarView;
	  private ViewGroup mBottomBarView;
	  /**
	   * Receives return intents from doQuitData; while it is null, "ret:N", "pop:" and upward
	   * level passing have no effect.
	   */
	  private OnQuitListener mQuitListener = null;
	  
	  public void setOnQuitListener(OnQuitListener listener) {
		  mQuitListener = listener; 
	  }

	  /**
	   * Forwards xData to the listener, if one is set, so the hosting screen decides how to close
	   * and report back.
	   */
	  public void doQuitData(Intent xData) {
		  if(mQuitListener != null) mQuitListener.onQuit(xData);
	  }
	  
	  public static interface OnQuitListener {
		public void onQuit(Intent xData);
	  }
	  
	  //-----Image pick process---------------------------------------
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // Cancelled or failed results are dropped before the request code is looked at.
		  if (resultCode != SherlockFragmentActivity.RESULT_OK) { return;}
		  
		  switch (requestCode) {
		  // The picked image's URI goes straight to xAppMgr as the user's avatar.
		  case REQ_PICK_AVATAR:
			  if (data != null) {
				  Uri selectedImage = data.getData();
				  xAppMgr.setMyAvatar(selectedImage);
			  }
			  break;
		  case REQ_SUB_MENU:
			  if (data != null) {
				  Bundle extras = data.getExtras();
				  if(extras != null) {
					  String retURL = extras.getString("retURL");
					  // "Level" counts how many more screens must close before retURL runs; a
					  // missing Level reads as 0.
					  int nLevel = extras.getInt("Level");
					  // Example: a child returns Level 3, so this screen reports Level 2 with the
					  // same retURL to its own listener; the screen that receives Level 1 runs
					  // retURL itself through doActionCmd.
					  if(nLevel > 1) {
						  nLevel--;
						  Intent it = new Intent();
						  it.putExtra("Level", nLevel);
						  it.putExtra("retURL", retURL);
						  doQuitData(it);
					  }
					  else {
						  if(retURL != null) doActionCmd(retURL);
					  }
				  }
			  }
			  break;
			  
		  default:
			  break;
		  }
	  }	  
	  
	  /**
	   * Opens the gallery picker; an action beginning "avatar:me" uses REQ_PICK_AVATAR so
	   * onActivityResult stores the result as the avatar, and any other action uses
	   * REQ_PICK_IMAGE.
	   */
	  public void doImagePicker(String actionStr) {
		  Intent it;
		  it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		  if (actionStr.startsWith("avatar:me")) { 
			  startActivityForResult(it, REQ_PICK_AVATAR);
		  }
		  else startActivityForResult(it, REQ_PICK_IMAGE);
	  }	  
	  
	  
	  
	  /**
	   * Only strings beginning "http:" start a background post, and the whole string is passed to
	   * xHttpTask unchanged.
	   */
	  public void doObjectCmd(String cActionStr) {
		  if (cActionStr.startsWith("http:")) {
			  new xHttpTask().execute(cActionStr);
		  }		
	  }
	  
	  public void doActionCmd(String cActionStr) {
		  if (cActionStr.startsWith("http:")) {
			  Intent it;
			  it = new Intent(getActivity(), xJsonSubActivity.class);
			  it.putExtra(EXTRA_STR_URL, cActionStr);
			  startActivityForResult(it, REQ_SUB_MENU);
		  }
		  else if (cActionStr.startsWith("menu:")) {
			  // The text after "menu:" is a key that xAppMgr turns into the URL the child screen
			  // loads.
			  String menuURL = xAppMgr.getMenuCmdURL(cActionStr.substring(5));
			  Intent it;
			  it = new Intent(getActivity(), xJsonSubActivity.class);
			  it.putExtra(EXTRA_STR_URL, menuURL);
			  startActivityForResult(it, REQ_SUB_MENU);
		  }
		  else if (cActionStr.startsWith("image:")) {
			  doImagePicker(cActionStr.substring(6));
		  }
		  else if (cActionStr.startsWith("ret:")) {
			  // "ret:" alone finishes this activity; "ret:N" reports Level N to the listener
			  // instead, and N must parse as an integer.
			  String cArg = cActionStr.substring(4);
			  

			  if(cArg != null && cArg.length() > 0) {
				  int nLevel = Integer.valueOf(cArg);
				  Intent it = new Intent();
				  it.putExtra("Level", nLevel);
				  doQuitData(it);
			  }
			  else getActivity().finish();
		  } 
		  else if (cActionStr.startsWith("reload:")) {
			  // The text after "reload:" becomes mStrPara, so the list reloads from mStrURL plus
			  // that text.
			  doReload(cActionStr.substring(7));
		  } 
		  else if (cActionStr.startsWith("web://")) {
			  Intent it;
			  it = new Intent(getActivity(), xJsonWebActivity.class);
			  it.putExtra(EXTRA_STR_URL, "http:" + cActionStr.substring(4));
			  startActivityForResult(it, REQ_SUB_MENU); 
		  } 
		  else if (cActionStr.startsWith("web:")) {
			  Intent it;
			  it = new Intent(getActivity(), xJsonWebActivity.class);
			  it.putExtra(EXTRA_STR_URL, "http://" + cActionStr.substring(4));
			  startActivityForResult(it, REQ_SUB_MENU); 
		  } 
		  else if (cActionStr.startsWith("webs://")) {
			  Intent it;
			  it = new Intent(getActivity(), xJsonWebActivity.class);
			  // Same as the "web" forms but with https; substring(5) skips "webs:".
			  it.putExtra(EXTRA_STR_URL, "https:" + cActionStr.substring(5));
			  startActivityForResult(it, REQ_SUB_MENU); 
		  } 
		  else if (cActionStr.startsWith("webs:")) {
			  Intent it;
			  it = new Intent(getActivity(), xJsonWebActivity.class);
			  it.putExtra(EXTRA_STR_URL, "https://" + cActionStr.substring(5));
			  startActivityForResult(it, REQ_SUB_MENU); 
		  } 
		  else if (cActionStr.startsWith("xweb://")) {
              try {
                  Log.v(THIS_FILE, "xweb:http:" + cActionStr.substring(5));
                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http:" + cActionStr.substring(5)));
                  startActivity(browserIntent);
              } catch (Exception e) {
                  e.printStackTrace();
             }
		  } 
		  else if (cActionStr.startsWith("xweb:")) {
              try {
                  Log.v(THIS_FILE, "xweb:http:" + cActionStr.substring(5));
                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + cActionStr.substring(5)));
                  startActivity(browserIntent);
              } catch (Exception e) {
                  e.printStackTrace();
             }
		  } 
		  else if (cActionStr.startsWith("xwebs://")) {
	            try {
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https:" + cActionStr.substring(6)));
	                startActivity(browserIntent);
	            } catch (Exception e) {
	                e.printStackTrace();
	           }
		  } 
		  else if (cActionStr.startsWith("xwebs:")) {
	            try {
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + cActionStr.substring(6)));
	                startActivity(browserIntent);
	            } catch (Exception e) {
	               e.printStackTrace();
	          }
		  } 
		  else if (cActionStr.startsWith("run:")) {
		      try {
		    	  String param[] = cActionStr.substring(4).split("\\:");
		    	  if(param.length >= 2) {
		    		  Intent it = new Intent();
		    		  it.setClassName(param[0], param[1]);
		    		  it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		    		  startActivity(it);
		    	  }
		    	  else if(param.length >= 1) {
		    		PackageManager pm = getActivity().getPackageManager();
		    		Intent it = pm.getLaunchIntentForPackage(param[0]);
		    		startActivity(it);
		    	  }
		      } catch (Exception e) {
		          e.printStackTrace();
		      }
		  }
		  else if (cActionStr.startsWith("xrun:")) {
		      try {
		    	  String param[] = cActionStr.substring(5).split("\\:");
		    	  if(param.length >= 2) {
		    		  Intent it = new Intent();
		    		  it.setClassName(param[0], param[1]);
		    		  it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		    		  startActivity(it);
		    	  }
		    	  else if(param.length >= 1) {
		    		PackageManager pm = getActivity().getPackageManager();
		    		Intent it = pm.getLaunchIntentForPackage(param[0]);
		    		startActivity(it);
		    	  }
		      } catch (Exception e) {
		          e.printStackTrace();
		      }
		  }
		  else if (cActionStr.startsWith("sms:")) {
			  // Format "sms:number?body=text|next", where the part after '|' is an optional
			  // follow-up action run after the message screen is started.
			  String xArgAry[] = cActionStr.substring(4).split("\\|");
			  String cSmsArg = xArgAry[0];
			  String cNextURL = null;
			  
			  if(xArgAry.length > 1) {
				  cNextURL = xArgAry[1];
			  }
			  try {
				  String cSmsNo = null;
				  String cSmsText = null;
				  String strAry[] = cSmsArg.split("\\?");
				  cSmsNo = strAry[0];
				  if(strAry.length > 1) {
					  for(String param:strAry[1].split("\\&")) {
						  String[] pair = param.split("\\=");
						  String key = pair[0];
						  String strValue = "";
						  // A pair with an empty value splits to one element, so value is never
						  // empty here and charAt(0) is defined.
						  if(pair.length > 1) {
							  String value = pair[1];
							  // "@key" takes the text from xAppMgr.getStringValue(key); any other
							  // value is URL-decoded, so "body=Hi%20there" gives "Hi there".
							  if(value.charAt(0) == '@') {
								  value = xAppMgr.getStringValue(value.substring(1));
							  }
							  else {
								  value = URLDecoder.decode(value, "UTF-8");
							  }
							  strValue = value;
						  }
						  if(key != null && key.equals("body")) {
							  cSmsText = strValue;
						  }
					  }
					  // The compose screen opens only with a number longer than one character and
					  // a non-empty body; keys other than "body" are read but not used.
					  if(cSmsNo != null && cSmsNo.length() > 1 && (cSmsText != null  && cSmsText.length() > 0)) {
						  Log.v(THIS_FILE, "SendSMS:" + cSmsNo + ":(" + cSmsText + ")");
						  startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + cSmsNo)).putExtra("sms_body", cSmsText));
					  }
				  }
				  // The follow-up runs even when no message screen was opened, and it must be
				  // longer than one character.
				  if(cNextURL != null && cNextURL.length() > 1) {
					  doActionCmd(cNextURL);
				  }
			} catch (Exception e) {
				e.printStackTrace();
			}
		  } 
		  else if (cActionStr.startsWith("post:")) {
			  // The rest of the string is posted in the background; xHttpTask handles the optional
			  // "level|" prefix.
			  new xHttpTask().execute(cActionStr.substring(5));
		  }
		  else if (cActionStr.startsWith("pop:")) {
			  // "pop:url" reports Level 0 with retURL "url"; "pop:2|url" reports Level 2, and the
			  // leading number must parse as an integer.
			  String cArg = cActionStr.substring(4);
			  String strURL;

			  String pair[]=cArg.split("\\|");  
			  int nLevel = 0;
			  if(pair.length > 1) {
					strURL = pair[1];
					nLevel = Integer.valueOf(pair[0]);
			  }
			  else {
				  strURL = pair[0];
			  }
			  Intent it = new Intent();
			  it.putExtra("Level", nLevel);
			  it.putExtra("retURL", strURL);
			  doQuitData(it);
		  }
		  else if (cActionStr.startsWith("alert:")) {
			  // Shows the text in a dialog that leaves the screen open after OK.
			  String strAlert = cActionStr.substring(6);
			  showAlert(strAlert, false);
		  }
	  }
	  
	  /**
	   * Shows a modal message with only an OK button; when isRet is true, OK also finishes the
	   * activity. Failures while building or showing the dialog are logged, not thrown.
	   */
	  public void showAlert(String strAlert, final boolean isRet) {
		  try {
			  new AlertDialog.Builder(getActivity())
									.setTitle("")
									.setMessage(strAlert)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if(isRet) getActivity().finish();
											}
									})
									.setCancelable(false)
									.create()
									.show();
		 } catch (Exception e1) {
			 Log.e(THIS_FILE, "error while trying to show dialog");
		 }

	  }
	  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(xAppMgr.getStringByID(R.string.no_data));

		// We have a menu item to show in action bar.
		setHasOptionsMenu(true);
	
		// The arguments decide the source: EXTRA_STR_URL when arguments exist, otherwise the
		// menu-more URL from xAppMgr.
		Bundle xArg = this.getArguments();
		if(xArg != null) mStrURL = xArg.getString(EXTRA_STR_URL);
		else {
			mStrURL = xAppMgr.getMenuMoreStrURL();
			mIsMenuMore = true;
		}
		mAdapter = new xJsonListAdapter(this);
		setListAdapter(mAdapter);
		// The list stays hidden until onLoadFinished shows it.
		setListShown(false);
		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
	}
	
	
	/**
	 * Scales dp by screen density and truncates: 12 dp at density 1.5 gives 18 px, and at density
	 * 1.33 gives 15 px. Needs an attached activity.
	 */
	public int convertDpToPixel(float dp){
		Context context = this.getActivity();
	    Resources resources = context.getResources();
	    @SuppressWarnings("deprecation")
		DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * metrics.density;
	    return (int)px;
	}	
	
	/**
	 * Reloads from the same URL and parameter; xHttpTask calls this after a post.
	 */
	public void doRefresh() {
		if(this.mAdapter != null) this.mAdapter.notifyDataSetChanged();
		getLoaderManager().restartLoader(0, null, this);
	}

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The superclass view holds the standard ListView, which is swapped for a
    // PullToRefreshListView so pull gestures reach onRefresh.
    View root = super.onCreateView(inflater, container, savedInstanceState);

    // Remove ListView and add PullToRefreshListView in its place.
    ListView lv = (ListView)root.findViewById(android.R.id.list);
    ViewGroup parent = (ViewGroup)lv.getParent();
    int lvIndex = parent.indexOfChild(lv);
    parent.removeViewAt(lvIndex);

    //Add PullToRefreshListView to fragment.
    mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
    mPullToRefreshListView.setOnRefreshListener(this);
    mMessageListView = mPullToRefreshListView.getRefreshableView();

    // First layer: a full-size page with the bottom bar aligned to the bottom and the list above
    // it.
    RelativeLayout pPage = new RelativeLayout(getActivity());
	ViewGroup.LayoutParams pp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    pPage.setLayoutParams(pp);
    parent.addView(pPage);
    
    //Add BottomBar 
    this.mBottomBarView = new RelativeLayout(getActivity());
  	RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	bp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    mBottomBarView.setLayoutParams(bp);
    // The list's ABOVE rule refers to id 1, so changing one requires changing the other.
    mBottomBarView.setId(1);
    pPage.addView(mBottomBarView);
    
    
    //Addlist View   
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	lp.addRule(RelativeLayout.ABOVE, 1);
    mPullToRefreshListView.setLayoutParams(lp);
    pPage.addView(mPullToRefreshListView);
    
    this.mBottomBarView.bringToFront();
    // Hidden until the adapter uses it after a load.
    this.mBottomBarView.setVisibility(View.GONE);
    
    
    //Add SIDE Bar layout 
    this.mSideBarView = new SideBar(getActivity());
    RelativeLayout pLayout = new RelativeLayout(getActivity());
	ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    pLayout.setLayoutParams(vp);
    parent.addView(pLayout);
    
    int nH = ViewGroup.LayoutParams.MATCH_PARENT;
    int nW = convertDpToPixel(12);
	RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(nW, nH);
	sp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    this.mSideBarView.setLayoutParams(sp);
    pLayout.addView(this.mSideBarView);
    
	 // Set list view focus and clickable abilities
	 mMessageListView.setItemsCanFocus(true);  
	 mMessageListView.setClickable(false);
	 mMessageListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);  
	
    if(this.mSideBarView != null) this.mSideBarView.setListView(mMessageListView);

    return root;
  }

  
  
  
  @Override
  public void onDestroyView() {
  	super.onDestroyView();
  	// Lets the adapter release its data when the views go away.
  	if(this.mAdapter != null) this.mAdapter.exitData();
  }

  /**
   * Stores the parameter first so the next onCreateLoader sees it; the restart only runs while the
   * fragment is added, because the loader manager needs a host.
   */
  public void doReload(String strReloadStr) {
	  this.mStrPara = strReloadStr;
	  if (this.mAdapter != null) {
		  this.mAdapter.notifyDataSetChanged();
	  }
		if (isAdded()) {
			getLoaderManager().restartLoader(0, null, this);
		}
	  
  }
  
  
  /**
   * @return Extended {@link PullToRefreshListView} which can be pulled up and down
   */
  public final PullToRefreshListView getPullToRefreshListView() {
    return mPullToRefreshListView;
  }

  /**
   * Overridable function to return {@link PullToRefreshListView} which will wrap around the contents of {@link Fragment} layout.
   * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
   * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
   */
  protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState)
  {
    // Subclasses can return a customised list; onCreateView calls this once per view creation.
    return new PullToRefreshListView(getActivity());
  }

  /**
   * A pull restarts loader 0; onLoadFinished then ends the refresh animation.
   */
  @Override
  public void onRefresh(final PullToRefreshBase<ListView> refreshView)
  {
	  if(mAdapter != null) mAdapter.notifyDataSetChanged();
	  getLoaderManager().restartLoader(0, null, this);
  }
	
	/**
	 * Every resume restarts the loader, so data changed in a child screen shows when the user
	 * returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
		// Reload the list every time the fragment is resumed
		getLoaderManager().restartLoader(0, null, this);
		
		if(mIsMenuMore) xAppMgr.doUserCheck();
	}	  

	@Override public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created.  This
		// fragment only has one Loader with no arguments, so it is simple.

		if (mStrPara == null) mStrPara="";
		// The loader URL is mStrURL followed by mStrPara; a base "A" with parameter "B" loads
		// "AB".
		return new xJsonListLoader(getActivity(), mStrURL + mStrPara);
	}


	@SuppressLint("NewApi")
	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
	    // The adapter takes the data first; its title, style bits and sections drive the rest of
	    // this method.
	    mAdapter.setData(data);
		if(mAdapter.mTitle != null) {
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			if(actionBar != null) actionBar.setTitle(mAdapter.mTitle);
		}
		
		// Calling this will cause options menu to be redrawn.
		getSherlockActivity().invalidateOptionsMenu();
		
		if(mPullToRefreshListView != null) {
			   mPullToRefreshListView.onRefreshComplete();
			   // Style bit 2 enables pull-down refresh; otherwise pulling is disabled.
			   if((mAdapter.mStyle & 2) != 0) mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			   else mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		
		mAdapter.setBackImageView(mMessageListView);
		boolean isUseIndex = false;
		if(mAdapter.getSections() != null) isUseIndex = true;
		// Style bit 8, together with adapter sections, shifts the list away from the side bar and
		// turns on fast scrolling, kept visible from API 11.
		if(((mAdapter.mStyle & 8) != 0) && isUseIndex) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mMessageListView.getLayoutParams();
			params.setMargins(0, 0, convertDpToPixel(8), 0);
			mMessageListView.setLayoutParams(params);
			mMessageListView.setPadding(0, 0, convertDpToPixel(12), 0);
			mMessageListView.setFastScrollEnabled(true);

			if (Compatibility.isCompatible(11)) {
				mMessageListView.setFastScrollAlwaysVisible(true);
			}
		}
		
		// Style bit 4 gives single choice and scrolls to the position getIndexPos returns for the
		// adapter's selected index when that position is not negative.
		if((mAdapter.mStyle & 4) != 0) {
			
			mMessageListView.setCacheColorHint(Color.TRANSPARENT);
			mMessageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			int nPos = mAdapter.getIndexPos(mAdapter.mSelectIndex);
			if(nPos >= 0) mMessageListView.setSelection(nPos);
		}
		
	    if(this.mSideBarView != null) this.mSideBarView.setSectionIndexer(mAdapter);
	    
	    mAdapter.setBottomBarView(mBottomBarView);
	    
	    SherlockFragmentActivity activity = getSherlockActivity();
		if(activity != null) {
			 if (Compatibility.isCompatible(11)) activity.invalidateOptionsMenu();
		}

		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
		if(mAdapter != null) {
			// Clears the adapter when the loader's data is no longer available.
			mAdapter.setData(null);
		}
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Let the adapter fill in the menu items.
		super.onCreateOptionsMenu(menu, inflater);
		// The adapter supplies the items, so the menu follows the last loaded data after each
		// invalidateOptionsMenu.
		if(mAdapter != null) mAdapter.initMenu(menu);
	}


	/**
	 * Posts to a URL off the UI thread and reacts to the JSON reply. The argument may be "url" or
	 * "level|url", and an optional second argument is the post body. doInBackground writes the
	 * fields and onPostExecute reads them, so each instance serves one execute.
	 */
	class xHttpTask extends AsyncTask<String, Integer, JSONObject> {
		String mStrURL = null;
		int mLevel = 0;
		 @Override
		 protected JSONObject doInBackground(String... params) {
			 JSONObject jObject = null;	
			 String cArg = null;

			 if(params.length > 0) cArg = params[0];
			 String postData = null;
			 if(params.length > 1) postData = params[1];
			 if(cArg != null) {
				 String pair[]=cArg.split("\\|");  

					if(pair.length > 1) {
						mStrURL = pair[1];
						mLevel = Integer.valueOf(pair[0]);
					}
					else {
						mStrURL = pair[0];
					}
					
					try {
						JsonParser jsonParser = new JsonParser();
						String jsonStr = xAppMgr.postUrl(mStrURL, postData);
						// A reply of one character or less leaves jObject null, so onPostExecute
						// does nothing.
						if(jsonStr.length() > 1) jObject = (JSONObject)jsonParser.parseJson(jsonStr);
					} catch (Exception e) {
						e.printStackTrace();
					}					 
			 }
			 return jObject;
		 }

		 protected void onProgressUpdate(Integer... progress) {
		    
		 }

		 protected void onPostExecute(JSONObject data) {
			 String strURL = mStrURL;
			try {
				 if(strURL != null && data != null){		
					 
					int nErrCode = -1;
					boolean isRet = false;
					String cErrMessage = null;
					if(data.has("ErrCode")) nErrCode = data.getInt("ErrCode");
					// ErrCode 0 with a level above zero closes this screen; any other case,
					// including a missing ErrCode read as -1, reloads the list.
					if(nErrCode == 0 && mLevel > 0) isRet = true;
					if(data.has("ErrMessage")) cErrMessage = data.getString("ErrMessage");
					// ErrMessage, if present, is toasted before the close or reload.
					if(cErrMessage != null) {
						Log.v(THIS_FILE, cErrMessage);
						xAppMgr.toastMessage(cErrMessage);
						if(isRet) getActivity().finish();
						else doRefresh();
					}
					else {
						if(isRet) getActivity().finish();
						else doRefresh();
					}
				 }
			 } catch (Exception e) {
					e.printStackTrace();
			 }
		 }
	 }	  
}
