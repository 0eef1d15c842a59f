/*
 * Saves and lists offline page records in offlinetable of the offlinedownload database.
 * insertOffline writes one OfflineRecord, loadPages returns every row, deleteById removes one row
 * and clear removes all. Each method opens the writable database and closes it before it returns.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.OfflineRecord;

import java.util.ArrayList;
import java.util.List;

public class OfflineDbHelper extends SQLiteOpenHelper{
	
	public OfflineDbHelper(Context context) {
		super(context, "offlinedownload", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String createTable = "CREATE TABLE " + "offlinetable" + "("
				+ "id" + " INTEGER PRIMARY KEY," + "title_offline" + " TEXT,"
				+ "link_offline" + " TEXT," +"location_offline"+" TEXT,"+"date_offline"+" TEXT,"+"img_offline"+" BLOB"+ ")";
		db.execSQL(createTable);
	}

	/**
	 * Empty, so a later version bump changes no schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public List<OfflineRecord> loadPages() {
		
		List<OfflineRecord> pages = new ArrayList<OfflineRecord>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT  * FROM " + "offlinetable",
					null);

		// Indices follow the CREATE order: id, title, link, location, date, image; NULL text or
		// blob columns come back as null.
		if (cursor.moveToFirst()) {
			do {
				OfflineRecord page = new OfflineRecord();
				page.setId(cursor.getInt(0));

				page.setTitle(cursor.getString(1));

				page.setLink(cursor.getString(2));

				page.setLocation(cursor.getString(3));

				page.setDate(cursor.getString(4));
				
				page.setImage(cursor.getBlob(5));

				pages.add(page);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return pages;
	}
	public void insertOffline(OfflineRecord page) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title_offline", page.getTitle());
		values.put("link_offline", page.getLink());
		values.put("location_offline", page.getLocation());
		values.put("date_offline", page.getDate());
		values.put("img_offline", page.getImage());
		// The id column is left out, so SQLite picks the key and the record's own id is not
		// stored.
		db.insert("offlinetable", null, values);
		db.close();
	}
	public void deleteById(int id) {

		SQLiteDatabase db = this.getWritableDatabase();
		// The int is concatenated into the WHERE clause; an id with no matching row deletes
		// nothing.
		db.delete("offlinetable", "id" + "=" + id, null);
		db.close();
	}

	public void clear() {

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("offlinetable", null, null);
		db.close();
	}
}
