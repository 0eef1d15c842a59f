/*
 * Drives the bookmarks screen through Robolectric. Each test writes bookmark rows straight into
 * the database with BookmarkDbHelper, builds MainActivity, then taps the bookmarks entry of the
 * current tab's menu sheet. The helpers share the activity field that start sets. rows() forces a
 * fixed layout so the RecyclerView has child views to read. rowMenu and dialogButton reach the row
 * popup and the confirm or edit dialogs through Robolectric's latest-popup and latest-dialog
 * shadows. stored() opens a fresh helper to check what a UI action actually persisted.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.PageRecord;
import fast.vappsstudio.browser.database.BookmarkDbHelper;
import fast.vappsstudio.browser.database.FavoritesDbHelper;

import java.io.ByteArrayOutputStream;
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

/** The bookmarks screen, opened from the menu sheet of the current tab. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Application context shared by every database helper and preferences call in the test, so
     * they see the same storage the activity uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /** Stores the bookmarks (title, address pairs), starts the app and opens the screen. */
    private void start(String... titleAndUrl) {
        BookmarkDbHelper db = new BookmarkDbHelper(app);
        // Arguments are read in pairs (title, address), so an odd count throws
        // ArrayIndexOutOfBoundsException on the address lookup.
        for (int i = 0; i < titleAndUrl.length; i += 2) {
            // A null icon stores a row without a favicon, which the list shows with the default
            // web drawable.
            db.insert(new PageRecord(titleAndUrl[i], titleAndUrl[i + 1], null));
        }
        db.close();
        // Rows are written before the activity is built. setup() runs the full create/start/resume
        // sequence so the views exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openBookmarks(R.id.main_menu_frag1);
    }

    /**
     * menuButton differs by mode: main_menu_frag1 in a normal tab and main_menu_frag1_inco in an
     * incognito one.
     */
    private void openBookmarks(int menuButton) {
        activity.findViewById(menuButton).performClick();
        // Idling for a second lets delayed work posted while the sheet opens run before the
        // bookmarks entry is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The lookup is scoped to the normal menu sheet frame, even when opened from the incognito
        // button.
        activity.findViewById(R.id.frame_menu_webviewNormal).findViewById(R.id.con_bookmarks).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Measures and lays out the list at a fixed 480x800 so the RecyclerView creates views for its
     * rows. With the short, unscrolled lists used here, child index equals adapter position.
     */
    private RecyclerView rows() {
        RecyclerView rv = activity.findViewById(R.id.rv_bookmarks);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private String text(int row, int id) {
        // Calls rows() again on every read, so the text reflects the adapter's latest data after a
        // filter or edit.
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        // Runs the work posted by the click before the test inspects the result.
        ShadowLooper.idleMainLooper();
    }

    /** Picks item `index` of the menu of bookmark row `row` (menu/bottom_navigation order). */
    private void rowMenu(int row, int index) {
        click(rows().getChildAt(row).findViewById(R.id.con_cli_bookmark));
        // The popup's content is a ListView of the menu items; the latest popup is taken, so only
        // the menu just opened is used.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The item view is null, and both position and id are the index.
        items.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /**
     * which is one of the DialogInterface.BUTTON_* constants, applied to whichever AlertDialog was
     * shown last.
     */
    private void dialogButton(int which) {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    /** The WebView of the shown tab container in web_layout or inco_layout. */
    private WebView shownPage(int layout, int webViewId) {
        ViewGroup containers = activity.findViewById(layout);
        for (int i = 0; i < containers.getChildCount(); i++) {
            // Only one tab container is visible at a time; the first visible one is the shown tab.
            // Null is returned when none is visible.
            if (containers.getChildAt(i).getVisibility() == View.VISIBLE) {
                return containers.getChildAt(i).findViewById(webViewId);
            }
        }
        return null;
    }

    private List<PageRecord> stored() {
        BookmarkDbHelper db = new BookmarkDbHelper(app);
        // Tests index this list by insertion order, e.g. get(1) is the second bookmark stored.
        List<PageRecord> all = db.getAll();
        db.close();
        return all;
    }

    @Test
    public void listsBookmarksWithIconInStoredThemeOrEmptyView() {
        // With no rows, the empty view is shown and the list hidden.
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.con_no_bookmakrs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_bookmarks).getVisibility());

        // commit() writes synchronously so the theme is in place before the second activity is
        // built. Theme 1 yields the th1 colours asserted below.
        app.getSharedPreferences("pref", 0).edit().putInt("theme_position", 1).commit();
        // A 7x5 bitmap makes its width, 7, a marker that survives the PNG round trip through the
        // database.
        Bitmap icon = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        BookmarkDbHelper db = new BookmarkDbHelper(app);
        db.insert(new PageRecord("Alpha", "https://alpha.example/", png.toByteArray()));
        db.close();
        // Alpha, stored above with an icon, plus Beta gives two rows in that order.
        start("Beta", "https://beta.example/");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_screens).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.con_no_bookmakrs).getVisibility());
        RecyclerView rv = rows();
        assertEquals(2, rv.getChildCount());
        assertEquals("Alpha", text(0, R.id.bookmark_tv_title));
        assertEquals("https://alpha.example/", text(0, R.id.bookmark_tv_link));
        assertEquals("https://beta.example/", text(1, R.id.bookmark_tv_link));
        // Alpha's row shows its decoded PNG, while Beta, stored without an icon, falls back to
        // R.drawable.web.
        BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) rv.getChildAt(0)
                .findViewById(R.id.cv_bookmark_favIMG)).getDrawable();
        assertEquals(7, shown.getBitmap().getWidth());
        assertEquals(R.drawable.web, shadowOf(((android.widget.ImageView) rv.getChildAt(1)
                .findViewById(R.id.cv_bookmark_favIMG)).getDrawable()).getCreatedFromResId());
        int th1 = activity.getResources().getColor(R.color.th1_color);
        assertEquals(th1, ((ColorDrawable) activity.findViewById(R.id.rootview_frag_bookmarks).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.th1_icon_color),
                ((TextView) rv.getChildAt(0).findViewById(R.id.bookmark_tv_title)).getCurrentTextColor());
    }

    @Test
    public void tapLoadsInTheCurrentTabOfEitherModeAndOpenItemsPickTheMode() {
        start("Alpha", "https://alpha.example/", "Beta", "https://beta.example/");
        // Tapping a row card loads the address in the current tab and closes both the screen and
        // home.
        click(rows().getChildAt(1).findViewById(R.id.constranit_card_bookmarks));
        assertEquals(View.GONE, activity.findViewById(R.id.frame_screens).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
        assertEquals("https://beta.example/", shadowOf(shownPage(R.id.web_layout, R.id.myWebView_frag1)).getLastLoadedUrl());

        // "Open in incognito" from normal mode: a new incognito tab on the address.
        openBookmarks(R.id.main_menu_frag1);
        // Item 1 of the row menu opens the bookmark in a new incognito tab and switches the
        // activity to incognito mode.
        rowMenu(0, 1);
        assertTrue(activity.isIncognitoMode());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_screens).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inco_layout).getVisibility());
        WebView incognitoPage = shownPage(R.id.inco_layout, R.id.myWebView_frag1_inco);
        assertEquals("https://alpha.example/", shadowOf(incognitoPage).getLastLoadedUrl());

        // In incognito a tap loads in the current incognito tab.
        openBookmarks(R.id.main_menu_frag1_inco);
        click(rows().getChildAt(1).findViewById(R.id.constranit_card_bookmarks));
        assertEquals("https://beta.example/", shadowOf(incognitoPage).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_screens).getVisibility());

        // "Open in new tab" from incognito: a new normal tab on the address.
        WebView firstNormal = shownPage(R.id.web_layout, R.id.myWebView_frag1);
        openBookmarks(R.id.main_menu_frag1_inco);
        // Item 2 opens a normal tab even from incognito and leaves incognito mode.
        rowMenu(0, 2);
        assertFalse(activity.isIncognitoMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_layout).getVisibility());
        WebView newNormal = shownPage(R.id.web_layout, R.id.myWebView_frag1);
        // A different WebView instance proves a new tab was made rather than the old one reused.
        assertTrue(newNormal != firstNormal);
        assertEquals("https://alpha.example/", shadowOf(newNormal).getLastLoadedUrl());
    }

    @Test
    public void searchMatchesTitleOrAddressIgnoringCaseAndBackClosesIt() {
        start("Alpha news", "https://one.example/", "Beta", "https://two.example/alpha",
                "Gamma", "https://three.example/");
        // The search button swaps the toolbar for the search bar.
        click(activity.findViewById(R.id.con_ser_bookmark));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_search_bookmarks).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_bookmarks).getVisibility());
        EditText search = activity.findViewById(R.id.edittxt_bookmarks);
        // "ALPHA" matches the title "Alpha news" and the address ending in "/alpha" regardless of
        // case, while Gamma matches neither; 2 rows remain.
        search.setText("ALPHA");
        assertEquals(2, rows().getChildCount());
        assertEquals("Alpha news", text(0, R.id.bookmark_tv_title));
        assertEquals("Beta", text(1, R.id.bookmark_tv_title));
        // Matches only Gamma's address, showing addresses are searched as well as titles.
        search.setText("THREE.example");
        assertEquals(1, rows().getChildCount());
        assertEquals("Gamma", text(0, R.id.bookmark_tv_title));
        // An empty query restores all three rows.
        search.setText("");
        assertEquals(3, rows().getChildCount());

        // A filter is left active so the back step below is seen to clear both the query text and
        // the filter.
        search.setText("gamma");
        click(activity.findViewById(R.id.con_back_ser_bookm));
        assertEquals(View.GONE, activity.findViewById(R.id.rel_search_bookmarks).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_bookmarks).getVisibility());
        assertEquals("", search.getText().toString());
        assertEquals(3, rows().getChildCount());
    }

    @Test
    public void rowMenuAddsToHomeCopiesEditsAndDeletesAfterConfirming() {
        start("Alpha", "https://alpha.example/", "Beta", "https://beta.example/");
        // The home favourites grid starts with one item before anything is added.
        RecyclerView grid = activity.findViewById(R.id.rv_favorites);
        assertEquals(1, grid.getAdapter().getItemCount());
        // Item 0 adds the row's bookmark to the home favourites, storing its address and title and
        // growing the grid to 2.
        rowMenu(1, 0);
        FavoritesDbHelper favorites = new FavoritesDbHelper(app);
        assertEquals("https://beta.example/", favorites.getAll().get(0).getUrl());
        assertEquals("Beta", favorites.getAll().get(0).getTitle());
        favorites.close();
        assertEquals(2, grid.getAdapter().getItemCount());

        // Item 3 copies the address to the clipboard and shows the coplink toast.
        rowMenu(0, 3);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://alpha.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.coplink), ShadowToast.getTextOfLatestToast());

        // Item 4 opens an edit dialog prefilled with the bookmark's title.
        rowMenu(1, 4);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Beta", ((EditText) edit.findViewById(R.id.editxt_add_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.editxt_add_title)).setText("Beta two");
        ((EditText) edit.findViewById(R.id.editxt_add_url)).setText("https://b2.example/");
        // Saving updates both the stored row and the visible row in place, keeping its position.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Beta two", stored().get(1).getTitle());
        assertEquals("https://b2.example/", stored().get(1).getUrl());
        assertEquals("Beta two", text(1, R.id.bookmark_tv_title));

        // Item 5 asks for confirmation first; the negative button leaves both the database and the
        // list unchanged.
        rowMenu(0, 5);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, stored().size());
        assertEquals(2, rows().getChildCount());
        rowMenu(0, 5);
        // Confirming removes Alpha, so Beta two moves to position 0.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored().size());
        assertEquals("Beta two", stored().get(0).getTitle());
        assertEquals(1, rows().getChildCount());
        assertEquals("Beta two", text(0, R.id.bookmark_tv_title));
    }

    @Test
    public void foundRowsEditAndDeleteTheirOwnBookmark() {
        start("Alpha", "https://alpha.example/", "Beta", "https://beta.example/", "Gamma", "https://gamma.example/");
        click(activity.findViewById(R.id.con_ser_bookmark));
        ((EditText) activity.findViewById(R.id.edittxt_bookmarks)).setText("gamma");
        // With the filter "gamma", row 0 is Gamma, not Alpha. The edit must act on the filtered
        // row's own bookmark, checked by index 2 changing and index 0 staying Alpha.
        rowMenu(0, 4);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editxt_add_title)).setText("Gamma two");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gamma two", stored().get(2).getTitle());
        assertEquals("Alpha", stored().get(0).getTitle());

        ((EditText) activity.findViewById(R.id.edittxt_bookmarks)).setText("beta");
        rowMenu(0, 5);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        List<PageRecord> left = stored();
        assertEquals(2, left.size());
        assertEquals("Alpha", left.get(0).getTitle());
        assertEquals("Gamma two", left.get(1).getTitle());
    }

    @Test
    public void backReturnsToTheTab() {
        start("Alpha", "https://alpha.example/");
        // Loading a page first means back should return to that page rather than to home.
        click(rows().getChildAt(0).findViewById(R.id.constranit_card_bookmarks));
        openBookmarks(R.id.main_menu_frag1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_screens).getVisibility());
        // The back arrow closes the screen and removes its fragment from frame_screens.
        click(activity.findViewById(R.id.con_back_bookmarks));
        assertEquals(View.GONE, activity.findViewById(R.id.frame_screens).getVisibility());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.frame_screens));
        assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_layout).getVisibility());
        // The tab was brought back to life (restoreCurrentTab resumes its media).
        assertTrue(shadowOf(shownPage(R.id.web_layout, R.id.myWebView_frag1)).getLastLoadedUrl().startsWith("javascript:"));
    }
}
