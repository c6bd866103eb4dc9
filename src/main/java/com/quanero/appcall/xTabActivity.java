package com.quanero.appcall;

/**
 * Adds nothing to the iConnect main tabs; all behaviour is inherited unchanged.
 */
public class xTabActivity extends com.quanero.iconnect.xTabActivity {
}
