/*
 * Manages the main contact database, dbcontactus, whose single table holds one row per company:
 * its region, category, service, one phone number, one email and a favorite flag. Writes map a
 * CompanyDetails object onto the columns, and reads turn each row back into a CompanyDetails with
 * single-entry phone and email lists. The field ourDatabase is the shared handle: the open methods
 * replace it and close() shuts it. Most public methods open it, work on it and close it again, so
 * a handle kept across calls can be closed underneath a caller. importDatabase can seed the file
 * by copying a raw resource when no database file exists yet.
 */
package com.dravofen.clickosutra.contactus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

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
	 * Projection used by the filtered and favorites queries; those cursors look columns up by
	 * name, so reordering it does not shift their reads.
	 */
	String[] columns = new String[] { KEY_ROWID, KEY_COMPANY_NAME,
			KEY_COMPANY_REGION, KEY_COMPANY_CATEGORY, KEY_COMPANY_SERVICE_NAME,
			KEY_COMPANY_PHONENUMBER, KEY_COMPANY_EMAIL, KEY_IS_FAVORITE };

	private final Context ourContext;

	private SQLiteDatabase ourDatabase;

	public DatabaseHelper(Context context, boolean importDb) {

		super(context, "dbcontactus", null, DATABASE_VERSION);

		ourContext = context;

	}

	/**
	 * Builds the /data/data/<package>/databases path, creates that directory if needed, and copies
	 * the raw resource dbcontactus_bkup into a file named dbcontactus there in 1028-byte chunks.
	 * The copy runs only when that file is absent, so an existing database is never replaced; any
	 * error is printed and swallowed.
	 */
	private void importDatabase() {
		try {
			String sPath = ourContext.getPackageName();

			String DATABASE = String.format("/data/data/%s/databases",sPath);
			new File(DATABASE).mkdir();
			File file = new File(DATABASE, "dbcontactus");

			if (!file.exists()) {

				OutputStream myOutput = new FileOutputStream(DATABASE
						+ "/" + "dbcontactus");
				// create a buffer
				byte[] buffer = new byte[1028];

				InputStream myInput = ourContext.getResources()
						.openRawResource(R.raw.dbcontactus_bkup);

				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
				myOutput.close();
				myInput.close();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads a stream fully into a byte array. For a ByteArrayInputStream, available() is the count
	 * of bytes left, so one read of that size takes them all. Any other stream is drained in
	 * 1024-byte chunks into a ByteArrayOutputStream until read returns -1. The stream is not
	 * closed here.
	 */
	public static byte[] getBytes( InputStream is) throws IOException {

		byte[] buf;

		if( is instanceof ByteArrayInputStream ) {
			int size = is.available();
		  buf = new byte[size];
		  is.read(buf, 0, size);
		  }
		 else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		  buf = new byte[1024];
		    while(true) {
		      int len = is.read(buf);
		      if( len == -1 ) {
		        break;
		      }
		      bos.write(buf, 0, len);
		      }
		  buf = bos.toByteArray();
		}
		  return buf;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Every column but the email is NOT NULL, so an insert missing any other value is
		// rejected. _id is INTEGER PRIMARY KEY, so it is the rowid and must be unique.
		String CREATE_TABLE_SQL = "CREATE TABLE " + DATABASE_TABLENAME + " ("
				+ KEY_ROWID + " INTEGER PRIMARY KEY, " + KEY_COMPANY_NAME
				+ " TEXT NOT NULL, " + KEY_COMPANY_REGION + " TEXT NOT NULL, "
				+ KEY_COMPANY_CATEGORY + " TEXT NOT NULL, "
				+ KEY_COMPANY_SERVICE_NAME + " TEXT NOT NULL, "
				+ KEY_COMPANY_PHONENUMBER + " TEXT NOT NULL, "
				+ KEY_COMPANY_EMAIL + " TEXT, " + KEY_IS_FAVORITE
				+ " TEXT NOT NULL" + ");";

		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table and rebuilds it empty, so every stored row is lost when DATABASE_VERSION
		// rises.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLENAME);

		onCreate(db);

	}

	/**
	 * On success leaves ourDatabase pointing at a freshly fetched writable handle; a handle that
	 * is already open is closed first, whatever its mode. If that throws, the handle is closed and
	 * fetched once more outside the try, so a second failure reaches the caller.
	 */
	public void openWritableDatabase() {

		try {
			if (ourDatabase == null) {
				ourDatabase = DatabaseHelper.this.getWritableDatabase();
			} else if (!ourDatabase.isOpen()) {
				ourDatabase = DatabaseHelper.this.getWritableDatabase();
			} else if (ourDatabase.isOpen()) {
				close();
				ourDatabase = DatabaseHelper.this.getWritableDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
			close();
			ourDatabase = DatabaseHelper.this.getWritableDatabase();
		}
	}

	/**
	 * Follows the same steps as openWritableDatabase but fetches a readable handle. On failure it
	 * only closes, with no retry, leaving ourDatabase null or closed.
	 */
	public void openReadableDatabase() {

		try {
			if (ourDatabase == null) {
				ourDatabase = DatabaseHelper.this.getReadableDatabase();
			} else if (!ourDatabase.isOpen()) {
				ourDatabase = DatabaseHelper.this.getReadableDatabase();
			} else if (ourDatabase.isOpen()) {
				close();
				ourDatabase = DatabaseHelper.this.getReadableDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * Does nothing when no handle was ever fetched or it is already closed, so it can be called
	 * repeatedly.
	 */
	public void close() {

		if (ourDatabase != null && ourDatabase.isOpen()) {
			ourDatabase.close();

		}
	}

	/**
	 * The id is written as text into the INTEGER PRIMARY KEY column; SQLite's integer affinity
	 * stores numeric text such as "12" as the integer 12. A duplicate id, or a null in a NOT NULL
	 * column, makes insert report -1 rather than throw. Only the first phone number and the first
	 * email are kept, and an empty list makes get(0) throw.
	 */
	public void insertIntoDatabase(CompanyDetails companyDetailsObject) {
		ContentValues cv = new ContentValues();

		String fieldValue = companyDetailsObject.getCompanyID();

		cv.put(KEY_ROWID, fieldValue);

		fieldValue = companyDetailsObject.getName();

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

		// ourDatabase must already be set: a closed handle is replaced by a writable one, but a
		// null field is not.
		if (ourDatabase.isOpen()) {
			ourDatabase.insert(DATABASE_TABLENAME, null, cv);
		} else {
			ourDatabase = this.getWritableDatabase();
			ourDatabase.insert(DATABASE_TABLENAME, null, cv);
		}

	}

	/**
	 * Builds the WHERE clause from two optional filters, runs the query sorted by company name and
	 * maps each row to a CompanyDetails. A filter that is null, or equal to
	 * ContactUsUtilities.TEXT_SHOW_ALL_FOR_QUERY when case is ignored, adds no condition.
	 */
	public ArrayList<CompanyDetails> readAllData(String mySelectedRegionName,
			String mySelectedCategory) {

		ArrayList<CompanyDetails> companyObjectList = new ArrayList<CompanyDetails>();

		String selectionStatementRegion;
		String selectionStatementCategory;
		String selectedFor_category_and_region;

		// values bound to the '?' placeholders, in the order they appear
		ArrayList<String> selectionArgs = new ArrayList<String>();

		try {

			ourDatabase = this.getReadableDatabase();

		} catch (Exception e) {

			// If no handle can be opened, the caller gets an empty list instead of an exception.
			return companyObjectList;

		}
		if (mySelectedRegionName == null) {

			selectionStatementRegion = null;

		} else if (mySelectedRegionName.toLowerCase().equals(ContactUsUtilities.TEXT_SHOW_ALL_FOR_QUERY.toLowerCase())) {

			selectionStatementRegion = null;

		} else {

			// Rows marked National also match any regional filter. Example: region North yields
			// "_region=? OR _region='National'", with North bound to the placeholder.
			selectionStatementRegion = KEY_COMPANY_REGION + "=?" + " OR " + KEY_COMPANY_REGION
					+ "=" + "'" + "National" + "'";
			selectionArgs.add(mySelectedRegionName);

		}

		if (mySelectedCategory == null) {

			selectionStatementCategory = null;

		} else if (mySelectedCategory.toLowerCase().equals(ContactUsUtilities.TEXT_SHOW_ALL_FOR_QUERY.toLowerCase())) {

			selectionStatementCategory = null;

		} else {

			selectionStatementCategory = KEY_COMPANY_CATEGORY + " LIKE ?";
			// Prefix match: category Bank binds "Bank%", so it also matches Banking.
			selectionArgs.add(mySelectedCategory + "%");

		}

		if (selectionStatementCategory == null
				&& selectionStatementRegion == null) {

			selectedFor_category_and_region = null;

		} else if (selectionStatementRegion == null) {
			selectedFor_category_and_region = selectionStatementCategory;
		} else if (selectionStatementCategory == null) {
			selectedFor_category_and_region = selectionStatementRegion;
		} else {

			// Region is added to selectionArgs before category, and the combined clause keeps that
			// order, so the args line up with the placeholders. The brackets keep the OR inside
			// the AND: North and Bank give "(_region=? OR _region='National') AND _category LIKE
			// ?" with args North and Bank%.
			selectedFor_category_and_region = "("
					+ selectionStatementRegion + ")" + " AND "
					+ selectionStatementCategory;
		}

		try {
			Cursor c = ourDatabase.query(DATABASE_TABLENAME, columns,
					selectedFor_category_and_region,
					selectionArgs.toArray(new String[0]), null, null,
					KEY_COMPANY_NAME);

			int iRow = c.getColumnIndex(KEY_ROWID);
			int iCompanyName = c.getColumnIndex(KEY_COMPANY_NAME);
			int iCompanyRegion = c.getColumnIndex(KEY_COMPANY_REGION);
			int iCompanyCategory = c.getColumnIndex(KEY_COMPANY_CATEGORY);
			int iCompanyService = c.getColumnIndex(KEY_COMPANY_SERVICE_NAME);
			int iCompanyPhoneNumber = c.getColumnIndex(KEY_COMPANY_PHONENUMBER);
			int iCompanyEmail = c.getColumnIndex(KEY_COMPANY_EMAIL);
			int iCompanyIsFavorite = c.getColumnIndex(KEY_IS_FAVORITE);

			ArrayList<String> listOfNumbers;
			ArrayList<String> listOfEmails;
			
			// On an empty result moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				String ID = c.getString(iRow);
				String Name = c.getString(iCompanyName);
				String Region = c.getString(iCompanyRegion);
				String Category = c.getString(iCompanyCategory);
				String Service = c.getString(iCompanyService);
				String PhoneNumber = c.getString(iCompanyPhoneNumber);
				String Email = c.getString(iCompanyEmail);
				String IsFavorite = c.getString(iCompanyIsFavorite);

				// Each row holds one number and one email, so each becomes a one-element list, the
				// shape CompanyDetails takes.
				listOfNumbers = new ArrayList<String>();
				listOfNumbers.add(PhoneNumber);

				listOfEmails = new ArrayList<String>();
				listOfEmails.add(Email);

				CompanyDetails companyObject = new CompanyDetails(ID, Name,
						Region, Category, Service, listOfNumbers, listOfEmails, IsFavorite);

				companyObjectList.add(companyObject);
			}

			// The handle is closed only on success.
			c.close();
			close();
		}

		catch (Exception e) {

		}

		// Errors after the query are swallowed, so the list may hold only the rows read before the
		// failure.
		return companyObjectList;
	}

	public void deleteTable() {

		try {

			SQLiteDatabase db = DatabaseHelper.this.getWritableDatabase();

			// Empties the table without dropping it. The row count returned by delete is printed,
			// and any error is printed and ignored.
			String deleteTable = "Delete from " + DATABASE_TABLENAME;
			db.execSQL(deleteTable);
			int returnvalue = db.delete(DATABASE_TABLENAME, null, null);
			System.out.println(returnvalue);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public void updateFavoriteStatus(CompanyDetails companyDetailsObject,
			String IsFavorite) {

		try {

			openWritableDatabase();

			// Integer.parseInt throws for a non-numeric id, and the catch then skips the update
			// entirely. Example: id "7" gives the clause _id='7', which SQLite compares as the
			// integer 7.
			String selectionRowID = KEY_ROWID + "="+ "'" + Integer.parseInt(companyDetailsObject.getCompanyID()) + "'";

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

			// Every other column is rewritten from the object as it stands, so only the favorite
			// flag comes from the argument.
			fieldValue = IsFavorite;

			cv.put(KEY_IS_FAVORITE, fieldValue);

			// An unknown id matches no row; nothing changes and no error is raised.
			ourDatabase.update(DATABASE_TABLENAME, cv, selectionRowID, null);

			close();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	public ArrayList<CompanyDetails> getFavoritesData() {

		ArrayList<CompanyDetails> companyObjectList = new ArrayList<CompanyDetails>();

			
			// Matches only the exact text Yes; = compares case-sensitively here, so yes or YES do
			// not count as favorites.
			String selectionFavorite = KEY_IS_FAVORITE + "=" + "'" + "Yes"
					+ "'";

		
		try {
			
			openReadableDatabase();
			// No order is requested, so rows come back in whatever order SQLite returns them.
			Cursor c = ourDatabase.query(DATABASE_TABLENAME, columns,
					selectionFavorite, null, null, null,
					null);

			int iRow = c.getColumnIndex(KEY_ROWID);
			int iCompanyName = c.getColumnIndex(KEY_COMPANY_NAME);
			int iCompanyRegion = c.getColumnIndex(KEY_COMPANY_REGION);
			int iCompanyCategory = c.getColumnIndex(KEY_COMPANY_CATEGORY);
			int iCompanyService = c.getColumnIndex(KEY_COMPANY_SERVICE_NAME);
			int iCompanyPhoneNumber = c.getColumnIndex(KEY_COMPANY_PHONENUMBER);
			int iCompanyEmail = c.getColumnIndex(KEY_COMPANY_EMAIL);
			int iCompanyIsFavorite = c.getColumnIndex(KEY_IS_FAVORITE);

			ArrayList<String> listOfNumbers;
			ArrayList<String> listOfEmails;
			
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				String ID = c.getString(iRow);
				String Name = c.getString(iCompanyName);
				String Region = c.getString(iCompanyRegion);
				String Category = c.getString(iCompanyCategory);
				String Service = c.getString(iCompanyService);
				String PhoneNumber = c.getString(iCompanyPhoneNumber);
				String Email = c.getString(iCompanyEmail);
				String IsFavorite = c.getString(iCompanyIsFavorite);

				listOfNumbers = new ArrayList<String>();
				listOfNumbers.add(PhoneNumber);

				listOfEmails = new ArrayList<String>();
				listOfEmails.add(Email);

				CompanyDetails companyObject = new CompanyDetails(ID, Name,
						Region, Category, Service, listOfNumbers, listOfEmails, IsFavorite);
				
				companyObjectList.add(companyObject);
			} //end for loop

			c.close();
			close();

		} //end try
		catch (Exception e) {
			// Any failure is only logged; the list holds whatever rows were read before it.
			Log.e("Error", "Fetching Favorites Data");
		}
		return companyObjectList;
	}

	public int getRowCount() {

		openReadableDatabase();
		// queryNumEntries returns a long count; the cast to int stays exact only below 2^31 rows.
		long result = DatabaseUtils.queryNumEntries(ourDatabase, DATABASE_TABLENAME);
		int finalResult = (int) result;
		close();
		return finalResult;
		
	}
	
	public int getLastRowID() {

		int lastID = 0;
		// Sorting by _id descending with LIMIT 1 fetches the row with the highest id; for example,
		// ids 3, 9 and 5 give 9.
		String query = "Select * from " + DATABASE_TABLENAME + " ORDER BY " + KEY_ROWID + " DESC LIMIT 1";
		
		openReadableDatabase();
		Cursor c =	ourDatabase.rawQuery(query, null);
		int counter = c.getCount();
		
		if (counter != 0) {
			c.moveToFirst();
			// Column 0 is _id, the first column in the table's definition, and SELECT * returns
			// columns in that order.
			String result = c.getString(0);
			c.close();
			close();
			lastID = Integer.parseInt(result);
		} else {
			c.close();
			close();
		}
		
		// An empty table gives 0.
		return lastID;
	}
	
	

}
