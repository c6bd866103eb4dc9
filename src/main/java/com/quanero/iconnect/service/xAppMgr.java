/*
 * Acts as the app-wide static hub: it holds device and user identity, settings, service bindings
 * and helpers shared by every screen. doCreate stores the Context and calls init. init writes
 * settings. initSetup runs once to read SIM data and open databases. startMain then loads contacts
 * and starts and binds the push, chat and SIP services according to the enable flags. Values live
 * in two stores chosen by key prefix: keys starting with "DB_" or "APP_" are kept in persistent
 * preferences, and all others in an in-memory table. Call actions build MD5-signed gateway URLs
 * and run them one at a time on a private handler thread, reporting errors through a dialog that
 * blocks the caller.
 */
package com.quanero.iconnect.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quanero.iconnect.R;
import com.quanero.iconnect.api.ISipService;
import com.quanero.iconnect.api.SipManager;
import com.quanero.iconnect.api.SipProfile;
import com.quanero.iconnect.api.SipProfileState;
import com.quanero.iconnect.db.xDbMgr;
import com.quanero.iconnect.ui.appdata.xJsonSubActivity;
import com.quanero.iconnect.ui.chat.xChatViewActivity;
import com.quanero.iconnect.utils.Compatibility;
import com.quanero.iconnect.utils.JsonParser;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.utils.MD5;
import com.quanero.iconnect.utils.PreferencesProviderWrapper;
import com.quanero.iconnect.utils.PreferencesWrapper;
import com.quanero.iconnect.utils.WebDataManager;
import com.quanero.iconnect.utils.WebImageManager;
import com.quanero.iconnect.utils.contacts.xContactMgr;
import com.quanero.iconnect.xmpp.aidl.IChatList;
import com.quanero.iconnect.xmpp.aidl.IRoster;
import com.quanero.iconnect.xmpp.aidl.IXmppFacade;
import com.quanero.iconnect.xmpp.xmppBuddyList;
import com.quanero.iconnect.xmpp.xmppChatList;
import com.quanero.iconnect.xmpp.xmppImageManager;
import com.quanero.iconnect.xmpp.xmppService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Only static members and nested helper types, so all state is process-wide and shared by every
 * caller; nothing here is created per screen.
 */
public class xAppMgr  {
	// CONSTANT
	private final static  String THIS_FILE = "xAppMgr";

	/**
	 * Compared in initDB with the version saved under APP_DB_VERSION; an older saved value can
	 * reset the user to the unregistered status.
	 */
	public  static final int APP_DB_VERSION         = 201307030;							    // 資料庫版本
	public  static final String APP_NAME            = "iConnect";							// App 名稱
	public  static final String APP_VERSION         = "1.01";							// App 版本
	/**
	 * This key starts with "APP_", so getStringValue and setStringValue keep it in persistent
	 * preferences, not in the in-memory table.
	 */
	public  static final String APP_HOST       		= "APP_HOST";							// App 位址 Host
	/**
	 * Set to UTC by the static block below, so the literal 'Z' suffix is correct; shared instances
	 * are guarded with synchronized because SimpleDateFormat keeps mutable state.
	 */
	public  static final DateFormat mDateFormat		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");			     // 回傳日期格式
	/**
	 * Uses the device's default time zone, unlike mDateFormat.
	 */
	public  static final DateFormat mLocalDateFormat		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			     // 回傳日期格式

	/**
	 * Copied into the in-memory table by init under SYS_APP_GATE_URL; every request URL builder
	 * starts from that copy.
	 */
	private static final String APP_GATE_URL	    = "http://203.0.113.40:20080/iconnect/api";	// 請求網址
	/**
	 * Stored by init under the persistent APP_CALL_HOST key, so a value later received from the
	 * server is replaced on the next init.
	 */
	private static final String APP_CALL_HOST	    = "203.0.113.40:20080";	// Voip Call Host
	private static final String APP_CALL_PATH	    = "/iconnect/api";	// Voip Call Path
	/**
	 * Used as the first field of every check-code hash, and also as the verify field for the
	 * register and send-code requests.
	 */
	private static final String APP_SYS_TRUST_CODE  = "YOUR_TRUST_CODE";					// 交易密碼

	/**
	 * Command codes passed to doCallProc and xHttpTask; they decide which alert text is shown and
	 * what is done after a successful reply.
	 */
	static final int CMD_CALLOUT		= 1;		// 網路電話
	static final int CMD_CALLBACK		= 2;		// 回撥
	static final int CMD_UPDATE_INFO	= 3;		// 更新用戶資料
	static final int CMD_OP_BACK		= 4;		// 回撥通知
    
	/**
	 * Connection states set through setXmppConnected; only XMPP_S_CONNECT counts as connected, and
	 * XMPP_S_NONE triggers a restart in checkXmppConnected.
	 */
	public  static final int XMPP_S_NONE			= 0;		// XMPP Service無連線
	public  static final int XMPP_S_START			= 1;		// XMPP Service Start
	public  static final int XMPP_S_CONNECT			= 2;		// XMPP Service Connect

	public  static final String DB_CHAT_NAME = "xChat.db" ; // DB Name
	public  static final int DB_CHAT_VERSION = 201305200 ; // DB Version
	public  static final String DB_COUNTRY_CODE_NAME = "xCountryCode.db" ; // DB Name
	public  static final int DB_COUNTRY_CODE_VERSION = 201305200 ; // DB Version
	
	/**
	 * Most of these key names start with "SYS_" and are held only in memory. Keys whose value
	 * starts with "APP_" (verify code, device token, call host, call path, DB version) are
	 * persisted.
	 */
	public  static final String SYS_APP_VERIFY_CODE	 = "APP_VERIFY_CODE";			// 註冊登入馬證碼儲存名稱
	public  static final String SYS_APP_LANG_ID		 = "SYS_LANG_ID";				// 語系儲存名稱
	public  static final String SYS_APP_DEVICE_TOKEN	 = "APP_DEVICE_TOKEN";			// Device Token 儲存名稱
	public  static final String SYS_APP_GATE_URL     = "SYS_APP_GATE_URL";			// 請求網址儲存名稱
	public  static final String SYS_APP_CALL_HOST	 = "APP_CALL_HOST";				// Voip Call Host 儲存名稱
	public  static final String SYS_APP_CALL_PATH	 = "APP_CALL_PATH";				// Voip Call Path 儲存名稱
	public  static final String SYS_APP_VERSION   	 = "SYS_APP_VERSION";			// App 版本儲存名稱
	public  static final String SYS_APP_NAME		 = "SYS_APP_NAME";				// App 名稱儲存名稱
	public  static final String SYS_APP_DB_VERSION	 = "APP_DB_VERSION";			// DB Version 儲存名稱		
	public  static final String SYS_TEL_MNC_CODE	 = "SYS_TEL_MNC_CODE";			// 目前電信代碼儲存名稱
	public  static final String SYS_DB_APP_PATH	     = "SYS_DB_APP_PATH";			// App 資料庫 Path 儲存名稱
	public  static final String SYS_DB_APP_BASE	     = "SYS_DB_APP_BASE";			// App 資料庫 Base 儲存名稱
	public  static final String SYS_DB_TBL_LOGS	     = "SYS_DB_TBL_LOGS";			// App 資料庫 Logs 儲存名稱
	public  static final String SYS_PERF_APP_PATH	= "SYS_PERF_APP_PATH";				// App 參數 Path 儲存名稱
	public  static final String SYS_PERF_APP_BASE	= "SYS_PERF_APP_BASE";				// App 參數 Base 儲存名稱
	public  static final String SYS_CHAT_VIEW_CLASS = "SYS_CHAT_VIEW_CLASS";			// Chat ViewActivity
	
	/**
	 * Intent action strings sent by notifyWatch; WATCH_ON_USER is broadcast after a user-info
	 * reply has been stored.
	 */
	public static final String WATCH_ON_USER     = "WATCH_ON_USER";				// 用戶資料異動訊息儲存
	public static final String WATCH_ON_AUTO_ANSWER     = "WATCH_ON_AUTO_ANSWER";		// Voip Call 自動接聽訊息儲存

	/**
	 * Created in init; every method that writes SIP settings needs init to have run first, or it
	 * fails on null.
	 */
	private static PreferencesProviderWrapper prefProviderWrapper;	// SIP 參數

	private static boolean mIsSipEnable = false ;		// VoIP 是否啟動
	private static boolean mIsXmppEnable = false ;		// Chat 是否啟動
	private static boolean mIsPushEnable = false ;		// Push 是否啟動
	/**
	 * Guards initSetup so its SIM lookup and database setup run at most once per process.
	 */
	private static boolean mIsStarted = false ;			// 是否啟動完畢

	/**
	 * Set by doCreate; almost every method reads it without a null check, so doCreate must come
	 * first.
	 */
	private static Context mInstance = null ;			// 目前啟動 Context
	private static Activity mActivity = null ;			// Activity
	/**
	 * Starts with zero permits, so each waitExec blocks until a matching doneExec; alertMessage
	 * uses the pair to hold its caller until the dialog is closed.
	 */
	private static Semaphore mExecSemaphore = new Semaphore(0) ; 	// 流程控制旗標

	public static WebDataManager mWebDataManager = null ; // HTTP 請求
	public static WebImageManager mWebImageManager = null ; // Image 請求
	public static xContactMgr mContactMgr = null ; // 本機電話簿管理

	public static PreferencesWrapper mPrefsWrapper = null;	// 本機管理參數	
	public static HandlerThread mUiThread = null;			// UI Thread			
	public static UIHandler mUiHandler = null;				// UI Hander			
	
	public static long mLastCallBackTime    = 0;				// 最近回撥時間
	public static long mCallTimeIn 			= 0;				// 撥號進來的時間戳記
	public static long mCallTimeOn 			= 0;				// 最近撥號的時間
	public static long mCallTimeOff     	= 0;				// 最近掛斷的時間
	public static String mLastCallBackNumber    = "";			// 最近回撥的電話號碼
	public static String mLastCallBackDial    	= "";			// 最近回撥時的撥號顯示
	/**
	 * "A" is written here after a successful callback or op-back request; isCalling checks only
	 * the first character.
	 */
	public static String mLastCallStatus        = "X";			// 最近回撥成功
	/**
	 * Read and written with the USER_STATUS preference. "A" is used when nothing is stored, and a
	 * first character of 'N' is what isServiceEnable and getSipAccount require.
	 */
	public static String mAppStatus             = "A";			// APP 安裝或未註冊
	public static int mRoamingStatus            = 0;			// APP 是否在 Roaming
	
	public static String mVerifyCode;			// 馬證碼
	public static String mTrunkCode;			// 區域代號
	public static String mE164Code;			// 國際碼
	public static String mExitCode;			// 國際出口碼
	public static String mWxUserID;			// 目前號碼
	public static String mLineNumber;			// 手機號碼	
	public static String mImei;			// 機器碼
	public static String mImsi;			// 晶片碼
	public static String mMncCode;			// 電信碼
    public static String mCountryName; 			// 所在地名稱
    public static String mCountryCode; 			// 所在地區碼
    public static String mOsVer;			// 系統版本
	public static String mLang;			// 系統語系
	public static String mDeviceUID;			// 系統 UID
	public static String mDeviceName;			// 系統 Name

    public static Uri mUriCallLogs = null;									// Call Logs Uri 
    public static Uri mUriBaseCallLogs = null;								// Call Logs Base Uri 


	/**
	 * Holds every key that does not start with "DB_" or "APP_"; its contents exist only while the
	 * process lives and must be refilled by init after a restart.
	 */
	private    static final HashMap<String, String>  mVariableTbl = new HashMap<String, String>(); 	// 上傳或本機用資料異動曾

    // VoIP SIP
    public static SipProfile mSipAccount = null ; 			// SIP Account Config
    public static SipProfileState mSipAccountState = null ; // SIP Account State
    private static ISipService mSipService = null;   		// SIP Service
	/**
	 * Binding callback for the SIP service; mSipService stays null until the bind completes, so
	 * doVoipCall can fail with "NoService" if it is called too early.
	 */
	private static ServiceConnection mSipConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
        	mSipService = ISipService.Stub.asInterface(binder);
        }
        @Override
        public void onServiceDisconnected(ComponentName component) {
        	mSipService = null;
            }
    };
		

    // Chat
	public static xmppService mXmppService = null ;
	public static IRoster mRoster = null;
	public static IXmppFacade mXmppFacade = null;
	public static xmppChatList mChatList = new xmppChatList() ;
	private static xmppBuddyList mBuddyList = new xmppBuddyList() ;
	/**
	 * Written only through setXmppConnected; read by isXmppConnected and checkXmppConnected.
	 */
	private static int mXmppState = XMPP_S_NONE ;
	public static  xmppImageManager mXmppImageManager = null ; // XMPP Image 請求

	/**
	 * Time in milliseconds of the last access to or connection of the chat facade; getXmppService
	 * refreshes it under the rules described there.
	 */
	private static long mLastXmppTime = 0;
	
	/**
	 * When the chat service binds, the facade is stored, an asynchronous connect is started, the
	 * roster is fetched, and the buddy list is loaded from it. A RemoteException leaves the roster
	 * as it was.
	 */
	private static ServiceConnection mXmppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
        	mXmppFacade = IXmppFacade.Stub.asInterface(binder);
        	mLastXmppTime = System.currentTimeMillis() ;  
    		try {
    			if (mXmppFacade != null) {
    				mXmppFacade.connectAsync();
    				mRoster = mXmppFacade.getRoster();
    				Log.d(THIS_FILE, "onServiceConnected");
    				updateXmppConnect();
    			}
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
        }
        @Override
        public void onServiceDisconnected(ComponentName component) {
        	mXmppFacade = null;
            }
    };
    
    /**
     * The one timed wait dialog that can be open at a time; TimerAlert replaces it and
     * DismissTimerAlert closes it.
     */
    private static Dialog mAlertDialog = null ;		// 待機畫面
    
    // Executor
	private static xAppExecutor mExecutor = null;      // Executor Thread
	
	// 日期 轉換
    static {
        // Runs once when the class loads, before any parseDate or formatDate call can use the
        // shared format.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Expects text in the UTC pattern above, for example "2013-07-03T08:15:30.000Z"; returns null
     * for null input or when parsing fails, after printing the error.
     */
    public static Date parseDate(String dateString) {
        if (dateString != null) {
            try {
                synchronized (mDateFormat) {
                    return mDateFormat.parse(dateString);
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return null;
    }
    
    /// Format 一個日期物件回傳字串
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        } else {
            synchronized (mDateFormat) {
                return mDateFormat.format(date);
            }
        }
    }

    /// Format 一個日期物件回傳字串
    public static String formatLocalDate(Date date) {
        if (date == null) {
            return null;
        } else {
            synchronized (mLocalDateFormat) {
                return mLocalDateFormat.format(date);
            }
        }
    }
    
    /**
     * The enable flags are plain statics; startMain reads them to decide which services to start,
     * so they must be set before startMain runs.
     */
    public static boolean isSipEnable() {
    	return mIsSipEnable;
    }

    public static boolean isXmppEnable() {
    	return mIsXmppEnable;
    }

    public static boolean isPushEnable() {
    	return mIsPushEnable;
    }

    public static void setSipEnable(boolean isEnable) {
    	mIsSipEnable = isEnable;
    }

    public static void setXmppEnable(boolean isEnable) {
    	mIsXmppEnable = isEnable;
    }

    public static void setPushEnable(boolean isEnable) {
    	mIsPushEnable = isEnable;
    }
    // 等待執行
	public static void waitExec() {
		try {
			mExecSemaphore.acquire() ;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// 完成執行
	public static void doneExec() {
		mExecSemaphore.release() ;
	}
	
	// 初值化
	public static void init() {
        //Start UI Messager Handler Thread
        mUiThread = new HandlerThread("UIHandler");
        mUiThread.start();
        // UIHandler is bound to this background looper, not the main thread, so toasts and dialogs
        // are posted to it from any thread.
        mUiHandler = new UIHandler(mUiThread.getLooper());

        prefProviderWrapper = new PreferencesProviderWrapper(mInstance) ;
        
        // On the first run all SIP defaults are reset and the flag is stored. On later runs only
        // the codec priorities are rewritten, with "0" for some codecs and GSM, iLBC, Speex and 8
        // kHz SILK given rising values.
        boolean doFirstParams = !prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false);  
        if(doFirstParams) {
           prefProviderWrapper.resetAllDefaultValues();
           prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
        } else {
           // Update codec priority
           prefProviderWrapper.setCodecPriority("PCMU/8000/1", "nb", "0");
           prefProviderWrapper.setCodecPriority("PCMU/8000/1", "wb", "0");
           prefProviderWrapper.setCodecPriority("PCMA/8000/1", "nb", "0");
           prefProviderWrapper.setCodecPriority("PCMA/8000/1", "wb", "0");
           prefProviderWrapper.setCodecPriority("GSM/8000/1", "nb", "230");
           prefProviderWrapper.setCodecPriority("GSM/8000/1", "wb", "230");
           prefProviderWrapper.setCodecPriority("iLBC/8000/1", "nb", "231");
           prefProviderWrapper.setCodecPriority("iLBC/8000/1", "wb", "231");
           prefProviderWrapper.setCodecPriority("speex/8000/1", "nb", "232");
           prefProviderWrapper.setCodecPriority("speex/8000/1", "wb", "232");
           
           prefProviderWrapper.setCodecPriority("SILK/8000/1", "nb", "239");
           prefProviderWrapper.setCodecPriority("SILK/8000/1", "wb", "239");
           prefProviderWrapper.setCodecPriority("SILK/16000/1", "nb", "0");
           prefProviderWrapper.setCodecPriority("SILK/16000/1", "wb", "0");
        }
        
		mOsVer = android.os.Build.VERSION.RELEASE;	// 系統版本
		mLang = mInstance.getResources().getConfiguration().locale.toString();	// 系統語系
		// Uses getContext, which returns mInstance, so this also depends on doCreate having run.
		mDeviceUID =  Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);  // 系統UID
        mDeviceName  = Build.MANUFACTURER ; // 系統名稱
        mDeviceName  = Build.DEVICE ; // 系統名稱
        // Each assignment replaces the last, so mDeviceName ends as Build.MODEL.
        mDeviceName  = Build.MODEL ; // 系統名稱
        String cDeviceStr = "Device:"+Build.DEVICE+":"+mDeviceName ; 
        Log.v(THIS_FILE,cDeviceStr);
	
		// The wrapper must exist before readPref and the setStringValue calls below, because both
		// return at once while mPrefsWrapper is null.
		mPrefsWrapper = new PreferencesWrapper(mInstance) ;
		readPref() ;
		// SYS_APP_GATE_URL has no "APP_" prefix, so this goes into the in-memory table, and so
		// does each "SYS_" key below. SYS_APP_CALL_HOST resolves to "APP_CALL_HOST", so that value
		// is persisted.
		setStringValue(SYS_APP_GATE_URL,APP_GATE_URL);	// 連接的 Site Gate
		setStringValue(SYS_APP_CALL_HOST,APP_CALL_HOST);	// 連接的 Site Gate
		setStringValue(SYS_APP_VERSION,APP_VERSION);	// APP 版本
		setStringValue(SYS_APP_NAME,APP_NAME);	// APP 名稱
		setStringValue(SYS_APP_LANG_ID,mLang);			// 系統語系
        setStringValue("SYS_OS_VERSION",mOsVer); 	// 系統版本
        setStringValue("SYS_DEVICE_UID",mDeviceUID); 	// 系統UID
        setStringValue("SYS_DEVICE_NAME",mDeviceName); 	// 系統名稱
        setStringValue(SYS_DB_APP_PATH,"com.quanero.iconnect.db"); 	// DB 路徑 Path
        setStringValue(SYS_DB_APP_BASE,"quanero.iconnect"); 		// DB 路徑 Base
        setStringValue(SYS_DB_TBL_LOGS,"calllogs"); 		// Call Log Table
        setStringValue(SYS_PERF_APP_PATH,"com.quanero.iconnect.perf"); 	// Perf 路徑 Path
        setStringValue(SYS_PERF_APP_BASE,"quanero.iconnect"); 		// Perf 路徑 Base

		String cAppHost = getStringValue(APP_HOST);
		if (cAppHost != null) {
			   Uri xAppUri = Uri.parse("http://"+cAppHost) ;
			   String cHost = xAppUri.getHost();
			   if (cHost != null) {
				   setStringValue("SYS_APP_HOST",cHost);
				   prefProviderWrapper.setPreferenceBooleanValue("enable_stun", true);
			       prefProviderWrapper.setPreferenceStringValue("stun_server", cHost+":23478");
			       Log.v(THIS_FILE,"STUN HOST:"+cHost);
			   }
		}

		// Frames-per-packet values: 3 for GSM and 0 for the others.
		prefProviderWrapper.setPreferenceIntegerValue("codec_gsm_8000_fpp", 3);
		prefProviderWrapper.setPreferenceIntegerValue("codec_speex_8000_fpp", 0);
		prefProviderWrapper.setPreferenceIntegerValue("codec_ilbc_8000_fpp", 0);

		prefProviderWrapper.setPreferenceIntegerValue("codec_silk_8000_fpp", 0);
		prefProviderWrapper.setPreferenceIntegerValue("codec_silk_16000_fpp", 0);

        prefProviderWrapper.setPreferenceBooleanValue("echo_cancellation", true);
        // Keep-alive intervals are stored as strings, in seconds: 120 for UDP and 240 for TCP on
        // mobile networks.
        prefProviderWrapper.setPreferenceStringValue("keep_alive_interval_mobile", "120");
        prefProviderWrapper.setPreferenceStringValue("tcp_keep_alive_interval_mobile", "240");
        
        prefProviderWrapper.setPreferenceStringValue("micro_source", Compatibility.getDefaultMicroSource());
        prefProviderWrapper.setPreferenceStringValue("sip_audio_mode", Compatibility.guessInCallMode());
        prefProviderWrapper.setPreferenceBooleanValue("use_routing_api", Compatibility.shouldUseRoutingApi());
        prefProviderWrapper.setPreferenceBooleanValue("use_mode_api", Compatibility.shouldUseModeApi());
        prefProviderWrapper.setPreferenceStringValue("echo_mode", "2");
        prefProviderWrapper.setPreferenceFloatValue("snd_stream_level", 10.0f); 
	}
	public static PreferencesProviderWrapper getPrefs() {
		return prefProviderWrapper;
	}
	public static void setSipDebugLevel(int nLevel) {
		prefProviderWrapper.setPreferenceStringValue("log_level", String.valueOf(nLevel)) ;
	}
	/**
	 * Runs its body only on the first call in a process. Call log URIs are set, databases created,
	 * the SIM operator stored, and country data looked up when no user ID is known yet.
	 */
	public static void initSetup() {
        if (!mIsStarted) {
        	mIsStarted = true ;
        	
    		String cDbAppPath = getStringValue(xAppMgr.SYS_DB_APP_PATH);
    		String cNameDbTblLogs = getStringValue(xAppMgr.SYS_DB_TBL_LOGS);

            // The later pair of assignments wins, so both URIs end up pointing at the platform
            // call log provider that saveCDR writes to.
            mUriCallLogs = Uri.parse("content://"+cDbAppPath+"/"+cNameDbTblLogs);
            mUriBaseCallLogs = Uri.parse("content://"+cDbAppPath+"/"+cNameDbTblLogs+"/");
            mUriCallLogs = Uri.parse("content://call_log/calls");
            mUriBaseCallLogs = Uri.parse("content://call_log/calls/");

        	// Init DB
        	initDB() ;
        	
        	// Load System Info
    		TelephonyManager telManager = (TelephonyManager)  mInstance.getSystemService(Context.TELEPHONY_SERVICE) ;
    	   	// The SIM operator string is MCC followed by MNC. The whole string is stored as the
    	   	// MNC code, and its first three characters are used as the country code below.
    	   	String mOperator = telManager.getSimOperator() ;
    	   	mMncCode = mOperator ;
    	   	setStringValue(SYS_TEL_MNC_CODE,mMncCode);

    	   	// Device and country data are collected only before registration, that is while the
    	   	// user ID is null or at most one character long.
    	   	if ((mWxUserID == null) || (mWxUserID.length() <= 1)) {
	            mLineNumber = telManager.getLine1Number();
	            mImei  = telManager.getDeviceId();
	            mRoamingStatus = telManager.isNetworkRoaming() ? 1:0 ;
	            // getSimCountryIso can be empty, which gives an empty country name until the
	            // database lookup below replaces it.
	            mCountryName = telManager.getSimCountryIso().toUpperCase()  ;
	            // An operator string shorter than three characters, for example when there is no
	            // SIM, falls back to country code "000", which is unlikely to match a row.
	            if (mOperator.length() >= 3) 
	            	mCountryCode = mOperator.substring(0,3) ;
	            else	
	            	mCountryCode = "000" ;
	        	String cMsgStr = "PhoneNo="+mLineNumber+",IMEI="+mImei+",ROAM="+mRoamingStatus+",CountryName="+mCountryName+",MCC="+mCountryCode+",MNC="+mMncCode ; 
	        	Log.d(THIS_FILE,cMsgStr);
	            if (mCountryCode != null) {
					try {
						xDbMgr db = new xDbMgr(mInstance, DB_COUNTRY_CODE_NAME, DB_COUNTRY_CODE_VERSION);
						db.createDataBase();
						// Single quotes are doubled before the value is placed in the SQL literal.
						// Only rows with cFlag 'I' are considered, and the first matching row
						// supplies the E.164 code, exit code and country name.
						String selectQuery = "select cIsoName as cName,cE164Code as cCode,cExitCode as cExitCode  from xCountryCode where cFlag='I' and cCountryCode='"+mCountryCode.replace("'", "''")+"'";
						Cursor xCursor = db.rawQuery(selectQuery) ; 
						if (xCursor != null) {
							if (xCursor.moveToFirst()) {
								mE164Code = xCursor.getString(xCursor.getColumnIndex("cCode")) ;
								mExitCode = xCursor.getString(xCursor.getColumnIndex("cExitCode")) ;
								mCountryName = xCursor.getString(xCursor.getColumnIndex("cName")) ;
					        }
							xCursor.close() ;
						}
						db.close() ;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
	            // 儲存到本機 Profile
	            if (mPrefsWrapper != null) {
	            	mPrefsWrapper.setPreferenceStringValue("APP_TEL_E164_CODE",mE164Code);
	            	mPrefsWrapper.setPreferenceStringValue("APP_USER_CONTRY_NAME",mCountryName);
	            	mPrefsWrapper.setPreferenceStringValue("APP_USER_CONTRY_CODE",mCountryCode);
	            	mPrefsWrapper.setPreferenceStringValue("APP_TEL_EXIT_CODE",mExitCode);
	            	mPrefsWrapper.setPreferenceStringValue("APP_TEL_TRUNK_CODE",mTrunkCode);
	            }
		    }

		    Log.d(THIS_FILE,"USER="+mWxUserID+",mE164="+mE164Code+",mExitCode="+mExitCode+",mCountryName="+mCountryName+",mMncCode="+mMncCode);
        }

    }
	    
	// 初始資料庫
	public static void initDB() {
		// Reads APP_DB_VERSION from persistent preferences; 0 means it is missing or not a number.
		int nDbVersion = getIntValue(SYS_APP_DB_VERSION);	// 資料庫版本
		//  Create Country Code Data Base
		xDbMgr db = new xDbMgr(mInstance,DB_COUNTRY_CODE_NAME,DB_COUNTRY_CODE_VERSION);
		if (db != null) db.createDataBase() ;

		//  Create Chat Data Base
		if (mIsXmppEnable) {
			db = new xDbMgr(mInstance,DB_CHAT_NAME,DB_CHAT_VERSION);
			if (db != null) db.createDataBase() ;
		}
		
		// 若用戶 DB 版本小於目前版本則強制要求登入
		if ((nDbVersion > 0) && (nDbVersion < APP_DB_VERSION)) {
			if (nDbVersion < DB_CHAT_VERSION) {
				// readPref runs first so writePref saves the current values together with the
				// reset status, not stale fields.
				readPref() ;
				mAppStatus = "A" ;
		    	writePref() ;
			}
		}
		
		// 設定新版
		setIntValue(SYS_APP_DB_VERSION,APP_DB_VERSION);		// 設定資料庫版本
		
		loadContactList() ;
	}
	
	// 已完成啟動
	public static void startMain() {
		loadContactList() ;

    	// App Host 設定
		String cAppHost = getStringValue(xAppMgr.APP_HOST);
		if (cAppHost != null) {
			   Uri xAppUri = Uri.parse("http://"+cAppHost) ;
			   String cHost = xAppUri.getHost();
			   if (cHost != null) {
				   setStringValue("SYS_APP_HOST",cHost);
				   prefProviderWrapper.setPreferenceBooleanValue("enable_stun", true);
			       prefProviderWrapper.setPreferenceStringValue("stun_server", cHost+":23478");
			       Log.v(THIS_FILE,"STUN HOST:"+cHost);
			   }
		}
		// Push registration runs on its own thread and only sends a request when a sender ID is
		// stored.
		if (mIsPushEnable) {
			startPushService() ;
	    	Log.d(THIS_FILE,"startPushService");
		}
		// Chat history and buddies are loaded from the local database before binding, so the lists
		// have content before the service connects and replaces the buddies from the roster.
		if (mIsXmppEnable) {
			startXmppService() ;
	    	Log.d(THIS_FILE,"startXmppService");
	    	if (mBuddyList != null) mBuddyList.loadDbData() ;
	    	if (mChatList  != null) mChatList.loadDbData() ;
	    	connectXmppService() ;
		}
		
		// Binding with BIND_AUTO_CREATE creates the service if the start request on the other
		// thread has not done so yet.
		if (mIsSipEnable) {
			startSipService() ;
	    	Log.d(THIS_FILE,"startSipService");
	    	connectSipService() ;
		}
	}

	// 由本機資料庫讀取用戶資料
	public static void readPref() {
        if (mPrefsWrapper != null) {
        	mAppStatus = mPrefsWrapper.getPreferenceStringValue("USER_STATUS") ;
            if (mAppStatus == null) mAppStatus = "A" ; // 若未安裝
        	mWxUserID = mPrefsWrapper.getPreferenceStringValue("APP_USER_ID") ;
        	mE164Code = mPrefsWrapper.getPreferenceStringValue("APP_TEL_E164_CODE") ;
        	mCountryName = mPrefsWrapper.getPreferenceStringValue("APP_USER_CONTRY_NAME") ;
        	mCountryCode = mPrefsWrapper.getPreferenceStringValue("APP_USER_CONTRY_CODE") ;
        	mExitCode = mPrefsWrapper.getPreferenceStringValue("APP_TEL_EXIT_CODE") ;
        	mTrunkCode = mPrefsWrapper.getPreferenceStringValue("APP_TEL_TRUNK_CODE") ;

        	mVerifyCode = mPrefsWrapper.getPreferenceStringValue(SYS_APP_VERIFY_CODE) ;
        }
	}

	// 儲存用戶資料
	public static void writePref() {
        if (mPrefsWrapper != null) {
        	mPrefsWrapper.setPreferenceStringValue("USER_STATUS",mAppStatus) ;
        	mPrefsWrapper.setPreferenceStringValue("APP_USER_ID",mWxUserID) ;
        	mPrefsWrapper.setPreferenceStringValue("APP_TEL_E164_CODE",mE164Code) ;
        	mPrefsWrapper.setPreferenceStringValue("APP_USER_CONTRY_NAME",mCountryName) ;
        	mPrefsWrapper.setPreferenceStringValue("APP_USER_CONTRY_CODE",mCountryCode) ;
        	mPrefsWrapper.setPreferenceStringValue("APP_TEL_EXIT_CODE",mExitCode) ;
        	mPrefsWrapper.setPreferenceStringValue("APP_TEL_TRUNK_CODE",mTrunkCode) ;

        	mPrefsWrapper.setPreferenceStringValue(SYS_APP_VERIFY_CODE,mVerifyCode) ;
        }
	}

	public static Context getContext() {
		return mInstance ;
	}
	
	public static Activity getActivity() {
		return mActivity ;
	}
	
	public static void setActivity(Activity activity) {
		mActivity = activity ;
	}
	
	// dp 轉換為 pixel
	public static int intDpToPixel(int dp) {
		if (mInstance != null) {
			if (dp > 0) {
				Resources xResource = mInstance.getResources();
				DisplayMetrics metrics = xResource.getDisplayMetrics();
				dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
			}
		}
		
		return dp;
	}
	
	/**
	 * Same rules as intDpToPixel but without truncation, so 3 dp at density 1.5 returns 4.5.
	 */
	public static float floatDpToPixel(float dp) {
		if (mInstance != null) {
			if (dp > 0) {
				Resources xResource = mInstance.getResources();
				DisplayMetrics metrics = xResource.getDisplayMetrics();
				dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
			}
		}
		
		return dp;
	}

	// 載入電話簿
	public static boolean loadContactList() {

    	if (mContactMgr == null) mContactMgr = new xContactMgr() ;
    	return mContactMgr.loadCodeList() ;
	}

	public static boolean isContactItem(String cCode) {
		if (mContactMgr != null) {
			return mContactMgr.isItem(cCode);
		}

		return false;
	}
	
	public static boolean addSystemContact(String DisplayName, String MobileNumber,Integer photoResource) {
		if (mContactMgr != null) {
			return mContactMgr.addSystemContact(DisplayName, MobileNumber, photoResource);
		}

		return false;
	}
    
    /**
     * True only after a callback or op-back request has succeeded and set the status to "A"; an
     * empty status string would throw.
     */
    public static boolean isCalling() {
        return ((mLastCallStatus != null) && (mLastCallStatus.charAt(0) == 'A')) ;
    }
    
    public static String getContactName(String cCode) {
        // The code "system" maps to a built-in display name before the contact manager is asked.
        if ((cCode != null) && (cCode.equalsIgnoreCase("system"))) return getStringByID(R.string.name_system);
        if (mContactMgr != null ) return mContactMgr.getName(cCode);
        return null;
    }
    
    public static Bitmap getContactPhoto(String cCode,boolean hiRes,Integer defaultResource) {
        if (mContactMgr != null ) return mContactMgr.getPhoto(cCode,hiRes,defaultResource);
        return null;
    }

	public static String getStringByID(int resID) {
		return mInstance.getResources().getText(resID).toString();
	}
	
	/**
	 * Shows toasts and blocking dialogs on the UI handler thread created in init.
	 */
	private static class UIHandler extends Handler
	{
	 	public static final int DISPLAY_UI_TOAST = 256;
	 	public static final int DISPLAY_UI_DIALOG = 257;
  	
	  	public UIHandler(Looper l) {
	  		super(l);
	  	}
	  
	  	public void handleMessage(Message msg) {
	  		switch (msg.what) {
	  			case DISPLAY_UI_TOAST:
	  				Toast.makeText(mInstance, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
	  				break;
	  			case DISPLAY_UI_DIALOG:
	  				// Without a current Activity no dialog can be shown, so a permit is released
	  				// right away and the caller blocked in alertMessage is freed.
	  				if (mActivity != null) {
	  					dialogMessage ((String) msg.obj, mActivity) ; 
	  				} else {
	  					// 無 Activity 可顯示時直接放行等待中的流程
	  					doneExec() ;
	  				}
	  				break;
	  			default:
	  				break;
	  		}
	  	}
	 };

	/**
	 * Fire-and-forget: the message is queued and the caller returns at once; nothing happens
	 * before init or with a null message.
	 */
	public static void toastMessage(String message) {
		if (message != null && mUiHandler != null) {
			Message msg = mUiHandler.obtainMessage(UIHandler.DISPLAY_UI_TOAST);
			msg.obj = message;
			mUiHandler.sendMessage(msg);
		}
	}
	/**
	 * Queues the dialog and then blocks the calling thread until the dialog is confirmed or
	 * cancelled. It must not be called from the thread that runs UIHandler, or that thread would
	 * wait for a dialog it can never show.
	 */
	public static void alertMessage(String message) {
		if (message != null && mUiHandler != null) {
			Message msg = mUiHandler.obtainMessage(UIHandler.DISPLAY_UI_DIALOG);
			msg.obj = message;
			mUiHandler.sendMessage(msg);
			waitExec();
		}
	}

	/**
	 * Both OK and cancel call doneExec once, which frees exactly one waiter in alertMessage.
	 */
	public static void dialogMessage(String message,Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message)
			       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
	  						doneExec();
			           }
			       })
			       .setOnCancelListener(new DialogInterface.OnCancelListener() {
			           public void onCancel(DialogInterface dialog) {
	  						doneExec();
			           }
			       })
			       .setCancelable(true) ;
			builder.create().show();
	}
	
	/**
	 * Replaces one URLSpan with a ClickableSpan that covers the same range and uses the same
	 * flags, so taps are handled here. http links open a browser, and tel links start doCallout
	 * with the number after the prefix.
	 */
	public static void	makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span,Context parentContext) {
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    String cUrl = span.getURL() ;
	    final Context parent = parentContext ;
	    ClickableSpan clickable = new ClickableSpan() {
	          public void onClick(View view) {
	              String aURL = span.getURL() ;
	              if (aURL.startsWith("http")) {
	            	  Log.v(THIS_FILE,"onClick:"+aURL) ;
		              try {
		                  Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(aURL));
		                  parent.startActivity(browserIntent);
		              } catch (Exception e) {
		            	  e.printStackTrace() ;
		              }
	              }else
	            	  if (aURL.startsWith("tel://")) {
	            		  Log.v(THIS_FILE,"onClick:"+aURL) ;
	            		  xAppMgr.doCallout(parent,aURL.substring(6));
	              } else if (aURL.startsWith("tel:")) {
	            		  Log.v(THIS_FILE,"onClick:"+aURL) ;
	            		  xAppMgr.doCallout(parent,aURL.substring(4));
	              }
	          }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
	}
	
	/**
	 * Links found by Linkify become URLSpans, so the loop routes both HTML links and detected
	 * phone numbers and web addresses through makeLinkClickable.
	 */
	public static void	setTextViewHTML(Context parentContext,TextView textV, String html){
		 CharSequence sequence = Html.fromHtml(html);
		 SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		 Linkify.addLinks(strBuilder, Linkify.ALL);
		 URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

		 for(URLSpan span : urls){
			 makeLinkClickable(strBuilder, span,parentContext);
		 }
		 textV.setText(strBuilder) ;
		}
	// 遠端記錄資訊, URL Format "http://host.domainname:portnum/path?tag=value&tag=value"
	public static String httpUrl(String url) {
		String data = null ;
		if (mWebDataManager != null) {
			try {
				String s = urlVariableList(url);
				data = mWebDataManager.httpUrl(s) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}

	/**
	 * nTimeout and nAlertType are passed to WebDataManager unchanged; the call paths here use 5000
	 * and 2.
	 */
	public static String httpUrl(String url,int nTimeout,int nAlertType) {
		String data = null ;
		if (mWebDataManager != null) {
			try {
				String s = urlVariableList(url);
				data = mWebDataManager.httpUrl(s,nTimeout,nAlertType) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}
	// 記錄資訊, URL Format "http://host.domainname:portnum/path"
	public static  String postUrl(String url,String postData) {
		String data = null ;
		if (mWebDataManager != null) {
			try {
				String s = urlVariableList(url);
				data = mWebDataManager.postUrl(s,postData) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}

	// 遠端記錄資訊, URL Format "http://host.domainname:portnum/path?tag=value&tag=value"
	public static String downloadUrl(String url) {
		String data = null ;
		if (mWebDataManager != null) {
			try {
				String s = urlVariableList(url);
				data = mWebDataManager.downloadUrl(s) ;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}

	// 執行遠端記錄, URL Format "http://host.domainname:portnum/path?tag=value&tag=value"
	public static void httpUrlEx(final String url) 
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				httpUrl(url) ;
			}
		};
		
		thread.start();
	}
	
	// Load Image From Internet
	public static void displayImage(String url, ImageView imageView,int defaultDrawableId) {
		if (imageView == null) return ;
		if (url == null) {
			imageView.setImageResource(defaultDrawableId);
		} else 
			if (url.startsWith("http")) {
				if (mWebImageManager != null) mWebImageManager.displayImage(url, imageView,defaultDrawableId);
			} else if (url.startsWith("avatar:")) {
				Bitmap xBitmap = getAvatar(url.substring(7),true);
		        if (xBitmap != null) {
		        	imageView.setImageBitmap(xBitmap);
		        } else {
					imageView.setImageResource(defaultDrawableId);
		        }
			}

	}

	// Load Background From Internet
	public static void backgroundImage(String url, View view, int defaultDrawableId) {
		if (mWebImageManager != null) mWebImageManager.backgroundImage(url, view, defaultDrawableId);
	}
	
	// 儲存撥號資料
	public static void saveCDR(String toCall) {
		try {
			  ContentValues cv = new ContentValues();
			  cv.put("number", toCall);
			  cv.put("date", mCallTimeOn);
			  cv.put("type", CallLog.Calls.OUTGOING_TYPE);
			  cv.put("new", true);
			  cv.put("duration",(mCallTimeOff - mCallTimeOn) / 1000);
	          if (mUriCallLogs != null) getContext().getContentResolver().insert(mUriCallLogs, cv);
	          Log.v(THIS_FILE,"SaveCDR:"+toCall+":DURATION="+((mCallTimeOff - mCallTimeOn) / 1000));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Keeps only decimal digits, so "+886-912 345" gives "886912345". Character.digit also accepts
	 * other Unicode digits and they come out as ASCII. Null or empty input returns null, and input
	 * with no digits returns "".
	 */
	public static String numberDigits(String number) {
	    if (number == null || number.length() <= 0) return null;
	    StringBuilder normalizedDigits = new StringBuilder(32);
	    for (char c : number.toCharArray())
	    {
	        int digit = Character.digit(c, 10);
	        if (digit != -1)
	        {
	            normalizedDigits.append(digit);
	        }
	    }
	    return normalizedDigits.toString();

	}

	/**
	 * Turns a dialed number into "+country..." form using the stored exit and E.164 codes.
	 * Characters other than digits and '+' are dropped first.
	 */
	public static String toE164Code(String number) {
		if (number == null || number.length() <= 0) return null;
    	String cSourCode = number.replaceAll("[^0-9+]","") ;
    	int nSourLen = (cSourCode != null) ? cSourCode.length():0 ; 
    	String cSourStr = cSourCode ; 
        StringBuilder normalizedCode = new StringBuilder(32);
        boolean isFirst = true ;
        boolean isFirstZero = false ;
    	// 若有國際出口碼則 +
    	if (mExitCode != null) {
        	String cExitCode = mExitCode.replace("?","") ; 
    		int nLen = mExitCode.length() ;
    		// A number that starts with the exit code has the code replaced by '+'. With exit code
    		// "002", "0028131234" becomes "+8131234". nLen counts the stored code including any
    		// '?', while the match uses the code with '?' removed.
    		if ((nLen > 0) && (cSourCode.startsWith(cExitCode)) && (nSourLen >= nLen)) {
    	    	cSourStr = "+"+cSourCode.substring(nLen);
    		}
    	}
        for (char c : cSourStr.toCharArray())
        {
        	// Leading zeros are skipped. The first other character is either a '+', which is kept,
        	// or it triggers the "+E164" prefix. Only that character is checked in the switch;
        	// every digit after it is just copied.
        	if (isFirst) {
        		switch(c) {
        			case '+' :
        				isFirst = false ;
        				normalizedCode.append(c);
        				break ;
        			case  '0' :
        				isFirstZero = true ; // 0 不要加入
        				continue ;
        			default :
        				isFirst = false ;
        				if (mE164Code != null) {
        					normalizedCode.append('+');
        					normalizedCode.append(mE164Code);
        					// With E.164 code 886, a number that had no leading zero and does not
        					// start with '1' gets a '0' added after the country code. So
        					// "912345678" gives "+8860912345678", while "0912345678" gives
        					// "+886912345678".
        					if ((!isFirstZero) && (c != '1') && mE164Code.equalsIgnoreCase("886")) {
           					  normalizedCode.append('0');
        					}
        				}
        				break ;
        		}
        	}
        	
            // The '+' handled above is not a digit, so it is appended only once. Input made only
            // of zeros returns "".
            int digit = Character.digit(c, 10);
            if (digit != -1)
            {
                normalizedCode.append(digit);
            }
        }

        return normalizedCode.toString();
    }

	/**
	 * Returns null for an empty key or before init. Keys starting with "DB_" or "APP_" are read
	 * from persistent preferences; all other keys come from the in-memory table.
	 */
	public static String getStringValue(String key) {
		if ((key == null) || (key.length() <= 0) || (mPrefsWrapper == null) || (mVariableTbl == null)) return null ;
		// APP_GATE_HOST ("host:port"), when set, takes the place of the gateway's host in the gateway URL and the call host
		String cGateHost = (key.equals(SYS_APP_GATE_URL) || key.equals(SYS_APP_CALL_HOST)) ? mPrefsWrapper.getPreferenceStringValue("APP_GATE_HOST") : null ;
		if ((cGateHost != null) && (cGateHost.length() > 0)) {
			if (key.equals(SYS_APP_CALL_HOST)) return cGateHost ;
			if (mVariableTbl.get(key) != null) return mVariableTbl.get(key).replaceFirst("//[^/]*", "//" + cGateHost) ;
		}
		if ((key.startsWith("DB_")) || (key.startsWith("APP_"))) {
			return mPrefsWrapper.getPreferenceStringValue(key);
		} else 
			return mVariableTbl.get(key) ;
	}	

	/**
	 * Uses the same prefix rule as getStringValue, so a value is read back from the store it was
	 * written to; nothing is stored before init creates the preferences wrapper.
	 */
	public static void setStringValue(String key, String value) {
		if ((key == null) || (key.length() <= 0) || (mPrefsWrapper == null) || (mVariableTbl == null)) return ;
		if ((key.startsWith("DB_")) || (key.startsWith("APP_"))) {
			mPrefsWrapper.setPreferenceStringValue(key, value);
		} else 
			mVariableTbl.put(key, value) ;
	}
	
	/**
	 * Returns 0 for a missing, empty or non-numeric value, so callers cannot tell "unset" from a
	 * stored 0.
	 */
	public static int getIntValue(String key) {
		String cValue = getStringValue(key) ;
		int nValue = 0 ;
		if (cValue != null) {
			try {
				if (cValue.length() > 0) {
					nValue = Integer.valueOf(cValue) ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nValue;
	}

	public static void setIntValue(String key, int value) {
		String cValue = String.valueOf(value) ;
		setStringValue(key, cValue);
	}

	public static void setLongValue(String key, long value) {
		String cValue = String.valueOf(value) ;
		setStringValue(key, cValue);
	}
	
	/**
	 * Same rules as getIntValue but for long values, such as the millisecond times stored by
	 * doCallvoip.
	 */
	public static long getLongValue(String key) {
		String cValue = getStringValue(key) ;
		long nValue = 0 ;
		if (cValue != null) {
			try {
				if (cValue.length() > 0) {
					nValue = Long.valueOf(cValue) ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nValue;
	}

	/**
	 * Parses "a=1&b=x%20y" into {a=1, b=x y}, URL-decoding both key and value. A pair without '='
	 * maps to "", and only the text up to a second '=' is kept. Pairs parsed before an exception
	 * stay in the result.
	 */
	public static HashMap<String, String> parseParameters(String strLine) {
		String[] pairs ;
		HashMap<String, String> xList = new HashMap<String, String>() ;
		try {
			pairs = strLine.split("\\&");
			for (String pair : pairs) {
				  String[] data = pair.split("\\=");
				  String key = URLDecoder.decode(data[0], "UTF-8");
				  String value = "" ;
				  if (data.length >1) {
					  value = URLDecoder.decode(data[1], "UTF-8");
				  }
				  if (key != null) xList.put(key, value) ;
				}

		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		return  xList ;	
	}
	
	// Load System Variable from list
	public static int setVariableList(String strLine) {
		String[] pairs ;
		int nCount = 0 ;
		try {
			pairs = strLine.split("\\&");
			for (String pair : pairs) {
				  String[] data = pair.split("\\=");
				  String key = data[0];
				  String value = "" ;
				  if (data.length >1) {
					  value = data[1];
				  }
				  if (key != null) {
					  if (value != null) value  = URLDecoder.decode(value, "UTF-8");
					  setStringValue(key,  value) ;
					  nCount ++ ;
				  }
				}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		return nCount ;
	}

	/**
	 * Expands "<#...>" placeholders first, then rebuilds the query string: each value is
	 * URL-encoded, and a value starting with '@' is replaced by the stored value of the named key.
	 * Every pair is followed by '&'.
	 */
	public static String urlVariableList(String strLine) {
		if (strLine == null) return null ;
		String[] pairs ;
		String strNew = appExecReplace(strLine) ;

		StringBuffer sb = new StringBuffer(strNew.length());
		try {
			String[] strAry = strNew.split("\\?");
			sb.append(strAry[0]) ;
			if (strAry.length > 1) {
				sb.append('?') ;
				pairs = strAry[1].split("\\&");
				for (String pair : pairs) {
					  String[] data = pair.split("\\=");
					  String key = data[0];
					  String strValue = "" ;
					  if (data.length > 1) {
						  String value = data[1];
						  // Example: "p?A=@SYS_LANG_ID&B=x y" gives "p?A=<stored language,
						  // encoded>&B=x+y&". A pair with no value, such as "C" or "C=", gives
						  // "C=&". If an exception occurs, the text built so far is returned.
						  if (value.charAt(0) == '@') {
							  value = getStringValue(value.substring(1)) ;
						  }
							strValue = URLEncoder.encode(value, "UTF-8");
					  }
					  if (key != null) sb.append(key+"="+strValue+"&") ;
					}
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		return  sb.toString() ;
	}
	
    /**
     * Returns "1" when the package is installed, "0" when the package manager does not know it,
     * and null on any other failure.
     */
    public static String isAppInstalled(String strLine) {
		if (strLine == null) return null ;
        String cRet = null ;
        try {
            PackageManager pm = mInstance.getPackageManager();  
            try {  
                pm.getPackageInfo(strLine, PackageManager.GET_ACTIVITIES);
                cRet = "1" ;			// 已安裝
            } catch (PackageManager.NameNotFoundException e) {  
                cRet = "0" ;	// 未安裝
            }  
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		return cRet ;
	}

    public static String appVariable(String strKey) {
		if (strKey == null) return null ;
		return  getStringValue(strKey);
	}
	
    /**
     * Supports one function, "isInstalled:<package>"; other names, or a missing argument, return
     * null, which appExecReplace turns into "".
     */
    public static String doAppFunc(String strLine) {
		if (strLine == null) return null ;
        String cRet = null ;
        try {
        	String[] param = strLine.split("\\:");

        	if ((param.length > 0) && (param[0].equals("isInstalled")) && (param.length > 1)) {
        		cRet = isAppInstalled(param[1]) ;
        	}
		} catch (Exception e) {
			e.printStackTrace(); 
		}	
		
		return  cRet ;
	}
	
    // <#變數=預設值>, <#!函式:參數>
	public static String appExecReplace(String strSour) {
		if (strSour == null) return null ;

		Pattern patt = Pattern.compile("<\\#([^>=]*)(=*)([^>]*)>");
		Matcher m = patt.matcher( strSour );
		StringBuffer sb = new StringBuffer( strSour.length() );
		while(m.find()) {
			String text = m.group(1);
			String initText = m.group(3) ;
			String newText = null ;
			if (text.charAt(0) == '!') {
				newText = doAppFunc(text.substring(1));
				if (newText == null)  newText = "";
				// quoteReplacement stops '$' and '\' in values from being read as group references
				// by appendReplacement.
				m.appendReplacement( sb, Matcher.quoteReplacement(newText) );
			} else {
				newText = appVariable(text);
				if ((initText != null) && (newText == null)){
					newText = initText;
					setStringValue(text, newText);
				}
				if (newText == null)  newText = "";
				m.appendReplacement( sb, Matcher.quoteReplacement(newText) );
			}
		}
		m.appendTail( sb );
		
		return sb.toString() ;
	}
	
    // <?變數=預設值>
	public static String appLoadReplace(String strSour) {
		if (strSour == null) return null ;

		Pattern patt = Pattern.compile("<\\?([^>=]*)(=*)([^>]*)>");
		Matcher m = patt.matcher( strSour );
		StringBuffer sb = new StringBuffer( strSour.length() );
		while(m.find()) {
			String text = m.group(1);
			String initText = m.group(3) ;

			String newText = appVariable(text);
			if ((initText != null) && (newText == null)){
				newText = initText;
				setStringValue(text, newText);
			}
			if (newText == null)  newText = "";
			m.appendReplacement( sb, Matcher.quoteReplacement(newText) );
		}
		m.appendTail( sb );
		
		return sb.toString() ;
	}

	// 取得更多要求的 URL
	public static String getMenuMoreStrURL() 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		 
		String sServiceURL = cAppGateURL+"/a/api_menu_more.php?USER="+cUserID+"&MNC="+cMncCode+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	// 取得要求的 URL
	public static String getMenuStrURL(String strMenu) 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		 
		String sServiceURL = cAppGateURL+"/a/"+strMenu+"?USER="+cUserID+"&MNC="+cMncCode+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	// Get App Cmd URL: Input MenuURL
	public static String getMenuCmdURL(String strMenuURL) 
	{
		String[] strAry = strMenuURL.split("\\?");
		String strMenu = strAry[0] ;
		String strExtra = "" ;
		if (strAry.length > 1) strExtra = strAry[1] ;
		
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		 
		String sServiceURL = cAppGateURL+strMenu+"?USER="+cUserID+"&MNC="+cMncCode+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&"+strExtra;

		return sServiceURL ;
	}
	
	// Get CallBack
	public static String getCallBackStrURL(String cPhone) 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cAppCallPath = getStringValue(SYS_APP_CALL_PATH);
		String cAppCallHost = getStringValue(SYS_APP_CALL_HOST);
		
		if ((cAppCallHost != null) && (cAppCallPath != null) && (cAppCallHost.length() > 4) && (cAppCallPath.length() > 0)) {
			cAppGateURL = "http://" + cAppCallHost + cAppCallPath;
		}
		
		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cAppHost = getStringValue(APP_HOST) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cUserID = numberDigits(mWxUserID) ;
		// Unlike the menu URLs, the second hashed field is the dialed number reduced to digits, so
		// the check code also covers the target number.
		String cCode = numberDigits(cPhone) ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String sServiceURL = cAppGateURL+"/a/api_callback.php?USER="+cUserID+"&PHONE="+cCode+"&MNC="+cMncCode+"&HOST="+cAppHost+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	/**
	 * Built the same way as getCallBackStrURL, but aimed at the op-back endpoint.
	 */
	public static String getOpBackStrURL(String cPhone) 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cAppCallPath = getStringValue(SYS_APP_CALL_PATH);
		String cAppCallHost = getStringValue(SYS_APP_CALL_HOST);

		if ((cAppCallHost != null) && (cAppCallPath != null) && (cAppCallHost.length() > 4) && (cAppCallPath.length() > 0)) {
			cAppGateURL = "http://" + cAppCallHost + cAppCallPath;
		}
		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cAppHost = getStringValue(APP_HOST) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = numberDigits(cPhone) ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String sServiceURL = cAppGateURL+"/a/api_op_back.php?USER="+cUserID+"&PHONE="+cCode+"&MNC="+cMncCode+"&HOST="+cAppHost+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	// 網路電話
	public static String getCallOutStrURL(String cPhone) 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;

		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cAppCallPath = getStringValue(SYS_APP_CALL_PATH);
		String cAppCallHost = getStringValue(SYS_APP_CALL_HOST);
		
		if ((cAppCallHost != null) && (cAppCallPath != null) && (cAppCallHost.length() > 4) && (cAppCallPath.length() > 0)) {
			cAppGateURL = "http://" + cAppCallHost + cAppCallPath;
		}

		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cAppHost = getStringValue(APP_HOST) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = numberDigits(cPhone) ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String sServiceURL = cAppGateURL+"/a/api_callout.php?USER="+cUserID+"&PHONE="+cCode+"&MNC="+cMncCode+"&HOST="+cAppHost+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	/* 註冊 */
	public static String getRegisterStrURL() 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cVerifyCode = APP_SYS_TRUST_CODE ;
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String sDeviceName = mDeviceName ;
		String sReferrer = getStringValue("APP_INSTALL_REFERRER");

		try {
			if (sReferrer == null) sReferrer = "" ;
			sReferrer = URLEncoder.encode(sReferrer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		String sServiceURL = cAppGateURL+"/api_register.php?USER="+cUserID+"&DEVICE_UID="+mDeviceUID+"&DEVICE="+sDeviceName+"&OS_VERSION="+mOsVer+"&NATION="+mE164Code+"&COUNTRY="+mCountryCode+"&MNC="+cMncCode+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&"+"&REFER="+sReferrer+"&";

		return sServiceURL ;
	}

	// 發送驗證碼
	public static String getSendCodeStrURL() 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cVerifyCode = APP_SYS_TRUST_CODE ;
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String sDeviceName = mDeviceName ;
		String sServiceURL = cAppGateURL+"/api_sendcode.php?USER="+cUserID+"&DEVICE_UID="+mDeviceUID+"&DEVICE="+sDeviceName+"&OS_VERSION="+mOsVer+"&NATION="+mE164Code+"&COUNTRY="+mCountryCode+"&MNC="+cMncCode+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	/**
	 * Signs with the in-memory mVerifyCode and sends it as VERIFY, so the code the user entered
	 * must be assigned to mVerifyCode before this is called.
	 */
	public static String getVerifyStrURL() 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cVerifyCode = mVerifyCode ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String sServiceURL = cAppGateURL+"/api_verify.php?USER="+cUserID+"&VERIFY="+cVerifyCode+"&DEVICE_UID="+mDeviceUID+"&OS_VERSION="+mOsVer+"&NATION="+mE164Code+"&COUNTRY="+mCountryCode+"&MNC="+cMncCode+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	/**
	 * Sends the current HOST and CALL_HOST values. When the reply is handled as CMD_UPDATE_INFO,
	 * it may replace them.
	 */
	public static String getCheckStrURL() 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cAppCallHost = getStringValue(SYS_APP_CALL_HOST);
		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cAppHost = getStringValue(APP_HOST) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String sDeviceName = mDeviceName ;
		String sReferrer = getStringValue("APP_INSTALL_REFERRER");

		try {
			if (sReferrer == null) sReferrer = "" ;
			sReferrer = URLEncoder.encode(sReferrer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		String sServiceURL = cAppGateURL+"/api_check.php?USER="+cUserID+"&DEVICE_UID="+mDeviceUID+"&DEVICE="+sDeviceName+"&OS_VERSION="+mOsVer+"&NATION="+mE164Code+"&COUNTRY="+mCountryCode+"&MNC="+cMncCode+"&HOST="+cAppHost+"&CALL_HOST="+cAppCallHost+"&LANG="+cLangID+
				"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
				"&TIME_IN="+cTimeNow+
				"&TOKEN="+cToken+
				"&CHECK_CODE="+cCheckCode+
				"&"+"&REFER="+sReferrer+"&";

		return sServiceURL ;
	}

	public static String getLoginStrURL() 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String sServiceURL = cAppGateURL+"/api_login.php?USER="+cUserID+"&DEVICE_UID="+mDeviceUID+"&OS_VERSION="+mOsVer+"&NATION="+mE164Code+"&COUNTRY="+mCountryCode+"&MNC="+cMncCode+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	public static String getAddressBookStrURL() 
	{
		long nTimeNow = System.currentTimeMillis() / 1000L ;
		String cTimeNow = String.valueOf(nTimeNow) ;
		String cLangID= getStringValue(SYS_APP_LANG_ID) ;
		String cAppName= getStringValue(SYS_APP_NAME) ;
		String cAppVersion= getStringValue(SYS_APP_VERSION) ;
		String cAppGateURL = getStringValue(SYS_APP_GATE_URL);
		String cVerifyCode = getStringValue(SYS_APP_VERIFY_CODE) ;
		String cMncCode = getStringValue(SYS_TEL_MNC_CODE) ;
		String cToken = getStringValue(SYS_APP_DEVICE_TOKEN) ;
		String cAppHost = getStringValue(APP_HOST) ;
		String cUserID = numberDigits(mWxUserID) ;
		String cCode = cUserID ;
		
		String cEncodeStr = APP_SYS_TRUST_CODE+"#"+cUserID+"#"+cCode+"#"+cAppName+"#"+cTimeNow+"#"+cVerifyCode+"#";
		String cCheckCode = MD5.encodeMD5(cEncodeStr);
		
		String sServiceURL = cAppGateURL+"/api_address.php?USER="+cUserID+"&DEVICE_UID="+mDeviceUID+"&OS_VERSION="+mOsVer+"&NATION="+mE164Code+"&COUNTRY="+mCountryCode+"&MNC="+cMncCode+"&HOST="+cAppHost+"&LANG="+cLangID+
			    								"&V="+cAppVersion+"&T="+"A"+"&APP="+cAppName+
			    								"&TIME_IN="+cTimeNow+
			    								"&TOKEN="+cToken+
			    								"&CHECK_CODE="+cCheckCode+
			    								"&";

		return sServiceURL ;
	}
	
	// 直接執行註冊
	public static String doRegister() 
	{
		String cStrURL = getRegisterStrURL() ;
		String data = httpUrl(cStrURL);
		return data ;
	}
	
	// 透過 Siproxy 網路電話
	public static boolean doVoipCall(String number){
		boolean isFine = true ;
		String cCode = toE164Code(number);
		
		String cPrefix = "100102" ;
		
		if (mSipService != null) {
			try {
					Bundle opt = new Bundle() ;
					
					// The contact name is looked up by the E.164 form; if none is found, the
					// number as the user entered it is shown.
					String cRemoteName = getContactName(cCode) ;
					if (cRemoteName == null) cRemoteName = number ;
					opt.putString("cRemoteName",cRemoteName);
					opt.putString("cPrefix",cPrefix);
					opt.putString("cPhone",cCode);
					opt.putString("xPhone",number);
	        		opt.putString("cCallerID",mWxUserID);
					opt.putString("xCallerID",mWxUserID) ;	
				    mSipService.reAddAllAccounts();
					mSipService.makeCallWithOptions(cPrefix+cCode,0,opt);
					
	    	} catch (Exception e) {
				e.printStackTrace();
				isFine = false ;
			}
	    } else {
	    	isFine = false ;
			Log.v(THIS_FILE,"doVoipCall:NoService");
	    }
		return isFine ;
	}
	
	// 網路電話
	public static boolean doCallvoip(String number){
		String cCode = toE164Code(number);

		 String cStrURL = getCallOutStrURL(cCode) ;
		 String cUrlStr = getStringValue(APP_HOST);
		 long nTimeSend = System.currentTimeMillis() ;
		 setLongValue("APP_LAST_SEND_TIME",nTimeSend);
	     long nTimeNow = System.currentTimeMillis() ;
		 Log.v(THIS_FILE,"CallVoip:OUT:"+number+":"+nTimeNow);
		 doCallProc(CMD_CALLOUT,number,cStrURL) ;

        return true ;
	}
	
	/* callback
	 * 
	 */
	public static boolean doCallback (String number){
		String cCode = toE164Code(number);

		String cDialCode = number ;
		String cStrURL = getCallBackStrURL(cCode);
		mLastCallBackDial = cDialCode ;
		mLastCallBackNumber = cCode ;
		setStringValue("APP_LAST_NUMBER",cCode);
		 doCallProc(CMD_CALLBACK,number,cStrURL) ;

		return true ;
	}
	
	// 回撥通知
	public static boolean doOpBack (String number){
		String cCode = toE164Code(number);

		String cDialCode = number ;
		String cStrURL = getOpBackStrURL(cCode);
		mLastCallBackDial = cDialCode ;
		mLastCallBackNumber = cCode ;
		setStringValue("APP_LAST_NUMBER",cCode);
		 doCallProc(CMD_OP_BACK,number,cStrURL) ;

		return true ;
	}

	/**
	 * Queues a user-info check only for a registered user, meaning a status starting with 'N';
	 * otherwise it does nothing. It returns true in both cases.
	 */
	public static boolean doUserCheck() {
		if (isServiceEnable()) {
			new xHttpTask(CMD_UPDATE_INFO,"").execute(getCheckStrURL());
		}
		return true ;
	}
	
	/**
	 * Runs one signed request on the AsyncTask pool and handles the JSON reply on the main thread,
	 * using the same rules as execCallProc. mCmd decides which alert or follow-up runs.
	 */
	static class xHttpTask extends AsyncTask<String, Integer, JSONObject> {
		 final int mCmd ;
		 final String mNumber ;
		 String mStrURL ;
		 
		 xHttpTask(int nCmd,String cNumber) {
			 mCmd = nCmd ;
			 mNumber = cNumber ;
		 }
		 
		 protected JSONObject doInBackground(String... params) {
		     JSONObject jObject = null ;
			 mStrURL = (params.length > 0) ? params[0] : null ;
		     String cErrMessage = "" ;
			 if (mStrURL != null) {
				 try {
					JsonParser jsonParser = new JsonParser() ;
					// A null response makes length() throw inside the try; the exception is caught
					// and jObject stays null.
					String jsonStr = httpUrl(mStrURL,5000,2);
					if (jsonStr.length() > 1) {
				     jObject = (JSONObject) jsonParser.parseJson( jsonStr ) ;
					}
				} catch (Exception e) {
					e.printStackTrace() ;
				}
			 }
		     // The network error is shown here on the background thread, and alertMessage blocks
		     // that thread until the dialog is closed.
		     if (jObject == null) {
		          cErrMessage = getStringByID(R.string.err_network);
		          alertMessage(cErrMessage);
		     }
		     
		     return jObject;
		 }

		 protected void onProgressUpdate(Integer... progress) {
		 }

		 protected void onPostExecute(JSONObject data) {
		     int nErrCode = -1 ;
	    	 String cErrMessage = "" ;
	    	 // With no reply, call commands show a second, command-specific alert. CMD_UPDATE_INFO
	    	 // has no case here, so only the alert from doInBackground appears.
	    	 if (data == null) {
	    		  DismissTimerAlert();
	    		  cErrMessage = getStringByID(R.string.err_network);
	    		  switch (mCmd) {
	    		   case CMD_CALLOUT :
		    		   alertMessage(getStringByID(R.string.err_callout)+cErrMessage);
	    			   break ;
	    		   case CMD_CALLBACK :
		    		   alertMessage(getStringByID(R.string.err_callback)+cErrMessage);
	                   break;
	               case CMD_OP_BACK :
		    		   alertMessage(getStringByID(R.string.err_callback)+cErrMessage);
	                   break;
	    		}
	    	 } else {
	    		try {
	    		 // ErrCode defaults to -1, so a reply without ErrCode counts as a failure; only an
	    		 // explicit 0 means success.
	    		 if (data.has("ErrCode")) nErrCode = data.getInt("ErrCode");
	    		 if (data.has("ErrMessage")) cErrMessage = data.getString("ErrMessage");
	    		 Log.v(THIS_FILE,"CALL:"+cErrMessage) ;
	    		} catch (Exception e) {
	    			 e.printStackTrace();
	    		}
	    		 if (nErrCode != 0) {
	    			 DismissTimerAlert();
		    		 switch(mCmd) {
			    		 case CMD_CALLOUT :
			    			 alertMessage(getStringByID(R.string.err_callout)+cErrMessage);
			    			 break ;
			    		 case CMD_CALLBACK :
			    			 alertMessage(getStringByID(R.string.err_callback)+cErrMessage);
			    			 break ;
			    		 case CMD_OP_BACK :
			    			 alertMessage(getStringByID(R.string.err_callback)+cErrMessage);
			    			 break ;
		    		 }
	    		 } else {
		    		 switch (mCmd) {
		    		 	case CMD_CALLOUT:
		    		 		Log.v(THIS_FILE,"VOIP-CALL-OUT:"+mNumber);
		    		 		long nSendTime = getLongValue("APP_LAST_SEND_TIME") ;
		    	    		long nTimeNow = System.currentTimeMillis() ;
		    	    		// A success that arrives more than 10000 ms after doCallvoip stored
		    	    		// the send time is treated as failed, and no call is placed.
		    	    		if ((nTimeNow - nSendTime) > 10000) {
		    		 			alertMessage(getStringByID(R.string.err_callout));
				    	    	Log.v(THIS_FILE,"CALL-TIMEOUT:"+mNumber+":"+(nTimeNow - nSendTime));
		    		 		} else {
		    		 			setLongValue("APP_LAST_CALLOUT_TIME",nTimeNow) ;
			    	    		if (!doVoipCall(mNumber)) {
			    	    			alertMessage(getStringByID(R.string.err_callout));
			    	    		}
		    		 		}
		    	    		break ;
		    		 	case CMD_CALLBACK:
		    			   mLastCallBackTime = System.currentTimeMillis() ;
		    			   mLastCallStatus = "A" ;
		    			   break ;
		    		   case CMD_UPDATE_INFO:
		    	    		try {
		    		    		 if (data.has("Data")) {
		    		            	JSONObject retData = data.getJSONObject("Data");
		    		            	if (retData != null) {
		    		            			// Server fields are copied into local keys: RX_NUMBER,
		    		            			// RX_TYPE (trimmed) and CHARGE_TYPE into the in-memory
		    		            			// table, while HOST and CALL_HOST go to the persistent
		    		            			// APP_HOST and APP_CALL_HOST keys. WATCH_ON_USER is
		    		            			// then broadcast.
		    		            			if (retData.has("RX_NUMBER")) {
									           String cUserData = retData.getString("RX_NUMBER");
									           setStringValue("SYS_RX_NUMBER",cUserData) ;
		    		            			}
		    		            		   if (retData != null) {
		    		            			    if (retData.has("RX_TYPE")) {
		    		    				           String cUserData = retData.getString("RX_TYPE").trim();
		    		    				           setStringValue("SYS_RX_TYPE",cUserData) ;
		    		            			    }
			    		            		   
		    		            			    if (retData.has("CHARGE_TYPE")) {
		    		    				           String cUserData = retData.getString("CHARGE_TYPE");
		    		    				           setStringValue("SYS_CHARGE_TYPE",cUserData) ;
		    		            			    }
			    		            		   
		    		            			    if ((retData != null) && (retData.has("HOST"))) {
												 String cUserHost = retData.getString("HOST");
												 if (cUserHost != null) {
				    		    				           setStringValue(xAppMgr.APP_HOST,cUserHost) ;
												 }
		    		            			    }

		    		            			    if ((retData != null) && (retData.has("CALL_HOST"))) {
													 String cUserHost = retData.getString("CALL_HOST");
													 if (cUserHost != null) {
					    		    				           setStringValue(xAppMgr.SYS_APP_CALL_HOST,cUserHost) ;
													 }
			    		            			    }
		    		            			    
		    		            			  xAppMgr.notifyWatch(WATCH_ON_USER) ;
		    		            		   }
		    		            	}
		    		            }
		    	    		} catch (Exception e) {
		    			   			e.printStackTrace() ;
		    		    	}
		    			   break ;
		    		   case CMD_OP_BACK:
		    			   mLastCallBackTime = System.currentTimeMillis() ;
		    			   mLastCallStatus = "A" ;
		    			   break ;
		    	    		
		    		 }	
	    		 }

	    	 }
	    }
	 }
	

	
	// 斜議統一執行程序
	public static void doCallProc(final int nCmd,final String cNumber,final String strURL) {
		try {
			stopExecutor();
	        xAppRunnable action = new xAppRunnable() {
	            @Override
	            protected void doRun() throws Exception {
				    execCallProc(nCmd,cNumber,strURL) ;	
	            }
	        };
	        getExecutor().execute(action);	
	    } catch (Exception e) {
			e.printStackTrace();
		}

	}
	// 執行程序
	public static void execCallProc(int nCmd,String cNumber,String cStrURL) {
		 JSONObject jObject = null ;
		 if (cStrURL != null) {
			 try {
				JsonParser jsonParser = new JsonParser() ;
				String jsonStr = httpUrl(cStrURL,5000,2);
				if (jsonStr.length() > 1) {
			     jObject = (JSONObject) jsonParser.parseJson( jsonStr ) ;
				}
			} catch (Exception e) {
				e.printStackTrace() ;
			}
		 }
		 if (jObject == null) {
  		  // The wait dialog from TimerAlert is closed before the error alert, so the two are not
  		  // shown at the same time.
  		  DismissTimerAlert();
  		  String cErrMessage = getStringByID(R.string.err_network);
	      alertMessage(cErrMessage);
		 } else {
		     int nErrCode = -1 ;
		     String cErrMessage = "" ;
    		try {
    		 if (jObject.has("ErrCode")) nErrCode = jObject.getInt("ErrCode");
    		 if (jObject.has("ErrMessage")) cErrMessage = jObject.getString("ErrMessage");
    		 Log.v(THIS_FILE,"CALL:"+cErrMessage) ;
    		} catch (Exception e) {
    			 e.printStackTrace();
    		}
    		 if (nErrCode != 0) {
    			 DismissTimerAlert();
	    		 switch(nCmd) {
		    		 case CMD_CALLOUT :
		    			 alertMessage(getStringByID(R.string.err_callout)+cErrMessage);
		    			 break ;
		    		 case CMD_CALLBACK :
		    			 alertMessage(getStringByID(R.string.err_callback)+cErrMessage);
		    			 break ;
		    		 case CMD_OP_BACK :
		    			 alertMessage(getStringByID(R.string.err_callback)+cErrMessage);
		    			 break ;
	    		 }
    		 } else {
	    		 switch (nCmd) {
	    		 	case CMD_CALLOUT:
	    		 		Log.v(THIS_FILE,"VOIP-CALL-OUT:"+cNumber);
	    		 		long nSendTime = getLongValue("APP_LAST_SEND_TIME") ;
	    	    		long nTimeNow = System.currentTimeMillis() ;
	    	    		if ((nTimeNow - nSendTime) > 10000) {
	    		 			alertMessage(getStringByID(R.string.err_callout));
			    	    	Log.v(THIS_FILE,"CALL-TIMEOUT:"+cNumber+":"+(nTimeNow - nSendTime));
	    		 		} else {
	    		 			setLongValue("APP_LAST_CALLOUT_TIME",nTimeNow) ;
		    	    		// cNumber is the number as the user entered it; doVoipCall converts it
		    	    		// to E.164 and places the SIP call.
		    	    		if (!doVoipCall(cNumber)) {
		    	    			alertMessage(getStringByID(R.string.err_callout));
		    	    		}
	    		 		}
	    	    		break ;
	    		 	case CMD_CALLBACK:
	    			   mLastCallBackTime = System.currentTimeMillis() ;
	    			   mLastCallStatus = "A" ;
	    			   break ;
	    		   case CMD_UPDATE_INFO:
	    	    		try {
	    		    		 if (jObject.has("Data")) {
	    		            	JSONObject retData = jObject.getJSONObject("Data");
	    		            	if (retData != null) {
	    		            			if (retData.has("RX_NUMBER")) {
								           String cUserData = retData.getString("RX_NUMBER");
								           setStringValue("SYS_RX_NUMBER",cUserData) ;
	    		            			}
	    		            		   if (retData != null) {
	    		            			    if (retData.has("RX_TYPE")) {
	    		    				           String cUserData = retData.getString("RX_TYPE").trim();
	    		    				           setStringValue("SYS_RX_TYPE",cUserData) ;
	    		            			    }
		    		            		   
	    		            			    if (retData.has("CHARGE_TYPE")) {
	    		    				           String cUserData = retData.getString("CHARGE_TYPE");
	    		    				           setStringValue("SYS_CHARGE_TYPE",cUserData) ;
	    		            			    }
		    		            		   
	    		            			    if ((retData != null) && (retData.has("HOST"))) {
											 String cUserHost = retData.getString("HOST");
											 if (cUserHost != null) {
			    		    				           setStringValue(xAppMgr.APP_HOST,cUserHost) ;
											 }
	    		            			    }

	    		            			    if ((retData != null) && (retData.has("CALL_HOST"))) {
												 String cUserHost = retData.getString("CALL_HOST");
												 if (cUserHost != null) {
				    		    				           setStringValue(xAppMgr.SYS_APP_CALL_HOST,cUserHost) ;
												 }
		    		            			    }

	    		            			    xAppMgr.notifyWatch(WATCH_ON_USER) ;
	    		            		   }
	    		            	}
	    		            }
	    	    		} catch (Exception e) {
	    			   			e.printStackTrace() ;
	    		    	}
	    			   break ;
	    		   case CMD_OP_BACK:
	    			   mLastCallBackTime = System.currentTimeMillis() ;
	    			   mLastCallStatus = "A" ;
	    			   break ;
	    	    		
	    		 }	
    		 }
		 }
	}
	
	// 根據 ID 播放聲音, ID 為 0 時震動
	public static void playSound(int id) {
          if (id == 0) {
              Vibrator v = (Vibrator) mInstance.getSystemService(Context.VIBRATOR_SERVICE); 
              v.vibrate(500) ;
          } else {
                final MediaPlayer mPlayer = MediaPlayer.create(mInstance, id);
                try {
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
          	
          }
    }
	// define an action to notify on eventual changes
	public static void notifyWatch( String onWatch ) {
            Intent intent = new Intent(onWatch);
            mInstance.sendBroadcast(intent); 
	}

	// MAIN SERVICE PROVIDER
	private static void startSipService() 
	{

		Thread t = new Thread("StartSipService"){
			public void run() 
			{

				// The Intent is limited to this app's package, so only this app's service can
				// answer the start request.
				Intent serviceIntent = new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(mInstance.getPackageName()) ;
				mInstance.startService(serviceIntent) ;
					
			}
		} ;
		t.start() ;
	}


	// MAIN CHAT SERVICE PROVIDER
	public static void startXmppService() 
	{

		Thread t = new Thread("StartXmppService"){
			public void run() 
			{

				// SYS_XMPP_SERVICE can name a different service action; without it, the built-in
				// chat service action is used. connectXmppService applies the same rule.
				String cXmppServiceAction = xAppMgr.getStringValue("SYS_XMPP_SERVICE") ;
				if (cXmppServiceAction == null) cXmppServiceAction = "com.quanero.iconnect.xmpp.xmppService" ;
				Intent serviceIntent = new Intent(cXmppServiceAction).setPackage(mInstance.getPackageName()) ;
				mInstance.startService(serviceIntent) ;
					
			}
		} ;
		t.start() ;
	}
	
	public static void startPhoneService() 
	{
		Thread t = new Thread("startPhoneService"){
			public void run() 
			{
				Intent serviceIntent = new Intent(mInstance,PhoneStatService.class) ;
				mInstance.startService(serviceIntent) ;
			}
		} ;
		t.start() ;
	}
	public static boolean isServiceEnable() {
		boolean nFlag = false ;
		
		// Registered means the status starts with 'N'. Status "A", set after install or a reset,
		// disables the checks that depend on this.
		if ((mAppStatus != null) && (mAppStatus.charAt(0) == 'N')) nFlag = true ;
		
		return nFlag ;
	}
	// 檢查啟動
	public static void checkStart() {
	}

	/**
	 * Entry point: stores the Context, creates the web, image and chat image managers once, then
	 * runs init and starts the phone state service. Image caches are given 24*60*60*1000 ms, which
	 * is one day.
	 */
	public static void doCreate(Context context) 
	{
		mInstance = context ;
		if (mWebDataManager == null) mWebDataManager = new WebDataManager(mInstance,1000);
		if (mWebImageManager == null) mWebImageManager = new WebImageManager(mInstance,24*60*60*1000);
		if (mXmppImageManager == null) mXmppImageManager = new xmppImageManager(mInstance,24*60*60*1000);
    	Log.d(THIS_FILE,"startAppMgr");

		init() ;
		startPhoneService() ;
    	Log.d(THIS_FILE,"startPhoneService");
	}
	
	// 後啟動 Push
	public static void startPushService() 
	{

		// Sends a registration request to the cloud-to-device push service only when a sender ID
		// is stored under APP_PUSH_SERVER_ID. The request carries a PendingIntent that identifies
		// this app.
		Thread t = new Thread("StartPushService"){
			public void run() 
			{

				// get Google Push Server ID
				String cPushUserID = getStringValue("APP_PUSH_SERVER_ID");
				if ((cPushUserID != null) && (cPushUserID.length() > 0)) {
			        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
			        registrationIntent.putExtra("app", PendingIntent.getBroadcast(mInstance, 0, new Intent(), 0));
			        registrationIntent.putExtra("sender", cPushUserID);
			        mInstance.startService(registrationIntent);
				}
					
			}
		} ;
		t.start() ;
	}
	
    private static void connectSipService() {
        Intent sipServiceIntent = new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(mInstance.getPackageName());
        mInstance.bindService(sipServiceIntent, mSipConnection, Context.BIND_AUTO_CREATE);
    }
    

    public static ISipService getConnectedService() {
    	return mSipService ;
    }
    
    // Restart Service
	public static void restartSipService() {
		try {
			if (mSipService != null) mSipService.askThreadedRestart();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
     
    public static SipProfile getSipAccount() {
		
		// Built once, only for a registered user. The user ID is reduced to digits and used with
		// the stored password and host. The cached profile is then returned even if those settings
		// change later.
		if ((mSipAccount == null) && (mAppStatus != null) && (mAppStatus.charAt(0) == 'N')) {
			SipProfile account = new SipProfile() ;
			if (account != null) {
			  String cSipUser = getStringValue("APP_USER_ID");
			  if (cSipUser != null) {
				  cSipUser = cSipUser.replaceAll("[^0-9]","");
			  }
			  account.buildAccount(0, cSipUser, getStringValue("APP_USER_PASSWORD"), getStringValue(APP_HOST));
			  mSipAccount = account ;
			}
		}
		
    	return mSipAccount ;
    }
    
    // Chat 
    public static boolean isXmppConnected() {
    	return (mXmppState == XMPP_S_CONNECT) ;
    }
    
    public static void setXmppConnected(int nStat) {
    	mXmppState = nStat ;
		Log.d(THIS_FILE,"xmppStat:"+mXmppState);
	}

	/**
	 * Asks the chat service to restart only when the state is XMPP_S_NONE and a service object has
	 * been set; the connecting states are left alone.
	 */
	public static void checkXmppConnected() {
		// xmpp 未連線則 restart
		if ((mXmppState == XMPP_S_NONE) && (mXmppService != null)) {
			mXmppService.restartXmppService() ;
		}
    }

    private static void connectXmppService() {
		 	String cXmppServiceAction = getStringValue("SYS_XMPP_SERVICE") ;
		 	if (cXmppServiceAction == null) cXmppServiceAction = "com.quanero.iconnect.xmpp.xmppService" ;
		    Intent serviceIntent = new Intent(cXmppServiceAction).setPackage(mInstance.getPackageName());
		    mInstance.bindService(serviceIntent, mXmppConnection, Context.BIND_AUTO_CREATE);
    }

	/**
	 * Called from the binding callback once the roster is available, so the buddy list follows the
	 * server roster.
	 */
	public static void updateXmppConnect() {
		loadXmppBuddy();
	}
	
	public static void loadXmppBuddy()
	{
		if ((mRoster != null) && (mBuddyList != null)) {
			try {
				mBuddyList.setContactList(mRoster.getContactList());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static xmppBuddyList getBuddyList() {
		return mBuddyList ;
	}

	public static xmppChatList getChatList() {
		return mChatList ;
	}
	
	public static int getChatUnReadCount() {
		int nCount = 0 ;
		if (mChatList != null) {
			nCount = mChatList.getUnReadCount() ;
		}
		
		return nCount ;
	}
	
	/**
	 * Returns the facade, or null when it is not bound. While disconnected, the timestamp moves
	 * only when it is unset or at least 300000 ms (5 minutes) old; while connected, every call
	 * refreshes it.
	 */
	public static IXmppFacade getXmppService() {
		long currentTime = System.currentTimeMillis() ;  
		if (mXmppFacade == null) {
			// 未連線時, 超過 5 分鐘才更新時間
			if ((mLastXmppTime <= 0) || ((mLastXmppTime +(5 * 60 * 1000)) <= currentTime)) {
				mLastXmppTime = currentTime ;
	    	}
		} else
			mLastXmppTime = currentTime ;	

		return mXmppFacade ;
	}

	public static IRoster getXmppRoster() {
		return mRoster ;
	}

	public static IChatList getXmppChatList() {
		return mChatList ;
	}
	
	/**
	 * "me" maps to the user's own number in digits, and "system" to a bundled image. Any other
	 * code is reduced to digits, so "+886 912" asks the chat server for "886912@iconnect". The
	 * contact photo is used only when no avatar came back and isContact is true.
	 */
	public  static Bitmap  getAvatar(String cCode,boolean isContact) {
        Bitmap img = null;
        if (cCode == null) return img ;
        
        String avatarID = null ;
        if (cCode.equalsIgnoreCase("me")) {
        	if (mWxUserID != null) avatarID = mWxUserID.replaceAll("[^0-9]","");
        } else
        	if (cCode.equalsIgnoreCase("system")) {
        		img = BitmapFactory.decodeResource(mInstance.getResources(), R.drawable.customer_service);				        		
        		return img ;
        	} else
        		avatarID = cCode.replaceAll("[^0-9]","");
        
        IXmppFacade xXmppFacade = xAppMgr.getXmppService();
        if ((avatarID != null) && (xXmppFacade != null)) {
	        String userJID = avatarID+"@iconnect" ;
	        try {
				byte[] imageData = xXmppFacade.getUserAvatar(avatarID,userJID);
				if (imageData != null) {
					img = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        if ((img == null) && (isContact)) {
        	img = getContactPhoto(cCode,false,null) ;
        }
	
        return img ;
}
	
	public  static Bitmap  getContactAvatar(String cCode) {
		return getContactPhoto(cCode,false,null) ;
	}
	
	// 顯示遠端 AVATAR
	public  static void displayAvatar(String url, ImageView imageView,int defaultDrawableId) {
		if (imageView == null) return ;
		if (url == null) {
			imageView.setImageResource(defaultDrawableId);
		} else 
			if (mXmppImageManager != null) mXmppImageManager.displayImage(url, imageView,defaultDrawableId);
	}
	
	/**
	 * Does nothing while the chat facade is unbound or the URI is null; the avatar is published
	 * under the user's number reduced to digits.
	 */
	public static  void setMyAvatar(Uri avatarUri) {
        try {
    		IXmppFacade xXmppFacade = getXmppService();
            if ((avatarUri != null) && (xXmppFacade != null)) {
            	String avatarID = null ;
            	if (mWxUserID != null) avatarID = mWxUserID.replaceAll("[^0-9]","");
            	xXmppFacade.publishAvatar(avatarID,avatarUri);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Uses the same tag (the caller ID) and ID as notifyChatMessage, so it removes exactly that
     * caller's notification.
     */
    public static void clearNotifyChatMessage(String chatCallerID) {
        NotificationManager notificationManager = (NotificationManager) mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(chatCallerID, R.drawable.ic_launcher);
    }

    @SuppressLint("NewApi")
	public static void notifyChatMessage(String chatCallerID,String chatName,int unReadCount,String chatMessage) {
    	Notification notification = null; 
   
    	getStringValue(SYS_APP_NAME);
        CharSequence message = chatMessage;

        Log.d(THIS_FILE,"NOTIFY ID:"+chatCallerID+":T:"+chatName+":MSG:"+chatMessage);
        // A chat screen class named in SYS_CHAT_VIEW_CLASS is loaded by reflection; if it is
        // missing or cannot be found, xChatViewActivity is used.
        String cChatViewActivityName = xAppMgr.getStringValue(xAppMgr.SYS_CHAT_VIEW_CLASS);
		Class xChatViewClass = null;
		if (cChatViewActivityName != null) {
			try {
				xChatViewClass = java.lang.Class.forName(cChatViewActivityName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        }

        try {
	        if (Compatibility.isCompatible(16)) {
	        	Intent notificationIntent = new Intent(xAppMgr.mInstance, xChatViewClass != null ? xChatViewClass : xChatViewActivity.class);
				String cChatID = chatCallerID.replaceAll("[^0-9]","")+"@iconnect" ;
				if (chatCallerID.equalsIgnoreCase("system")) {
					cChatID = "system@iconnect" ;
				}
				notificationIntent.putExtra("EXTRA_CHAT_ID", cChatID);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        // Using the chat ID's hash as the request code gives each chat its own
		        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of another
		        // chat's notification.
		        PendingIntent contentIntent = PendingIntent.getActivity(xAppMgr.mInstance, cChatID.hashCode(),
		        		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		        // to build the notification
		        Notification.Builder builder = new Notification.Builder(xAppMgr.mInstance)
		                .setSmallIcon(R.drawable.ic_launcher)
		                .setTicker(chatName +":" + message)
		                .setNumber(unReadCount)
		                .setWhen(System.currentTimeMillis())
		                .setAutoCancel(true)
		                .setContentTitle(chatName)
		                .setContentText(message)
		                .setContentIntent(contentIntent);

		        // build the  notification
		        notification = builder.build();
	        } else {
	            int icon = R.drawable.ic_launcher;
	            long when = System.currentTimeMillis();

	            notification = new Notification(icon, message, when);
	            Intent notificationIntent = new Intent(xAppMgr.mInstance, xChatViewClass != null ? xChatViewClass : xChatViewActivity.class);
				String cChatID = chatCallerID.replaceAll("[^0-9]","")+"@iconnect" ;
				if (chatCallerID.equalsIgnoreCase("system")) {
					cChatID = "system@iconnect" ;
				}
				notificationIntent.putExtra("EXTRA_CHAT_ID", cChatID);
				PendingIntent pendingIntent = PendingIntent.getActivity(xAppMgr.mInstance, cChatID.hashCode(), notificationIntent, 0);

	            notification.setLatestEventInfo(xAppMgr.mInstance, chatName, message, pendingIntent);
	        }
	        if (notification != null) {
		        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        // This assignment replaces the flags set by the builder, so every notification is
		        // both ongoing and auto-cancelled.
		        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

	            NotificationManager notificationManager = (NotificationManager) xAppMgr.mInstance.getSystemService(Context.NOTIFICATION_SERVICE);
		        notificationManager.notify(chatCallerID, R.drawable.ic_launcher, notification);
	        }
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Note that height comes before width in the parameters. The larger scale factor fills the
     * target, and the overflow is centred. Example: a 200x100 source into 100x100 gives scale 1
     * and dx = -50, so 50 px are cut from each side.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger 
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float dx = (newWidth - scaledWidth) / 2;
        float dy = (newHeight - scaledHeight) / 2;

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();    
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
        canvas.drawBitmap(source, matrix, null);

        return dest;
      }
    
    /**
     * SYS_APP_CALL_MODE picks the path: 2 places a VoIP call-out behind a 5 s wait dialog, 3
     * requests a callback behind an 8 s dialog, and anything else (0 when unset) opens the help
     * dialog.
     */
    public static void doCallout(Context parentContext,String phoneNumber) {
    	int nCallMode = getIntValue("SYS_APP_CALL_MODE") ;
    	switch(nCallMode) {
    	case 2:
			TimerAlert(5,parentContext,null,getStringByID(R.string.wait_process));
    		doCallvoip(phoneNumber);	
    		break ;
    	case 3:
			TimerAlert(8,parentContext,null,getStringByID(R.string.wait_process));
    		doCallback(phoneNumber);
    		break ;
    	default :
    		doHelpDialog(parentContext,phoneNumber);
    		break ;
    	}
    }
    
    public  static void  DismissTimerAlert() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss(); 
			mAlertDialog = null ;
		}
    }

    /**
     * Replaces any open wait dialog with a non-cancellable one that closes after nTime seconds, or
     * earlier when DismissTimerAlert is called on an error. Must be called on a thread that can
     * show UI for the given context.
     */
    public static void TimerAlert(int nTime,Context context,String cTitle,String cMessage) {
    	DismissTimerAlert() ;
        mAlertDialog = new Dialog(context);
        if (mAlertDialog != null) {
        	if (cTitle == null) {
        		mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	} else {
        		mAlertDialog.setTitle(cTitle);
        	}
        	mAlertDialog.setContentView(R.layout.dialog_custom);
        	TextView textView = (TextView) mAlertDialog.findViewById(R.id.text);
        	if (textView != null) textView.setText(cMessage);
        	mAlertDialog.setCancelable(false);
        	mAlertDialog.show();
        	
            new CountDownTimer(nTime*1000,1000) {
                public void onTick(long millisUntilFinished) {
                	if (millisUntilFinished <= 0) onFinish();
                }

                public void onFinish() {
                	DismissTimerAlert() ;
                }
             }.start();
        }
    }
    
    /**
     * Offers the same three choices as a list dialog: the item index is 0 for call-out, 1 for
     * callback and 2 for the help page.
     */
    public static void doCalloutSelectOld(final Context parentContext,final String phoneNumber){
    	  
	    	xItem[] xItemAry = new xItem[] {
	    			 new xItem(parentContext.getString(R.string.by_voip_out),R.drawable.ic_ab_dialer_holo_dark),
	    			 new xItem(parentContext.getString(R.string.by_callback),R.drawable.ic_ab_dialer_holo_dark),
	    			 new xItem(parentContext.getString(R.string.by_help),0)
	    	 } ;
	    	// The adapter uses each xItem's toString, which is its title, as the row text.
	    	ListAdapter xAdapter = new ArrayAdapter<xItem>(parentContext, R.layout.select_callout_item, android.R.id.text1, xItemAry){

	             @Override
	             public View getView(int position, View convertView, ViewGroup parent) {
	                 View v = super.getView(position, convertView, parent);
	                 return v;
	             }
	         };
	    	new AlertDialog.Builder(parentContext)
	    	      .setAdapter(xAdapter, new DialogInterface.OnClickListener() {
	    	         public void onClick(DialogInterface dialog, int id) {
	    	             // The 'id' argument contains the index position
	    	             // of the selected item
	    	        	 switch(id) {
	    	        	 case 0 :
	 	    				TimerAlert(3,parentContext,null,getStringByID(R.string.wait_process));
	    	        		 doCallvoip(phoneNumber);
	    	        		 break ;
	    	        	 case 1 :
		 					TimerAlert(8,parentContext,null,getStringByID(R.string.wait_callback));
		 					doCallback(phoneNumber);
		    	        	break ;
	    	        	 case 2 :
		    				 String cActionStr = xAppMgr.getMenuStrURL("api_help_callout.php");	
		    				 Intent it = new  Intent(parentContext, xJsonSubActivity.class);
		    				 it.putExtra("EXTRA_STR_URL", cActionStr);
		    				 parentContext.startActivity(it);
	    	        	break ;
	    	        }
	    	          
	    	         }
	    	      }).setCancelable(true).create().show();
	    } 
 
    /**
     * Shows the choice between VoIP call-out and callback. Each button closes the dialog first,
     * then shows its wait dialog and starts the request.
     */
    public static void doCalloutSelect(final Context parentContext,final String phoneNumber){
        final Dialog alertDialog = new Dialog(parentContext);
    	alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	alertDialog.setContentView(R.layout.dialog_callout_select);

    	View xView = alertDialog.findViewById(R.id.btnVoipOut) ;
    	if (xView != null) {
    		xView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
	    			 alertDialog.dismiss();
	    			 TimerAlert(3,parentContext,null,getStringByID(R.string.wait_process));
                     doCallvoip(phoneNumber); 
         		}
      		});
    	}
    	
    	xView = alertDialog.findViewById(R.id.btnCallBack) ;
    	if (xView != null) {
    		xView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
	    			 alertDialog.dismiss();
	    			 TimerAlert(8,parentContext,null,getStringByID(R.string.wait_callback));
                     doCallback(phoneNumber); 
         		}
      		});
    	}
    	
    	xView = alertDialog.findViewById(R.id.buttonCancel) ;
    	if (xView != null) {
    		xView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				alertDialog.dismiss(); 
         		}
      		});
    	}

    	alertDialog.show();
    } 
 
    
    public static void doHelpDialog(final Context parentContext,final String phoneNumber) {
    	// A stored APP_CALL_HELP of 1 means the user chose to skip the help, so the call-type
    	// choice opens directly.
    	int nCallHelp = xAppMgr.getIntValue("APP_CALL_HELP") ;
    	if (nCallHelp == 1) {
    		doCalloutSelect(parentContext,phoneNumber) ;
    	} else {
        final Dialog alertDialog = new Dialog(parentContext);
        
    	alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	alertDialog.setContentView(R.layout.dialog_callhelp);
    	TextView xTextView = (TextView) alertDialog.findViewById(R.id.btnCheckRateVoipOut);
		if (xTextView != null) {
			xTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					String cActionStr = xAppMgr.getMenuStrURL("api_menu_rate.php");	
					// The rate page is the signed menu URL with RATE_TYPE added; B is used for
					// call-out rates and A for callback rates.
					cActionStr = cActionStr +"&RATE_TYPE=B";
					Intent it = new  Intent(parentContext, xJsonSubActivity.class);
					it.putExtra("EXTRA_STR_URL", cActionStr);
					parentContext.startActivity(it);
				}
			});
		}
	
    	TextView xTextView1 = (TextView) alertDialog.findViewById(R.id.btnCheckRateCallBack);
		if (xTextView1 != null) {
			xTextView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					String cActionStr = xAppMgr.getMenuStrURL("api_menu_rate.php");	
					cActionStr = cActionStr +"&RATE_TYPE=A";
					Intent it = new  Intent(parentContext, xJsonSubActivity.class);
					it.putExtra("EXTRA_STR_URL", cActionStr);
					parentContext.startActivity(it);
				}
			});
		}
	
		
	    CheckBox checkNextTime = (CheckBox) alertDialog.findViewById(R.id.btnNextTime);
	    checkNextTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox state is saved right away, so the choice applies the next time a
				// call is made even if this dialog is cancelled.
				xAppMgr.setIntValue("APP_CALL_HELP",(((CheckBox)v).isChecked()) ? 1 : 0);
			}
    	});

		Button dialogButton = (Button) alertDialog.findViewById(R.id.buttonOK);
		// If the layout has no OK button, the help is never shown and the call-type choice opens
		// instead.
		if (dialogButton != null) {
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					doCalloutSelect(parentContext,phoneNumber) ;
				}
			});

    		alertDialog.show();
		} else {
			doCalloutSelect(parentContext,phoneNumber) ;
		}
    	}
    } 
    
    /**
     * Returns the stored RX_NUMBER if it is not empty, otherwise the RX_TYPE, and null when both
     * are missing or empty.
     */
    public static String getTxStat() {
        String cTxInfo = getStringValue("SYS_RX_NUMBER") ;
        String cTxType = getStringValue("SYS_RX_TYPE") ;
        if ((cTxInfo == null) || (cTxInfo.length() < 1)) {
            if ((cTxType == null) || (cTxType.length() < 1)) {
            	cTxInfo = null ;
            } else {
            	cTxInfo = cTxType ;
            }
        }
    	return cTxInfo ;
    }
    public static String getChargeType() {
        String cTxInfo = getStringValue("SYS_CHARGE_TYPE") ;
        if ((cTxInfo == null) || (cTxInfo.length() < 1)) {
        	cTxInfo = null ;
        }
    	return cTxInfo ;
    }
    
    /**
     * Created on demand after stopExecutor has cleared the old one, so the next call request gets
     * a new handler thread.
     */
    public static xAppExecutor getExecutor() {
    	if (mExecutor == null) mExecutor = new xAppExecutor("xAppMgr.Executor") ;
        return mExecutor ;
    }
    
    public static void stopExecutor() {
        if (mExecutor != null) { 
        	mExecutor.stopRun() ;
        	mExecutor = null ;
        }
    }

	/**
	 * call always returns null; any exception from doRun is printed and swallowed.
	 */
	abstract public static class xAppCallable implements Callable<Object> 
	{
	    public Object call() {
	    	Object xRet = null ;
	        try {
	            doRun();
	        } catch (Exception e) {
	        	e.printStackTrace() ;
	        }
	        
	        return xRet ;
	    }
	    
	    protected abstract void doRun() throws Exception;
	}
	
	/**
	 * A Handler that runs each posted Runnable in order on one shared background thread; a failing
	 * task is logged and does not stop the thread.
	 */
	public static class xAppExecutor extends Handler { 
	    /**
	     * Static, so every executor instance shares this thread; stopRun quits it for all of them.
	     */
	    private static HandlerThread mExecutorThread = null ;

		/**
		 * Starts the thread on first use. getLooper blocks until the new thread has prepared its
		 * looper, so the Handler is never created without one.
		 */
		private static Looper createLooper(String cThreadName) {
			if (mExecutorThread == null) {
				Log.d(THIS_FILE, "Creating new handler thread");
				mExecutorThread = new HandlerThread(cThreadName);
				if (mExecutorThread != null) mExecutorThread.start();
				else {
					return null ;
				}
			}
			
			return mExecutorThread.getLooper();
		}
		
	    public xAppExecutor(String cThreadName) {
				  	super(createLooper(cThreadName));
	    }

	    public void execute(Runnable task) {
			// The Runnable travels in msg.obj; handleMessage checks its type, so the what value is
			// not used.
			Message.obtain(this, 0 /* don't care */, task).sendToTarget();
	    }

	    /**
	     * quit drops messages still queued and lets the running task finish; the field is cleared
	     * so createLooper starts a new thread next time.
	     */
	    public void stopRun() {
	        if (mExecutorThread != null) {
	            try {
	            	mExecutorThread.quit();
	            } catch (Exception e) {
	            	e.printStackTrace() ;
	            }
	            mExecutorThread = null ;
	        }
	    }
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				executeInternal((Runnable) msg.obj);
			} else {
				Log.w(THIS_FILE, "-------------------can't handle msg: " + msg);
			}
		}

		private void executeInternal(Runnable task) {
			try {
				task.run();
			} catch (Throwable t) {
				Log.e(THIS_FILE, "---------------------run task: " + task, t);
			}
		}
	};

	abstract public static class xAppRunnable implements Runnable 
	{
	    public void run() {
	        try {
	            doRun();
	        } catch (Exception e) {
	        	e.printStackTrace() ;
	        }
	    }
	    
	    protected abstract void doRun() throws Exception;
	}
	
	/**
	 * Lets a caller wait for a value computed on another thread: getResult blocks until doRun has
	 * stored the result. If runWithReturn throws, setResult is never reached and getResult keeps
	 * waiting.
	 */
	abstract public static class xAppRetRunnable extends xAppRunnable 
	{
	    private Object resultObject;
	    private Semaphore runSemaphore = new Semaphore(0);
	    
	    public Object getResult() {
	        try {
	            runSemaphore.acquire();
	        } catch (InterruptedException e) {
	            Log.e(THIS_FILE, "ERR:Can't acquire run semaphore...");
	        }
	        return resultObject;
	    }
	    
	    protected abstract Object runWithReturn() throws Exception;
	    
	    public void doRun() throws Exception {
	        setResult(runWithReturn());
	    }
	    
	    private void setResult(Object obj) {
	        resultObject = obj;
	        runSemaphore.release();
	    }
	}

	/**
	 * Pings the host stored by init or startMain under SYS_APP_HOST; returns the result of the
	 * overload below.
	 */
	public static int doPingHost() {
		String cHost = xAppMgr.getStringValue("SYS_APP_HOST"); 
		return doPingHost(cHost) ;
	}
	
	// Ping 主機, 回傳平均回應時間 (ms)
	public static int doPingHost(String cHost) {
		int nTimeValue = 0 ;
		PipedOutputStream mPOut = null ;
		PipedInputStream mPIn = null ;
		LineNumberReader mReader = null ;
		Process mProcess = null ;
		try {
            mPOut = new PipedOutputStream();
            mPIn = new PipedInputStream(mPOut);
            mReader = new LineNumberReader(new InputStreamReader(mPIn));
		} catch (Exception e) {
			e.printStackTrace() ;
		}
        
	
		try {
		     mProcess = new ProcessBuilder()
                     .command("/system/bin/ping", "-c3", "-n","-w2","-q", cHost)
                     .redirectErrorStream(true)
                     .start();

            
             InputStream in = mProcess.getInputStream();
             OutputStream out = mProcess.getOutputStream();

		     try {
               byte[] buffer = new byte[1024];
               int count;
               // The process output is copied into a pipe so it can be read line by line, looking
               // for the summary line as data arrives.
               while ((count = in.read(buffer)) != -1) {
            	   mPOut.write(buffer, 0, count);
            	   try {
            		   while ((mReader != null) && (mReader.ready())) {
            	          String cLineStr = mReader.readLine();
            	          if ((cLineStr != null) && (cLineStr.startsWith("rtt min/avg/max/mdev ="))) {
            	        	  cLineStr.substring(22) ;
            	        	  // The prefix "rtt min/avg/max/mdev =" is 22 characters. For "
            	        	  // 10.1/20.7/30.2/4.0 ms", splitting on '/' puts "20.7" at index 1,
            	        	  // which becomes 20.
            	        	  String[] cRttValues = cLineStr.substring(22).split("/") ;
            	        	  try {
            	        	    nTimeValue = Float.valueOf(cRttValues[1]).intValue();
            	        	  } catch (Exception e) {
            	        		  e.printStackTrace() ;
            	        	  }
            	        	  // Leaves only the line-reading loop; the outer loop keeps reading
            	        	  // until the process output ends.
            	        	  break ;
            	          }
            		   }
            	   } catch (Exception e) {
            		   e.printStackTrace() ;
            	   }
               }
               out.close();
               in.close();
               mPOut.close();
               mPIn.close();
		     } catch (Exception e) {
		    	   e.printStackTrace() ;
		     } 
	    	
		} catch (Exception e) {
			 e.printStackTrace() ;
		} finally {
            // The process is always destroyed, even after an error, so a ping that hangs does not
            // outlive the call.
            if (mProcess != null) {
                mProcess.destroy();
                mProcess = null;
            }
		}
		return nTimeValue ;
	}
	
	/**
	 * Runs ten pings three seconds apart in the background and logs each output line on the main
	 * thread as it arrives; stop kills the process and cancels the task.
	 */
	static class PingTask extends AsyncTask<String, Void, Void> {

	    Process mProcess;
	    PipedOutputStream mPOut;
	    PipedInputStream mPIn;
	    LineNumberReader mReader;

	    /**
	     * Setup before the execution.
	     */
	    @Override
	    protected void onPreExecute() {
	        mPOut = new PipedOutputStream();
	        try {
	            mPIn = new PipedInputStream(mPOut);
	            mReader = new LineNumberReader(new InputStreamReader(mPIn));
	        } catch (IOException ignored) {
	            // Without working pipes there is nowhere to send output, so the task cancels
	            // itself before it runs.
	            cancel(true);//Cancel if we don't have the pipes
	        }
	    }

	    /**
	     * Stops the async task.
	     */
	    public void stop() {
	        final Process process = mProcess;
	        if (process != null) {
	            process.destroy();
	        }
	        cancel(true);
	    }

	    /**
	     * Background task to run the actual ping.
	     */
	    @Override
	    protected Void doInBackground(String... params) {
	        try {
	            mProcess = new ProcessBuilder().command("/system/bin/ping", "-c", "10", "-i", "3", params[0])
	                    .redirectErrorStream(true)
	                    .start();
	            final InputStream in = mProcess.getInputStream();
	            final OutputStream out = mProcess.getOutputStream();

	            try {

	                int count;
	                byte[] buffer = new byte[1024];
	                while ((count = in.read(buffer)) != -1) {
	                    // Each chunk is written to the pipe and then announced with
	                    // publishProgress, so onProgressUpdate reads whole lines on the main
	                    // thread.
	                    mPOut.write(buffer, 0, count);//Write to our own stream so we can read that.
	                    publishProgress();
	                }
	                out.close();
	                in.close();
	                mPOut.close();
	                mPIn.close();
	            } finally {
	                mProcess.destroy();
	                mProcess = null;
	            }
	        } catch (IOException ignored) {
	        }
	        return null;
	    }

	    /**
	     * Called on the UI thread when there is progress to report.
	     */
	    @Override
	    protected void onProgressUpdate(Void... values) {
	        try {
	            // Reads only what is already buffered; a line that is only partly written is
	            // picked up by a later progress call.
	            while (mReader.ready()) {
	                Log.v(THIS_FILE,"RESULT:"+mReader.readLine()) ;
	            }
	        } catch (IOException ignored) {

	        }
	    }

	}

	/**
	 * A list row pairing a title with an icon resource; toString returns the title because
	 * ArrayAdapter shows toString as the row text.
	 */
	public static class xItem {
		public final String mTitle;
		public final int mIcon;

		public xItem(String text, Integer icon) {
			mTitle = text;
			mIcon = icon;
		}

		@Override
		public String toString() {
			return mTitle;
		}
	}

}
