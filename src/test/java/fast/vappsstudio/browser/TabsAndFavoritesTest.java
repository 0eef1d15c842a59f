/*
 * Exercises the normal and incognito tabs and the home favourites grid of MainActivity through its
 * real views. Tests open pages with openInNewTab or the address field, drive the tab switcher's
 * RecyclerView and the favourites grid, and compare visibility, card marking and the rows that
 * TabsDbHelper and FavoritesDbHelper persist. Helpers find each tab as the i-th child of the web
 * layout and each card through its view holder. Every click drains the main looper, so adapters
 * and posted work have settled before anything is read. Order matters: switcher items exist only
 * after the switcher has been opened and laid out.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.bookmark.TabRecord;
import fast.vappsstudio.browser.database.FavoritesDbHelper;
import fast.vappsstudio.browser.database.TabsDbHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The normal tabs (tab button, switcher cards, close, open in new tab) and the home favourites grid,
 * driven through MainActivity's real views. No page is fetched: a WebView loads nothing here.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsAndFavoritesTest {
    /**
     * Only the links matter: with no page loaded, the first test's switcher card shows A itself as
     * its title.
     */
    private static final String A = "http://127.0.0.1:1/a.html";
    private static final String B = "http://127.0.0.1:1/b.html";
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The container of the i-th normal tab, in the order the tabs were opened. */
    private View tab(int i) {
        // Relies on the web layout holding one child per normal tab in opening order; after a
        // close, later indices shift down by one.
        return ((ViewGroup) activity.findViewById(R.id.web_layout)).getChildAt(i);
    }

    private int tabCount() {
        return ((ViewGroup) activity.findViewById(R.id.web_layout)).getChildCount();
    }

    private WebView webView(int i) {
        return tab(i).findViewById(R.id.myWebView_frag1);
    }

    /**
     * A separate helper on the application context reads what the activity saved; closing it at
     * once leaves no connection open between calls.
     */
    private static List<TabRecord> rows() {
        TabsDbHelper db = new TabsDbHelper(RuntimeEnvironment.getApplication());
        List<TabRecord> rows = db.loadTabs();
        db.close();
        return rows;
    }

    /**
     * Throws if the position has no bound view holder, so call it only after the list has been
     * opened and the looper idled.
     */
    private View item(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int items(int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    /** The cards of the switcher that carry the accent background, by position. */
    private List<Integer> markedCards() {
        // Compares each card's background colour with the accent; the cast assumes every card
        // background is a ColorDrawable.
        int accent = activity.getResources().getColor(R.color.colorAccent);
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < items(R.id.rv_tabs); i++) {
            if (((ColorDrawable) item(R.id.rv_tabs, i).findViewById(R.id.cv_tabs).getBackground()).getColor() == accent) {
                marked.add(i);
            }
        }
        return marked;
    }

    /** The tab's WebView was given no other page since url: at most a script ran in it. */
    private void assertPage(int i, String url) {
        // Scripts run after loading are allowed, so a last URL starting with javascript: still
        // counts as the same page.
        String last = shadowOf(webView(i)).getLastLoadedUrl();
        assertTrue(last, last.equals(url) || last.startsWith("javascript:"));
    }

    private void tabsButton(int i) {
        // Each tab has its own tabs button, so the index picks which tab saves itself before the
        // switcher opens.
        click(tab(i).findViewById(R.id.framelayout_tabs_frag1));
    }

    private void tapCard(int position) {
        // Tapping the card's image selects the tab; closing uses the card's own close view.
        click(item(R.id.rv_tabs, position).findViewById(R.id.img_cv_tabs));
    }

    private void closeCard(int position) {
        click(item(R.id.rv_tabs, position).findViewById(R.id.con_close_card_tabs));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void tabsButtonSavesTheTabAndListsEveryTabWithTheCurrentOneMarked() {
        start();
        activity.openInNewTab(A);
        ShadowLooper.idleMainLooper();
        // Opening the switcher from tab 1 saves that tab first: its row holds the WebView's title,
        // A as the link and a non-null image.
        tabsButton(1);

        assertEquals(View.VISIBLE, visibility(R.id.tabs_layout));
        TabRecord saved = rows().get(1);
        assertEquals(webView(1).getTitle(), saved.getTitle());
        assertEquals(A, saved.getLink());
        assertNotNull(saved.getImage());
        // Two cards, home and A; only card 1, the current tab, is marked, and both tab counters
        // read 2.
        assertEquals(2, items(R.id.rv_tabs));
        assertEquals(A, text(item(R.id.rv_tabs, 1), R.id.txt_cv_title));
        assertEquals(List.of(1), markedCards());
        assertEquals("2", text(tab(1), R.id.txt_sumtabs_frag1));
        assertEquals("2", text(activity.findViewById(R.id.home_layout), R.id.home_tab_count));
    }

    @Test
    public void tappingACardBringsThatTabBackWithItsPage() {
        start();
        activity.openInNewTab(A);
        ShadowLooper.idleMainLooper();
        activity.openInNewTab(B);
        ShadowLooper.idleMainLooper();
        tabsButton(2);
        // Card 1 is A's tab; choosing it hides the switcher and home and shows only that tab's
        // container.
        tapCard(1);

        assertEquals(View.GONE, visibility(R.id.tabs_layout));
        assertEquals(View.GONE, visibility(R.id.home_layout));
        assertEquals(View.VISIBLE, visibility(R.id.web_layout));
        assertEquals(View.GONE, tab(0).getVisibility());
        assertEquals(View.VISIBLE, tab(1).getVisibility());
        assertEquals(View.GONE, tab(2).getVisibility());
        assertPage(1, A);
        // It is now the current tab: the switcher opened from home marks its card.
        click(activity.findViewById(R.id.home_tabs));
        assertEquals(List.of(1), markedCards());
    }

    /** The shown container of the incognito tabs. */
    private View incognitoTab() {
        // Incognito tabs live in their own layout; the shown one is the first VISIBLE child, or
        // null when there is none.
        ViewGroup tabs = activity.findViewById(R.id.inco_layout);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) return tabs.getChildAt(i);
        }
        return null;
    }

    /** From home: types url into the current tab's panel, goes home with the tab's button, opens the switcher. */
    private void browseThenSwitchFromHome(View tab, int input, int home, String url) {
        // Input and home are passed in because normal and incognito tabs use different view ids.
        click(activity.findViewById(R.id.home_search));
        EditText address = tab.findViewById(input);
        address.setText(url);
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        click(tab.findViewById(home));
        click(activity.findViewById(R.id.home_tabs));
    }

    @Test
    public void switcherOpenedFromHomeShowsEachTabsPageAndBringsItBack() {
        start();
        // Typed from home, tab 0 now holds A: its card title follows the WebView's title and its
        // row stores A.
        browseThenSwitchFromHome(tab(0), R.id.edittxt_enter_url_main, R.id.framelayout_home_frag1, A);
        assertEquals(webView(0).getTitle(), text(item(R.id.rv_tabs, 0), R.id.txt_cv_title));
        assertEquals(A, rows().get(0).getLink());
        tapCard(0);
        assertEquals(View.GONE, visibility(R.id.home_layout));
        assertEquals(View.VISIBLE, visibility(R.id.web_layout));
        assertPage(0, A);

        // A fresh incognito tab, after its only card was closed, does the same.
        activity.openInIncognitoTab(B, false);
        ShadowLooper.idleMainLooper();
        // Closing the only incognito card leaves a fresh incognito tab, so incognitoTab is looked
        // up again afterwards.
        click(incognitoTab().findViewById(R.id.framelayout_tabs_frag1_inco));
        click(item(R.id.rv_tabs, 0).findViewById(R.id.con_close_card_tabs));
        View fresh = incognitoTab();
        browseThenSwitchFromHome(fresh, R.id.edittxt_enter_url_main_inco, R.id.framelayout_home_frag1_inco, A);
        WebView page = fresh.findViewById(R.id.myWebView_frag1_inco);
        assertEquals(page.getTitle(), text(item(R.id.rv_tabs, 0), R.id.txt_cv_title));
        // Incognito cards show the link as well as the title.
        assertEquals(A, text(item(R.id.rv_tabs, 0), R.id.txt_cv_link));
        tapCard(0);
        assertEquals(View.GONE, visibility(R.id.home_layout));
        // Incognito pages are shown in the tab's own browsing view, not in the web layout.
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.rel_browsing_wv_inco).getVisibility());
        String last = shadowOf(page).getLastLoadedUrl();
        assertTrue(last, last.equals(A) || last.startsWith("javascript:"));
    }

    @Test
    public void closingACardRemovesThatTabAndItsRowAndKeepsTheCurrentOneMarked() {
        start();
        activity.openInNewTab(A);
        ShadowLooper.idleMainLooper();
        tabsButton(1);
        activity.openInNewTab(B);
        ShadowLooper.idleMainLooper();
        // The home tab's view id is kept to prove later that its view has left the hierarchy.
        int homeTab = tab(0).getId();
        // From B's page to home and the switcher from there: B saves itself first.
        click(tab(2).findViewById(R.id.framelayout_home_frag1));
        click(activity.findViewById(R.id.home_tabs));
        // close is captured once and clicked twice with no relayout between; the second click must
        // close nothing, so exactly one tab goes.
        View close = item(R.id.rv_tabs, 0).findViewById(R.id.con_close_card_tabs);
        close.performClick();
        click(close); // tapped again before the list is laid out anew: nothing more closes

        // Three tabs less one: rows, containers and BrowserFragments all drop to two, and A moves
        // up to row 0.
        assertEquals(2, rows().size());
        assertEquals(A, rows().get(0).getLink());
        assertEquals(2, tabCount());
        assertNull(activity.findViewById(homeTab));
        assertEquals(2, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BrowserFragment).count());
        assertEquals(2, items(R.id.rv_tabs));
        // B, now at position 1, stays marked as current, and both cards still have an image.
        assertEquals(List.of(1), markedCards());
        assertNotNull(((ImageView) item(R.id.rv_tabs, 0).findViewById(R.id.img_cv_tabs)).getDrawable());
        assertNotNull(((ImageView) item(R.id.rv_tabs, 1).findViewById(R.id.img_cv_tabs)).getDrawable());
        assertEquals("2", text(activity.findViewById(R.id.home_layout), R.id.home_tab_count));
    }

    @Test
    public void closingTheLastCardReturnsHomeWithOneFreshTab() {
        start();
        int oldTab = tab(0).getId();
        click(activity.findViewById(R.id.home_tabs));
        // idleFor advances the main looper by 200 ms, so work posted with a delay up to that long
        // also runs before the asserts.
        closeCard(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(View.VISIBLE, visibility(R.id.home_layout));
        assertEquals(View.GONE, visibility(R.id.tabs_layout));
        // One new row titled about:home; its mode holds the new tab's view id as a string, which
        // differs from the closed tab's id.
        assertEquals(1, rows().size());
        assertEquals("about:home", rows().get(0).getTitle());
        assertEquals(1, tabCount());
        assertNotEquals(oldTab, tab(0).getId());
        assertEquals(String.valueOf(tab(0).getId()), rows().get(0).getMode());
        assertEquals("1", text(activity.findViewById(R.id.home_layout), R.id.home_tab_count));
    }

    @Test
    public void openInNewTabFromALinksLongPressMenuLoadsTheLinkInANewTab() {
        // Seeded before start so the activity begins from this saved row; after the link opens, it
        // is still row 0 with link A.
        TabsDbHelper db = new TabsDbHelper(RuntimeEnvironment.getApplication());
        db.insertTab(new TabRecord("a", A, String.valueOf(0x00B10000), null));
        db.close();
        start();
        // Makes the WebView report that the long press hit an anchor linking to B.
        shadowOf(webView(0)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, B));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        webView(0).createContextMenu(menu);
        // Item id 1 of the context menu the WebView built is the one expected to open the link in
        // a new tab.
        menu.performIdentifierAction(1, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(2, rows().size());
        assertEquals(A, rows().get(0).getLink());
        assertEquals(B, rows().get(1).getLink());
        // The new tab's row stores its container's view id as its mode; the new tab is shown and
        // the old tab and home are hidden.
        assertEquals(String.valueOf(tab(1).getId()), rows().get(1).getMode());
        assertEquals(B, shadowOf(webView(1)).getLastLoadedUrl());
        assertEquals(View.GONE, tab(0).getVisibility());
        assertEquals(View.VISIBLE, tab(1).getVisibility());
        assertEquals(View.GONE, visibility(R.id.home_layout));
        assertEquals("2", text(activity.findViewById(R.id.home_layout), R.id.home_tab_count));
    }

    @Test
    public void addTileStoresASiteAndTappingItsTileOpensItInTheCurrentTab() {
        start();
        // An empty grid still has one tile, the add tile, at position 0.
        assertEquals(1, items(R.id.rv_favorites));
        click(item(R.id.rv_favorites, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editxt_add_title)).setText("Site A");
        ((EditText) dialog.findViewById(R.id.editxt_add_url)).setText(A);
        // Saving stores the site; the new tile goes first and the add tile moves to the end.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        FavoritesDbHelper db = new FavoritesDbHelper(activity);
        assertEquals(A, db.getAll().get(0).getUrl());
        db.close();
        assertEquals(2, items(R.id.rv_favorites));
        assertEquals("Site A", text(item(R.id.rv_favorites, 0), R.id.card_txt_favorites));
        // Tapping the new tile loads A in the current tab and leaves home.
        click(item(R.id.rv_favorites, 0));
        assertEquals(A, shadowOf(webView(0)).getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.home_layout));
        assertEquals(View.VISIBLE, tab(0).getVisibility());
    }

    @Test
    public void longPressEntersEditModeWhereATilesCrossDeletesThatSite() {
        FavoritesDbHelper db = new FavoritesDbHelper(RuntimeEnvironment.getApplication());
        db.insert(new CachedEntry("X", A, null));
        db.insert(new CachedEntry("Y", B, null));
        start();
        // A long press on the add tile leaves the grid as it is.
        item(R.id.rv_favorites, 2).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, items(R.id.rv_favorites));

        // A long press on a site tile enters edit mode, which drops the add tile: three items
        // become two, and each tile shows a close cross and runs an animation.
        item(R.id.rv_favorites, 0).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, items(R.id.rv_favorites));
        View y = item(R.id.rv_favorites, 1);
        assertEquals(View.VISIBLE, y.findViewById(R.id.img_card_close).getVisibility());
        assertNotNull(y.findViewById(R.id.card_img_favorites).getAnimation());
        // In edit mode a tap opens nothing.
        click(y);
        // A null last URL means the tap loaded nothing in tab 0.
        assertNull(shadowOf(webView(0)).getLastLoadedUrl());

        // The cross on X deletes its row from the database and its tile from the grid, leaving
        // only Y.
        click(item(R.id.rv_favorites, 0).findViewById(R.id.img_card_close));
        List<CachedEntry> left = db.getAll();
        assertEquals(1, left.size());
        assertEquals(B, left.get(0).getUrl());
        assertEquals(1, items(R.id.rv_favorites));
        assertEquals("Y", text(item(R.id.rv_favorites, 0), R.id.card_txt_favorites));
        // Back leaves edit mode: the add tile is back and the app stays.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Two items, Y plus the returned add tile; edit mode uses up the back press, so the
        // activity does not finish.
        assertEquals(2, items(R.id.rv_favorites));
        assertFalse(activity.isFinishing());
        db.close();
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aHomeCardShowsHomeAndBecomesTheCurrentTab() {
        start();
        activity.openInNewTab(A);
        ShadowLooper.idleMainLooper();
        tabsButton(1);
        // Card 0 is the home tab; choosing it shows home instead of the web layout, keeps tab 0's
        // container visible and marks card 0 next time.
        tapCard(0);

        assertEquals(View.VISIBLE, visibility(R.id.home_layout));
        assertEquals(View.GONE, visibility(R.id.web_layout));
        assertEquals(View.GONE, visibility(R.id.tabs_layout));
        assertEquals(View.VISIBLE, tab(0).getVisibility());
        assertEquals(View.GONE, tab(1).getVisibility());
        click(activity.findViewById(R.id.home_tabs));
        assertEquals(List.of(0), markedCards());
    }

    @Test
    public void closingTheCurrentCardMakesTheFirstOtherTabCurrent() {
        start();
        activity.openInNewTab(A);
        ShadowLooper.idleMainLooper();
        activity.openInNewTab(B);
        ShadowLooper.idleMainLooper();
        tabsButton(2);
        // Switches to A through the switcher, then closes A's card from A's own tabs button while
        // A is current.
        tapCard(1);
        tabsButton(1);
        closeCard(1);

        // The rows left are home and B; home at index 0, the first remaining tab, becomes current
        // and visible.
        assertEquals(List.of("about:home", B), List.of(rows().get(0).getTitle(), rows().get(1).getTitle()));
        assertEquals(List.of(0), markedCards());
        assertEquals(View.VISIBLE, tab(0).getVisibility());
        assertEquals(View.GONE, tab(1).getVisibility());
        // B is still reachable: tapping its card shows it with its page unchanged.
        tapCard(1);
        assertPage(1, B);
        assertEquals(View.VISIBLE, tab(1).getVisibility());
        assertEquals(View.GONE, visibility(R.id.home_layout));
    }
}
