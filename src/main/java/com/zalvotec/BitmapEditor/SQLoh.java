/*
 * Creates and opens the SQLite file that stores saved actions and their commands, and wraps raw
 * queries, inserts, updates and deletes on it. onCreate builds both tables once. The other methods
 * get the database on every call through SQLiteOpenHelper, which caches the connection.
 */
package com.zalvotec.BitmapEditor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved actions database: "actions" (named user actions) and "commands" (the commands of each
 * action, with up to 17 serialized parameters prop0..prop16).
 */
public class SQLoh extends SQLiteOpenHelper {

	/**
	 * The constants' names are the table names and are used through toString when SQL is built.
	 */
	public enum Tbl { actions, commands }

	public SQLoh(Context context) {
		super(context, "actions.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tbl.actions + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		// Column order matters: readers take id, name and layers by position (0, 2, 4) and the
		// parameters from position 5 on.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + Tbl.commands
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, action_id INTEGER, name TEXT, all_canvas INTEGER, layers TEXT");
		// prop0..prop16 are appended as BLOB columns after layers, so prop0 sits at position 5.
		for (int i = 0; i < 17; i++)
			sql.append(", prop").append(i).append(" BLOB");
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String sql) {
		// The SQL string runs as given with no bound arguments, so any values in it must already
		// be quoted by the caller.
		return getReadableDatabase().rawQuery(sql, null);
	}

	public long insert(String table, ContentValues values) {
		// Returns the new row id, or -1 when the insert fails.
		return getWritableDatabase().insert(table, null, values);
	}

	public int update(String table, String id, ContentValues values) {
		// Rows are matched by id, which is passed as a bound argument; the result is the number of
		// rows changed.
		return getWritableDatabase().update(table, values, "id=?", new String[]{id});
	}

	public int delete(String table, String where) {
		// where is used as written, with no arguments; a null where deletes every row.
		return getWritableDatabase().delete(table, where, null);
	}
}
