/*
 * Robolectric tests of MainActivity's incognito mode. Pages reach incognito tabs through link
 * context menus, the tab switcher, the menu sheet and the bookmark row menu. Each test checks the
 * views shown, the per-tab rows in IncognitoDbHelper, the status bar color, and the tables that
 * must stay empty. startIncognito is the common first step: it opens PAGE in an incognito tab from
 * the normal tab's link menu. Each tab layout holds one container per tab, so shownTab picks the
 * visible one, and click and incognitoWebView work inside it.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.PageRecord;
import fast.vappsstudio.browser.bookmark.TabRecord;
import fast.vappsstudio.browser.bookmark.ThumbnailEntry;
import fast.vappsstudio.browser.database.BookmarkDbHelper;
import fast.vappsstudio.browser.database.EnterUrlDbHelper;
import fast.vappsstudio.browser.database.FavoritesDbHelper;
import fast.vappsstudio.browser.database.HistoryDbHelper;
import fast.vappsstudio.browser.database.IncognitoDbHelper;
import fast.vappsstudio.browser.database.OfflineDbHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IncognitoTest {
    /**
     * Two addresses on one host, so tests can tell which link a tab or web view received.
     */
    private static final String PAGE = "https://example.org/a";
    private static final String PAGE2 = "https://example.org/b";

    private MainActivity activity;

    /** Starts the app and opens PAGE from the normal tab's link menu in an incognito tab. */
    private void startIncognito() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work posted during setup before the context menu is used.
        ShadowLooper.idleMainLooper();
        pickFromLinkMenu(activity.findViewById(R.id.web_layout).findViewById(R.id.myWebView_frag1),
                PAGE, R.string.openinincognitotab);
    }

    /** Long-presses a link in the web view and picks the context menu item with that title. */
    private static void pickFromLinkMenu(WebView webView, String url, int title) {
        // A hit test result of anchor type makes the long-press count as one on a link to url, so
        // the link menu is the one shown.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        webView.showContextMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Items are matched by their shown text against the string resource, with no break, so
        // every item with that text is clicked. If none matches, nothing is clicked and the test's
        // later assertions fail.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (webView.getContext().getString(title).equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The shown container of a tab layout. */
    private View shownTab(int layout) {
        // Returns the first visible child, or null when none is visible, in which case callers
        // that chain findViewById fail with NullPointerException.
        ViewGroup tabs = activity.findViewById(layout);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) {
                return tabs.getChildAt(i);
            }
        }
        return null;
    }

    private WebView incognitoWebView() {
        // Looked up inside the shown tab, because each tab container has its own web view with
        // this id.
        return shownTab(R.id.inco_layout).findViewById(R.id.myWebView_frag1_inco);
    }

    private void click(int id) {
        // Finds only views inside the shown incognito tab, so views outside it, such as
        // home_search, are clicked directly.
        shownTab(R.id.inco_layout).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<TabRecord> incognitoRows() {
        // A fresh helper is opened and closed on each call, so each call sees what the activity
        // has written up to then.
        IncognitoDbHelper db = new IncognitoDbHelper(activity);
        List<TabRecord> rows = db.loadTabs();
        db.close();
        return rows;
    }

    /** Lays out a list so its rows exist as views, and returns the list. */
    private static <T extends View> T laidOut(T view) {
        // Robolectric does no layout by itself. A 1080 by 6000 pixel pass makes the list create
        // and bind views for its rows so view holders can be found.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
        return view;
    }

    private void clickCard(int position, int id) {
        RecyclerView cards = laidOut(activity.findViewById(R.id.rv_tabs));
        // findViewHolderForAdapterPosition returns null for a position with no bound view, which
        // is why the list is laid out first.
        cards.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void typeAndEnter(String text) {
        click(R.id.txt_main_normal_frag1_inco);
        EditText input = shownTab(R.id.inco_layout).findViewById(R.id.edittxt_enter_url_main_inco);
        input.setText(text);
        // Only the key-down event is sent, and the editor is expected to act on it.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    private int statusBarColorOf(int color) {
        // Resolves a color resource to the packed ARGB value that the window's status bar color is
        // compared with.
        return activity.getResources().getColor(color);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void openInIncognitoTabFromNormalLinkMenu() {
        startIncognito();

        assertTrue(activity.isIncognitoMode());
        List<TabRecord> rows = incognitoRows();
        assertEquals(1, rows.size());
        assertEquals(PAGE, rows.get(0).getLink());
        assertEquals(PAGE, shadowOf(incognitoWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inco_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
        assertEquals(statusBarColorOf(R.color.inco_primary_dark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void browseInIncognitoWritesNoHistoryNorTypedSearch() {
        startIncognito();
        WebView webView = incognitoWebView();
        typeAndEnter("example.com");
        assertEquals("http://example.com", shadowOf(webView).getLastLoadedUrl());
        // Robolectric loads nothing, so the finish and title callbacks a real load would fire are
        // called by hand. Whatever those callbacks write therefore happens here.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.com");
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Example");

        click(R.id.txt_main_normal_frag1_inco);
        ((EditText) shownTab(R.id.inco_layout).findViewById(R.id.edittxt_enter_url_main_inco)).setText("cats");
        // Text that is not an address, submitted with this button, is expected to load as a Google
        // search for that text.
        click(R.id.cancel_enterurl_main_main_inco);
        assertEquals("https://www.google.com/search?q=cats", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.google.com/search?q=cats");

        HistoryDbHelper history = new HistoryDbHelper(activity);
        // After both loads and their callbacks, neither the history table nor the typed-entry
        // table has a row.
        assertTrue(history.getAll().isEmpty());
        history.close();
        EnterUrlDbHelper typed = new EnterUrlDbHelper(activity);
        assertTrue(typed.getAll().isEmpty());
        typed.close();
    }

    @Test
    public void incognitoSwitcherListsBringsBackAndCloses() {
        startIncognito();
        // Kept so the test can check later that choosing the first card brings back this same
        // container.
        View first = shownTab(R.id.inco_layout);
        // "Open in new tab" from an incognito page's link menu opens a second incognito tab, whose
        // web view then becomes the shown one.
        pickFromLinkMenu(incognitoWebView(), PAGE2, R.string.openinnewtab);
        assertEquals(PAGE2, shadowOf(incognitoWebView()).getLastLoadedUrl());

        click(R.id.framelayout_tabs_frag1_inco);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs_layout).getVisibility());
        RecyclerView cards = laidOut(activity.findViewById(R.id.rv_tabs));
        // One card per incognito tab: the first on PAGE, the second on PAGE2.
        assertEquals(2, cards.getAdapter().getItemCount());

        clickCard(0, R.id.img_cv_tabs);
        assertEquals(first, shownTab(R.id.inco_layout));
        assertEquals(View.GONE, activity.findViewById(R.id.tabs_layout).getVisibility());

        click(R.id.framelayout_tabs_frag1_inco);
        // The close view of card 0 is taken once and clicked twice, with no layout pass in
        // between.
        View close = laidOut(cards).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.con_close_card_tabs);
        close.performClick();
        close.performClick(); // tapped again before the list is laid out anew: nothing more closes
        // Only the PAGE tab closed, and the remaining PAGE2 tab is renumbered to 1 on its card.
        assertEquals(1, incognitoRows().size());
        assertEquals(PAGE2, incognitoRows().get(0).getLink());
        assertEquals("1", ((TextView) laidOut(cards).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_card_tabs_number)).getText().toString());
        // Closing the last incognito card keeps incognito mode and leaves one fresh row titled
        // "about:home", with home shown and the incognito status bar color kept.
        clickCard(0, R.id.con_close_card_tabs);

        assertTrue(activity.isIncognitoMode());
        List<TabRecord> rows = incognitoRows();
        assertEquals(1, rows.size());
        assertEquals("about:home", rows.get(0).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs_layout).getVisibility());
        assertEquals(statusBarColorOf(R.color.inco_primary_dark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void openInNormalTabFromIncognitoLinkMenu() {
        startIncognito();
        // "Open in normal tab" from an incognito page leaves incognito mode, loads the link in the
        // normal tab and restores the normal status bar color.
        pickFromLinkMenu(incognitoWebView(), PAGE2, R.string.openinnormalTab);

        assertFalse(activity.isIncognitoMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.inco_layout).getVisibility());
        WebView normal = shownTab(R.id.web_layout).findViewById(R.id.myWebView_frag1);
        assertEquals(PAGE2, shadowOf(normal).getLastLoadedUrl());
        assertEquals(statusBarColorOf(R.color.th0_xcolor), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void incognitoMenuAddsToHomeAndSavesOffline() {
        startIncognito();
        click(R.id.main_menu_frag1_inco);
        // The incognito menu button opens the same sheet the normal tab uses, laid out here so its
        // items can be clicked.
        View menu = laidOut(activity.findViewById(R.id.frame_menu_webviewNormal));
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.con_add_homepage).performClick();
        ShadowLooper.idleMainLooper();
        // Adding to home is expected to show the "done" toast and store PAGE as the first
        // favorite.
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        FavoritesDbHelper favorites = new FavoritesDbHelper(activity);
        assertEquals(PAGE, favorites.getAll().get(0).getUrl());
        favorites.close();

        click(R.id.main_menu_frag1_inco);
        // The sheet is laid out again after it is reopened and before the save item is clicked.
        laidOut(menu).findViewById(R.id.con_save_page).performClick();
        ShadowLooper.idleMainLooper();
        // Saving is expected to confirm with the "ok" toast and store PAGE with the saved file's
        // path.
        assertEquals(activity.getString(R.string.ok), ShadowToast.getTextOfLatestToast());
        OfflineDbHelper offline = new OfflineDbHelper(activity);
        assertEquals(PAGE, offline.loadPages().get(0).getLink());
        // The title's '/' does not make folders.
        assertTrue(offline.loadPages().get(0).getLocation().matches(".*/Download/[^/]*\\.mht"));
        offline.close();
        // Saving also hides the menu sheet.
        assertEquals(View.GONE, menu.getVisibility());
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void tabWithNoPageYetSavesThroughTabsButton() {
        startIncognito();
        click(R.id.framelayout_tabs_frag1_inco);
        // Closing the only card leaves a fresh tab that has loaded nothing.
        clickCard(0, R.id.con_close_card_tabs);
        // The fresh tab has loaded nothing, so its web view has no title.
        click(R.id.framelayout_tabs_frag1_inco);

        // Opening the switcher stores the current tab first, so its row now holds the title and
        // link this test expects for a tab with no page.
        TabRecord row = incognitoRows().get(0);
        assertEquals("about:blank", row.getTitle());
        assertEquals("nulllink", row.getLink());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs_layout).getVisibility());
        // Choosing that card returns to the incognito layout, not to home.
        clickCard(0, R.id.img_cv_tabs);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inco_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
    }

    @Test
    public void backFromAddressEditorFollowsWhereItOpened() {
        startIncognito();
        WebView webView = incognitoWebView();
        // Opened from the title bar (99): back returns to the page.
        click(R.id.txt_main_normal_frag1_inco);
        // Back from the editor returns to the page without pausing the web view.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, shownTab(R.id.inco_layout).findViewById(R.id.rel_browsing_wv_inco).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
        assertFalse(shadowOf(webView).wasOnPauseCalled());

        // On the page: back walks the history, and with none left shows home.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        // With history to walk, back calls goBack once instead of leaving the page.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_layout).getVisibility());

        // Opened from home's search field (1): back goes home again.
        activity.findViewById(R.id.home_search).performClick();
        // Clicking home's search field hides home while the editor opens. Back then shows home
        // again and keeps the incognito layout hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.home_layout).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.inco_layout).getVisibility());
    }

    @Test
    public void clearTypedHistoryEmptiesTheShownList() {
        // This activity is built but never set up, and serves only as a context to seed the
        // typed-entry table before the app starts. startIncognito below builds the activity the
        // test uses.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        EnterUrlDbHelper typed = new EnterUrlDbHelper(activity);
        typed.insert(new ThumbnailEntry("cats"));
        typed.insert(new ThumbnailEntry("dogs"));
        typed.close();
        startIncognito();
        click(R.id.txt_main_normal_frag1_inco);
        RecyclerView suggestions = shownTab(R.id.inco_layout).findViewById(R.id.r_main_inco);
        // The suggestion list under the editor shows both typed entries even in incognito mode.
        assertEquals(2, suggestions.getAdapter().getItemCount());

        // The clear button empties both the shown list and the table.
        click(R.id.btn_clear_db_main_main_inco);
        assertEquals(0, suggestions.getAdapter().getItemCount());
        typed = new EnterUrlDbHelper(activity);
        assertTrue(typed.getAll().isEmpty());
        typed.close();
    }

    @Test
    public void httpAuthDialogProceedsOrCancels() {
        startIncognito();
        WebView webView = incognitoWebView();
        // A one-element array lets the anonymous handler record its result, since a captured local
        // must be effectively final.
        final String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = user + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancelled";
            }
        };
        // Each call stands for a server asking for credentials and shows a new dialog, so the
        // latest dialog is the one just shown.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "example.org", "realm");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtxt_user_auth)).setText("ann");
        ((EditText) dialog.findViewById(R.id.edtxt_pass_auth)).setText("pw");
        // Login passes the two fields to proceed as user and password, in that order.
        dialog.findViewById(R.id.btn_login_auth).performClick();
        assertEquals("ann:pw", answer[0]);

        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "example.org", "realm");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel_auth).performClick();
        assertEquals("cancelled", answer[0]);
        // Cancel both reaches the handler's cancel and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // Back closes the dialog and cancels too.
        answer[0] = null;
        // answer was reset to null, so a "cancelled" left over from the previous round cannot pass
        // this check.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "example.org", "realm");
        // Cancelling the dialog, as back does, must reach the handler too. The looper is idled
        // because Dialog delivers its cancel notice through a message on the main thread.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("cancelled", answer[0]);
    }

    /** The bookmarks screen's row menu, item "open incognito", on the first bookmark. */
    private void openBookmarkIncognito() {
        // No popup is shown. The row's menu click listener is built directly for the first
        // bookmark, with PAGE2 as its address, and given the item id.
        activity.showBookmarks();
        RecyclerView rows = laidOut(activity.findViewById(R.id.rv_bookmarks));
        BookmarksAdapter.BookmarkViewHolder holder =
                (BookmarksAdapter.BookmarkViewHolder) rows.findViewHolderForAdapterPosition(0);
        new PopupMenuItemClickListener(new MoreButtonClickListener((BookmarksAdapter) rows.getAdapter(), holder), PAGE2)
                .onMenuItemClick(new RoboMenuItem(R.id.action_open_incognito));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bookmarkOpenIncognitoOpensATabOrLoadsInPlace() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookmarkDbHelper bookmarks = new BookmarkDbHelper(activity);
        // One bookmark on PAGE2 is stored after setup, and showBookmarks is expected to list it at
        // position 0.
        bookmarks.insert(new PageRecord("B", PAGE2, null));
        bookmarks.close();

        // Normal mode: a new incognito tab on the address.
        openBookmarkIncognito();
        assertTrue(activity.isIncognitoMode());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_screens).getVisibility());
        // In normal mode the item opens a new incognito tab on the bookmark and hides the screens
        // frame.
        assertEquals(PAGE2, incognitoRows().get(0).getLink());
        WebView webView = incognitoWebView();
        assertEquals(PAGE2, shadowOf(webView).getLastLoadedUrl());

        // Incognito mode: the current incognito tab loads it.
        webView.loadUrl(PAGE);
        openBookmarkIncognito();
        // In incognito mode no tab row is added, because the current tab loads the bookmark.
        assertEquals(1, incognitoRows().size());
        assertEquals(PAGE2, shadowOf(webView).getLastLoadedUrl());
    }
}
