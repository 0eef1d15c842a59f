/*
 * Runs the whole browser from one activity by switching the visibility of sibling layouts and
 * sending every home, menu and list action to the current tab of the current mode. Tabs are
 * fragments placed in FrameLayouts that the activity creates itself, and each is kept in a map
 * under its container id. A tab's row id, container id and first address wait in tabSetups until
 * the fragment's view exists, when a lifecycle callback hands them over. The current row id and
 * container id of each mode, set through the public setters, decide which fragment
 * currentNormalTab and currentIncognitoTab return, and the visibility of the layouts decides what
 * back does.
 */
package fast.vappsstudio.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.adapter.FavoritesAdapter;
import fast.vappsstudio.browser.adapter.IncognitoTabAdapter;
import fast.vappsstudio.browser.adapter.TabAdapter;
import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.bookmark.TabRecord;
import fast.vappsstudio.browser.database.FavoritesDbHelper;
import fast.vappsstudio.browser.database.HistoryDbHelper;
import fast.vappsstudio.browser.database.IncognitoDbHelper;
import fast.vappsstudio.browser.database.TabsDbHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host of every screen. Its layout (frame_main) stacks the home screen with the favourites
 * grid, the containers of the normal and incognito tabs, the tab switcher, the list screens
 * (bookmarks, history, offline pages, downloads, settings) and the menu sheet. Each tab is a
 * row in TabsDbHelper or IncognitoDbHelper whose "mode" column holds the id of the container its
 * fragment lives in; the fragments and the tab adapters call back into the members below.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Tab containers get ids from here up, away from the ids that aapt and View.generateViewId
     * hand out, so a row's stored container id never names another view.
     */
    private static final int FIRST_CONTAINER_ID = 0x00B10000;

    private ConstraintLayout homeLayout;
    private ConstraintLayout tabsLayout;
    private FrameLayout webLayout;
    private FrameLayout incognitoLayout;
    private FrameLayout menuHost;
    private FrameLayout screenHost;
    private RecyclerView favoritesGrid;
    private RecyclerView tabsList;
    private TextView tabCountText;

    /**
     * Open normal tabs keyed by container id; iteration follows the order the tabs were added, and
     * the text-size, sunglass, theme and permission loops walk it.
     */
    private final Map<Integer, BrowserFragment> normalTabs = new LinkedHashMap<>();
    private final Map<Integer, IncognitoFragment> incognitoTabs = new LinkedHashMap<>();
    /** Row id, container id and first address of each tab fragment whose view is not made yet. */
    private final Map<Fragment, Object[]> tabSetups = new HashMap<>();
    /**
     * Each new tab takes this id and advances it. onCreate first lifts it past every stored
     * container id, e.g. stored modes 0x00B10000 and 0x00B10003 make the next tab 0x00B10004.
     */
    private int nextContainerId = FIRST_CONTAINER_ID;
    /**
     * -1 until a normal tab is current; the container id picks the fragment, and the row id goes
     * to loads.
     */
    private int normalContainer = -1;
    private int normalRowId = -1;
    /**
     * Used only as a fallback card position when the switcher finds no row for the current
     * container; 1 means the first card.
     */
    private int normalTabNumber = 1;
    private int incognitoContainer = -1;
    private int incognitoRowId = -1;
    private int incognitoTabNumber = 1;
    private boolean incognitoMode;
    /**
     * Set by enableBackButton and disableBackButton; it decides whether back on home hides home or
     * leaves the app.
     */
    private boolean homeBackEnabled;
    /**
     * True after a long press puts the favourites grid in edit mode; back then rebuilds the normal
     * grid instead of leaving.
     */
    private boolean editingFavorites;

    // ------------------------------------------------------------------ start

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are rebuilt from their rows below, so no saved fragment state is restored into
        // containers that do not exist yet.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        homeLayout = findViewById(R.id.home_layout);
        tabsLayout = findViewById(R.id.tabs_layout);
        webLayout = findViewById(R.id.web_layout);
        incognitoLayout = findViewById(R.id.inco_layout);
        menuHost = findViewById(R.id.frame_menu_webviewNormal);
        screenHost = findViewById(R.id.frame_screens);
        favoritesGrid = findViewById(R.id.rv_favorites);
        tabsList = findViewById(R.id.rv_tabs);
        tabCountText = findViewById(R.id.home_tab_count);
        // Favourites sit in four columns, and the tab switcher is a vertical list.
        favoritesGrid.setLayoutManager(new GridLayoutManager(this, 4));
        tabsList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.home_search).setOnClickListener(v -> openAddressPanel(1));
        findViewById(R.id.home_mic).setOnClickListener(v -> openAddressPanel(2));
        // As the tab's own tabs button does, a tab with a page saves itself before the switcher
        // lists it; a tab with none stays a home card.
        findViewById(R.id.home_tabs).setOnClickListener(v -> {
            if (incognitoMode) {
                if (!currentIncognitoTab().getCurrentTitle().equals("about:blank")) {
                    currentIncognitoTab().prepareIncognitoTabCopy();
                }
                showIncognitoTabsScreen();
                // The switcher is shown first, then its adapter is set with the current container,
                // so the current tab's card is the one marked.
                openIncognitoTabsContainer(incognitoContainer);
            } else {
                if (!currentNormalTab().getCurrentTitle().equals("about:blank")) {
                    currentNormalTab().saveCurrentTab();
                }
                showTabsScreen();
                openTabsContainer(normalContainer);
            }
        });

        // Registered before any tab is added, so every tab fragment added below reaches setUpTab;
        // false limits the callback to this manager's own fragments, not their child fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                setUpTab(f);
            }
        }, false);

        // Incognito tabs never outlive the app; normal tabs are brought back from their rows.
        IncognitoDbHelper incognitoDb = new IncognitoDbHelper(this);
        // The incognito table is emptied before any row is read, so incognito tabs always start
        // from none.
        incognitoDb.clear();
        incognitoDb.close();
        // Every launch starts in normal mode, and the stored isIncognitoMode flag is set to match.
        setIncognitoMode(false);
        List<TabRecord> rows = loadTabRows(false);
        // This pass runs before any tab is created, so no new container can reuse an id that a
        // stored row holds; a mode that is not a number makes parseInt throw.
        for (TabRecord row : rows) {
            nextContainerId = Math.max(nextContainerId, Integer.parseInt(row.getMode()) + 1);
        }
        for (TabRecord row : rows) {
            String link = row.getLink();
            // Only links starting with http or file are reloaded; a blank tab's empty link, or
            // anything else, gives null, and that tab opens with no page.
            addNormalTab(row.getId(), Integer.parseInt(row.getMode()),
                    link != null && (link.startsWith("http") || link.startsWith("file")) ? link : null);
        }
        // With no stored tabs a fresh blank tab is made; otherwise the first row in table order
        // becomes the current tab, and its container is the only one shown.
        if (rows.isEmpty()) {
            initTabs2();
        } else {
            setCurrentNormalRowId(String.valueOf(rows.get(0).getId()));
            setCurrentNormalContainer(rows.get(0).getMode());
            showSlotById(normalContainer);
        }
        // Whatever tab is current, the app opens on home with the normal tab layout hidden.
        hideWebViewContainer();
        showHomeScreen();
        applyTheme();
        setupFavoritesGrid2();
        updateTabCount();
    }

    /** By now the current tab has made its view, so the notification's intent can open its panel. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        handleResetIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleResetIntent(intent);
    }

    /**
     * The search notification comes back with extra "resset": every screen over the tabs closes
     * and the current tab's address panel opens for a new search.
     */
    private void handleResetIntent(Intent intent) {
        if (intent != null && intent.hasExtra("resset")) {
            // Order: the menu sheet closes, the list screen is removed, the switcher hides, then
            // the address panel opens, which also hides home.
            hideFragmentHost();
            removeScreen();
            hideTabsLayout();
            openAddressPanel(1);
        }
    }

    /** Opens the current tab's address panel from home: 2 starts voice search, 1 typing. */
    private void openAddressPanel(int mode) {
        // Home is hidden first, and that makes the current mode's layout visible before the tab
        // opens its panel.
        hideHomeScreen();
        if (incognitoMode) {
            currentIncognitoTab().openEnterUrlMode(mode);
        } else {
            currentNormalTab().setEnterUrlMode(mode);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost thing first: the menu sheet, then a list screen, then the
        // switcher, then home; only when none of them is showing does it reach the tab.
        if (menuHost.getVisibility() == View.VISIBLE) {
            hideFragmentHost();
        } else if (screenHost.getVisibility() == View.VISIBLE) {
            // The tab under the screen is brought back before the screen is removed.
            restoreCurrentTab();
            removeScreen();
        } else if (tabsLayout.getVisibility() == View.VISIBLE) {
            hideTabsLayout();
        } else if (homeLayout.getVisibility() == View.VISIBLE) {
            if (editingFavorites) {
                setupFavoritesGrid2();
            } else if (homeBackEnabled) {
                hideHomeScreen();
            } else {
                leaveApp();
            }
        } else if (incognitoMode) {
            currentIncognitoTab().handleBackPress();
        } else if (currentNormalTab().isChromeHidden) {
            currentNormalTab().showChrome();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            currentNormalTab().handleBack();
        }
    }

    /**
     * Leaving from home asks first when confirm-exit is on, and clears the history on the way
     * out when clear-history-on-exit is on.
     */
    private void leaveApp() {
        SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Both keys default to false, so with no stored settings, back on home finishes at once
        // and keeps the history.
        if (prefs.getBoolean("key_confirmexit", false)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.exit_browser)
                    .setPositiveButton(R.string.ok, (dialog, which) -> exitApp(prefs))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            exitApp(prefs);
        }
    }

    private void exitApp(SharedPreferences prefs) {
        if (prefs.getBoolean("switch_cleardata", false)) {
            HistoryDbHelper history = new HistoryDbHelper(this);
            history.clearAll();
            history.close();
        }
        finish();
    }

    /**
     * Answers reach the activity for requests made through ActivityCompat; a tab's geolocation
     * prompt (56) waits for its answer in the tab, so every tab gets it and the one holding the
     * page's callback answers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes go only to the superclass.
        if (requestCode == 56) {
            for (BrowserFragment tab : normalTabs.values()) {
                tab.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            for (IncognitoFragment tab : incognitoTabs.values()) {
                tab.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    // ------------------------------------------------------------------ tabs

    private BrowserFragment currentNormalTab() {
        // Returns the tab registered under normalContainer. Callers use the result directly, so a
        // tab must be registered there before any of them runs; Map.get gives null otherwise.
        return normalTabs.get(normalContainer);
    }

    private IncognitoFragment currentIncognitoTab() {
        return incognitoTabs.get(incognitoContainer);
    }

    /**
     * The container fills its parent and carries the id that the fragment transaction targets, so
     * it must be in the hierarchy before the fragment is added to it.
     */
    private FrameLayout newContainer(ViewGroup parent, int containerId) {
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        parent.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    private void addNormalTab(int rowId, int containerId, String url) {
        newContainer(webLayout, containerId);
        BrowserFragment tab = new BrowserFragment();
        normalTabs.put(containerId, tab);
        // The setup entry goes in before the commit, because the commit can create the fragment's
        // view at once and setUpTab, fired from the lifecycle callback, needs the entry then; if
        // the view is made later, the entry waits until then.
        tabSetups.put(tab, new Object[]{rowId, containerId, url});
        getSupportFragmentManager().beginTransaction().add(containerId, tab).commitNow();
    }

    private void addIncognitoTab(int rowId, int containerId, String url) {
        newContainer(incognitoLayout, containerId);
        IncognitoFragment tab = new IncognitoFragment();
        incognitoTabs.put(containerId, tab);
        tabSetups.put(tab, new Object[]{rowId, containerId, url});
        getSupportFragmentManager().beginTransaction().add(containerId, tab).commitNow();
    }

    /** Gives a tab fragment its row and container ids, and its first page, once its view exists. */
    private void setUpTab(Fragment fragment) {
        // Removing the entry makes the setup run once per fragment; a later view of the same
        // fragment, or a fragment that is not a tab, finds no entry and returns.
        Object[] setup = tabSetups.remove(fragment);
        if (setup == null) {
            return;
        }
        // Entry layout: [0] row id, [1] container id, [2] first address or null.
        int rowId = (Integer) setup[0];
        String url = (String) setup[2];
        if (fragment instanceof BrowserFragment) {
            BrowserFragment tab = (BrowserFragment) fragment;
            tab.setTabId(rowId);
            tab.setContainerId((Integer) setup[1]);
            // A null address leaves the tab without a load, as for blank tabs and restored tabs
            // whose link is not http or file.
            if (url != null) {
                tab.loadUrlFromOutside(url, rowId);
            }
        } else {
            IncognitoFragment tab = (IncognitoFragment) fragment;
            tab.setHiddenIdText(rowId);
            tab.setHiddenContainerText((Integer) setup[1]);
            if (url != null) {
                tab.loadPageUrl(url, rowId);
            }
        }
    }

    /**
     * A new tab row: a blank tab ("about:home", shown as home) or one opened on an address, whose
     * title stays empty until the tab saves its page.
     */
    private int insertTabRow(boolean incognito, String url, int containerId) {
        // The arguments are title, link, mode (the container id as text) and null, e.g. a blank
        // tab in container 0x00B10005 stores title "about:home", link "" and mode "11599877".
        TabRecord row = new TabRecord(url == null ? "about:home" : "", url == null ? "" : url,
                String.valueOf(containerId), null);
        if (incognito) {
            IncognitoDbHelper db = new IncognitoDbHelper(this);
            db.insertTab(row);
            db.close();
        } else {
            TabsDbHelper db = new TabsDbHelper(this);
            db.insertTab(row);
            db.close();
        }
        // The insert's result is not used: the rows are read back, and the one whose mode equals
        // the new container id gives the row id, or -1 when none does.
        for (TabRecord saved : loadTabRows(incognito)) {
            if (String.valueOf(containerId).equals(saved.getMode())) {
                return saved.getId();
            }
        }
        return -1;
    }

    /** The tab rows of one mode, in table order. */
    private List<TabRecord> loadTabRows(boolean incognito) {
        List<TabRecord> rows;
        if (incognito) {
            IncognitoDbHelper db = new IncognitoDbHelper(this);
            rows = db.loadTabs();
            db.close();
        } else {
            TabsDbHelper db = new TabsDbHelper(this);
            rows = db.loadTabs();
            db.close();
        }
        return rows;
    }

    /** A new normal tab that becomes the current one; with an address, its page is shown. */
    private void openNormalTab(String url) {
        // Post-increment: the tab takes the current value, and the next tab gets the one after.
        int containerId = nextContainerId++;
        int rowId = insertTabRow(false, url, containerId);
        addNormalTab(rowId, containerId, url);
        // Mode, current ids and the shown container all move to the new tab, but the web layout
        // itself is not made visible here; openInNewTab calls hideHomeScreen afterwards for that.
        setIncognitoMode(false);
        setCurrentNormalRowId(String.valueOf(rowId));
        setCurrentNormalContainer(String.valueOf(containerId));
        showSlotById(containerId);
        hideIncognitoLayout();
        applyNormalTheme();
        updateTabCount();
    }

    private void openIncognitoTabWith(String url) {
        int containerId = nextContainerId++;
        int rowId = insertTabRow(true, url, containerId);
        addIncognitoTab(rowId, containerId, url);
        setIncognitoMode(true);
        setCurrentIncognitoRowId(String.valueOf(rowId));
        setCurrentIncognitoContainer(String.valueOf(containerId));
        showTab(containerId);
        hideWebLayout();
        applyIncognitoTheme();
        updateTabCount();
    }

    public void setIncognitoMode(boolean incognito) {
        incognitoMode = incognito;
        // The flag is also written to the pref file as isIncognitoMode; apply writes it in the
        // background.
        getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("isIncognitoMode", incognito).apply();
    }

    public boolean isIncognitoMode() {
        return incognitoMode;
    }

    /** The current normal tab's row id, as text (a tab card passes its row id). */
    public void setCurrentNormalRowId(String rowId) {
        // Text that is not a whole number makes parseInt throw and leaves the field unchanged.
        normalRowId = Integer.parseInt(rowId);
    }

    public void setCurrentIncognitoRowId(String rowId) {
        incognitoRowId = Integer.parseInt(rowId);
    }

    /** The current normal tab's container id, as stored in its row's mode column. */
    public void setCurrentNormalContainer(String containerId) {
        normalContainer = Integer.parseInt(containerId);
    }

    public void setCurrentIncognitoContainer(String containerId) {
        incognitoContainer = Integer.parseInt(containerId);
    }

    /** The 1-based number of the current tab, the card the switcher marks when it opens. */
    public void setNormalTabNumber(int number) {
        normalTabNumber = number;
    }

    public void setIncognitoTabNumber(int number) {
        incognitoTabNumber = number;
    }

    public int getCurrentNormalTabId() {
        return normalRowId;
    }

    public int getCurrentIncognitoTabId() {
        return incognitoRowId;
    }

    /** Shows the container of that normal tab and hides the others. */
    public void showSlotById(int containerId) {
        // Only direct children of webLayout are touched: the container with the matching id is
        // shown, and every other one is GONE, so hidden tabs take no layout space.
        for (int i = 0; i < webLayout.getChildCount(); i++) {
            View child = webLayout.getChildAt(i);
            child.setVisibility(child.getId() == containerId ? View.VISIBLE : View.GONE);
        }
    }

    public void showTab(int containerId) {
        for (int i = 0; i < incognitoLayout.getChildCount(); i++) {
            View child = incognitoLayout.getChildAt(i);
            child.setVisibility(child.getId() == containerId ? View.VISIBLE : View.GONE);
        }
    }

    /** Brings a normal tab's page back to life: media, timers, text size, theme and sunglass. */
    public void resumeTab(int containerId) {
        // The container must belong to an open normal tab; Map.get gives null otherwise.
        normalTabs.get(containerId).applyPreferences();
    }

    /** The same for an incognito tab, at the step where the normal switcher resumes its tab. */
    public void resumeIncognitoTab(int containerId) {
        incognitoTabs.get(containerId).reloadSettings();
    }

    public void showWebLayout() {
        webLayout.setVisibility(View.VISIBLE);
    }

    public void hideWebLayout() {
        webLayout.setVisibility(View.GONE);
    }

    public void showIncognitoLayout() {
        incognitoLayout.setVisibility(View.VISIBLE);
    }

    public void hideIncognitoLayout() {
        incognitoLayout.setVisibility(View.GONE);
    }

    public void hideWebViewContainer() {
        hideWebLayout();
    }

    /** The normal tab switcher; openTabsContainer then fills it. */
    public void showTabsScreen() {
        tabsLayout.setVisibility(View.VISIBLE);
    }

    /** Lists the normal tabs with the card of this container marked as the current one. */
    public void openTabsContainer(int containerId) {
        List<TabRecord> tabs = loadTabRows(false);
        // The marked card is the position of the row whose mode matches the container;
        // normalTabNumber is used only when no row matches.
        tabsList.setAdapter(new TabAdapter(tabs, this, indexOf(tabs, containerId, normalTabNumber)));
    }

    /** The incognito switcher, the incognito tab's counterpart of showTabsScreen. */
    public void showIncognitoTabsScreen() {
        tabsLayout.setVisibility(View.VISIBLE);
    }

    public void openIncognitoTabsContainer(int containerId) {
        List<TabRecord> tabs = loadTabRows(true);
        tabsList.setAdapter(new IncognitoTabAdapter(tabs, this, indexOf(tabs, containerId, incognitoTabNumber)));
    }

    /**
     * E.g. rows with modes "11599872" and "11599874" and container 11599874 give 1; a container
     * with no row and a fallback number of 1 give 0.
     */
    private static int indexOf(List<TabRecord> tabs, int containerId, int fallbackNumber) {
        for (int i = 0; i < tabs.size(); i++) {
            if (String.valueOf(containerId).equals(tabs.get(i).getMode())) {
                return i;
            }
        }
        return fallbackNumber - 1;
    }

    public void hideTabsLayout() {
        tabsLayout.setVisibility(View.GONE);
    }

    /** Closing a normal tab's card drops its fragment and container; the card's row goes too. */
    public void removeTab(String tabId) {
        int containerId = Integer.parseInt(tabId);
        // The tab leaves the map before its fragment is removed, so later loops over normalTabs no
        // longer reach it; a container with no tab gives null, and only the view is removed.
        removeTabView(normalTabs.remove(containerId), webLayout, containerId);
        // A new current tab is picked only when the closed one was current and others remain;
        // closing the last tab picks none here.
        if (containerId == normalContainer && !normalTabs.isEmpty()) {
            selectFirstTab(false, containerId);
        }
        // The card's row is deleted only after this returns, so the count is that of the fragments.
        tabCountText.setText(String.valueOf(normalTabs.size()));
    }

    public void removeTabFragment(String tabId) {
        int containerId = Integer.parseInt(tabId);
        removeTabView(incognitoTabs.remove(containerId), incognitoLayout, containerId);
        if (containerId == incognitoContainer && !incognitoTabs.isEmpty()) {
            selectFirstTab(true, containerId);
        }
        // The card's row is deleted only after this returns, so the count is that of the fragments.
        tabCountText.setText(String.valueOf(incognitoTabs.size()));
    }

    private void removeTabView(Fragment tab, ViewGroup parent, int containerId) {
        if (tab != null) {
            // commitNow removes the fragment before its container view is taken out of the parent.
            getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        }
        parent.removeView(parent.findViewById(containerId));
    }

    /** After the current tab closes, the first other tab of that mode becomes the current one. */
    private void selectFirstTab(boolean incognito, int closedContainer) {
        // The closed card's row is still in the table when this runs, so its container is skipped;
        // the first other row in table order wins.
        for (TabRecord row : loadTabRows(incognito)) {
            if (!String.valueOf(closedContainer).equals(row.getMode())) {
                if (incognito) {
                    setCurrentIncognitoRowId(String.valueOf(row.getId()));
                    setCurrentIncognitoContainer(row.getMode());
                    showTab(incognitoContainer);
                } else {
                    setCurrentNormalRowId(String.valueOf(row.getId()));
                    setCurrentNormalContainer(row.getMode());
                    showSlotById(normalContainer);
                }
                return;
            }
        }
    }

    /** The last normal tab closed: the home screen gets a fresh normal tab. */
    public void initTabs2() {
        // openNormalTab makes the fresh tab current, then the web layout is hidden and home shown,
        // so the tab waits behind home.
        openNormalTab(null);
        hideWebViewContainer();
        showHomeScreen();
    }

    /** The last incognito tab closed: a fresh incognito tab, and the mode stays incognito. */
    public void initTabs() {
        // Incognito mode stays on because openIncognitoTabWith set it; the incognito layout is
        // hidden and home is shown over it.
        openIncognitoTabWith(null);
        hideIncognitoLayout();
        showPromoFrame();
    }

    public void refreshTabs() {
        updateTabCount();
    }

    public void refreshSpeedDial() {
        setupFavoritesGrid2();
    }

    /** The tab count shown on home is the number of tabs of the current mode. */
    public void updateTabCount() {
        // Counts the stored rows of the current mode only, e.g. three normal rows show 3 in normal
        // mode even while incognito tabs exist.
        tabCountText.setText(String.valueOf(loadTabRows(incognitoMode).size()));
    }

    public void updateHistoryCount() {
        updateTabCount();
    }

    public void updateNavigationState() {
        updateTabCount();
    }

    /** Long-press "open in new tab" of a normal tab, which has saved itself already. */
    public void openInNewTab(String url) {
        openNormalTab(url);
        hideHomeScreen();
    }

    /** A new incognito tab on url; the normal tab has saved itself already. */
    public void openInIncognitoTab(String url, boolean fromImage) {
        hideWebLayout();
        openIncognitoTabWith(url);
        hideHomeScreen();
    }

    /** Bookmark row "open incognito" from normal mode: the same as openInIncognitoTab. */
    public void switchTabAndLoad(String url, boolean fromBookmark) {
        openInIncognitoTab(url, fromBookmark);
    }

    /** Long-press "open in new tab" of an incognito tab: another incognito tab on url. */
    public void openInNewIncognitoTab(String url) {
        openInIncognitoTab(url, false);
    }

    /** Leaves incognito for a new normal tab on url. */
    public void switchToTab(String url, boolean fromBookmark) {
        // The incognito layout is hidden first; openNormalTab then switches the mode to normal.
        hideIncognitoLayout();
        openInNewTab(url);
    }

    // ------------------------------------------------------------------ home screen

    public void showHomeScreen() {
        homeLayout.setVisibility(View.VISIBLE);
    }

    public void showPromoFrame() {
        showHomeScreen();
    }

    public void hideOverlay() {
        homeLayout.setVisibility(View.GONE);
    }

    /** Hides home before the current tab shows a page, and shows that tab's container. */
    public void hideHomeScreen() {
        // The switcher is hidden too, and the current mode's layout is made visible; which
        // container shows inside it was already chosen by showSlotById or showTab.
        hideOverlay();
        hideTabsLayout();
        if (incognitoMode) {
            showIncognitoLayout();
        } else {
            showWebLayout();
        }
    }

    public void closeMainMenu() {
        hideFragmentHost();
        hideHomeScreen();
    }

    public void prepareHomeScreen() {
        hideWebViewContainer();
    }

    public void showHomeAfterCancel() {
        showHomeScreen();
    }

    public void showHomeHideTab() {
        hideIncognitoLayout();
        showHomeScreen();
    }

    public void showHomeHideTabAlt() {
        showHomeHideTab();
    }

    public void hideWebShowHome() {
        hideWebViewContainer();
        showHomeScreen();
    }

    /** Home's content: the favourites grid again. */
    public void refreshHomeScreen() {
        setupFavoritesGrid2();
    }

    public void onReturnHome() {
        applyTheme();
    }

    /** True while the page of the current tab is shown. */
    public boolean isBrowserVisible() {
        // The page counts as visible only when home is hidden and the current mode's layout is
        // shown; the switcher, menu sheet and list screens are not checked.
        return homeLayout.getVisibility() != View.VISIBLE
                && (incognitoMode ? incognitoLayout : webLayout).getVisibility() == View.VISIBLE;
    }

    /** True while home is hidden over the incognito tab, so back walks the page's history. */
    public boolean isContainerHidden() {
        return isBrowserVisible();
    }

    /** Back on home returns to the page of the current tab. */
    public void enableBackButton() {
        homeBackEnabled = true;
    }

    /** Back on home leaves the app: the current tab has no page to return to. */
    public void disableBackButton() {
        homeBackEnabled = false;
    }

    /**
     * Fills the favourites grid: the stored sites and the "+" tile, or in edit mode the sites
     * alone with their delete crosses.
     */
    private void fillFavoritesGrid(int editMode) {
        FavoritesAdapter adapter = new FavoritesAdapter(this, editMode, this);
        FavoritesDbHelper db = new FavoritesDbHelper(this);
        List<CachedEntry> favorites = db.getAll();
        db.close();
        for (int i = 0; i < favorites.size(); i++) {
            // Sites keep their stored order from index 0. In normal mode the add tile comes last,
            // carrying the link "addnewitems" in place of an address.
            adapter.addItem(i, favorites.get(i));
        }
        if (editMode == 0) {
            adapter.addItem(favorites.size(), new CachedEntry(getString(R.string.add), "addnewitems", null));
        }
        favoritesGrid.setAdapter(adapter);
    }

    public void setupFavoritesGrid() {
        // Edit mode (1) lists the sites without the add tile; editingFavorites is set separately,
        // by showEditFavorites.
        fillFavoritesGrid(1);
    }

    public void setupFavoritesGrid2() {
        // The flag is cleared before the grid is rebuilt with the add tile, so the next back on
        // home no longer takes the edit branch.
        editingFavorites = false;
        fillFavoritesGrid(0);
    }

    public void onBookmarkAdded() {
        setupFavoritesGrid2();
    }

    /** A long press puts the grid in edit mode until back is pressed. */
    public void showEditFavorites() {
        editingFavorites = true;
    }

    public void showAddSiteDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add, null);
        EditText titleText = view.findViewById(R.id.editxt_add_title);
        EditText urlText = view.findViewById(R.id.editxt_add_url);
        new AlertDialog.Builder(this)
                .setTitle(R.string.addsite)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String url = urlText.getText().toString().trim();
                    if (url.isEmpty()) {
                        return;
                    }
                    if (!url.contains("://")) {
                        url = "http://" + url;
                    }
                    FavoritesDbHelper db = new FavoritesDbHelper(this);
                    db.insert(new CachedEntry(titleText.getText().toString(), url, null));
                    db.close();
                    setupFavoritesGrid2();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** A favourite tapped in normal mode opens in the current normal tab. */
    public void openFavoriteInNormalTab(int tabId, String url, int unused) {
        // The int arguments after tabId are not read; the current normal tab loads the address
        // under the given row id.
        setIncognitoMode(false);
        hideHomeScreen();
        currentNormalTab().loadUrlFromOutside(url, tabId);
    }

    /** A favourite tapped in incognito mode opens in the current incognito tab. */
    public void openFavoriteInIncognitoTab(int tabId, String url, int unused) {
        hideHomeScreen();
        currentIncognitoTab().loadPageUrl(url, tabId);
    }

    /** Colours of the activity's own views in normal mode: the stored theme. */
    public void applyNormalTheme() {
        // Index 0 colours the backgrounds of home and the switcher, 1 the tab count's text, and 2
        // the status bar.
        int[] colors = themeColors();
        homeLayout.setBackgroundColor(colors[0]);
        tabsLayout.setBackgroundColor(colors[0]);
        tabCountText.setTextColor(colors[1]);
        getWindow().setStatusBarColor(colors[2]);
    }

    public void applyIncognitoTheme() {
        // Incognito colours come from fixed resources and do not depend on theme_position.
        homeLayout.setBackgroundColor(getResources().getColor(R.color.inco));
        tabsLayout.setBackgroundColor(getResources().getColor(R.color.inco));
        tabCountText.setTextColor(Color.WHITE);
        getWindow().setStatusBarColor(getResources().getColor(R.color.inco_primary_dark));
    }

    /** Re-applies the current mode's colours, and the stored theme to the favourites' titles. */
    public void applyTheme() {
        if (incognitoMode) {
            applyIncognitoTheme();
        } else {
            applyNormalTheme();
        }
        // There is no adapter before the grid's first fill, so the refresh is skipped then.
        if (favoritesGrid.getAdapter() != null) {
            favoritesGrid.getAdapter().notifyDataSetChanged();
        }
    }

    /** Background, text and bar colours of theme_position 0-5. */
    private int[] themeColors() {
        // theme_position defaults to 0 when it was never stored.
        int theme = getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("theme_position", 0);
        int[][] ids = {
                {R.color.white, R.color.black, R.color.th0_xcolor},
                {R.color.th1_color, R.color.white, R.color.th1_xcolor},
                {R.color.th2_color, R.color.white, R.color.th2_xcolor},
                {R.color.th3_color, R.color.white, R.color.th3_xcolor},
                {R.color.th4_color, R.color.white, R.color.th4_xcolor},
                {R.color.th5_color, R.color.black, R.color.th5_xcolor}};
        // A stored position outside 0-5 falls back to row 0, e.g. 7 gets the same colours as
        // position 0.
        int[] row = ids[theme >= 0 && theme < ids.length ? theme : 0];
        return new int[]{getResources().getColor(row[0]), getResources().getColor(row[1]),
                getResources().getColor(row[2])};
    }

    /** No ad network is built in: the ad containers stay empty, so there is nothing to reload. */
    public void resetNativeAd() {
    }

    /** No ad network is built in, as resetNativeAd. */
    public void refreshNormalAds() {
    }

    /** No ad network is built in, as resetNativeAd. */
    public void refreshIncognitoAds() {
    }

    // ------------------------------------------------------------------ menu sheet and page actions

    /** Shows the menu sheet; the flag is stored as mode_mainmenu, which greys out page items. */
    public void showMenu(boolean homeMenu) {
        getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("mode_mainmenu", homeMenu).apply();
        menuHost.setVisibility(View.VISIBLE);
        // bringToFront moves the sheet to the end of its parent's children, so it draws above its
        // siblings.
        menuHost.bringToFront();
    }

    public void toggleMainMenu(boolean homeMenu) {
        showMenu(homeMenu);
    }

    public void hideFragmentHost() {
        menuHost.setVisibility(View.GONE);
    }

    /** The current page's title, for the bookmark that the menu adds. */
    public String getCurrentPageTitle() {
        return incognitoMode ? currentIncognitoTab().getCurrentTitle() : currentNormalTab().getCurrentTitle();
    }

    public String getActiveTabUrl() {
        return incognitoMode ? currentIncognitoTab().getCurrentLink() : currentNormalTab().getCurrentUrl();
    }

    /** The current page's icon as PNG bytes, for the bookmark that the menu adds. */
    public byte[] getCurrentFaviconBytes() {
        return incognitoMode ? currentIncognitoTab().getFaviconBytes() : currentNormalTab().getFaviconBytes();
    }

    /** Menu "Add to home page": the page joins the favourites grid. */
    public void addPageToFavorites() {
        if (incognitoMode) {
            currentIncognitoTab().addCurrentPageToBookmarks();
        } else {
            currentNormalTab().saveBookmark();
        }
    }

    /** Menu "Copy link". */
    public void copyPageLink() {
        if (incognitoMode) {
            currentIncognitoTab().copyCurrentUrl();
        } else {
            currentNormalTab().copyUrlToClipboard();
        }
    }

    public void sharePage() {
        if (incognitoMode) {
            currentIncognitoTab().sharePage();
        } else {
            currentNormalTab().sharePage();
        }
    }

    /** Menu "Print". */
    public void printCurrentPage() {
        if (incognitoMode) {
            currentIncognitoTab().printCurrentPage(this);
        } else {
            currentNormalTab().printCurrentPage(this);
        }
    }

    public void showFindInPage() {
        if (incognitoMode) {
            currentIncognitoTab().openFindBar(this);
        } else {
            currentNormalTab().openFindBar(this);
        }
    }

    /** Menu "Save page": a web archive listed as an offline page. */
    public void savePage() {
        if (incognitoMode) {
            currentIncognitoTab().saveOfflinePage();
        } else {
            currentNormalTab().saveWebArchive();
        }
    }

    /** Menu text size: the new zoom in percent goes to every open tab. */
    public void applyTabSetting(int percent) {
        for (BrowserFragment tab : normalTabs.values()) {
            tab.setTextZoom(percent);
        }
        for (IncognitoFragment tab : incognitoTabs.values()) {
            tab.setTextZoom(percent);
        }
    }

    /** Desktop mode turned off: the current tab reloads with the mobile user agent. */
    public void useMobileUserAgent() {
        if (incognitoMode) {
            currentIncognitoTab().applyMobileUserAgent();
            currentIncognitoTab().reloadPage();
        } else {
            currentNormalTab().setMobileUserAgent();
            // The user agent is set before the reload, so the reloaded page is requested with it.
            currentNormalTab().reloadPage();
        }
    }

    /** Desktop mode turned on: the current tab reloads with the desktop user agent. */
    public void useDesktopUserAgent() {
        if (incognitoMode) {
            currentIncognitoTab().applyDesktopUserAgent();
            currentIncognitoTab().reloadPage();
        } else {
            currentNormalTab().setDesktopUserAgent();
            currentNormalTab().reloadPage();
        }
    }

    /** Menu "No image": flips no_image_status and the current tab reloads with it. */
    public void toggleNoImage() {
        SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // A missing key counts as false, so the first toggle stores true.
        prefs.edit().putBoolean("no_image_status", !prefs.getBoolean("no_image_status", false)).apply();
        if (incognitoMode) {
            currentIncognitoTab().reloadPage();
        } else {
            currentNormalTab().reloadPage();
        }
    }

    /** Sunglass mode was flipped: every tab shows or hides its dimming layer. */
    public void updateSunglassMode() {
        for (BrowserFragment tab : normalTabs.values()) {
            tab.updateSunglassMode();
        }
        for (IncognitoFragment tab : incognitoTabs.values()) {
            tab.updateSunglassMode();
        }
    }

    public void hideSystemUi() {
        // The status and navigation bars hide; with IMMERSIVE_STICKY, a swipe shows them for a
        // moment without clearing these flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void hideTopBar() {
        hideSystemUi();
    }

    /** Menu "Full screen": the current tab hides its bars; back brings them back. */
    public void enterFullScreen() {
        if (incognitoMode) {
            currentIncognitoTab().enterFullscreen();
        } else {
            currentNormalTab().hideChrome();
        }
    }

    /** Fullscreen video swaps the whole content for the video's view, then frame_main again. */
    public void setView(View view) {
        setContentView(view);
    }

    /** Visit and save times are stored as epoch milliseconds, which the lists parse. */
    public String getCurrentDate() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The languages of the translate addresses, in TranslateUrlProvider's order, named from the
     * language code each address carries.
     */
    public void showTranslateDialog() {
        TranslateUrlProvider provider = new TranslateUrlProvider();
        // The array size sets how many provider indexes, 0 to 103, get a name; a name's position
        // in the dialog is the index later passed to translatePage.
        String[] names = new String[104];
        for (int i = 0; i < names.length; i++) {
            String address = provider.buildTranslateUrl(i, "");
            // The code is the text between "tl=" and "&u=", e.g. an address containing tl=fr&u=
            // gives fr, shown as French. Every address must contain both markers in that order, or
            // substring throws.
            String code = address.substring(address.indexOf("tl=") + 3, address.indexOf("&u="));
            names[i] = Locale.forLanguageTag(code).getDisplayName(Locale.ENGLISH);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.translate)
                .setItems(names, (dialog, which) -> {
                    if (incognitoMode) {
                        currentIncognitoTab().translatePage(which);
                    } else {
                        currentNormalTab().translatePage(which);
                    }
                })
                .show();
    }

    /**
     * Stores the picked theme_position (0-5); home, the tabs and the menu sheets take its
     * colours at once.
     */
    public void showThemeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.themes)
                .setItems(getResources().getStringArray(R.array.theme_names), (dialog, which) -> {
                    // The position is stored first because applyTheme reads theme_position through
                    // themeColors; the tab fragments' own theme methods run after it.
                    getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("theme_position", which).apply();
                    applyTheme();
                    for (BrowserFragment tab : normalTabs.values()) {
                        tab.applyThemeColors();
                    }
                    for (IncognitoFragment tab : incognitoTabs.values()) {
                        tab.applyTheme();
                    }
                    // Detaching and attaching each NormalBrowserFragment rebuilds its view after
                    // the new position is stored.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof NormalBrowserFragment) {
                            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitNow();
                        }
                    }
                })
                .show();
    }

    /** Clears what is ticked: history with typed searches, the cache, cookies. */
    public void showClearDataDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_clear_data, null);
        CheckBox history = view.findViewById(R.id.c_b_history);
        CheckBox cache = view.findViewById(R.id.c_b_cache);
        CheckBox cookies = view.findViewById(R.id.c_b_cookie);
        new AlertDialog.Builder(this)
                .setTitle(R.string.cleardata)
                .setView(view)
                .setPositiveButton(R.string.clear, (dialog, which) -> {
                    // This SettingsFragment is never added to a manager; it serves only for its
                    // clearing methods, and clearCache is static.
                    SettingsFragment settings = new SettingsFragment();
                    if (cache.isChecked()) {
                        SettingsFragment.clearCache(this);
                    }
                    if (history.isChecked()) {
                        settings.clearDatabases(this);
                    }
                    if (cookies.isChecked()) {
                        settings.clearCookies();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ------------------------------------------------------------------ list screens

    private void showScreen(Fragment screen) {
        screenHost.setVisibility(View.VISIBLE);
        screenHost.bringToFront();
        // replace drops whatever screen was shown before, and commitNow makes the new one findable
        // at once by removeScreen.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_screens, screen).commitNow();
    }

    private void removeScreen() {
        Fragment screen = getSupportFragmentManager().findFragmentById(R.id.frame_screens);
        if (screen != null) {
            getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
        }
        // With no screen present, only the host is hidden.
        screenHost.setVisibility(View.GONE);
    }

    public void showBookmarks() {
        showScreen(new BookmarkFragment());
    }

    public void closeBookmarks() {
        removeScreen();
    }

    public void showHistory() {
        showScreen(new HistoryFragment());
    }

    public void removeHistoryFragment() {
        removeScreen();
    }

    public void showOfflinePages() {
        showScreen(new OfflinePagesFragment());
    }

    public void removeOfflinePages() {
        removeScreen();
    }

    public void showDownloads() {
        showScreen(new DownloadsFragment());
    }

    public void removeDownloadFragment() {
        removeScreen();
    }

    public void showSettings() {
        showScreen(new SettingsFragment());
    }

    public void hideSettings() {
        removeScreen();
    }

    /** Back from a list screen: the current tab's page comes back to life under it. */
    public void restoreCurrentTab() {
        if (incognitoMode) {
            currentIncognitoTab().reloadSettings();
        } else {
            currentNormalTab().applyPreferences();
        }
    }

    /** A list screen is about to open an address in the current tab: it closes first. */
    public void prepareForNavigation() {
        removeScreen();
    }

    /** Loads url in the current incognito tab. */
    public void loadInIncognitoTab(String url) {
        hideHomeScreen();
        // The page loads under the stored current incognito row id.
        currentIncognitoTab().loadPageUrl(url, incognitoRowId);
    }

    /** Loads url in the current normal tab. */
    public void loadInNormalTab(String url) {
        // Unlike loadInIncognitoTab, this leaves home's visibility as it is.
        currentNormalTab().loadUrlFromOutside(url, normalRowId);
    }
}
