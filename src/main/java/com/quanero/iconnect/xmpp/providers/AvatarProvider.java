/*
 * Serves cached avatar images from one directory on external storage, one file per avatar ID.
 * query returns rows of _id (file name) and _data (absolute path), either for every file or for
 * the one named in the URI. openFile opens the named file in the caller's mode; xmppService writes
 * fresh images and reads kept ones through it. setupName must run before the provider is created,
 * because onCreate registers its URI patterns under whatever AUTHORITY holds at that moment.
 */
package com.quanero.iconnect.xmpp.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The cached avatar pictures, one file a user in mDataPath named by the user ID:
 * content://AUTHORITY lists them, content://AUTHORITY/<user ID> is one, read and written through
 * openFile.
 */
public class AvatarProvider extends ContentProvider {
	/**
	 * These are mutable statics; setupName rewrites all four together.
	 */
	public static String AUTHORITY = "com.quanero.iconnect.xmpp.providers.avatarprovider";
	public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.quanero.iconnect.xmpp.avatar";
	public static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.quanero.iconnect.xmpp.avatar";

	/**
	 * The matcher is static, so the patterns registered in onCreate are shared by every instance.
	 */
	protected static final UriMatcher URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int AVATARS = 1;
	private static final int AVATAR = 2;
	private static final String[] COLUMNS = new String[] { "_id", "_data" };

	/**
	 * Set in onCreate. query and openFile build their file paths from it.
	 */
	protected String mDataPath;

	/**
	 * Names the provider after the app, for example "appcall" gives
	 * com.quanero.appcall.xmpp.providers.avatarprovider.
	 */
	public static void setupName(String appName) {
		AUTHORITY = "com.quanero." + appName + ".xmpp.providers.avatarprovider";
		CONTENT_URI = Uri.parse("content://" + AUTHORITY);
		CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.quanero." + appName + ".xmpp.avatar";
		CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.quanero." + appName + ".xmpp.avatar";
	}

	@Override
	public boolean onCreate() {
		URIMATCHER.addURI(AUTHORITY, "*", AVATAR);
		URIMATCHER.addURI(AUTHORITY, null, AVATARS);
		// The directory name is fixed and does not follow the app name given to setupName.
		File fDataPath = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.quanero.iconnect.xmpp/cache/avatar");
		// The result of mkdirs is not checked. If the directory is missing, listFiles gives null,
		// which query handles, and openFile throws FileNotFoundException.
		fDataPath.mkdirs();
		mDataPath = fDataPath.getAbsolutePath();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor xCursor = new MatrixCursor(COLUMNS);
		switch (URIMATCHER.match(uri)) {
		case AVATARS:
			// listFiles returns null when the directory is missing or unreadable, which leaves the
			// cursor empty.
			File[] fFiles = new File(mDataPath).listFiles();
			if (fFiles != null) {
				for (File fAvatar : fFiles) {
					xCursor.addRow(new Object[] { fAvatar.getName(), fAvatar.getAbsolutePath() });
				}
			}
			break;
		case AVATAR:
			File fAvatar = new File(mDataPath, uri.getLastPathSegment());
			// A missing file gives an empty cursor rather than null.
			if (fAvatar.exists()) {
				xCursor.addRow(new Object[] { fAvatar.getName(), fAvatar.getAbsolutePath() });
			}
			break;
		// A URI that matches no pattern also gets an empty cursor.
		default:
			break;
		}
		return xCursor;
	}

	// The pictures are written and read through openFile only
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		switch (URIMATCHER.match(uri)) {
		case AVATARS:
			return CONTENT_TYPE;
		case AVATAR:
			return CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (URIMATCHER.match(uri) != AVATAR) {
			throw new FileNotFoundException(uri.toString());
		}
		// parseMode turns strings such as "r", "w" or "rw" into open flags, and a write mode
		// creates the file when it is absent. Reading an absent file throws FileNotFoundException.
		return ParcelFileDescriptor.open(new File(mDataPath, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
	}
}
