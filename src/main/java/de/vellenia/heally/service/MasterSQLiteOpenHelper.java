/*
 * Stores master names and addresses in a SQLite table whose primary key is the name, so each name
 * maps to one address.
 */
package de.vellenia.heally.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MasterSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Any version change runs onUpgrade, which drops the table and so discards every stored
	 * master.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String MASTERS_TABLE_NAME = "hl5masters";
	public static final String MASTER_ADDRESS_COL = "masteraddress";
	private static final String MASTERS_TABLE_CREATE =
                "CREATE TABLE " + MASTERS_TABLE_NAME + " (" +
                "_id" + " TEXT PRIMARY KEY NOT NULL, " +
                MASTER_ADDRESS_COL + " TEXT);";
	
	public MasterSQLiteOpenHelper(Context context) {
		// The database file is named after the table.
		super(context, MASTERS_TABLE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MASTERS_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE " + MASTERS_TABLE_NAME);
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	public void deleteMaster(String masterName) {
		SQLiteDatabase db = this.getWritableDatabase();
		// A name that is not stored deletes no rows.
		db.delete(MASTERS_TABLE_NAME, "_id=?", new String[]{masterName});
	}
	
	public void addMaster(String masterName, String url) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", masterName);
		values.put(MASTER_ADDRESS_COL, url);
		try {
			// Inserting a name that already exists violates the primary key and throws. The update
			// then replaces that row's address, so adding a name twice keeps only the latest URL.
			db.insertOrThrow(MASTERS_TABLE_NAME, null, values);
		} catch (SQLException e) {
			db.update(MASTERS_TABLE_NAME, values, "_id=?", new String[]{masterName});
		}
		db.close();
	}
}
