/*
 * Seeds the offline pages database directly, then starts the main activity, opens the tab's menu
 * sheet and taps the offline item to show the saved-pages screen. Checks read the screen through
 * its RecyclerView, which rows measures and lays out on every call so its child views match the
 * current data. storedLinks reads the database again to confirm deletes. Row actions go through a
 * popup list with rowMenu and confirmations through the latest AlertDialog with dialogButton, and
 * each click idles the main looper so the screen's handlers finish before assertions run.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.OfflineRecord;
import fast.vappsstudio.browser.database.OfflineDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The offline pages screen, opened from the menu sheet of the current tab. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {
    /**
     * The database belongs to the application, so rows written through this context are the ones
     * the activity later loads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One second in the past, so the saved time is still today; it is stored as a decimal string
     * of milliseconds.
     */
    private final long saved = System.currentTimeMillis() - 1000;
    private MainActivity activity;

    /** Stores pages (title, address, archive path triples), starts the app and opens the screen. */
    private void start(String... page) {
        OfflineDbHelper db = new OfflineDbHelper(app);
        // Reads the arguments three at a time, so their count must be a multiple of three.
        for (int i = 0; i < page.length; i += 3) {
            // The fourth field is left null and the last holds the saved time as text.
            db.insertOffline(new OfflineRecord(page[i], page[i + 1], null, page[i + 2], String.valueOf(saved)));
        }
        db.close();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_menu_frag1).performClick();
        // One second of looper time lets the sheet finish opening before its item is clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The item is looked up inside the sheet's frame rather than the whole window, so only the
        // item in the sheet can match.
        click(activity.findViewById(R.id.frame_menu_webviewNormal).findViewById(R.id.con_offline));
    }

    private void startWithThree() {
        // The third page has an empty title, and the list is expected to show its address in its
        // place.
        start("Alpha", "https://alpha.example/", "/sdcard/Download/Alpha1.mht",
                "Beta", "https://beta.example/", "/sdcard/Download/Beta2.mht",
                "", "https://gamma.example/", "/sdcard/Download/Gamma3.mht");
    }

    private RecyclerView rows() {
        RecyclerView rv = activity.findViewById(R.id.rv_offlinepagessss);
        // A height of 1600 leaves room for all three rows to be laid out as children that can be
        // read by index.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    private String text(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    private List<String> shownTitles() {
        List<String> shown = new ArrayList<>();
        // Calls rows on every pass, so the list is laid out again each time; child order is
        // display order.
        for (int i = 0; i < rows().getChildCount(); i++) {
            shown.add(text(i, R.id.title_offline));
        }
        return shown;
    }

    private List<String> storedLinks() {
        OfflineDbHelper db = new OfflineDbHelper(app);
        List<String> stored = new ArrayList<>();
        for (OfflineRecord page : db.loadPages()) {
            stored.add(page.getLink());
        }
        db.close();
        return stored;
    }

    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks item `index` of the menu of row `row` (menu/bottom_offline order). */
    private void rowMenu(int row, int index) {
        click(rows().getChildAt(row).findViewById(R.id.re_delete_offline));
        // The row menu appears in a popup window whose content is a ListView, and the latest popup
        // belongs to the row just clicked.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private void dialogButton(int which) {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    private String lastLoaded() {
        return shadowOf((WebView) activity.findViewById(R.id.myWebView_frag1)).getLastLoadedUrl();
    }

    @Test
    public void listsSavedPagesWithAddressAndDateOrEmptyView() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.con_no_offlinepages).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_offlinepagessss).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.con_ser_offlinepages).getVisibility());

        startWithThree();
        assertEquals(View.GONE, activity.findViewById(R.id.con_no_offlinepages).getVisibility());
        // Rows keep their insertion order, and the empty title falls back to the address.
        assertEquals(List.of("Alpha", "Beta", "https://gamma.example/"), shownTitles());
        assertEquals("https://beta.example/", text(1, R.id.link_offline));
        // Only the first row shows a date header, "Today - " followed by the month, day and year
        // of the save; the second row was saved the same day and hides its header.
        assertEquals("Today - " + new SimpleDateFormat("MMM dd, yyyy").format(saved), text(0, R.id.tv_offline_date));
        assertEquals(View.GONE, rows().getChildAt(1).findViewById(R.id.relativ_offline_date).getVisibility());
    }

    @Test
    public void tappingAPageLoadsItsArchiveInTheCurrentTab() {
        startWithThree();
        click(rows().getChildAt(1).findViewById(R.id.card_offline));
        assertEquals("file:////sdcard/Download/Beta2.mht", lastLoaded());
        // Opening a page also hides the screens frame and the home layout, so the tab's WebView is
        // what shows.
        assertEquals(View.GONE, activity.findViewById(R.id.frame_screens).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
    }

    @Test
    public void searchFiltersAndEmptySearchRestoresTheList() {
        startWithThree();
        click(activity.findViewById(R.id.con_ser_offlinepages));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_search_offlinepages).getVisibility());
        EditText search = activity.findViewById(R.id.edittxt_offlinepages);
        // Matching ignores case and also searches addresses: BETA finds Beta, and gamma.EXAMPLE
        // finds the row whose title is empty.
        search.setText("BETA");
        assertEquals(List.of("Beta"), shownTitles());
        search.setText("gamma.EXAMPLE");
        assertEquals(List.of("https://gamma.example/"), shownTitles());
        search.setText("");
        assertEquals(List.of("Alpha", "Beta", "https://gamma.example/"), shownTitles());
        search.setText("alpha");
        // Leaving search with alpha still typed brings back the full list of three, not the
        // filtered one.
        click(activity.findViewById(R.id.img_back_serch_offlinepages));
        assertEquals(View.GONE, activity.findViewById(R.id.rel_search_offlinepages).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.con_toolbar_offlinepages).getVisibility());
        assertEquals(3, rows().getChildCount());
    }

    @Test
    public void foundRowsDeleteAndOpenTheirOwnPage() {
        startWithThree();
        click(activity.findViewById(R.id.con_ser_offlinepages));
        EditText search = activity.findViewById(R.id.edittxt_offlinepages);
        search.setText("alpha");
        // Row 0 of the filtered list is Alpha, and deleting it must remove Alpha, whatever comes
        // first in the full list.
        rowMenu(0, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("https://beta.example/", "https://gamma.example/"), storedLinks());

        search.setText("gamma");
        // After filtering by gamma, row 0 opens Gamma3, so the click uses the position in the
        // filtered list.
        click(rows().getChildAt(0).findViewById(R.id.card_offline));
        assertEquals("file:////sdcard/Download/Gamma3.mht", lastLoaded());
    }

    @Test
    public void rowMenuDeletesAfterConfirmingAndCopiesTheLink() {
        startWithThree();
        // Item 1 copies the link of row 2, the page with the empty title.
        rowMenu(2, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://gamma.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied link", ShadowToast.getTextOfLatestToast());

        rowMenu(1, 0);
        // Cancelling the confirmation leaves all three pages stored.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, storedLinks().size());
        rowMenu(1, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("https://alpha.example/", "https://gamma.example/"), storedLinks());
        assertEquals(List.of("Alpha", "https://gamma.example/"), shownTitles());
        // Two more confirmed deletes of row 0 remove the remaining pages one at a time, leaving no
        // rows.
        rowMenu(0, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        rowMenu(0, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storedLinks().isEmpty());
        assertEquals(0, rows().getChildCount());
    }

    @Test
    public void deleteAllEmptiesTheListAndClosesTheScreen() {
        startWithThree();
        click(activity.findViewById(R.id.con_delete_offline));
        // Delete all also asks first, and cancelling keeps every page.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, storedLinks().size());
        click(activity.findViewById(R.id.con_delete_offline));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storedLinks().isEmpty());
        // Confirming removes every page and also closes the screen, taking its fragment out of
        // frame_screens.
        assertEquals(View.GONE, activity.findViewById(R.id.frame_screens).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frame_screens));
    }
}
