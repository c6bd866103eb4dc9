/*
 * Builds an Android view tree from a JSON description and binds its widgets to values kept by
 * xAppMgr. Each node wraps one JSON object. setID walks the "ItemList" children depth-first,
 * giving each node a sequential view ID and dropping entries whose "Type" is unknown. setupView
 * then creates the matching widget for each node and applies size, padding, background, visibility
 * and parent-specific layout params. setViewData later finds each view by that ID and fills its
 * text, image or checked state. Property reads go through getObject, which prefers a value from
 * the selected cell dictionary over the node's own JSON. Calls must run in order: setID, optional
 * selectCell, setupView, then setViewData.
 */
package com.quanero.iconnect.ui.appdata;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.quanero.iconnect.R;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Compatibility;
import com.quanero.iconnect.utils.RoundImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One node of the tree. The node is also the listener for its own widget, so each callback
 * branches on mType to decide what to do.
 */
@TargetApi(14)
public class xJsonItem
    implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener,
               AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * These values are the positions of the type names in the mapType array in setID, so "Button"
     * at index 3 becomes T_BUTTON. The array and these constants must stay in the same order.
     */
    public static final int T_LAYOUT    = 0;
    public static final int T_IMAGE     = 1;
    public static final int T_LABEL     = 2;
    public static final int T_BUTTON    = 3;
    public static final int T_TEXT_VIEW = 4;
    public static final int T_WEB_VIEW  = 5;
    public static final int T_EDIT_TEXT = 6;
    public static final int T_SPINNER   = 7;
    public static final int T_SWITCH    = 8;
    public static final int T_APP_CHECK = 9;

    /**
     * Read from a layout node's "LayoutType" and passed to each child's setupView, where it
     * selects the LayoutParams class the child builds.
     */
    public static final int L_FRAME    = 0;
    public static final int L_LINEAR   = 1;
    public static final int L_RELATIVE = 2;

    private static final String THIS_FILE="xJsonItem";
    /**
     * mObject is the node's own JSON. mCellDict is the cell dictionary last given to selectCell;
     * getObject uses it to resolve keys listed in "MapTable".
     */
    public JSONObject mCellDict,mObject;
    /**
     * Children built by setID, in JSON order, holding only entries whose type was recognized.
     */
    public List<xJsonItem> mItemList;
    /**
     * mID is both the node's place in the ID sequence and the Android view ID used by
     * findViewById. mType stays -1 until setID succeeds. mIndex is the last spinner position
     * handled, or -1 for none.
     */
    public int mID, mType, mIndex=-1;
    /**
     * mKey comes from "Key" and lets a parent's getItemID find siblings for RelativeLayout rules.
     * mActionStr is filled by setupView only when "Action" is longer than one character.
     */
    public String mKey,mActionStr="";
    /**
     * setID copies this fragment reference to each child, so it must be set on a node before setID
     * runs on it. The event handlers call the fragment for actions, reloads and dialog activities.
     */
    public xJsonSubFragment mParentFragment;
    public xJsonItem mParent;
    /**
     * Taken from "DataMap". It holds named string arrays: the spinner entries under "Text" and the
     * lists referenced by "SelectMap".
     */
    public JSONObject mDataDict;
    /**
     * The widget created by the last setupView call, or null. Callbacks compare against it so they
     * only act on this node's own view.
     */
    View mItemView=null;
    /**
     * Registered by setViewData on edit-text views, so every edit is pushed through
     * textChangeAction and stored under "ValueKey".
     */
    TextWatcher mTextWatcher=new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            textChangeAction(mItemView,s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * A new node starts with type -1 and no children, so it counts as invalid until setID resolves
     * its "Type".
     */
    public xJsonItem(JSONObject jObject) {
        try {
            mType=-1;
            mObject=jObject;
            mItemList=new ArrayList<xJsonItem>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first free ID after this subtree, or -1 when "Type" is missing or unknown.
     * Example: called with 100 on a node that has two valid leaf children, the node gets 100, the
     * children get 101 and 102, and 103 is returned. A child that returns -1 leaves the counter
     * unchanged and is not added.
     */
    public int setID(int nID) {
        // Clearing first lets setID run again on the same node to rebuild the children without
        // duplicating them.
        mItemList.clear();
        // The index of each name here is the matching T_ constant.
        String[] mapType={"Layout","Image","Label","Button","TextView","WebView","TextField","Spinner","Switch","AppCheck"};
        String itemType=getString("Type");
        int choice=-1;
        for(int i=0;i<mapType.length;i++) {
            if(mapType[i].equals(itemType)) {
                choice=i;
                break;
            }
        }
        mType=choice;
        // For an unknown type, mKey, mID and the children are left untouched, and the caller drops
        // the node.
        if(mType<0) return -1;
        mKey=getString("Key");
        mID=nID;
        // Children are numbered starting after this node's own ID.
        nID++;
        try {
            Object jObject=getObject("ItemList");
            if(jObject!=null && jObject instanceof JSONArray) {
                JSONArray xList= (JSONArray) jObject;
                for (int i= 0; i < xList.length(); i++) {
                    xJsonItem item=new xJsonItem(xList.getJSONObject(i));
                    item.mParent=this;
                    // The child gets the fragment before its own setID runs, so the whole subtree
                    // shares this node's fragment.
                    item.mParentFragment=mParentFragment;
                    // The counter moves forward only when the child was valid. The value returned
                    // already covers all of that child's descendants.
                    int nNewID=item.setID(nID);
                    if(nNewID>=0) {
                        nID=nNewID;
                        mItemList.add(item);
                    }
                }
            }
            // "DataMap" goes through getObject, so a mapped cell value can replace it. If it is
            // not a JSON object, mDataDict keeps its earlier value.
            jObject=getObject("DataMap");
            if(jObject!=null && jObject instanceof JSONObject) {
                mDataDict=(JSONObject)jObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nID;
    }

    /**
     * Looks only at direct children and returns the first match's ID. Returns -1 when keyStr is
     * null or no child has that Key. RuleMap uses it to anchor a child to a sibling.
     */
    public int getItemID(String keyStr) {
        int value=-1;
        if(keyStr==null) return value;
        for(int i=0;i<mItemList.size();i++) {
            xJsonItem item=mItemList.get(i);
            if(item.mKey!=null && keyStr.equals(item.mKey)) {
                value=item.mID;
                break;
            }
        }
        return value;
    }

    /**
     * Stores the same dictionary on this node and every descendant, so mapped lookups across the
     * subtree read from one cell. Passing null turns the mapping off, and lookups fall back to
     * each node's own JSON.
     */
    public void selectCell(JSONObject jObject) {
        try {
            mCellDict=jObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(int i=0;i<mItemList.size();i++) {
            xJsonItem item=mItemList.get(i);
            item.selectCell(mCellDict);
        }
    }

    /**
     * Returns null when either argument is null, the key is missing, or the value is not an array.
     * Elements are read with JSONArray.getString, so numbers become text. If an element fails, the
     * list built up to that point is returned.
     */
    public List<String> getMapStringList(JSONObject xDataDict,String keyStr) {
        List<String> xStrList=null;
        if(xDataDict==null || keyStr==null) return xStrList;
        try {
            if(xDataDict.has(keyStr)) {
                Object value=xDataDict.get(keyStr);
                if(value!=null && value instanceof JSONArray) {
                    JSONArray xList= (JSONArray) value;
                    xStrList=new ArrayList<String>();
                    for (int i= 0; i < xList.length(); i++) {
                        xStrList.add(xList.getString(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xStrList;
    }

    /**
     * Reads a value straight from the given dictionary, not through MapTable. Strings come back as
     * they are and numbers as text; any other type gives null.
     */
    public String getMapString(JSONObject xDataDict,String keyStr) {
        String xRetObject=null;
        if(xDataDict==null || keyStr==null) return xRetObject;
        try {
            if(xDataDict.has(keyStr) && xDataDict.get(keyStr)!=null) {
                Object jObject=xDataDict.get(keyStr);
                if(jObject!=null && jObject instanceof String) {
                    xRetObject = (String) jObject;
                } else if(jObject instanceof Number) {
                    xRetObject=String.valueOf(jObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xRetObject;
    }

    /**
     * Resolves a property in two steps. If "MapTable" maps keyStr to a cell key that exists in
     * mCellDict, the cell value wins; otherwise the node's own keyStr is used. Example:
     * {"Text":"Hi","MapTable":{"Text":"name"}} with cell {"name":"Ann"} gives "Ann". With no cell,
     * or a cell without "name", it gives "Hi".
     */
    public Object getObject(String keyStr) {
        Object o=null;
        try {
            String key=null;
            if(mObject!=null && mObject.has("MapTable")) {
                JSONObject jTable=mObject.getJSONObject("MapTable");
                if(jTable!=null  && jTable.has(keyStr)) key=jTable.getString(keyStr);
                if(key!=null && mCellDict!=null && mCellDict.has(key)) o=mCellDict.get(key);
            }
            // The fallback also covers a mapping that points at a key the current cell does not
            // have.
            if(o==null && mObject!=null && mObject.has(keyStr)) {
                o=mObject.get(keyStr);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Follows the same two-step lookup as getObject. It is true if either the mapped cell key or
     * the node's own key is present. Alert and prompt checks use it to decide whether a dialog is
     * configured.
     */
    public boolean hasObject(String keyStr) {
        boolean hasValue=false;
        try {
            String key=null;
            if(mObject!=null && mObject.has("MapTable")) {
                JSONObject jTable=mObject.getJSONObject("MapTable");
                if(jTable!=null  && jTable.has(keyStr)) key=jTable.getString(keyStr);
                if(key!=null && mCellDict!=null) {
                    hasValue=mCellDict.has(key);
                }
            }
            if(!hasValue && mObject!=null) {
                hasValue=mObject.has(keyStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasValue;
    }

    /**
     * Returns the resolved value only when it is a JSON object, otherwise null.
     */
    public JSONObject getMap(String keyStr) {
        Object jObject;
        jObject=getObject(keyStr);
        if(jObject!=null && jObject instanceof JSONObject) {
            return (JSONObject) jObject;
        } else {
            return null;
        }
    }

    /**
     * Numbers are turned into text, so 12 gives "12". Booleans, arrays, objects and absent keys
     * give null.
     */
    public String getString(String keyStr) {
        Object jObject=getObject(keyStr);
        if(jObject!=null && jObject instanceof String) {
            return (String) jObject;
        } else if(jObject instanceof Number) {
            return String.valueOf(jObject);
        } else {
            return null;
        }
    }

    /**
     * Looks up the string through the usual mapping, then passes it through xAppMgr.appExecReplace
     * before returning it.
     */
    public String getExecString(String keyStr) {
        return xAppMgr.appExecReplace(getString(keyStr));
    }

    /**
     * A number is truncated with intValue, so 2.7 gives 2. A string is passed through
     * appExecReplace and then parsed. An empty result, a parse error or a missing key returns def.
     */
    public int getInt(String keyStr,int def) {
        try {
            Object jObject=getObject(keyStr);
            if(jObject!=null) {
                if(jObject instanceof Number) {
                    return ((Number) jObject).intValue();
                } else if(jObject instanceof String) {
                    String strObj=xAppMgr.appExecReplace((String)jObject);
                    if(strObj!=null && strObj.length()>0) {
                        return Integer.valueOf(strObj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * Accepts only numeric JSON values. Unlike getInt, a string is not parsed and returns def.
     */
    public float getFloat(String keyStr,float def) {
        Object jObject=getObject(keyStr);
        if(jObject!=null && jObject instanceof Number) {
            return ((Number) jObject).floatValue();
        } else {
            return def;
        }
    }

    /**
     * The default goes through the same dp conversion as a stored value, because getInt returns it
     * before intDpToPixel is applied.
     */
    public int getIntPixel(String keyStr,int def) {
        int dp=getInt(keyStr,def);
        return xAppMgr.intDpToPixel(dp);
    }

    public float getFloatPixel(String keyStr,float def) {
        float dp=getFloat(keyStr,def);
        return xAppMgr.floatDpToPixel(dp);
    }

    /**
     * Reads an array of components from 0 to 1, each scaled by 255 and truncated. Three elements
     * give an opaque RGB color; four give RGBA with alpha last. Example: [1, 0.5, 0] gives
     * rgb(255, 127, 0). Any other length, a non-array value or a read error returns def.
     */
    public int getColor(String keyStr,int def) {
        int nColor=def;
        Object jObject=getObject(keyStr);
        if(jObject!=null && jObject instanceof JSONArray) {
            try {
                JSONArray xList=(JSONArray)jObject;
                switch(xList.length()) {
                    case 3:
                        nColor=Color.rgb((int)(255*xList.getDouble(0)),(int)(255*xList.getDouble(1)),(int)(255*xList.getDouble(2)));
                        break;
                    case 4:
                        nColor=Color.argb((int)(255*xList.getDouble(3)),(int)(255*xList.getDouble(0)),(int)(255*xList.getDouble(1)),(int)(255*xList.getDouble(2)));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nColor;
    }

    /**
     * Creates this node's widget and returns it, or null for T_APP_CHECK and unknown types. The
     * caller is responsible for adding it to a parent. parent is used for its Context and, for
     * edit texts, its focus settings. nLayoutType is the enclosing layout's type and decides which
     * LayoutParams class is built.
     */
    public View setupView(ViewGroup parent,int nLayoutType) {
        View itemView=null;
        // Position, size and padding are given in dp and converted to pixels. X and Y become the
        // left and top margins.
        int nX=getIntPixel("X",0);
        int nY=getIntPixel("Y",0);
        int nW=getIntPixel("W",ViewGroup.LayoutParams.WRAP_CONTENT);
        int nH=getIntPixel("H",ViewGroup.LayoutParams.WRAP_CONTENT);
        int nPadL=getIntPixel("padL",0);
        int nPadT=getIntPixel("padT",0);
        int nPadR=getIntPixel("padR",0);
        int nPadB=getIntPixel("padB",0);

        switch(mType) {
            case T_LAYOUT:
                ViewGroup pObject;
                // The same layout type is passed to every child, so each child builds LayoutParams
                // that match this container.
                int nSubLayoutType=getInt("LayoutType",L_FRAME);
                switch(nSubLayoutType) {
                    case L_LINEAR:
                        LinearLayout pLayout1=new LinearLayout(parent.getContext());
                        int nOrientation=getInt("Orientation",LinearLayout.HORIZONTAL);
                        pLayout1.setOrientation(nOrientation);
                        // If "WeightSum" is absent, it defaults to 10, and children's "Weight"
                        // values are shares of that total.
                        pLayout1.setWeightSum(getFloat("WeightSum",10));
                        pObject=pLayout1;
                        break;
                    case L_RELATIVE:
                        RelativeLayout pLayout2 = new RelativeLayout(parent.getContext());
                        pObject=pLayout2;
                        break;
                    case L_FRAME:
                    default:
                        FrameLayout pLayout0=new FrameLayout(parent.getContext());
                        pObject=pLayout0;
                        break;
                }
                // Children are built and added in list order before this container's own params
                // are applied. A child that returns null is skipped.
                for(int i=0;i<mItemList.size();i++) {
                    xJsonItem item=mItemList.get(i);
                    View itemSubView=item.setupView(pObject,nSubLayoutType);
                    if(itemSubView!=null) pObject.addView(itemSubView);
                }
                itemView=pObject;
                pObject.setOnTouchListener(this);
                break;
            case T_EDIT_TEXT:
                EditText pEditText=new EditText(parent.getContext());
                pEditText.setCursorVisible(true);
                // "InputType" is applied as a raw input type, so 0 means no specific keyboard type
                // was requested.
                pEditText.setRawInputType(getInt("InputType",0));
                pEditText.setFocusable(true);
                pEditText.setFocusableInTouchMode(true);
                pEditText.setOnFocusChangeListener(this);
                pEditText.setOnTouchListener(this);
                pEditText.setOnKeyListener(this);
                pEditText.setGravity(getInt("gravity",0));
                pEditText.setTextSize(getFloat("TextSize",0));
                pEditText.setTextColor(getColor("TextColor",Color.LTGRAY));
                pEditText.setTypeface(Typeface.defaultFromStyle(getInt("TextStyle",Typeface.NORMAL)));
                String strHint=getExecString("Hint");
                pEditText.setHint(strHint);

                // On API 14 and later, the parent is made focusable with FOCUS_AFTER_DESCENDANTS
                // so the new edit text can take focus. On older APIs, focus is cleared instead.
                if(Compatibility.isCompatible(14)) {
                    parent.setFocusable(true);
                    parent.setFocusableInTouchMode(true);
                    parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    pEditText.requestFocus();
                } else {
                    pEditText.clearFocus();
                }

                itemView=pEditText;
                break;
            case T_BUTTON:
                // The button label is not set here; setViewData fills it from "Text".
                Button pButton=new Button(parent.getContext());
                pButton.setTextSize(getFloat("TextSize",0));
                pButton.setTextColor(getColor("TextColor",Color.LTGRAY));
                pButton.setTypeface(Typeface.defaultFromStyle(getInt("TextStyle",Typeface.NORMAL)));

                itemView=pButton;
                break;
            case T_TEXT_VIEW:
                TextView pTextView=new TextView(parent.getContext());
                // A scrolling movement method lets text longer than the view scroll inside it,
                // unlike the label case below.
                pTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                pTextView.setScrollContainer(true);
                pTextView.setGravity(getInt("gravity",0));
                pTextView.setTextSize(getFloat("TextSize",0));
                pTextView.setTextColor(getColor("TextColor",Color.LTGRAY));
                pTextView.setTypeface(Typeface.defaultFromStyle(getInt("TextStyle",Typeface.NORMAL)));

                itemView=pTextView;
                break;
            case T_LABEL:
                TextView pLabel=new TextView(parent.getContext());
                pLabel.setGravity(getInt("gravity",0));
                pLabel.setTextSize(getFloat("TextSize",0));
                pLabel.setTextColor(getColor("TextColor",Color.LTGRAY));
                pLabel.setTypeface(Typeface.defaultFromStyle(getInt("TextStyle",Typeface.NORMAL)));

                itemView=pLabel;
                break;
            // On API 14 and later this is a Switch; otherwise a CheckBox. Both are
            // CompoundButtons, so onCheckedChanged and doAction serve either one. setViewData uses
            // the same API check to cast back.
            case T_SWITCH:
                if(Compatibility.isCompatible(14)) {
                    Switch pSwitch=new Switch(parent.getContext());
                    pSwitch.setOnCheckedChangeListener(this);
                    itemView = pSwitch;
                } else {
                    CheckBox pSwitch=new CheckBox(parent.getContext());
                    pSwitch.setOnCheckedChangeListener(this);
                    itemView = pSwitch;
                }
                break;
            // No view is created for this type, so setupView returns null and the parent adds
            // nothing.
            case T_APP_CHECK:
                break;
            case T_SPINNER:
                Spinner pSpinner=new Spinner(parent.getContext());
                // The entries come from the "Text" array in DataMap. If that array is missing or
                // empty, the spinner gets no adapter.
                List<String> xStrList=getMapStringList(mDataDict,"Text");
                if(xStrList!=null && xStrList.size()>0) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent.getContext(), android.R.layout.simple_spinner_item, xStrList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    pSpinner.setAdapter(adapter);
                }
                // The initial selection is applied, and doSelected runs, before the listener is
                // attached. The initial values are written, but SelectSetup and the reload are not
                // triggered. Because mIndex now equals that position, a later onItemSelected for
                // the same position is ignored.
                int nIndex=getInt("SelectIndex",-1);
                if(xStrList!=null && nIndex>=0 && nIndex<xStrList.size()) {
                    pSpinner.setSelection(nIndex);
                    doSelected(pSpinner,nIndex);
                }
                pSpinner.setOnItemSelectedListener(this);

                itemView=pSpinner;
                break;
            case T_WEB_VIEW:
                // The page loads as soon as the view is created. Page and script events go to the
                // two inner client classes below.
                WebView pWebView=new WebView(parent.getContext());
                pWebView.setWebViewClient(new xItemWebViewClient());
                pWebView.setWebChromeClient(new xItemWebChromeClient());
                WebSettings ws=pWebView.getSettings();
                ws.setNeedInitialFocus(true);
                ws.setSupportMultipleWindows(true);
                ws.setJavaScriptCanOpenWindowsAutomatically(true);
                ws.setPluginState(WebSettings.PluginState.ON);
                ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
                ws.setJavaScriptEnabled(true);
                ws.setLightTouchEnabled(true);
                ws.setSupportZoom(true);
                ws.setAllowFileAccess(true);
                // On API 16 and later, scripts loaded from file URLs cannot reach other file or
                // remote origins.
                if(Compatibility.isCompatible(16)) {
                    ws.setAllowFileAccessFromFileURLs(false);
                    ws.setAllowUniversalAccessFromFileURLs(false);
                }
                ws.setDomStorageEnabled(true);
                ws.setJavaScriptEnabled(true);
                pWebView.clearCache(true);
                pWebView.setFocusable(true);
                pWebView.setFocusableInTouchMode(true);
                pWebView.setOnTouchListener(this);
                pWebView.setOnFocusChangeListener(this);
                pWebView.setOnKeyListener(this);
                // The URL is read with getString, so it is not passed through appExecReplace the
                // way other text fields are.
                String strUrl=getString("URL");
                pWebView.loadUrl(strUrl);

                itemView=pWebView;
                break;
            case T_IMAGE:
                ImageView pImageView;
                // "ImageType" 1 selects a RoundImageView; 0 or any other value selects a plain
                // ImageView.
                int nImageType=getInt("ImageType",0);
                switch(nImageType) {
                    case 1:
                        pImageView=new RoundImageView(parent.getContext());
                        break;
                    case 0:
                    default:
                        pImageView=new ImageView(parent.getContext());
                        break;
                }
                // Only the raw URL is stored as the tag. The image itself is loaded in setViewData
                // from the appExecReplace form of "ImageURL".
                String imageURL=getString("ImageURL");
                pImageView.setTag(imageURL);

                itemView=pImageView;
                break;
            default:
                break;
        }
        if(itemView!=null) {
            // The ID from setID is what setViewData later passes to findViewById, so IDs must be
            // unique within the tree.
            itemView.setId(mID);
            // ShapeType 1 sets the circle drawable. ShapeType 2 sets the rounded box, and a
            // nonzero "Radius" in dp replaces its corner radius. That cast assumes the resource
            // loads as a GradientDrawable.
            int nShapeType=getInt("ShapeType",0);
            switch(nShapeType) {
                case 1:
                    itemView.setBackgroundResource(R.drawable.shape_circle);
                    break;
                case 2:
                    itemView.setBackgroundResource(R.drawable.shape_roundbox);
                    int nRadius=getIntPixel("Radius",0);
                    if(nRadius!=0) {
                        GradientDrawable shape =  (GradientDrawable) itemView.getBackground();
                        shape.setCornerRadius(nRadius);
                    }
                    break;
            }
            // Only the first background key present is applied, in this order: BackImage,
            // BackgroundImage, BackColor, BackgroundColor.
            if(hasObject("BackImage")) {
                String imageURL=getString("BackImage");
                if(imageURL!=null) xAppMgr.backgroundImage(imageURL, itemView, R.drawable.icon_placeholder);
            } else if(hasObject("BackgroundImage")) {
                String imageURL=getString("BackgroundImage");
                if(imageURL!=null) xAppMgr.backgroundImage(imageURL, itemView, R.drawable.icon_placeholder);
            } else if(hasObject("BackColor")) {
                int nColor=getColor("BackColor",Color.TRANSPARENT);
                // With a shape background, the color is set on the shape drawable, so the circle
                // or rounded outline is kept. ShapeType 0 uses a plain color background instead.
                if(nShapeType==0) {
                    itemView.setBackgroundColor(nColor);
                } else {
                    GradientDrawable shape =  (GradientDrawable) itemView.getBackground();
                    shape.setColor(nColor);
                }
            } else if(hasObject("BackgroundColor")) {
                int nColor=getColor("BackgroundColor",Color.TRANSPARENT);
                if(nShapeType==0) {
                    itemView.setBackgroundColor(nColor);
                } else {
                    GradientDrawable shape =  (GradientDrawable) itemView.getBackground();
                    shape.setColor(nColor);
                }
            }
            // The view is hidden if "isShow" is 0 or "isHide" is nonzero. GONE means it also takes
            // no space in the layout.
            int isShow=getInt("isShow",1);
            int isHide=getInt("isHide",0);
            if(isShow==0 || isHide!=0) {
                itemView.setVisibility(View.GONE);
            }
            // An action must be longer than one character before the view becomes clickable.
            // onClick repeats the same length check.
            String actionStr=getString("Action");
            if(actionStr!=null && actionStr.length()>1) {
                mActionStr=actionStr;
                itemView.setClickable(true);
                itemView.setOnClickListener(this);
            }
            itemView.setPadding(nPadL,nPadT,nPadR,nPadB);
            // The params class follows the enclosing layout, so a child of a linear layout gets
            // LinearLayout params with "Gravity" and "Weight". For an unknown layout type no
            // params are set here.
            switch(nLayoutType) {
                case L_LINEAR:
                    LinearLayout.LayoutParams lpLinear=new LinearLayout.LayoutParams(nW,nH);
                    lpLinear.setMargins(nX,nY,0,0);
                    lpLinear.gravity=getInt("Gravity",0);
                    lpLinear.weight=getFloat("Weight",0);
                    itemView.setLayoutParams(lpLinear);
                    break;
                case L_RELATIVE:
                    RelativeLayout.LayoutParams lpRelative=new RelativeLayout.LayoutParams(nW,nH);
                    lpRelative.setMargins(nX,nY,0,0);
                    // Rules are only added for nodes that have a parent node, since sibling
                    // lookups need one.
                    if(mParent!=null) {
                        try {
                            // "RuleList" holds verb-only RelativeLayout rules given as their
                            // integer values.
                            Object jObject=getObject("RuleList");
                            if(jObject!=null && jObject instanceof JSONArray) {
                                JSONArray xList= (JSONArray) jObject;
                                for (int i= 0; i < xList.length(); i++) {
                                    lpRelative.addRule(xList.getInt(i));
                                }
                            }
                            // "RuleMap" maps a sibling's Key to a rule verb. For example,
                            // {"title": n} adds rule n anchored to the sibling whose Key is
                            // "title". A key with no matching sibling is skipped.
                            jObject=getObject("RuleMap");
                            if(jObject!=null && jObject instanceof JSONObject) {
                                JSONObject xList= (JSONObject) jObject;
                                Iterator<?> it = xList.keys();
                                while (it.hasNext()) {
                                    String cKeyStr = it.next().toString();
                                    int itemValue = xList.getInt(cKeyStr);
                                    int itemID = mParent.getItemID(cKeyStr);
                                    if(itemID>=0) lpRelative.addRule(itemValue, itemID);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    itemView.setLayoutParams(lpRelative);
                    break;
                case L_FRAME:
                    FrameLayout.LayoutParams lpFrame=new FrameLayout.LayoutParams(nW,nH);
                    lpFrame.setMargins(nX,nY,0,0);
                    lpFrame.gravity=getInt("Gravity",0);
                    itemView.setLayoutParams(lpFrame);
                    break;
                default:
                    break;
            }
        }
        // The view is recorded even when it is null, so the callbacks and textChangeAction compare
        // against the latest build.
        mItemView=itemView;
        return itemView;
    }

    /**
     * Only spinners are handled. Each "SelectMap" entry maps a target key to a DataMap array, and
     * the element at pos is stored under that key. Example: {"city":"Codes"} with Codes ["A","B"]
     * and pos 1 sets city to "B". "KeyIndex" receives the position as text. Repeating the current
     * position does nothing.
     */
    public void doSelected(View itemView,int pos) {
        switch(mType) {
            case T_SPINNER:
                Spinner spinner = (Spinner) itemView;
                if(mIndex!=pos) {
                    String strKeyIndex=getString("KeyIndex");
                    try {
                        Object jObject=getObject("SelectMap");
                        if(jObject!=null && jObject instanceof JSONObject) {
                            JSONObject xList= (JSONObject) jObject;
                            Iterator<?> it = xList.keys();
                            while (it.hasNext()) {
                                String cKeyStr = it.next().toString();
                                // Entries with an empty key are skipped.
                                if(cKeyStr==null || cKeyStr.length()<=0) continue;
                                String strMap=xList.getString(cKeyStr);
                                List<String> xStrList=getMapStringList(mDataDict,strMap);
                                // If pos is outside the array's range, that target key keeps its
                                // previous value.
                                if(xStrList!=null && pos>=0 && pos<xStrList.size()) {
                                    String strActionSetup=xAppMgr.appExecReplace(xStrList.get(pos));
                                    if(strActionSetup!=null) xAppMgr.setStringValue(cKeyStr, strActionSetup);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(strKeyIndex!=null) xAppMgr.setStringValue(strKeyIndex, String.valueOf(pos));
                    // mIndex is updated last, after all values for the new position have been
                    // written.
                    mIndex=pos;
                }
        }
    }

    /**
     * parent can be any ancestor of the built views; this node finds its own view by mID. A layout
     * passes its own view down so its children search inside it. If the view is not found, neither
     * this node nor its children are updated.
     */
    public void setViewData(View parent) {
        View itemView= parent.findViewById(mID);
        if(itemView!=null) {
            switch(mType) {
                case T_LAYOUT:
                    for(int i=0;i<mItemList.size();i++) {
                        xJsonItem item=mItemList.get(i);
                        item.setViewData(itemView);
                    }
                    break;
                case T_EDIT_TEXT:
                    EditText pEditText=(EditText)itemView;
                    // The text is set first, and the watcher is added afterwards, so writing the
                    // initial text does not store it back under ValueKey. The cursor is then moved
                    // to the end.
                    pEditText.setText(getExecString("Text"));
                    pEditText.setSelection(pEditText.getText().length());
                    pEditText.addTextChangedListener(mTextWatcher);
                    break;
                case T_BUTTON:
                    Button pButton=(Button)itemView;
                    pButton.setText(getExecString("Text"));
                    break;
                case T_TEXT_VIEW:
                    TextView pTextView=(TextView)itemView;
                    pTextView.setText(getExecString("Text"));
                    break;
                case T_LABEL:
                    TextView pLabel=(TextView)itemView;
                    pLabel.setText(getExecString("Text"));
                    break;
                case T_SPINNER:
                    Spinner spinner = (Spinner) itemView;
                    break;
                case T_IMAGE:
                    ImageView pImageView=(ImageView)itemView;
                    String imageURL=getExecString("ImageURL");
                    // The image loads through xAppMgr, with a default placeholder resource.
                    if(imageURL!=null)  xAppMgr.displayImage(imageURL,pImageView,R.drawable.contacts_default);
                    break;
                case T_WEB_VIEW:
                    WebView pWebView=(WebView)itemView;
                    if(!pWebView.isFocused()) {
                        Log.d(THIS_FILE, "Focus:setViewData:1");
                    } else {
                        Log.d(THIS_FILE, "Focus:setViewData:0");
                    }
                    break;
                case T_SWITCH:
                    // Any nonzero stored value shows as checked. Setting the state can fire
                    // onCheckedChanged. Because the stored value already matches, doAction then
                    // only rewrites the same value and triggers no dialog, action or reload.
                    String valueKey=getExecString("ValueKey");
                    int nValue=xAppMgr.getIntValue(valueKey);
                    if(Compatibility.isCompatible(14)) {
                        Switch pSwitch=(Switch)itemView;
                        pSwitch.setChecked((nValue!=0)?true:false);
                    } else {
                        CheckBox pSwitch=(CheckBox)itemView;
                        pSwitch.setChecked((nValue!=0)?true:false);
                    }
                    break;
            }
        }
    }

    /**
     * Runs only for this node's own current view. For edit texts, the new text is stored under
     * ValueKey on every change.
     */
    public void textChangeAction(View itemView,String strValue) {
        if(itemView==mItemView) {
            switch(mType) {
                case T_EDIT_TEXT:
                    EditText pEditText=(EditText)itemView;
                    String strKey=getExecString("ValueKey");
                    if(strKey!=null) xAppMgr.setStringValue(strKey,strValue);
                    Log.d(THIS_FILE, "textChangeAction:"+strValue);
                    break;
            }
        }
    }

    /**
     * Like textChangeAction, but it reads the text from the widget itself. onTouch calls it on
     * touch release.
     */
    public void changeAction(View itemView) {
        if(itemView==mItemView) {
            switch(mType) {
                case T_EDIT_TEXT:
                    EditText pEditText=(EditText)itemView;
                    String strKey=getExecString("ValueKey");
                    String strValue=pEditText.getText().toString();
                    if(strKey!=null) xAppMgr.setStringValue(strKey,strValue);
                    Log.d(THIS_FILE, "changeAction:"+strValue);
                    break;
            }
        }
    }

    /**
     * Runs only when the position differs from mIndex. The order is: doSelected writes the mapped
     * values, then "SelectSetup" is applied as a variable list, then the fragment reloads with
     * "ReloadString".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch(mType) {
            case T_SPINNER:
                Spinner pObject=(Spinner) mItemView;
                if(mIndex!=pos) {
                    doSelected(pObject,pos);

                    String strActionSetup=xAppMgr.appExecReplace(getString("SelectSetup"));
                    if(strActionSetup!=null) xAppMgr.setVariableList(strActionSetup);
                    String strReloadStr=getString("ReloadString");
                    mParentFragment.doReload(strReloadStr);
                }
                break;
        }
    }

    /**
     * Runs only if something was selected before. mIndex is reset before writing, so KeyIndex
     * receives "-1". Then "SelectNone" is applied and the fragment reloads.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if(mIndex!=-1) {
            mIndex=-1;
            switch(mType) {
                case T_SPINNER:
                    Spinner mItemView = (Spinner) this.mItemView;
                    String strKeyIndex = getString("KeyIndex");
                    if (strKeyIndex != null) xAppMgr.setStringValue(strKeyIndex, String.valueOf(mIndex));
                    String strActionSetup = xAppMgr.appExecReplace(getString("SelectNone"));
                    if (strActionSetup != null) xAppMgr.setVariableList(strActionSetup);
                    String strReloadStr = getString("ReloadString");
                    mParentFragment.doReload(strReloadStr);
                    break;
            }
        }
    }

    /**
     * The optional setup string is passed through appExecReplace and applied as variables before
     * the command is sent to the fragment, so the command sees the new values.
     */
    public void doActionStr(String cActionStr,String strActionSetup) {
        if(strActionSetup!=null) xAppMgr.setVariableList(xAppMgr.appExecReplace(strActionSetup));
        mParentFragment.doActionCmd(cActionStr);
    }

    /**
     * If "Prompt" is present, it is shown as an information dialog. Showing the dialog does not
     * wait for the user, so the action below runs right away whether or not OK has been pressed.
     */
    public void doActionJob(String cActionStr,String strActionSetup) {
        String keyPrompt = "Prompt";
        if (hasObject(keyPrompt)) {
            String strAlert = getExecString(keyPrompt);
            try {
                AlertDialog alertDialog = new AlertDialog.Builder(mParentFragment.getActivity())
                        .setTitle("")
                        .setMessage(strAlert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setCancelable(false)
                        .create();
                alertDialog.show();

            } catch (Exception e) {
                // If the dialog cannot be shown, the failure is only logged, and the action still
                // runs.
                Log.e(THIS_FILE, "error while trying to show dialog");
            }
        }
        doActionStr(cActionStr,strActionSetup);
    }

    /**
     * Stores "1" or "0" under ValueKey. When the value actually changed, it then shows PromptOn or
     * PromptOff, applies ActionSetupOn or ActionSetupOff, runs ActionOn or ActionOff, and reloads.
     * Example: stored 0 and now checked gives old 0 and new 1, so all the "On" steps run.
     */
    public void doAction(View itemView,boolean isChecked) {
        switch(mType) {
            case T_SWITCH:
                CompoundButton button=(CompoundButton)itemView;
                String strKey=getExecString("ValueKey");
                String strValue=(isChecked)?"1":"0";
                // The old value is read before the write, so the comparisons below see the
                // previous state.
                int nOldValue=xAppMgr.getIntValue(strKey);
                int nNewValue=(isChecked)?1:0;
                if(strKey!=null) xAppMgr.setStringValue(strKey,strValue);
                String keyPrompt = (isChecked)?"PromptOn":"PromptOff";
                if (nOldValue!=nNewValue && hasObject(keyPrompt)) {
                    String strAlert = getExecString(keyPrompt);
                    try {
                        AlertDialog alertDialog = new AlertDialog.Builder(mParentFragment.getActivity())
                            .setTitle("")
                            .setMessage(strAlert)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false)
                            .create();
                        alertDialog.show();
                    } catch (Exception e) {
                        Log.e(THIS_FILE, "error while trying to show dialog");
                    }
                }
                String keyActionSetup=(isChecked)?"ActionSetupOn":"ActionSetupOff";
                if (nOldValue!=nNewValue && hasObject(keyActionSetup)) {
                    String strActionSetup=getExecString(keyActionSetup);
                    xAppMgr.setVariableList(xAppMgr.appExecReplace(strActionSetup));
                }
                String keyAction=(isChecked)?"ActionOn":"ActionOff";
                if (nOldValue!=nNewValue && hasObject(keyAction)) {
                    String strAction=getExecString(keyAction);
                    doActionStr(strAction,null);
                }
                if (nOldValue!=nNewValue) {
                    String strReloadStr=getString("ReloadString");
                    mParentFragment.doReload(strReloadStr);
                }
                break;
        }
    }

    /**
     * If "Alert" is present, the action runs only after OK is pressed; Cancel does nothing.
     * Without an alert, the action runs at once.
     */
    @Override
    public void onClick(View itemView) {
        if(mActionStr!=null && mActionStr.length()>1) {
            String keyAlert = "Alert";
            if (hasObject(keyAlert)) {
                String strAlert = getExecString(keyAlert);
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(mParentFragment.getActivity())
                            .setTitle("")
                            .setMessage(strAlert)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // ActionSetup is read when OK is pressed, so it uses whichever
                                    // cell is mapped at that moment.
                                    String strActionSetup=getString("ActionSetup");
                                    doActionJob(mActionStr,strActionSetup);
                                }
                            })
                            .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false)
                            .create();
                    alertDialog.show();
                } catch (Exception e) {
                    Log.e(THIS_FILE, "error while trying to show dialog");
                }
            } else { // Normal Action
                String strActionSetup=getString("ActionSetup");
                doActionJob(mActionStr,strActionSetup);
            }
        }
    }

    /**
     * If the value changed and AlertOn or AlertOff is configured, the user must confirm. OK
     * applies doAction. Cancel flips the button back, which calls this method again with the old
     * state; that state then equals the stored value, so no dialog appears and doAction only
     * rewrites the unchanged value.
     */
    @Override
    public void onCheckedChanged(CompoundButton itemView, boolean isChecked) {
        switch(mType) {
            case T_SWITCH:
                // Final copies so the dialog callbacks can use the button and the new state.
                final CompoundButton objectView=itemView;
                final boolean isCheck=isChecked;
                String strKey=getExecString("ValueKey");
                int nOldValue=xAppMgr.getIntValue(strKey);
                int nNewValue=(isChecked)?1:0;
                String keyAlert = (isChecked)?"AlertOn":"AlertOff";
                if (nOldValue!=nNewValue && hasObject(keyAlert)) {
                    String strAlert = getExecString(keyAlert);
                    try {
                        AlertDialog alertDialog = new AlertDialog.Builder(mParentFragment.getActivity())
                                .setTitle("")
                                .setMessage(strAlert)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        doAction(objectView,isCheck);
                                    }
                                })
                                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        objectView.setChecked(!isCheck);
                                    }
                                }).setCancelable(false)
                                .create();
                        alertDialog.show();
                    } catch (Exception e) {
                        Log.e(THIS_FILE, "error while trying to show dialog");
                    }
                } else {
                    doAction(objectView,isCheck);
                }
                break;
        }
    }

    /**
     * Only logs focus changes for web views and edit texts; no state is changed.
     */
    @Override
    public void onFocusChange(View itemView,boolean hasFocus) {
        switch(mType) {
            case T_WEB_VIEW:
                WebView pObject=(WebView)itemView;
                if(!pObject.isFocused()) {
                    Log.d(THIS_FILE, "Focus:onFocusChange:0");
                } else {
                    Log.d(THIS_FILE, "Focus:onFocusChange:1");
                }
                break;
            case T_EDIT_TEXT:
                EditText pEditText=(EditText)itemView;
                if(!pEditText.isFocused()) {
                    Log.d(THIS_FILE, "Focus:onFocusChange:0:"+(hasFocus?"1":"0"));
                } else {
                    Log.d(THIS_FILE, "Focus:onFocusChange:1:"+(hasFocus?"1":"0"));
                }
                break;
        }
    }

    @Override
    public boolean onKey(View itemView,int keyCode, KeyEvent event) {
        switch(mType) {
            case T_EDIT_TEXT:
                if(event.getAction()==MotionEvent.ACTION_UP) {
                    EditText pEditText=(EditText)itemView;
                }
                break;
        }
        // Returning false leaves key handling to the view's default behavior.
        return false;
    }

    /**
     * Logs touch down and touch up. On touch up over an edit text, it stores the current text
     * through changeAction. Returning false lets the view still process the touch for focus,
     * cursor and clicks.
     */
    @Override
    public boolean onTouch(View itemView,MotionEvent event) {
        if(itemView!=null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    Log.d(THIS_FILE, "onTouch:" + event.getAction());
                    switch (mType) {
                        case T_WEB_VIEW:
                            WebView pObject = (WebView) itemView;
                            if (!pObject.isFocused()) {
                                Log.d(THIS_FILE, "Focus:onTouch:0");
                            } else {
                                Log.d(THIS_FILE, "Focus:onTouch:1");
                            }
                            break;
                        case T_EDIT_TEXT:
                            EditText pEditText = (EditText) itemView;
                            if (!pEditText.isFocused()) {
                                Log.d(THIS_FILE, "Focus:onTouch:0");
                            } else {
                                Log.d(THIS_FILE, "Focus:onTouch:1");
                            }
                            if (event.getAction() == MotionEvent.ACTION_UP) changeAction(itemView);
                            break;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Logs page events. Load errors are shown to the user in a dialog.
     */
    private class xItemWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webview, String url) {
            Log.d(THIS_FILE, "onPageFinished :"+url);
        }
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            Log.d(THIS_FILE, "onReceivedHttpAuthRequest : "+host+"::"+realm);
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(THIS_FILE, "onReceivedSslError : "+error.toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView.
            view.loadUrl(url);
            return true; // true = webview itself will handle the url, not android
        }

        /**
         * The error description is shown in a non-cancelable dialog. This needs the parent
         * fragment to still have an activity.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            new AlertDialog.Builder(mParentFragment.getActivity())
                    .setTitle("ALERT")
                    .setMessage(description)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false)
                    .create().show();
        }
    }

    /**
     * Sends console output to the log, and turns script alert and confirm calls into native
     * dialogs.
     */
    private class xItemWebChromeClient extends WebChromeClient {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.d(THIS_FILE, "onConsoleMessage: " + message);
        }
        @Override
        public boolean  onConsoleMessage(ConsoleMessage cm) {
            super.onConsoleMessage(cm);
            Log.d(THIS_FILE, "onConsoleMessage: " + cm.toString());
            // Returning true marks the console message as handled.
            return true;
        }
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
        }

        /**
         * The script stays blocked until OK calls result.confirm. The dialog cannot be cancelled,
         * so OK is the only way out.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            new AlertDialog.Builder(mParentFragment.getActivity())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setCancelable(false)
                    .create().show();
            return true;
        }
        /**
         * OK calls result.confirm and Cancel calls result.cancel, which the script sees as true
         * and false.
         */
        @Override
        public  boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
            new AlertDialog.Builder(mParentFragment.getActivity())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNeutralButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).setCancelable(false)
                    .create().show();
            return true;
        }
        @Override
        public  boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, JsPromptResult result) {
            // Prompts use the WebChromeClient default handling.
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
