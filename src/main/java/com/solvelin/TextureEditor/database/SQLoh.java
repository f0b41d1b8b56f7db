/*
 * Opens the SQLite file "editor.db" at schema version 1. Its onCreate and onUpgrade do nothing, so
 * opening or upgrading it creates no tables and changes no data.
 */
package com.solvelin.TextureEditor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

/** The editor's database (TEEditorActivity.getDb()); it has no tables yet */
public class SQLoh extends SQLiteOpenHelper {

	public SQLoh(@NonNull Context context) {
		super(context, "editor.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
