/*
 * Receives SMS broadcasts, decodes each PDU in the pdus extra into a message, and passes its
 * sender and body to checkSmsMessage. While mAppStatus starts with 'B', that method rebroadcasts a
 * six-character code to the app's own package.
 */
package com.quanero.iconnect.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.utils.PreferencesProviderWrapper;

public class SmsReceiver extends BroadcastReceiver{

	private static final String THIS_FILE = "SmsReceiver";

	public static final String SMS_EXTRA_NAME = "pdus";
	
	private Context context;

	private PreferencesProviderWrapper prefsWrapper;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		try{
			String messages = "";
			if(extras != null){
				Object[] smsExtra = (Object[]) extras.get(SMS_EXTRA_NAME);
				if(smsExtra != null && smsExtra.length > 0){
					for(int i= 0 ; i< smsExtra.length; i++){
						SmsMessage sms = SmsMessage.createFromPdu((byte[])smsExtra[i]);
						String body = sms.getMessageBody().toString();
						String address = sms.getOriginatingAddress();
						
						messages+= "SMS from " + address +" :\n";
						messages+= body + "\n";
						
						checkSmsMessage(address, body);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void checkSmsMessage(String address, String body) {
		if(xAppMgr.mAppStatus.charAt(0)=='B')
		{
			// A six-digit code found in the SMS is broadcast as the verification code
			String cVerifyCode = xAppMgr.numberDigits(body);
			// For a body such as Your code is 482913, if numberDigits yields 482913, it is six
			// characters long and found in the body, so it is sent.
			if(cVerifyCode.length()==6 && body.contains(cVerifyCode)){
			
				 Intent xMessage = new Intent();
				 xMessage.setAction(xAppMgr.getStringValue("APP_VERIFY_MESSAGE"));
				 xMessage.putExtra("VerifyCode", cVerifyCode);
				 // setPackage limits delivery to this app's own receivers.
				 xMessage.setPackage(xAppMgr.getContext().getPackageName());
				 xAppMgr.getContext().sendBroadcast(xMessage);
				 Log.v(THIS_FILE, "VERIFY");
			}
		}
		
	}
}
