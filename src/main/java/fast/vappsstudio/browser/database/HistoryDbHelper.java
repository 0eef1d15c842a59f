/*
 * Records visited pages in a history table in its own SQLite database, as DownloadItem objects
 * with id, url, location, title and image bytes. The column names don't match their contents:
 * hstry_title holds the url, hstry_link the location and hstry_date the title. getAll reads them
 * back in the same mapping by position. Each method opens a writable connection and closes it, and
 * onUpgrade is empty.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.DownloadItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryDbHelper extends SQLiteOpenHelper {
    private static final int dbVersion = 2;
    private static final String dbName = "hisdb";
    private static final String history = "history";

    private static final String dataId = "id";
    private static final String dataTitle = "hstry_title";
    private static final String dataLocation = "hstry_link";
    private static final String hstryDate = "hstry_date";

    private static final String dataThumbnail = "img_data";




    public HistoryDbHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String consDataTable = "CREATE TABLE " + history + "("
                + dataId + " INTEGER PRIMARY KEY,"
                + dataTitle + " TEXT,"
                + dataLocation + " TEXT,"
                + hstryDate + " TEXT,"
                + dataThumbnail + " BLOB"
                + ")";

        db.execSQL(consDataTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Concatenates the int id into the WHERE clause; unknown ids delete nothing.
        db.delete(history, dataId + "=" + id, null);
        db.close();
    }

    public void insert(DownloadItem data) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues rec = new ContentValues();
        // Example: an item with url U and title T is stored as hstry_title=U and hstry_date=T, and
        // getAll restores U from position 1 and T from position 3.
        rec.put(dataTitle, data.getUrl());
        rec.put(dataLocation, data.getLocation());
        rec.put(hstryDate, data.getTitle());
        rec.put(dataThumbnail, data.getImage());
        db.insert(history, null, rec);
        db.close();
    }



    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(history, null, null);
        db.close();
    }





    public List<DownloadItem> getAll() {
        List<DownloadItem> recordList = new ArrayList<>();
        String sql = "SELECT  * FROM " + history;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // With no ORDER BY, rows come back in SQLite's order; an empty table gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                DownloadItem page = new DownloadItem();
                page.setId(cursor.getInt(0));
                page.setUrl(cursor.getString(1));
                page.setLocation(cursor.getString(2));
                page.setTitle(cursor.getString(3));
                page.setImage(cursor.getBlob(4));
                recordList.add(page);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        return recordList;

    }


}
