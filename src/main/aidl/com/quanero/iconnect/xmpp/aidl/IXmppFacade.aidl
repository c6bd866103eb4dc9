package com.quanero.iconnect.xmpp.aidl;

import android.net.Uri;
import com.quanero.iconnect.xmpp.aidl.IRoster;

/**
 * The binder of xmppService: the XMPP connection, its roster and the vCard avatars.
 */
interface IXmppFacade {
	void connectAsync();

	IRoster getRoster();

	byte[] getUserAvatar(String avatarID, String userJID);

	void publishAvatar(String avatarID, in Uri avatarUri);
}
