package com.quanero.iconnect.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanero.iconnect.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * SQLite helper for the app's databases. A database is created from the SQL script in the assets
 * named after it ("xChat.db" runs "xChat.sql"): schema and data, each statement ending with ';'
 * at the end of a line, "--" lines being comments.
 */
public class xDbMgr extends SQLiteOpenHelper {
	private static final String THIS_FILE = "xDbMgr";
	private Context mContext;
	private String mDbName;

	public xDbMgr(Context context, String dbName, int version) {
		super(context, dbName, null, version);
		mContext = context;
		mDbName = dbName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only a trailing ".db" is cut. "xChat.db" runs "xChat.sql", and a name without ".db" just
		// gets ".sql" added, so "xChat" also runs "xChat.sql".
		String cScript = mDbName.replaceAll("\\.db$", "") + ".sql";
		try {
			BufferedReader xReader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(cScript), "UTF-8"));
			StringBuilder cStatement = new StringBuilder();
			String cLine;
			while ((cLine = xReader.readLine()) != null) {
				// Only lines that start with "--" in the first column are skipped. An indented or
				// trailing "--" stays in the statement.
				if (cLine.startsWith("--")) continue;
				cStatement.append(cLine).append('\n');
				// A statement runs once a line ends with ';'. Text after the last such line is
				// never run.
				if (cLine.trim().endsWith(";")) {
					db.execSQL(cStatement.toString());
					cStatement.setLength(0);
				}
			}
			xReader.close();
		} catch (java.io.IOException e) {
			Log.e(THIS_FILE, "Can't read " + cScript, e);
			// Rethrowing aborts onCreate, so SQLiteOpenHelper rolls back and does not record this
			// version for a half-built database.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A version change keeps the existing tables and data as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Creates the database on first use; queries open it when they need it
	public void createDataBase() {
		// Opening once runs onCreate if the file is new. Closing frees the connection until a
		// query reopens it.
		getWritableDatabase();
		close();
	}

	public Cursor rawQuery(String sql) {
		// The caller owns the returned cursor and must close it.
		return getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * Upsert: updates the rows whose key columns equal the key's values with data, and inserts key
	 * and data together when there is none.
	 */
	public void updateTable(String table, ContentValues key, ContentValues data) {
		SQLiteDatabase db = getWritableDatabase();
		StringBuilder cWhere = new StringBuilder();
		ArrayList<String> xArgs = new ArrayList<String>();
		// Key columns are joined with "and". An empty key gives an empty where clause, which
		// matches every row.
		for (String cColumn : key.keySet()) {
			if (cWhere.length() > 0) cWhere.append(" and ");
			cWhere.append(cColumn).append("=?");
			xArgs.add(key.getAsString(cColumn));
		}
		db.beginTransaction();
		try {
			// The update and the fallback insert share one transaction, so the check and the
			// insert commit together.
			if (db.update(table, data, cWhere.toString(), xArgs.toArray(new String[0])) == 0) {
				ContentValues xRow = new ContentValues(data);
				// A key value replaces a data value for the same column.
				xRow.putAll(key);
				db.insert(table, null, xRow);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Hands out a new id for a table ("xMsgID" keeps its ids in nMsgID): step (at least 1) above both
	 * the highest id in the table and the last one handed out, which xTableID keeps, so ids given
	 * to rows not yet saved are not given again.
	 */
	public int reqTableID(String table, int step) {
		// The id column is "n" plus the table name without its first letter: "xMsgID" gives
		// "nMsgID".
		String cIdColumn = "n" + table.substring(1);
		SQLiteDatabase db = getWritableDatabase();
		int nID = 0;
		db.beginTransaction();
		try {
			// This takes the larger of the table's highest id and xTableID's last one. With no
			// rows in either, max is null and getInt reads it as 0.
			Cursor xCursor = db.rawQuery("select max(nID) from (select max(" + cIdColumn + ") as nID from " + table
					+ " union all select nLastID from xTableID where cTableName=?)", new String[] { table });
			if (xCursor.moveToFirst()) nID = xCursor.getInt(0);
			xCursor.close();
			// A step below 1 counts as 1. With a max of 41 and a step of 0, the id is 42.
			nID += Math.max(step, 1);
			ContentValues xRow = new ContentValues();
			xRow.put("cTableName", table);
			xRow.put("nLastID", nID);
			// The read and this write share one transaction, so the stored nLastID always equals
			// the id returned.
			db.insertWithOnConflict("xTableID", null, xRow, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return nID;
	}
}
