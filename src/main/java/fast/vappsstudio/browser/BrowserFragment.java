/*
 * A browser tab screen: it hosts an AdblockWebView, turns typed text into URLs or search queries,
 * keeps tab, history, bookmark, offline and download rows in database helpers, and watches loaded
 * resources for video links that it lists for download. onCreateView finds every view, configures
 * the WebView and wires all listeners, then calls applyThemeColors and setupDownloadsPanel, which
 * need those views in place. BrowserWebViewClient and BrowserChromeClient feed page events back
 * into the fragment's views. VideoUrlChecker runs on a background Handler thread and hands
 * accepted links to VideoFoundListener, which fills videoDownloadList. Settings come from the
 * "pref" SharedPreferences file, per-tab state sits in hidden TextViews, and screen changes go
 * through casts of context to MainActivity.
 */
package fast.vappsstudio.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAdLayout;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.VideoDownloaders.FoundVideosList;
import fast.vappsstudio.browser.VideoDownloaders.VideoDetector;
import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.bookmark.DownloadItem;
import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.bookmark.OfflineRecord;
import fast.vappsstudio.browser.bookmark.TabRecord;
import fast.vappsstudio.browser.bookmark.ThumbnailEntry;
import fast.vappsstudio.browser.database.DownloadedDbHelper;
import fast.vappsstudio.browser.database.DownloadingDbHelper;
import fast.vappsstudio.browser.database.EnterUrlDbHelper;
import fast.vappsstudio.browser.database.FavoritesDbHelper;
import fast.vappsstudio.browser.database.HistoryDbHelper;
import fast.vappsstudio.browser.database.OfflineDbHelper;
import fast.vappsstudio.browser.database.TabsDbHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.adblockplus.libadblockplus.android.webview.AdblockWebView;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserFragment extends Fragment {
    /**
     * Static, so every instance of this fragment shares it; saveTabIndex reloads it from the
     * "pref" file before each write, so it never needs to be set up in advance.
     */
    static SharedPreferences sharedPrefs;
    /**
     * Static copies written by getCurrentUrl and getCurrentTitle on every call, so they hold
     * whatever the most recent call on any instance of this fragment computed, including the
     * "nulllink" and "about:blank" markers.
     */
    static String currentUrl;
    static String currentTitle;
    /**
     * MIME type put on the ACTION_GET_CONTENT intent in onShowFileChooser, so the system picker
     * offers every file type whatever accept list the page's file input declares.
     */
    private static String anyMimeType = "*/*";
    /**
     * Read once in onCreateView; storage permission is requested there only when the device is
     * above LOLLIPOP_MR1 (API 22), the first level with runtime permissions.
     */
    int sdkVersion;
    ConstraintLayout downloadPromptLayout;
    private ConstraintLayout downloadFileLayout;
    private ConstraintLayout appbar_enterurl_main;
    private ImageView img_download_wv;
    private ConstraintLayout enterUrlContainer;
    private TextView lawText;
    DownloadManager downloadManager;
    /**
     * Pending page callback stored by onShowFileChooser; onActivityResult with request code 1
     * passes it the picked Uris, or null when nothing was picked, and then sets it back to null so
     * each callback gets exactly one answer.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private ConstraintLayout findBarLayout;
    /**
     * Video links found on the current page. Because the fragment is retained, this object
     * outlives the view; setupDownloadsPanel only swaps its RecyclerView when it already exists,
     * so the list keeps its entries across view re-creation.
     */
    private FoundVideosList videoDownloadList;
    private ImageView findUpImage;
    private ConstraintLayout foundVideosLayout;
    private ImageView findDownImage;
    private TextView clearVideoText;
    private TextView findCount;
    View rootView;
    private AppCompatEditText findEditText;
    private ConstraintLayout close_find;
    ConstraintLayout noticeLayout;
    private FrameLayout cardView;
    /**
     * Location prompt state, cleared at the start of every prompt and set only when the user taps
     * allow on the location panel; onRequestPermissionsResult with code 56 then answers this
     * callback for the stored origin.
     */
    GeolocationPermissions.Callback geoCallback;
    /**
     * Last URL handled by onPageFinished. onCreateView sets it to the text "null", so the first
     * real page is never taken for a repeat, and repeated finish events for one URL are ignored.
     */
    String lastPageUrl;
    String geoOrigin;
    /**
     * Handler on the "Video Extraction Thread" started in onCreateView. Every VideoUrlChecker is
     * posted here so URL filtering and detection stay off the UI thread; onDestroy quits its
     * looper.
     */
    Handler videoHandler;
    private ConstraintLayout refreshLayout;
    private ConstraintLayout searchEngineLayout;
    private ImageView searchEngineImage;
    private EditText urlEditText;
    private String searchText;
    private RecyclerView r_main;
    private List<ThumbnailEntry> suggestions;
    private Button del_data_button;
    private ImageView img_mic;
    private ConstraintLayout rel_enterurl;
    private ConstraintLayout browsingLayout;
    private TextView goCancelText;
    /**
     * Referer of the last .m4s segment handled by onVideoFound, so a page's config fetch runs once
     * per referer instead of once for every segment the player loads.
     */
    String lastMediaReferrer;
    /**
     * Hidden view holding the index given to setEnterUrlMode. The value 99 comes from tapping the
     * title and means cancel and back return to the page; any other value sends the user to the
     * home screen instead.
     */
    private TextView hiddenModeText;
    private AdblockWebView webView;
    private ConstraintLayout cancel_enterurl_main;
    /**
     * Set true in onCreateView; while true, VideoUrlChecker runs the detector directly on the
     * video thread and returns, so videoManager's queue is not used.
     */
    private boolean isSynchronousVideo;
    /**
     * Detection queue used only when detection is not synchronous; onLoadResource resets it
     * whenever the page referer changes, so links from an earlier page are dropped.
     */
    private VideoDetectQueue videoManager;
    /**
     * Set by onShowCustomView and cleared by onHideCustomView. While it is non-null a second
     * fullscreen request is refused, and a hide request while it is null does nothing.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ConstraintLayout mainFrame;
    private FrameLayout fullscreenContainer;
    /**
     * The WebView's context, declared volatile because the file-name lambdas read it on RxJava io
     * threads to open DownloadingDbHelper.
     */
    private volatile Context appContext;
    private TextView titleText;
    private FrameLayout mainMenuFrame;
    private ImageView reloadButton;
    RelativeLayout contentFrame;
    private ProgressBar progressBar;
    /**
     * Hidden view holding the tab's database id as text, written by setTabId; saveTabIndex,
     * saveCurrentTab and saveTabForNewWindow parse it back with Integer.parseInt, so it must hold
     * a whole number before any of them runs.
     */
    private TextView hiddenIdText;
    private ConstraintLayout appBarLayout;
    /**
     * Hidden view holding the container index from setContainerId; it is passed as the link
     * argument of updateTab and parsed for MainActivity.openTabsContainer when the tabs button is
     * pressed.
     */
    private TextView tabContainerText;
    private FrameLayout backArrowFrame;
    /**
     * Set from rootView early in onCreateView and cast to MainActivity for every screen change, so
     * nearly every method here needs onCreateView to have run first and the host activity to be a
     * MainActivity.
     */
    Context context;
    private FrameLayout nextArrowFrame;
    private RelativeLayout rel_permission;
    private FrameLayout menuFrame;
    private ConstraintLayout sunglassLayout;
    private FrameLayout tabsFrame;
    private ConstraintLayout adContainer;
    private FrameLayout homeFrame;
    private ConstraintLayout con_edit_url_webview_down;
    private AppCompatImageView backArrowImage;
    TextView downloadFileNameText;
    private AppCompatImageView nextArrowImage;
    TextView fileSizeText;
    private AppCompatImageView menuImage;
    ImageView closeDownloadButton;
    private AppCompatImageView tabsImage;
    ImageView arrowDownImage;
    private AppCompatImageView homeImage;
    ConstraintLayout askDownloadLayout;
    private AppCompatTextView tabCountText;
    ConstraintLayout cancel_download;
    private BrowserChromeClient chromeClient = null;
    /**
     * Query prefixes, one per search engine. searchEngineUrl picks one from the "ser_engine"
     * preference and the typed text is appended to it unchanged, without URL encoding.
     */
    private String googleSearchUrl = "https://www.google.com/search?q=";
    private String bingSearchUrl = "https://www.bing.com/search?q=";
    private String duckduckgoSearchUrl = "https://www.duckduckgo.com/?q=";
    private String aolSearchUrl = "http://search.aol.com/aol/search?q=";
    private String yahooSearchUrl = "https://search.yahoo.com/search?v=web&p=";
    private String amazonSearchUrl = "https://www.amazon.com/s?k=";
    private String youtubeSearchUrl = "https://www.youtube.com/results?search_query=";
    private String yandexSearchUrl = "https://yandex.com/search/?text=";
    /**
     * Adds EXTRA_ALLOW_MULTIPLE to the picker intent, which is why onActivityResult must handle
     * several results arriving through ClipData as well as a single data string.
     */
    private boolean allowMultipleFiles = true;
    /**
     * Set by hideChrome and cleared by showChrome; updateKeyboardVisibility reads it so that
     * closing the keyboard does not bring back a bottom bar the user has hidden.
     */
    boolean isChromeHidden = false;
    /**
     * Makes the "seevid" notice appear once per fragment instance: the first detected video shows
     * it and sets this flag, and every later detection skips the notice.
     */
    boolean seeVideoShown = false;

    /**
     *
     *      Function To Resume Play Video That I Paused When Open Another Windows .
     *
     */
    private void resumeMedia() {
        // Refreshes the tab count badge from the tabs table before the page itself is resumed.
        updateTabCount();
        if (webView != null) {
            // resumeTimers undoes the pauseTimers call made by stopWebView and onPause; WebView
            // timers are paused and resumed for the whole process, not for one WebView.
            webView.resumeTimers();
            webView.onResume();
            // In mobile mode a script calls play() on the first video element of the page, so a
            // paused video continues; in desktop mode playback stays paused.
            if (!isDesktopMode()){
                webView.loadUrl("javascript:(function() { " +
                        "var player = document.getElementsByTagName('video')[0];" +
                        "player.play();" +
                        "" +
                        "})()");
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void applyUserAgent() {

        // DESKTOP_MODE is read from the "pref" file on every call, so a mode change takes effect
        // on the next load, reload or search without re-creating the view.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        boolean desktopMode =
                sharedPreferences.getBoolean(
                        "DESKTOP_MODE",
                        false);

        if (desktopMode) {

            setDesktopUserAgent();

        } else {

            setMobileUserAgent();

        }
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE; the context menu, file downloads and setup call it
     * before writing to Downloads and request permissions when it returns false.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the find field's window token; the find bar's close button calls it. The
     * NullPointerException catch covers a missing input service or a view without a window.
     */
    private void hideKeyboard() {
        try {

            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(findEditText.getWindowToken(), 0);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void setupDownloadsPanel() {

        // Runs at the end of onCreateView, after noticeLayout has been found. A retained list only
        // gets the new RecyclerView; otherwise a new list is made whose onListChanged refreshes
        // the count label.
        foundVideosLayout = rootView.findViewById(R.id.foundVideosWindow);
        ViewGroup group = foundVideosLayout;

        if (videoDownloadList != null) {
            videoDownloadList.setRecyclerView((RecyclerView) group.findViewById(R.id.rv_show_downloadables));
        } else {

            videoDownloadList = new FoundVideosList(context, (RecyclerView) group.findViewById(R.id.rv_show_downloadables)) {
                @Override
                protected void onListChanged() {
                    updateVideoCountLabel();
                }
            };
        }

        lawText = rootView.findViewById(R.id.tv_law);
        downloadFileLayout = rootView.findViewById(R.id.con_download_File);
        downloadFileLayout.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {

                // In desktop mode the button only opens the dialog asking to turn desktop mode
                // off. On a page whose URL contains "youtube.com" the notice shows the youtube_law
                // text instead of the list; elsewhere the found-videos panel is toggled and the
                // notice is hidden.
                if (!isDesktopMode()) {

                    if (webView.getUrl().contains("youtube.com")) {

                        noticeLayout.setVisibility(View.VISIBLE);
                        lawText.setText(getResources().getString(R.string.youtube_law));

                    } else {

                        if (foundVideosLayout.getVisibility() == View.VISIBLE) {
                            foundVideosLayout.setVisibility(View.GONE);
                        } else {
                            foundVideosLayout.setVisibility(View.VISIBLE);
                        }
                        if (noticeLayout.getVisibility() == View.VISIBLE) {
                            noticeLayout.setVisibility(View.GONE);
                        }

                    }

                } else {
                    showOffDesktopDialog(getResources().getString(
                            R.string.turn_off_desk), v);
                }
            }
        });

        clearVideoText = rootView.findViewById(R.id.clear_foundVideo);
        clearVideoText.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Hides all three download views at once: the found-videos list, the notice and
                // the download button itself, which comes back when a new video is detected.
                if (foundVideosLayout.getVisibility() == View.VISIBLE) {
                    foundVideosLayout.setVisibility(View.GONE);
                }
                if (noticeLayout.getVisibility() == View.VISIBLE) {
                    noticeLayout.setVisibility(View.GONE);
                }
                if (downloadFileLayout.getVisibility() == View.VISIBLE) {

                    downloadFileLayout.setVisibility(View.GONE);
                }
            }

        });
    }

    private File createImageFile() throws IOException {

        // Creates an empty file in the public Pictures directory named img_ plus the time plus
        // random characters and .jpg; createTempFile guarantees a unique name and leaves the file
        // on disk when it returns.
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
        File imageF = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageF;
    }

    private File createVideoFile() throws IOException {

        // Works like createImageFile with a file_ prefix and a .3gp suffix, also in the public
        // Pictures directory.
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String videoFile = "file_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        File videoF = File.createTempFile(

                videoFile,  /* prefix */
                ".3gp",         /* suffix */
                storageDir      /* directory */
        );

        return videoF;
    }


    private String randomSuffix() {
        Random r = new Random();
        // nextInt(9900) gives 0 to 9899, so the result is 1000 to 10899, four or five digits; it
        // is used to make clashing file names distinct, e.g. clip.mp4 becoming clip-4821.mp4.
        int i1 = r.nextInt(9900) + 1000;
        return String.valueOf(i1);
    }

    /**
     *
     *      Function To Take And Generate Name For SnapShot.
     *  return: @SnapshotName.
     *
     */
    private String buildTitleFileName() {
        // Returns the page title followed by a random number from 0 to 59, so "News" can become
        // "News42". A '/' in the title becomes '_', so the name stays one file in Downloads.
        Random r2 = new Random();
        int randomNumber = r2.nextInt(60);
        String randomNumber2 =  String.valueOf(randomNumber);
        return (webView.getTitle() + randomNumber2).replace('/', '_');

    }

    /**
     *
     *      Function Serve The Previous Match Usage For Finding Inside Webpage
     *
     */
    private void findPrevious() {
        // Moves the highlight backward through matches of the last findAllAsync query; the counter
        // text updates through the FindListener set in onCreateView.
        webView.findNext(false);
    }

    /**
     *
     *      Function Serve The Next Match Usage For Finding Inside Webpage
     *
     */
    private void findNext() {
        // Moves the highlight forward through matches of the last findAllAsync query, wrapping as
        // the WebView decides.
        webView.findNext(true);
    }


    /**
     *
     *      Function Return True If Desktop Mode is Enabled Or False.
     *
     *
     */
    private boolean isDesktopMode() {
        // Reads the same DESKTOP_MODE key that applyUserAgent uses; a missing key counts as mobile
        // mode.
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref",
                Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("DESKTOP_MODE",
                false);
    }

    private String searchEngineUrl() {
        Context context;
        context =  this.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref",
                Context.MODE_PRIVATE);
        String searchEngine = sharedPreferences.getString("ser_engine", "google");
        String searchUrl;


        // Any unknown or missing value, including the default "google", falls to the default
        // branch, so a bad stored key still yields a working search URL.
        switch (searchEngine) {

            case "amazon":

                searchUrl = amazonSearchUrl;

                break;
            case "youtube":

                searchUrl = youtubeSearchUrl;

                break;
            case "yandex":

                searchUrl = yandexSearchUrl;

                break;
            case "aol":

                searchUrl = aolSearchUrl;

                break;
            case "bing":

                searchUrl = bingSearchUrl;

                break;
            case "yahoo":

                searchUrl = yahooSearchUrl;

                break;
            case "duckduckgo":

                searchUrl = duckduckgoSearchUrl;

                break;
            default:
                searchUrl = googleSearchUrl;
                break;
        }
        return searchUrl;
    }

    /**
     *
     *      Function For Handle Navigation Button Next Forward Options And Others.
     *
     */
    private void handleNavButton() {

        // The next arrow's tag acts as its state: it starts as "close", where a tap stops loading,
        // and becomes "next" once onPageFinished sees forward history; "refresh" reloads. Any
        // other tag does nothing.
        String tag = nextArrowImage.getTag().toString();

        if (tag != null) {

            if (tag.equals("refresh")) {

               reloadPage();

            } else if (tag.equals("next")) {

               goForward();

            } else if (tag.equals("close")) {

               stopLoadingPage();

            }
        }
    }

    /**
     *
     *      Function To Start Speech Voice Search Dialog .
     *
     */
    private void startVoiceSearch() {
        // Request code 100 is matched in onActivityResult, which submits the first recognised
        // phrase as a search or URL. When no activity handles speech recognition, the catch shows
        // the installgoogle message instead.
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL",
                "free_form");
        intent.putExtra("android.speech.extra.LANGUAGE",
                Locale.getDefault());
        try {

            startActivityForResult(intent, 100);

        } catch (ActivityNotFoundException e) {

            Toast.makeText(appContext, getResources().getString(R.string.installgoogle), Toast.LENGTH_LONG).show();

        }
    }

    private void requestStoragePermissions() {

        // Asks for read and write storage together through the fragment's own requestPermissions,
        // so the answer comes back to this fragment.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);

    }

    private void saveSearchText() {
        // Stores the typed text in the entered-URL table; the URL box lists those rows, reversed,
        // as suggestions. The Enter key calls this before loadFromSearchBox, so empty text is
        // stored as well.
        EnterUrlDbHelper e = new EnterUrlDbHelper(rootView.getContext());
        if (urlEditText != null) {

               searchText = urlEditText.getText().toString();
               e.insert(new ThumbnailEntry(searchText));
               e.close();
        }

    }

    /**
     *
     *      Function To stop Refresh Icon (Changed To STOP).
     *
     */
    private void setStopState() {
        // Tag "stopbrowsing" makes the next tap on the reload button stop loading; setRefreshState
        // and updateProgress(100) put the tag back to "refresh".
        reloadButton.setTag("stopbrowsing");
        reloadButton.setImageResource(R.drawable.ic_close);
    }


    private void saveTabIndex(){

        // hiddenIdText holds the tab id as text, set by setTabId. parseInt throws
        // NumberFormatException if it does not hold a number.
        int tabId = Integer.parseInt(hiddenIdText.getText().toString());
        // The tab id goes into "currentTab_xnormal"; apply writes asynchronously, so the value is
        // visible to later reads of this prefs object at once.
        sharedPrefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("currentTab_xnormal", tabId);
        editor.apply();
    }

    private void setRefreshState() {
        reloadButton.setTag("refresh");
        reloadButton.setImageResource(R.drawable.ic_refresh);
        // Hides the progress bar and resets it to zero, so the next onPageStarted shows an empty
        // bar.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
    }

    /**
     * Compares the visible frame with the root height: a 2000 px root with the visible bottom at
     * 1400 leaves 600 px, above 2000 * 0.15 = 300, so the keyboard counts as open and the clear
     * button and bottom bar hide. It always returns true so it fits RxJava's map.
     */
    private boolean updateKeyboardVisibility() {
        Rect r = new Rect();
        contentFrame.getWindowVisibleDisplayFrame(r);
        int screenHeight = contentFrame.getRootView().getHeight();
        // Check if the visible part of the screen is less than 85% - probably a keyboard is open
        int keypadHeight = screenHeight - r.bottom;
        if (keypadHeight > screenHeight * 0.15) {

            del_data_button.setVisibility(View.GONE);
            cardView.setVisibility(View.GONE);

        } else {

            del_data_button.setVisibility(View.VISIBLE);

            // With the keyboard closed, the bottom bar returns only if the user has not hidden it
            // through hideChrome.
            if (!isChromeHidden) {

                cardView.setVisibility(View.VISIBLE);
            } else {

                cardView.setVisibility(View.GONE);
            }


        }
        return true;
    }

    /**
     *
     *      Function To Return The String Formatted Size Of The File.
     *      Param: Take The Size Value In Bytes.
     *
     */
    private String formatMegabytes(double f) {

        // Decimal megabytes to two places: 1,234,567 bytes gives 1.234567, times 100 rounds to
        // 123, divided by 100 gives "1.23 MB". An unknown length of -1 rounds to 0 and shows as
        // "0.0 MB".
        return String.valueOf(Math.round( f * 0.000001 * 100.0) / 100.0 )+" MB";
    }

    private void saveTabEntry(int index, String link){

        // The page is paused before anything else. A null link skips the database write, but the
        // pause still happens.
        stopWebView();
        if (link!=null){

            TabsDbHelper db = new TabsDbHelper(rootView.getContext());
            // Rewrites the tab row at index with the title, the URL ("nulllink" for a blank page),
            // the link and an 800 by 1200 screenshot as PNG bytes.
            db.updateTab(index, getCurrentTitle(), getCurrentUrl(), link, bitmapToPngLowQuality(captureScreenshot()));
            db.close();

        }
    }

    /**
     *
     *      Function For Print Current Page, Take WebView And Context As Param.
     *
     */

    public static void printPage(WebView webView, Context context) {

        // The job name is a random number from 65 to 941, as nextInt(877) gives 0 to 876, and the
        // page is laid out on ISO A5 paper.
        int randm = new Random().nextInt(877)+65;

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        PrintJob printJob = printManager.print(Integer.toString(randm), printAdapter,
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A5).build());
        // The job state is read once, straight after print() returns; a job that is neither
        // completed nor failed at that moment shows no toast.
        if (printJob.isCompleted()) {
            Toast.makeText(context, R.string.print_complete,
                    Toast.LENGTH_SHORT).show();
        } else if (printJob.isFailed()) {
            Toast.makeText(context, R.string.print_failed,
                    Toast.LENGTH_SHORT).show();
        }

    }

    private void showOffDesktopDialog(String desktopDialog, View view) {

        // Shows the card_off_desktop layout with the turn_off_desk title and an OK button whose
        // handler is empty, so OK only closes the dialog.
        AlertDialog.Builder alertDialogB = new AlertDialog.Builder(getContext());
        View offDesktopView = LayoutInflater.from(getContext()).inflate(R.layout.card_off_desktop, null);
        alertDialogB.setView(offDesktopView);
        alertDialogB.setTitle(R.string.turn_off_desk);
        alertDialogB.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogB.show();

    }


    /**
     *
     *      Function To update Vidoes Found Number .
     *
     */
    private void updateVideoCountLabel() {
        // The count starts at index 8, the length of "Videos: ", and the spans end at 8 plus its
        // digit count, so for 12 videos the grey colour and bold cover indexes 8 to 10, the text
        // "12".
        String label = "Videos: "+ videoDownloadList.getVideoCount() +" found";
        SpannableStringBuilder sBoldSpan = new SpannableStringBuilder( label );

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ImBrowser.getInstance()
                .getApplicationContext().
                getResources().
                getColor(
                        R.color.grey
                ));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        sBoldSpan.setSpan(colorSpan, 8, String.valueOf(videoDownloadList.getVideoCount()).length() + 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        sBoldSpan.setSpan(
                boldSpan,
                8,
                String.valueOf(videoDownloadList.getVideoCount()).length() + 8,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        );

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

            }
        });

    }


    private byte[] bitmapToPngLowQuality(Bitmap original) {
        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored and the bytes match
        // bitmapToPngMaxQuality for the same bitmap; the size of tab snapshots comes from
        // captureScreenshot's scaling.
        original.compress(Bitmap.CompressFormat.PNG, 0, bmpStream);
        return bmpStream.toByteArray();
    }

    private byte[] bitmapToPngMaxQuality(Bitmap original) {
        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        // Quality 100 is likewise ignored for PNG; the output depends only on the bitmap.
        original.compress(Bitmap.CompressFormat.PNG, 100, bmpStream);
        return bmpStream.toByteArray();
    }


    /**
     * The name is a random number from 0 to 9999, and an existing file with that name is deleted
     * and overwritten. Record fields carry other data: Mode holds the save time in ms, Date the
     * in-memory bitmap size in bytes, Image the directory name and Link "data:image". A failed
     * write is thrown to the caller, before the toast and the record.
     */
    private void saveImageToDownloads(Bitmap bitmapimage) throws IOException {
        // The save time is kept for the record's mode field once the file is written.
        long mil;
        mil = System.currentTimeMillis();

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/" + Environment.DIRECTORY_DOWNLOADS);

        // mkdirs creates the Downloads folder and any missing parents; its result is not checked,
        // so a failure shows up later when the stream opens.
        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "Image-" + n + ".jpg";
        File file = new File(myDir, fname);
        // A name clash with an older image deletes that image, since the random number only ranges
        // over 10000 values.
        if (file.exists())
            file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress reports a failed write by returning false.
            if (!bitmapimage.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException(fname);
            out.flush();


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


        // Reached only after a successful write, because failures are rethrown above.
        Toast.makeText(rootView.getContext(), fname+"  "+rootView.getContext().getResources().getString(R.string.downloaded), Toast.LENGTH_SHORT).show();
        DownloadedDbHelper helper = new DownloadedDbHelper(rootView.getContext());
        OfflinePage item = new OfflinePage();
        item.setTitle(fname);
        item.setLink("data:image");
        item.setMode(String.valueOf(mil));
        item.setLocation("image");
        item.setDate(String.valueOf(bitmapimage.getByteCount()));
        item.setImage(Environment.DIRECTORY_DOWNLOADS);
        helper.insert(item);
        helper.close();
    }

    private void findAllMatches(String query) {
        // Starts an asynchronous search of the page; results arrive in the FindListener and
        // replace any earlier highlights.
        webView.findAllAsync(query);
    }

    /**
     *
     *      Function To Save The Current Web Screen As SnapShot Using Top Context
     *
     */
    public Bitmap captureScreenshot() {

        // Copies the WebView's drawing cache into a new bitmap; with no WebView, or when the copy
        // throws, the launcher icon is used instead. Either bitmap is then stretched to 800 by
        // 1200 by scaleBitmap, which recycles it.
        Bitmap bm;
        try {
            if (webView != null) {
                webView.setDrawingCacheEnabled(true);
                webView.buildDrawingCache(true);
                bm = Bitmap.createBitmap(webView.getDrawingCache());
                webView.setDrawingCacheEnabled(false);
            } else {
                bm = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
            }
        } catch (Exception e) {
            bm = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);
        }
        return scaleBitmap(bm, 800, 1200);
    }

    /**
     *
     *      Function To Update The Tabs Count To Widget Icon Tabs Counter.
     *
     */
    public void updateTabCount() {
        // Loads every tab row only to count them; the count goes into the tabs badge. rootView
        // must exist, so this cannot run before onCreateView.
        TabsDbHelper db = new TabsDbHelper(rootView.getContext());
        List<TabRecord> item = db.loadTabs();
        int size = item.size();

        tabCountText.setText(String.valueOf(size));

        db.close();
    }

    public void saveCurrentTab() {


        // Marks the session as not incognito, records this tab's id as the current tab, then
        // writes its row with a snapshot; used before leaving for the tabs screen or an incognito
        // tab.
        SharedPreferences.Editor editorNormal = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        editorNormal.putBoolean("isIncognitoMode", false);
        editorNormal.apply();

        saveTabIndex();
        saveTabEntry(Integer.parseInt(hiddenIdText.getText().toString()), tabContainerText.getText().toString());
    }


    public void saveTabForNewWindow() {
        // Same as saveCurrentTab but leaves "currentTab_xnormal" unchanged; used before a link
        // opens in a new normal tab.
        SharedPreferences.Editor editorNormal = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        editorNormal.putBoolean("isIncognitoMode", false);
        editorNormal.apply();
        saveTabEntry(Integer.parseInt(hiddenIdText.getText().toString()), tabContainerText.getText().toString());
    }


    /**
     * Scales each axis on its own, so the aspect ratio is not kept: 1080 by 1920 becomes 800 by
     * 1200 with factors 0.74 and 0.625. The input bitmap is recycled and must not be used
     * afterwards.
     */
    public Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Matrix matrix = new Matrix();
        //RESIZE THE BIT MAP
        matrix.postScale(((float) maxWidth) / width, ((float) maxHeight)
                / height);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    public String getUrlOf(WebView webView) {
        return webView.getUrl();
    }

    /**
     * progress is a text zoom percentage, so 100 is normal size and 150 makes text half as large
     * again; requestLayout makes the change show at once.
     */
    public void setTextZoom(int progress) {
        if (webView != null) {

            webView.getSettings().setTextZoom(progress);
            webView.requestLayout();
        }
    }

    /**
     *
     *      Function To Support Going back Press When Browsing In Site.
     *
     */
    public void navigateBack(Context context) {
        // With back history the WebView steps back; without it the page is paused and MainActivity
        // shows and refreshes the home screen and updates its navigation state.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {

            webView.onPause();
            MainActivity activity = (MainActivity) context;
            activity.showHomeScreen();
            activity.hideWebViewContainer();
            activity.refreshHomeScreen();
            ((MainActivity) this.context).updateNavigationState();
            ((MainActivity) this.context).onReturnHome();
        }

    }

    public void hideKeyboardFor(View view) {
        try {
            // The NullPointerException catch covers a missing input service or a view without a
            // window token.
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Used for the speech result in onActivityResult: the text is loaded as a URL or search and
     * the enter-URL panel gives way to the page.
     */
    public void submitSearch(String query) {
        hideKeyboardFor(urlEditText);
        loadSearchOrUrl(query);
        rel_enterurl.setVisibility(View.GONE);
        browsingLayout.setVisibility(View.VISIBLE);
        updateSunglassMode();
    }

    /**
     *
     *      Function To Start Loading Page Wth Given URL Outside This Tab (Main Activity)
     *
     */
    public void loadUrlFromOutside(String url, int tabIndex) {
        // The user agent and no-images setting are applied before loading; applyPreferences also
        // resumes timers paused by stopWebView, so a tab reopened from MainActivity runs again.
        applyUserAgent();
        boolean noImages = rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("no_image_status", false);
        ((MainActivity) context).hideHomeScreen();
        if (noImages) {

            webView.getSettings().setLoadsImagesAutomatically(false);

        } else {

            webView.getSettings().setLoadsImagesAutomatically(true);
        }
        if (webView != null) {
            applyPreferences();
            webView.loadUrl(url);
        }
    }

    public byte[] bitmapToPngOrNull(Bitmap bitmap) {
        // A null favicon gives null instead of bytes, so database rows simply store no icon.
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } else {
            return null;
        }
    }

    public String getTitleOf(WebView webView) {
        return webView.getTitle();
    }

    public void setContainerId(final int index) {
        tabContainerText.setText(String.valueOf(index));
    }

    public void printCurrentPage(Context context) {
        // createPrintDocumentAdapter and PrintManager arrived in KitKat (API 19), so on older
        // devices this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            printPage(webView, context);
        }
    }

    /**
     *
     *      Function To Update Keyboard UI View.
     *
     */
    public void showKeyboardFor(View view) {
        // Hides the clear-history button first; the keyboard is asked for only if the view
        // actually takes focus.
        del_data_button.setVisibility(View.GONE);
        try {
            if (view.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     *
     *      Function To Make Sure That Url Follows Constraints And Have Url Underlay Standers To Be Recognized By Internet Browsers
     *      Param: String Url.
     *
     */
    public void loadSearchOrUrl(String en) {


        String url = en;
        // The desktop or mobile agent and the no_image_status setting are applied before every
        // load, so preference changes take effect without restarting.
        applyUserAgent();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("pref",
                Context.MODE_PRIVATE);
        boolean noImages = sharedPreferences.getBoolean("no_image_status",
                false);

        if (noImages) {

            webView.getSettings().setLoadsImagesAutomatically(false);

        } else {

            webView.getSettings().setLoadsImagesAutomatically(true);
        }

        ((MainActivity) context).hideHomeScreen();
        if (!StringUtils.startsWith(en, "http")) {

            if (StringUtils.startsWith(en, "www.")) {

                 url = "http://" + en;

            } else if (en.contains(".")) {

                 url = "http://" + en;

            } else if (!en.contains(".")) {

                 url = searchEngineUrl() + en;
            } else{

                 url = null;
            }
        }

        // The stored text size is applied before the new page loads, so it lays out at that zoom
        // from the start.
        applyTextZoom();
        webView.loadUrl(url);

    }


    /**
     *
     *      Function TO Save Bookmarks To Database.
     *
     */
    public void saveBookmark() {
        // Stores the page title, URL and favicon PNG as a bookmark, shows the done toast and then
        // tells MainActivity through onBookmarkAdded.
        if (webView!=null){
        FavoritesDbHelper db = new FavoritesDbHelper(rootView.getContext());
        CachedEntry e = new CachedEntry(webView.getTitle(), webView.getUrl(),
                bitmapToPngOrNull(webView.getFavicon()));
        db.insert(e);
        db.close();
        Toast.makeText(context, getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
        ((MainActivity) context).onBookmarkAdded();

        }
    }

    public void setTabId(final int index) {

        hiddenIdText.setText(String.valueOf(index));

    }

    public void openFindBar(Context context) {
        // Resets the counter to "0/0" and swaps the URL bar for the find bar; the TextWatcher on
        // the find field searches as the user types.
        findCount.setText("0/0");
        con_edit_url_webview_down.setVisibility(View.GONE);
        findBarLayout.setVisibility(View.VISIBLE);
        showKeyboardFor(findEditText);
    }

    public void showPageFromSearch(String stringExtra) {
        // Does nothing unless the enter-URL panel is visible, so a search arriving while a page is
        // shown is ignored.
        if (rel_enterurl.getVisibility() == View.VISIBLE) {
            rel_enterurl.setVisibility(View.GONE);
            browsingLayout.setVisibility(View.VISIBLE);
            hideKeyboardFor(urlEditText);
            loadSearchOrUrl(stringExtra);
        }
    }

    public void copyUrlToClipboard() {
        // getUrl can be null before the first load; the copied text and toast then carry "null".
        String urltext = webView.getUrl();

        try {

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copied", urltext);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, urltext+"  copied", Toast.LENGTH_SHORT).show();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     *      Function To Update WebView UI Once Progress Update.
     *
     * @param progress
     */
    public void updateProgress(int progress) {
        // Called from BrowserChromeClient.onProgressChanged; at 100 the reload button returns to
        // its refresh state and the bar hides, undoing what onPageStarted set.
        progressBar.setProgress(progress);
        if (progress == 100) {
            reloadButton.setTag("refresh");
            reloadButton.setImageResource(R.drawable.ic_refresh);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     *
     *      Function To Allow For Desktop Mode. (When TURN ON)
     *
     */
    public void setDesktopUserAgent() {
        // applyUserAgent picks this desktop user agent when DESKTOP_MODE is true, so sites serve
        // their desktop layout.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.185 Safari/537.36");
    }

    public void setEnterUrlMode(final int index) {
        // Shows the enter-URL panel over the page. index is kept in hiddenModeText: 99 comes from
        // tapping the title, and 2 starts voice search instead of showing the keyboard. The box is
        // cleared in every case.
        applyThemeColors();
        sunglassLayout.setVisibility(View.GONE);
        hiddenModeText.setText(String.valueOf(index));
        downloadPromptLayout.setVisibility(View.GONE);
        rel_enterurl.setVisibility(View.VISIBLE);
        browsingLayout.setVisibility(View.GONE);
        rel_permission.setVisibility(View.GONE);
        // The keyboard is requested only after the text box takes focus; the catch covers a
        // missing input service.
        if (index != 2) {
            urlEditText.requestFocus();
            try {
                if (urlEditText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            img_mic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic));
            img_mic.setTag("not");
            urlEditText.setText("");

        } else {
            img_mic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic));
            img_mic.setTag("not");
            urlEditText.setText("");
            startVoiceSearch();
        }
        if (index == 2) {
            img_mic.setVisibility(View.VISIBLE);
            urlEditText.requestFocus();
            urlEditText.setText("");
        }
    }

    /**
     *
     *      Loads The Current Page Through The Translation Url For The Given Language Index.
     *
     * @param translateLanguageIndex
     */
    public void translatePage(int translateLanguageIndex) {
        // TranslateUrlProvider wraps the current URL in a translation URL for the chosen language
        // index, and that URL replaces the page.
        String newUrl = new TranslateUrlProvider().buildTranslateUrl(translateLanguageIndex, webView.getUrl());
        webView.loadUrl(newUrl);
    }

    public boolean checkStoragePermission() {
        // From Marshmallow (API 23) storage is a runtime permission; when it is missing it is
        // requested with code 1 and false is returned so the caller stops, and the user must retry
        // after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 1);
            return false;
        }
        return true;
    }

    /**
     *
     *      Function To Hide The App Bars.
     *
     */
    public void hideChrome() {
        // The flag is set first so that updateKeyboardVisibility, which may run on the next layout
        // pass, keeps the bottom bar hidden.
        isChromeHidden = true;
        ((MainActivity) context).hideTopBar();
        webView.requestLayout();
        cardView.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.GONE);

    }

    public void showChrome() {
        // Clearing the flag lets updateKeyboardVisibility show the bottom bar again when the
        // keyboard closes.
        isChromeHidden = false;
        appBarLayout.setVisibility(View.VISIBLE);
        cardView.setVisibility(View.VISIBLE);

    }

    public String generatePngName() {

        // The current time in milliseconds plus ".png"; two saves in the same millisecond get the
        // same name.
        return String.valueOf(new Date().getTime()) + ".png";
    }

    public String getCurrentUrl() {
        // A result of "about:blank" from getCurrentTitle means no WebView or an empty title; then
        // the marker "nulllink" is returned without touching the WebView, so a null webView never
        // reaches getUrl.
        if (getCurrentTitle().equals("about:blank")) {
            currentUrl = "nulllink";
        } else {
            currentUrl = webView.getUrl();
        }
        return currentUrl;
    }

    public String getCurrentTitle() {
        final String blankTitle = "about:blank";
        currentTitle = blankTitle;
        if (webView != null) {
            // A null title becomes "" and then "about:blank", so callers always get a non-empty
            // string.
            currentTitle = Objects.toString(webView.getTitle(), "");
            if (currentTitle.isEmpty()) {
                currentTitle = blankTitle;
            }
        }
        return currentTitle;
    }

    public byte[] getFaviconBytes() {
        // Null when the page has no favicon yet.
        return bitmapToPngOrNull(webView.getFavicon());
    }

    public void goForward() {
        // Guarded so a tap with no forward history does nothing.
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    public void loadFromSearchBox() {
        String searchUrl = null;
        applyUserAgent();
        ((MainActivity) context).hideHomeScreen();

        // Same rules as loadSearchOrUrl, except that any text containing a space always becomes a
        // search, even with a dot: "how to x.y" goes to the search engine rather than loading as a
        // host.
        String search = urlEditText.getText().toString();
        if (StringUtils.startsWith(search, "http")) {

            searchUrl = search;
        } else if (StringUtils.startsWith(search, "www.")) {

            searchUrl = "http://" + search;
        } else if (search.contains(".")) {

            searchUrl = "http://" + search;
        } else if (!search.contains(".")) {

            searchUrl = searchEngineUrl() + search;
        }
        if (search.contains(" ")) {

            searchUrl = searchEngineUrl() + search;
        }
        applyTextZoom();
        webView.loadUrl(searchUrl);
    }

    public void setMobileUserAgent() {
        // applyUserAgent picks this mobile user agent whenever DESKTOP_MODE is false, the default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the badge view already exists here.
        updateTabCount();
        // The fragment is retained across configuration changes, so fields such as
        // videoDownloadList survive and setupDownloadsPanel reuses that list.
        setRetainInstance(true);
        // Adds NormalBrowserFragment into frame_menu_webviewNormal; when the activity or its
        // manager is missing the catch leaves it out silently.
        NormalBrowserFragment menuFragment = new NormalBrowserFragment();

        try {
            FragmentTransaction tran = getActivity().getSupportFragmentManager().beginTransaction();
            tran.add(R.id.frame_menu_webviewNormal, menuFragment);
            tran.commit();
        } catch (NullPointerException e) {
        }


        SharedPreferences.Editor editorNormal = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
        editorNormal.putString("e", "about:home");
        editorNormal.apply();

        // main_menu_frag1 is also found as menuFrame in onCreateView, so this listener replaces
        // the identical one set there.
        mainMenuFrame.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                ((MainActivity) context).showMenu(false);
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Speech results arrive as a list with the best match first; only that entry is used.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> result = data.
                    getStringArrayListExtra("android.speech.extra.RESULTS");

            String result2 = result.get(0);

            submitSearch(result2);

        }
        // Request code 1 comes from onShowFileChooser. Several picked files arrive as ClipData and
        // one file as the data string; ClipData wins when both are present. A null result means
        // nothing was picked, as when the picker is cancelled.
        if (requestCode == 1) {
            // A result with no waiting callback, for example after the view was re-created, is
            // dropped.
            if (fileChooserCallback == null) {
                return;
            }

            Uri[] results;
            String dataString = null;

            ClipData clipData;
            try {
                // Reading from a null intent throws, and the catch then leaves both clipData and
                // dataString null.
                clipData = data.getClipData();
                dataString = data.getDataString();
            } catch (Exception ignored) {
                clipData = null;
            }


            if (clipData == null && dataString == null) {

                results = null;

            } else if (clipData != null) {

                // One Uri per picked item, in the order the picker returned them.
                results = new Uri[clipData.getItemCount()];

                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }

            } else {

                results = new Uri[]{Uri.parse(dataString)};

            }


            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit test describes the element under the long press: image types get the image menu,
        // a plain link (SRC_ANCHOR_TYPE) gets the link menu, and anything else adds no items.
        WebView.HitTestResult result = webView.getHitTestResult();

        final Context context;
        context = this.context;

        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            final String imageUrl = result.getExtra();

            menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.download_image)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Without write permission the tap only requests it, and the user must
                    // long-press the image again.
                    if (hasStoragePermission()) {

                        // http and https images go through DownloadManager into Downloads under a
                        // time-based .png name; the name guessed from the URL is only shown as
                        // title and description of the notification.
                        if (imageUrl.startsWith("http")) {
                            try {
                                long mil;
                                mil = System.currentTimeMillis();
                                File f = new File(Environment.DIRECTORY_DOWNLOADS);

                                if (!f.exists()) {
                                    f.mkdirs();
                                }
                                downloadManager = (DownloadManager) v.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new DownloadManager.Request(
                                        Uri.parse(imageUrl));

                                String guessedName = URLUtil.guessFileName(imageUrl, null, null);
                                String fname = generatePngName();
                                Uri.parse(imageUrl);
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
                                request.setDescription(guessedName);
                                request.setTitle(guessedName);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                long downloadFileId = downloadManager.enqueue(request);
                                DownloadingDbHelper downloadingDb = new DownloadingDbHelper(v.getContext());
                                OfflinePageSummary item = new OfflinePageSummary();
                                item.setDate(fname);
                                item.setTitle(imageUrl.replaceAll("https://",""));
                                item.setLocation(FilenameUtils.getExtension(guessedName));
                                item.setLink(String.valueOf(downloadFileId));
                                item.setMode(String.valueOf(mil));
                                item.setImage(Environment.DIRECTORY_DOWNLOADS);
                                downloadingDb.insert(item);
                                downloadingDb.close();
                                Toast.makeText(v.getContext(),
                                        v.getContext().getResources().getString(R.string.downloadStarted) +" " + fname, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure, such as a malformed URL or no download service,
                                // shows the faild toast instead of a crash.
                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.faild), Toast.LENGTH_SHORT).show();
                            }
                        }

                        else if (imageUrl.startsWith("data:image/png")) {
                            try {
                                // The data: prefix is cut off and the rest decoded from base64
                                // into a mutable bitmap, which saveImageToDownloads writes as a
                                // JPEG in Downloads.
                                byte[] decodedString = Base64.decode(imageUrl.replace("data:image/png;base64,", "").getBytes(), Base64.DEFAULT);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inMutable = true;
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                                saveImageToDownloads(decodedByte);

                            } catch (Exception e) {
                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.faild), Toast.LENGTH_SHORT).show();

                            }
                        } else if (imageUrl.startsWith("data:image/jpeg")) {
                            try {
                                // JPEG data URLs go the same way as PNG ones; the image is
                                // re-encoded as JPEG whatever its source format.
                                byte[] decodedString = Base64.decode(imageUrl.replace("data:image/jpeg;base64,", "").getBytes(), Base64.DEFAULT);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inMutable = true;
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                                saveImageToDownloads(decodedByte);

                            } catch (Exception e) {
                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.faild), Toast.LENGTH_SHORT).show();

                            }
                        } else {

                            // Any other image source shows waittoloadimg instead of saving.
                            Toast.makeText(context,

                                     context.getResources().getString(R.string.waittoloadimg), Toast.LENGTH_SHORT).show();
                        }


                    } else {

                        requestStoragePermissions();

                    }

                    // Returning false lets the menu system go on with its normal handling of the
                    // click.
                    return false;
                }

            });

            menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.openinnewtab)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // requestFocusNodeHref puts the focused node's href under "url" in msg's data
                    // bundle; a null value means no link was found and nothing happens.
                    Message msg = new Handler().obtainMessage();

                    webView.requestFocusNodeHref(msg);


                    String url = msg.getData().getString("url");
                    if (url != null) {

                       // The current tab is saved with its snapshot before MainActivity opens the
                       // link in a new tab.
                       saveTabForNewWindow();
                        ((MainActivity) context).openInNewTab(url);

                    }
                    return false;
                }

            });
            menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.openinincognitotab)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Message msg = new Handler().obtainMessage();


                                    webView.requestFocusNodeHref(msg);


                                    String url = msg.getData().getString("url");
                                    if (url != null) {
                                        // Before the incognito tab opens, saveCurrentTab also
                                        // records this tab as the current normal one.
                                        saveCurrentTab();
                                        ((MainActivity) context).openInIncognitoTab(url, true);
                                    }
                                    return false;
                                }

                            }
            );

            menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.copylinkurl)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Same href lookup as for opening tabs; the copied text is the
                                    // link, not the image URL.
                                    Message msg = new Handler().obtainMessage();
                                    webView.requestFocusNodeHref(msg);
                                    String url = msg.getData().getString("url");

                                    if (url != null) {
                                        try {

                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("text", url);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(context, url+  context.getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();

                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    return false;
                                }

                            }
            );

            menu.add(Menu.NONE, 5, Menu.NONE, getResources().getString(R.string.sharelink)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Same href lookup; the share sheet receives the link URL as
                                    // plain text.
                                    Message msg = new Handler().obtainMessage();
                                    webView.requestFocusNodeHref(msg);
                                    String url = msg.getData().getString("url");

                                    if (url != null) {
                                        try {

                                            Intent myIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
                                            context.startActivity(myIntent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    return false;
                                }

                            }

            );
        } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {

            // For a plain link the hit test extra is the link's URL itself, so no focus-node
            // lookup is needed.
            final String link = result.getExtra();

            menu.setHeaderTitle("");
            menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.openinnewtab)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    // The current tab is saved before MainActivity opens the link
                                    // in a new normal tab.
                                    saveTabForNewWindow();
                                    ((MainActivity) context).openInNewTab(link);
                                    return false;
                                }

                            });
            menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.openinincognitotab)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    // The incognito flag passed is false here and true for image
                                    // links.
                                    saveCurrentTab();
                                    ((MainActivity) context).openInIncognitoTab(link, false);
                                    return false;
                                }

                            }
            );

            menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.copylinkurl)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    try
                                    {

                                        // The fragment's context is used here, while the image
                                        // menu's copy action goes through getActivity().
                                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("text", link);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(context, link+  context.getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();

                                    }catch (NullPointerException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    return false;
                                }

                            }
            );

            menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.sharelink)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    try
                                    {
                                        // The share intent carries the link as plain text; a
                                        // device with no share target only logs the error.
                                        Intent myIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
                                        context.startActivity(myIntent);
                                    }catch (ActivityNotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    return false;
                                }

                            }
            );

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Builds the whole tab UI; the fields found below must be set before the rest of the class
        // is used.
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        urlEditText = rootView.findViewById(R.id.edittxt_enter_url_main);
        lastPageUrl = "null";
        noticeLayout = rootView.findViewById(R.id.clikc_downl_btn);
        noticeLayout.setVisibility(View.GONE);
        noticeLayout.setOnClickListener(new View.OnClickListener() {


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                noticeLayout.setVisibility(View.GONE);
            }
        });
        // Detection runs inline on the video thread; videoManager is still built with its own
        // VideoFoundListener for the queued path.
        isSynchronousVideo= true;
        videoManager = new VideoDetectQueue(new VideoFoundListener());

        sunglassLayout = rootView.findViewById(R.id.sunglassmode_frame);
        Locale.getDefault().getDisplayLanguage();
        appbar_enterurl_main = rootView.findViewById(R.id.appBarLayout_enterul_main_main);
        enterUrlContainer = rootView.findViewById(R.id.rel_7_enterurl_wv);
        long start = System.currentTimeMillis();
        adContainer = rootView.findViewById(R.id.con_normal_wv_ads_container);
        rel_permission = rootView.findViewById(R.id.rel_permission_wv_normal);
        RelativeLayout btn_allow_permission = rootView.findViewById(R.id.btn_allow_permission_wv_normal);
        RelativeLayout btn_deny_permission = rootView.findViewById(R.id.btn_deny_permission_wv);
        TextView txt_description_permission = rootView.findViewById(R.id.txt_description_permission_wv_normal);
        arrowDownImage = rootView.findViewById(R.id.img_arrow_down_forward);
        con_edit_url_webview_down = rootView.findViewById(R.id.relativeLayout7_normal_frag1);
        downloadFileNameText = rootView.findViewById(R.id.c_d_txt_filename);
        closeDownloadButton = rootView.findViewById(R.id.c_d_img_close);
        askDownloadLayout = rootView.findViewById(R.id.con_ask_down_download);
        cancel_download = rootView.findViewById(R.id.c_d_cancel_download);
        // The file download prompt, R.id.con_download_wv. noticeLayout holds R.id.clikc_downl_btn,
        // the panel shown together with lawText messages.
        downloadPromptLayout = rootView.findViewById(R.id.con_download_wv);
        fileSizeText = rootView.findViewById(R.id.c_d_txt_filsize);
        // context must be set before chromeClient's callbacks, hasStoragePermission,
        // applyUserAgent and applyThemeColors run later in this method.
        context = rootView.getContext();
        chromeClient = new BrowserChromeClient();
        final NativeAdLayout native_ad_container = rootView.findViewById(R.id.normal_vw_ad_container);
        contentFrame = rootView.findViewById(R.id.frame_1);
        mainMenuFrame = rootView.findViewById(R.id.main_menu_frag1);
        hiddenIdText = rootView.findViewById(R.id.textview_hiden_normal_id);
        tabContainerText = rootView.findViewById(R.id.textview_hiden_normal_containerID);
        progressBar = rootView.findViewById(R.id.pb_normal_frag1);

        titleText = rootView.findViewById(R.id.txt_main_normal_frag1);
        reloadButton = rootView.findViewById(R.id.reload_normal_frag1);
        img_download_wv = rootView.findViewById(R.id.img_download_wv);
        img_download_wv.clearColorFilter();
        // The download icon is tinted blue whatever the theme, since applyThemeColors does not
        // touch it.
        img_download_wv.setColorFilter(getResources().getColor(R.color.blue));

        webView = rootView.findViewById(R.id.myWebView_frag1);
        // A wide viewport with overview mode lays pages out at their declared width and zooms out
        // to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Videos need a user gesture before they start playing.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // File URLs may not read other files or other origins, while plain file access stays on.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Cookies are accepted both by the WebView's CookieManager and, through WebCookieManager
        // installed as the default CookieHandler, by java.net connections such as those opened for
        // file names and sizes.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.createInstance(rootView.getContext());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieHandler.setDefault(new WebCookieManager(null, CookiePolicy.ACCEPT_ALL));
        appContext = webView.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            WebView.enableSlowWholeDocumentDraw();
        }
        cardView = rootView.findViewById(R.id.cardView_frag1);
        sdkVersion = Build.VERSION.SDK_INT;
        // Storage permission is asked for on start only on API levels above 22, where it is
        // granted at run time.
        if (sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasStoragePermission()) {
                requestStoragePermissions();
            }
        }


        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            /**
             * Callback method to be invoked when the global layout state or the visibility of views
             * within the view tree changes
             */
            @Override
            public void onGlobalLayout() {
                // Each layout pass schedules updateKeyboardVisibility through a zero-delay RxJava
                // timer observed on the main thread, so the check runs after the pass instead of
                // inside it.
                io.reactivex.Observable.timer(0L, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .map(tick -> updateKeyboardVisibility())
                        .subscribe();
            }
        });

        webView.setDownloadListener(new PanelHolder() {
            @Override
            public void onDownloadStart(
                    String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {

                // Runs for links the WebView cannot display. With storage permission, the file
                // name is worked out on an io thread and the prompt is shown on the main thread;
                // without permission it only asks for it.
                if (hasStoragePermission()) {
                    // Works out a file name for the download, adding a number when it already exists
                    io.reactivex.Observable.fromCallable(() -> {
                        Uri uri = Uri.parse(url);
                        URLConnection uRLConnection = null;
                        String fileName = null;
                        try {
                            // content: URIs use the provider's display name; all others take the
                            // last path segment, so a path /media/clip.mp4 gives clip.mp4.
                            if (uri.getScheme().equals("content")) {
                                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                                try {
                                    if (cursor != null && cursor.moveToFirst()) {
                                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                            if (fileName == null) {
                                fileName = uri.getPath();
                                int cut = fileName.lastIndexOf('/');
                                if (cut != -1) {
                                    fileName = fileName.substring(cut + 1);
                                }
                            }
                            // A segment without a dot gets a name built from the URL: the scheme
                            // is dropped and /, ? and = removed, so host/watch?v=7 becomes
                            // hostwatchv7, cut to 50 characters, plus an extension from the
                            // server's Content-Type.
                            if (!fileName.contains(".")) {
                                String bareName = randomSuffix();
                                if (StringUtils.startsWith(url, "https://")) {
                                    bareName = url.replace("https://", "");
                                } else if (StringUtils.startsWith(url, "http://")) {
                                    bareName = url.replace("http://", "");
                                }
                                bareName = bareName.replaceAll("[/?=]", "");
                                try {
                                    try {
                                        uRLConnection = (new URL(url)).openConnection();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    String mimeType = uRLConnection.getContentType();
                                    String extension = new MimeExtensionResolver(mimeType).getExtension(true);
                                    fileName = bareName.substring(0, Math.min(bareName.length(), 50)) + extension;
                                } catch (NullPointerException e) {
                                    // When the connection or the type lookup throws
                                    // NullPointerException, the name ends in .mp4 instead.
                                    fileName = bareName + ".mp4";
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        String NewDir = Environment.getExternalStorageDirectory().toString();

                        File DirDownloads = new File(NewDir + "/" + Environment.DIRECTORY_DOWNLOADS);

                        // A name counts as taken if the file exists in Downloads or a downloading
                        // record stores it in its date field, as the image download in the context
                        // menu does.
                        boolean existMatches = new File(DirDownloads + "/" + fileName).exists();

                        DownloadingDbHelper downDbe = new DownloadingDbHelper(appContext);
                        List<OfflinePageSummary> all = downDbe.getAll();
                        downDbe.close();
                        for (int i = 0; i < all.size(); i++) {

                            if (all.get(i).getDate().equals(fileName)) {
                                existMatches = true;
                                break;
                            }
                        }

                        // A taken name gets "-" and randomSuffix before the extension, so clip.mp4
                        // becomes for example clip-4821.mp4.
                        if (existMatches) {
                            String extension = fileName.substring(fileName.lastIndexOf("."));
                            return fileName.substring(0, fileName.lastIndexOf(".")) + "-" + randomSuffix() + extension;
                        }
                        return fileName;
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(fileName -> {

                        // Runs on the main thread with the chosen name, showing the prompt with
                        // that name and the size from contentLength.
                        downloadPromptLayout.setVisibility(View.VISIBLE);
                        // Both close buttons get listeners holding the PanelHolder, through which
                        // they reach this fragment.
                        cancel_download.setOnClickListener(new HideViewOnClickListener(this));
                        closeDownloadButton.setOnClickListener(new HideViewOnClickListenerAlt(this));
                        downloadFileNameText.setText(fileName);
                        fileSizeText.setText(formatMegabytes(contentLength));

                        File folder2 = new File(Environment.DIRECTORY_DOWNLOADS);

                        if (!folder2.exists()) {
                            folder2.mkdirs();
                        }
                        // The ask button starts the download for this URL under the name chosen
                        // above.
                        askDownloadLayout.setOnClickListener(new DownloadClickListener(this, url, fileName));
                    });
                } else {

                    requestStoragePermissions();
                }

            }
        });

        // Long presses on the page now open onCreateContextMenu.
        registerForContextMenu(webView);
        webView.setFindListener(new WebView.FindListener() {
            /**
             * Notify listener when results are updated when using {@link WebView#findAllAsync(String)}.
             *
             * @param activeMatchOrdinal the zero-based ordinal of the currently selected match
             * @param numberOfMatches    how many matches have been found
             * @param isDoneCounting     whether the find has completed
             */
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // The counter is written only while the find bar is visible; activeMatchOrdinal is
                // zero-based, so the first of five matches shows "0 / 5".
                if (findBarLayout.getVisibility() == View.VISIBLE){
                    findCount.setText(String.valueOf(activeMatchOrdinal + " / " + numberOfMatches));
                }

            }

        });
        webView.setWebChromeClient(chromeClient);

        backArrowFrame = rootView.findViewById(R.id.framelaout_back_arrow_frag1);
        nextArrowFrame = rootView.findViewById(R.id.framlayout_next_arrow_frag1);
        menuFrame = rootView.findViewById(R.id.main_menu_frag1);
        tabsFrame = rootView.findViewById(R.id.framelayout_tabs_frag1);
        homeFrame = rootView.findViewById(R.id.framelayout_home_frag1);

        findBarLayout = rootView.findViewById(R.id.rel_find_frag1);
        findDownImage = rootView.findViewById(R.id.img_down_find_frag1);
        findUpImage = rootView.findViewById(R.id.img_up_find_frag1);
        findCount = rootView.findViewById(R.id.tv_count_find_frag1);
        findEditText = rootView.findViewById(R.id.edtxt_find_frag1);

        close_find = rootView.findViewById(R.id.con_close_find_wv);

        close_find.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Closing the find bar brings the URL bar back, empties the field and hides the
                // keyboard.
                findBarLayout.setVisibility(View.GONE);
                con_edit_url_webview_down.setVisibility(View.VISIBLE);
                findEditText.setText("");
                hideKeyboard();

            }
        });


        // The down arrow steps backward through matches and the up arrow forward.
        findDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                findPrevious();

            }
        });

        findUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {

                findNext();

            }
        });

        findEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before,
                                      int count) {}


            @Override
            public void afterTextChanged(Editable editable) {

                // Every edit restarts the search with the full text, then steps forward once to
                // highlight a match.
                findAllMatches(findEditText.getText().toString());
                webView.findNext(true);

            }
        });

        appBarLayout = rootView.findViewById(R.id.appBarLayout_normal_frag1);
        backArrowImage = rootView.findViewById(R.id.img_backarrow_frag1);
        backArrowImage.setImageResource(R.drawable.back_vector);
        backArrowImage.setColorFilter(backArrowImage.getContext().getResources()
                .getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        menuFrame.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                ((MainActivity) context).showMenu(false);
            }
        });

        nextArrowImage = rootView.findViewById(R.id.img_nextarrow_frag1);
        // The tag starts as "close" with a grey arrow, so a tap stops loading; onPageFinished
        // switches it to "next" when there is forward history.
        nextArrowImage.setTag("close");
        nextArrowImage.setImageResource(R.drawable.next);
        nextArrowImage.clearColorFilter();
        nextArrowImage.setColorFilter(nextArrowImage.getContext().getResources()
                .getColor(R.color.grey_menu), PorterDuff.Mode.SRC_ATOP);

        menuImage = rootView.findViewById(R.id.main_menu_img_frag1);
        menuImage.setImageResource(R.drawable.menu_vector);
        menuImage.setColorFilter(menuImage.getContext().getResources()
                .getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

        nextArrowImage.setImageResource(R.drawable.next);
        tabsImage = rootView.findViewById(R.id.img_tabs_main);
        tabsImage.setImageResource(R.drawable.tabs);
        tabsImage.setColorFilter(tabsImage.getContext().getResources()
                .getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

        homeImage = rootView.findViewById(R.id.framelayout_home_img_frag1);
        homeImage.setImageResource(R.drawable.home_vector);
        homeImage.setColorFilter(homeImage.getContext().getResources()
                .getColor(R.color.color12), PorterDuff.Mode.SRC_ATOP);

        tabCountText = rootView.findViewById(R.id.txt_sumtabs_frag1);

        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        titleText.setOnClickListener(new View.OnClickListener() {


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // 99 marks a title tap, so cancel and back return to the page instead of home.
                setEnterUrlMode(99);
            }
        });
        reloadButton.setImageResource(R.drawable.ic_refresh);
        reloadButton.setTag("refresh");
        reloadButton.setOnClickListener(new View.OnClickListener() {


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */

            @Override
            public void onClick(View v) {

                String str = reloadButton.getTag().toString();

                // The tag flips between "refresh" and "stopbrowsing", so one button both reloads
                // and stops, with the icon set by setStopState and setRefreshState.
                if (str.equals("refresh")) {

                   reloadPage();
                    setStopState();

                } else if (str.equals("stopbrowsing")) {
                    stopLoadingPage();
                    setRefreshState();
                }
            }
        });

        backArrowFrame.setOnClickListener(new View.OnClickListener() {


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // The view's own context is passed, which is the activity hosting this fragment.
                navigateBack(v.getContext());

            }
        });

        nextArrowFrame.setOnClickListener(new View.OnClickListener() {


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {

               // The arrow's action depends on its tag; see handleNavButton.
               handleNavButton();
            }
        });

        homeFrame.setOnClickListener(new View.OnClickListener() {


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {

                // The page is paused and this tab recorded as current before MainActivity swaps to
                // the home screen.
                stopWebView();
                saveTabIndex();
                ((MainActivity) context).hideWebViewContainer();
                ((MainActivity) context).showHomeScreen();
                ((MainActivity) context).refreshHomeScreen();
                ((MainActivity) context).updateNavigationState();
                ((MainActivity) context).onReturnHome();
            }
        });

        tabsFrame.setOnClickListener(new View.OnClickListener() {


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // The tab row is saved with a fresh snapshot before the tabs screen opens at this
                // tab's container index.
                stopWebView();
                saveCurrentTab();
                ((MainActivity) context).showTabsScreen();
                ((MainActivity) context).openTabsContainer(Integer.parseInt(tabContainerText.getText().toString()));
            }
        });



        // Applied once at creation; each load, reload and search applies it again in case the
        // setting changed.
        applyUserAgent();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The thread is started before the WebViewClient is set, because onLoadResource posts
        // checks to videoHandler.
        HandlerThread videoHandlerThread = new HandlerThread("Video Extraction Thread");
        videoHandlerThread.start();
        videoHandler = new Handler(videoHandlerThread.getLooper());

        // BrowserWebViewClient reads webView.getUrl() in a field initializer, so webView must
        // already be found.
        webView.setWebViewClient(new BrowserWebViewClient(rootView.getContext()));
        rel_enterurl = rootView.findViewById(R.id.rel_fragment_enterURL);
        browsingLayout = rootView.findViewById(R.id.rel_browsing_wv);
        goCancelText = rootView.findViewById(R.id.txt_cancel_go_main);
        hiddenModeText = rootView.findViewById(R.id.hide_tv_mode_frag);
        img_mic = rootView.findViewById(R.id.mic_enterurl_main);
        img_mic.setTag("not");
        img_mic.setOnClickListener(new View.OnClickListener() {


            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // The mic button's tag holds its mode: "close" clears the box and turns it back
                // into a mic, and any other tag starts voice search.
                if (img_mic.getTag().toString().equals("close")){
                    urlEditText.setText("");
                    if (urlEditText!=null){
                        hideKeyboardFor(urlEditText);
                        img_mic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic));
                        img_mic.setTag("not");
                    }
                }else{
                    startVoiceSearch();
                }
            }
        });

        searchEngineImage = rootView.findViewById(R.id.img_ser_engin_normal);
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref",
                Context.MODE_PRIVATE);
        String searchEngine = sharedPreferences.getString("ser_engine", "google");
        // The icon follows the "ser_engine" value with the same keys as searchEngineUrl; unknown
        // values get the default icon.
        switch (searchEngine) {

            case "amazon":

                searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_amazon));

                break;
            case "youtube":

                searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_youtube));

                break;
            case "yandex":

                searchEngineImage.setBackground(getResources().getDrawable(R.drawable.iconyandex));

                break;
            case "aol":

                searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_aol));

                break;
            case "bing":

                searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_bing));

                break;
            case "yahoo":

                searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_yahoo));

                break;
            case "duckduckgo":

                searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_duckduckgo));

                break;
            default:
                searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_google));
                break;
        }
        searchEngineLayout = rootView.findViewById(R.id.sp_enter_main);
        searchEngineLayout.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Each row of the engine dialog stores its key in "ser_engine" and updates the
                // icon; searchEngineUrl reads the key at the next search, so nothing has to
                // reload.
                View local_view = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_search_engines, null);
                final AlertDialog dialog = new AlertDialog.Builder(v.getContext()).create();
                dialog.setView(local_view);

                View con_setting_google = local_view.findViewById(R.id.con_ser_google);
                con_setting_google.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_google));
                        // sharedPreferences is the "pref" file read earlier in onCreateView and
                        // captured here.
                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putString("ser_engine", "google");
                        editor1.apply();
                        dialog.dismiss();
                    }
                });
                View con_setting_bing = local_view.findViewById(R.id.con_ser_bing);

                con_setting_bing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_bing));
                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putString("ser_engine", "bing");
                        editor1.apply();
                        dialog.dismiss();
                    }
                });
                View con_setting_youtube = local_view.findViewById(R.id.con_ser_youtube);
                con_setting_youtube.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_youtube));
                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putString("ser_engine", "youtube");
                        editor1.apply();
                        dialog.dismiss();
                    }
                });
                View con_setting_yahoo = local_view.findViewById(R.id.con_ser_yahoo);
                con_setting_yahoo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_yahoo));
                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putString("ser_engine", "yahoo");
                        editor1.apply();
                        dialog.dismiss();
                    }
                });
                View con_setting_amazon = local_view.findViewById(R.id.con_ser_amazon);
                con_setting_amazon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_amazon));
                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putString("ser_engine", "amazon");
                        editor1.apply();
                        dialog.dismiss();
                    }
                });
                View con_setting_aol = local_view.findViewById(R.id.con_ser_aol);
                con_setting_aol.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_aol));
                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putString("ser_engine", "aol");
                        editor1.apply();
                        dialog.dismiss();
                    }
                });
                View con_setting_duckduckgo = local_view.findViewById(R.id.con_ser_duckduckgo);
                con_setting_duckduckgo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineImage.setBackground(getResources().getDrawable(R.drawable.cir_duckduckgo));
                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putString("ser_engine", "duckduckgo");
                        editor1.apply();
                        dialog.dismiss();
                    }
                });

                View con_setting_yandex = local_view.findViewById(R.id.con_ser_yandex);
                con_setting_yandex.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineImage.setBackground(getResources().getDrawable(R.drawable.iconyandex));
                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                        editor1.putString("ser_engine", "yandex");
                        editor1.apply();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        EnterUrlDbHelper enDbH = new EnterUrlDbHelper(rootView.getContext());
        // Saved search texts are listed newest first, as the table is read and then reversed.
        suggestions = enDbH.getAll();
        Collections.reverse(suggestions);
        enDbH.close();
        r_main = rootView.findViewById(R.id.r_main);
        r_main.setLayoutManager(new LinearLayoutManager(context));
        // The adapter shows the suggestions list object itself, so its inserts and clears change
        // that list.
        final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(suggestions, rootView.getContext());
        suggestionAdapter.setItemListener(new SuggestionListener() {
            @Override
            public void onSuggestionSelected(String query) {
                hideKeyboardFor(urlEditText);
                // onResume undoes a pause from leaving the page before the chosen entry loads.
                webView.onResume();
                loadSearchOrUrl(query);
                rel_enterurl.setVisibility(View.GONE);
                browsingLayout.setVisibility(View.VISIBLE);
                updateSunglassMode();
            }
        });
        r_main.setAdapter(suggestionAdapter);
        refreshLayout = rootView.findViewById(R.id.kiarr);
        refreshLayout.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {

                // Uses the same tag test as the reload button but leaves the icon and tag to
                // onPageStarted and updateProgress.
                String str = reloadButton.getTag().toString();
                if (str.equals("refresh")) {
                    reloadPage();

                } else if (str.equals("stopbrowsing")) {
                    stopLoadingPage();

                }
            }
        });
        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down of Enter acts, so one press loads once: the text is saved, the
                // WebView resumed with its first video, and the text loaded as URL or search.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    saveSearchText();

                    if (webView != null) {
                        webView.resumeTimers();
                        webView.onResume();
                        webView.loadUrl("javascript:(function() { " +
                                "var player = document.getElementsByTagName('video')[0];" +
                                "player.play();" +
                                "" +
                                "})()");
                    }
                    // perform action on key press
                    hideKeyboardFor(urlEditText);
                    loadFromSearchBox();
                    rel_enterurl.setVisibility(View.GONE);
                    browsingLayout.setVisibility(View.VISIBLE);
                    updateSunglassMode();
                    return true;
                }

                // Other keys are left to the text box.
                return false;
            }
        });
        del_data_button = rootView.findViewById(R.id.btn_clear_db_main_main);
        del_data_button.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // Clears the entered-URL table, reads it back into suggestions and empties the
                // shown list.
                EnterUrlDbHelper enDbH = new EnterUrlDbHelper(v.getContext());
                enDbH.clearAll();
                enDbH.close();
                EnterUrlDbHelper enDbH2 = new EnterUrlDbHelper(v.getContext());
                suggestions = enDbH2.getAll();
                Collections.reverse(suggestions);
                enDbH2.close();
                suggestionAdapter.clearItems();
            }
        });
        cancel_enterurl_main = rootView.findViewById(R.id.cancel_enterurl_main_main);
        cancel_enterurl_main.setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {

                // The label doubles as state: the URL TextWatcher sets Go for non-empty text and
                // Cancel for empty text.
                if (goCancelText.getText().toString().equals(getResources().getString(R.string.go))) {
                    ((MainActivity) context).hideHomeScreen();
                    hideKeyboardFor(urlEditText);
                    loadFromSearchBox();
                    rel_enterurl.setVisibility(View.GONE);
                    browsingLayout.setVisibility(View.VISIBLE);
                    updateSunglassMode();
                    webView.onResume();
                }
                if (goCancelText.getText().toString().equals(getResources().getString(R.string.cancel))) {

                    ((MainActivity) context).hideHomeScreen();
                    hideKeyboardFor(urlEditText);
                    rel_enterurl.setVisibility(View.GONE);
                    browsingLayout.setVisibility(View.VISIBLE);
                    updateSunglassMode();
                    // Modes other than 99 came from the home screen, so cancelling pauses the page
                    // and returns there.
                    if (Integer.parseInt(hiddenModeText.getText().toString()) != 99) {

                        ((MainActivity) context).prepareHomeScreen();
                        webView.onPause();
                        ((MainActivity) context).showHomeAfterCancel();
                    }

                }
            }
        });

        // History is read once here; pages visited afterwards are not matched until the view is
        // re-created.
        HistoryDbHelper historyDbH = new HistoryDbHelper(rootView.getContext());
        List<DownloadItem> history = historyDbH.getAll();
        historyDbH.close();
        urlEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String urlcurrent = s.toString();
                // Non-empty text turns the button into Go and the mic into a clear button, then
                // rebuilds the suggestion list from history, bookmarks and saved searches.
                if (!urlcurrent.equals("")) {
                    goCancelText.setText(getResources().getString(R.string.go));
                    img_mic.setImageResource(R.drawable.ic_close);
                    img_mic.setTag("close");
                    img_mic.setVisibility(View.VISIBLE);
                    suggestionAdapter.clearItems();
                    List<ThumbnailEntry> matches = new ArrayList<>();
                    List<DownloadItem> validHistory = new ArrayList<>();
                    for (int i = 0; i < history.size(); i++) {
                        // History rows keep the page title in url and the date in title, as
                        // onReceivedIcon writes them; rows with either empty are skipped.
                        if (!history.get(i).url.isEmpty() && !history.get(i).title.isEmpty()) {
                            validHistory.add(history.get(i));
                        }
                    }
                    List<ThumbnailEntry> historyMatches = new ArrayList<>();
                    for (int i = 0; i < validHistory.size(); i++) {
                        String title = validHistory.get(i).url;
                        String link = validHistory.get(i).location;
                        // The history icon is encoded as JPEG bytes to serve as the image of each
                        // history match.
                        Drawable histx = getResources().getDrawable(R.drawable.ic_history);
                        Bitmap bitmapHist = ((BitmapDrawable) histx).getBitmap();
                        //turn bitmap into byte[]
                        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                        bitmapHist.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
                        byte[] faviconHist = bitmapStream.toByteArray();
                        // Matching is a case-sensitive substring test on the page title.
                        if (StringUtils.contains(title, urlcurrent)){
                            historyMatches.add(new ThumbnailEntry(link, title, faviconHist));
                        }
                    }
                    if (historyMatches.size() != 0) {
                        matches.size();
                        for (int i=0;i<historyMatches.size();i++) {
                            // insertItem(i, list) places list[i] at position i, so inserting 0 to
                            // n-1 puts all history matches at the top in order.
                            suggestionAdapter.insertItem(i, historyMatches);

                        }
                        for (ThumbnailEntry entry : historyMatches) {
                            String ti = "Id: "+entry.getTitle();
                        }
                    }
                    historyMatches.size();
                    FavoritesDbHelper fDbH = new FavoritesDbHelper(rootView.getContext());
                    List<CachedEntry> fav = fDbH.getAll();
                    fDbH.close();

                    // Bookmarks match on their title and keep their stored favicon.
                    for (int i = 0; i < fav.size(); i++) {
                        String title = fav.get(i).getTitle();
                        byte[] favicon = fav.get(i).getImage();
                        if (StringUtils.contains(title, urlcurrent)){
                            matches.add(new ThumbnailEntry(title, favicon));
                        }
                    }
                    EnterUrlDbHelper enDbH = new EnterUrlDbHelper(rootView.getContext());
                    List<ThumbnailEntry> shs = enDbH.getAll();
                    Collections.reverse(shs);
                    enDbH.close();
                    // Saved search texts match on their text and carry no image.
                    for (int i = 0; i < shs.size(); i++) {
                        String title = shs.get(i).getTitle();
                        if (StringUtils.contains(title, urlcurrent)){
                            matches.add(new ThumbnailEntry(title, null));
                        }
                    }

                    // Bookmark and search matches are inserted at 0 upward, ahead of history: with
                    // history H1, H2 and matches F1, S1 the list becomes F1, S1, H1, H2.
                    for (int i=0;i<matches.size();i++){
                        suggestionAdapter.insertItem(i, matches);

                    }

                } else {
                    // Empty text turns the button into Cancel and shows all saved search texts
                    // again, newest first.
                    goCancelText.setText(getResources().getString(R.string.cancel));
                    suggestionAdapter.clearItems();
                    EnterUrlDbHelper enDbH = new EnterUrlDbHelper(rootView.getContext());
                    suggestions = enDbH.getAll();
                    Collections.reverse(suggestions);
                    enDbH.close();
                    if (suggestions.size() != 0) {
                        for (int i=0;i<suggestions.size();i++) {
                            suggestionAdapter.insertItem(i, suggestions);

                        }
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // Theme and download panel setup come last because they touch views found throughout this
        // method.
        applyThemeColors();
        setupDownloadsPanel();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Quits the video thread's looper so the thread ends, then destroys the WebView and nulls
        // it; methods that check webView for null then skip their work.
        if (videoHandler != null) videoHandler.getLooper().quit();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // pauseTimers pauses JavaScript timers for all WebViews in the process; resumeMedia
            // and the Enter key resume them.
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 56 is the code used by the location panel's allow button. A grant lets the origin use
        // location and remembers it; a refusal denies without remembering.
        if (requestCode == 56) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GeolocationPermissions.Callback callback = geoCallback;
                if (callback != null) {
                    callback.invoke(geoOrigin, true, true);
                }
            } else {
                GeolocationPermissions.Callback callback = geoCallback;
                if (callback != null) {
                    callback.invoke(geoOrigin, false, false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab count may have changed on the tabs screen, so it is reloaded on each resume.
        updateTabCount();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void handleBack() {
        // With the enter-URL panel open, back closes it; for modes other than 99 the page is
        // paused and home shown. Otherwise a visible page goes back in history, or hands over to
        // the home screen when there is none.
        if (rel_enterurl.getVisibility() == View.VISIBLE) {
            hideKeyboardFor(urlEditText);
            rel_enterurl.setVisibility(View.GONE);
            browsingLayout.setVisibility(View.VISIBLE);
            if (Integer.parseInt(hiddenModeText.getText().toString()) != 99) {
                webView.onPause();
                ((MainActivity) context).showHomeScreen();
            }
        } else if (browsingLayout.getVisibility() == View.VISIBLE && ((MainActivity) context).isBrowserVisible()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                ((MainActivity) context).hideWebViewContainer();
                ((MainActivity) context).showHomeScreen();
            }
        }
    }

    /**
     *
     *
     *      Function To Stop Webview From Playing Video Once Tab Not Active,
     *      Webview Still Live In Thread But No Video Or Audio Will Be Played.
     *
     */
    public void stopWebView() {
        // Pauses media and JavaScript timers while keeping the page alive, so switching tabs
        // silences it without losing its state.
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    /**
     *
     *      Reload Current Webpage Page / Instance
     *
     */
    public void reloadPage() {
        // Reloads by loading getUrl again after reapplying the agent and image settings, so those
        // changes take effect; before the first page, when getUrl is null, it does nothing.
        applyUserAgent();
        if (webView != null && webView.getUrl() != null) {
            SharedPreferences sharedPreferences = rootView.getContext().getSharedPreferences("pref",
                    Context.MODE_PRIVATE);
            boolean noImages = sharedPreferences.getBoolean("no_image_status",
                    false);

            if (noImages) {

                webView.getSettings().setLoadsImagesAutomatically(false);

            } else {

                webView.getSettings().setLoadsImagesAutomatically(true);
            }
            String url = webView.getUrl();
            webView.loadUrl(url);
        }
    }

    /**
     *
     *      Function To hide All Download Views.
     *
     */
    public void hideDownloadViews() {
        // Called from shouldOverrideUrlLoading, so every navigation hides the download list,
        // button and notice.
        foundVideosLayout.setVisibility(View.GONE);
        downloadFileLayout.setVisibility(View.GONE);
        noticeLayout.setVisibility(View.GONE);
    }

    /**
     *
     *      Function To Load View With Configured Parameters Setup.
     *
     */
    public void applyPreferences() {
        // Resumes media, then applies text zoom, theme colours and the sunglass overlay, in that
        // order.
        resumeMedia();
        applyTextZoom();
        applyThemeColors();
        updateSunglassMode();
    }

    public void saveWebArchive() {
        // Writes an MHTML archive into Downloads named by buildTitleFileName, so a page titled
        // News can give News42.mht. The record and the ok toast follow in either case.
        String name = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + buildTitleFileName() + ".mht";
        try {
            webView.saveWebArchive(name);
        }catch (Exception ex){
            Toast.makeText(appContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        OfflineDbHelper db = new OfflineDbHelper(rootView.getContext());
        // The record holds title, URL, favicon PNG, the archive path and MainActivity's date
        // string.
        db.insertOffline(new OfflineRecord(webView.getTitle(),
                webView.getUrl(), bitmapToPngOrNull(webView.getFavicon()), name, ((MainActivity) Objects.requireNonNull(getContext())).getCurrentDate()));
        db.close();
        Toast.makeText(appContext, getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
    }

    public void applyThemeColors() {

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "pref",
                        Context.MODE_PRIVATE);
        int th = sharedPreferences.getInt("theme_position", 0);
        int iconColor;
        int listColor;
        int barColor;
        int editTextBackground;
        int titleColor;
        int adsColor;
        int clearButtonColor;
        // theme_position 1 to 4 use white icons and text on their own colours; 5 uses black; any
        // other value, 0 by default, uses the th0 colours with a black title and the clear button
        // in the bar colour.
        switch (th) {
            case 1:
                iconColor = getResources().getColor(R.color.white);
                listColor = getResources().getColor(R.color.th1_color);
                barColor = getResources().getColor(R.color.th1_xcolor);
                editTextBackground = R.drawable.background_edittxt_th1;
                titleColor = iconColor;
                adsColor = getResources().getColor(R.color.dark_yellow);
                clearButtonColor = getResources().getColor(R.color.inco);
                break;
            case 2:
                iconColor = getResources().getColor(R.color.white);
                listColor = getResources().getColor(R.color.th2_color);
                barColor = getResources().getColor(R.color.th2_xcolor);
                editTextBackground = R.drawable.background_edittxt_th2;
                titleColor = iconColor;
                adsColor = getResources().getColor(R.color.dark_yellow);
                clearButtonColor = getResources().getColor(R.color.inco);
                break;
            case 3:
                iconColor = getResources().getColor(R.color.white);
                listColor = getResources().getColor(R.color.th3_color);
                barColor = getResources().getColor(R.color.th3_xcolor);
                editTextBackground = R.drawable.background_edittxt_th3;
                titleColor = iconColor;
                adsColor = getResources().getColor(R.color.dark_yellow);
                clearButtonColor = getResources().getColor(R.color.inco);
                break;
            case 4:
                iconColor = getResources().getColor(R.color.white);
                listColor = getResources().getColor(R.color.th4_color);
                barColor = getResources().getColor(R.color.th4_xcolor);
                editTextBackground = R.drawable.background_edittxt_th4;
                titleColor = iconColor;
                adsColor = getResources().getColor(R.color.dark_yellow);
                clearButtonColor = getResources().getColor(R.color.inco);
                break;
            case 5:
                iconColor = getResources().getColor(R.color.black);
                listColor = getResources().getColor(R.color.th5_color);
                barColor = getResources().getColor(R.color.th5_xcolor);
                editTextBackground = R.drawable.background_edittxt_th5;
                titleColor = iconColor;
                adsColor = getResources().getColor(R.color.black);
                clearButtonColor = getResources().getColor(R.color.inco);
                break;
            default:
                iconColor = getResources().getColor(R.color.th0_icon_color);
                listColor = getResources().getColor(R.color.th0_color);
                barColor = getResources().getColor(R.color.th0_xcolor);
                editTextBackground = R.drawable.background_edittxt;
                titleColor = getResources().getColor(R.color.black);
                adsColor = getResources().getColor(R.color.black);
                clearButtonColor = barColor;
                break;
        }

        // Each colour is applied to several views, so adding a themed view means adding it here.
        homeImage.setColorFilter(iconColor);
        tabsImage.setColorFilter(iconColor);
        menuImage.setColorFilter(iconColor);
        nextArrowImage.setColorFilter(iconColor);
        backArrowImage.setColorFilter(iconColor);
        cardView.setBackgroundColor(barColor);
        appBarLayout.setBackgroundColor(barColor);
        con_edit_url_webview_down.setBackground(getResources().getDrawable(editTextBackground));
        tabCountText.setTextColor(iconColor);
        titleText.setTextColor(titleColor);
        appbar_enterurl_main.setBackgroundColor(barColor);
        goCancelText.setTextColor(iconColor);
        urlEditText.setTextColor(iconColor);
        urlEditText.setHintTextColor(getResources().getColor(R.color.grey_for_inco_icon));
        enterUrlContainer.setBackground(getResources().getDrawable(editTextBackground));
        adContainer.setBackgroundColor(adsColor);
        arrowDownImage.setColorFilter(iconColor);
        r_main.setBackgroundColor(listColor);
        img_mic.setColorFilter(iconColor);
        reloadButton.setColorFilter(iconColor);
        del_data_button.setBackgroundColor(clearButtonColor);
    }

    public void applyTextZoom() {
        if (webView!=null){
            // The size is stored as a string percentage with default "100"; a non-numeric value
            // makes parseInt throw.
            String zoom = rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("key_text_size", "100");
            webView.getSettings().setTextZoom(Integer.parseInt(zoom));
            webView.requestLayout();
        }

    }

    /**
     *
     *      Function To Share Current Page WebPage Address TO Build Sharing Tool For Text And Title.
     *
     */
    public void sharePage() {
        // Shares the URL as text with the title as subject through the system chooser.
        String title = webView.getTitle();
        String pageUrl =  webView.getUrl();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, pageUrl);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     *
     *      Function To Stop Page Loading Process Once Exit Site.
     *
     */
    public void stopLoadingPage() {
        webView.stopLoading();
    }

    public void updateSunglassMode() {
        // Reads the default SharedPreferences file, not "pref", so sunglass_mode must be written
        // there; when on, the sunglassmode_frame layer is shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        if (prefs.getBoolean("sunglass_mode", false)) {
            sunglassLayout.setVisibility(View.VISIBLE);
        } else {
            sunglassLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Fetches the JSON config of one video page and adds each progressive rendition to
     * videoDownloadList with its quality. doInBackground returns the body, or null on any I/O
     * error, in which case onPostExecute fails to parse and does nothing.
     */
    private class ConfigFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                urlConnection = (HttpURLConnection) new URL(args[0]).openConnection();
                urlConnection.connect();
                InputStream inStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inStream));
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    // Each line gets its newline back, since readLine strips it.
                    buffer.append(line + "\n");
                }
                return buffer.toString();


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                // Expects request.files.progressive to be an array of objects with "url" and
                // "quality"; any other shape throws and is swallowed by the outer catch.
                JSONArray sources = (JSONArray) new JSONObject(result).getJSONObject("request").getJSONObject("files").get("progressive");
                sources.length();
                for (int i = 0; i < sources.length(); i++) {
                    final JSONObject linkObject = (JSONObject) sources.get(i);
                    final String originalUrl = linkObject.getString("url");
                    final String quality = linkObject.getString("quality");

                    try {

                       // Size and name need network access, so each rendition gets its own
                       // AsyncTask; the list entry uses "vimeo.com" as referer and carries the
                       // quality text.
                       new AsyncTask<Object, Void, Void>() {

                            @Override
                            protected Void doInBackground(Object... params) {
                                try {
                                    URL url = new URL(originalUrl);
                                    Uri uri = Uri.parse(originalUrl);
                                    URLConnection connection = url.openConnection();
                                    // getting file length
                                    int fileLength = connection.getContentLength();
                                    URLConnection uRLConnection = null;
                                    String fileName = null;
                                    try {
                                        // Same file-name rules as the download listener: provider
                                        // display name, last path segment, or a name built from
                                        // the URL and the server's Content-Type.
                                        if (uri.getScheme().equals("content")) {
                                            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                                            try {
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                                }
                                            } finally {
                                                cursor.close();
                                            }
                                        }
                                        if (fileName == null) {
                                            fileName = uri.getPath();
                                            int cut = fileName.lastIndexOf('/');
                                            if (cut != -1) {
                                                fileName = fileName.substring(cut + 1);
                                            }
                                        }
                                        if (!fileName.contains(".")) {
                                            String bareName = randomSuffix();
                                            if (StringUtils.startsWith(originalUrl, "https://")) {
                                                bareName = originalUrl.replace("https://", "");
                                            } else if (StringUtils.startsWith(originalUrl, "http://")) {
                                                bareName = originalUrl.replace("http://", "");
                                            }
                                            bareName = bareName.replaceAll("[/?=]", "");
                                            try {
                                                try {
                                                    uRLConnection = (new URL(originalUrl)).openConnection();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                String mimeType = uRLConnection.getContentType();
                                                String extension = new MimeExtensionResolver(mimeType).getExtension(true);
                                                fileName = bareName.substring(0, Math.min(bareName.length(), 50)) + extension;

                                            } catch (NullPointerException e) {
                                                fileName = bareName + ".mp4";

                                            }
                                        }

                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                    videoDownloadList.addVideo(String.valueOf(fileLength), "", originalUrl, fileName, "vimeo.com", false, originalUrl, quality);


                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }.execute();
                    } catch (Exception ex) {
                    }
                    // This runs on the UI thread in onPostExecute, before the name tasks finish,
                    // so the button can show before the list fills.
                    if (downloadFileLayout.getVisibility() == View.GONE) {
                        downloadFileLayout.setVisibility(View.VISIBLE);
                    }
                    if (!seeVideoShown) {
                        noticeLayout.setVisibility(View.VISIBLE);
                        lawText.setText(getResources().getString(R.string.seevid));
                        seeVideoShown=true;
                    }

                }


            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Receives links the detector accepted and fills videoDownloadList; it runs on the video
     * thread, so UI changes go through runOnUiThread or the main thread scheduler.
     */
    public class VideoFoundListener extends VideoDetector {

        @Override
        public void onVideoPageReady() {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onVideoFound(String size, String type, String link, String title,
                                 String referer, boolean selected, String orgUrl) {
            try {

                // Links on "youtube.com/", ".espn.com" or ".muscdn.com", and .m4s or .m3u8
                // segments, are not listed; every other link shows the download button, empties
                // the list and gets a file name on an io thread before being added.
                if (!StringUtils.contains(link, "youtube.com/") && !StringUtils.contains(link, ".espn.com") &&
                        !StringUtils.contains(link, ".muscdn.com") && !StringUtils.endsWith(link, ".m4s") && !StringUtils.endsWith(link, ".m3u8")) {
                        ((MainActivity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (downloadFileLayout.getVisibility() == View.GONE) {

                                    downloadFileLayout.setVisibility(View.VISIBLE);
                                }

                                if (!seeVideoShown) {

                                    noticeLayout.setVisibility(View.VISIBLE);
                                    lawText.setText(getResources().getString(R.string.seevid));
                                    seeVideoShown=true;

                                }

                            }
                        });

                    // The list is emptied before each new link is added.
                    if (!videoDownloadList.isEmpty()) {
                        videoDownloadList.clearVideos();
                    }

                    Uri uri = Uri.parse(link);

                    io.reactivex.Observable.fromCallable(() -> {
                        URLConnection uRLConnection = null;
                        String displayName = null;
                        try {
                            if (uri.getScheme().equals("content")) {
                                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                                try {
                                    if (cursor != null && cursor.moveToFirst()) {
                                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                            if (displayName == null) {
                                displayName = uri.getPath();
                                int cut = displayName.lastIndexOf('/');
                                if (cut != -1) {
                                    displayName = displayName.substring(cut + 1);
                                }
                            }
                            if (!displayName.contains(".")) {
                                String bareName = randomSuffix();
                                if (StringUtils.startsWith(link, "https://")) {
                                    bareName = link.replace("https://", "");
                                } else if (StringUtils.startsWith(link, "http://")) {
                                    bareName = link.replace("http://", "");
                                }
                                bareName = bareName.replaceAll("[/?=]", "");
                                try {
                                    try {
                                        uRLConnection = (new URL(link)).openConnection();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    String mimeType = uRLConnection.getContentType();
                                    String extension = new MimeExtensionResolver(mimeType).getExtension(true);
                                    displayName = bareName.substring(0, Math.min(bareName.length(), 50)) + extension;
                                } catch (NullPointerException e) {
                                    displayName = bareName + ".mp4";
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        String NewDir = Environment.getExternalStorageDirectory().toString();

                        File DirDownloads = new File(NewDir + "/" + Environment.DIRECTORY_DOWNLOADS);

                        boolean existMatches = new File(DirDownloads + "/" +  displayName).exists();

                        DownloadingDbHelper downDbe = new DownloadingDbHelper(appContext);
                        List<OfflinePageSummary> all = downDbe.getAll();
                        downDbe.close();
                        for (int i = 0; i < all.size(); i++) {

                            if (all.get(i).getDate().equals(displayName)) {
                                existMatches = true;
                                break;
                            }
                        }

                        if (existMatches) {
                            String extension = displayName.substring(displayName.lastIndexOf("."));
                            String renamed = displayName.substring(0, displayName.lastIndexOf(".")) + "-" + randomSuffix() + extension;
                            // .php and .apt endings become .mp4, so watch.php becomes watch.mp4
                            // and a taken play.apt becomes play-1234.mp4.
                            if (renamed.endsWith(".php")) {
                                return renamed.replace(".php", ".mp4");
                            }
                            return renamed.endsWith(".apt") ? renamed.replace(".apt", ".mp4") : renamed;
                        }
                        if (displayName.endsWith(".php")) {
                            return displayName.replace(".php", ".mp4");
                        }
                        if (displayName.endsWith(".apt")) {
                            return displayName.replace(".apt", ".mp4");
                        }
                        return displayName;
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(s -> {

                        // Runs on the main thread with the chosen name; the entry keeps the
                        // detector's size, referer and original URL.
                        videoDownloadList.addVideo(size, "mp4", link, s, referer, false, orgUrl, "");
                        updateVideoCountLabel();

                    });

                }
                if (StringUtils.endsWith(link, ".m4s") && !referer.equals(lastMediaReferrer)) {
                    if (StringUtils.startsWith(referer, "https://vimeo.com/")) {
                        // The video id is what remains of the referer after the prefix is removed.
                        String videoId = StringUtils.remove(referer, "https://vimeo.com/");
                        videoDownloadList.resetVideos();
                        new ConfigFetchTask().execute("https://player.vimeo.com/video/" + videoId + "/config");
                    }
                    // Stored for every new referer, vimeo or not, so later segments from the same
                    // page are skipped.
                    lastMediaReferrer = referer;
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onVideoToggled(boolean enabled) {
        }
    }

    private class BrowserWebViewClient extends WebViewClient {
        /**
         * Replaced for each checked resource in onLoadResource.
         */
        private VideoUrlChecker sniffer = new VideoUrlChecker();
        private VideoFoundListener snifferListener = new VideoFoundListener();
        /**
         * Last page referer seen; a change resets videoManager. It starts as the URL at
         * construction time.
         */
        private String last = webView.getUrl();

        public BrowserWebViewClient(Context context)
        {
            new HashMap<String, String>();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Runs for every resource the page loads; the suffix of the resource URL picks the
            // branch.
            String referer = view.getUrl();
            String title = view.getTitle();
            if (url!=null) {
                // Resource URLs ending in .mp4 are listed directly, without the detector; a URL
                // with a query string after .mp4 falls to the last branch.
                if (url.endsWith(".mp4")) {
                    if (!StringUtils.contains(url, ".espn.com")) {
                    try {
                        Uri.parse(url);

                        if (downloadFileLayout.getVisibility() == View.GONE) {
                            downloadFileLayout.setVisibility(View.VISIBLE);
                        }
                        if (!seeVideoShown) {
                            lawText.setText(getResources().getString(R.string.seevid));
                            noticeLayout.setVisibility(View.VISIBLE);
                            seeVideoShown=true;
                        }
                        videoDownloadList.clearVideos();

                        // The AsyncTask reads Content-Length on a background thread and then
                        // starts the RxJava name lookup, whose result is added with that length.
                        new AsyncTask<Object, Void, Void>() {
                            @Override
                            protected Void doInBackground(Object... params) {
                                try{
                                    URL url2 = new URL(url);
                                    URLConnection connection = url2.openConnection();
                                    // getting file length
                                    int fileLength = connection.getContentLength();
                                    io.reactivex.Observable.fromCallable(() -> {
                                        Uri uri = Uri.parse(url);
                                        URLConnection uRLConnection = null;
                                        String fileName = null;
                                        try {
                                            if (uri.getScheme().equals("content")) {
                                                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                                                try {
                                                    if (cursor != null && cursor.moveToFirst()) {
                                                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                                    }
                                                } finally {
                                                    cursor.close();
                                                }
                                            }
                                            if (fileName == null) {
                                                fileName = uri.getPath();
                                                int cut = fileName.lastIndexOf('/');
                                                if (cut != -1) {
                                                    fileName = fileName.substring(cut + 1);
                                                }
                                            }
                                            if (!fileName.contains(".")) {
                                                String bareName = randomSuffix();
                                                if (StringUtils.startsWith(url, "https://")) {
                                                    bareName = url.replace("https://", "");
                                                } else if (StringUtils.startsWith(url, "http://")) {
                                                    bareName = url.replace("http://", "");
                                                }
                                                bareName = bareName.replaceAll("[/?=]", "");
                                                try {
                                                    try {
                                                        uRLConnection = (new URL(url)).openConnection();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    String mimeType = uRLConnection.getContentType();
                                                    String extension = new MimeExtensionResolver(mimeType).getExtension(true);
                                                    fileName = bareName.substring(0, Math.min(bareName.length(), 50)) + extension;
                                                } catch (NullPointerException e) {
                                                    fileName = bareName + ".mp4";
                                                }
                                            }
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                        String NewDir = Environment.getExternalStorageDirectory().toString();

                                        File DirDownloads = new File(NewDir + "/" + Environment.DIRECTORY_DOWNLOADS);

                                        boolean existMatches = new File(DirDownloads + "/" + fileName).exists();

                                        DownloadingDbHelper downDbe = new DownloadingDbHelper(appContext);
                                        List<OfflinePageSummary> all = downDbe.getAll();
                                        downDbe.close();
                                        for (int i = 0; i < all.size(); i++) {

                                            if (all.get(i).getDate().equals(fileName)) {
                                                existMatches = true;
                                                break;
                                            }
                                        }

                                        if (existMatches) {
                                            String extension = fileName.substring(fileName.lastIndexOf("."));
                                            return fileName.substring(0, fileName.lastIndexOf(".")) + "-" + randomSuffix() + extension;
                                        }
                                        return fileName;
                                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(s -> {
                                        // The page URL is the referer and the mp4 URL itself the
                                        // original URL.
                                        videoDownloadList.addVideo(String.valueOf(fileLength), "mp4", url, s, referer, false, url, "");
                                    });

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }.execute();
                    } catch (Exception ex) {
                    }

                }}
                else if (url.endsWith(".m3u8")) {
                    // HLS playlists show the download button and are added without a size.
                    if (!StringUtils.contains(url, ".espn.com")) {
                    ((MainActivity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (downloadFileLayout.getVisibility() == View.GONE) {

                                downloadFileLayout.setVisibility(View.VISIBLE);
                            }

                            if (!seeVideoShown) {

                                noticeLayout.setVisibility(View.VISIBLE);
                                lawText.setText(getResources().getString(R.string.seevid));
                                seeVideoShown=true;

                            }

                        }
                    });

                    if (!videoDownloadList.isEmpty()) {
                        videoDownloadList.clearVideos();
                    }

                    io.reactivex.Observable.fromCallable(() -> {
                        Uri uri = Uri.parse(url);
                        URLConnection uRLConnection = null;
                        String fileName = null;
                        try {
                            if (uri.getScheme().equals("content")) {
                                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                                try {
                                    if (cursor != null && cursor.moveToFirst()) {
                                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                            if (fileName == null) {
                                fileName = uri.getPath();
                                int cut = fileName.lastIndexOf('/');
                                if (cut != -1) {
                                    fileName = fileName.substring(cut + 1);
                                }
                            }
                            if (!fileName.contains(".")) {
                                String bareName = randomSuffix();
                                if (StringUtils.startsWith(url, "https://")) {
                                    bareName = url.replace("https://", "");
                                } else if (StringUtils.startsWith(url, "http://")) {
                                    bareName = url.replace("http://", "");
                                }
                                bareName = bareName.replaceAll("[/?=]", "");
                                try {
                                    try {
                                        uRLConnection = (new URL(url)).openConnection();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    String mimeType = uRLConnection.getContentType();
                                    String extension = new MimeExtensionResolver(mimeType).getExtension(true);
                                    fileName = bareName.substring(0, Math.min(bareName.length(), 50)) + extension;
                                } catch (NullPointerException e) {
                                    fileName = bareName + ".mp4";
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        String NewDir = Environment.getExternalStorageDirectory().toString();

                        File DirDownloads = new File(NewDir + "/" + Environment.DIRECTORY_DOWNLOADS);

                        boolean existMatches = new File(DirDownloads + "/" + fileName).exists();

                        DownloadingDbHelper downDbe = new DownloadingDbHelper(appContext);
                        List<OfflinePageSummary> all = downDbe.getAll();
                        downDbe.close();
                        for (int i = 0; i < all.size(); i++) {

                            if (all.get(i).getDate().equals(fileName)) {
                                existMatches = true;
                                break;
                            }
                        }

                        if (existMatches) {
                            String extension = fileName.substring(fileName.lastIndexOf("."));
                            return fileName.substring(0, fileName.lastIndexOf(".")) + "-" + randomSuffix() + extension;
                        }
                        return fileName;
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(s -> {

                        // The playlist URL is both link and referer, with "twitter.com" in the
                        // original URL slot.
                        videoDownloadList.addVideo(null, "mp4", url, s, url, false, "twitter.com", "");
                        updateVideoCountLabel();

                    });

                }
                    }
                else if (!url.contains(".googlevideo.com") && !url.contains(".espn.com")) {
                    // Every other resource, apart from ".googlevideo.com" and ".espn.com" URLs, is
                    // checked on the video thread.
                    try {
                        // A new referer means a new page, so queued detections from the old page
                        // are dropped.
                        if (!referer.equals(last)) {
                            last = referer;
                            videoManager.reset();
                        }

                        // Each resource gets its own checker, as queued runs read it later.
                        sniffer = new VideoUrlChecker();
                        sniffer.setUrl(url);
                        sniffer.setTitle(title);
                        sniffer.setSource(referer);

                        // The check runs on the video thread, so reading the filter array and
                        // detecting stay off the UI thread.
                        videoHandler.post(sniffer);
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Finish events for a URL already handled are skipped, so the updates below run once
            // per distinct URL.
            if (!lastPageUrl.equals(url)) {
                lastPageUrl=url;
                try {
                    // On pages whose URL contains "youtube.com" the download button is shown,
                    // where tapping it explains the youtube_law text.
                    if (view.getUrl().contains("youtube.com")) {
                        downloadFileLayout.setVisibility(View.VISIBLE);
                    }
                    // Without forward history the arrow is greyed and not clickable; with it the
                    // arrow is active and tagged "next" for handleNavButton.
                    if (view.canGoForward() == false) {
                        nextArrowFrame.setClickable(false);
                        nextArrowImage.clearColorFilter();
                        nextArrowImage.setColorFilter(nextArrowImage.getContext().getResources()
                                .getColor(R.color.grey_menu), PorterDuff.Mode.SRC_ATOP);
                    }
                    if (view.canGoForward() == true) {
                        nextArrowFrame.setClickable(true);
                        nextArrowImage.clearColorFilter();
                        nextArrowImage.setImageResource(R.drawable.next_vector);
                        nextArrowImage.setTag("next");
                    }
                    if (view.getTitle() != null) {
                        String tit = view.getTitle();
                        titleText.setText(tit);
                    }

                    if (view.getUrl() != null) {

                        // https pages get a light green title.
                        if (StringUtils.startsWith(view.getUrl(), "https")) {

                            titleText.setTextColor(getResources().getColor(R.color.light_green));

                        } else {

                            SharedPreferences sharedPreferences =
                                    context.getSharedPreferences(
                                            "pref",
                                            Context.MODE_PRIVATE);
                            int th = sharedPreferences.getInt("theme_position", 0);

                            // Only themes 0 and 1 set a colour for non-https pages; other themes
                            // keep the colour set in onPageStarted.
                            switch (th) {

                                case 0:
                                    titleText.setTextColor(getResources().getColor(R.color.black));
                                    break;
                                case 1:
                                    titleText.setTextColor(getResources().getColor(R.color.grey_for_inco_icon));
                                    break;

                            }

                        }

                    }

                    progressBar.setVisibility(View.GONE);
                    try {
                        // Clears the keep-screen-on flag set for video; the catch covers a
                        // detached activity.
                        getActivity().getWindow().
                                clearFlags(WindowManager.LayoutParams.
                                        FLAG_KEEP_SCREEN_ON);

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }



                } catch (Exception ex) {
                }
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new page hides the found-videos list left from the previous page.
            if (foundVideosLayout.getVisibility() == View.VISIBLE) {
                foundVideosLayout.setVisibility(View.GONE);
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("pref",
                    Context.MODE_PRIVATE);

            int tI = sharedPreferences.getInt("theme_position", 0);

            // Theme 1 gets a white title and every other theme black, until onPageFinished colours
            // it by scheme.
            if (tI != 1) {

                titleText.setTextColor(getResources().getColor(R.color.black));

            } else {

                titleText.setTextColor(getResources().getColor(R.color.white));

            }

            // The URL shows in the title bar while loading; onPageFinished replaces it with the
            // page title.
            titleText.setText(url);
            // The reload button turns into stop until updateProgress(100) turns it back.
            reloadButton.setImageResource(R.drawable.ic_close);
            reloadButton.setTag("stopbrowsing");
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            super.onReceivedError(view, request, error);

        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {

            // The dialog names the page URL and offers login and cancel; every path must call
            // proceed or cancel on the handler, or the request stays waiting.
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.custome_layout_auth);
            TextView tv_discrib_auth = dialog.findViewById(R.id.tv_discrib_auth);
            tv_discrib_auth.setText(view.getUrl().toString() + " " + getResources().getString(R.string.authdisscription));
            final AppCompatEditText edtxt_user_auth = dialog.findViewById(R.id.edtxt_user_auth);
            final AppCompatEditText edtxt_pass_auth = dialog.findViewById(R.id.edtxt_pass_auth);
            RelativeLayout btn_cancel_auth = dialog.findViewById(R.id.btn_cancel_auth);
            RelativeLayout btn_login_auth = dialog.findViewById(R.id.btn_login_auth);
            // Back or a tap outside cancels the login, so the request does not wait forever.
            dialog.setOnCancelListener(d -> handler.cancel());
            dialog.show();
            btn_login_auth.setOnClickListener(new View.OnClickListener() {


                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    try {

                        // The typed user name and password are handed to the WebView for this host
                        // and realm.
                        handler.proceed(edtxt_user_auth.getText().toString(), edtxt_pass_auth.getText().toString());

                    } catch (NullPointerException e) {

                        e.printStackTrace();

                    }

                    dialog.dismiss();
                }
            });
            btn_cancel_auth.setOnClickListener(new View.OnClickListener() {


                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {
                    // Cancelling makes the WebView fail the request instead of waiting.
                    handler.cancel();
                    dialog.dismiss();
                }
            });
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
           // Every navigation hides the download views first, as their entries belong to the old
           // page.
           hideDownloadViews();
            // Any URL not starting with "intent" goes to the default handling, which returns false
            // so the WebView loads it itself.
            if (!url.startsWith("intent")) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {

                // The user agent and text zoom are applied again before the check below.
                applyUserAgent();

                applyTextZoom();
                // URLs with "tg:", "whatsapp:" or "market:" prefixes are opened in another app
                // through ACTION_VIEW and true is returned so the WebView does not load them; a
                // missing app only logs the error.
                if (url.startsWith("tg:")) {

                    try {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent1);
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }

                    return true;
                }
                if (url.startsWith("whatsapp:")) {

                    try {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent1);
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }

                    return true;
                }
                if (url.startsWith("market:")) {

                    try {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent1);
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }

                    return true;
                }else {
                    // false lets the WebView try the URL itself.
                    return false;
                }

            }
        }

        /**
         * Checks a loaded resource against the video url filters and hands matches to the detector.
         */
        class VideoUrlChecker implements Runnable
        {
            /**
             * Fields are set by the three setters before the checker is posted; run reads them on
             * the video thread.
             */
            private String url;
            private String title, source;


            public VideoUrlChecker()
            {
                // Defaults used until the setters run; onLoadResource sets all three before
                // posting.
                url = "https://";
                title = "";
                source = "";
            }

            public void setSource(String source)
            {
                this.source = source;
            }

            public void setTitle(String title)
            {
                this.title = title;
            }

            public void setUrl(String url)
            {
                this.url = url;
            }

            @Override
            public void run()
            {
                try
                {

                    boolean accept = false;
                    // Each filter from R.array.videourl_filters is tested as a substring of the
                    // lowercased URL, and the first hit accepts it.
                    String lowerUrl = url.toLowerCase();
                    String[] filters = getResources().getStringArray(
                            R.array.videourl_filters);

                    for (String filter : filters)
                    {
                        if (lowerUrl.contains(filter))
                        {
                            accept = true;
                            break;
                        }
                    }

                    if (accept == true)
                    {

                            // The shared listener gets the URL, referer and title before it runs.
                            snifferListener.setVideoInfo(url, source, title);

                            // In synchronous mode the listener runs right here on the video
                            // thread; otherwise the link is queued and the queue dispatched.
                            if (isSynchronousVideo)
                            {
                                snifferListener.run();
                                return;
                            }
                            videoManager.enqueue(url, source, title);
                            videoManager.dispatchAll();
                        }

                }catch (IllegalStateException e) {
                    // IllegalStateException covers getResources on a fragment no longer attached
                    // to its activity.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The page download listener. The prompt's buttons get it as their holder and reach this
     * fragment through owner.
     */
    abstract class PanelHolder implements DownloadListener {
        final BrowserFragment owner = BrowserFragment.this;
    }

    /**
     * Receives the text to load when a suggestion row is tapped: the link for history rows, the
     * title for the others.
     */
    public interface SuggestionListener {
        void onSuggestionSelected(String query);
    }

    /**
     * The items list is shared with the caller, so inserts and clears change that list too.
     */
    public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {
        private SuggestionListener itemListener;
        private List<ThumbnailEntry> items;
        private Context context;

        public SuggestionAdapter(List<ThumbnailEntry> items, Context context) {
            new BrowserFragment();
            this.items = items;
            this.context = context;
        }

        @Override
        public int getItemCount() {

            // Counts the shared list, so it reflects inserts made through insertItem.
            return items.size();
        }

        public void insertItem(int position, List<ThumbnailEntry> list) {
             try {
            // Copies list[position] into the same position of the shown list; a position past the
            // end of either list is caught and skipped. Calling it for 0 to n-1 puts the whole
            // list at the front in order.
            items.add(position, list.get(position));
            notifyItemInserted(position);
             } catch (IndexOutOfBoundsException e) {
                 e.printStackTrace();
             }
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            // The first row has no separator and every other row shows one.
            if (position != 0) {
                holder.borderLayout.setVisibility(View.VISIBLE);
            } else {
                holder.borderLayout.setVisibility(View.GONE);
            }
            holder.cardTitleText.setText(items.get(position).getTitle());
            holder.cardLinkText.setText(items.get(position).getUrl());
            String titleP = items.get(position).getTitle();
            String linkP = items.get(position).getUrl();
            byte[] faviconP = items.get(position).getImage();
            // A row without a URL is a saved search or bookmark and shows its favicon or a search
            // icon; a row with a URL is a history entry and shows the history icon.
            if (linkP == null) {//search
                if (faviconP != null) {
                    Bitmap favicon = BitmapFactory.decodeByteArray(faviconP, 0, faviconP.length);

                    holder.cardIcon.setImageBitmap(favicon);

                } else {
                    holder.cardIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_search_black_36dp));
                }
            } else {//history
                holder.cardIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_history));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A search or bookmark row loads its title; a history row loads its URL.
                    if (linkP == null) {
                        itemListener.onSuggestionSelected(titleP);
                    } else {
                        itemListener.onSuggestionSelected(linkP);
                    }

                }

            });

            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(
                            "pref",
                            Context.MODE_PRIVATE);
            // theme_position picks the row text colour and the panel background; unknown values
            // get black on white.
            int th = sharedPreferences.getInt("theme_position", 0);
            int themeColor;
            int themeColor2;
            switch (th) {
                case 1:
                    themeColor = getResources().getColor(R.color.white);
                    themeColor2 = getResources().getColor(R.color.th1_color);
                    break;
                case 2:
                    themeColor = getResources().getColor(R.color.white);
                    themeColor2 = getResources().getColor(R.color.th2_color);
                    break;
                case 3:
                    themeColor = getResources().getColor(R.color.white);
                    themeColor2 = getResources().getColor(R.color.th3_color);
                    break;
                case 4:
                    themeColor = getResources().getColor(R.color.white);
                    themeColor2 = getResources().getColor(R.color.th4_color);
                    break;
                case 5:
                    themeColor = getResources().getColor(R.color.black);
                    themeColor2 = getResources().getColor(R.color.th5_color);
                    break;
                default:
                    themeColor = getResources().getColor(R.color.black);
                    themeColor2 = getResources().getColor(R.color.white);
                    break;
            }

            holder.cardIcon.clearColorFilter();
            holder.cardIcon.setColorFilter(themeColor);
            holder.cardLinkText.setTextColor(themeColor);
            holder.cardTitleText.setTextColor(themeColor);
            holder.borderLayout.setBackgroundColor(themeColor);
            // Each bind also paints the whole enter-URL panel background in the theme's list
            // colour.
            rel_enterurl.setBackgroundColor(themeColor2);

        }

        public void setItemListener(SuggestionListener suggestionListener) {
            itemListener = suggestionListener;

        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View V = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_enter_url, parent, false);
            return new SuggestionViewHolder(V);
        }

        public void clearItems() {
            try {
                // Removes from the front size times, then sends one range-removed notice so the
                // RecyclerView updates once.
                int size = items.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        items.remove(0);
                    }
                    notifyItemRangeRemoved(0, size);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        public class SuggestionViewHolder extends RecyclerView.ViewHolder {
            private ImageView cardIcon;
            private TextView cardLinkText;
            private TextView cardTitleText;
            private RelativeLayout borderLayout;

            public SuggestionViewHolder(View itemView) {
                super(itemView);
                // Finds the row's icon, URL and title views and the separator that
                // onBindViewHolder shows on every row but the first.
                cardIcon = itemView.findViewById(R.id.card_enter_img);
                cardLinkText = itemView.findViewById(R.id.link_cv_enter_url);
                cardTitleText = itemView.findViewById(R.id.title_cv_enter_url);
                ConstraintLayout frame = itemView.findViewById(R.id.cv_enterurl);
                ConstraintLayout cardRelLayout = itemView.findViewById(R.id.cv_rel_enterurl);
                borderLayout = itemView.findViewById(R.id.rel_boarder_cardEnterURL);
            }
        }
    }

    private class BrowserChromeClient extends WebChromeClient {
        /**
         * Match-parent size for the fullscreen container and the video view inside it.
         */
        FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        @Override
        public View getVideoLoadingProgressView() {
            // Keeps the screen on while a video loads; onPageFinished clears the flag.
            Objects.requireNonNull(getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return super.getVideoLoadingProgressView();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The old origin and callback are dropped before each prompt; only the allow button
            // stores the new pair for onRequestPermissionsResult.
            geoOrigin = null;
            geoCallback = null;
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(rootView.getContext()),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without location permission the in-page panel names the origin and asks; allow
                // requests the permission with code 56, deny only hides the panel.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    RelativeLayout permissionLayout = (RelativeLayout) rootView
                            .findViewById(R.id.rel_permission_wv_normal);
                    permissionLayout.setVisibility(View.VISIBLE);
                    RelativeLayout allowButton = (RelativeLayout) rootView
                            .findViewById(R.id.btn_allow_permission_wv_normal);
                    RelativeLayout denyButton = (RelativeLayout) rootView
                            .findViewById(R.id.btn_deny_permission_wv);
                    ((TextView) rootView
                            .findViewById(R.id.txt_description_permission_wv_normal))
                            .setText(origin + " " + getResources().getString(R.string.uselocation));
                    allowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            geoOrigin = origin;
                            geoCallback = callback;
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 56);
                            permissionLayout.setVisibility(View.GONE);
                        }
                    });
                    denyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            permissionLayout.setVisibility(View.GONE);
                        }
                    });
                } else {
                    RelativeLayout permissionLayout = (RelativeLayout) rootView
                            .findViewById(R.id.rel_permission_wv_normal);
                    permissionLayout.setVisibility(View.VISIBLE);
                    RelativeLayout allowButton = (RelativeLayout) rootView
                            .findViewById(R.id.btn_allow_permission_wv_normal);
                    RelativeLayout denyButton = (RelativeLayout) rootView
                            .findViewById(R.id.btn_deny_permission_wv);
                    ((TextView) rootView
                            .findViewById(R.id.txt_description_permission_wv_normal))
                            .setText(origin + " " + getResources().getString(R.string.uselocation));
                    allowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            geoOrigin = origin;
                            geoCallback = callback;
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 56);
                            permissionLayout.setVisibility(View.GONE);
                        }
                    });
                    denyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            permissionLayout.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                // With location already granted the origin is allowed at once and the grant is
                // remembered.
                callback.invoke(origin, true, true);
            }
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no fullscreen view is shown.
            if (fullscreenView == null) {
                return;
            }
            fullscreenView.setVisibility(View.GONE);
            fullscreenContainer.removeView(fullscreenView);
            fullscreenView = null;
            fullscreenContainer.setVisibility(View.GONE);
            // onCustomViewHidden tells the WebView the fullscreen view is gone, then the main
            // frame is shown again and handed back to MainActivity.
            customViewCallback.onCustomViewHidden();
            mainFrame.setVisibility(View.VISIBLE);
            ((MainActivity) Objects.requireNonNull(getActivity())).setView(mainFrame);
            // Undoes the landscape lock set in onShowCustomView.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress goes to updateProgress, which at 100 restores the refresh button.
            updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            // Adds a history row once the favicon arrives, skipping it when the newest row already
            // has this URL. Fields: title holds the date, url the page title, location the URL,
            // image the favicon PNG.
            if (view.getUrl() != null) {
                try {
                    HistoryDbHelper historyDbH = new HistoryDbHelper(view.getContext());
                    List<DownloadItem> list = historyDbH.getAll();
                    if (list.isEmpty()) {
                        DownloadItem item = new DownloadItem();
                        item.setTitle(((MainActivity) view.getContext()).getCurrentDate());
                        item.setUrl(getTitleOf(view));
                        item.setLocation(getUrlOf(view));
                        item.setImage(bitmapToPngOrNull(icon));
                        historyDbH.insert(item);
                    } else {
                        DownloadItem item = new DownloadItem();
                        // The last row of getAll is treated as the newest, so reloads and repeated
                        // icons for one page add no rows.
                        if (!list.get(list.size() - 1).getLocation().equals(view.getUrl())) {
                            item.setTitle(((MainActivity) view.getContext()).getCurrentDate());
                            item.setUrl(getTitleOf(view));
                            item.setLocation(getUrlOf(view));
                            item.setImage(bitmapToPngOrNull(icon));
                            historyDbH.insert(item);
                        }
                    }
                    historyDbH.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second fullscreen request while one is shown is refused by telling its callback
            // the view is hidden.
            if (fullscreenView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The activity's frame_main is hidden and a black full-size container holding the
            // video view is handed to MainActivity.setView.
            mainFrame = (ConstraintLayout) Objects.requireNonNull(getActivity())
                    .findViewById(R.id.frame_main);
            mainFrame.setVisibility(View.GONE);
            fullscreenContainer = new FrameLayout(view.getContext());
            fullscreenContainer.setLayoutParams(matchParentParams);
            fullscreenContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(matchParentParams);
            fullscreenContainer.addView(view);
            fullscreenView = view;
            customViewCallback = callback;
            fullscreenContainer.setVisibility(View.VISIBLE);
            // Landscape for fullscreen video. The keep-screen-on flag set next is cleared in
            // onPageFinished.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ((MainActivity) getActivity()).setView(fullscreenContainer);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                WebChromeClient.FileChooserParams params) {
            // checkStoragePermission requests permission and returns false when it is missing;
            // returning false here tells the WebView no chooser opened, so the user has to tap the
            // file input again.
            if (checkStoragePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fileChooserCallback = callback;
                String[] acceptTypes = params.getAcceptTypes();
                boolean images = false;
                boolean videos = false;
                outer:
                for (String acceptType : acceptTypes) {
                    for (String type : acceptType.split(", ?+")) {
                        if (type.equals("*/*")) {
                            images = true;
                            videos = true;
                            break outer;
                        }
                        if (type.equals("image/*")) {
                            images = true;
                        } else if (type.equals("video/*")) {
                            videos = true;
                        }
                    }
                }
                // An empty accept list counts as accepting both images and videos.
                if (params.getAcceptTypes().length == 0) {
                    images = true;
                    videos = true;
                }
                // Creates empty temporary files in Pictures for the accepted kinds; failures are
                // ignored.
                if (images) {
                    try {
                        createImageFile();
                    } catch (IOException ex) {
                    }
                }
                if (videos) {
                    try {
                        createVideoFile();
                    } catch (IOException ex) {
                    }
                }
                // The picker always asks for any type through anyMimeType, allows several files
                // and is wrapped in a chooser titled "File chooser"; request code 1 routes the
                // result to onActivityResult.
                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentIntent.setType(anyMimeType);
                if (allowMultipleFiles) {
                    contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                Intent[] intentArray = new Intent[0];
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, 1);
                return true;
            }
            return false;
        }
    }
}
