/*
 * Keeps a table of offline pages in its own SQLite database, with each call opening and closing a
 * writable connection. Several column names don't match what they store: type holds the location,
 * filesize the date, location the image string and time the mode. insert and getAll use the same
 * mapping by column position, so a page read back has the same fields it was saved with. onUpgrade
 * does nothing.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.OfflinePage;

import java.util.ArrayList;
import java.util.List;

public class DownloadedDbHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "downloadeddb";
    private static final String TABLE_NAME = "downloadedtable";

    private static final String FILE_ID = "id";
    private static final String FILE_NAME = "filename";
    private static final String DOWNLOAD_LINK = "downloadlink";
    private static final String FILE_TYPE = "type";
    private static final String FILE_LOCATION = "location";
    private static final String File_DATE = "filesize";
    private static final String FILE_TIME = "time";



    public DownloadedDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CONS_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + FILE_ID + " INTEGER PRIMARY KEY,"
                + FILE_NAME + " TEXT,"
                + DOWNLOAD_LINK + " TEXT,"
                + FILE_TYPE + " TEXT,"
                + File_DATE + " TEXT,"
                + FILE_LOCATION + " TEXT,"
                + FILE_TIME + " TEXT"
                + ")";
        db.execSQL(CONS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void deleteById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is concatenated into the WHERE clause; an unknown id deletes nothing.
        db.delete(TABLE_NAME, FILE_ID + "=" + id, null);
        db.close();
    }

    public void insert(OfflinePage data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues rec = new ContentValues();
        rec.put(FILE_NAME, data.getTitle());
        rec.put(DOWNLOAD_LINK, data.getLink());
        // FILE_TYPE receives the location and FILE_LOCATION the image; getAll reads them back from
        // positions 3 and 5.
        rec.put(FILE_TYPE, data.getLocation());
        rec.put(File_DATE, data.getDate());
        rec.put(FILE_LOCATION, data.getImage());
        rec.put(FILE_TIME, data.getMode());
        db.insert(TABLE_NAME, null, rec);
        db.close();
    }


    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    public List<OfflinePage> getAll() {
        List<OfflinePage> recordList = new ArrayList<>();
        String sql = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // Positions follow the CREATE order of id, filename, downloadlink, type, filesize,
        // location and time; reordering that statement would shift every field read here.
        if (cursor.moveToFirst()) {
            do {
                OfflinePage page = new OfflinePage();
                page.setId(cursor.getInt(0));
                page.setTitle(cursor.getString(1));
                page.setLink(cursor.getString(2));
                page.setLocation(cursor.getString(3));
                page.setDate(cursor.getString(4));
                page.setImage(cursor.getString(5));
                page.setMode(cursor.getString(6));
                recordList.add(page);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();
        return recordList;

    }


}
