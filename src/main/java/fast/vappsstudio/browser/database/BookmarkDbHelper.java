/*
 * Stores bookmarks as rows of title, link and image bytes in their own SQLite database, opening a
 * writable connection in each call and closing it before returning. insert lets SQLite assign the
 * id, and getAll turns every row into a PageRecord. deleteById and update change one row by id,
 * and clearAll removes them all. onUpgrade does nothing, so raising dbVersion leaves an existing
 * table as it is.
 */
package fast.vappsstudio.browser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.PageRecord;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDbHelper extends SQLiteOpenHelper {
    private static final int dbVersion = 2;
    private static final String dbName = "bookmarskdb";
    private static final String bookmarksTable = "bookmarks";

    private static final String bookmarksId = "id";
    private static final String bookmarksTitle = "bookmarks_title";
    private static final String bookmarksLink = "bookmarks_link";
    private static final String bookmarksImage = "bookmarks_data";


    public BookmarkDbHelper(Context context) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String consBookmarkTable = "CREATE TABLE " + bookmarksTable + "("
                + bookmarksId + " INTEGER PRIMARY KEY,"
                + bookmarksTitle + " TEXT,"
                + bookmarksLink + " TEXT,"
                + bookmarksImage + " BLOB"
                + ")";

        db.execSQL(consBookmarkTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The int id is joined into the WHERE clause; if no row has that id, nothing is deleted.
        db.delete(bookmarksTable, bookmarksId + "=" + id, null);
        db.close();
    }

    public void insert(PageRecord data) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues rec = new ContentValues();
        rec.put(bookmarksTitle, data.getTitle());
        rec.put(bookmarksLink, data.getUrl());
        rec.put(bookmarksImage, data.getImage());
        // No id is put, so the INTEGER PRIMARY KEY column gets a new rowid from SQLite.
        db.insert(bookmarksTable, null, rec);
        db.close();
    }



    /**
     * The row matched by the id argument gets all four columns rewritten, including id itself from
     * data.getId(). Example: update(record whose getId() is 7, 3) moves row 3 to id 7.
     */
    public void update(PageRecord data, int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues rec = new ContentValues();
        rec.put(bookmarksId, data.getId());
        rec.put(bookmarksTitle, data.getTitle());
        rec.put(bookmarksLink, data.getUrl());
        rec.put(bookmarksImage, data.getImage());
        db.update(bookmarksTable, rec, bookmarksId + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }



    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(bookmarksTable, null, null);
        db.close();
    }





    public List<PageRecord> getAll() {
        List<PageRecord> recordList = new ArrayList<>();
        String sql = "SELECT  * FROM " + bookmarksTable;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        // Columns are read by position, so 0 to 3 must stay in the CREATE order of id, title, link
        // and image. With no ORDER BY, rows come in whatever order SQLite returns them, and an
        // empty table gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                PageRecord page = new PageRecord();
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
