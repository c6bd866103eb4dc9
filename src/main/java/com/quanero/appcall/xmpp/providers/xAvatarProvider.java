/*
 * Sets up the inherited avatar content provider for this package: its content URI, MIME types and
 * authority, the URI matcher codes, and an avatar cache directory on external storage whose
 * absolute path is kept in mDataPath.
 */
package com.quanero.appcall.xmpp.providers;

import android.net.Uri;
import android.os.Environment;

import com.quanero.iconnect.xmpp.providers.AvatarProvider;

import java.io.File;

public class xAvatarProvider extends AvatarProvider {

	@Override
	public boolean onCreate() {
		CONTENT_URI = Uri.parse("content://com.quanero.appcall.xmpp.providers.avatarprovider");
		CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.quanero.appcall.xmpp.avatar";
		
		CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.quanero.appcall.xmpp.avatar";
		
		AUTHORITY = "com.quanero.appcall.xmpp.providers.avatarprovider";
		
		// Any single path segment under the authority matches code 2; the bare authority matches
		// code 1.
		URIMATCHER.addURI(AUTHORITY, "*", 2);
		URIMATCHER.addURI(AUTHORITY, null, 1);
		
		// Use the cache/avatar directory
		File root = Environment.getExternalStorageDirectory();
		File fDataPath = new File(root, "/Android/data/com.quanero.appcall.xmpp/cache/avatar");
		fDataPath.mkdirs();
		mDataPath = fDataPath.getAbsolutePath();
		
		return true;
	}
	
}
