package com.valdara.android.wunderradio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*
 * A class made as singleton, so there's always the same instance in the application.
 * It is a simple facade to the favorites list, and hides the real implementation.
 * 
 * The current implementation is based on an SQLite database stored in the private
 * folder of the application.
 */
public class FavoritesStore
{
	private static final String DATABASE_NAME = "Favorites";
	/**
	 * Lazily created and not synchronized, so the first call must happen on one thread. It keeps
	 * the application context of the first Context it is given, not an activity that may end.
	 */
	private static FavoritesStore _store = null; // a single instance object of this class
	private FavoritesStoreHelper _helper = null;
	
	
	private FavoritesStore(Context ctx)
	{
		_helper = new FavoritesStoreHelper(ctx);
	}
	
	
	public static final FavoritesStore getStore(Context ctx)
	{
		if (_store == null)
			_store = new FavoritesStore(ctx.getApplicationContext());
		return _store;
	}
	
	
	public void addFavorite(Favorite fav)
	{
		SQLiteDatabase db = _helper.getWritableDatabase();
		// UNIQUE(title, url) turns a duplicate pair into a replace, and that replace gives the row
		// a new _id.
		db.execSQL("INSERT OR REPLACE INTO favorites (title, url, type, wui_id) VALUES (?, ?, ?, ?)", new Object[] { fav.getTitle(), fav.getURL(), fav.getType(), fav.getWuiId() });
	}
	
	
	public void removeFavorite(Favorite fav)
	{
		SQLiteDatabase db = _helper.getWritableDatabase();
		db.execSQL("DELETE FROM favorites WHERE (_id = ?)", new Object[] { new Integer(fav.getId()) });
	}
	
	
	public Favorite getFavorite(int type, String urlOrWuiId)
	{
		SQLiteDatabase db = _helper.getWritableDatabase();
		Cursor cursor = null;
		// A type other than directory or audio runs no query and returns null.
		if (type == Favorite.TYPE_DIRECTORY)
			cursor = db.rawQuery("SELECT _id, title, url, type, wui_id FROM favorites WHERE (type = ?) AND (url = ?)", new String[] { new Integer(type).toString(), urlOrWuiId });
		else if (type == Favorite.TYPE_AUDIO)
			cursor = db.rawQuery("SELECT _id, title, url, type, wui_id FROM favorites WHERE (type = ?) AND (wui_id = ?)", new String[] { new Integer(type).toString(), urlOrWuiId });
		// start with an invalid favorite
		Favorite fav = null;
		// if we have a valid cursor and a record pointed to, create the favorite
		if ((cursor != null) && cursor.moveToFirst())
			fav = new Favorite(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4));
		// close the cursor if opened
		if (cursor != null)
			cursor.close();
		// return the favorite found (or null if not found)
		return fav;
	}
	
	
	public Cursor getCursorForAllFavorites()
	{
		// The caller owns the returned cursor and must close it. SimpleCursorAdapter needs the _id
		// column that SELECT * includes.
		return _helper.getWritableDatabase().rawQuery("SELECT * FROM favorites", null);
	}
	
	
	public void close()
	{
		_helper.close();
	}
	
	
	
	
	
	
	
	
	class FavoritesStoreHelper extends SQLiteOpenHelper
	{
		private static final String TAG = "FavoritesStoreHelper";
		private static final String CREATE_STATEMENT = "CREATE TABLE favorites (" +
			"_id INTEGER PRIMARY KEY, " +
			"title TEXT, " +
			"url TEXT, " +
			"type INTEGER NOT NULL DEFAULT 0, " +
			"wui_id TEXT NOT NULL DEFAULT '', " +
			"UNIQUE (title, url))";
		private static final String UPGRADE_1_TO_2_STATEMENT_1 = "ALTER TABLE favorites ADD COLUMN type INTEGER NOT NULL DEFAULT 0";
		private static final String UPGRADE_1_TO_2_STATEMENT_2 = "ALTER TABLE favorites ADD COLUMN wui_id TEXT NOT NULL DEFAULT ''";
		
		public FavoritesStoreHelper(Context ctx)
		{
			// Version 2 of the schema; raising it means adding a matching branch to onUpgrade.
			super(ctx, DATABASE_NAME, null, 2);
		}
		
		
		public void onCreate(SQLiteDatabase db)
		{
			// create the databse tables
			db.execSQL(CREATE_STATEMENT);
		}
		
		
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d(TAG, "Favorite database onUpgarde from version " + oldVersion + " to version " + newVersion);
			// Only the 1-to-2 step is handled; any other upgrade just logs and leaves the schema
			// as it was.
			if ((oldVersion == 1) && (newVersion == 2))
			{
				db.execSQL(UPGRADE_1_TO_2_STATEMENT_1);
				db.execSQL(UPGRADE_1_TO_2_STATEMENT_2);
			}
			else
				Log.e(TAG, "Upgrading from version " + oldVersion + " to version " + newVersion + " is not supported.");
		}
	}
}
