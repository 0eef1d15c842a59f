/*
 * Robolectric tests for the history screen in MainActivity. Each test stores visits at fixed
 * offsets from now, starts the activity and opens the screen through the menu sheet. It then
 * compares the rows shown on screen with the rows in the table. start writes and navigates, and
 * rows() forces a layout so the RecyclerView has child views. shownAddresses reads the screen,
 * newest first, and storedAddresses reads the table in insertion order, oldest first. Every click
 * drains the main looper, so work the screen posts has run before an assertion reads state.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.DownloadItem;
import fast.vappsstudio.browser.bookmark.ThumbnailEntry;
import fast.vappsstudio.browser.database.EnterUrlDbHelper;
import fast.vappsstudio.browser.database.HistoryDbHelper;

import java.io.File;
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

/** The history screen, opened from the menu sheet of the current tab. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static final long HOUR = 3600_000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance, so all four visit times and the screen's day labels are
     * measured from the same moment.
     */
    private final long now = System.currentTimeMillis();
    /** Visit times of the stored rows, oldest first: 5 days, 30 hours, 2 s and 1 s ago. */
    private final long[] times = {now - 120 * HOUR, now - 30 * HOUR, now - 2000, now - 1000};
    private MainActivity activity;

    /** Stores the visits (page title, address pairs, at `times`), starts the app, opens the screen. */
    private void start(String... titleAndUrl) {
        HistoryDbHelper db = new HistoryDbHelper(app);
        for (int i = 0; i < titleAndUrl.length; i += 2) {
            DownloadItem visit = new DownloadItem();
            // Each pair stores its visit time in the title field, the page title in the url field
            // and the address in the location field. Pair n takes times[n], so a fifth pair would
            // overrun times; for example, startWithFour's third pair, "Gamma", gets times[2], two
            // seconds ago.
            visit.setTitle(String.valueOf(times[i / 2]));
            visit.setUrl(titleAndUrl[i]);
            visit.setLocation(titleAndUrl[i + 1]);
            db.insert(visit);
        }
        db.close();
        // setup() takes the activity through create, start, resume and visible, so the menu button
        // and tab views exist before they are clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_menu_frag1).performClick();
        // Advancing the main looper by one second lets the menu sheet's delayed work finish, so
        // con_history inside it can be found and clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(activity.findViewById(R.id.frame_menu_webviewNormal).findViewById(R.id.con_history));
    }

    private void startWithFour() {
        start("Alpha news", "https://alpha.example/", "Beta", "https://beta.example/news",
                "Gamma", "https://gamma.example/", "", "https://delta.example/");
    }

    private RecyclerView rows() {
        // Robolectric does no layout by itself, so the list is measured and laid out at 480 by
        // 1600 pixels on every call. That makes the adapter bind rows as child views that reflect
        // any change since the last call.
        RecyclerView rv = activity.findViewById(R.id.rv_histttory);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    private View row(int i) {
        return rows().getChildAt(i);
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    private List<String> shownAddresses() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            shown.add(text(i, R.id.link_hstry));
        }
        return shown;
    }

    private List<String> storedAddresses() {
        HistoryDbHelper db = new HistoryDbHelper(app);
        List<String> stored = new ArrayList<>();
        for (DownloadItem visit : db.getAll()) {
            stored.add(visit.getLocation());
        }
        db.close();
        return stored;
    }

    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String day(long time) {
        // Uses the default locale, so the expected header matches only if the screen formats its
        // dates the same way.
        return new SimpleDateFormat("MMM dd, yyyy").format(time);
    }

    @Test
    public void listsVisitsNewestFirstUnderDayHeadersOrEmptyView() {
        // With no visits stored, the empty view shows instead of the list. The second start below
        // builds a new activity over the same database, which then holds four visits.
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_no_hiss).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_histttory).getVisibility());

        startWithFour();
        assertEquals(View.GONE, activity.findViewById(R.id.rel_no_hiss).getVisibility());
        // Newest first: delta (1 s ago), gamma (2 s), beta (30 h), alpha (120 h).
        assertEquals(List.of("https://delta.example/", "https://gamma.example/",
                "https://beta.example/news", "https://alpha.example/"), shownAddresses());
        assertEquals("https://delta.example/", text(0, R.id.title_hstry)); // no page title: the address
        assertEquals("Gamma", text(1, R.id.title_hstry));
        assertEquals("Today - " + day(times[3]), text(0, R.id.tv_hstry_date));
        // A row from the same day as the row above hides its date header, and gamma shares today
        // with delta.
        assertEquals(View.GONE, row(1).findViewById(R.id.relativ_hstry_date).getVisibility());
        // Beta, 30 hours back, is expected under a "Yesterday - " label. Alpha, five days back,
        // shows the bare date with no prefix.
        assertEquals("Yesterday - " + day(times[1]), text(2, R.id.tv_hstry_date));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.relativ_hstry_date).getVisibility());
        assertEquals(day(times[0]), text(3, R.id.tv_hstry_date));
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.relativ_hstry_date).getVisibility());
    }

    @Test
    public void tappingAVisitLoadsItsAddressInTheCurrentTab() {
        startWithFour();
        click(row(2).findViewById(R.id.card_history));
        assertEquals(View.GONE, activity.findViewById(R.id.frame_screens).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
        assertEquals("https://beta.example/news",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.myWebView_frag1)).getLastLoadedUrl());
    }

    @Test
    public void searchMatchesTitleOrAddressAndEmptySearchRestoresTheOrder() {
        startWithFour();
        click(activity.findViewById(R.id.con_ser_historry));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_search_history).getVisibility());
        EditText search = activity.findViewById(R.id.edittxt_history);
        // Matching ignores case and checks both fields: "NEWS" finds beta through its address and
        // alpha through its title, still newest first.
        search.setText("NEWS");
        assertEquals(List.of("https://beta.example/news", "https://alpha.example/"), shownAddresses());
        assertEquals("Alpha news", text(1, R.id.title_hstry));
        search.setText("gamma");
        assertEquals(List.of("https://gamma.example/"), shownAddresses());
        search.setText("");
        List<String> all = List.of("https://delta.example/", "https://gamma.example/",
                "https://beta.example/news", "https://alpha.example/");
        assertEquals(all, shownAddresses());
        // Leaving the search while "delta" is still typed must bring back the full list, not the
        // filtered one.
        search.setText("delta");
        click(activity.findViewById(R.id.img_back_serch_history));
        assertEquals(View.GONE, activity.findViewById(R.id.rel_search_history).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_history).getVisibility());
        assertEquals(all, shownAddresses());
    }

    @Test
    public void deletingRowsRemovesThoseVisitsAndTheLastClearsTheTable() {
        startWithFour();
        // Row 1 is gamma, so the table keeps the other three in insertion order while the screen
        // keeps them newest first.
        click(row(1).findViewById(R.id.re_delete_history));
        assertEquals(List.of("https://alpha.example/", "https://beta.example/news", "https://delta.example/"),
                storedAddresses());
        assertEquals(List.of("https://delta.example/", "https://beta.example/news", "https://alpha.example/"),
                shownAddresses());
        // The list is laid out anew after each deletion, so row 0 is first delta and then beta,
        // which leaves only alpha stored.
        click(row(0).findViewById(R.id.re_delete_history));
        click(row(0).findViewById(R.id.re_delete_history));
        assertEquals(List.of("https://alpha.example/"), storedAddresses());
        click(row(0).findViewById(R.id.re_delete_history));
        assertTrue(storedAddresses().isEmpty());
        assertEquals(0, rows().getChildCount());
    }

    @Test
    public void aFoundVisitDeletesItsOwnRow() {
        startWithFour();
        click(activity.findViewById(R.id.con_ser_historry));
        ((EditText) activity.findViewById(R.id.edittxt_history)).setText("beta");
        // Row 0 of the filtered list is beta, and beta is what leaves the table, not delta, which
        // is row 0 of the unfiltered list.
        click(row(0).findViewById(R.id.re_delete_history));
        assertEquals(List.of("https://alpha.example/", "https://gamma.example/", "https://delta.example/"),
                storedAddresses());
        assertEquals(0, rows().getChildCount());
        ((EditText) activity.findViewById(R.id.edittxt_history)).setText("");
        assertEquals(List.of("https://delta.example/", "https://gamma.example/", "https://alpha.example/"),
                shownAddresses());
    }

    @Test
    public void clearDataClearsWhatIsTicked() throws Exception {
        startWithFour();
        // A typed entry, a cache file and a cookie are seeded so each dialog choice has something
        // to remove, and the unticked choice can be seen to survive.
        EnterUrlDbHelper typed = new EnterUrlDbHelper(app);
        typed.insert(new ThumbnailEntry("typed search"));
        File cached = new File(app.getCacheDir(), "page.bin");
        assertTrue(cached.createNewFile());
        CookieManager.getInstance().setCookie("https://alpha.example/", "k=v");

        click(activity.findViewById(R.id.con_delete_history));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.c_b_history)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.c_b_cache)).setChecked(true);
        // With history and cache ticked, the visit table and the typed-entry table both empty and
        // the cache file goes. The cookie, left unticked, stays.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(storedAddresses().isEmpty());
        assertTrue(typed.getAll().isEmpty());
        assertFalse(cached.exists());
        assertEquals("k=v", CookieManager.getInstance().getCookie("https://alpha.example/"));

        click(activity.findViewById(R.id.con_delete_history));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.c_b_cookie)).setChecked(true);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(CookieManager.getInstance().getCookie("https://alpha.example/"));
        typed.close();
    }
}
