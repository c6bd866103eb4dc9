/*
 * Application startup that configures the shared xAppMgr before any activity runs. It names the
 * SIP config, SIP manager and avatar components after the app's system name, enables SIP, XMPP and
 * push, and calls doCreate. It then stores default hosts and fixed settings and calls initSetup.
 * Host values persisted by an earlier server check are kept; defaults are written only when a
 * stored value is missing or shorter than four characters. Finally it reads the saved status and
 * starts the main service when the status is 'N', before the launcher activity opens.
 */
package com.quanero.appcall;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.quanero.iconnect.api.SipConfigManager;
import com.quanero.iconnect.api.SipManager;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.xmpp.providers.AvatarProvider;

public class AppCallApp extends Application
{
	public static final String APP_NAME            = "AppCall";
	public static final String APP_SYS_NAME        = "appcall";	
	public static final String APP_VERSION         = "1.96.1";
	
	/**
	 * Built-in defaults: the two host values are written only when none is stored, while the gate
	 * URL and call path are rewritten on every launch.
	 */
	private static final String SYS_APP_GATE_URL   = "http://gw.voicelink.example:20080/gate/appcall/api";	
	private static final String SYS_APP_HOST_URL   = "sip.voicelink.example:25060";
	private static final String SYS_APP_CALL_HOST  = "gw.voicelink.example:20080";
	private static final String SYS_APP_CALL_PATH  = "/gate/appcall/api";	

	private static final String THIS_FILE          = "AppCall";
	
	public static final int APP_DEBUG_LOG          = 1;
	public static final int APP_DEBUG_SIP          = 1;		
	public static final int APP_DEBUG_XMPP         = 0;
	
	/**
	 * This Application, kept as the Context handed to xAppMgr.doCreate.
	 */
	private Context mInstance = null;
	
    @Override
    public void onCreate()
    {
       super.onCreate();
       mInstance = this;
       
       /**********
        * Log 처리
        */
       Log.setLogLevel(APP_DEBUG_LOG);
       Log.d(THIS_FILE, "Init API" + Build.VERSION.SDK_INT);

       Log.d(THIS_FILE, "startApplication");
       
       // Set standard naming using apk name
       SipConfigManager.setupName(APP_SYS_NAME);
       SipManager.setupName(APP_SYS_NAME);
       AvatarProvider.setupName(APP_SYS_NAME);
       
       /**********
        * xAppMgr
        */
       xAppMgr.setSipEnable(true);
       xAppMgr.setXmppEnable(true);
       xAppMgr.setPushEnable(true);
       
       // Runs before the value reads and writes below, which all go through xAppMgr.
       xAppMgr.doCreate(mInstance);
       String cAppHost = xAppMgr.getStringValue("APP_HOST");
       // A length under 4 treats empty or very short stored values as unset; for example "" or
       // "abc" is replaced by the default.
       if (cAppHost == null || cAppHost.length() < 4 ) {
       		xAppMgr.setStringValue("APP_HOST", SYS_APP_HOST_URL);
       }

       String cCallHost = xAppMgr.getStringValue("APP_CALL_HOST");
       if (cCallHost == null || cCallHost.length() < 4 ) {
       		xAppMgr.setStringValue("APP_CALL_HOST", SYS_APP_CALL_HOST);
       }

       xAppMgr.setIntValue("DEBUG_XMPP", APP_DEBUG_XMPP);
       xAppMgr.setIntValue("SYS_APP_CALL_MODE", 2);
       xAppMgr.setIntValue("SYS_APP_IMAGE_MODE", 1);

       xAppMgr.setSipDebugLevel(APP_DEBUG_SIP);
       
       // Service, package and activity names are stored as plain strings, so they must match the
       // real class and package names.
       xAppMgr.setStringValue("SYS_XMPP_SERVICE", "com.quanero.appcall.xmpp.xXmppService");
       xAppMgr.setStringValue("SYS_PHONE_SERVICE", "com.quanero.appcall.service.xPhoneStatService");
       
       xAppMgr.setStringValue("SYS_APP_NAME", APP_NAME);
       xAppMgr.setStringValue("SYS_APP_VERSION", APP_VERSION);
       xAppMgr.setStringValue("SYS_APP_GATE_URL", SYS_APP_GATE_URL);
       xAppMgr.setStringValue("APP_CALL_PATH", SYS_APP_CALL_PATH);
       
       xAppMgr.setStringValue("APP_VERIFY_MESSAGE", "com.quanero.appcall.verify");
       xAppMgr.setStringValue("APP_MAIN_PACKAGE", "com.quanero.appcall");
       xAppMgr.setStringValue("APP_MAIN_ACTIVITY", "com.quanero.appcall.AppCallActivity");
       xAppMgr.setStringValue("APP_PUSH_SERVER_ID", "YOUR_PUSH_SENDER_ID");	// push sender ID
       
       xAppMgr.setStringValue("SYS_DB_APP_PATH", "com.quanero.appcall.db");
       xAppMgr.setStringValue("SYS_DB_APP_BASE", "quanero.appcall");
       xAppMgr.setStringValue("SYS_DB_TBL_LOGS", "calllogs");
       
       // Called only after all values above are stored.
       xAppMgr.initSetup();
       

       /**********
        * Check Status
        */
       	xAppMgr.readPref();
	                
   		// charAt(0) requires a non-empty status after readPref.
   		if (xAppMgr.mAppStatus.charAt(0) == 'N') {
   			xAppMgr.startMain();
	    }
    }    
}
