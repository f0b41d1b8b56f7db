/*
 * Stands in for the Android media provider, serving an images table from an in-memory SQLite
 * database. `add` builds a row and inserts it through the content resolver, which lands in
 * `insert`. `query` reads rows back, and `openFile` uses `query` to find a row's `_data` path and
 * open that file.
 */
package com.zalvotec.ImageSearchActivity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/** Robolectric has no media provider: this one holds the images table (authority "media") in SQLite. */
public class MediaTable extends ContentProvider
{
	/**
	 * Created in `onCreate`, so the rows last only as long as this provider instance.
	 */
	SQLiteDatabase db;

	public static MediaTable install()
	{
		// Must run before `add`, because `add` reaches this provider only through the resolver's
		// "media" authority.
		return Robolectric.setupContentProvider(MediaTable.class, "media");
	}

	/** adds an image row; its file (may be null) is what the row's uri opens */
	public static Uri add(Context ct, String title, long dateAdded, File file)
	{
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("_display_name", title + ".png");
		v.put("mime_type", "image/png");
		v.put("date_added", dateAdded);
		v.put("_data", file == null ? null : file.getPath());
		v.put("datetaken", dateAdded);
		if (file != null)
		{
			// With `inJustDecodeBounds` set, only the size is read, not the pixels; a row added
			// with a null file keeps null width and height.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), o);
			v.put("width", o.outWidth);
			v.put("height", o.outHeight);
		}
		return ct.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, _display_name TEXT, mime_type TEXT, date_added INTEGER, _data TEXT, datetaken INTEGER, width INTEGER, height INTEGER)");
		return true;
	}

	boolean isImages(Uri uri)
	{
		return uri.getPath().startsWith("/external/images/media");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
	{
		// Only paths under /external/images/media are served; any other uri, such as a thumbnail
		// query, gets an empty cursor with the asked-for columns.
		if (!isImages(uri))
			return new MatrixCursor(projection); // no thumbnails
		SQLiteQueryBuilder b = new SQLiteQueryBuilder();
		b.setTables("images");
		// A uri ending in "media" means the whole table; otherwise its last segment is the id, so
		// .../media/3 limits the query to `_id=3`.
		if (!uri.getPathSegments().get(uri.getPathSegments().size() - 1).equals("media"))
			b.appendWhere("_id=" + ContentUris.parseId(uri));
		Cursor c = b.query(db, projection, selection, args, null, null, order);
		c.setNotificationUri(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues v)
	{
		// The new row's id from SQLite is appended to the given uri to name the row.
		Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, v));
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String s, String[] a)
	{
		// Deletes only the row whose id ends the uri; the selection arguments are ignored.
		int n = db.delete("images", "_id=?", new String[]{"" + ContentUris.parseId(uri)});
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		try (Cursor c = query(uri, new String[]{"_data"}, null, null, null))
		{
			// Throws when there is no matching row or its file path is null; the file opens
			// read-only whatever the mode asks.
			if (!c.moveToFirst() || c.getString(0) == null)
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return "image/png";
	}

	@Override
	public int update(Uri uri, ContentValues v, String s, String[] a)
	{
		// Changes nothing and reports zero rows.
		return 0;
	}
}
