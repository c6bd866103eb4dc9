/*
 * Wraps one JSON row description as a list cell. The constructor reads its Type as item or group,
 * selectStyleList attaches a style dictionary, and setupItemList turns the ItemList array into
 * xJsonItem children with running IDs. Every value is read through getObject, so the style's
 * MapTable can rename keys into the row object and the style can supply values the row lacks.
 * Because setupItemList reads ItemList that way, a style chosen after it does not change which
 * items are built. getView and setupBottomView build their view once, cache it in mCellView, and
 * push item data into it on every call.
 */
package com.quanero.iconnect.ui.appdata;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class xJsonListCell {
	private static final String THIS_FILE = "xJsonListCell";
	
	/**
	 * Row description given to the constructor; mDictList is the style chosen by selectStyleList,
	 * or null.
	 */
	public JSONObject mObject = null;
	public JSONObject mDictList = null;
	
	/**
	 * T_ITEM or T_GROUP, or -1 when Type names neither; anything but T_GROUP is treated as an
	 * item.
	 */
	public int 		mType;
	/**
	 * Stays -1 until setupItemList runs; getView and setupBottomView also use it as a view ID.
	 */
	public int 		mPosID = -1;
	public int 		mGroupID = 0;
	public int 		mRowID = 0;
	
	public List<xJsonItem> mItemList = null;
	public static final int T_ITEM = 0;
	public static final int T_GROUP = 1;
	
	public xJsonSubFragment   mParentFragment = null;
	
	/**
	 * Last view built for this cell, compared against incoming views to decide whether to rebuild.
	 */
	View	mCellView = null;
	
	public xJsonListCell(JSONObject obj) {
		mPosID = -1;
		mGroupID = 0;
		mItemList = new ArrayList<xJsonItem>();
		mObject = obj;
		try {
			// An array index equals the matching type constant. A missing Type throws, and mType
			// keeps its default 0, which is T_ITEM.
			String[] mapType = new String[] {"Item","Group"};
			String typeName = mObject.getString("Type");
			int nType = -1;
			for (int i=0;i<mapType.length;i++){
				if (typeName.equals(mapType[i])){
					nType = i;
					break;
				}
			}
			mType = nType;
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public int getPosID(){
		return mPosID;
	}
	
	public int getGroupID(){
		return mGroupID;
	}
	
	/**
	 * StyID in the row names an entry of dicStyle; a missing or unknown StyID leaves mDictList as
	 * it was.
	 */
	public void selectStyleList(JSONObject dicStyle){
		try {
			String keyStr = "StyID";
			if (mObject != null && mObject.has(keyStr)) {
				String styID = mObject.getString(keyStr);
				if (styID != null && dicStyle != null && dicStyle.has(styID)){
					mDictList = dicStyle.getJSONObject(styID);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// Item IDs of this cell start at ((position + 1) << 16) + 1
	public void setupItemList(int nPosID,int nGroup,int nRow){
		mItemList.clear();
		mPosID = nPosID;
		mGroupID = nGroup;
		mRowID = nRow;
		try {
			// For nPosID 2 this gives (3 << 16) + 1 = 196609.
			int nID = ((nPosID+1)<<16) + 1;
			Object obj = getObject("ItemList");
			if (obj instanceof JSONArray){
				JSONArray xList = (JSONArray)obj;
				for (int i=0;i<xList.length();i++){
					xJsonItem item = new xJsonItem(xList.getJSONObject(i));
					item.mParentFragment = mParentFragment;
					// Each item gets the running ID. A negative return drops the item and leaves
					// nID for the next one.
					int nNewID = item.setID(nID);
					if (nNewID >= 0) {
						nID = nNewID;
						item.selectCell(mObject);
						mItemList.add(item);
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup order as getObject, but it only tests presence. A remapped key absent from
	 * mObject falls through to the style and row lookups by the original key.
	 */
	public boolean hasObject(String keyStr){
		boolean result = false;
		String newKey = null;
		try {
			String keyTable = "MapTable";
	    	if (mDictList != null && mDictList.has(keyTable)){
	    		JSONObject tmpObj = mDictList.getJSONObject(keyTable);
	    		if (tmpObj != null && tmpObj.has(keyStr))
		    		newKey = tmpObj.getString(keyStr);
	    		if (newKey != null && mObject != null){
	    			result = mObject.has(newKey);
	    		}
	    	}
	    	
	    	if (!result && mDictList != null) {
	    		result = mDictList.has(keyStr);
	    	}
	    	if (!result && mObject != null)	{
	    		result = mObject.has(keyStr);
	    	}
	    	
		} catch (Exception e){
			e.printStackTrace();
		}
    	return result;
	}
	
	// Lookup order: key remapped via the style's MapTable in mObject, then the style, then mObject
	public Object getObject(String keyStr){
		Object result = null;
		String newKey = null;
		try {
			String keyTable = "MapTable";
	    	if (mDictList != null && mDictList.has(keyTable)){
	    		JSONObject tmpObj = mDictList.getJSONObject(keyTable);
	    		if (tmpObj != null && tmpObj.has(keyStr))
		    		newKey = tmpObj.getString(keyStr);
	    		// If the remapped key is missing from mObject, the lookups below still use the
	    		// original key.
	    		if (newKey != null && mObject != null && mObject.has(newKey)){
	    			result = mObject.get(newKey);
	    		}
	    	}
	    	if (result == null && mDictList != null) {
	    		if(mDictList.has(keyStr))
	    			result = mDictList.get(keyStr);
	    	}
	    	if (result == null && mObject != null)	{
	    		if(mObject.has(keyStr))
	    			result = mObject.get(keyStr);
	    	}
		} catch (Exception e){
			e.printStackTrace();
		}
    	return result;
	}
	
	public String getString(String keyStr){
		Object obj = getObject(keyStr);
		// Non-string values such as numbers give null, not their text.
		return (obj instanceof String)?(String)obj:null;
	}

	public String getExecString(String keyStr){
		return xAppMgr.appExecReplace(getString(keyStr));
	}
	
	public int getInt(String keyStr, int defValue) {
		Object obj = getObject(keyStr);
		if (obj != null ) {
			// A Number is truncated, so 3.7 gives 3. A String goes through appExecReplace first,
			// and an empty or null result keeps the default.
			if (obj instanceof Number) 
				defValue = ((Number)obj).intValue();
			else if (obj instanceof String) {
				String strObj = xAppMgr.appExecReplace((String)obj);
				if (strObj != null && strObj.length() > 0)
					defValue = Integer.valueOf(strObj);
			}
		}
		return defValue;
	}
	
	public float getFloat(String keyStr, float defValue) {
		Object obj = getObject(keyStr);
		// Unlike getInt, strings are not parsed here and yield the default.
		if (obj != null && obj instanceof Number) {
			defValue = ((Number)obj).floatValue();
		}
		return defValue;
	}
	
	//isSelect
	public boolean isSelect(){
		boolean result = false;
		// Groups are never selected. A missing key defaults to 1, so items are selected unless the
		// value is something other than 1.
		if (mType != T_GROUP){
			int nValue = getInt("isSelect",1);
			result = (nValue == 1);
		}
		return result;
	}
	
	//isEnable
	public boolean isEnable(){
		boolean result = false;
		if (mType != T_GROUP){
			int nValue = getInt("isEnable",1);
			result = (nValue == 1);
		}
		return result;
	}
	
	//Editable
	public boolean isEdit(){
		boolean result = false;
		if (mType != T_GROUP){
			int nValue = getInt("isEdit",1);
			result = (nValue == 1);
		}
		return result;
	}
	
	/**
	 * Recurses through every descendant so nested controls share the parent's enabled state.
	 */
	public static void setViewState(View theView, boolean bEnable)
	{
		theView.setEnabled(bEnable);
		if (theView instanceof ViewGroup) {
            final ViewGroup viewG = (ViewGroup) theView;
            for (int i = 0; i < viewG.getChildCount(); i++) {
                final View v = viewG.getChildAt(i);
        		setViewState(v,bEnable);
            }
        } 
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent){
		View rowView = null;
		// Reuses convertView only when it is this cell's own cached view with its ID; any other
		// recycled view is ignored and a new one is built.
		if (convertView != null && convertView.getId() == mPosID && mCellView == convertView) {
			rowView = convertView;
		} else {
			int nX = getInt("X",0);
			int nY = getInt("Y",0);
			int nW = getInt("W",AbsListView.LayoutParams.WRAP_CONTENT);
			int nH = getInt("H",AbsListView.LayoutParams.WRAP_CONTENT);
			
			// A group header is a plain full-width TextView. It gets the half-transparent grey
			// background only when Title is non-empty.
			if (mType == T_GROUP) {
				TextView pView = new TextView(parent.getContext());
				
				String cTitle = mObject.optString("Title");
				if (cTitle != null && cTitle.length() > 0) {
					pView.setBackgroundColor(Color.argb(128, 128, 128, 128));
					pView.setText(cTitle);
				}
				
				rowView = pView;
				nW = AbsListView.LayoutParams.MATCH_PARENT;
			} else {
				ViewGroup pObject = null;
				View  pView = null;
				// Needs mParentFragment to be set and attached to an activity.
				final Activity activity = mParentFragment.getActivity();
			    
				final LayoutInflater inflater = activity.getLayoutInflater();
				if (inflater != null) {
			    	pView = inflater.inflate(R.layout.jsonlist_item, parent, false);
			    }
				
				if (pView != null) {
			    	pObject = (ViewGroup)pView.findViewById(R.id.primary_view);
			    }
				
				rowView = pView;
				
				int nSubLayoutType = xJsonItem.L_RELATIVE;

				// Item views are built relative to this container, which carries the cell's ID.
				pObject.setId(mPosID);
				for (int j=0;j<mItemList.size();j++){
					xJsonItem item = mItemList.get(j);
					View   itemSubView = item.setupView(pObject,nSubLayoutType);
					if (itemSubView != null) pObject.addView(itemSubView);
				}
			}
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(nW,nH);
			rowView.setLayoutParams(lp);

			mCellView = rowView;
		}
		
		// Runs on every call, so a reused view still gets fresh data, enabled state and selection.
		for (int i=0;i<mItemList.size();i++){
			xJsonItem item = mItemList.get(i);
			item.setViewData(rowView);
		}
		
		if (rowView != null){
			setViewState(rowView, isEnable());
			rowView.setSelected(isSelect());
		}
		
		return rowView;
	}
	
	public void setupBottomView(ViewGroup theView) {
		// Builds into theView only once; later calls with the same container just refresh the data
		// below.
		if (mCellView != theView) {
			int nX = getInt("X",0);
			int nY = getInt("Y",0);
			int nW = getInt("W",RelativeLayout.LayoutParams.MATCH_PARENT);
			int nH = getInt("H",RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			ViewGroup pObject = theView;
			pObject.setId(mPosID);
			
			int nSubLayoutType = xJsonItem.L_RELATIVE;
			
			for (int j=0;j<mItemList.size();j++){
				xJsonItem item = mItemList.get(j);
				View   itemSubView = item.setupView(pObject, nSubLayoutType);
				if (itemSubView != null) pObject.addView(itemSubView);
			}
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(nW,nH);
			// Pinned to the bottom of its RelativeLayout parent, full width unless W says
			// otherwise.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			pObject.setLayoutParams(lp);
			
			mCellView = pObject;
		}
		
		for (int i=0;i<mItemList.size();i++){
			xJsonItem item = mItemList.get(i);
			item.setViewData(theView);
		}
	}
}
