package com.quanero.iconnect.api;

/**
 * Registration state of a SIP account.
 */
public class SipProfileState {
}
