/*
 * Wraps the favorites SQLite table behind methods that insert a favorite from twelve string
 * fields, delete and query rows by the pid column, and list all rows. open() must run before any
 * other method, because it creates the FavoritesDatabaseHelper and the writable database that
 * every query uses, and close() releases them through the helper. The KEY_ constants are the
 * column names shared by inserts, selections and projections, and callers read cursor columns by
 * the same names.
 */
package com.melvotro.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.melvotro.helper.FavoritesDatabaseHelper;

/**
 *  Bietet einen Überblick über alle Datenbankverbindungen, erstellen, abfragen und löschen von Daten
 */
public class FavoritesDatabaseAdapter {
    //Dataabase Fields
    public static final String KEY_ROWID = "_id";
    public static final String KEY_PID = "pid";
    public static final String KEY_SEGMENT = "segmentalias";
    public static final String KEY_PARTNER = "partner";
    public static final String KEY_ORT = "ort";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_TITLE = "title";
    public static final String KEY_VORTEIL = "vorteil";
    public static final String KEY_LANGTEXT = "langbeschreibung";
    public static final String KEY_ADRESSE = "adresse";
    public static final String KEY_HOTLINE = "hotline";
    public static final String KEY_URL = "url";

    private static final String DATABASE_TABLE = "favorites";
    private Context context;
    /**
     * database and dbHelper stay null until open() runs.
     */
    private SQLiteDatabase database;
    private FavoritesDatabaseHelper dbHelper;

    public FavoritesDatabaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns this so the call can be chained right after the constructor.
     */
    public FavoritesDatabaseAdapter open() throws SQLException {
        dbHelper = new FavoritesDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * insert a new Favorite into the database
     */

    public long createFavorite(String pid, String segmentalias, String partner, String ort, String lat, String lng, String title, String vorteil, String langbeschreibung, String adresse, String hotline, String url) {
        ContentValues initialValues = createContentValues(pid, segmentalias, partner, ort, lat, lng, title, vorteil, langbeschreibung, adresse, hotline, url);

        // Returns the new row id, or -1 when the insert fails.
        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     *  deletes a Favorite with a given openID
     */
    public boolean deleteFavoriteByOpenId(String openId) {
        // The openId is bound to the ? placeholder rather than concatenated into the SQL. Every
        // row with that pid is removed, and the result is true when at least one was.
        return database.delete(DATABASE_TABLE, KEY_PID + "=?", new String[] {openId}) > 0;
    }


    /**
     *  returns a Cursor with all available Favorites
     */
    public Cursor fetchAllFavorites() {
        // No selection or ordering is given, so all rows come back in SQLite's default order. Only
        // seven columns are projected, including _id, which Android's CursorAdapter requires.
        return database.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PID, KEY_SEGMENT, KEY_TITLE, KEY_ORT, KEY_URL, KEY_ADRESSE}, null, null, null, null, null);
    }

    /**
     *  returns a Cursor with datafields as declared in projection [] and a given openID
     */
    public Cursor fetchFavoriteByOpenId(String openId) throws SQLException {
        // Returns an empty cursor rather than null when no row has that pid, and the caller owns
        // the cursor and must close it.
        Cursor mCursor = database.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PID, KEY_SEGMENT, KEY_TITLE, KEY_ORT}, KEY_PID + "=?", new String[] {openId}, null, null, null);
        return mCursor;
    }

    /**
     * creates a ContentValue Object with a fullFavorite Details
     */
    private ContentValues createContentValues(String pid, String segmentalias, String partner, String ort, String lat, String lng, String title, String vorteil, String langbeschreibung, String adresse, String hotline, String url) {
        // Each parameter maps to the column of the same name, and a null argument is stored as SQL
        // NULL.
        ContentValues values = new ContentValues();
        values.put(KEY_PID, pid);
        values.put(KEY_SEGMENT, segmentalias);
        values.put(KEY_PARTNER, partner);
        values.put(KEY_ORT, ort);
        values.put(KEY_LAT, lat);
        values.put(KEY_LNG, lng);
        values.put(KEY_TITLE, title);
        values.put(KEY_VORTEIL, vorteil);
        values.put(KEY_LANGTEXT, langbeschreibung);
        values.put(KEY_ADRESSE, adresse);
        values.put(KEY_HOTLINE, hotline);
        values.put(KEY_URL, url);
        return values;
    }

}
