/*
 * Stores OfflinePageSummary records in a separate SQLite database and table, opening and closing a
 * writable connection in each call. Fields are stored under columns whose names don't describe
 * them. filename holds the date, downloadlink the title and type the location. downloadid holds
 * the link, location the image and time the mode. getAll reads the columns back by position in the
 * same mapping, so a saved summary returns with its fields intact. onUpgrade is empty, so a
 * version change keeps the existing table.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.OfflinePageSummary;

import java.util.ArrayList;
import java.util.List;

public class DownloadingDbHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "downloadingdb";
    private static final String TABLE_NAME = "downloadingtable";

    private static final String FILE_ID = "id";
    private static final String FILE_NAME = "filename";
    private static final String DOWNLOAD_LINK = "downloadlink";
    private static final String FILE_TYPE = "type";
    private static final String download_id = "downloadid";
    private static final String FILE_LOCATION = "location";
    private static final String FILE_TIME= "time";



    public DownloadingDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CONS_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + FILE_ID + " INTEGER PRIMARY KEY,"
                + FILE_NAME + " TEXT,"
                + DOWNLOAD_LINK + " TEXT,"
                + FILE_TYPE + " TEXT,"
                + download_id + " TEXT,"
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
        db.delete(TABLE_NAME, FILE_ID + "=" + id, null);
        db.close();
    }

    public void insert(OfflinePageSummary data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues rec = new ContentValues();
        // Example of the mapping: a summary with title T and link L is saved with T under
        // downloadlink and L under downloadid, and getAll restores them from positions 2 and 4.
        rec.put(FILE_NAME, data.getDate());
        rec.put(DOWNLOAD_LINK, data.getTitle());
        rec.put(FILE_TYPE, data.getLocation());
        rec.put(download_id, data.getLink());
        rec.put(FILE_LOCATION, data.getImage());
        rec.put(FILE_TIME, data.getMode());
        // The id is left out, so SQLite assigns one; getAll later reads it into setId from
        // position 0.
        db.insert(TABLE_NAME, null, rec);
        db.close();
    }


    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    public List<OfflinePageSummary> getAll() {
        List<OfflinePageSummary> recordList = new ArrayList<>();
        String sql = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // Positions 0 to 6 follow the CREATE order; an empty table yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                OfflinePageSummary page = new OfflinePageSummary();
                page.setId(cursor.getInt(0));
                page.setDate(cursor.getString(1));
                page.setTitle(cursor.getString(2));
                page.setLocation(cursor.getString(3));
                page.setLink(cursor.getString(4));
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
