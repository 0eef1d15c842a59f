/*
 * Keeps a list of entered text in a two-column SQLite table of id and text. The text goes in and
 * comes out as the title of ThumbnailEntry objects. Rows can be added one at a time or all removed
 * at once; there is no per-row delete. Each call opens and closes a writable connection, and
 * onUpgrade is empty.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.ThumbnailEntry;

import java.util.ArrayList;
import java.util.List;

public class EnterUrlDbHelper extends SQLiteOpenHelper {
    private static final int dbVersion = 2;
    private static final String dbName = "enterurldb";
    private static final String urlTable = "enterurltable";

    private static final String urlId = "id";
    private static final String urlTitle = "title_searched";


    public EnterUrlDbHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String consDataTable = "CREATE TABLE " + urlTable + "("
                + urlId + " INTEGER PRIMARY KEY,"
                + urlTitle + " TEXT"
                + ")";

        db.execSQL(consDataTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }



    public void insert(ThumbnailEntry data) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues rec = new ContentValues();
        // Only the title is stored; SQLite assigns the id.
        rec.put(urlTitle, data.getTitle());
        db.insert(urlTable, null, rec);
        db.close();
    }



    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(urlTable, null, null);
        db.close();
    }





    public List<ThumbnailEntry> getAll() {
        List<ThumbnailEntry> recordList = new ArrayList<>();
        String sql = "SELECT  * FROM " + urlTable;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                ThumbnailEntry page = new ThumbnailEntry();
                // Only column 1 is copied, so the returned entries carry no id; repeated texts
                // come back as separate entries in SQLite's row order.
                page.setTitle(cursor.getString(1));
                recordList.add(page);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        return recordList;

    }


}
