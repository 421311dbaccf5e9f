/*
 * Thin wrappers over one static SQLiteDatabase: inserting, updating, clearing and raw querying of
 * any table, plus the transaction steps that callers pair as begin, mark successful, end.
 */
package com.dalnoren.gdc.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table adapters: all of them share the one writable database that DatabaseHelper
 * sets before creating them.
 */
public class BaseDbAdapter {

	/**
	 * Because this field is static, setWritableDatabase must run before any method here is used.
	 */
	protected static SQLiteDatabase mDb;

	public static void setWritableDatabase(SQLiteDatabase db) {
		mDb = db;
	}

	public long insertRow(String table, ContentValues values) {
		return mDb.insert(table, null, values);
	}

	public int updateRow(String table, ContentValues values, String where) {
		// The where clause is applied as written, with no bound arguments.
		return mDb.update(table, values, where, null);
	}

	public void clearTable(String table) {
		mDb.delete(table, null, null);
	}

	public Cursor query(String sql, String... selectionArgs) {
		// An empty argument list is passed as null, for a query with no placeholders.
		return mDb.rawQuery(sql, selectionArgs.length == 0 ? null : selectionArgs);
	}

	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}
}
