/*
 * Keeps a second SQLite file, dbcontactus_bkup, with company contact rows in a TableCompanyInfo
 * table, and copies CompanyDetails objects into it or reads rows back as a raw cursor. open()
 * stores a writable handle in ourDatabase, and insertIntoDatabase, readAllData and close all use
 * that handle, so open() must come first. getRowCount and deleteTable fetch their own handle
 * instead.
 */
package com.dravofen.clickosutra.contactus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BackupDatabaseHelper extends SQLiteOpenHelper {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_COMPANY_NAME = "_name";
	public static final String KEY_COMPANY_REGION = "_region";
	public static final String KEY_COMPANY_CATEGORY = "_category";
	public static final String KEY_COMPANY_SERVICE_NAME = "_service";
	public static final String KEY_COMPANY_PHONENUMBER = "_phonenumber";
	public static final String KEY_COMPANY_EMAIL = "_email";
	public static final String KEY_IS_FAVORITE = "_isfavorite";

	public static final String DATABASE_TABLENAME = "TableCompanyInfo";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Projection for both queries here; its order fixes the cursor's column indexes, with _id at
	 * index 0.
	 */
	String[] columns = new String[]{ KEY_ROWID, KEY_COMPANY_NAME,
			KEY_COMPANY_REGION, KEY_COMPANY_CATEGORY, 
			KEY_COMPANY_SERVICE_NAME, KEY_COMPANY_PHONENUMBER, KEY_COMPANY_EMAIL, KEY_IS_FAVORITE};
	
	private final Context ourContext;

	private SQLiteDatabase ourDatabase;

	public BackupDatabaseHelper(Context context) {

		super(context, "dbcontactus_bkup", null, DATABASE_VERSION);
		ourContext = context;

	}

	/**
	 * Creates nothing, so the table must already exist in the database file for the queries here
	 * to succeed.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * Each call opens a writable handle and closes the cursor it reads. The result counts
	 * every row of the table.
	 */
	public int getRowCount() {

		// The handle is not closed here, so it stays the helper's cached connection for later
		// calls.
		SQLiteDatabase db = BackupDatabaseHelper.this.getWritableDatabase();
		Cursor c =	db.query(DATABASE_TABLENAME, columns, null, null, null, null, null);
		int result = c.getCount();
		c.close();
		return result;
	}

	public void open()  {
	ourDatabase = BackupDatabaseHelper.this.getWritableDatabase();
		
	}

	public void close() {
			ourDatabase.close();
			
		
	}

	/**
	 * Requires open() first. _id is not written, so its value is left to the table's definition.
	 * Only the first phone number and the first email are stored, and an empty list makes get(0)
	 * throw before anything is inserted.
	 */
	public void insertIntoDatabase(CompanyDetails companyDetailsObject) {
		ContentValues cv = new ContentValues();

		String fieldValue = companyDetailsObject.getName();

		cv.put(KEY_COMPANY_NAME, fieldValue);

		fieldValue = companyDetailsObject.getRegion();
		cv.put(KEY_COMPANY_REGION, fieldValue);

		fieldValue = companyDetailsObject.getCompanyCategory();

		cv.put(KEY_COMPANY_CATEGORY, fieldValue);

		fieldValue = companyDetailsObject.getServiceName();

		cv.put(KEY_COMPANY_SERVICE_NAME, fieldValue);

		fieldValue = companyDetailsObject.getPhoneNumber().get(0);

		cv.put(KEY_COMPANY_PHONENUMBER, fieldValue);

		fieldValue = companyDetailsObject.getEmail().get(0);

		cv.put(KEY_COMPANY_EMAIL, fieldValue);

		fieldValue = companyDetailsObject.getIsFavorite();
		
		cv.put(KEY_IS_FAVORITE, fieldValue);

		
	    ourDatabase.insert(DATABASE_TABLENAME, null, cv);

	}

	public Cursor readAllData() {

	    // The caller owns the returned cursor and must close it, and must read it before close()
	    // shuts the handle.
	    Cursor c =	ourDatabase.query(DATABASE_TABLENAME, columns, null, null, null,
                null, null);
		
		return c;
	}
	
	public void deleteTable() {
	
		try {
		
		SQLiteDatabase db = BackupDatabaseHelper.this.getWritableDatabase();
		
		String deleteTable = "Delete from "+DATABASE_TABLENAME;
		// Removes every row but keeps the table; any failure is printed and swallowed.
		db.execSQL(deleteTable);
		int returnvalue = db.delete(DATABASE_TABLENAME, null, null);
		System.out.println(returnvalue);
		
		}	catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
	
}
