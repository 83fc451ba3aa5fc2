/*
 * Opens the SQLite database that holds the single favorites table, creates the table on first use,
 * and rebuilds it on any version change. It can also count the table's rows. Each row stores one
 * saved entry, and every column other than the autoincrement id is non-null text.
 */
package com.melvotro.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoritesDatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "citypowerapp";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which deletes
	 * all stored favorites.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	
    private static final String DATABASE_CREATE = 
      "create table favorites (_id integer primary key autoincrement, "
      + "pid text not null, "
      + "segmentalias text not null, "
      + "partner text not null, "
      + "ort text not null, "
      + "lat text not null, "
      + "lng text not null, "
      + "title text not null, "
      + "vorteil text not null, "
      + "langbeschreibung text not null, "
      + "adresse text not null, "
      + "hotline text not null, "
      + "url text not null);";

    public FavoritesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every saved row instead of migrating it, and onCreate then recreates
		// the table empty.
		db.execSQL("DROP TABLE IF EXISTS favorites");
		this.onCreate(db);
	}
	
	/**
	 * Gets the number of elements in the database
	 */
	public int getCount() {
		String countQuery = "SELECT * FROM favorites";
		SQLiteDatabase db = this.getReadableDatabase();
		// The count comes from a cursor over every row of the table rather than a COUNT query, so
		// it returns 0 for an empty table.
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}
	
}
