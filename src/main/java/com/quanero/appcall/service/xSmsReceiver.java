/*
 * Reuses SmsReceiver's behaviour unchanged under this package and declares no members of its own.
 */
package com.quanero.appcall.service;

import com.quanero.iconnect.service.SmsReceiver;

public class xSmsReceiver extends SmsReceiver {

}
