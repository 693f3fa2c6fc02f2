/*
 * Stores beacon records in a local SQLite table, which the helper creates on first open. open must
 * run before any query or write, because db stays null until then, and close releases the helper's
 * database. addBeacon and updateBeacon build the same full row through values: one inserts it, the
 * other overwrites the row whose _id matches.
 */
package com.beltavio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBBeaconsAdapter {

	private static final String TABLE = "beacons";
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
						+ "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// ContentValues binds the boolean as an integer, so false lands as 0; the null where
		// clause updates every row.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Returns all columns of all rows with no ordering; the caller owns the cursor and must
		// close it.
		return db.query(TABLE, null, null, null, null, null, null);
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		// insert returns the new row id, or -1 on failure, such as an _id that already exists.
		return db.insert(TABLE, null, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout));
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		// Returns the number of rows changed, 0 when no row has this id; it never inserts.
		return db.update(TABLE, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout), "_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
