/*
 * Keeps the regular tab list in tabstable of the tabsdb database, with the same column layout and
 * methods as IncognitoDbHelper under different column names. loadTabs reads all rows into
 * TabRecord objects, insertTab and updateTab write them, and deleteById and clear remove rows.
 * Each call opens and closes its own writable database.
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

public class TabsDbHelper extends SQLiteOpenHelper{
	public TabsDbHelper(Context context) {
		// Version 3 with an empty onUpgrade: an existing database keeps whatever table it already
		// has.
		super(context, "tabsdb", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String createTable = "CREATE TABLE " + "tabstable" + "("
				+ "id" + " INTEGER PRIMARY KEY," + "title_table" + " TEXT,"
				+ "link_table" + " TEXT,"+"mode"+" TEXT,"+"img_table"+" BLOB"+ ")";
		db.execSQL(createTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public List<TabRecord> loadTabs() {

		List<TabRecord> tabs = new ArrayList<TabRecord>();
		// Any Throwable is swallowed here, so an error yields the tabs read so far, possibly none.
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT  * FROM " + "tabstable",
					null);
	
			// Column order is id, title_table, link_table, mode, img_table; the id text is parsed
			// as an int, and NULL columns leave the field unset.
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
		}catch(Throwable t){
			
		}
		return  tabs;

	}
	public void insertTab(TabRecord tab) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title_table", tab.getTitle());
		values.put("link_table", tab.getLink());	
		values.put("mode", tab.getMode());
		values.put("img_table", tab.getImage());
		db.insert("tabstable", null, values);
		db.close();
	}
	public boolean updateTab(int id, String title, String link,String mode,byte[] image) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", id);

		values.put("title_table", title);

		values.put("link_table", link);

		values.put("mode", mode);
		
		values.put("img_table", image);

		// Matches by id and also writes that same id into values, which leaves the key unchanged;
		// returns true regardless of how many rows changed.
		db.update("tabstable", values, "id" + "=" + id, null);

		db.close();

		return true;
	}
	/**
	 * Returns true after deleting every row.
	 */
	public boolean clear() {

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tabstable", null, null);
		db.close();
		return true;
	}
	public void deleteById(int id) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tabstable", "id" + "=" + id, null);
		db.close();
	}
}
