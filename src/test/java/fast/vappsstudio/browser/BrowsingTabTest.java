/*
 * Exercises MainActivity's normal browsing tab in Robolectric, with PageShadow installed for every
 * WebView through @Config. Through it tests set a page title and observe calls the stock shadow
 * ignores. start grants permissions, builds the activity and binds tab, web and page with use();
 * these three always refer to one BrowserFragment, its WebView and that WebView's shadow, and must
 * be rebound after switching tabs. Page events are driven by calling the tab's WebViewClient and
 * WebChromeClient directly. Results are read from the shadow's last loaded URL, the database
 * helpers, shared preferences and view visibility. The first group of tests covers user jobs; the
 * group after the second divider pins the rules those jobs rest on.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.bookmark.DownloadItem;
import fast.vappsstudio.browser.bookmark.TabRecord;
import fast.vappsstudio.browser.bookmark.ThumbnailEntry;
import fast.vappsstudio.browser.database.EnterUrlDbHelper;
import fast.vappsstudio.browser.database.FavoritesDbHelper;
import fast.vappsstudio.browser.database.HistoryDbHelper;
import fast.vappsstudio.browser.database.OfflineDbHelper;
import fast.vappsstudio.browser.database.TabsDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The normal browsing tab as MainActivity joins it: home, the address panel, suggestions, page
 * events, navigation, find, long-press, auth, geolocation, upload, full-screen video and prefs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowsingTabTest.PageShadow.class)
public class BrowsingTabTest {
    /** A WebView that also has a page title and records what Robolectric's shadow drops. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * Set by a test to fake the page title; null falls back to the stock shadow's title.
         */
        String title;
        /**
         * Ordered log of stop, find and next calls, compared whole with List.equals in the tests.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Kept so a test can deliver find results to the tab's listener by hand.
         */
        WebView.FindListener findListener;

        @Implementation
        protected String getTitle() {
            return title != null ? title : super.getTitle();
        }

        @Implementation
        protected void stopLoading() {
            // Only records the call; nothing is stopped.
            calls.add("stop");
        }

        @Implementation
        protected void findAllAsync(String find) {
            // Logged as "find <text>", e.g. "find cat".
            calls.add("find " + find);
        }

        @Implementation
        protected void findNext(boolean forward) {
            // Logged as "next true" or "next false", matching the forward flag.
            calls.add("next " + forward);
        }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }
    }

    /**
     * Both storage permissions, so granting them up front leaves no storage request pending when
     * another permission is asked for.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;
    private BrowserFragment tab;
    private WebView web;
    private PageShadow page;

    /** Starts the app; permissions given are granted beforehand, as a user did on an earlier run. */
    private void start(String... granted) {
        // Granted before the activity is built; with no arguments nothing is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs startup work posted to the main looper so the first tab fragment exists.
        ShadowLooper.idleMainLooper();
        // The first BrowserFragment found is the tab created at startup.
        use(tabs().get(0));
    }

    private void use(BrowserFragment fragment) {
        tab = fragment;
        // Looked up inside the fragment's own view because every tab uses the same WebView id.
        web = v(R.id.myWebView_frag1);
        // Casts to PageShadow because @Config installs it for all WebViews.
        page = Shadow.extract(web);
    }

    private List<BrowserFragment> tabs() {
        List<BrowserFragment> tabs = new ArrayList<>();
        // Order follows the fragment manager's list; tests take index 0 as the startup tab and
        // index 1 as the tab opened next.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BrowserFragment) {
                tabs.add((BrowserFragment) f);
            }
        }
        return tabs;
    }

    private <T extends View> T v(int id) {
        // Scoped to the current tab, unlike a(), which searches the whole activity.
        return tab.getView().findViewById(id);
    }

    private <T extends View> T a(int id) {
        return activity.findViewById(id);
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        v(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void type(String text) {
        ((EditText) v(R.id.edittxt_enter_url_main)).setText(text);
    }

    private void enter(String text) {
        type(text);
        // Only ACTION_DOWN of Enter is dispatched, and the looper is not idled.
        v(R.id.edittxt_enter_url_main).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private String loaded() {
        return page.getLastLoadedUrl();
    }

    private WebViewClient client() {
        return page.getWebViewClient();
    }

    private WebChromeClient chrome() {
        return page.getWebChromeClient();
    }

    /** Opens url in the tab as a home favourite does, then lets the page finish. */
    private void openPage(String url) {
        // The same call a home favourite makes, so the tab leaves home and loads url.
        activity.openFavoriteInNormalTab(0, url, 0);
        // The shadow never fires client callbacks, so the finish is delivered by hand to update
        // the title and history state.
        client().onPageFinished(web, url);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private String pref(String key) {
        // Reads the "pref" file, returning null when the key was never written.
        return activity.getSharedPreferences("pref", 0).getString(key, null);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void appStartsOnHomeScreen() {
        start();
        assertTrue(shown(a(R.id.home_layout)));
        assertFalse(shown(a(R.id.web_layout)));
        // The home tab counter reads 1 for the single startup tab.
        assertEquals("1", ((TextView) a(R.id.home_tab_count)).getText().toString());
    }

    @Test
    public void addressPanelLoadsSavesSearchesGoesAndCancels() {
        start();
        // The home search box opens the tab's address panel.
        a(R.id.home_search).performClick();
        assertTrue(shown(v(R.id.rel_fragment_enterURL)));
        enter("example.com");
        assertEquals("http://example.com", loaded());
        EnterUrlDbHelper typed = new EnterUrlDbHelper(activity);
        assertEquals("example.com", typed.getAll().get(0).getTitle());
        assertFalse(shown(a(R.id.home_layout)));
        assertTrue(shown(a(R.id.web_layout)));
        assertTrue(shown(v(R.id.rel_browsing_wv)));

        // The page title bar reopens the address panel.
        click(R.id.txt_main_normal_frag1);
        type("cats");
        // Typed text turns the button into Go, which searches it with the default Google engine.
        assertEquals("Go", text(R.id.txt_cancel_go_main));
        click(R.id.cancel_enterurl_main_main);
        assertEquals("https://www.google.com/search?q=cats", loaded());

        // Cancel from the title bar returns to the page ...
        click(R.id.txt_main_normal_frag1);
        // With nothing typed the same button reads Cancel.
        assertEquals("Cancel", text(R.id.txt_cancel_go_main));
        click(R.id.cancel_enterurl_main_main);
        assertTrue(shown(v(R.id.rel_browsing_wv)));
        assertFalse(shown(v(R.id.rel_fragment_enterURL)));
        assertFalse(shown(a(R.id.home_layout)));

        // ... and from home returns home.
        click(R.id.framelayout_home_frag1);
        a(R.id.home_search).performClick();
        assertFalse(shown(a(R.id.home_layout)));
        click(R.id.cancel_enterurl_main_main);
        // Cancel returns to where the panel was opened from, here home, which hides the web layout
        // again.
        assertTrue(shown(a(R.id.home_layout)));
        assertFalse(shown(a(R.id.web_layout)));
    }

    @Test
    public void searchEngineDialogStoresEngineAndNextSearchUsesIt() {
        start();
        a(R.id.home_search).performClick();
        // Opens the search engine picker dialog.
        click(R.id.sp_enter_main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing Bing stores "bing" under ser_engine, dismisses the dialog and swaps the engine
        // icon in the panel.
        dialog.findViewById(R.id.con_ser_bing).performClick();
        assertEquals("bing", pref("ser_engine"));
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.cir_bing,
                shadowOf(v(R.id.img_ser_engin_normal).getBackground()).getCreatedFromResId());
        enter("cats");
        assertEquals("https://www.bing.com/search?q=cats", loaded());
    }

    private List<String> suggestionTitles() {
        RecyclerView list = v(R.id.r_main);
        // A 2000-pixel height lets every suggestion row bind, since
        // findViewHolderForAdapterPosition returns null for rows without a view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.title_cv_enter_url)).getText().toString());
        }
        return titles;
    }

    @Test
    public void suggestionsFromHistoryFavouritesAndTypedSearchesLoadAndClear() {
        HistoryDbHelper history = new HistoryDbHelper(RuntimeEnvironment.getApplication());
        // The history row's fields are used crosswise: the title holds the visit time in
        // milliseconds as text, the url holds the page title and the location holds the address,
        // as finishedPageWithIconAddsHistoryRowAndShowsTitle asserts.
        DownloadItem visit = new DownloadItem();
        visit.setTitle("1700000000000");
        visit.setUrl("Cats page");
        visit.setLocation("http://cats.example/");
        history.insert(visit);
        new FavoritesDbHelper(RuntimeEnvironment.getApplication()).insert(new CachedEntry("Cats fav", "http://fav.example/", null));
        new EnterUrlDbHelper(RuntimeEnvironment.getApplication()).insert(new ThumbnailEntry("Cats typed"));
        start();
        a(R.id.home_search).performClick();
        // With an empty query only typed searches are suggested.
        assertEquals(List.of("Cats typed"), suggestionTitles());
        type("Cat");
        // "Cat" matches an entry from every source, ordered favourites, typed searches, then
        // history.
        assertEquals(List.of("Cats fav", "Cats typed", "Cats page"), suggestionTitles());
        ((RecyclerView) v(R.id.r_main)).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("http://cats.example/", loaded());
        assertFalse(shown(v(R.id.rel_fragment_enterURL)));

        click(R.id.txt_main_normal_frag1);
        // The clear button empties the typed-entries table; with an empty query the list then has
        // nothing to show.
        click(R.id.btn_clear_db_main_main);
        assertTrue(new EnterUrlDbHelper(activity).getAll().isEmpty());
        assertEquals(List.of(), suggestionTitles());
    }

    @Test
    public void finishedPageWithIconAddsHistoryRowAndShowsTitle() {
        start();
        // Set before the finish so the title bar shows this title instead of the address.
        page.title = "Cats";
        openPage("http://cats.example/");
        assertEquals("Cats", text(R.id.txt_main_normal_frag1));
        // Lower bound for the visit time the history row must record.
        long before = System.currentTimeMillis();
        // The received icon is what writes the history row, including the icon bytes.
        chrome().onReceivedIcon(web, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        List<DownloadItem> rows = new HistoryDbHelper(activity).getAll();
        assertEquals(1, rows.size());
        assertEquals("Cats", rows.get(0).getUrl());
        assertEquals("http://cats.example/", rows.get(0).getLocation());
        long visit = Long.parseLong(rows.get(0).getTitle());
        assertTrue(visit >= before && visit <= System.currentTimeMillis());
        assertTrue(rows.get(0).getImage().length > 0);
    }

    @Test
    public void backForwardReloadStopAndHome() {
        start();
        openPage("http://a.example/");
        // Builds a back/forward list a, b so the arrows have entries to move between.
        page.pushEntryToHistory("http://a.example/");
        openPage("http://b.example/");
        page.pushEntryToHistory("http://b.example/");
        click(R.id.framelaout_back_arrow_frag1);
        assertEquals("http://a.example/", web.getUrl());
        // The page finishing after back lets the forward arrow act on the list.
        client().onPageFinished(web, "http://a.example/");
        click(R.id.framlayout_next_arrow_frag1);
        assertEquals("http://b.example/", web.getUrl());
        // The first tap reloads b. After it the button acts as stop, so the second tap only calls
        // stopLoading, which PageShadow logs.
        click(R.id.reload_normal_frag1);
        assertEquals("http://b.example/", loaded());
        click(R.id.reload_normal_frag1);
        assertEquals(List.of("stop"), page.calls);

        // The home button shows home and hides the web layout.
        click(R.id.framelayout_home_frag1);
        assertTrue(shown(a(R.id.home_layout)));
        assertFalse(shown(a(R.id.web_layout)));

        openPage("http://c.example/");
        assertFalse(shown(a(R.id.home_layout)));
        // With no history left, back goes home and pauses the WebView.
        page.setCanGoBack(false);
        click(R.id.framelaout_back_arrow_frag1);
        assertTrue(shown(a(R.id.home_layout)));
        assertFalse(shown(a(R.id.web_layout)));
        assertTrue(page.wasOnPauseCalled());
    }

    @Test
    public void findInPageCountsAndSteps() {
        start();
        openPage("http://a.example/");
        // The bar opens with a 0/0 count.
        activity.showFindInPage();
        assertTrue(shown(v(R.id.rel_find_frag1)));
        assertEquals("0/0", text(R.id.tv_count_find_frag1));
        ((EditText) v(R.id.edtxt_find_frag1)).setText("cat");
        assertEquals(List.of("find cat", "next true"), page.calls);
        // The reported values are shown as passed: ordinal 1 of 3 reads "1 / 3".
        page.findListener.onFindResultReceived(1, 3, true);
        assertEquals("1 / 3", text(R.id.tv_count_find_frag1));
        // Up steps forward and down steps back, giving "next true" then "next false".
        click(R.id.img_up_find_frag1);
        click(R.id.img_down_find_frag1);
        assertEquals(List.of("find cat", "next true", "next true", "next false"), page.calls);
    }

    @Test
    public void longPressOnLinkCopiesItAndOpensItInNewTab() {
        start();
        openPage("http://a.example/");
        // An anchor hit test makes the long-press menu act on the link address.
        page.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/"));
        // Built by hand and filled by createContextMenu, as a long press would do.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        web.createContextMenu(menu);
        // Item ids as the tab assigns them: 3 copies the link, 4 shares it as ACTION_SEND text, 1
        // opens it in a new tab.
        menu.performIdentifierAction(3, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://link.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu.performIdentifierAction(4, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://link.example/", share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(1, 0);
        // Lets the new tab fragment be added before it is looked up.
        ShadowLooper.idleMainLooper();
        // The tabs table keeps both tabs in opening order, the current page first and the link
        // second.
        List<TabRecord> rows = new TabsDbHelper(activity).loadTabs();
        assertEquals(2, rows.size());
        assertEquals("http://a.example/", rows.get(0).getLink());
        assertEquals("http://link.example/", rows.get(1).getLink());
        BrowserFragment opened = tabs().get(1);
        WebView openedWeb = opened.getView().findViewById(R.id.myWebView_frag1);
        assertEquals("http://link.example/", shadowOf(openedWeb).getLastLoadedUrl());
        // A tab is shown through its container's visibility; the new tab becomes the shown one and
        // the old one is hidden.
        assertTrue(shown((View) opened.getView().getParent()));
        assertFalse(shown((View) tab.getView().getParent()));
    }

    @Test
    public void httpAuthDialogLogsInOrCancels() {
        start();
        openPage("http://a.example/");
        // One-element array so the anonymous handler can report what the dialog sent.
        String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = user + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // The auth request shows a login dialog; Login passes user and password to proceed and
        // dismisses the dialog.
        client().onReceivedHttpAuthRequest(web, handler, "a.example", "realm");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtxt_user_auth)).setText("ann");
        ((EditText) dialog.findViewById(R.id.edtxt_pass_auth)).setText("pw");
        dialog.findViewById(R.id.btn_login_auth).performClick();
        assertEquals("ann:pw", answer[0]);
        assertFalse(dialog.isShowing());

        client().onReceivedHttpAuthRequest(web, handler, "a.example", "realm");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_auth).performClick();
        assertEquals("cancel", answer[0]);
        // Back closes the dialog and cancels too.
        answer[0] = null;
        client().onReceivedHttpAuthRequest(web, handler, "a.example", "realm");
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", answer[0]);
    }

    @Test
    public void geolocationAllowAsksAndAnswersPageDenyHidesPanel() {
        // Storage was granted earlier, so no storage prompt is pending when Allow asks.
        start(STORAGE);
        openPage("http://a.example/");
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // The prompt is not answered at once; it shows the tab's permission panel.
        chrome().onGeolocationPermissionsShowPrompt("http://a.example", callback);
        assertTrue(shown(v(R.id.rel_permission_wv_normal)));
        click(R.id.btn_allow_permission_wv_normal);
        assertFalse(shown(v(R.id.rel_permission_wv_normal)));
        // Allow hides the panel and requests only ACCESS_FINE_LOCATION with request code 56; the
        // page gets no answer until the result arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(56, request.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        assertEquals(List.of(), answers);
        // Granted first, as the system would, before the result is delivered to the activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(56, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("http://a.example true"), answers);

        // With the permission denied, Deny hides the panel and leaves the answer list at its
        // single earlier entry.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome().onGeolocationPermissionsShowPrompt("http://b.example", callback);
        click(R.id.btn_deny_permission_wv);
        assertFalse(shown(v(R.id.rel_permission_wv_normal)));
        assertEquals(1, answers.size());
    }

    private static WebChromeClient.FileChooserParams accepting(String type) {
        // Minimal params: one accept type and open mode, with the other members returning null or
        // false.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void pickedFileReachesThePage() {
        start();
        openPage("http://a.example/");
        // With storage already granted, the chooser opens at once and the call returns true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri[][] picked = new Uri[1][];
        assertTrue(chrome().onShowFileChooser(web, uris -> picked[0] = uris, accepting("image/*")));
        // The page's picker is launched wrapped in an ACTION_CHOOSER intent.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/1");
        // A single picked file arrives as the result's data URI and is handed to the page callback
        // as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(List.of(file), List.of(picked[0]));
        // A cancelled picker answers null.
        assertTrue(chrome().onShowFileChooser(web, uris -> picked[0] = uris, accepting("image/*")));
        // A cancelled picker with no result intent answers the page with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void fullScreenVideoShowsItsViewAndReturns() {
        start();
        openPage("http://a.example/");
        // Kept so it can be found after frame_main is detached from the content view.
        View frameMain = a(R.id.frame_main);
        ViewGroup content = a(android.R.id.content);
        View video = new View(activity);
        boolean[] hidden = {false};
        // Showing the video replaces the content view's child with a container holding the video
        // view, so frame_main can no longer be found by id.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertNull(a(R.id.frame_main));
        // Hiding calls the page's hide callback and puts the original frame back, visible.
        chrome().onHideCustomView();
        assertTrue(hidden[0]);
        assertSame(frameMain, content.getChildAt(0));
        assertTrue(shown(frameMain));
    }

    @Test
    public void tabAppliesTextSizeDesktopNoImageSunglassAndTheme() {
        start();
        // Written before the page opens; apply() updates the in-memory preferences at once, so the
        // tab reads them on load.
        activity.getSharedPreferences("pref", 0).edit().putString("key_text_size", "150")
                .putBoolean("DESKTOP_MODE", true).putBoolean("no_image_status", true)
                .putInt("theme_position", 2).apply();
        // Sunglass mode lives in the default preferences file, not in "pref".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sunglass_mode", true).apply();
        openPage("http://a.example/");
        // The text size, stored as the string "150", becomes a text zoom of 150.
        assertEquals(150, web.getSettings().getTextZoom());
        // Desktop mode switches to a user agent containing "X11; Linux".
        assertTrue(web.getSettings().getUserAgentString().contains("X11; Linux"));
        assertFalse(web.getSettings().getLoadsImagesAutomatically());
        assertTrue(shown(v(R.id.sunglassmode_frame)));
        // Theme position 2 colours the tab card with th2_xcolor.
        assertEquals(activity.getResources().getColor(R.color.th2_xcolor),
                ((ColorDrawable) v(R.id.cardView_frag1).getBackground()).getColor());
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void typedAddressRules() {
        start();
        String[][] cases = {
                {"https://a.example/x?q=1", "https://a.example/x?q=1"},
                {"www.example", "http://www.example"},
                {"how to.do", "https://www.google.com/search?q=how to.do"},
                {"http://a.example/ b", "https://www.google.com/search?q=http://a.example/ b"}};
        for (String[] c : cases) {
            // The panel is reopened each round because a load closes it.
            click(R.id.txt_main_normal_frag1);
            enter(c[0]);
            // The input is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], loaded());
        }
    }

    @Test
    public void pageLoadStatesAndTitleColours() {
        start();
        // A page start shows the address in the title bar and turns reload into stop, marked by
        // the stopbrowsing tag.
        client().onPageStarted(web, "https://s.example/", null);
        assertEquals("https://s.example/", text(R.id.txt_main_normal_frag1));
        assertEquals("stopbrowsing", v(R.id.reload_normal_frag1).getTag());
        // Progress reaching 100 turns the button back to refresh.
        chrome().onProgressChanged(web, 100);
        assertEquals("refresh", v(R.id.reload_normal_frag1).getTag());
        page.title = "Secure";
        openPage("https://s.example/");
        // A finished https page colours the title light green; an http page colours it black.
        assertEquals(activity.getResources().getColor(R.color.light_green),
                ((TextView) v(R.id.txt_main_normal_frag1)).getCurrentTextColor());
        page.title = "Plain";
        openPage("http://p.example/");
        assertEquals(activity.getResources().getColor(R.color.black),
                ((TextView) v(R.id.txt_main_normal_frag1)).getCurrentTextColor());
        // With no forward history the next arrow carries the close tag.
        assertEquals("close", v(R.id.img_nextarrow_frag1).getTag());
    }

    @Test
    public void historyKeepsOneRowPerPageAndNoneWithoutAddress() {
        start();
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // An icon arriving before any page has an address writes no history row.
        chrome().onReceivedIcon(web, icon);
        assertEquals(0, new HistoryDbHelper(activity).getAll().size());
        openPage("http://a.example/");
        chrome().onReceivedIcon(web, icon);
        // A second icon for the same page does not add a second row.
        chrome().onReceivedIcon(web, icon);
        assertEquals(1, new HistoryDbHelper(activity).getAll().size());
        openPage("http://b.example/");
        // A different page adds its own row, giving 2.
        chrome().onReceivedIcon(web, icon);
        assertEquals(2, new HistoryDbHelper(activity).getAll().size());
    }

    @Test
    public void backKeyClosesPanelThenWalksHistoryThenGoesHome() {
        start();
        a(R.id.home_search).performClick();
        // Back first closes the address panel; opened from home, it returns home.
        activity.onBackPressed();
        assertFalse(shown(v(R.id.rel_fragment_enterURL)));
        assertTrue(shown(a(R.id.home_layout)));

        openPage("http://a.example/");
        page.pushEntryToHistory("http://a.example/");
        page.pushEntryToHistory("http://b.example/");
        // Over a loaded page, back closes only the panel and stays on the page.
        click(R.id.txt_main_normal_frag1);
        activity.onBackPressed();
        assertFalse(shown(v(R.id.rel_fragment_enterURL)));
        assertFalse(shown(a(R.id.home_layout)));
        // The next back walks the WebView history from b to a.
        activity.onBackPressed();
        assertEquals("http://a.example/", web.getUrl());
        // With history used up, back goes home instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shown(a(R.id.home_layout)));
        assertFalse(shown(a(R.id.web_layout)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileChooserAsksForStorageFirstAndPassesEveryPickedFile() {
        start();
        openPage("http://a.example/");
        Uri[][] picked = new Uri[1][];
        // Without storage the call returns false and requests permission with request code 1.
        assertFalse(chrome().onShowFileChooser(web, uris -> picked[0] = uris, accepting("*/*")));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(chrome().onShowFileChooser(web, uris -> picked[0] = uris, accepting("*/*")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        // Multiple picks arrive as ClipData items; every item is passed on, in order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(List.of(one, two), List.of(picked[0]));
    }

    @Test
    public void geolocationPromptShowsInItsOwnTabGrantedIsAllowedAtOnceRefusalAnswersNo() {
        start(STORAGE);
        // Rebinding with use() points chrome() and v() at the second tab's WebView and views.
        activity.openInNewTab("http://b.example/");
        use(tabs().get(1));
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        chrome().onGeolocationPermissionsShowPrompt("http://b.example", callback);
        // The permission panel appears in the tab that prompted, not the startup tab.
        assertTrue(shown(v(R.id.rel_permission_wv_normal)));
        click(R.id.btn_allow_permission_wv_normal);
        // A denied result answers the waiting page with false.
        activity.onRequestPermissionsResult(56, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("http://b.example false"), answers);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is already granted, a prompt is answered true at once without
        // showing the panel.
        chrome().onGeolocationPermissionsShowPrompt("http://c.example", callback);
        assertEquals(List.of("http://b.example false", "http://c.example true"), answers);
    }

    @Test
    public void pageWithoutIconOrTitleCanBeSavedAndNamed() {
        start();
        // A fresh tab with no page still answers both getters without failing.
        assertEquals("about:blank", activity.getCurrentPageTitle());
        assertEquals("nulllink", activity.getActiveTabUrl());
        openPage("http://a.example/");
        // With no icon received, the favourite is stored with a null image.
        activity.addPageToFavorites();
        List<CachedEntry> favourites = new FavoritesDbHelper(activity).getAll();
        assertEquals("http://a.example/", favourites.get(0).getUrl());
        assertNull(favourites.get(0).getImage());
        // Saving the page adds one offline row.
        activity.savePage();
        assertEquals(1, new OfflineDbHelper(activity).loadPages().size());
    }

    @Test
    public void homeMicSearchesWhatWasSaid() {
        start();
        a(R.id.home_mic).performClick();
        // The mic starts a speech recognition activity for a result.
        Intent voice = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", voice.getAction());
        // The recognised phrases come back as a string list; "cats" is searched with the default
        // Google engine and the page is shown.
        Intent said = new Intent().putStringArrayListExtra("android.speech.extra.RESULTS",
                new ArrayList<>(List.of("cats")));
        shadowOf(activity).receiveResult(voice, Activity.RESULT_OK, said);
        assertEquals("https://www.google.com/search?q=cats", loaded());
        assertTrue(shown(v(R.id.rel_browsing_wv)));
    }
}
