package fast.vappsstudio.browser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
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
import android.speech.RecognizerIntent;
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
import fast.vappsstudio.browser.database.DownloadedDbHelper;
import fast.vappsstudio.browser.database.DownloadingDbHelper;
import fast.vappsstudio.browser.database.EnterUrlDbHelper;
import fast.vappsstudio.browser.database.FavoritesDbHelper;
import fast.vappsstudio.browser.database.HistoryDbHelper;
import fast.vappsstudio.browser.database.IncognitoDbHelper;
import fast.vappsstudio.browser.database.OfflineDbHelper;
import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.bookmark.DownloadItem;
import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.bookmark.OfflineRecord;
import fast.vappsstudio.browser.bookmark.TabRecord;
import fast.vappsstudio.browser.bookmark.ThumbnailEntry;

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
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.adblockplus.libadblockplus.android.webview.AdblockWebView;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IncognitoFragment extends Fragment {
    /**
     * Static, so they are shared by every instance; getCurrentTitle and getCurrentLink overwrite
     * them on each call.
     */
    static String currentPageTitle, currentLinkUrl;
    /**
     * MIME type given to the picker intent in onShowFileChooser, so a file of any kind can be
     * chosen whatever the page asked for.
     */
    private static String anyMimeType = "*/*";

    /**
     * Handler on the HandlerThread started in onCreateView. Each VideoUrlChecker is posted here,
     * so URL filtering runs off the main thread; onDestroy quits its looper.
     */
    Handler workerHandler;
    /**
     * Callback handed over with the fullscreen video view; onHideCustomView must call it so the
     * WebView leaves fullscreen.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ConstraintLayout enterUrlAppBar;
    private ConstraintLayout enterUrlBar;

    private ConstraintLayout searchEngineLayout, enterUrlLayout, browsingLayout, adContainer, cancelLayout, refreshLayout;
    private FrameLayout customViewContainer;
    private View customView;
    private FrameLayout cardFrame;
    private EditText urlInput, findInput;
    private TextView goCancelText, hiddenModeText, findCountText, lawText;
    private ImageView searchEngineIcon;
    private RecyclerView suggestionList;
    private Button clearHistoryButton;
    private ConstraintLayout bottomBar, findBarLayout;
    private ImageView micButton, findUpButton, findDownButton;
    /**
     * Pending answer for a page's file input. Set in onShowFileChooser, then answered and cleared
     * in onActivityResult for request code 1.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private ConstraintLayout closeFindLayout;

    /**
     * Inflated layout of this fragment; nearly every view field is looked up from it in
     * onCreateView.
     */
    View rootView;

    private FrameLayout tabsFrame, backArrowFrameLayout, nextArrowFrameLayout, homeFrame;
    private ImageView backArrow, tabsButton, menuButton, nextArrow, homeButton, downloadIcon;
    private TextView tabCountText, titleText;

    /**
     * Last page address for which a player config fetch was started from an .m4s segment, so each
     * page starts that fetch at most once.
     */
    String lastReferer;
    private ImageView reloadButton;

    private BrowserChromeClient chromeClient = null;
    /**
     * Recent typed entries from EnterUrlDbHelper, reversed after reading. The suggestion adapter
     * is built over the first list read here and keeps that list object.
     */
    private List<ThumbnailEntry> recentEntries;
    /**
     * True between enterFullscreen and exitFullscreen; the keyboard check then keeps cardFrame
     * hidden when the keyboard closes.
     */
    boolean fullscreenActive = false;

    private ConstraintLayout normalBar;
    private ConstraintLayout normalAppBar;
    /**
     * When true the picker intent carries EXTRA_ALLOW_MULTIPLE, and onActivityResult then reads
     * every item of the returned ClipData.
     */
    private boolean allowMultipleFiles = true;
    private TextView fileSizeText;
    /**
     * Context of the inflated root view, set in onCreateView. Many methods cast it to MainActivity
     * to reach the host screen, so the fragment expects to live in that activity.
     */
    Context context;
    ImageView downArrowButton;
    /**
     * Set true in onCreateView. While true, VideoUrlChecker calls the video callback at once
     * instead of queueing the finding in videoScanner.
     */
    private boolean isReady;

    private Handler uiHandler;
    private Handler backgroundHandler;
    /**
     * Holds the container id as text. prepareIncognitoTab and the tabs button parse it with
     * Integer.parseInt, so it must hold an integer by then.
     */
    private TextView hiddenContainerText;
    private AdblockWebView webView;
    /**
     * Holds this tab's row id as text, written by setHiddenIdText and parsed when the tab state is
     * saved.
     */
    private TextView hiddenIdText;
    /**
     * Context taken from the WebView, read on RxJava io threads when the downloading table is
     * opened; volatile so those threads see the value written on the main thread.
     */
    private volatile Context appContext;
    private ProgressBar progressBar;
    ImageView closeDownloadButton;
    ConstraintLayout askDownloadLayout;
    ConstraintLayout cancelDownloadLayout;
    ConstraintLayout downloadPromptLayout;
    TextView downloadFileNameText;
    /**
     * Fetched from DOWNLOAD_SERVICE each time a download is queued from the direct media button or
     * the image menu.
     */
    DownloadManager downloadManager;
    private ConstraintLayout downloadFileLayout;
    /** The found-videos listener of downloadFileLayout, set back after a direct media page. */
    private View.OnClickListener foundVideosClick;
    private FoundVideosList videoDownloadList;
    private TextView clearFoundText;
    /**
     * Becomes true the first time a video is offered, so the notice panel with the seevid text
     * pops up only once per fragment instance.
     */
    boolean videoPromptShown = false;
    /**
     * Origin and callback of a pending geolocation prompt, kept from the Allow tap until
     * onRequestPermissionsResult handles request code 56.
     */
    String geoOrigin;
    GeolocationPermissions.Callback geoCallback;
    ConstraintLayout permissionLayout;
    ConstraintLayout sunglassLayout;
    ConstraintLayout noticeLayout;
    private ConstraintLayout foundVideosLayout;
    private FrameLayout mainMenuFrame;
    /**
     * Queue used by VideoUrlChecker while isReady is false, and reset by onLoadResource when the
     * page address changes.
     */
    private VideoDetectQueue videoScanner;
    RelativeLayout rootFrame;
    /**
     * Search prefix returned by getSearchEngineUrl when "ser_engine" is "yandex".
     */
    private String defaultSearchUrl = "https://yandex.com/search/?text=";

    @Override
    public void onDestroy() {
        // Quits the loopers of the handlers that were assigned, the video worker's among them.
        if (uiHandler != null) uiHandler.getLooper().quit();
        if (backgroundHandler != null) backgroundHandler.getLooper().quit();
        if (workerHandler != null) workerHandler.getLooper().quit();
        // Once the WebView is destroyed and the field set to null, the null-checked methods such
        // as pauseWebView, applyTextZoom and setTextZoom do nothing.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 100 is the voice search started by startVoiceSearch. The first entry of the
        // recognizer results is loaded as if it had been typed.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && null != intent) {
            ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String resultText = results.get(0);
            openSearchQuery(resultText);
        }
        // Request 1 is the picker opened by onShowFileChooser.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (null == fileChooserCallback) return;
            Uri[] results = null;
            ClipData clipData = null;
            String dataString = null;
            // A null intent makes getClipData throw; the catch leaves both values null, so the
            // WebView receives a null array and the page input stays empty.
            try {
                clipData = intent.getClipData();
                dataString = intent.getDataString();
            } catch (Exception ignored) { }
            // Several picked files arrive as ClipData, one Uri per item, so two picked files give
            // an array of two. A single file may come only as the data string, which gives an
            // array of one.
            if (clipData != null || dataString != null) {
                int numFiles = clipData != null ? clipData.getItemCount() : 1;
                results = new Uri[numFiles];
                if (clipData != null) for (int i = 0; i < clipData.getItemCount(); i++)
                    results[i] = clipData.getItemAt(i).getUri();
                else results[0] = Uri.parse(dataString);
            }
            // The field is cleared after answering, so a later result cannot be delivered to a
            // callback that was already used.
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
        } else if (requestCode == 1 && fileChooserCallback != null) {
            // The WebView waits for an answer; a cancelled chooser must still be reported.
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        applyTheme();
        // The fragment instance is kept across configuration changes, so fields such as
        // videoDownloadList survive and initFoundVideosPanel reuses that list for the new views.
        setRetainInstance(true);
        // Adds the menu fragment into the activity's frame_menu_webviewNormal container. A missing
        // activity shows up here as a NullPointerException and is only logged.
        NormalBrowserFragment menuFragment = new NormalBrowserFragment();
        try {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.frame_menu_webviewNormal, menuFragment);
            fragmentTransaction.commit();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Writes "about:home" under the key "e" in the "pref" store each time the activity is
        // created.
        SharedPreferences spf = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = spf.edit();
        myEdit.putString("e", "about:home");
        myEdit.apply();
        // Tapping the menu frame (its icon takes no taps) opens the main menu sheet.
        mainMenuFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).toggleMainMenu(false);
            }
        });
    }

    /**
     * Marks incognito mode in the "pref" store, then saves this tab's title, link and thumbnail.
     * hiddenIdText must hold an integer or parseInt throws. The context menu calls this before
     * opening a link in a new incognito tab.
     */
    public void prepareIncognitoTab() {
        SharedPreferences spf = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = spf.edit();
        myEdit.putBoolean("isIncognitoMode", true);
        myEdit.apply();
        saveTabState(Integer.parseInt(hiddenIdText.getText().toString()), hiddenContainerText.getText().toString());
    }

    /**
     * Same steps as prepareIncognitoTab. The tabs button and the open-in-normal-tab menu items
     * call it before leaving this page.
     */
    public void prepareIncognitoTabCopy() {
        SharedPreferences spf = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = spf.edit();
        myEdit.putBoolean("isIncognitoMode", true);
        myEdit.apply();
        saveTabState(Integer.parseInt(hiddenIdText.getText().toString()), hiddenContainerText.getText().toString());
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * Reads "ser_engine" on every call, so an engine picked in the dialog applies to the next
     * query. Unknown names and the default "google" both fall to the default case. Callers append
     * the query text to the returned prefix as it is.
     */
    private String getSearchEngineUrl() {
        String url = null;
        String name = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
                .getString("ser_engine", "google");
        switch (name) {
            default:
                url = "https://www.google.com/search?q=";
                break;
            case "bing":
                url = "https://www.bing.com/search?q=";
                break;
            case "youtube":
                url = "https://www.youtube.com/results?search_query=";
                break;
            case "yahoo":
                url = "https://search.yahoo.com/search?v=web&p=";
                break;
            case "amazon":
                url = "https://www.amazon.com/s?k=";
                break;
            case "aol":
                url = "http://search.aol.com/aol/search?q=";
                break;
            case "duckduckgo":
                url = "https://www.duckduckgo.com/?q=";
                break;
            case "yandex":
                url = defaultSearchUrl;
                break;
        }
        return url;
    }

    /**
     * Reads DESKTOP_MODE from the "pref" store; false when it was never set.
     */
    private boolean isDesktopMode() {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("DESKTOP_MODE", false);
    }

    /**
     * Starts an asynchronous search that marks every match; the counts come back through the
     * FindListener set in onCreateView, which fills findCountText.
     */
    private void findAllText(String s) {
        webView.findAllAsync(s);
    }

    /**
     * Moves to the previous match; the button bound from img_down_find calls this.
     */
    private void findPrevious() {
        webView.findNext(false);
    }

    /**
     * Moves to the next match; the button bound from img_up_find calls this, and so does the text
     * watcher after each edit.
     */
    private void findNext() {
        webView.findNext(true);
    }

    /**
     * Fixed mobile user agent string, set by applyUserAgent whenever DESKTOP_MODE is off.
     */
    public void applyMobileUserAgent() {
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
    }

    /**
     * Opens the system speech recognizer with request code 100; onActivityResult turns its result
     * into a search. With no recognizer installed, startActivityForResult throws
     * ActivityNotFoundException and a toast asks to install one.
     */
    private void startVoiceSearch() {
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        try {
            startActivityForResult(speechIntent, 100);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(appContext, getResources().getString(R.string.installgoogle), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The tag is the reload button's state: its click listener and refreshLayout stop loading on
     * "stopbrowsing" and reload on "refresh".
     */
    private void showStopIcon() {
        reloadButton.setTag("stopbrowsing");
        reloadButton.setImageResource(R.drawable.ic_close);
    }

    private void requestStoragePermissions() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
    }

    /**
     * Back to the reload state, and also hides the progress bar and sets it to 0.
     */
    private void showRefreshIcon() {
        reloadButton.setTag("refresh");
        reloadButton.setImageResource(R.drawable.ic_refresh);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
    }

    /**
     * Decimal megabytes with two decimals. 2,345,678 bytes gives 2.345678, times 100 is 234.5678,
     * rounded to 235, so "2.35 MB". An unknown length of -1 rounds to 0 and shows "0.0 MB".
     */
    private String formatMegabytes(double size) {
        double mul = 1.0e-6 * size;
        double rounded = Math.round(mul * 100.0) / 100.0;
        return String.valueOf(rounded) + " MB";
    }

    /**
     * Acts on the forward arrow's tag. It starts as "close", which stops loading, and
     * onPageFinished sets "next" once there is forward history.
     */
    private void onNavButtonClicked() {
        String tag = nextArrow.getTag().toString();
        switch (tag) {
            case "refresh":
                reloadPage();
                break;
            case "next":
                goForward();
                break;
            case "close":
                stopLoading();
                break;
        }
    }

    /**
     * PNG at quality 100 with a null check, for favicons that may be absent before a page has
     * loaded.
     */
    public byte[] toPngBytesOrNull(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Pauses the page first, then writes the current title, link and a PNG thumbnail into
     * incognito tab row tabId. A null tabName skips the write, but the pause still happens.
     * getCurrentLink stores "nulllink" for a page with no title.
     */
    private void saveTabState(int tabId, String tabName) {
        pauseWebView();
        if (tabName != null) {
            IncognitoDbHelper db = new IncognitoDbHelper(getActivity());
            db.updateTab(tabId, getCurrentTitle(), getCurrentLink(), tabName, toPngBytes(captureWebViewBitmap()));
            db.close();
        }
    }

    /**
     * Static, so the WebView and Context are passed in. The job name is a random number from 65 to
     * 941 and the media size is ISO A5. The job state is read once, right after print returns, so
     * a toast shows only if the job had already completed or failed at that moment.
     */
    public static void printPage(WebView webView, Context context) {
        Random random_int = new Random();
        int random_name = random_int.nextInt(877) + 65;
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = Integer.toString(random_name);
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
        PrintJob printJob = null;
        try {
            printJob = printManager.print(jobName, printAdapter, builder.build());
            if (printJob.isCompleted()) {
                Toast.makeText(context, R.string.print_complete, Toast.LENGTH_SHORT).show();
            } else if (printJob.isFailed()) {
                Toast.makeText(context, R.string.print_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (NullPointerException nt) {
            nt.printStackTrace();
        }
    }

    /**
     * Shows an OK-only dialog with the card_off_desktop layout; the found-videos button uses it
     * while desktop mode is on. The OK handler is empty because a dialog button closes the dialog
     * by itself.
     */
    private void showOffDesktopDialog(String message, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View promptsView = LayoutInflater.from(getContext()).inflate(R.layout.card_off_desktop, null);
        builder.setView(promptsView);
        builder.setTitle(R.string.turn_off_desk);
        builder.setNeutralButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Milliseconds since the epoch plus ".png", so 123456789 gives "123456789.png"; images
     * downloaded from the context menu are saved under this name.
     */
    public String generateTimestampFileName() {
        long timestamp = new Date().getTime();
        return String.valueOf(timestamp) + ".png";
    }

    /**
     * Checks the write grant only and asks for nothing; callers call requestStoragePermissions
     * themselves when it is false.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The visible display frame shrinks when the soft keyboard opens. With a 2000 px root view and
     * a visible bottom at 1400, the 600 px gap is above 15% (300 px), so the keyboard counts as
     * open and clearHistoryButton and cardFrame are hidden.
     */
    private boolean onKeyboardVisibilityChanged() {
        Rect r = new Rect();
        rootFrame.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootFrame.getRootView().getHeight();

        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > screenHeight * 0.15) {

            clearHistoryButton.setVisibility(View.GONE);
            cardFrame.setVisibility(View.GONE);

        } else {
            clearHistoryButton.setVisibility(View.VISIBLE);
            // With the keyboard closed the card comes back, except in fullscreen, where it stays
            // hidden.
            if (fullscreenActive) {
                cardFrame.setVisibility(View.GONE);
            } else {
                cardFrame.setVisibility(View.VISIBLE);
            }
        }

        // Always true, which gives the Rx map step in the layout listener a non-null value to
        // emit.
        return true;
    }

    /**
     * Used for tab thumbnails. PNG is lossless, so the quality argument 0 does not change the
     * output.
     */
    private byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    /**
     * Runs at the end of onCreateView. Because the fragment is retained, videoDownloadList can
     * outlive the old views; it is then pointed at the new RecyclerView instead of being rebuilt,
     * which keeps the videos already found.
     */
    private void initFoundVideosPanel() {
        foundVideosLayout = rootView.findViewById(R.id.foundVideosWindow_inco);

        if (videoDownloadList != null) {
            videoDownloadList.setRecyclerView(foundVideosLayout.findViewById(R.id.rv_show_downloadables_inco));
        } else {

            // onListChanged rebuilds the count label whenever the list changes.
            videoDownloadList = new FoundVideosList(context, foundVideosLayout.findViewById(R.id.rv_show_downloadables_inco)) {
                @Override
                protected void onListChanged() {
                    updateVideoCountLabel();
                }
            };
        }

        lawText = rootView.findViewById(R.id.tv_law_inco);

        downloadFileLayout = rootView.findViewById(R.id.con_download_File_inco);
        // The listener is also stored in foundVideosClick, so onPageFinished can put it back after
        // a direct .mp3 or .mp4 page replaced it.
        downloadFileLayout.setOnClickListener(foundVideosClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Desktop mode shows the turn-off dialog instead. Otherwise a page whose URL
                // contains youtube.com gets the notice with the youtube_law text, and any other
                // page toggles the found videos list and hides the notice.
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
                    showOffDesktopDialog(getResources().getString(R.string.turn_off_desk), view);

                }
            }
        });

        clearFoundText = rootView.findViewById(R.id.clear_foundVideo_inco);
        // Hides the list, the notice and the download button; the found videos stay in
        // videoDownloadList.
        clearFoundText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    /**
     * The text is "Videos: N found". The prefix "Videos: " is 8 characters long, so the grey and
     * bold spans start at index 8 and cover only the digits: for 12 videos they run from 8 to 10.
     */
    private void updateVideoCountLabel() {
        String str = "Videos: " + videoDownloadList.getVideoCount() + " found";
        SpannableStringBuilder sb = new SpannableStringBuilder(str);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ImBrowser.getInstance().getApplicationContext().getResources().getColor(R.color.grey));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        sb.setSpan(colorSpan, 8, String.valueOf(videoDownloadList.getVideoCount()).length() + 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(boldSpan, 8, String.valueOf(videoDownloadList.getVideoCount()).length() + 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Chrome client of the page: keeps the screen on for video, answers geolocation prompts, swaps
     * fullscreen video views in and out, feeds the progress bar and opens the file picker.
     */
    private class BrowserChromeClient extends WebChromeClient {
        FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public View getVideoLoadingProgressView() {
            // The screen stays on while a video loads; onPageFinished clears the flag again.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return super.getVideoLoadingProgressView();
        }

        /**
         * A new prompt first drops any older pending origin and callback, so only the latest Allow
         * tap is answered in onRequestPermissionsResult. With location already granted the site is
         * allowed at once; otherwise the in-page panel asks first, and both rationale branches
         * show the same panel.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            geoOrigin = null;
            geoCallback = null;

            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ConstraintLayout permissionLayout = rootView.findViewById(R.id.rel_permission_wv_normal_inco);
                    permissionLayout.setVisibility(View.VISIBLE);

                    TextView allowGeolocationButton = rootView.findViewById(R.id.btn_allow_description_normal_wv_inco);
                    TextView btn_deny_normal = rootView.findViewById(R.id.btn_deny_normal_inco);

                    TextView txt_description_permission_wv_normal = rootView.findViewById(R.id.txt_description_permission_wv_normal_inco);
                    txt_description_permission_wv_normal.setText(origin + " " + getResources().getString(R.string.uselocation));

                    // Allow stores this prompt's origin and callback for the permission result,
                    // asks the system with code 56 and hides the panel.
                    allowGeolocationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            geoOrigin = origin;
                            geoCallback = callback;

                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    56);

                            permissionLayout.setVisibility(View.GONE);
                        }
                    });

                    // Deny only hides the panel.
                    btn_deny_normal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionLayout.setVisibility(View.GONE);
                        }
                    });

                } else {
                    ConstraintLayout permissionLayout = rootView.findViewById(R.id.rel_permission_wv_normal_inco);
                    permissionLayout.setVisibility(View.VISIBLE);

                    TextView allowGeolocationButton = rootView.findViewById(R.id.btn_allow_description_normal_wv_inco);
                    TextView btn_deny_normal = rootView.findViewById(R.id.btn_deny_normal_inco);

                    TextView txt_description_permission_wv_normal = rootView.findViewById(R.id.txt_description_permission_wv_normal_inco);
                    txt_description_permission_wv_normal.setText(origin + " " + getResources().getString(R.string.uselocation));

                    allowGeolocationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            geoOrigin = origin;
                            geoCallback = callback;

                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    56);

                            permissionLayout.setVisibility(View.GONE);
                        }
                    });

                    btn_deny_normal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionLayout.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                // invoke(origin, allow, retain): the third argument true lets the WebView keep the
                // answer for this origin.
                callback.invoke(origin, true, true);
            }
        }

        /**
         * Undoes onShowCustomView in reverse: removes the video view, reports it hidden through
         * the saved callback, shows bottomBar again, gives it back to MainActivity.setView and
         * lets the screen rotate with the sensor. The null check makes a second call do nothing.
         */
        @Override
        public void onHideCustomView() {
            if (customView == null)
                return;
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            bottomBar.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setView(bottomBar);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }

        /**
         * Drives the progress bar; at 100 updateProgress also brings back the reload icon.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view at a time; a second request is refused at once through its
            // own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // bottomBar is re-read from the activity's frame_main and hidden, and the video view
            // goes into a new black, full-size container that is handed to MainActivity.setView.
            bottomBar = Objects.requireNonNull(getActivity()).findViewById(R.id.frame_main);
            bottomBar.setVisibility(View.GONE);
            customViewContainer = new FrameLayout(getActivity());
            customViewContainer.setLayoutParams(fullscreenParams);
            customViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(fullscreenParams);
            customViewContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            customViewContainer.setVisibility(View.VISIBLE);

            // Fullscreen video is held in landscape with the screen kept on until
            // onHideCustomView.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ((MainActivity) getActivity()).setView(customViewContainer);
        }

        /**
         * Returns true only when storage permission is already granted. Otherwise
         * checkStoragePermission asks for it and false tells the WebView that filePathCallback
         * will not be called, so this pick is lost and the user must tap the input again.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (checkStoragePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fileChooserCallback = filePathCallback;
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                boolean capturePhoto = false;
                boolean captureVideo = false;
                typeLoop:
                for (String acceptType : acceptTypes) {
                    for (String type : acceptType.split(", ?+")) {
                        switch (type) {
                            case "image/*":
                                capturePhoto = true;
                                break;

                            case "video/*":
                                captureVideo = true;
                                break;

                            case "*/*":
                                capturePhoto = true;
                                captureVideo = true;
                                break typeLoop;
                        }
                    }
                }
                // A page that sets no accept types at all is treated as accepting anything.
                if (fileChooserParams.getAcceptTypes().length == 0) {
                    capturePhoto = true;
                    captureVideo = true;
                }
                // The temp files go to the public Pictures folder; a failure to create them is
                // ignored and the picker still opens.
                if (capturePhoto) {
                    try {
                        createImageTempFile();
                    } catch (IOException ignored) { }
                }
                if (captureVideo) {
                    try {
                        create3gpTempFile();
                    } catch (IOException ignored) { }
                }
                // The picker itself asks for any openable type, whatever the page accepted.
                Intent fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

                fileSelectionIntent.setType(anyMimeType);

                if (allowMultipleFiles)
                    fileSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                Intent[] initialIntents = new Intent[0];

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, fileSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");

                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

                // The picked files come back in onActivityResult with request code 1; returning
                // true tells the WebView to wait for fileChooserCallback.
                startActivityForResult(chooserIntent, 1);
                return true;
            } else return false;

        }
    }

    /**
     * Does nothing when there is no forward history.
     */
    public void goForward() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * Writes the shared static currentPageTitle. A missing or empty title counts as "about:blank".
     */
    public String getCurrentTitle() {
        currentPageTitle = "about:blank";
        if (webView != null && webView.getTitle() != null) {
            currentPageTitle = webView.getTitle().toString();
            if (currentPageTitle.isEmpty()) {
                currentPageTitle = "about:blank";
            }
        }
        return currentPageTitle;
    }

    /**
     * Returns "nulllink" for a blank page, else the WebView URL, and stores it in the static
     * currentLinkUrl. It calls getCurrentTitle first, which also overwrites currentPageTitle.
     */
    public String getCurrentLink() {
        if (getCurrentTitle().equals("about:blank")) {
            currentLinkUrl = "nulllink";
        } else {
            currentLinkUrl = webView.getUrl();
        }
        return currentLinkUrl;
    }

    /**
     * Fetches a player config over HTTP in the background, then on the main thread adds one list
     * entry for each progressive stream it lists.
     */
    private class VideoPageResolver extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the whole body, adding "\n" after each line. A malformed URL or any IOException
         * leaves the result null, and finally disconnects and closes the reader in every case.
         */
        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {

                URL url = new URL(urls[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {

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

        /**
         * The expected shape is request.files.progressive, an array of objects with url and
         * quality.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // A null body makes the JSONObject constructor throw; the empty outer catch then
                // drops the result, and it does the same for any missing key.
                JSONObject jsonObject = new JSONObject(result);
                JSONObject requestObject = jsonObject.getJSONObject("request");
                JSONObject filesObject = requestObject.getJSONObject("files");

                JSONArray progressiveArray = (JSONArray) filesObject.get("progressive");

                progressiveArray.length();
                for (int i = 0; i < progressiveArray.length(); i++) {
                    JSONObject obj = (JSONObject) progressiveArray.get(i);
                    final String url = obj.getString("url");

                    final String quality = obj.getString("quality");

                    try {
                        // One background task per stream: it fetches the content length (-1 when
                        // the server sends none), derives a file name and adds the entry tagged
                        // "vimeo.com" with its quality.
                        new AsyncTask<Object, Void, Void>() {
                            @Override
                            protected Void doInBackground(Object... voids) {
                                try {

                                    URL videoUrl = new URL(url);

                                    Uri uri = Uri.parse(url);

                                    int fileLength = videoUrl.openConnection().getContentLength();

                                    String displayName = null;
                                    try {

                                        // A content: URI asks the ContentResolver for its display
                                        // name, and the cursor is closed in finally.
                                        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                                            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

                                            try {

                                                if (cursor != null && cursor.moveToFirst()) {

                                                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                                                }

                                            } finally {

                                                cursor.close();

                                            }

                                        }

                                        // Without a display name the last path segment is used, so
                                        // "/v/clip.mp4" gives "clip.mp4".
                                        if (displayName == null) {

                                            displayName = uri.getPath();

                                            int cut = displayName.lastIndexOf('/');

                                            if (cut != -1) {

                                                displayName = displayName.substring(cut + 1);

                                            }

                                        }

                                        if (!displayName.contains(".")) {
                                            String randomNumber = randomNumberSuffix();

                                            String videoTitle = randomNumber;

                                            if (StringUtils.startsWith(url, "https://")) {
                                                videoTitle = url.replace("https://", "");
                                            } else if (StringUtils.startsWith(url, "http://")) {
                                                videoTitle = url.replace("http://", "");
                                            }

                                            String videoName = videoTitle.replaceAll("[/?=]", "");

                                            try {
                                                URLConnection connection = null;
                                                try {
                                                    connection = new URL(url).openConnection();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                String contentType = connection.getContentType();

                                                MimeExtensionResolver extensionResolver = new MimeExtensionResolver(contentType);
                                                String contentExtension = extensionResolver.getExtension(true);

                                                displayName = videoName.substring(0, Math.min(videoName.length(), 50)) + contentExtension;
                                            } catch (NullPointerException e) {
                                                // If the connection could not be opened, connection
                                                // stays null and getContentType throws, so the name
                                                // ends in ".null".
                                                displayName = videoName + ".null";
                                            }
                                        }

                                    } catch (NullPointerException e) {
                                        // A URI with no scheme or no path throws before a name is
                                        // set, and displayName may then stay null.
                                        e.printStackTrace();
                                    }

                                    // Called on this task's background thread, once per stream.
                                    videoDownloadList.addVideo(String.valueOf(fileLength), "", url, displayName, "vimeo.com", false, url, quality);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }.execute();
                    } catch (Exception e) {}

                    // The download button and the one-time notice are set in onPostExecute, on the
                    // main thread, once per loop pass.
                    if (downloadFileLayout.getVisibility() == View.GONE) {
                        downloadFileLayout.setVisibility(View.VISIBLE);
                    }

                    if (!videoPromptShown) {

                        noticeLayout.setVisibility(View.VISIBLE);

                        lawText.setText(getResources().getString(R.string.seevid));

                        videoPromptShown = true;
                    }
                }

            } catch (Exception e) {

            }

        }
    }

    /**
     * Resets the counter to "0/0", swaps the address bar for the find bar and opens the keyboard
     * on the find field.
     */
    public void openFindBar(Context c) {
        findCountText.setText("0/0");
        normalBar.setVisibility(View.GONE);
        findBarLayout.setVisibility(View.VISIBLE);

        focusAndShowKeyboard(findInput);

    }

    public void loadUserInput(String url) {
        applyUserAgent();
        boolean noImages = getActivity().
                getSharedPreferences("pref", Context.MODE_PRIVATE).
                getBoolean("no_image_status", false);

        // The no-images setting is applied to the WebView before every typed load.
        if (noImages) {
            webView.getSettings().setLoadsImagesAutomatically(false);

        } else {
            webView.getSettings().setLoadsImagesAutomatically(true);

        }
        ((MainActivity) context).closeMainMenu();
        if (!StringUtils.startsWith(url, "http")) {
            if (StringUtils.startsWith(url, "www.")) {
                url = "http://" + url;
            } else if (url.contains(".")) {
                url = "http://" + url;
            } else if (!url.contains(".")) {
                url = getSearchEngineUrl() + url;
            } else {
                url = null;
            }
        }
        applyTextZoom();
        loadPageUrl(url, 1);
    }

    /**
     * Counterpart of pauseWebView. resumeTimers acts on every WebView in the process. In mobile
     * mode a script then tries to play the first video element on the page.
     */
    private void resumeWebView() {
        updateTabCount();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();

            if (!isDesktopMode()) {
                String script = "javascript:(function() { var player = document.getElementsByTagName('video')[0];player.play();})()";
                webView.loadUrl(script);
            }
        }
    }

    /**
     * Called from onProgressChanged. At 100 the reload icon and its "refresh" tag come back and
     * the bar hides; below 100 only the bar value changes.
     */
    public void updateProgress(int newProgress) {
        progressBar.setProgress(newProgress);
        if (newProgress == 100) {
            reloadButton.setTag("refresh");
            reloadButton.setImageResource(R.drawable.ic_refresh);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the desktop or mobile user agent from DESKTOP_MODE. The load paths call this first, so
     * a changed setting applies to the next request.
     */
    private void applyUserAgent() {
        boolean desktopMode = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("DESKTOP_MODE", false);

        if (desktopMode) {
            applyDesktopUserAgent();
        } else {
            applyMobileUserAgent();
        }
    }

    public void openEnterUrlMode(int mode) {
        applyTheme();
        // The download prompt, sunglass overlay and permission panel are hidden before the URL
        // screen is shown.
        downloadPromptLayout.setVisibility(View.GONE);
        sunglassLayout.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.GONE);
        hiddenModeText.setText(String.valueOf(mode));
        enterUrlLayout.setVisibility(View.VISIBLE);
        browsingLayout.setVisibility(View.GONE);
        // mode is kept as text in hiddenModeText and read back later. 2 starts voice search
        // at once. 99 (opened from the title bar) keeps the page running when Cancel or back is
        // pressed.
        if (mode != 2) {
            urlInput.requestFocus();
            try {

                if (urlInput.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(urlInput, InputMethodManager.SHOW_IMPLICIT);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic));
            micButton.setTag("not");
            urlInput.setText("");
        } else {
            micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic));
            micButton.setTag("not");
            urlInput.setText("");
            startVoiceSearch();
        }
        if (mode == 2) {
            micButton.setVisibility(View.VISIBLE);
            urlInput.requestFocus();
            urlInput.setText("");
        }
    }

    /**
     * Saves the title, URL and favicon as PNG (null when there is none) into the favorites table,
     * then asks MainActivity to rebuild its favorites grid. Does nothing once the WebView is gone.
     */
    public void addCurrentPageToBookmarks() {
        if (webView != null) {
            FavoritesDbHelper db = new FavoritesDbHelper(getActivity());
            String title = webView.getTitle();
            String url = webView.getUrl();
            byte[] image = toPngBytesOrNull(webView.getFavicon());

            CachedEntry startpageEntry = new CachedEntry(title, url, image);
            db.insert(startpageEntry);
            db.close();
            Toast.makeText(context, getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
            ((MainActivity) context).setupFavoritesGrid2();
        }
    }

    @Override
    public void onPause() {
        // pauseTimers stops the timers of every WebView in the process, not only this one;
        // resumeWebView starts them again.
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    /**
     * key_text_size holds a percent as text, "100" when unset; "150" shows page text at 150% of
     * normal. A non-numeric value makes parseInt throw.
     */
    public void applyTextZoom() {
        if (webView != null) {
            String sizePercent = rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("key_text_size", "100");
            int textZoom = Integer.parseInt(sizePercent);
            webView.getSettings().setTextZoom(textZoom);
            webView.requestLayout();
        }
    }

    public void handleBackPress() {
        if (enterUrlLayout.getVisibility() == View.VISIBLE) {
            hideKeyboard();
            enterUrlLayout.setVisibility(View.GONE);
            browsingLayout.setVisibility(View.VISIBLE);
            // hiddenModeText must hold an integer. Any mode other than 99 pauses the page and
            // returns to the home screen.
            if (Integer.parseInt(hiddenModeText.getText().toString()) != 99) {
                webView.onPause();
                ((MainActivity) context).showHomeHideTab();
            }

        } else if (browsingLayout.getVisibility() == View.VISIBLE && ((MainActivity) context).isContainerHidden()) {
            // In the page view, and only while MainActivity reports its container hidden, back
            // walks the WebView history; with no history left it hides the tabs layout and returns
            // home.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                ((MainActivity) context).hideTabsLayout();
                ((MainActivity) context).showHomeHideTab();
            }
        }
    }

    private void resetInputState() {
    }

    /**
     * Creates an empty file named "img_", a timestamp, "_" and random digits, ending in .jpg, in
     * the public Pictures folder.
     */
    private File createImageTempFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * In SimpleDateFormat "mm" means minutes, so the stamp reads year_minutes_seconds. The empty
     * .3gp file is created in the public Pictures folder.
     */
    private File create3gpTempFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String generatedFileName = "file_" + timeStamp + "_";
        File fileLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(generatedFileName, ".3gp", fileLocation);

    }

    /**
     * Refreshes the tab counter each time the fragment comes back, since tabs may have been opened
     * or closed on other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateTabCount();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only code 56, the geolocation request, is handled. A grant allows the stored origin and
        // retains the answer, anything else denies it. When no Allow tap came first, geoCallback
        // is null and nothing is called.
        switch (requestCode) {
            case 56: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (geoCallback != null) geoCallback.invoke(geoOrigin, true, true);
                } else {
                    if (geoCallback != null) geoCallback.invoke(geoOrigin, false, false);
                }
                return;
            }
        }
    }

    /**
     * Title plus a number from 0 to 49, so "News" with 17 gives "News17". A null title turns into
     * "null" through string concatenation. A '/' in the title becomes '_', so the name stays one
     * file in Downloads.
     */
    private String buildTitleFileName() {
        Random random_int = new Random();
        int random_name = random_int.nextInt(50);
        return (webView.getTitle() + String.valueOf(random_name)).replace('/', '_');
    }

    /**
     * Used for voice results: hides the keyboard, loads the text as loadUserInput does, shows the
     * page view and re-checks the sunglass overlay.
     */
    public void openSearchQuery(String userInput) {
        hideKeyboard();
        loadUserInput(userInput);
        enterUrlLayout.setVisibility(View.GONE);
        browsingLayout.setVisibility(View.VISIBLE);
        updateSunglassMode();
    }

    /**
     * Before Android 6 permissions are granted at install, so this returns true. From 6 on, a
     * missing write grant starts a request with code 1 and returns false, and the caller must try
     * again later.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
        return true;
    }

    /**
     * Receives video findings from VideoDetector. UI work here is posted to the main thread
     * through runOnUiThread or an Rx main-thread observer.
     */
    public class VideoCallbackImpl extends VideoDetector {
        @Override
        public void onVideoPageReady() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onVideoFound(final String contentLength, String ctype, final String url, String extension, final String contentDisposition, boolean toast, String title) {
            try {
                // URLs containing youtube.com/, .espn.com or .muscdn.com, and segment or playlist
                // URLs ending .m4s or .m3u8, are not listed here. Any other finding shows the
                // download button and, the first time, the notice.
                if (StringUtils.contains(url, "youtube.com/") || StringUtils.contains(url, ".espn.com") || StringUtils.contains(url, ".muscdn.com") || StringUtils.endsWith(url, ".m4s") || StringUtils.endsWith(url, ".m3u8")) {

                } else {
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadFileLayout.getVisibility() == View.GONE) {
                                downloadFileLayout.setVisibility(View.VISIBLE);
                            }

                            if (!videoPromptShown) {
                                noticeLayout.setVisibility(View.VISIBLE);
                                lawText.setText(getResources().getString(R.string.seevid));
                                videoPromptShown = true;
                            }

                        }
                    });

                    // The list is emptied before the add, so this path offers only the latest
                    // video.
                    if (!videoDownloadList.isEmpty()) {
                        videoDownloadList.clearVideos();
                    }

                    Uri uri = Uri.parse(url);
                    // Naming runs on an io thread with the same steps as in VideoPageResolver, and
                    // the result is then checked against the Downloads folder and the downloading
                    // table.
                    io.reactivex.Observable.fromCallable(() -> {

                        String displayName = null;

                        try {

                            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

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
                                String randomNumber = randomNumberSuffix();

                                String videoTitle = randomNumber;

                                if (StringUtils.startsWith(url, "https://")) {
                                    videoTitle = url.replace("https://", "");
                                } else if (StringUtils.startsWith(url, "http://")) {
                                    videoTitle = url.replace("http://", "");
                                }

                                String videoName = videoTitle.replaceAll("[/?=]", "");

                                try {
                                    URLConnection connection = null;
                                    try {
                                        connection = new URL(url).openConnection();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    String contentType = connection.getContentType();

                                    MimeExtensionResolver extensionResolver = new MimeExtensionResolver(contentType);
                                    String contentExtension = extensionResolver.getExtension(true);

                                    displayName = videoName.substring(0, Math.min(videoName.length(), 50)) + contentExtension;
                                } catch (NullPointerException e) {
                                    displayName = videoName + ".null";
                                }
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        String root = Environment.getExternalStorageDirectory().toString();
                        File myDir = new File(root + "/" + Environment.DIRECTORY_DOWNLOADS);
                        String fname = displayName;
                        File file = new File(myDir + "/" + fname);
                        boolean isThereDownloadTable = false;
                        // A name is taken if a file of that name is in Downloads, or if a row of
                        // the downloading table holds it in its date field, where the download
                        // code stores file names.
                        if (file.exists()) {
                            isThereDownloadTable = true;
                        }

                        DownloadingDbHelper db = new DownloadingDbHelper(appContext);
                        List<OfflinePageSummary> downloadList = db.getAll();
                        db.close();

                        for (int i = 0; i < downloadList.size(); i++) {
                            OfflinePageSummary downloadItem = downloadList.get(i);
                            if (downloadItem.getDate().equals(fname)) {
                                isThereDownloadTable = true;
                                break;
                            }
                        }

                        // A taken name gets a dash and a number from 1000 to 10899 before the last
                        // dot, so "clip.mp4" becomes for instance "clip-4821.mp4". A name ending
                        // .php is then given .mp4 instead, whether or not it was taken.
                        if (isThereDownloadTable) {
                            String fileExt = fname.substring(fname.lastIndexOf("."));
                            String fileWithoutExt = fname.substring(0, fname.lastIndexOf("."));

                            String randomNumber = randomNumberSuffix();

                            fname = fileWithoutExt + "-" + randomNumber + fileExt;

                            if (fname.endsWith(".php")) {
                                fname = fname.replace(".php", ".mp4");
                            }
                        } else {
                            if (fname.endsWith(".php")) {
                                fname = fname.replace(".php", ".mp4");
                            }
                        }
                        return fname;
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(fileName -> {

                        // Back on the main thread the entry is added with type "mp4" and the page
                        // title, then the count label is rebuilt.
                        videoDownloadList.addVideo(contentLength, "mp4", url, fileName, contentDisposition, false, title, "");

                        updateVideoCountLabel();

                    });
                }

                if (StringUtils.endsWith(url, ".m4s")) {

                    if (!contentDisposition.equals(lastReferer)) {
                        if (StringUtils.startsWith(contentDisposition, "https://vimeo.com/")) {
                            String vimeoVideoId = StringUtils.remove(contentDisposition, "https://vimeo.com/");

                            videoDownloadList.resetVideos();

                            new VideoPageResolver().execute("https://player.vimeo.com/video/" + vimeoVideoId + "/config");
                        }

                        lastReferer = contentDisposition;
                    }

                }
            } catch (Exception e) {
                // Any exception in this callback is logged and the finding is dropped.
                e.printStackTrace();

            }

        }

        @Override
        public void onVideoToggled(boolean active) {
        }
    }

    /**
     * Uniform from 1000 to 10899, returned as text; used to make file names unique.
     */
    private String randomNumberSuffix() {
        Random random = new Random();
        int result = random.nextInt(9900) + 1000;
        return String.valueOf(result);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_incognito_fragment1, container, false);
        sunglassLayout = rootView.findViewById(R.id.sunglassmode_frame_inco);
        downloadFileLayout = rootView.findViewById(R.id.con_download_File_inco);
        // The download button stays hidden until a video or a direct media page is found.
        downloadFileLayout.setVisibility(View.GONE);
        downloadIcon = rootView.findViewById(R.id.img_download_wv_inco);
        downloadIcon.clearColorFilter();
        downloadIcon.setColorFilter(getResources().getColor(R.color.blue));
        context = rootView.getContext();
        System.currentTimeMillis();
        // From here on VideoUrlChecker calls the video callback directly instead of queueing.
        isReady = true;

        noticeLayout = rootView.findViewById(R.id.clikc_downl_btn_inco);
        noticeLayout.setVisibility(View.GONE);
        noticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeLayout.setVisibility(View.GONE);
            }
        });
        // Queue for findings made while isReady is false; it reports to its own VideoCallbackImpl.
        videoScanner = new VideoDetectQueue(new VideoCallbackImpl());

        enterUrlBar = rootView.findViewById(R.id.relativeLayout7_main_inco);
        chromeClient = new BrowserChromeClient();

        permissionLayout = rootView.findViewById(R.id.rel_permission_wv_normal_inco);

        final TextView txt_description_permission_wv_normal = rootView.findViewById(R.id.txt_description_permission_wv_normal_inco);
        normalBar = rootView.findViewById(R.id.relativeLayout7_normal_frag1_inco);
        rootFrame = rootView.findViewById(R.id.frame_inco1);
        NativeAdLayout adLayout = rootView.findViewById(R.id.inco_vw_ad_container);
        mainMenuFrame = rootView.findViewById(R.id.main_menu_frag1_inco);
        new Handler(Looper.getMainLooper());

        hiddenIdText = rootView.findViewById(R.id.textview_hiden_normal_id_inco);
        hiddenContainerText = rootView.findViewById(R.id.textview_hiden_normal_containerID_inco);
        adContainer = rootView.findViewById(R.id.con_inco_wv_ads_container);

        enterUrlAppBar = rootView.findViewById(R.id.appBarLayout_enterul_main_main_inco);
        progressBar = rootView.findViewById(R.id.pb_normal_frag1_inco);
        titleText = rootView.findViewById(R.id.txt_main_normal_frag1_inco);
        reloadButton = rootView.findViewById(R.id.reload_normal_frag1_inco);
        urlInput = rootView.findViewById(R.id.edittxt_enter_url_main_inco);
        webView = rootView.findViewById(R.id.myWebView_frag1_inco);
        downArrowButton = rootView.findViewById(R.id.img_arrow_down_forward_inco);
        downloadFileNameText = rootView.findViewById(R.id.c_d_txt_filename_inco);
        closeDownloadButton = rootView.findViewById(R.id.c_d_img_close_inco);
        askDownloadLayout = rootView.findViewById(R.id.con_ask_down_download_inco);
        cancelDownloadLayout = rootView.findViewById(R.id.c_d_cancel_download_inco);
        downloadPromptLayout = rootView.findViewById(R.id.con_download_wv_inco);
        fileSizeText = rootView.findViewById(R.id.c_d_txt_filsize_inco);

        // Wide viewport with overview mode shows pages zoomed out to fit the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Pages loaded from file: URLs may not read other files or other origins, while file
        // access in general stays allowed.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // Cookies are accepted in the WebView, and a process-wide CookieHandler is installed for
        // java.net connections, such as the ones that fetch content types and lengths when naming
        // files.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.createInstance(rootView.getContext());
        CookieManager.getInstance().setAcceptCookie(true);
        CookieHandler.setDefault(new WebCookieManager(null, CookiePolicy.ACCEPT_ALL));
        appContext = webView.getContext();
        // Worker thread for VideoUrlChecker runs; onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("Video Extraction Thread");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        webView.setWebViewClient(new BrowserWebViewClient(rootView.getContext()));
        // Lets the WebView draw the whole page, not only its visible part, when it is captured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) WebView.enableSlowWholeDocumentDraw();
        cardFrame = rootView.findViewById(R.id.cardView_frag1_inco);
        // Handles downloads the page starts. Without write permission the grant is requested and
        // this download is dropped, so the user must start it again.
        webView.setDownloadListener(new BrowserMenuHolder() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (hasStoragePermission()) {
                    // Naming on an io thread with the same steps and uniqueness check as in
                    // onVideoFound, but without the .php to .mp4 change.
                    io.reactivex.Observable.fromCallable(() -> {
                        Uri uri = Uri.parse(url);
                        String displayName = null;
                        try {

                            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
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
                                String randomNumber = randomNumberSuffix();

                                String videoTitle = randomNumber;

                                if (StringUtils.startsWith(url, "https://")) {
                                    videoTitle = url.replace("https://", "");
                                } else if (StringUtils.startsWith(url, "http://")) {
                                    videoTitle = url.replace("http://", "");
                                }

                                String videoName = videoTitle.replaceAll("[/?=]", "");

                                try {
                                    URLConnection connection = null;
                                    try {
                                        connection = new URL(url).openConnection();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    String contentType = connection.getContentType();

                                    MimeExtensionResolver extensionResolver = new MimeExtensionResolver(contentType);
                                    String contentExtension = extensionResolver.getExtension(true);

                                    displayName = videoName.substring(0, Math.min(videoName.length(), 50)) + contentExtension;
                                } catch (NullPointerException e) {
                                    displayName = videoName + ".null";
                                }
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        String root = Environment.getExternalStorageDirectory().toString();
                        File myDir = new File(root + "/" + Environment.DIRECTORY_DOWNLOADS);
                        String fname = displayName;
                        File file = new File(myDir + "/" + fname);
                        boolean isThereDownloadTable = false;
                        if (file.exists()) {
                            isThereDownloadTable = true;
                        }

                        DownloadingDbHelper db = new DownloadingDbHelper(appContext);
                        List<OfflinePageSummary> downloadList = db.getAll();
                        db.close();

                        for (int i = 0; i < downloadList.size(); i++) {
                            OfflinePageSummary downloadItem = downloadList.get(i);
                            if (downloadItem.getDate().equals(fname)) {
                                isThereDownloadTable = true;
                                break;
                            }
                        }

                        if (isThereDownloadTable) {
                            String fileExt = fname.substring(fname.lastIndexOf("."));
                            String fileWithoutExt = fname.substring(0, fname.lastIndexOf("."));

                            String randomNumber = randomNumberSuffix();

                            fname = fileWithoutExt + "-" + randomNumber + fileExt;

                        }
                        return fname;
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(fileName -> {
                        // On the main thread the download panel shows the unique name and the
                        // size, so 1,500,000 bytes reads "1.5 MB".
                        downloadPromptLayout.setVisibility(View.VISIBLE);

                        // Inside this lambda, this is the BrowserMenuHolder, so the panel
                        // listeners reach the fragment through its fragment field.
                        cancelDownloadLayout.setOnClickListener(new HideViewClickListener2(this));
                        closeDownloadButton.setOnClickListener(new HideViewClickListener(this));

                        downloadFileNameText.setText(fileName);
                        fileSizeText.setText(formatMegabytes(contentLength));
                        String root = Environment.DIRECTORY_DOWNLOADS;
                        File myDir = new File(root);
                        if (!myDir.exists()) {
                            myDir.mkdirs();
                        }

                        // The ask-download button's listener receives the URL and the unique name.
                        askDownloadLayout.setOnClickListener(new IncognitoDownloadClickListener(this, url, fileName));

                    });
                } else {
                    requestStoragePermissions();
                }
            }
        });
        // Long presses on the WebView build their menu in onCreateContextMenu.
        registerForContextMenu(webView);

        // The first value is the zero-based index of the active match, so the first of five
        // matches shows "0 / 5". Counts are written only while the find bar is visible.
        webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int currentPage, int maxPages, boolean isDone) {
                if (findBarLayout.getVisibility() == View.VISIBLE) {
                    findCountText.setText(String.valueOf(currentPage + " / " + maxPages));
                }
            }
        });
        webView.setWebChromeClient(chromeClient);
        backArrowFrameLayout = rootView.findViewById(R.id.framelaout_back_arrow_frag1_inco);
        nextArrowFrameLayout = rootView.findViewById(R.id.framlayout_next_arrow_frag1_inco);

        tabsFrame = rootView.findViewById(R.id.framelayout_tabs_frag1_inco);

        homeFrame = rootView.findViewById(R.id.framelayout_home_frag1_inco);

        findBarLayout = rootView.findViewById(R.id.rel_find_frag1_inco);
        findDownButton = rootView.findViewById(R.id.img_down_find_frag1_inco);
        findUpButton = rootView.findViewById(R.id.img_up_find_frag1_inco);
        findCountText = rootView.findViewById(R.id.tv_count_find_frag1_inco);
        findInput = rootView.findViewById(R.id.edtxt_find_frag1_inco);
        closeFindLayout = rootView.findViewById(R.id.con_close_find_wv_inco);

        // Closing the find bar clears its text, which runs the text watcher again with an empty
        // string.
        closeFindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findBarLayout.setVisibility(View.GONE);
                normalBar.setVisibility(View.VISIBLE);
                findInput.setText("");
                hideKeyboard();

            }
        });
        findDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPrevious();
            }
        });
        findUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findNext();
            }
        });
        findInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int deleted, int inserted) {

            }

            // Each edit restarts the search over the whole page and then steps to a match.
            @Override
            public void afterTextChanged(Editable s) {
                String value = findInput.getText().toString();
                findAllText(value);
                webView.findNext(true);
            }
        });

        normalAppBar = rootView.findViewById(R.id.appBarLayout_normal_frag1_inco);
        backArrow = rootView.findViewById(R.id.img_backarrow_frag1_inco);
        backArrow.setImageResource(R.drawable.back_vector);
        backArrow.setColorFilter(backArrow.getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        nextArrow = rootView.findViewById(R.id.img_nextarrow_frag1_inco);
        // Starts as "close", so the forward button stops loading until onPageFinished finds
        // forward history.
        nextArrow.setTag("close");
        nextArrow.setImageResource(R.drawable.next);
        nextArrow.setColorFilter(nextArrow.getContext().getResources().getColor(R.color.grey_for_inco_icon), PorterDuff.Mode.SRC_ATOP);
        menuButton = rootView.findViewById(R.id.main_menu_img_frag1_inco);
        menuButton.setImageResource(R.drawable.menu_vector);
        menuButton.setColorFilter(menuButton.getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        tabsButton = rootView.findViewById(R.id.img_tabs_main_inco);
        tabsButton.setImageResource(R.drawable.inco_icon);
        tabsButton.setColorFilter(tabsButton.getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        homeButton = rootView.findViewById(R.id.framelayout_home_img_frag1_inco);
        homeButton.setImageResource(R.drawable.home_vector);
        homeButton.setColorFilter(homeButton.getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        tabCountText = rootView.findViewById(R.id.txt_sumtabs_frag1_inco);
        // The bar runs from 0 to 100, the range onProgressChanged reports.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEnterUrlMode(99);
            }
        });
        reloadButton.setImageResource(R.drawable.ic_refresh);
        reloadButton.setTag("refresh");
        // Acts on the tag and flips the icon at once; onPageStarted and onPageFinished set it
        // again as loading begins and ends.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = reloadButton.getTag().toString();
                if (tag.equals("refresh")) {
                    reloadPage();
                    showStopIcon();
                } else if (tag.equals("stopbrowsing")) {
                    stopLoading();
                    showRefreshIcon();
                }
            }
        });
        backArrowFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrClose();
            }
        });
        nextArrowFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavButtonClicked();
            }
        });

        // Home pauses this page, then lets MainActivity show the home screen and call its
        // resetNativeAd, updateTabCount and applyTheme.
        homeFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) context).hideTabsLayout();
                webView.onPause();
                ((MainActivity) context).showHomeHideTab();
                ((MainActivity) context).resetNativeAd();
                ((MainActivity) context).updateTabCount();
                ((MainActivity) context).applyTheme();
            }
        });
        // Before the tabs screen opens, the page is paused and its state saved so the tab list
        // gets a current thumbnail; hiddenContainerText must hold an integer.
        tabsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pauseWebView();

                prepareIncognitoTabCopy();
                ((MainActivity) context).showIncognitoTabsScreen();
                ((MainActivity) context).openIncognitoTabsContainer(Integer.parseInt(hiddenContainerText.getText().toString()));

            }
        });
        // Shows at least 1, even with no saved incognito tabs. updateTabCount shows the
        // raw count, which can be 0.
        tabCountText.setText(String.valueOf(getTabCount()));
        // Settings set after the listeners: pinch zoom without on-screen buttons, default caching,
        // and media that waits for a user gesture.
        applyUserAgent();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new BrowserWebViewClient(rootView.getContext()));
        enterUrlLayout = rootView.findViewById(R.id.rel_fragment_enterURL_inco);
        browsingLayout = rootView.findViewById(R.id.rel_browsing_wv_inco);
        goCancelText = rootView.findViewById(R.id.txt_cancel_go_main_inco);
        hiddenModeText = rootView.findViewById(R.id.hide_tv_mode_frag_inco);
        micButton = rootView.findViewById(R.id.mic_enterurl_main_inco);
        micButton.setTag("not");
        // The mic button doubles as a clear button: after typing its tag is "close" and a tap
        // empties the field; otherwise a tap starts voice search.
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = micButton.getTag().toString();
                if (tag.equals("close")) {
                    urlInput.setText("");
                    if (urlInput != null) {
                        hideKeyboard();
                        micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic));
                        micButton.setTag("not");
                    }
                } else {
                    startVoiceSearch();
                }
            }
        });
        searchEngineIcon = rootView.findViewById(R.id.img_ser_engin_inco);
        // The icon shows the saved engine; an unknown name shows the default one.
        SharedPreferences spf = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String engineName = spf.getString("ser_engine", "google");

        switch (engineName) {
            default:
                searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_google));
                break;
            case "bing":
                searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_bing));
                break;
            case "youtube":
                searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_youtube));
                break;
            case "yahoo":
                searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_yahoo));
                break;
            case "amazon":
                searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_amazon));
                break;
            case "aol":
                searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_aol));
                break;
            case "duckduckgo":
                searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_duckduckgo));
                break;
            case "yandex":
                searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.iconyandex));
                break;
        }
        searchEngineLayout = rootView.findViewById(R.id.sp_enter_main_inco);

        // Each choice in the dialog sets the icon and saves "ser_engine" with apply(), then closes
        // the dialog; getSearchEngineUrl reads the new value on the next search.
        searchEngineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_search_engines, null);
                AlertDialog dialog = new AlertDialog.Builder(v.getContext()).create();
                dialog.setView(view);

                view.findViewById(R.id.con_ser_google).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_google));
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("ser_engine", "google");
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.con_ser_bing).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_bing));
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("ser_engine", "bing");
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.con_ser_youtube).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_youtube));
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("ser_engine", "youtube");
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.con_ser_yahoo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_yahoo));
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("ser_engine", "yahoo");
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.con_ser_amazon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_amazon));
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("ser_engine", "amazon");
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.con_ser_aol).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_aol));
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("ser_engine", "aol");
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.con_ser_duckduckgo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.cir_duckduckgo));
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("ser_engine", "duckduckgo");
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.con_ser_yandex).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchEngineIcon.setBackground(getResources().getDrawable(R.drawable.iconyandex));
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("ser_engine", "yandex");
                        editor.apply();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        refreshLayout = rootView.findViewById(R.id.kiarr_inco);
        // Reloads or stops by the same tag as the reload button, without changing the icon; the
        // WebView client callbacks change it.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = reloadButton.getTag().toString();
                if (tag.equals("refresh")) {
                    reloadPage();
                } else if (tag.equals("stopbrowsing")) {
                    stopLoading();
                }
            }
        });

        // Recent typed entries, reversed from the order getAll returns, fill the suggestion list
        // when the screen opens.
        EnterUrlDbHelper db_recent = new EnterUrlDbHelper(rootView.getContext());
        recentEntries = db_recent.getAll();
        Collections.reverse(recentEntries);
        db_recent.close();

        suggestionList = rootView.findViewById(R.id.r_main_inco);
        suggestionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter keeps this very list object and edits it in place.
        final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(recentEntries, rootView.getContext());
        // A tap on a suggestion resumes the page and loads the text or link like typed input.
        suggestionAdapter.setItemClickListener(new SuggestionClickListener() {
            @Override
            public void onSuggestionClick(String input) {
                hideKeyboard();
                webView.onResume();

                loadUserInput(input);
                enterUrlLayout.setVisibility(View.GONE);
                browsingLayout.setVisibility(View.VISIBLE);
                updateSunglassMode();
            }
        });
        suggestionList.setAdapter(suggestionAdapter);

        urlInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter submits, and returning true consumes it.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    resetInputState();

                    // The page is resumed and a script tries to play its first video before the
                    // new address is loaded.
                    if (webView != null) {
                        webView.resumeTimers();
                        webView.onResume();
                        String script = "javascript:(function() { var player = document.getElementsByTagName('video')[0];player.play();})()";
                        webView.loadUrl(script);
                    }
                    hideKeyboard();
                    submitUrlInput();
                    enterUrlLayout.setVisibility(View.GONE);
                    browsingLayout.setVisibility(View.VISIBLE);
                    updateSunglassMode();

                    return true;
                }
                return false;
            }
        });
        clearHistoryButton = rootView.findViewById(R.id.btn_clear_db_main_main_inco);
        // Wipes the typed-entries table and empties the list on screen.
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterUrlDbHelper db = new EnterUrlDbHelper(v.getContext());
                db.clearAll();
                db.close();
                EnterUrlDbHelper db2 = new EnterUrlDbHelper(v.getContext());
                recentEntries = db2.getAll();
                Collections.reverse(recentEntries);
                db2.close();
                suggestionAdapter.clearItems();
            }
        });
        cancelLayout = rootView.findViewById(R.id.cancel_enterurl_main_main_inco);

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button reads "go" while text is typed and "cancel" when the field is
                // empty, as set by the text watcher below, and its text decides the action.
                if (goCancelText.getText().toString().equals(getResources().getString(R.string.go))) {
                    hideKeyboard();
                    submitUrlInput();
                    enterUrlLayout.setVisibility(View.GONE);
                    browsingLayout.setVisibility(View.VISIBLE);
                    updateSunglassMode();
                    webView.onResume();
                }
                if (goCancelText.getText().toString().equals(getResources().getString(R.string.cancel))) {
                    hideKeyboard();
                    enterUrlLayout.setVisibility(View.GONE);
                    browsingLayout.setVisibility(View.VISIBLE);
                    updateSunglassMode();
                    // Same mode rule as in handleBackPress: only a screen opened from the title
                    // bar keeps the page running.
                    if (Integer.parseInt(hiddenModeText.getText().toString()) != 99) {
                        webView.onPause();
                        ((MainActivity) v.getContext()).showHomeHideTabAlt();
                    }
                }
            }
        });

        // History is read once here, so visits made later show up only after the view is rebuilt.
        HistoryDbHelper db_his = new HistoryDbHelper(getActivity());
        List<DownloadItem> history = db_his.getAll();
        db_his.close();

        urlInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int deleted, int inserted) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text rebuilds the suggestions from history, bookmarks and typed
                // entries. Matching is a case-sensitive substring test, so "new" matches "news"
                // but not "News".
                String value = s.toString();
                boolean isEmpty;
                isEmpty = value.equals("");

                if (!isEmpty) {
                    goCancelText.setText(getResources().getString(R.string.go));
                    micButton.setImageResource(R.drawable.ic_close);
                    micButton.setTag("close");
                    micButton.setVisibility(View.VISIBLE);
                    suggestionAdapter.clearItems();
                    List<ThumbnailEntry> matches = new ArrayList<>();
                    List<DownloadItem> validHistory = new ArrayList<>();
                    // history is the list read once in onCreateView. Rows with an empty
                    // url or location are skipped, and location is what gets matched and shown as
                    // the title.
                    for (int i1 = 0; i1 < history.size(); i1++) {

                        if (!history.get(i1).url.isEmpty() && !history.get(i1).location.isEmpty()) {
                            validHistory.add(history.get(i1));
                        }

                    }
                    List<ThumbnailEntry> historyMatches = new ArrayList<>();
                    for (int i = 0; i < validHistory.size(); i++) {
                        String title = validHistory.get(i).location;
                        String url = validHistory.get(i).url;

                        // Each history match carries the ic_history drawable, encoded as JPEG, as
                        // its image.
                        Drawable d1 = getResources().getDrawable(R.drawable.ic_history);
                        Bitmap bItem1 = ((BitmapDrawable) d1).getBitmap();
                        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                        bItem1.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
                        byte[] favicon_placeholder = stream1.toByteArray();

                        if (StringUtils.contains(title, value)) {
                            historyMatches.add(new ThumbnailEntry(title, url, favicon_placeholder));
                        }
                    }

                    // insertItem copies source.get(i) into position i, so inserting 0 to n-1 in
                    // order copies the whole list.
                    if (historyMatches.size() != 0) {
                        matches.size();
                        for (int i1 = 0; i1 < historyMatches.size(); i1++) {
                            suggestionAdapter.insertItem(i1, historyMatches);
                        }
                        for (ThumbnailEntry startpageEntry : historyMatches) {
                            String output = "Id: " + startpageEntry.getTitle();
                        }
                    }

                    historyMatches.size();

                    FavoritesDbHelper db_bookmarks = new FavoritesDbHelper(rootView.getContext());
                    List<CachedEntry> recentEntries_fav = db_bookmarks.getAll();
                    db_bookmarks.close();

                    // Bookmarks match on their URL, which is also used as the shown title.
                    for (int i2 = 0; i2 < recentEntries_fav.size(); i2++) {
                        String title = recentEntries_fav.get(i2).getUrl();
                        byte[] favicon = recentEntries_fav.get(i2).getImage();

                        if (StringUtils.contains(title, value)) {
                            matches.add(new ThumbnailEntry(title, favicon));
                        }
                    }

                    // Typed entries are read fresh on every keystroke and matched on their title.
                    EnterUrlDbHelper db_recent2 = new EnterUrlDbHelper(rootView.getContext());
                    List<ThumbnailEntry> recentEntries_copy = db_recent2.getAll();
                    Collections.reverse(recentEntries_copy);
                    db_recent2.close();

                    for (int i3 = 0; i3 < recentEntries_copy.size(); i3++) {
                        String title = recentEntries_copy.get(i3).getTitle();

                        if (StringUtils.contains(title, value)) {
                            matches.add(new ThumbnailEntry(title, null));
                        }
                    }

                    // These go in at positions 0 onward, ahead of the history matches: history
                    // [H1, H2] and matches [B1] end up as [B1, H1, H2].
                    for (int i = 0; i < matches.size(); i++) {
                        suggestionAdapter.insertItem(i, matches);
                    }
                } else {
                    // Empty text sets the button to "cancel" and fills the list again with all
                    // recent typed entries.
                    goCancelText.setText(getResources().getString(R.string.cancel));
                    suggestionAdapter.clearItems();
                    EnterUrlDbHelper db_recent2 = new EnterUrlDbHelper(rootView.getContext());
                    // recentEntries now points at a new list, while the adapter keeps editing the
                    // list it was built with.
                    recentEntries = db_recent2.getAll();
                    Collections.reverse(recentEntries);
                    db_recent2.close();
                    if (recentEntries.size() != 0) {
                        for (int i4 = 0; i4 < recentEntries.size(); i4++) {
                            suggestionAdapter.insertItem(i4, recentEntries);
                        }
                    }
                }
            }
        });
        rootFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Re-check on the main thread whether the soft keyboard covers the bottom bar.
                io.reactivex.Observable.timer(0L, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(tick -> {
                    return onKeyboardVisibilityChanged();
                }).subscribe();
            }
        });

        // Leaving the field brings back the clear button and closes the keyboard.
        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    clearHistoryButton.setVisibility(View.VISIBLE);
                    hideKeyboard();
                }

            }
        });
        initFoundVideosPanel();
        return rootView;
    }

    /**
     * Reloads by loading the current URL again after setting the user agent; nothing happens
     * before the page has a URL.
     */
    public void reloadPage() {
        applyUserAgent();
        if (webView != null && webView.getUrl() != null) {
            String currentUrl = webView.getUrl();
            webView.loadUrl(currentUrl);
        }

    }

    /**
     * Shows the raw number of saved incognito tabs, which can be 0.
     */
    public void updateTabCount() {
        IncognitoDbHelper db = new IncognitoDbHelper(context);
        List<TabRecord> tabs = db.loadTabs();
        tabCountText.setText(String.valueOf(tabs.size()));
        db.close();
    }

    public void submitUrlInput() {
        applyUserAgent();
        ((MainActivity) context).closeMainMenu();
        String url = urlInput.getText().toString();
        String result = null;

        if (StringUtils.startsWith(url, "http")) {
            result = url;
        } else if (StringUtils.startsWith(url, "www.")) {
            result = "http://" + url;
        } else if (url.contains(".")) {
            result = "http://" + url;
        } else if (!url.contains(".")) {
            result = getSearchEngineUrl() + url;
        }
        if (url.contains(" ")) {
            result = getSearchEngineUrl() + url;
        }
        applyTextZoom();
        webView.loadUrl(result);
    }

    /**
     * Pauses this page and the timers of every WebView in the process.
     */
    public void pauseWebView() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }

    }

    /**
     * Stores the container id as text; prepareIncognitoTab and the tabs button parse it back.
     */
    public void setHiddenContainerText(int containerID) {
        hiddenContainerText.setText(String.valueOf(containerID));
    }

    /**
     * Hides the found list, the download button and the notice; shouldOverrideUrlLoading calls it
     * at the start of each link navigation.
     */
    public void hideDownloadPanels() {
        foundVideosLayout.setVisibility(View.GONE);
        downloadFileLayout.setVisibility(View.GONE);
        noticeLayout.setVisibility(View.GONE);
    }

    /**
     * Re-applies the resumed state, text zoom, theme colours and sunglass overlay, in that order;
     * loadPageUrl calls it before each load.
     */
    public void reloadSettings() {
        resumeWebView();
        applyTextZoom();
        applyTheme();
        updateSunglassMode();
    }

    /**
     * Watches page loads and resources: finds media to offer, drives the title, its colour and the
     * reload icon, sends app links out and asks for HTTP login.
     */
    private class BrowserWebViewClient extends WebViewClient {
        private VideoUrlChecker urlChecker = new VideoUrlChecker();

        private VideoCallbackImpl videoCallback = new VideoCallbackImpl();
        /**
         * Page address when the client is built; onLoadResource compares against it to notice a
         * page change.
         */
        private String lastPageUrl = webView.getUrl();

        public BrowserWebViewClient(Context context) {
            new HashMap<String, String>();
        }

        /**
         * Called for each resource the page loads. Addresses ending .mp4 or .m3u8 are listed
         * directly, and other addresses go through VideoUrlChecker on the worker thread. Because
         * endsWith is used, "clip.mp4?t=1" takes the last route.
         */
        @Override
        public void onLoadResource(WebView view, final String url) {

            // view.getUrl() can be null before a page commits; referer.equals then throws below
            // and the catch skips that resource.
            final String referer = view.getUrl();
            final String pageTitle = view.getTitle();

            if (url != null) {

                if (url.endsWith(".mp4")) {

                    if (StringUtils.contains(url, ".espn.com")) {

                    } else {

                        try {

                            Uri.parse(url);
                            if (downloadFileLayout.getVisibility() == View.GONE) {
                                downloadFileLayout.setVisibility(View.VISIBLE);
                            }

                            if (!videoPromptShown) {

                                lawText.setText(getResources().getString(R.string.seevid));

                                noticeLayout.setVisibility(View.VISIBLE);

                                videoPromptShown = true;
                            }

                            // Each .mp4 resource empties the list first, so the latest one
                            // replaces the earlier ones.
                            videoDownloadList.clearVideos();
                            new AsyncTask<Object, Void, Void>() {
                                @Override
                                protected Void doInBackground(Object... voids) {
                                    try {
                                        // The content length is fetched on the AsyncTask thread,
                                        // then naming runs as in onVideoFound and the entry is
                                        // added on the main thread with the page address as
                                        // referer.
                                        int fileLength = new URL(url).openConnection().getContentLength();
                                        io.reactivex.Observable.fromCallable(() -> {
                                            Uri uri = Uri.parse(url);
                                            String displayName = null;

                                            try {

                                                if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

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
                                                    String randomNumber = randomNumberSuffix();

                                                    String videoTitle = randomNumber;

                                                    if (StringUtils.startsWith(url, "https://")) {
                                                        videoTitle = url.replace("https://", "");
                                                    } else if (StringUtils.startsWith(url, "http://")) {
                                                        videoTitle = url.replace("http://", "");
                                                    }

                                                    String videoName = videoTitle.replaceAll("[/?=]", "");

                                                    try {
                                                        URLConnection connection = null;
                                                        try {
                                                            connection = new URL(url).openConnection();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        String contentType = connection.getContentType();

                                                        MimeExtensionResolver extensionResolver = new MimeExtensionResolver(contentType);
                                                        String contentExtension = extensionResolver.getExtension(true);

                                                        displayName = videoName.substring(0, Math.min(videoName.length(), 50)) + contentExtension;
                                                    } catch (NullPointerException e) {
                                                        displayName = videoName + ".null";
                                                    }
                                                }

                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }

                                            String root = Environment.getExternalStorageDirectory().toString();
                                            File myDir = new File(root + "/" + Environment.DIRECTORY_DOWNLOADS);
                                            String fname = displayName;
                                            File file = new File(myDir + "/" + fname);
                                            boolean isThereDownloadTable = false;
                                            if (file.exists()) {
                                                isThereDownloadTable = true;
                                            }

                                            DownloadingDbHelper db = new DownloadingDbHelper(appContext);
                                            List<OfflinePageSummary> downloadList = db.getAll();
                                            db.close();

                                            for (int i = 0; i < downloadList.size(); i++) {
                                                OfflinePageSummary downloadItem = downloadList.get(i);
                                                if (downloadItem.getDate().equals(fname)) {
                                                    isThereDownloadTable = true;
                                                    break;
                                                }
                                            }

                                            if (isThereDownloadTable) {
                                                String fileExt = fname.substring(fname.lastIndexOf("."));
                                                String fileWithoutExt = fname.substring(0, fname.lastIndexOf("."));

                                                String randomNumber = randomNumberSuffix();

                                                fname = fileWithoutExt + "-" + randomNumber + fileExt;

                                            }
                                            return fname;
                                        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(fileName -> {

                                            videoDownloadList.addVideo(String.valueOf(fileLength), "mp4", url, fileName, referer, false, url, "");

                                        });

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            }.execute();
                        } catch (Exception e) {
                        }
                    }

                } else if (url.endsWith(".m3u8")) {

                    // Playlists are skipped on .espn.com; others are listed with no known length
                    // and the playlist URL in the referer slot.
                    if (StringUtils.contains(url, ".espn.com")) {

                    } else {
                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadFileLayout.getVisibility() == View.GONE) {
                                    downloadFileLayout.setVisibility(View.VISIBLE);
                                }
                                if (!videoPromptShown) {
                                    noticeLayout.setVisibility(View.VISIBLE);
                                    lawText.setText(getResources().getString(R.string.seevid));
                                    videoPromptShown = true;
                                }
                            }
                        });

                        // As for .mp4 files, the list keeps only the newest playlist.
                        if (!videoDownloadList.isEmpty()) {
                            videoDownloadList.clearVideos();
                        }
                        io.reactivex.Observable.fromCallable(() -> {
                            Uri uri = Uri.parse(url);
                            String displayName = null;

                            try {

                                if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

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
                                    String randomNumber = randomNumberSuffix();

                                    String videoTitle = randomNumber;

                                    if (StringUtils.startsWith(url, "https://")) {
                                        videoTitle = url.replace("https://", "");
                                    } else if (StringUtils.startsWith(url, "http://")) {
                                        videoTitle = url.replace("http://", "");
                                    }

                                    String videoName = videoTitle.replaceAll("[/?=]", "");

                                    try {
                                        URLConnection connection = null;
                                        try {
                                            connection = new URL(url).openConnection();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        String contentType = connection.getContentType();

                                        MimeExtensionResolver extensionResolver = new MimeExtensionResolver(contentType);
                                        String contentExtension = extensionResolver.getExtension(true);

                                        displayName = videoName.substring(0, Math.min(videoName.length(), 50)) + contentExtension;
                                    } catch (NullPointerException e) {
                                        displayName = videoName + ".null";
                                    }
                                }

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            String root = Environment.getExternalStorageDirectory().toString();
                            File myDir = new File(root + "/" + Environment.DIRECTORY_DOWNLOADS);
                            String fname = displayName;
                            File file = new File(myDir + "/" + fname);
                            boolean isThereDownloadTable = false;
                            if (file.exists()) {
                                isThereDownloadTable = true;
                            }

                            DownloadingDbHelper db = new DownloadingDbHelper(appContext);
                            List<OfflinePageSummary> downloadList = db.getAll();
                            db.close();

                            for (int i = 0; i < downloadList.size(); i++) {
                                OfflinePageSummary downloadItem = downloadList.get(i);
                                if (downloadItem.getDate().equals(fname)) {
                                    isThereDownloadTable = true;
                                    break;
                                }
                            }

                            if (isThereDownloadTable) {
                                String fileExt = fname.substring(fname.lastIndexOf("."));
                                String fileWithoutExt = fname.substring(0, fname.lastIndexOf("."));

                                String randomNumber = randomNumberSuffix();

                                fname = fileWithoutExt + "-" + randomNumber + fileExt;

                            }

                            return fname;

                        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(fileName -> {

                            videoDownloadList.addVideo(null, "mp4", url, fileName, url, false, "twitter.com", "");

                            updateVideoCountLabel();

                        });

                    }

                } else {
                    // Addresses containing .googlevideo.com or .espn.com are not checked at all.
                    if (StringUtils.contains(url, ".googlevideo.com") || StringUtils.contains(url, ".espn.com")) {

                    } else {
                        try {

                            // A new page address resets videoScanner, so queued findings from the
                            // old page are not carried over.
                            if (!referer.equals(lastPageUrl)) {
                                lastPageUrl = referer;
                                videoScanner.reset();
                            }

                            // A fresh checker for each resource, so queued runs keep their own
                            // values.
                            urlChecker = new VideoUrlChecker();
                            urlChecker.setUrl(url);
                            urlChecker.setTitle(pageTitle);
                            urlChecker.setReferer(referer);
                            workerHandler.post(urlChecker);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Runs when a page finishes: restores the reload state, sets the forward arrow, the title
         * and its colour, clears keep-screen-on and sets up the download button.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            reloadButton.setImageResource(R.drawable.ic_refresh);
            reloadButton.setTag("refresh");

            // Without forward history the arrow is greyed and not clickable; with it, the arrow
            // gets the next icon and the "next" tag for onNavButtonClicked.
            if (!view.canGoForward()) {
                nextArrowFrameLayout.setClickable(false);
                nextArrow.clearColorFilter();
                nextArrow.setColorFilter(nextArrow.getContext().getResources().getColor(
                        R.color.grey_menu), PorterDuff.Mode.SRC_ATOP);
            }
            if (view.canGoForward()) {
                nextArrowFrameLayout.setClickable(true);
                nextArrow.clearColorFilter();
                nextArrow.setImageResource(R.drawable.next_vector);
                nextArrow.setTag("next");
            }
            if (view.getTitle() != null) {
                final String title = view.getTitle();
                titleText.setText(title);
            }
            if (view.getUrl() != null) {
                String shown_url = view.getUrl();
                // Secure pages show the title in light green. Other pages use black in theme 0 and
                // grey in theme 1, and keep the current colour in other themes.
                if (StringUtils.startsWith(shown_url, "https")) {
                    titleText.setTextColor(getResources().getColor(R.color.light_green));
                } else {
                    int theme_position = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
                            .getInt("theme_position", 0);
                    switch (theme_position) {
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
                // Clears the flag set for video loading or fullscreen; a detached fragment has no
                // activity, which is caught.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Only the page's own URL is checked. Pages whose address contains ".mp3" or ".mp4"
            // get a direct download button, and its listener replaces the one set in
            // initFoundVideosPanel until a page without them sets that one back.
            boolean audio_found = StringUtils.contains(url, ".mp3");
            boolean video_found = StringUtils.contains(url, ".mp4");

            if (audio_found || video_found) {
                downloadFileLayout.setVisibility(View.VISIBLE);

                downloadFileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request saves into the public Downloads folder under the name
                        // resolveFileName gives, so ".../files/song.mp3" is saved as "song.mp3".
                        String filename = URLUtil.guessFileName(url, null, null);

                        Uri source = Uri.parse(url);
                        long time_now = System.currentTimeMillis();
                        downloadManager = (DownloadManager) context
                                .getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(source);

                        request.setDescription(filename);
                        request.setTitle(filename);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, resolveFileName(source));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        long downloadFileId = downloadManager.enqueue(request);

                        Toast.makeText(getActivity(), getResources().getString(R.string.downloadStarted), Toast.LENGTH_SHORT).show();

                        // The row stores the URL without its scheme as title, the extension, the
                        // DownloadManager id as text, the start time, and the file name in the
                        // date field that the later name checks compare.
                        String copy_url = url;
                        if (StringUtils.startsWith(copy_url, "http://")) {
                            copy_url = StringUtils.remove(copy_url, "http://");
                        } else if (StringUtils.startsWith(url, "https://")) {
                            copy_url = StringUtils.remove(url, "https://");
                        }
                        DownloadingDbHelper db = new DownloadingDbHelper(getActivity());
                        OfflinePageSummary entry = new OfflinePageSummary();
                        entry.setDate(resolveFileName(source));
                        entry.setTitle(copy_url.replaceAll("https://", ""));
                        entry.setLocation(FilenameUtils.getExtension(filename));
                        entry.setLink(String.valueOf(downloadFileId));
                        entry.setMode(String.valueOf(time_now));
                        entry.setImage(Environment.DIRECTORY_DOWNLOADS);
                        db.insert(entry);
                        db.close();
                    }
                });
            } else {
                downloadFileLayout.setVisibility(View.GONE);
                downloadFileLayout.setOnClickListener(foundVideosClick);
            }
        }

        /**
         * Each new page hides the found list, shows its URL as the title in the theme's colour,
         * switches to the stop icon and shows progress from 0.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (foundVideosLayout.getVisibility() == View.VISIBLE) {
                foundVideosLayout.setVisibility(View.GONE);
            }
            int theme_position = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
                    .getInt("theme_position", 0);
            if (theme_position != 1) {
                titleText.setTextColor(getResources().getColor(R.color.black));
            } else {
                titleText.setTextColor(getResources().getColor(R.color.white));
            }
            titleText.setText(url);

            reloadButton.setImageResource(R.drawable.ic_close);
            reloadButton.setTag("stopbrowsing");
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        /**
         * Runs before the WebView follows a link. Download panels are hidden and user agent and
         * text zoom applied first, so the new page loads with current settings. Any URL not caught
         * below returns false and loads in the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            hideDownloadPanels();
            applyUserAgent();
            applyTextZoom();
            // tg:, whatsapp: and market: links open in an outside app through ACTION_VIEW and
            // return true, so the WebView never loads them, even when no app can take them.
            if (url.startsWith("tg:")) {
                try {
                    Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(telegramIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("whatsapp:")) {
                try {
                    Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(whatsappIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("market:")) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(marketIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }

        /**
         * Asks for a user name and password in a dialog when a site needs HTTP authentication.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.custome_layout_auth);

            TextView message = dialog.findViewById(R.id.tv_discrib_auth);
            message.setText(view.getUrl().toString() + " " + getResources().getString(R.string.authdisscription));

            final AppCompatEditText userInput = dialog.findViewById(R.id.edtxt_user_auth);
            final AppCompatEditText passwordInput = dialog.findViewById(R.id.edtxt_pass_auth);
            RelativeLayout cancel = dialog.findViewById(R.id.btn_cancel_auth);
            RelativeLayout login = dialog.findViewById(R.id.btn_login_auth);
            // Back or a tap outside cancels the login, so the request does not wait forever.
            dialog.setOnCancelListener(d -> handler.cancel());
            dialog.show();

            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // proceed sends the typed credentials. dismiss() does not fire the cancel
                        // listener, so the request is not cancelled afterwards.
                        handler.proceed(userInput.getText().toString(), passwordInput.getText().toString());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cancel() ends the request here; the cancel listener is not involved because
                    // dismiss is used.
                    handler.cancel();
                    dialog.dismiss();
                }
            });
        }

        /**
         * onLoadResource makes a new instance for every matching resource, sets url, title and
         * referer and posts it, so each queued run on workerHandler sees its own values.
         */
        class VideoUrlChecker implements Runnable {

            /**
             * Placeholder values until onLoadResource calls the setters.
             */
            private String url = "https://", title = "", referer = "";

            public void setReferer(String referer) {
                this.referer = referer;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            /**
             * Lower-cases the URL and looks for any substring from the videourl_filters string
             * array. getResources throws IllegalStateException once the fragment is detached; that
             * is caught, so the worker thread goes on.
             */
            @Override
            public void run() {
                try {
                    final String lowerUrl = url.toLowerCase();
                    String[] filters = getResources().getStringArray(R.array.videourl_filters);
                    boolean containsVideoFilter = false;
                    for (String filter : filters) {
                        if (lowerUrl.contains(filter)) {
                            containsVideoFilter = true;
                            break;
                        }
                    }
                    // A match hands URL, referer and title to the shared video callback, which
                    // runs at once or goes through the queue.
                    if (containsVideoFilter) {
                        videoCallback.setVideoInfo(url, referer, title);
                        if (isReady) videoCallback.run();
                        else {
                            videoScanner.enqueue(url, referer, title);
                            videoScanner.dispatchAll();
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Any view of the window gives the token, so urlInput also serves for the find bar.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void updateSunglassMode() {

        // Reads "sunglass_mode" from the default SharedPreferences, not the "pref" store used
        // elsewhere; true shows the sunglass overlay.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean sunglassMode = preferences.getBoolean("sunglass_mode", false);
        if (sunglassMode) {
            sunglassLayout.setVisibility(View.VISIBLE);
        } else {
            sunglassLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the system UI through MainActivity and hides the bottom card and app bar;
     * fullscreenActive keeps the keyboard check from showing the card again.
     */
    public void enterFullscreen() {
        fullscreenActive = true;
        ((MainActivity) context).hideSystemUi();
        webView.requestLayout();
        cardFrame.setVisibility(View.GONE);
        normalAppBar.setVisibility(View.GONE);
    }

    /**
     * Shows the app bar and bottom card again and lets the keyboard check show the card.
     */
    public void exitFullscreen() {
        fullscreenActive = false;
        normalAppBar.setVisibility(View.VISIBLE);
        cardFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the drawing cache, so the cache can be turned off right after. A null WebView, or any
     * failure such as a null cache, falls back to the launcher icon. The result is always scaled
     * to 800 by 1200.
     */
    public Bitmap captureWebViewBitmap() {
        Bitmap currentBitmap = null;
        try {
            if (webView != null) {
                webView.setDrawingCacheEnabled(true);
                webView.buildDrawingCache(true);
                currentBitmap = Bitmap.createBitmap(webView.getDrawingCache());
                webView.setDrawingCacheEnabled(false);
            } else {
                currentBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
        } catch (Exception e) {
            currentBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        return scaleBitmap(currentBitmap, 800, 1200);
    }

    private int getTabCount() {
        IncognitoDbHelper db = new IncognitoDbHelper(getActivity());
        List<TabRecord> tabs = db.loadTabs();
        int out = tabs.size();
        db.close();
        if (out == 0) {
            return 1;
        }
        return out;
    }

    /**
     * Scales each axis on its own to exactly maxWidth by maxHeight, so a 1080 by 1920 image gets
     * factors of about 0.741 and 0.625. The input bitmap is recycled, so callers must not use it
     * afterwards.
     */
    public Bitmap scaleBitmap(Bitmap image, int maxWidth, int maxHeight) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) maxWidth / imageWidth, (float) maxHeight / imageHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0,
                imageWidth, imageHeight, matrix, false);
        image.recycle();
        return resizedBitmap;
    }

    /**
     * Applies the user agent and no-images setting, closes the main menu, runs reloadSettings,
     * which also resumes the page, and then loads url.
     */
    public void loadPageUrl(String url, int tabId) {
        applyUserAgent();
        boolean noImages = rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE)
                .getBoolean("no_image_status", false);
        ((MainActivity) context).closeMainMenu();
        if (noImages) {
            webView.getSettings().setLoadsImagesAutomatically(false);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }
        if (webView != null) {
            reloadSettings();
            webView.loadUrl(url);
        }
    }

    /**
     * A content: URI uses its display name; other URIs use the last path segment. A name with no
     * dot gets ".unknown", so ".../watch" gives "watch.unknown". A URI with no scheme or path
     * throws inside; that is caught and null is returned.
     */
    public String resolveFileName(Uri uri) {
        String displayName = null;
        try {
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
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
                displayName += ".unknown";
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return displayName;
    }

    /**
     * Builds the long-press menu from the hit test. Images, linked images too, get download, open
     * in new tab, open in normal tab, copy link and share; plain links get the last four. Every
     * item returns false, so normal menu handling goes on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            final String url = result.getExtra();
            MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (hasStoragePermission()) {
                        // http(s) images go through DownloadManager under a timestamp name; data:
                        // URIs holding PNG or JPEG are decoded and saved directly; anything else
                        // asks the user to wait for the image to load.
                        if (url.startsWith("http")) {
                            try {
                                long time_now = System.currentTimeMillis();
                                File destinationFile = new File(Environment.DIRECTORY_DOWNLOADS);
                                if (!destinationFile.exists()) {
                                    destinationFile.mkdirs();
                                }
                                // The downloadlocation preference ("" when unset) goes into the
                                // row's image field, while the file itself goes to public
                                // Downloads.
                                String dpath = v.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE)
                                        .getString("downloadlocation", "");

                                downloadManager = (DownloadManager) v.getContext()
                                        .getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request1 = new DownloadManager.Request(Uri.parse(url));
                                String guessedName = URLUtil.guessFileName(url, null, null);
                                String filename = generateTimestampFileName();
                                Uri.parse(url);
                                request1.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                                request1.setDescription(guessedName);
                                request1.setTitle(guessedName);
                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.downloadStarted) + " " + filename, Toast.LENGTH_SHORT).show();
                                request1.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                                long downloadFileId = downloadManager.enqueue(request1);
                                DownloadingDbHelper db = new DownloadingDbHelper(v.getContext());
                                OfflinePageSummary entry = new OfflinePageSummary();
                                entry.setDate(filename);
                                entry.setTitle(url.replaceAll("https://", ""));
                                entry.setLocation(FilenameUtils.getExtension(guessedName));
                                entry.setLink(String.valueOf(downloadFileId));
                                entry.setMode(String.valueOf(time_now));
                                entry.setImage(dpath);
                                db.insert(entry);
                                db.close();
                            } catch (Exception e) {
                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.faild), Toast.LENGTH_SHORT).show();
                            }
                        } else if (url.startsWith("data:image/png")) {
                            try {
                                // The prefix is removed and the rest decoded as Base64 into a
                                // bitmap; a bad payload or a failed save shows the failure toast.
                                final String delimiter = "data:image/png;base64,";
                                String baseCode = url.replace(delimiter, "");
                                byte[] bytes = Base64.decode(baseCode.getBytes(), Base64.DEFAULT);
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inMutable = true;
                                Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                                saveBitmapToDownloads(b);
                            } catch (Exception e) {
                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.faild), Toast.LENGTH_SHORT).show();
                            }
                        } else if (url.startsWith("data:image/jpeg")) {
                            try {
                                final String delimiter = "data:image/jpeg;base64,";
                                String baseCode = url.replace(delimiter, "");
                                byte[] bytes = Base64.decode(baseCode.getBytes(), Base64.DEFAULT);
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inMutable = true;
                                Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                                saveBitmapToDownloads(b);
                            } catch (Exception e) {
                                Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.faild), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.waittoloadimg), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        requestStoragePermissions();
                    }
                    return false;
                }
            };
            menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.download_image))
                    .setOnMenuItemClickListener(handler);
            menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.openinnewtab))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // requestFocusNodeHref fills the message data for the last tapped
                            // link; a null "url" means there is none, and the item does nothing.
                            Handler handle = new Handler();
                            Message message = handle.obtainMessage();
                            webView.requestFocusNodeHref(message);
                            String linkUrl = message.getData().getString("url");
                            if (linkUrl != null) {
                                // The current tab is saved first, so it can be shown again later.
                                prepareIncognitoTab();
                                ((MainActivity) context).openInNewIncognitoTab(linkUrl);
                            }
                            return false;
                        }
                    });

            menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.openinnormalTab))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Handler handle = new Handler();
                            Message message = handle.obtainMessage();
                            webView.requestFocusNodeHref(message);
                            String linkUrl = message.getData().getString("url");
                            if (linkUrl != null) {
                                prepareIncognitoTabCopy();
                                ((MainActivity) context).switchToTab(linkUrl, false);
                            }
                            return false;
                        }
                    });
            menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.copylinkurl))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Handler handle = new Handler();
                            Message message = handle.obtainMessage();
                            webView.requestFocusNodeHref(message);
                            String linkUrl = message.getData().getString("url");
                            if (linkUrl != null) {
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("text", linkUrl);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(context, linkUrl + context.getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            return false;
                        }
                    });

            menu.add(Menu.NONE, 5, Menu.NONE, getResources().getString(R.string.sharelink))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Handler handle = new Handler();
                            Message message = handle.obtainMessage();
                            webView.requestFocusNodeHref(message);
                            String linkUrl = message.getData().getString("url");
                            if (linkUrl != null) {
                                try {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, linkUrl);
                                    context.startActivity(shareIntent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            return false;
                        }
                    });
        } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            // For plain links the URL comes straight from the hit test.
            final String url = result.getExtra();
            menu.setHeaderTitle("");
            menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.openinnewtab))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            prepareIncognitoTab();
                            ((MainActivity) context).openInNewIncognitoTab(url);
                            return false;
                        }
                    });
            menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.openinnormalTab))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            prepareIncognitoTabCopy();
                            ((MainActivity) context).switchToTab(url, false);
                            return false;
                        }
                    });
            menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.copylinkurl))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", url);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(context, url + context.getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });

            menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.sharelink))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
                            startActivity(shareIntent);
                            return false;
                        }
                    });
        }

    }

    /**
     * The name is "Image-" plus a number from 0 to 9999 and ".jpg". A file that already has that
     * name is deleted and replaced. A failed write is thrown to the caller, before the toast and
     * the record.
     */
    private void saveBitmapToDownloads(Bitmap bitmap) throws IOException {
        long time_now = System.currentTimeMillis();

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/" + Environment.DIRECTORY_DOWNLOADS);
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        Random random_int = new Random();
        int n = random_int.nextInt(10000);
        String fname = "Image-" + n + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();
        // The stream is closed when the block ends; an exception is logged and rethrown to the
        // caller.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress reports a failed write by returning false.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException(fname);
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Reached only after a successful write.
        Toast.makeText(getActivity(), fname + "  " + getActivity().getResources().getString(R.string.downloaded), Toast.LENGTH_SHORT).show();
        DownloadedDbHelper db = new DownloadedDbHelper(getActivity());
        OfflinePage entry = new OfflinePage();
        entry.setTitle(fname);
        entry.setLink("data:image");
        entry.setMode(String.valueOf(time_now));
        entry.setLocation("image");
        // The date field gets the bitmap's in-memory size, not the file size: 100 by 100 pixels in
        // ARGB_8888 is 40000 bytes.
        entry.setDate(String.valueOf(bitmap.getByteCount()));
        entry.setImage(Environment.DIRECTORY_DOWNLOADS);
        db.insert(entry);
        db.close();
    }

    /**
     * Loads the address TranslateUrlProvider builds from the language index and the current URL.
     */
    public void translatePage(int languageIndex) {

        TranslateUrlProvider provider = new TranslateUrlProvider();
        String newUrl = provider.buildTranslateUrl(languageIndex, webView.getUrl());
        webView.loadUrl(newUrl);

    }

    public void setHiddenIdText(int rowId) {
        hiddenIdText.setText(String.valueOf(rowId));
    }

    public byte[] getFaviconBytes() {
        return toPngBytesOrNull(webView.getFavicon());
    }

    /**
     * PNG at quality 100, like toPngBytesOrNull but without the null check.
     */
    private byte[] toPngBytesFull(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Sets a text zoom percent directly, unlike applyTextZoom, which reads it from the store.
     */
    public void setTextZoom(int zoom) {
        if (webView != null) {
            webView.getSettings().setTextZoom(zoom);
            webView.requestLayout();
        }
    }

    /**
     * Printing from a WebView needs Android 4.4 or later; on older versions nothing happens.
     */
    public void printCurrentPage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) printPage(webView, context);
    }

    /**
     * Hides clearHistoryButton, then shows the keyboard only if the view could take focus.
     */
    public void focusAndShowKeyboard(View v) {
        clearHistoryButton.setVisibility(View.GONE);
        try {
            if (v.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (NullPointerException n) {

        }

    }

    /**
     * Copies the page URL to the clipboard and confirms it in a toast.
     */
    public void copyCurrentUrl() {
        String url = webView.getUrl();
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copied", url);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, url + "  copied", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed desktop user agent string, set by applyUserAgent while DESKTOP_MODE is on.
     */
    public void applyDesktopUserAgent() {
        webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.185 Safari/537.36");
    }

    /**
     * Walks back in history, or with no history pauses the page and returns home the same way the
     * home button does.
     */
    public void goBackOrClose() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.onPause();
            ((MainActivity) context).showHomeHideTab();
            ((MainActivity) context).hideTabsLayout();
            ((MainActivity) context).resetNativeAd();
            ((MainActivity) context).updateTabCount();
            ((MainActivity) context).applyTheme();
        }
    }

    /**
     * Saves the page as a web archive in external Downloads, named from the title and a random
     * number such as "News17.mht", then records title, URL, favicon, path and MainActivity's
     * current date in the offline table.
     */
    public void saveOfflinePage() {
        String path = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOWNLOADS + "/"
                + buildTitleFileName() + ".mht";
        try {
            webView.saveWebArchive(path);
        } catch (Exception e) {
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        OfflineDbHelper db = new OfflineDbHelper(getActivity());
        db.insertOffline(new OfflineRecord(webView.getTitle(), webView.getUrl(), toPngBytesOrNull(webView.getFavicon()), path,
                ((MainActivity) Objects.requireNonNull(getContext())).getCurrentDate()));
        db.close();
        Toast.makeText(appContext, getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
    }

    /**
     * Colours bars, icons and text for theme_position 0 to 5; other values change nothing. It
     * touches views bound in onCreateView, so it can run only after that.
     */
    public void applyTheme() {
        int theme_position = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("theme_position", 0);
        switch (theme_position) {
            // Theme 0 pairs white icons with the incognito primary dark bars and black text in the
            // address fields.
            case 0: {
                int color = getResources().getColor(R.color.white);
                getResources().getColor(R.color.inco_primary);
                int barColor = getResources().getColor(R.color.inco_primary_dark);
                homeButton.setColorFilter(color);
                tabsButton.setColorFilter(color);
                menuButton.setColorFilter(color);
                nextArrow.setColorFilter(color);
                backArrow.setColorFilter(color);
                cardFrame.setBackgroundColor(barColor);
                normalAppBar.setBackgroundColor(barColor);
                normalBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt));
                tabCountText.setTextColor(color);
                titleText.setTextColor(getResources().getColor(R.color.black));
                enterUrlAppBar.setBackgroundColor(barColor);
                goCancelText.setTextColor(color);
                urlInput.setTextColor(getResources().getColor(R.color.black));
                urlInput.setHintTextColor(getResources().getColor(R.color.grey_for_inco_icon));
                enterUrlBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt));
                adContainer.setBackgroundColor(getResources().getColor(R.color.black));
                downArrowButton.setColorFilter(color);
                suggestionList.setBackgroundColor(color);
                micButton.setColorFilter(getResources().getColor(R.color.th0_icon_color));
                reloadButton.setColorFilter(getResources().getColor(R.color.th0_icon_color));
                clearHistoryButton.setBackgroundColor(getResources().getColor(R.color.th0_xcolor));
                break;
            }
            case 1: {
                int color = getResources().getColor(R.color.white);
                int listColor = getResources().getColor(R.color.th1_color);
                int barColor = getResources().getColor(R.color.th1_xcolor);
                homeButton.setColorFilter(color);
                tabsButton.setColorFilter(color);
                menuButton.setColorFilter(color);
                nextArrow.setColorFilter(color);
                backArrow.setColorFilter(color);
                cardFrame.setBackgroundColor(barColor);
                normalAppBar.setBackgroundColor(barColor);
                normalBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th1));
                tabCountText.setTextColor(color);
                titleText.setTextColor(color);
                enterUrlAppBar.setBackgroundColor(barColor);
                goCancelText.setTextColor(color);
                urlInput.setTextColor(color);
                urlInput.setHintTextColor(getResources().getColor(R.color.grey_for_inco_icon));
                enterUrlBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th1));
                adContainer.setBackgroundColor(getResources().getColor(R.color.dark_yellow));
                downArrowButton.setColorFilter(color);
                suggestionList.setBackgroundColor(listColor);
                micButton.setColorFilter(color);
                reloadButton.setColorFilter(color);
                cardFrame.setBackgroundColor(barColor);
                clearHistoryButton.setBackgroundColor(getResources().getColor(R.color.inco));
                break;
            }
            case 2: {
                int color = getResources().getColor(R.color.white);
                int listColor = getResources().getColor(R.color.th2_color);
                int barColor = getResources().getColor(R.color.th2_xcolor);
                homeButton.setColorFilter(color);
                tabsButton.setColorFilter(color);
                menuButton.setColorFilter(color);
                nextArrow.setColorFilter(color);
                backArrow.setColorFilter(color);
                cardFrame.setBackgroundColor(barColor);
                normalAppBar.setBackgroundColor(barColor);
                normalBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th2));
                tabCountText.setTextColor(color);
                titleText.setTextColor(color);
                enterUrlAppBar.setBackgroundColor(barColor);
                goCancelText.setTextColor(color);
                urlInput.setTextColor(color);
                urlInput.setHintTextColor(getResources().getColor(R.color.grey_for_inco_icon));
                enterUrlBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th2));
                adContainer.setBackgroundColor(getResources().getColor(R.color.dark_yellow));
                downArrowButton.setColorFilter(color);
                suggestionList.setBackgroundColor(listColor);
                micButton.setColorFilter(color);
                reloadButton.setColorFilter(color);
                clearHistoryButton.setBackgroundColor(getResources().getColor(R.color.inco));
                break;
            }
            case 3: {
                int color = getResources().getColor(R.color.white);
                int listColor = getResources().getColor(R.color.th3_color);
                int barColor = getResources().getColor(R.color.th3_xcolor);
                homeButton.setColorFilter(color);
                tabsButton.setColorFilter(color);
                menuButton.setColorFilter(color);
                nextArrow.setColorFilter(color);
                backArrow.setColorFilter(color);
                cardFrame.setBackgroundColor(barColor);
                normalAppBar.setBackgroundColor(barColor);
                normalBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th3));
                tabCountText.setTextColor(color);
                titleText.setTextColor(color);
                enterUrlAppBar.setBackgroundColor(barColor);
                goCancelText.setTextColor(color);
                urlInput.setTextColor(color);
                urlInput.setHintTextColor(getResources().getColor(R.color.grey_for_inco_icon));
                enterUrlBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th3));
                adContainer.setBackgroundColor(getResources().getColor(R.color.dark_yellow));
                downArrowButton.setColorFilter(color);
                suggestionList.setBackgroundColor(listColor);
                micButton.setColorFilter(color);
                reloadButton.setColorFilter(color);
                clearHistoryButton.setBackgroundColor(getResources().getColor(R.color.inco));
                break;
            }
            case 4: {
                int color = getResources().getColor(R.color.white);
                int listColor = getResources().getColor(R.color.th4_color);
                int barColor = getResources().getColor(R.color.th4_xcolor);
                homeButton.setColorFilter(color);
                tabsButton.setColorFilter(color);
                menuButton.setColorFilter(color);
                nextArrow.setColorFilter(color);
                backArrow.setColorFilter(color);
                cardFrame.setBackgroundColor(barColor);
                normalAppBar.setBackgroundColor(barColor);
                normalBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th4));
                tabCountText.setTextColor(color);
                titleText.setTextColor(color);
                enterUrlAppBar.setBackgroundColor(barColor);
                goCancelText.setTextColor(color);
                urlInput.setTextColor(color);
                urlInput.setHintTextColor(getResources().getColor(R.color.grey_for_inco_icon));
                enterUrlBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th4));
                adContainer.setBackgroundColor(getResources().getColor(R.color.dark_yellow));
                downArrowButton.setColorFilter(color);
                suggestionList.setBackgroundColor(listColor);
                micButton.setColorFilter(color);
                reloadButton.setColorFilter(color);
                clearHistoryButton.setBackgroundColor(getResources().getColor(R.color.inco));
                break;
            }
            case 5: {
                // Theme 5 uses black icons and text on its bars, where themes 1 to 4 use white.
                int color = getResources().getColor(R.color.black);
                int listColor = getResources().getColor(R.color.th5_color);
                int barColor = getResources().getColor(R.color.th5_xcolor);
                homeButton.setColorFilter(color);
                tabsButton.setColorFilter(color);
                menuButton.setColorFilter(color);
                nextArrow.setColorFilter(color);
                backArrow.setColorFilter(color);
                cardFrame.setBackgroundColor(barColor);
                normalAppBar.setBackgroundColor(barColor);
                normalBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th5));
                tabCountText.setTextColor(color);
                titleText.setTextColor(color);
                enterUrlAppBar.setBackgroundColor(barColor);
                goCancelText.setTextColor(color);
                urlInput.setTextColor(color);
                urlInput.setHintTextColor(getResources().getColor(R.color.grey_for_inco_icon));
                enterUrlBar.setBackground(getResources().getDrawable(R.drawable.background_edittxt_th5));
                adContainer.setBackgroundColor(getResources().getColor(R.color.dark_yellow));
                downArrowButton.setColorFilter(color);
                suggestionList.setBackgroundColor(listColor);
                micButton.setColorFilter(color);
                reloadButton.setColorFilter(color);
                clearHistoryButton.setBackgroundColor(getResources().getColor(R.color.inco));
                break;
            }
        }
    }

    /**
     * Shares the URL as text, with the title as subject, through the system chooser.
     */
    public void sharePage() {
        String title = webView.getTitle();
        String url = webView.getUrl();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * The page download listener. The download panel's buttons get it as their holder and reach
     * this fragment through fragment.
     */
    abstract class BrowserMenuHolder implements DownloadListener {
        final IncognitoFragment fragment = IncognitoFragment.this;
    }

    /**
     * Called with the text to load when a suggestion is tapped.
     */
    public interface SuggestionClickListener {
        void onSuggestionClick(String input);
    }

    /**
     * Suggestion list for the URL screen. It edits the list it was given rather than a copy, and
     * as an inner class it also recolours the fragment's enterUrlLayout on each bind.
     */
    public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {
        private SuggestionClickListener listener;
        private List<ThumbnailEntry> items;
        private Context adapterContext;

        public SuggestionAdapter(List<ThumbnailEntry> items, Context adapterContext) {
            new IncognitoFragment();
            this.items = items;
            this.adapterContext = adapterContext;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies source.get(position) into the same position, so source must hold at least
         * position + 1 items.
         */
        public void insertItem(int position, List<ThumbnailEntry> source) {
            items.add(position, source.get(position));
            notifyItemInserted(position);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The divider shows above every row but the first.
            if (position != 0) {
                holder.borderLayout.setVisibility(View.VISIBLE);
            } else {
                holder.borderLayout.setVisibility(View.GONE);
            }
            holder.titleView.setText(items.get(position).getTitle());
            holder.linkView.setText(items.get(position).getUrl());
            String title = items.get(position).getTitle();
            String link = items.get(position).getUrl();
            byte[] image = items.get(position).getImage();
            // Rows with no link show their stored image, or a search icon when there is none; rows
            // with a link show the history icon.
            if (link == null) {
                if (image != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    holder.iconView.setImageBitmap(bitmap);
                } else {
                    holder.iconView.setImageDrawable(adapterContext.getResources().getDrawable(R.drawable.ic_search_black_36dp));
                }
            } else {
                holder.iconView.setImageDrawable(adapterContext.getResources().getDrawable(R.drawable.ic_history));
            }
            // A tap passes the link, or the title when there is no link, to the listener set by
            // setItemClickListener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (link == null) {
                        listener.onSuggestionClick(title);
                    } else {
                        listener.onSuggestionClick(link);
                    }
                }
            });
            // Colours follow theme_position; theme 0 leaves icons untinted, and an unknown theme
            // keeps whatever colours the recycled row had.
            int theme_position = adapterContext.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("theme_position", 0);
            switch (theme_position) {
                case 0: {
                    int color = getResources().getColor(R.color.black);
                    int background = getResources().getColor(R.color.white);
                    holder.iconView.clearColorFilter();
                    holder.linkView.setTextColor(color);
                    holder.titleView.setTextColor(color);
                    holder.borderLayout.setBackgroundColor(color);
                    enterUrlLayout.setBackgroundColor(background);
                    break;
                }
                case 1: {
                    int color = getResources().getColor(R.color.white);
                    int background = getResources().getColor(R.color.th1_color);
                    holder.iconView.clearColorFilter();
                    holder.iconView.setColorFilter(color);
                    holder.linkView.setTextColor(color);
                    holder.titleView.setTextColor(color);
                    holder.borderLayout.setBackgroundColor(color);
                    enterUrlLayout.setBackgroundColor(background);
                    break;
                }
                case 2: {
                    int color = getResources().getColor(R.color.white);
                    int background = getResources().getColor(R.color.th2_color);
                    holder.iconView.clearColorFilter();
                    holder.iconView.setColorFilter(color);
                    holder.linkView.setTextColor(color);
                    holder.titleView.setTextColor(color);
                    holder.borderLayout.setBackgroundColor(color);
                    enterUrlLayout.setBackgroundColor(background);
                    break;
                }
                case 3: {
                    int color = getResources().getColor(R.color.white);
                    int background = getResources().getColor(R.color.th3_color);
                    holder.iconView.clearColorFilter();
                    holder.iconView.setColorFilter(color);
                    holder.linkView.setTextColor(color);
                    holder.titleView.setTextColor(color);
                    holder.borderLayout.setBackgroundColor(color);
                    enterUrlLayout.setBackgroundColor(background);
                    break;
                }
                case 4: {
                    int color = getResources().getColor(R.color.white);
                    int background = getResources().getColor(R.color.th4_color);
                    holder.iconView.clearColorFilter();
                    holder.iconView.setColorFilter(color);
                    holder.linkView.setTextColor(color);
                    holder.titleView.setTextColor(color);
                    holder.borderLayout.setBackgroundColor(color);
                    enterUrlLayout.setBackgroundColor(background);
                    break;
                }
                case 5: {
                    int color = getResources().getColor(R.color.black);
                    int background = getResources().getColor(R.color.th5_color);
                    holder.iconView.clearColorFilter();
                    holder.iconView.setColorFilter(color);
                    holder.linkView.setTextColor(color);
                    holder.titleView.setTextColor(color);
                    holder.borderLayout.setBackgroundColor(color);
                    enterUrlLayout.setBackgroundColor(background);
                    break;
                }
            }
        }

        public void setItemClickListener(SuggestionClickListener listener) {
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            View view = LayoutInflater.from(group.getContext()).inflate(R.layout.card_enter_url, group, false);
            return new ViewHolder(view);
        }

        /**
         * Removes from the front once per item, then sends one range notification for all of them.
         */
        public void clearItems() {
            int size = items.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    items.remove(0);
                }
                notifyItemRangeRemoved(0, size);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconView;
            private TextView linkView;
            private TextView titleView;
            private RelativeLayout borderLayout;

            /**
             * Binds the row views from the card_enter_url layout.
             */
            public ViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.card_enter_img);
                linkView = view.findViewById(R.id.link_cv_enter_url);
                titleView = view.findViewById(R.id.title_cv_enter_url);
                ConstraintLayout cardLayout = view.findViewById(R.id.cv_enterurl);
                ConstraintLayout cardRelLayout = view.findViewById(R.id.cv_rel_enterurl);
                borderLayout = view.findViewById(R.id.rel_boarder_cardEnterURL);
            }
        }
    }
}
