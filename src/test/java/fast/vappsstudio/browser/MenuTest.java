/*
 * Drives the main activity under Robolectric: each test loads a fixed local page into the normal
 * tab, opens the menu sheet with tap, clicks one item and then checks the result. Results are read
 * back from the databases, shared preferences, clipboard, started intents, toasts, dialogs and the
 * WebView's shadow. Every click is followed by idling the main looper so that posted work runs
 * before the assertions. Items that open a list dialog are followed by pick, which clicks a row of
 * the latest AlertDialog. The print test installs PrintRecorder so that the print request is
 * captured rather than handed to a print service.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.bookmark.OfflineRecord;
import fast.vappsstudio.browser.bookmark.PageRecord;
import fast.vappsstudio.browser.database.BookmarkDbHelper;
import fast.vappsstudio.browser.database.FavoritesDbHelper;
import fast.vappsstudio.browser.database.OfflineDbHelper;

/** The menu sheet and the page actions behind its items, on the current normal tab. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The tests expect this exact string back as the bookmark title and address, the favourite's
     * address, the clipboard text and the shared text, so changing it changes all of those checks
     * together.
     */
    private static final String PAGE = "http://127.0.0.1/page.html";
    private MainActivity activity;
    private WebView webView;
    /**
     * The file named pref holds desktop mode, image blocking, text size and theme; the ad blocker
     * and sunglass switches are read from the default preferences instead.
     */
    private SharedPreferences pref;

    /**
     * Runs before every test, and the quit test calls it again to get a fresh activity after the
     * first one has finished.
     */
    @Before
    public void openPage() {
        // setup takes the activity through create, start and resume so its views exist, and the
        // idle runs anything it queued before a page is loaded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.loadInNormalTab(PAGE);
        // Lets work queued by the load run before the tab's WebView and preferences are read.
        ShadowLooper.idleMainLooper();
        // The WebView of the normal tab's first fragment; every page action is checked against
        // this one instance.
        webView = activity.findViewById(R.id.myWebView_frag1);
        pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /** Opens the sheet from the tab's menu button and taps an item. */
    private void tap(int id) {
        activity.findViewById(R.id.main_menu_frag1).performClick();
        ShadowLooper.idleMainLooper();
        // Fails at this point if the sheet did not open, so a failed item click cannot be mistaken
        // for an item that does nothing.
        assertTrue(menuShown());
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean menuShown() {
        // The sheet counts as open only while its frame is VISIBLE; INVISIBLE and GONE both read
        // as closed.
        return activity.findViewById(R.id.frame_menu_webviewNormal).getVisibility() == View.VISIBLE;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int light(int id) {
        // Returns the resource id the indicator's drawable was created from, for example
        // R.drawable.green_icon once a switch is on, so no bitmaps are compared.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void pick(int index) {
        // Clicks list row index of the newest AlertDialog with no row view, passing the same
        // number as position and id, then idles so the choice takes effect.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sheetOpensAndClosesAndQuitFinishes() {
        // Each of these three controls must close the sheet; tap reopens the sheet each time and
        // asserts that it opened.
        for (int id : new int[]{R.id.con_arrowdown, R.id.rel_dismiss, R.id.con_main_menu_main}) {
            tap(id);
            assertFalse(menuShown());
        }
        tap(R.id.con_power);
        assertTrue(activity.isFinishing());
        // Quitting has already finished the first activity, so the second quit control needs a
        // fresh one; otherwise isFinishing would already be true and prove nothing.
        openPage();
        tap(R.id.imageView4);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addBookmarkStoresPageTitleAddressAndIcon() {
        // Gives the page an icon so that the bookmark has an image to store, which getImage is
        // then expected to return.
        shadowOf(webView).setFavicon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        tap(R.id.con_addbookmark);
        // A new helper reads the same database the activity wrote to; exactly one row shows the
        // page was stored once.
        List<PageRecord> rows = new BookmarkDbHelper(activity).getAll();
        assertEquals(1, rows.size());
        assertEquals(PAGE, rows.get(0).getTitle());
        assertEquals(PAGE, rows.get(0).getUrl());
        assertNotNull(rows.get(0).getImage());
        assertEquals(activity.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
        assertFalse(menuShown());
    }

    @Test
    public void addToHomePageJoinsFavouritesGrid() {
        tap(R.id.con_add_homepage);
        List<CachedEntry> rows = new FavoritesDbHelper(activity).getAll();
        assertEquals(1, rows.size());
        assertEquals(PAGE, rows.get(0).getUrl());
        // The stored site and the "+" tile.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_favorites)).getAdapter().getItemCount());
    }

    /** The print service a device has: takes the job, which then waits in the queue. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        static PrintAttributes attributes;
        /**
         * The PrintManager being shadowed, passed into the PrintJob so that the job refers to the
         * manager that created it.
         */
        @RealObject PrintManager real;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            // Static, so the test can read what the last print call received; it is not reset
            // between tests.
            attributes = attrs;
            // The job is built reflectively from an empty PrintJobInfo, so no document is laid out
            // and nothing is sent anywhere.
            return ReflectionHelpers.callConstructor(PrintJob.class,
                    ClassParameter.from(PrintJobInfo.class, ReflectionHelpers.callConstructor(PrintJobInfo.class)),
                    ClassParameter.from(PrintManager.class, real));
        }

        @Implementation
        protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
            // Gives no information for any job id.
            return null;
        }
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void copyLinkShareAndPrint() {
        tap(R.id.con_cpy_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAGE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap(R.id.con_share);
        // Share goes through a chooser, and the real send intent is the chooser's EXTRA_INTENT,
        // which carries the page address as EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(PAGE, send.getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.con_print_page);
        // The media size is read from what PrintRecorder captured; A5 is what the print item is
        // expected to ask for.
        assertEquals(PrintAttributes.MediaSize.ISO_A5, PrintRecorder.attributes.getMediaSize());
        assertFalse(menuShown());
    }

    @Test
    public void findInPageOpensFindBar() {
        assertFalse(shown(R.id.rel_find_frag1));
        tap(R.id.con_find_in_page);
        assertTrue(shown(R.id.rel_find_frag1));
        // A newly opened find bar shows its count as 0/0 before anything has been searched.
        assertEquals("0/0", ((TextView) activity.findViewById(R.id.tv_count_find_frag1)).getText().toString());
    }

    @Test
    public void savePageListsWebArchiveAsOfflinePage() {
        tap(R.id.con_save_page);
        List<OfflineRecord> rows = new OfflineDbHelper(activity).loadPages();
        assertEquals(1, rows.size());
        assertEquals(PAGE, rows.get(0).getLink());
        // The location doubles as the failure message; the pattern needs an .mht file directly
        // inside a Download directory, for example .../Download/page.mht, with no slash in the
        // file name.
        assertTrue(rows.get(0).getLocation(), rows.get(0).getLocation().matches(".*/Download/[^/]*\\.mht"));
    }

    @Test
    public void translateLoadsChosenLanguage() {
        tap(R.id.con_translate_menu_two);
        pick(26);
        // The expected address is built by TranslateUrlProvider from the same index and page, so
        // this check follows that class if it changes how it forms the address.
        assertEquals(new TranslateUrlProvider().buildTranslateUrl(26, PAGE), shadowOf(webView).getLastLoadedUrl());
        // The whole address, query and fragment too, goes to the service as one value.
        String page = PAGE + "?a=1&b=2#top";
        // Makes this the tab's current address, so the second translation is expected to use it
        // rather than PAGE.
        shadowOf(webView).pushEntryToHistory(page);
        tap(R.id.con_translate_menu_two);
        pick(26);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // getQueryParameter decodes the value, so getting the whole page back shows that & and #
        // were encoded; unencoded, u would stop at "?a=1" and the fragment would be lost.
        assertEquals(page, loaded.getQueryParameter("u"));
        // List item 26 is expected to pick the target language fr.
        assertEquals("fr", loaded.getQueryParameter("tl"));
    }

    @Test
    public void switchesFlipTheirKeysAndTheTabApplies() {
        String next = "http://127.0.0.1/next.html";
        // A second address makes the reload after the switch distinguishable from loading PAGE
        // again.
        shadowOf(webView).pushEntryToHistory(next);
        tap(R.id.con_desktop_mode);
        // Advances 100 ms of looper time instead of running only due tasks, so work posted with a
        // delay up to that long also runs.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(pref.getBoolean("DESKTOP_MODE", false));
        assertTrue(webView.getSettings().getUserAgentString().contains("X11"));
        assertEquals(next, shadowOf(webView).getLastLoadedUrl());
        assertEquals(R.drawable.green_icon, light(R.id.light_desktopmode));
        assertFalse(menuShown());
        tap(R.id.con_desktop_mode);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The default of true makes this fail if the key were removed rather than written as
        // false.
        assertFalse(pref.getBoolean("DESKTOP_MODE", true));
        assertTrue(webView.getSettings().getUserAgentString().contains("Mobile"));

        tap(R.id.con_no_image);
        assertTrue(pref.getBoolean("no_image_status", false));
        assertFalse(webView.getSettings().getLoadsImagesAutomatically());

        // The ad blocker and sunglass switches are written to the default preferences, not to
        // pref.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(activity);
        tap(R.id.con_inco);
        assertTrue(defaults.getBoolean("ad_blocker_status", false));
        assertEquals(R.drawable.green_icon, light(R.id.light_ad_blocker));
        assertEquals("Ad blocker enabled", ShadowToast.getTextOfLatestToast());

        tap(R.id.con_sunglass_mode);
        assertTrue(defaults.getBoolean("sunglass_mode", false));
        assertTrue(shown(R.id.sunglassmode_frame));
        // A second tap turns sunglass mode off and hides the overlay frame again.
        tap(R.id.con_sunglass_mode);
        assertFalse(shown(R.id.sunglassmode_frame));
    }

    @Test
    public void textSizeButtonsZoomAndPersist() {
        tap(R.id.con_reduce_font);
        // A second press on reduce, with the sheet still open; two presses take the zoom from 100
        // to 90, a step of 5.
        activity.findViewById(R.id.con_reduce_font).performClick();
        assertEquals(90, webView.getSettings().getTextZoom());
        // The size is kept as a string, not an int.
        assertEquals("90", pref.getString("key_text_size", null));
        tap(R.id.con_increase_font);
        // One press on increase undoes one step of 5.
        assertEquals(95, webView.getSettings().getTextZoom());
        tap(R.id.con_normal_font);
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals("100", pref.getString("key_text_size", null));
    }

    @Test
    public void textSizeStopsAtItsBounds() {
        // 75 and 180 are the bounds: a press past either one leaves the stored value unchanged.
        pref.edit().putString("key_text_size", "75").apply();
        tap(R.id.con_reduce_font);
        assertEquals("75", pref.getString("key_text_size", null));
        pref.edit().putString("key_text_size", "180").apply();
        tap(R.id.con_increase_font);
        assertEquals("180", pref.getString("key_text_size", null));
        // Neither refused press changes the WebView: its zoom is still 100.
        assertEquals(100, webView.getSettings().getTextZoom());
    }

    @Test
    public void themeIsStoredAndTheScreensTakeIt() {
        tap(R.id.con_themes);
        pick(2);
        assertEquals(2, pref.getInt("theme_position", 0));
        int color = activity.getResources().getColor(R.color.th2_color);
        int bar = activity.getResources().getColor(R.color.th2_xcolor);
        // The home background takes th2_color and the tab's app bar takes th2_xcolor, both as
        // plain ColorDrawable colours.
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.home_layout).getBackground()).getColor());
        assertEquals(bar, ((ColorDrawable) activity.findViewById(R.id.appBarLayout_normal_frag1).getBackground()).getColor());
        // The chosen position is also written as text into a view, here "2".
        assertEquals("2", ((TextView) activity.findViewById(R.id.theme_positon)).getText().toString());
    }

    @Test
    public void fullScreenHidesBarsUntilBack() {
        tap(R.id.con_fullScreen);
        // Full screen sets the fullscreen flag on the decor view and hides both the app bar and
        // the card.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertFalse(shown(R.id.appBarLayout_normal_frag1));
        assertFalse(shown(R.id.cardView_frag1));
        // Back leaves full screen instead of leaving the page: the flag clears and both bars show
        // again.
        activity.onBackPressed();
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue(shown(R.id.appBarLayout_normal_frag1));
        assertTrue(shown(R.id.cardView_frag1));
    }
}
