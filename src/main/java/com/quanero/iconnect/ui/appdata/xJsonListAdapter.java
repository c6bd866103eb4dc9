/*
 * Turns a JSON screen description into list rows, fast-scroll sections, action-bar menu items, a
 * bottom bar and a background image. setData is the entry point: it resets state, reads setup,
 * style and selection keys, builds one xJsonListCell per DataList entry and records each group
 * header in mGroupList. Selection is stored as group * 10000 + row, and getIndexPos turns that
 * into an adapter position that getView uses for highlighting. Deletes, bar buttons and setup
 * strings reach the parent fragment's doActionCmd or doObjectCmd, or xAppMgr.setVariableList.
 * initMenu, exitData and doDeleteJob read mJsonData, so they depend on setData having stored it.
 */
package com.quanero.iconnect.ui.appdata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class xJsonListAdapter extends ArrayAdapter<xJsonListCell> implements SectionIndexer {
	
	private static final String THIS_FILE = "xJsonListAdapter";

	/**
	 * A section entry: nPosition is the adapter position of the group's header row, or -1 for the
	 * implicit leading group, and mIndexStr is the first character of the title shown by
	 * getSections.
	 */
	public class xGroupItem {
		public String mTitle;
		public String mIndexStr;
		public int nPosition;
	}

	public xJsonSubFragment mParentFragment;
	
	public JSONObject mJsonData;
	public JSONObject mSetupList;
	public JSONObject mStyleList;
	public List<xGroupItem> mGroupList;
	
	/**
	 * Bit flags read from the Style key; getView checks bit 0x0004 to highlight the selected row.
	 */
	public int mStyle = 0;	
	public String mTitle;
	/**
	 * mSelectIndex holds the encoded group * 10000 + row value and mSelectPos the matching adapter
	 * position; -1 means nothing is selected.
	 */
	public int mSelectIndex = -1;
	public int mSelectPos = -1;
	/**
	 * Any nonzero value turns on edit mode, which shows per-row delete buttons through
	 * isEdit(int).
	 */
	public int mIsEdit = 0;
	public String mBackImageURL;
	public xJsonListCell mBottomBar;

	public xJsonListAdapter(xJsonSubFragment parent) {
		// Rows are not built from this layout id, because getView below delegates to each cell's
		// own getView.
		super(parent.getActivity(), android.R.layout.simple_list_item_2);
		mParentFragment = parent;
				
		mGroupList = new ArrayList<xGroupItem>();
	}
	
	public boolean isEdit() {
		return (mIsEdit == 0) ? false : true;
	}
	
	/**
	 * One shared listener serves every row; getView stores the row's cell as the button's tag so
	 * the click knows which cell to delete.
	 */
	private final View.OnClickListener mDeleteActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final xJsonListCell item = (xJsonListCell) v.getTag();
			if(item != null) {				
				execDelete(item);
			}	
		}		
	};
	
	/**
	 * If the cell has AlertDelete, a non-cancelable OK/Cancel dialog shows that text and only OK
	 * runs doDeleteJob; Cancel does nothing. Without the key the delete runs at once.
	 */
	public void execDelete(final xJsonListCell item) {
		try {
			String keyAlert = "AlertDelete";
			if (item.hasObject(keyAlert)) {
				String strAlert = item.getExecString(keyAlert);
				try {
					new AlertDialog.Builder(mParentFragment.getActivity())
					.setTitle("")
					.setMessage(strAlert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	doDeleteJob(item);
					    }})
						.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { }
					    })
					    .setCancelable(false)
					    .create()
					    .show();
				} catch(Exception ex) {
					Log.e(THIS_FILE, "error while trying to show dialog");	
				}
			} else {
				doDeleteJob(item);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A screen-level DeleteExec wins over the row's DeleteAction; the row's Key is appended, e.g.
	 * DeleteExec "del:" and Key "42" send "del:42" to doObjectCmd. The row is removed only if
	 * nothing above throws, but notifyDataSetChanged runs either way.
	 */
	public void doDeleteJob(final xJsonListCell item) {
		try {
			if (mJsonData.has("DeleteExec")) {
				String strAction = mJsonData.getString("DeleteExec");
				String strKey = item.getString("Key");
				if (strKey != null) {
					strAction += strKey;
				}
				if (strAction != null) {
					mParentFragment.doObjectCmd(strAction);	
				}
			} else {
				String strAction = item.getString("DeleteAction");
				if (strAction != null) {
					mParentFragment.doActionCmd(strAction);	
				}
			}
			
			remove(item);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		notifyDataSetChanged();
	}

	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * The key is expanded by appExecReplace; an empty or null result becomes "_", and a key
	 * missing from SetupList falls back to "*". For example, a key that expands to "B" against a
	 * SetupList holding only "A" and "*" uses "*". The chosen action string is expanded again and
	 * applied to the variable list; if neither key exists nothing happens.
	 */
	public void selectSetupList(String keyStr) {
    	try {
    		String cKeyContent = xAppMgr.appExecReplace(keyStr);
    		if (cKeyContent == null || cKeyContent.length() <= 0) {
    			cKeyContent = "_";
    		}

    		if (mSetupList != null) {
    			if (!mSetupList.has(cKeyContent)) {
    				cKeyContent = "*";
    			}
    			if (mSetupList.has(cKeyContent)) {
    				String strActionSetup = mSetupList.getString(cKeyContent);
        			if (strActionSetup != null) {
        				xAppMgr.setVariableList(xAppMgr.appExecReplace(strActionSetup));
        			}
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Applies the ExitSetup key through the same SetupList lookup; does nothing when there is no
	 * data or no such key.
	 */
	public void exitData() {
		if (mJsonData != null) {
			try {
				if (mJsonData.has("ExitSetup")) {
					String strSetup = mJsonData.getString("ExitSetup");
					selectSetupList(strSetup);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the raw JSON value, or null when jData is null or the key is absent; lookup errors
	 * are printed and give null.
	 */
	public Object getObject(JSONObject jData, String keyStr) {
		Object jObject = null;

		if (jObject == null) try {
			if (jData != null && jData.has(keyStr)) {
				jObject = jData.get(keyStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jObject;
	}
	
	/**
	 * Strings are expanded by appExecReplace and numbers converted with String.valueOf; any other
	 * type, such as an object, array or boolean, gives null.
	 */
	public String getString(JSONObject jData, String keyStr) {
		String cString = null;
		Object jObject = getObject(jData, keyStr);

		if (jObject != null) {
			if (jObject instanceof String) {
				cString = xAppMgr.appExecReplace((String)jObject);
			} else if (jObject instanceof Number) {
				cString = String.valueOf(jObject);
			}
		}
		
		return cString;
	}
	
	/**
	 * Numbers are truncated by intValue, so 2.9 gives 2; strings are expanded and then parsed, and
	 * an empty result keeps nDefValue. A non-numeric string throws NumberFormatException to the
	 * caller, unlike getDataInt.
	 */
	public int getInt(JSONObject jData, String keyStr, int nDefValue) {
		int nValue = nDefValue;
		
		Object jObject = getObject(jData, keyStr);

		if (jObject != null) {
			if (jObject instanceof Number) {
				nValue = ((Number)jObject).intValue();
			} else if (jObject instanceof String) {
				String strObj = xAppMgr.appExecReplace((String)jObject);
				if (strObj != null && strObj.length() > 0) {
					nValue = Integer.valueOf(strObj);
				}
			}			
		}
		
		return nValue;
	}
		
	/**
	 * A Prompt shows an OK-only message, but the command runs straight away, because show()
	 * returns without waiting for the dialog to be dismissed.
	 */
	public void doActionStr(final JSONObject jObject, final String cActionStr) {
		String strAlert = jObject.optString("Prompt", null);
		if (strAlert != null) {
			try {
				new AlertDialog.Builder(mParentFragment.getActivity())
				.setTitle("")
				.setMessage(strAlert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    }})
				    .setCancelable(false)
				    .create()
				    .show();
			} catch(Exception ex) {
				Log.e(THIS_FILE, "error while trying to show dialog");	
			}
		}
		
		mParentFragment.doActionCmd(cActionStr);			
	}

	/**
	 * RightBar may be a single object or an array; array entries that are not objects are skipped,
	 * and each object becomes one menu item.
	 */
	public void initMenu(Menu menu) {
		JSONObject jObject;
		try {
			if (mJsonData != null && mJsonData.has("RightBar")) {
				Object rightObj = mJsonData.get("RightBar");
				if (rightObj != null) {
					if (rightObj instanceof JSONObject) {
						jObject = (JSONObject)rightObj;
						addMenuItem(menu, jObject);
					} else if (rightObj instanceof JSONArray) {
						JSONArray xList = (JSONArray)rightObj;
						for(int nIx = 0; nIx < xList.length(); nIx++) {
							Object xObj = xList.get(nIx);
							if (xObj != null) {
								if (xObj instanceof JSONObject) {
									jObject = (JSONObject)xObj;
									addMenuItem(menu, jObject);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With an Alert the setup and action run only after OK; without one they run immediately. In
	 * both paths ActionSetup is applied before Action, so the action sees the updated variables.
	 */
	public void doBarAction(final JSONObject jObject) {
		String strAlert = jObject.optString("Alert", null);
		if (strAlert != null) {
			try {
				new AlertDialog.Builder(mParentFragment.getActivity())
				.setTitle("")
				.setMessage(strAlert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
						String strActionSetup = jObject.optString("ActionSetup", null);
						String strAction = jObject.optString("Action", null);
						if (strActionSetup != null) {
							xAppMgr.setVariableList(xAppMgr.appExecReplace(strActionSetup));
						}
						if (strAction != null) {
							doActionStr(jObject, strAction);
						}
				    }})
					.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
				    })
				    .setCancelable(false)
				    .create()
				    .show();
			} catch(Exception ex) {
				Log.e(THIS_FILE, "error while trying to show dialog");	
			}
		} else {
			String strActionSetup = jObject.optString("ActionSetup", null);
			String strAction = jObject.optString("Action", null);
			if (strActionSetup != null) {
				xAppMgr.setVariableList(xAppMgr.appExecReplace(strActionSetup));
			}
			if (strAction != null) {
				doActionStr(jObject, strAction);
			}
		}
		
	}

	/**
	 * Entries without a Title are skipped. Enable defaults to 1, and any other value hides the
	 * item rather than disabling it.
	 */
	public void addMenuItem(Menu menu, final JSONObject jObject) {
		if (menu != null && jObject != null) {
			String cTitle = getString(jObject, "Title");
			if (cTitle != null) {
				boolean bEnable = (getInt(jObject, "Enable", 1) == 1) ? true : false;
				MenuItem infoMenu = menu.add(cTitle);
				infoMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				infoMenu.setVisible(bEnable);
				infoMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
						doBarAction(jObject);
						return true;
					}
				});
			}
		}
	}
					
	/**
	 * Returns the raw value for keyStr, or null if the key is absent or the lookup fails.
	 */
	public Object getDataObj(JSONObject data, String keyStr) {
		Object jObject = null;

		if (jObject == null) try {
			if (data.has(keyStr)) {
				jObject = data.get(keyStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jObject;
	}
	
	/**
	 * Unlike getString, string values are returned without appExecReplace expansion.
	 */
	public String getDataString(JSONObject data, String keyStr) {
		String cString = null;
		Object jObject = getDataObj(data, keyStr);

		if (jObject != null) {
			if (jObject instanceof String) {
				cString = (String)jObject;
			} else if (jObject instanceof Number) {
				cString = String.valueOf(jObject);
			}
		}
		
		return cString;
	}
	
	/**
	 * Same conversion as getInt, but a string that fails to parse is caught and nDefValue is
	 * returned.
	 */
	public int getDataInt(JSONObject data, String keyStr, int nDefValue) {
		int nValue = nDefValue;
		try {		
			Object jObject = getDataObj(data, keyStr);

			if (jObject != null) {
				if (jObject instanceof Number) {
					nValue = ((Number)jObject).intValue();
				} else if (jObject instanceof String) {
					String strObj = xAppMgr.appExecReplace((String)jObject);
					if (strObj != null && strObj.length() > 0) {
						nValue = Integer.valueOf(strObj);
					}
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nValue;
	}
	
	/**
	 * Only numeric values are used; strings and other types leave fDefValue.
	 */
	public float getDataFloat(JSONObject data, String keyStr, float fDefValue) {
		float fValue = fDefValue;
		
		Object jObject = getDataObj(data, keyStr);

		if (jObject != null) {
			if (jObject instanceof Number) {
				fValue = ((Number)jObject).floatValue();
			}
		}

		return fValue;
	}
	
	/**
	 * mTitle, mStyle, mIsEdit, mSetupList and mStyleList keep their previous values when their
	 * keys are absent, whereas mBackImageURL and mBottomBar are reset on every call. Any exception
	 * aborts the rest of the parse, leaving the rows built so far.
	 */
	public void setData(JSONObject data) {
		// Clears rows, sections and selection first so a reload never keeps stale positions.
		clear();
		mGroupList.clear();
		mSelectIndex = -1;
		mSelectPos = -1;	
		mJsonData = data;
		try {
			if(data != null) {
				if (data.has("Title")) {
					mTitle = data.getString("Title");
				}

				if (data.has("Style")) {
					mStyle = getDataInt(data, "Style", 0);
				}
				
				if (data.has("Edit")) {
					mIsEdit = getDataInt(data, "Edit", 0);
				}
				
				if (data.has("SetupList")) {
					// SetupList is stored before InitSetup is applied because selectSetupList
					// reads mSetupList.
					mSetupList = data.getJSONObject("SetupList");  
					if (data.has("InitSetup")) {
						String strInitSetup = data.getString("InitSetup");
						selectSetupList(strInitSetup);
					}
				}
				
				if (data.has("StyList")) {
					// StyList is read before the bottom bar and the DataList rows are built, since
					// each cell is given mStyleList.
					mStyleList = data.getJSONObject("StyList");  
				}

				mBackImageURL = null;
				if (data.has("BackgroundImage")) {
					mBackImageURL =  data.getString("BackgroundImage");  
				}

				mBottomBar = null;
				if (data.has("BottomBar")) {
					mBottomBar = new xJsonListCell(data.getJSONObject("BottomBar"));
					mBottomBar.mParentFragment = mParentFragment;
					mBottomBar.selectStyleList(mStyleList);					
					mBottomBar.setupItemList(-1, -1, -1);
				}
				
				// Example trace for [Group A, item, item, Group B, item]: index 0 is group 0 with
				// nPosition 0 and row -1, then the items get rows 0 and 1; index 3 starts group 1
				// with nPosition 3, and index 4 gets row 0. Group headers are added as cells too,
				// so they take adapter positions.
				if (data.has("DataList")) {
	        		int nGroupID = 0;
	        		int nRowID = 0;
					JSONArray xList = data.getJSONArray("DataList"); 
					for(int nIx = 0; nIx < xList.length(); nIx++) {
						JSONObject jObject = xList.getJSONObject(nIx);
						// An "end" entry stops the list and later entries are ignored; an entry
						// without Type throws and ends the parse.
						if (jObject.getString("Type").equalsIgnoreCase("end")) {
							break;
						} else if (jObject.getString("Type").equalsIgnoreCase("Group")) {
							xGroupItem pGroupItem = new xGroupItem();
							pGroupItem.mTitle = jObject.optString("Title", "");
							if (pGroupItem.mTitle != null && pGroupItem.mTitle.length() > 0) {
								pGroupItem.mIndexStr = pGroupItem.mTitle.substring(0, 1);
							} else {
								pGroupItem.mIndexStr = " ";
							}
							pGroupItem.nPosition = nIx;
							mGroupList.add(pGroupItem);
							// A header at index 0 keeps group number 0, so an explicit leading
							// header does not leave an empty group 0.
							if (nIx != 0) {
								nGroupID++;
							}
							nRowID = -1;
						} else if (nIx == 0) {
							// implicit leading group for lists that do not start with a group header
							xGroupItem pGroupItem = new xGroupItem();
							pGroupItem.mTitle = "";							
							// Setting -1 makes getIndexPos compute -1 + row + 1 = row, so row 2
							// maps to position 2 when the list has no leading header; mIndexStr
							// stays null for this group.
							pGroupItem.nPosition = nIx - 1;
							mGroupList.add(pGroupItem);

							nRowID = 0;
						}
						final xJsonListCell item = new xJsonListCell(jObject);
						item.mParentFragment = mParentFragment;
						item.selectStyleList(mStyleList);
						// The first argument is the entry index plus one; the group and row
						// numbers are those traced above.
						item.setupItemList(nIx + 1, nGroupID, nRowID);
						add(item);
						nRowID++;
					}
					}
				
				// SelectIndex uses the encoded form; negative values are ignored.
				if (data.has("SelectIndex")) {
					int nIndex = getDataInt(data, "SelectIndex", -1);
					if (nIndex >= 0) {
						mSelectIndex = nIndex;
					}
				}
								
				String cSearchKey = "Key";
				if (data.has("SearchKey")) {
					cSearchKey = data.getString("SearchKey");
				}
				
				// SearchIndex overrides SelectIndex by scanning selectable cells whose SearchKey
				// value (default "Key") equals it; the scan does not stop, so the last match wins.
				if (data.has("SearchIndex")) {
					String cSearchIndex = data.getString("SearchIndex");
					if (cSearchIndex != null) {
						int nCount = getCount();
						for(int nIx = 0; nIx < nCount; nIx++) {
							xJsonListCell item = getItem(nIx);
							if (item != null && item.isSelect()) {
								if(cSearchIndex.equals(item.getString(cSearchKey))) {
									// For example, group 2 row 5 encodes as 20005; this encoding
									// only round-trips while a group has fewer than 10000 rows.
									mSelectIndex = (item.mGroupID * 10000) + item.mRowID;
								}
							}
						}
					}
				}

				if (mSelectIndex >= 0) {
					mSelectPos = getIndexPos(mSelectIndex);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}

	/**
	 * Returning false makes ListView ask isEnabled for each position.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Group header cells (T_GROUP) are never clickable; positions outside the list count as
	 * enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		boolean bEnabled = true;
		if (position >= 0 && position < getCount()) {
			xJsonListCell item = getItem(position);
			if (item != null) {
				bEnabled = ((item.mType == xJsonListCell.T_GROUP) ? false : item.isEnable()); 
			}
		}
		
		return bEnabled;
	}
	

	/**
	 * Only in edit mode; group headers are never editable, while positions out of range or holding
	 * a null item count as editable.
	 */
	public boolean isEdit(int position) {
		boolean bIsEdit = false;
		if (isEdit()) {
			if (position >= 0 && position < getCount()) {
				xJsonListCell item = getItem(position);
				if (item != null) {
					bIsEdit = ((item.mType == xJsonListCell.T_GROUP) ? false : item.isEdit()); 
				} else {
					bIsEdit = true;
				}
			} else {
				bIsEdit = true;
			}
		}
		
		return bIsEdit;
	}
	

	/**
	 * Example: with groups at positions 0 and 3, index 10003 gives 3 + 3 + 1 = 7. With no groups,
	 * indexes in group 0 map directly to positions, and a group number with no matching group
	 * gives -1.
	 */
	public int getIndexPos(int nIndex) {
		int nPos = -1;
		if (nIndex >= 0) {
			// index is encoded as group * 10000 + row
			int nSectIx = nIndex / 10000; 
			int nRowIx = nIndex % 10000;
			if (mGroupList.size() == 0 && nSectIx == 0) {
				nPos = nRowIx;
			} else if (nSectIx >= 0 && nSectIx < mGroupList.size()) {
				xGroupItem pGroupItem = mGroupList.get(nSectIx);
				if (pGroupItem != null) {
					nPos = pGroupItem.nPosition + nRowIx + 1;
				}
			}
		}
		
		return nPos;
	}

	/**
	 * The container is emptied on every call and hidden with GONE when the screen has no bottom
	 * bar.
	 */
	public void setBottomBarView(ViewGroup pView) {
		if (pView != null) {			
			pView.removeAllViews();
			if (mBottomBar != null) {
				mBottomBar.setupBottomView(pView);				
				pView.setVisibility(View.VISIBLE);
			} else {
				pView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Without a URL the background resource is cleared, so a recycled view does not keep an old
	 * image.
	 */
	public void setBackImageView(View pView) {
		if (pView != null) {	
			if (mBackImageURL != null) {
				xAppMgr.backgroundImage(mBackImageURL, pView, 0);
			} else {
				pView.setBackgroundResource(0);
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View xView = null;
		if (position >= 0 && position < getCount()) {
			xJsonListCell item = getItem(position);
			if (item != null) {
				xView = item.getView(position, convertView, parent);
				// With style bit 0x0004 the selected row gets a fixed opaque background color.
				if ((mStyle & 0x0004) != 0 && mSelectPos == position) {
					xView.setBackgroundColor(0xFFC06000);
				}
				
				if (xView != null) {				
					// Recycled row views may keep an earlier state, so visibility is set in both
					// branches and the tag is refreshed to point at the current cell.
					View vActionDelete = xView.findViewById(R.id.action_delete);
					if (vActionDelete != null) {			
						if (isEdit(position)) {
							vActionDelete.setVisibility(View.VISIBLE);
							vActionDelete.setClickable(true);
							vActionDelete.setOnClickListener(mDeleteActionListener);
							vActionDelete.setTag(item);											
						} else {
							vActionDelete.setVisibility(View.GONE);
						}			
					}							
				}
		  }
	  }
	  return xView;
	}

	/**
	 * Returns one entry per group in order, or null when there are no groups.
	 */
	@Override
	public Object[] getSections() {
		String[] sectionsAry = null;
		if (mGroupList != null && mGroupList.size() > 0) {
			sectionsAry = new String[mGroupList.size()];
			for (int nIx = 0; nIx < mGroupList.size(); nIx++) {
				xGroupItem pGroupItem = mGroupList.get(nIx);
				if (pGroupItem != null) {
					sectionsAry[nIx] = pGroupItem.mIndexStr;
				}
			}
		} 
		return sectionsAry;
	}

	/**
	 * The implicit leading group stores -1, which is clamped to position 0 here.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		int nPosition = -1;
		if (mGroupList != null && mGroupList.size() > 0 &&
				sectionIndex >= 0 && sectionIndex < mGroupList.size()) {
			xGroupItem pGroupItem = mGroupList.get(sectionIndex);
			if (pGroupItem != null) {
				nPosition = Math.max(pGroupItem.nPosition, 0);
			}
		}
		return nPosition;
	}

	/**
	 * Groups are added in increasing position order, so the scan returns the last group starting
	 * at or before the position; for example, with groups at 0 and 3, position 4 gives 1 and
	 * position 2 gives 0. A negative position or an empty list gives -1.
	 */
	@Override
	public int getSectionForPosition(int position) {
  		int nPreGrpIx = -1;
  		if (mGroupList != null && mGroupList.size() > 0 && position >= 0) {
  			for (int nIx = 0; nIx < mGroupList.size(); nIx++) {
  				xGroupItem pGroupItem = mGroupList.get(nIx);
  				if (pGroupItem != null) {
  					if (pGroupItem.nPosition <= position) {
  						nPreGrpIx = nIx;   						
  					} else if (pGroupItem.nPosition > position) {
  						break;
  					}
  				}
  			}
  		}
  		return nPreGrpIx;
	} 
	
}
