/*
 * Stores clipboard file names in loadclipboardTable of the loadclipboard database and reads them
 * back as ClipboardFile objects. Each method opens the writable database and closes it before
 * returning, so no connection is held between calls.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.ClipboardFile;

import java.util.ArrayList;
import java.util.List;

public class ClipboardDbHelper extends SQLiteOpenHelper{
	public ClipboardDbHelper(Context context) {
		super(context, "loadclipboard", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String createTable = "CREATE TABLE " + "loadclipboardTable" + "("
				+ "id" + " INTEGER PRIMARY KEY," + "filename" + " TEXT"+")";
		db.execSQL(createTable);
	}

	/**
	 * Left empty, so raising the version from 2 runs no migration and keeps the existing table as
	 * it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public List<ClipboardFile> loadItems() {

				List<ClipboardFile> files = new ArrayList<ClipboardFile>();
				SQLiteDatabase db = this.getWritableDatabase();
				Cursor cursor = db.rawQuery("SELECT  * FROM " + "loadclipboardTable",
						null);

				if (cursor.moveToFirst()) {
					do {
						ClipboardFile fb = new ClipboardFile();
						// Column 1 is filename; the id in column 0 is not copied into the result.
						fb.setFilename((cursor.getString(1)));

						files.add(fb);
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.close();
				return files;
	}
	public void insertItem(ClipboardFile file) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("filename", file.getFilename());
		// No id is supplied, so SQLite assigns the INTEGER PRIMARY KEY.
		db.insert("loadclipboardTable", null, values);
		db.close();
	}
	
}
