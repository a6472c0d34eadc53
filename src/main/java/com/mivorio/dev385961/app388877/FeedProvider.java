/*
 * Reads and writes go straight to the SQLite table that the URI names, through one helper made in
 * onCreate, so every method needs onCreate to have run first. Only query turns a row-id segment
 * into a selection; update and delete use the selection they are given, and insert uses the first
 * segment alone. An insert whose link is already stored changes nothing and sends no notice.
 */
package com.mivorio.dev385961.app388877;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The SQLite store behind FeedContract. A URI's first path segment is the table; a second one is a
 * row id. Every change notifies the table's URI, so the lists that query it reload.
 */
public class FeedProvider extends ContentProvider
{
	private SQLiteOpenHelper helper;

	private static class FeedDatabase extends SQLiteOpenHelper
	{
		FeedDatabase(Context context)
		{
			// The file is feeds.db at schema version 1.
			super(context, "feeds.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The UNIQUE link column is what lets insert's CONFLICT_IGNORE notice a feed that is
			// already stored.
			db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
			db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	@Override
	public boolean onCreate()
	{
		// The helper opens the database only on the first getReadableDatabase or
		// getWritableDatabase call, so onCreate stays cheap.
		helper = new FeedDatabase(getContext());
		return true;
	}

	private Uri tableUri(Uri uri)
	{
		return Uri.withAppendedPath(Uri.parse("content://" + FeedContract.AUTHORITY), uri.getPathSegments().get(0));
	}

	private void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(tableUri(uri), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// A row URI replaces the caller's selection: .../channel/7 queries "_id = ?" with "7".
		if(uri.getPathSegments().size() > 1)
		{
			selection = "_id = ?";
			selectionArgs = new String[]{ uri.getLastPathSegment() };
		}
		Cursor cursor = helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
		return cursor;
	}

	/** A feed whose link is already stored keeps its row as it is, and that row's URI comes back. */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = uri.getPathSegments().get(0);
		// With CONFLICT_IGNORE, a duplicate link gives -1 instead of an exception.
		long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if(id == -1)
		{
			Cursor cursor = db.query(table, new String[]{ "_id" }, "link = ?", new String[]{ values.getAsString("link") }, null, null, null);
			// If no row with that link is found, id stays -1 and the returned URI ends in -1.
			if(cursor.moveToFirst())
				id = cursor.getLong(0);
			cursor.close();
		}
		else
			notifyChange(uri);
		return ContentUris.withAppendedId(tableUri(uri), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().update(uri.getPathSegments().get(0), values, selection, selectionArgs);
		// When no row changed, no notice is sent and no list reloads.
		if(count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().delete(uri.getPathSegments().get(0), selection, selectionArgs);
		if(count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
