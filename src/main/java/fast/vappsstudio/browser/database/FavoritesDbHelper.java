/*
 * Stores favorite pages as title, link and image bytes in their own SQLite database, at schema
 * version 1. insert adds rows, deleteById removes one at a time, and getAll reads them all back as
 * CachedEntry objects; there is no method to clear the table. Each call opens a writable
 * connection and closes it before returning.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.CachedEntry;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDbHelper extends SQLiteOpenHelper {
    private static final int dbVersion = 1;
    private static final String dbName = "favoritesdb";
    private static final String favoritesTable = "favoritestable";

    private static final String favoritesId = "id";
    private static final String favoritesTitle = "title_favorites";
    private static final String favoritesLink = "link_favorites";
    private static final String favoritesImage = "img_favorites";



    public FavoritesDbHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String consDataTable = "CREATE TABLE " + favoritesTable + "("
                + favoritesId + " INTEGER PRIMARY KEY,"
                + favoritesTitle + " TEXT,"
                + favoritesLink + " TEXT,"
                + favoritesImage+ " BLOB"
                + ")";

        db.execSQL(consDataTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is built into the WHERE clause as a number; if no row has it, the call changes
        // nothing.
        db.delete(favoritesTable, favoritesId + "=" + id, null);
        db.close();
    }

    public void insert(CachedEntry data) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues rec = new ContentValues();
        rec.put(favoritesTitle, data.getTitle());
        rec.put(favoritesLink, data.getUrl());
        rec.put(favoritesImage, data.getImage());
        // The id column is not set, so SQLite assigns it; getAll passes it to setId, which is
        // where deleteById gets its ids.
        db.insert(favoritesTable, null, rec);
        db.close();
    }






    public List<CachedEntry> getAll() {
        List<CachedEntry> recordList = new ArrayList<>();
        String sql = "SELECT  * FROM " + favoritesTable;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // Columns are read by index in CREATE order: 0 id, 1 title, 2 link, 3 image blob, which
        // comes back null if null was inserted.
        if (cursor.moveToFirst()) {
            do {
                CachedEntry page = new CachedEntry();
                page.setId(cursor.getInt(0));
                page.setTitle(cursor.getString(1));
                page.setUrl(cursor.getString(2));
                page.setImage(cursor.getBlob(3));
                recordList.add(page);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        return recordList;

    }


}
