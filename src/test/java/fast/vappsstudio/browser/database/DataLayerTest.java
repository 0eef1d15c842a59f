/*
 * Runs each database helper on Robolectric's application context, so the tests expect every
 * database to start empty and insert ids to be the first rows. Every record is turned into one
 * pipe-joined string by j and rows, so a whole table is checked with a single assertEquals, in the
 * order the helper returns it. The disk helper reads the raw table apart from the helper's own
 * read methods and closes the helper when done. Tab helpers are checked through the shared Tabs
 * interface, so both run one body.
 */
package fast.vappsstudio.browser.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.bookmark.DownloadItem;
import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.bookmark.OfflineRecord;
import fast.vappsstudio.browser.bookmark.PageRecord;
import fast.vappsstudio.browser.bookmark.TabRecord;
import fast.vappsstudio.browser.bookmark.ThumbnailEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each helper against real SQLite: three rows inserted and read back with every field in its slot,
 * the first row as stored on disk (column names and order, which existing installs keep because
 * onUpgrade does nothing), update of the row matched by id, delete by id, clear.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Every helper is built on this context, so all tests share one application for the run of a
     * test.
     */
    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Keeps the list order, so each assertion also checks the order in which getAll or loadTabs
     * return rows.
     */
    private static <T> List<String> rows(List<T> list, Function<T, String> f) {
        List<String> out = new ArrayList<>();
        for (T t : list) out.add(f.apply(t));
        return out;
    }

    private static String j(Object... v) {
        StringBuilder sb = new StringBuilder();
        // Byte arrays go through Arrays.toString so they compare by content; other values use
        // their toString, and null prints as "null".
        for (Object o : v) sb.append(sb.length() == 0 ? "" : "|").append(o instanceof byte[] ? Arrays.toString((byte[]) o) : o);
        return sb.toString();
    }

    /** Column names in table order, then the first row's stored values after id. */
    private static String disk(SQLiteOpenHelper h, String table) {
        // SELECT * returns columns in table order, which is what the column-name part of the
        // result compares.
        try (Cursor c = h.getReadableDatabase().rawQuery("SELECT * FROM " + table, null)) {
            // Only the row the cursor lands on is read; the tests call this after inserting, so a
            // row is always there.
            c.moveToFirst();
            List<Object> v = new ArrayList<>();
            v.add(String.join(",", c.getColumnNames()));
            // Starts at 1 to skip the id value, while the id column name still appears in the
            // header.
            for (int i = 1; i < c.getColumnCount(); i++)
                v.add(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i) : c.getString(i));
            return j(v.toArray());
        } finally {
            // Runs in finally so the helper is closed even when a read throws.
            h.close();
        }
    }

    /**
     * The first byte is n and the second always 7, so each row's image differs and n = 1 prints
     * "[1, 7]".
     */
    private static byte[] b(int n) {
        return new byte[]{(byte) n, 7};
    }

    @Test
    public void bookmarks() {
        BookmarkDbHelper db = new BookmarkDbHelper(ctx());
        for (int n = 1; n <= 3; n++) db.insert(new PageRecord("T" + n, "http://" + n, b(n)));
        assertEquals("id,bookmarks_title,bookmarks_link,bookmarks_data|T1|http://1|[1, 7]", disk(db, "bookmarks"));
        Function<PageRecord, String> f = r -> j(r.getTitle(), r.getUrl(), r.getImage());
        List<PageRecord> all = db.getAll();
        assertEquals(List.of("T1|http://1|[1, 7]", "T2|http://2|[2, 7]", "T3|http://3|[3, 7]"), rows(all, f));
        // The id is read back rather than assumed to be 2, since the test never sets ids.
        int id2 = all.get(1).getId();
        db.update(new PageRecord(id2, "T9", "http://9", b(9)), id2);
        assertEquals(List.of("T1|http://1|[1, 7]", "T9|http://9|[9, 7]", "T3|http://3|[3, 7]"), rows(db.getAll(), f));
        // The id from the first read still matches row 1, because the update before it touched
        // only row 2.
        db.deleteById(all.get(0).getId());
        assertEquals(List.of("T9|http://9|[9, 7]", "T3|http://3|[3, 7]"), rows(db.getAll(), f));
        db.clearAll();
        assertEquals(0, db.getAll().size());
    }

    @Test
    public void favouritesInsertReadDelete() {
        FavoritesDbHelper db = new FavoritesDbHelper(ctx());
        for (int n = 1; n <= 3; n++) db.insert(new CachedEntry("T" + n, "http://" + n, b(n)));
        assertEquals("id,title_favorites,link_favorites,img_favorites|T1|http://1|[1, 7]", disk(db, "favoritestable"));
        Function<CachedEntry, String> f = r -> j(r.getTitle(), r.getUrl(), r.getImage());
        List<CachedEntry> all = db.getAll();
        assertEquals(List.of("T1|http://1|[1, 7]", "T2|http://2|[2, 7]", "T3|http://3|[3, 7]"), rows(all, f));
        db.deleteById(all.get(1).getId());
        assertEquals(List.of("T1|http://1|[1, 7]", "T3|http://3|[3, 7]"), rows(db.getAll(), f));
    }

    private static DownloadItem visit(int n) {
        DownloadItem d = new DownloadItem();
        d.setTitle("170000000000" + n); // visit time, epoch ms
        d.setUrl("Page " + n);         // displayed title
        d.setLocation("http://" + n);  // link
        d.setImage(b(n));
        return d;
    }

    @Test
    public void historyInsertReadDeleteClear() {
        HistoryDbHelper db = new HistoryDbHelper(ctx());
        for (int n = 1; n <= 3; n++) db.insert(visit(n));
        // The stored row shows the displayed title in hstry_title, the link in hstry_link and the
        // visit time in hstry_date, so each setter of visit lands in a differently named column.
        assertEquals("id,hstry_title,hstry_link,hstry_date,img_data|Page 1|http://1|1700000000001|[1, 7]", disk(db, "history"));
        Function<DownloadItem, String> f = r -> j(r.getTitle(), r.getUrl(), r.getLocation(), r.getImage());
        List<DownloadItem> all = db.getAll();
        // Reading back gives the time through getTitle again, so insert and getAll map the fields
        // the same way in both directions.
        assertEquals(List.of("1700000000001|Page 1|http://1|[1, 7]", "1700000000002|Page 2|http://2|[2, 7]",
                "1700000000003|Page 3|http://3|[3, 7]"), rows(all, f));
        db.deleteById(all.get(0).getId());
        // Only the displayed titles are compared, enough to show which row the delete removed.
        assertEquals(List.of("Page 2", "Page 3"), rows(db.getAll(), DownloadItem::getUrl));
        db.clearAll();
        assertEquals(0, db.getAll().size());
    }

    @Test
    public void typedSearchesInsertReadClear() {
        EnterUrlDbHelper db = new EnterUrlDbHelper(ctx());
        db.insert(new ThumbnailEntry("http://u", "cats", b(1)));
        db.insert(new ThumbnailEntry("dogs"));
        // Only the title is stored: the first entry's url and image have no column, and the
        // one-argument entry needs none.
        assertEquals("id,title_searched|cats", disk(db, "enterurltable"));
        assertEquals(List.of("cats", "dogs"), rows(db.getAll(), ThumbnailEntry::getTitle));
        db.clearAll();
        assertEquals(0, db.getAll().size());
    }

    /** Normal and incognito tabs share one shape: same methods, own database. */
    private interface Tabs {
        void insertTab(TabRecord t);
        List<TabRecord> loadTabs();
        boolean updateTab(int id, String title, String link, String mode, byte[] image);
        void deleteById(int id);
        void clearTabs();
    }

    /**
     * The intersection bound lets the same object go to disk as a SQLiteOpenHelper and be driven
     * through Tabs.
     */
    private static <H extends SQLiteOpenHelper & Tabs> void checkTabs(H db, String table, String columns) {
        for (int n = 1; n <= 3; n++) db.insertTab(new TabRecord("T" + n, "http://" + n, "m" + n, b(n)));
        assertEquals(columns + "|T1|http://1|m1|[1, 7]", disk(db, table));
        Function<TabRecord, String> f = r -> j(r.getTitle(), r.getLink(), r.getMode(), r.getImage());
        List<TabRecord> all = db.loadTabs();
        assertEquals(List.of("T1|http://1|m1|[1, 7]", "T2|http://2|m2|[2, 7]", "T3|http://3|m3|[3, 7]"), rows(all, f));
        // The boolean result is ignored; the update is checked by reloading.
        db.updateTab(all.get(1).getId(), "T9", "http://9", "m9", b(9));
        assertEquals(List.of("T1|http://1|m1|[1, 7]", "T9|http://9|m9|[9, 7]", "T3|http://3|m3|[3, 7]"), rows(db.loadTabs(), f));
        db.deleteById(all.get(0).getId());
        assertEquals(List.of("T9|http://9|m9|[9, 7]", "T3|http://3|m3|[3, 7]"), rows(db.loadTabs(), f));
        db.clearTabs();
        assertEquals(0, db.loadTabs().size());
    }

    @Test
    public void normalTabs() {
        class H extends TabsDbHelper implements Tabs {
            H() { super(ctx()); }
            /**
             * Adapts the helper's clear to the interface's clearTabs; all other Tabs methods come
             * straight from the helper.
             */
            public void clearTabs() { clear(); }
        }
        // Normal and incognito tables differ only in the suffixes of their title, link and image
        // columns.
        checkTabs(new H(), "tabstable", "id,title_table,link_table,mode,img_table");
    }

    @Test
    public void incognitoTabs() {
        class H extends IncognitoDbHelper implements Tabs {
            H() { super(ctx()); }
            public void clearTabs() { clear(); }
        }
        checkTabs(new H(), "incognitotable", "id,title_incognito,link_incognito,mode,img_incognito");
    }

    @Test
    public void downloadingInsertReadDeleteClear() {
        DownloadingDbHelper db = new DownloadingDbHelper(ctx());
        for (int n = 1; n <= 3; n++) {
            OfflinePageSummary s = new OfflinePageSummary();
            // The stored row puts getDate in filename, getTitle in downloadlink, getLocation in
            // type, getLink in downloadid, getImage in location and getMode in time.
            s.setDate("f" + n + ".jpg"); s.setTitle("host/" + n); s.setLocation("jpg" + n);
            s.setLink("4" + n); s.setImage("Download" + n); s.setMode("16" + n);
            db.insert(s);
        }
        assertEquals("id,filename,downloadlink,type,downloadid,location,time|f1.jpg|host/1|jpg1|41|Download1|161",
                disk(db, "downloadingtable"));
        Function<OfflinePageSummary, String> f =
                r -> j(r.getDate(), r.getTitle(), r.getLocation(), r.getLink(), r.getImage(), r.getMode());
        List<OfflinePageSummary> all = db.getAll();
        assertEquals(List.of("f1.jpg|host/1|jpg1|41|Download1|161", "f2.jpg|host/2|jpg2|42|Download2|162",
                "f3.jpg|host/3|jpg3|43|Download3|163"), rows(all, f));
        db.deleteById(all.get(0).getId());
        // The remaining rows are identified by their downloadid values, 42 and 43.
        assertEquals(List.of("42", "43"), rows(db.getAll(), OfflinePageSummary::getLink));
        db.clearAll();
        assertEquals(0, db.getAll().size());
    }

    @Test
    public void downloadedInsertReadDeleteClear() {
        DownloadedDbHelper db = new DownloadedDbHelper(ctx());
        for (int n = 1; n <= 3; n++) {
            OfflinePage p = new OfflinePage();
            // Here the setters map to filename, downloadlink, type, filesize, location and time in
            // that order, with setDate holding the file size.
            p.setTitle("f" + n + ".jpg"); p.setLink("data:" + n); p.setLocation("image" + n);
            p.setDate("100" + n); p.setImage("Download" + n); p.setMode("16" + n);
            db.insert(p);
        }
        assertEquals("id,filename,downloadlink,type,filesize,location,time|f1.jpg|data:1|image1|1001|Download1|161",
                disk(db, "downloadedtable"));
        Function<OfflinePage, String> f =
                r -> j(r.getTitle(), r.getLink(), r.getLocation(), r.getDate(), r.getImage(), r.getMode());
        List<OfflinePage> all = db.getAll();
        assertEquals(List.of("f1.jpg|data:1|image1|1001|Download1|161", "f2.jpg|data:2|image2|1002|Download2|162",
                "f3.jpg|data:3|image3|1003|Download3|163"), rows(all, f));
        db.deleteById(all.get(0).getId());
        assertEquals(List.of("f2.jpg", "f3.jpg"), rows(db.getAll(), OfflinePage::getTitle));
        db.clearAll();
        assertEquals(0, db.getAll().size());
    }

    @Test
    public void offlinePagesInsertReadDeleteClear() {
        OfflineDbHelper db = new OfflineDbHelper(ctx());
        // The constructor takes the image third, but the table stores location and date before the
        // image column.
        for (int n = 1; n <= 3; n++) db.insertOffline(new OfflineRecord("T" + n, "http://" + n, b(n), "/sd/" + n, "d" + n));
        assertEquals("id,title_offline,link_offline,location_offline,date_offline,img_offline|T1|http://1|/sd/1|d1|[1, 7]",
                disk(db, "offlinetable"));
        Function<OfflineRecord, String> f = r -> j(r.getTitle(), r.getLink(), r.getLocation(), r.getDate(), r.getImage());
        List<OfflineRecord> all = db.loadPages();
        assertEquals(List.of("T1|http://1|/sd/1|d1|[1, 7]", "T2|http://2|/sd/2|d2|[2, 7]", "T3|http://3|/sd/3|d3|[3, 7]"),
                rows(all, f));
        db.deleteById(all.get(0).getId());
        assertEquals(List.of("T2", "T3"), rows(db.loadPages(), OfflineRecord::getTitle));
        // Offline pages are emptied with clear, not clearAll as in the other helpers.
        db.clear();
        assertEquals(0, db.loadPages().size());
    }
}
