/*
 * Drives MainActivity's settings screen through its real views. Each test starts with a page
 * loaded in the normal tab and settings opened from the menu, then clicks switches, dialog buttons
 * and list items. It then checks the stored preferences, the posted notification, started intents,
 * the databases and what the tab shows afterwards. Every click goes through a helper that drains
 * the main looper, so posted work such as dialogs, visibility changes and preference writes has
 * run before anything is asserted.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.DownloadItem;
import fast.vappsstudio.browser.bookmark.ThumbnailEntry;
import fast.vappsstudio.browser.database.EnterUrlDbHelper;
import fast.vappsstudio.browser.database.HistoryDbHelper;

/** The settings screen, opened from the menu sheet over the current normal tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Page loaded into the normal tab before settings opens; fillStores also uses it as the key
     * for the cookie and the typed URL.
     */
    private static final String PAGE = "http://127.0.0.1/page.html";
    /**
     * Kept so the notification test can deliver a new intent to this same running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * The "pref" file, read back after each switch to check the exact value it stored.
     */
    private SharedPreferences pref;

    /**
     * Idling after setup and after loading runs the work those steps posted, so the menu click
     * below acts on a settled tab.
     */
    @Before
    public void openSettings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        activity.loadInNormalTab(PAGE);
        ShadowLooper.idleMainLooper();
        // The normal tab's WebView, looked up once; the text size and privacy tests read its
        // settings and its last URL.
        webView = activity.findViewById(R.id.myWebView_frag1);
        pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Settings is reached the way a user reaches it, through the menu sheet; the assert fails
        // setup if the settings frame did not become visible.
        click(R.id.main_menu_frag1);
        click(R.id.con_settings);
        assertTrue(shown(R.id.frame_screens));
    }

    /**
     * Every click is followed by draining the main looper, so the asserts after it see the effects
     * of any posted runnables.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Static because it acts on a dialog's own view tree, not the activity's; it idles the looper
     * the same way click does.
     */
    private static void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void textSizeIsStoredAndTheTabAppliesIt() {
        click(R.id.con_settings_textsize);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 5 in the text size list is expected to store the string "120", which the tab
        // later reads back as the int text zoom 120.
        dialog.getListView().performItemClick(null, 5, 5);
        ShadowLooper.idleMainLooper();
        assertEquals("120", pref.getString("key_text_size", null));
        // The zoom is asserted only after going back, which is when the tab is expected to have
        // applied the stored size.
        click(R.id.con_back_mySettings);
        assertEquals(120, webView.getSettings().getTextZoom());
    }

    @Test
    public void searchNotificationPostsAndCancels() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One click turns the switch on and posts the notification, which is then fetched by the
        // id 89 it is posted under.
        click(R.id.con_settings_notificat);
        assertEquals(activity.getString(R.string.on), text(R.id.switch_notification_settings));
        Notification notification = shadowOf(manager).getNotification(89);
        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        // The saved intent behind the content PendingIntent is what a tap delivers: it targets
        // MainActivity and carries extra resset set to "re".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("re", tap.getStringExtra("resset"));

        // Delivered to the running activity, the tap must close settings and open the enter-URL
        // panel.
        controller.newIntent(tap);
        ShadowLooper.idleMainLooper();
        assertFalse(shown(R.id.frame_screens));
        assertTrue(shown(R.id.rel_fragment_enterURL));

        // Tapped after the app has quit, the same intent starts a fresh activity on the panel.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(fresh.findViewById(R.id.rel_fragment_enterURL).isShown());
        ((EditText) fresh.findViewById(R.id.edittxt_enter_url_main)).setText("cats");
        // Enter submits the typed word; a plain word like cats becomes the search URL asserted
        // below.
        fresh.findViewById(R.id.edittxt_enter_url_main)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://www.google.com/search?q=cats",
                shadowOf((WebView) fresh.findViewById(R.id.myWebView_frag1)).getLastLoadedUrl());

        // These clicks act on the first activity, where the switch is turned off again.
        click(R.id.main_menu_frag1);
        click(R.id.con_settings);
        click(R.id.con_settings_notificat);
        // The default true means this passes only if false was written explicitly.
        assertFalse(pref.getBoolean("search_on_notification", true));
        assertNull(shadowOf(manager).getNotification(89));
    }

    @Test
    public void exitSwitchesAreReadWhenLeavingFromHome() {
        HistoryDbHelper history = new HistoryDbHelper(activity);
        // One history row, so an empty list at the end proves that clear-on-exit ran.
        history.insert(new DownloadItem());
        // Both switches start off, so one click each turns them on; the four asserts check both
        // the stored flags and the switch labels.
        click(R.id.con_clear_history);
        click(R.id.con_settings_exit);
        assertTrue(pref.getBoolean("switch_cleardata", false));
        assertTrue(pref.getBoolean("key_confirmexit", false));
        assertEquals(activity.getString(R.string.on), text(R.id.switch_clearHistory));
        assertEquals(activity.getString(R.string.on), text(R.id.sw_confirm_exit));

        // The exit switches only act when leaving from home, so the test returns to the tab and
        // taps its home button before pressing back.
        click(R.id.con_back_mySettings);
        click(R.id.framelayout_home_frag1);
        // With confirm on, back shows a dialog instead of finishing; only its positive button
        // finishes the activity and clears history.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(0, history.getAll().size());
    }

    @Test
    public void exitWithSwitchesOffLeavesAtOnceAndKeepsHistory() {
        // No switch was touched here, so back from home finishes at once with no dialog and the
        // history row stays.
        HistoryDbHelper history = new HistoryDbHelper(activity);
        history.insert(new DownloadItem());
        click(R.id.con_back_mySettings);
        click(R.id.framelayout_home_frag1);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, history.getAll().size());
    }

    /** Fills the three stores that clear data empties. */
    private File fillStores() throws Exception {
        // Puts one item each in history, typed URLs, cookies and the cache dir; the cache file is
        // returned so callers can check whether it survives.
        new HistoryDbHelper(activity).insert(new DownloadItem());
        new EnterUrlDbHelper(activity).insert(new ThumbnailEntry(PAGE, "typed", null));
        CookieManager.getInstance().setCookie(PAGE, "a=1");
        File cached = new File(activity.getCacheDir(), "cached");
        // createNewFile returns false if the file is already there, so this also asserts it did
        // not exist beforehand.
        assertTrue(cached.createNewFile());
        return cached;
    }

    @Test
    public void clearDataClearsWhatIsTicked() throws Exception {
        File cached = fillStores();
        click(R.id.con_settings_cleardata);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each click toggles a checkbox; one click each must tick all three, so they start
        // unticked in this dialog.
        clickIn(dialog, R.id.c_b_history);
        clickIn(dialog, R.id.c_b_cache);
        clickIn(dialog, R.id.c_b_cookie);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new HistoryDbHelper(activity).getAll().size());
        // The typed-URL store is emptied too, with no box of its own; it goes together with
        // history.
        assertEquals(0, new EnterUrlDbHelper(activity).getAll().size());
        assertFalse(cached.exists());
        // A null result means no cookie at all is left for the page.
        assertNull(CookieManager.getInstance().getCookie(PAGE));
    }

    @Test
    public void menuClearDataClearsOnlyWhatIsTicked() throws Exception {
        // Settings is closed first, so the menu's own clear-data entry is reached from the tab.
        click(R.id.con_back_mySettings);
        File cached = fillStores();
        click(R.id.main_menu_frag1);
        click(R.id.con_clear_data);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only history is ticked: history and typed URLs go, while the cache file and the a=1
        // cookie must remain.
        clickIn(dialog, R.id.c_b_history);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new HistoryDbHelper(activity).getAll().size());
        assertEquals(0, new EnterUrlDbHelper(activity).getAll().size());
        assertTrue(cached.exists());
        assertEquals("a=1", CookieManager.getInstance().getCookie(PAGE));
    }

    @Test
    public void privacyDefaultBrowserAndRate() {
        click(R.id.con_settings_br);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK starts a view of the asserted address and dismisses the dialog.
        clickIn(dialog, R.id.button_ok_setDefault);
        assertEquals("https://www.default-app.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        // Rate starts an ACTION_VIEW on the store page for the app's package name.
        click(R.id.con_settings_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=fast.download.privacy.internet.explorer.im", rate.getDataString());

        // Privacy loads its page in the current tab's WebView and hides settings, leaving the web
        // layout shown.
        click(R.id.con_settings_privacy);
        assertEquals("https://www.privacy-policy.example/index.md", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shown(R.id.frame_screens));
        assertTrue(shown(R.id.web_layout));
    }

    @Test
    public void backReturnsToTheTab() {
        // Back returns to the tab that was open, not to home, since setup loaded a page in it.
        click(R.id.con_back_mySettings);
        assertFalse(shown(R.id.frame_screens));
        assertFalse(shown(R.id.home_layout));
        assertTrue(shown(R.id.web_layout));
        click(R.id.main_menu_frag1);
        click(R.id.con_settings);
        // The system back key closes settings just as the back view does.
        activity.onBackPressed();
        assertFalse(shown(R.id.frame_screens));
    }
}
