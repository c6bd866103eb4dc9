/*
 * Reuses xmppService's behaviour unchanged under this package and declares no members of its own.
 */
package com.quanero.appcall.xmpp;

import com.quanero.iconnect.xmpp.xmppService;

public class xXmppService extends xmppService {
}
