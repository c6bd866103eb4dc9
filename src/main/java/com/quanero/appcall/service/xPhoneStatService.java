package com.quanero.appcall.service;

import com.quanero.iconnect.service.PhoneStatService;

/**
 * Adds nothing to PhoneStatService; all behaviour is inherited unchanged.
 */
public class xPhoneStatService extends PhoneStatService {
}
