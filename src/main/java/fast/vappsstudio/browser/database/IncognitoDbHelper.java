/*
 * Persists incognito tabs in incognitotable of the incodiamodedb database. insertTab adds a row,
 * loadTabs returns every row as a TabRecord, updateTab rewrites one row by id, and deleteById and
 * clear remove rows. Each call opens the writable database itself and closes it before returning.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.TabRecord;

import java.util.ArrayList;
import java.util.List;

public class IncognitoDbHelper extends SQLiteOpenHelper{
	public IncognitoDbHelper(Context context) {
		super(context, "incodiamodedb", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String createTable = "CREATE TABLE " + "incognitotable" + "("
				+ "id" + " INTEGER PRIMARY KEY," + "title_incognito" + " TEXT,"
				+ "link_incognito" + " TEXT,"+"mode"+" TEXT,"+"img_incognito"+" BLOB"+ ")";
		db.execSQL(createTable);
	}

	/**
	 * Empty, so a version change after the table exists leaves its columns as they were created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public List<TabRecord> loadTabs() {
		
		List<TabRecord> tabs = new ArrayList<TabRecord>();
		
		// Any Throwable inside this block is swallowed, so the caller gets the tabs read before
		// the failure, or an empty list, instead of an exception.
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT  * FROM " + "incognitotable",
					null);

			// Columns follow the CREATE order: id, title, link, mode, image. NULL columns are
			// skipped, which leaves the TabRecord field at null or 0.
			if (cursor.moveToFirst()) {
				do {
					TabRecord tab = new TabRecord();
					if (!cursor.isNull(0))
						tab.setId(Integer.parseInt(cursor.getString(0)));
					if (!cursor.isNull(1))
						tab.setTitle(cursor.getString(1));
					if (!cursor.isNull(2))
						tab.setLink(cursor.getString(2));
					if (!cursor.isNull(3))
						tab.setMode(cursor.getString(3));
					if (!cursor.isNull(4))
						tab.setImage(cursor.getBlob(4));

					tabs.add(tab);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch (Throwable t) {
		}
		return tabs;
	}
	public void insertTab(TabRecord tab) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title_incognito", tab.getTitle());
		values.put("link_incognito", tab.getLink());
		values.put("mode", tab.getMode());
		values.put("img_incognito", tab.getImage());
		// The id is omitted, so SQLite assigns a new key and the TabRecord's own id is not stored.
		db.insert("incognitotable", null, values);
		db.close();
	}
	public boolean updateTab(int id, String title, String link,String mode,byte[] image) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", id);

		values.put("title_incognito", title);

		values.put("link_incognito", link);

		values.put("mode", mode);
		
		values.put("img_incognito", image);

		// SQLite matches column names case-insensitively, so "ID = ?" hits the id column; the
		// method returns true whether or not a row matched.
		db.update("incognitotable", values, "ID = ?", new String[] { String.valueOf(id) });

		db.close();

		return true;
	}
	public void deleteById(int id) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("incognitotable", "id" + "=" + id, null);
		db.close();
	}

	public void clear() {

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("incognitotable", null, null);
		db.close();
	}
}
