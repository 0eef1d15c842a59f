/*
 * Robolectric tests that drive the browser's download paths end to end: page downloads from a
 * tab's download listener, image downloads from the long-press menu, videos found while a page
 * loads its resources, playlists joined by ChunkedDownloadService, and the two downloads screens.
 * An HttpServer started before each test serves whatever byte arrays a test puts in files, so the
 * app's probes and fetches go over real HTTP. Tests seed the downloading and downloaded databases
 * and the shadow DownloadManager directly, then read the results back through the same helpers,
 * shadow toasts, started intents and laid-out RecyclerView rows. The main looper only moves when a
 * test idles or advances it, so every check on posted work or a timed poll comes after such a
 * step.
 */
package fast.vappsstudio.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.VideoDownloaders.ChunkedDownloadService;
import fast.vappsstudio.browser.VideoDownloaders.FoundVideosList;
import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.database.DownloadedDbHelper;
import fast.vappsstudio.browser.database.DownloadingDbHelper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Downloads and found videos, through the tabs' own listeners and the downloads screens. Files are
 * served from a local server; the public Downloads folder lies in the external storage directory.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Bound to a fresh port in serve and stopped in stop, so each test gets its own server.
     */
    private HttpServer server;
    /**
     * Bodies keyed by request path without the query string; a path with no entry gets a 404.
     * Tests fill this before the app fetches, and the server's handler reads it.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private String base;

    /**
     * The order matters: storage is redirected and the FileProvider cache emptied before the
     * activity or any FileProvider call reads them.
     */
    @Before
    public void serve() throws Exception {
        // As on a device, the public Downloads folder lies in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider keeps the roots it read in a static cache, which would hold the last test's folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it before get(null) can read
        // it.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the default queue
        // length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" answers every path, whatever the method.
        server.createContext("/", ex -> {
            // getPath drops the query, so "/stream/videoplayback?id=7" and "?id=8" get the same
            // body.
            byte[] body = files.get(ex.getRequestURI().getPath());
            String path = ex.getRequestURI().getPath();
            // The type comes from the path alone: ".m3u8" gets the playlist type, a path
            // containing "video" or ending ".mp4" gets video/mp4, and anything else gets the pdf
            // type with a parameter. So "/stream/videoplayback" is seen as video,
            // "/media/clip.mp4.html" is not, and "/get" yields a ".pdf" name. The header is added
            // even for a 404.
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : path.contains("video") || path.endsWith(".mp4") ? "video/mp4" : "application/pdf; qs=0.5");
            if (body == null) {
                // Length -1 sends the status with no body.
                ex.sendResponseHeaders(404, -1);
            } else if (ex.getRequestMethod().equals("HEAD")) {
                // A HEAD reply has no body, so the size travels only in this header; this is where
                // a size probe learns the length.
                ex.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
                // -1 keeps the HEAD reply bodiless while the header above still reports the size.
                ex.sendResponseHeaders(200, -1);
            } else {
                // A GET sends the full body with a fixed length, then the stream is closed by
                // try-with-resources.
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange ends the reply, including the 404 and HEAD cases that wrote no
            // body.
            ex.close();
        });
        server.start();
        // Read after start so the port is the one the system actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
        new File(Environment.DIRECTORY_DOWNLOADS).delete();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so work that
     * background threads post back gets to run. The condition is checked before the first sleep,
     * so an already true condition returns at once; past the deadline the assertion fails with
     * "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Permission is granted before the activity is built so its checks see it from creation;
     * start(false) leaves it denied so the app has to ask. setup() runs the activity up to resumed
     * and visible, and the idle then runs what it posted.
     */
    private static MainActivity start(boolean storage) {
        if (storage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        T last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) last = (T) f;
        }
        return last;
    }

    /**
     * Opens a fresh helper on each call and closes it after reading. Tests take the size before an
     * action and read the new row at that index, so they rely on a new row coming last.
     */
    private static List<OfflinePageSummary> downloading() {
        DownloadingDbHelper db = new DownloadingDbHelper(RuntimeEnvironment.getApplication());
        List<OfflinePageSummary> rows = db.getAll();
        db.close();
        return rows;
    }

    /**
     * The shadow keeps each enqueued request by id; after the app removes a download, this returns
     * null, which the cancel checks rely on.
     */
    private static DownloadManager.Request request(long id) {
        Context ctx = RuntimeEnvironment.getApplication();
        return shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    /** The prompt of one tab: web view, prompt, name, size, Download, Cancel, cross. */
    private void pageDownload(View root, int[] ids, String name) throws Exception {
        // ids holds, in order: web view, prompt, file name, file size, Download, Cancel and the
        // close cross.
        WebView webView = root.findViewById(ids[0]);
        View prompt = root.findViewById(ids[1]);
        String url = base + "/files/" + name;
        // The body is in place before the listener fires, so anything the app fetches for this
        // address is served.
        files.put("/files/" + name, new byte[]{1, 2, 3});
        // 2,621,440 bytes shows as "2.62 MB": the size is divided by 1,000,000, not 1,048,576, and
        // kept to two decimals.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", "", "", 2_621_440);
        // The prompt shows only after work that returns to the main thread, so the test has to
        // wait for it.
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        assertEquals(name, ((TextView) root.findViewById(ids[2])).getText().toString());
        assertEquals("2.62 MB", ((TextView) root.findViewById(ids[3])).getText().toString());
        root.findViewById(ids[4]).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
        // downloading() is called twice, once for the size and once for the rows; the newest row
        // is last. A row keeps the file name in date and the DownloadManager id, as text, in link.
        OfflinePageSummary row = downloading().get(downloading().size() - 1);
        assertEquals(name, row.getDate());
        DownloadManager.Request request = request(Long.parseLong(row.getLink()));
        assertEquals(url, shadowOf(request).getUri().toString());
        // The destination sits in the public Download folder under the prompted name.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + name));
        // Both Cancel and the cross must close a fresh prompt; each pass fires the listener again
        // with a length of 10.
        for (int close : new int[]{ids[5], ids[6]}) {
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", "", "", 10);
            waitFor(() -> prompt.getVisibility() == View.VISIBLE);
            // The first download is queued under the name, so this one gets another.
            assertTrue(((TextView) root.findViewById(ids[2])).getText().toString().matches(name.replace(".", "-\\d+\\.")));
            // The pattern turns "report.pdf" into report-\d+\.pdf, so a name such as
            // "report-1.pdf" passes. Closing must queue nothing, which the row count of 2 at the
            // end of the test confirms.
            root.findViewById(close).performClick();
            assertEquals(View.GONE, prompt.getVisibility());
        }
    }

    @Test
    public void pageDownloadInNormalAndIncognitoTabs() throws Exception {
        // The same helper runs once per tab kind with its own ids; only the row count at the end
        // ties the two together.
        MainActivity activity = start(true);
        pageDownload(tab(activity, BrowserFragment.class).getView(), new int[]{R.id.myWebView_frag1,
                R.id.con_download_wv, R.id.c_d_txt_filename, R.id.c_d_txt_filsize, R.id.con_ask_down_download,
                R.id.c_d_cancel_download, R.id.c_d_img_close}, "report.pdf");
        // The idle lets the new incognito tab's fragment create its view before tab() looks it up.
        activity.openInIncognitoTab(base + "/page.html", false);
        ShadowLooper.idleMainLooper();
        pageDownload(tab(activity, IncognitoFragment.class).getView(), new int[]{R.id.myWebView_frag1_inco,
                R.id.con_download_wv_inco, R.id.c_d_txt_filename_inco, R.id.c_d_txt_filsize_inco,
                R.id.con_ask_down_download_inco, R.id.c_d_cancel_download_inco, R.id.c_d_img_close_inco}, "notes.txt");
        // One row per tab: the closed prompts queued nothing.
        assertEquals(2, downloading().size());
    }

    /**
     * A data: image address; the image tests use it to take the path that saves inline data
     * without DownloadManager.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /**
     * Same pattern as downloading(): a fresh helper on each call, with new rows read at the size
     * taken before.
     */
    private static List<OfflinePage> downloaded() {
        DownloadedDbHelper db = new DownloadedDbHelper(RuntimeEnvironment.getApplication());
        List<OfflinePage> rows = db.getAll();
        db.close();
        return rows;
    }

    /** Long-press on an image and its "Download image" item. */
    private static void downloadImage(MainActivity activity, WebView webView, String url) {
        // The shadow's hit-test result is what the tab's context-menu code reads, so it decides
        // which menu gets built and which address it uses.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        // ContextMenuBuilder lets the test build the web view's real context menu and fire an item
        // without a long-press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        webView.createContextMenu(menu);
        // Item id 1 must be "Download image" before it is triggered.
        assertEquals("Download image", menu.findItem(1).getTitle().toString());
        // Callers read the databases right after this returns, without idling the looper.
        menu.performIdentifierAction(1, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageDownloadFromLongPress() throws Exception {
        MainActivity activity = start(true);
        WebView normal = tab(activity, BrowserFragment.class).getView().findViewById(R.id.myWebView_frag1);
        activity.openInIncognitoTab(base + "/page.html", false);
        WebView incognito = tab(activity, IncognitoFragment.class).getView().findViewById(R.id.myWebView_frag1_inco);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Each pass counts rows before its own action, so both tabs are checked the same way
        // within one activity.
        for (WebView webView : new WebView[]{normal, incognito}) {
            int before = downloading().size();
            downloadImage(activity, webView, base + "/img/cat.jpg");
            OfflinePageSummary row = downloading().get(before);
            // A remote image is queued under a numeric name with ".png", and the toast repeats
            // that name.
            assertTrue(row.getDate().matches("\\d+\\.png"));
            DownloadManager.Request request = request(Long.parseLong(row.getLink()));
            assertEquals(base + "/img/cat.jpg", shadowOf(request).getUri().toString());
            // The destination is exactly the Downloads folder joined with the queued name.
            assertEquals(new File(downloads, row.getDate()).getPath(), shadowOf(request).getDestination().getPath());
            assertEquals("Download started. " + row.getDate(), ShadowToast.getTextOfLatestToast());

            before = downloaded().size();
            // The data image goes to the downloaded list at once: its title is
            // "Image-<digits>.jpg", its link is the fixed "data:image", and the file is non-empty.
            // Note the two spaces before "saved" in the toast.
            downloadImage(activity, webView, PNG);
            OfflinePage saved = downloaded().get(before);
            assertTrue(saved.getTitle().matches("Image-\\d+\\.jpg"));
            assertEquals("data:image", saved.getLink());
            assertTrue(new File(downloads, saved.getTitle()).length() > 0);
            assertEquals(saved.getTitle() + "  saved to Downloads", ShadowToast.getTextOfLatestToast());
        }
        // Downloads is a file, so the image cannot be written: no record, and the failure shows.
        for (File f : downloads.listFiles()) f.delete();
        assertTrue(downloads.delete() && downloads.createNewFile());
        // With Downloads a plain file, both tabs must fail the same way and leave the row count
        // unchanged.
        for (WebView webView : new WebView[]{normal, incognito}) {
            int before = downloaded().size();
            downloadImage(activity, webView, PNG);
            assertEquals(before, downloaded().size());
            assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        }
        // Removes the plain file that stood in for the folder.
        downloads.delete();
    }

    /** Two resources queued on the tab's paused video thread are each checked and listed. */
    private void bothQueuedAreFound(Looper worker, WebView webView, RecyclerView list) throws Exception {
        // Pausing the worker's looper holds both posted checks back, so they are queued together
        // and then run one after another when it is unpaused. Both addresses share one served
        // body, since the query is dropped, yet each must add a row: the list grows by exactly 2.
        int before = list.getAdapter().getItemCount();
        shadowOf(worker).pause();
        for (String id : new String[]{"8", "9"}) {
            shadowOf(webView).getWebViewClient().onLoadResource(webView, base + "/stream/videoplayback?id=" + id);
        }
        shadowOf(worker).unPause();
        waitFor(() -> list.getAdapter().getItemCount() == before + 2);
    }

    /** Row i of a list, laid out. */
    private static View row(RecyclerView list, int i) {
        // A RecyclerView makes no view holders until it is measured and laid out; 1080 by 1920
        // exactly fits the few rows used here. findViewHolderForAdapterPosition returns null for a
        // row that is not laid out, which would fail here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View root, int id) {
        // Text of the view with that id under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void foundVideosAreListedAndDownloaded() throws Exception {
        // clip.mp4 is 5000 bytes. The playlist names seg1.ts relative to its own folder and
        // seg2.ts by absolute path, so both resolve to served files, and the joined file is "AAA"
        // plus "BBB", 6 bytes.
        files.put("/media/clip.mp4", new byte[5000]);
        files.put("/stream/videoplayback", new byte[7]);
        files.put("/media/live.m3u8", "#EXTM3U\n#EXTINF:1,\nseg1.ts\n#EXTINF:1,\n/media/seg2.ts\n#EXT-X-ENDLIST\n".getBytes());
        files.put("/media/seg1.ts", "AAA".getBytes());
        files.put("/media/seg2.ts", "BBB".getBytes());
        MainActivity activity = start(true);
        View root = tab(activity, BrowserFragment.class).getView();
        WebView webView = root.findViewById(R.id.myWebView_frag1);
        webView.loadUrl(base + "/page.html");
        // The test calls the client's onLoadResource itself, as the web view would for each
        // resource the page loads.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        RecyclerView list = root.findViewById(R.id.rv_show_downloadables);

        client.onLoadResource(webView, base + "/media/clip.mp4");
        // Checking a resource finishes off the main thread, so the row appears only after waiting.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, root.findViewById(R.id.con_download_File).getVisibility());
        // The download button appears once something is found; tapping it opens the found-videos
        // window.
        root.findViewById(R.id.con_download_File).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.foundVideosWindow).getVisibility());
        assertEquals("clip.mp4", text(row(list, 0), R.id.videoFoundName));
        // A tap on a found video queues it with DownloadManager under the name shown and removes
        // it from the list.
        row(list, 0).performClick();
        OfflinePageSummary queued = downloading().get(0);
        assertEquals("clip.mp4", queued.getDate());
        DownloadManager.Request request = request(Long.parseLong(queued.getLink()));
        assertEquals(base + "/media/clip.mp4", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/clip.mp4"));
        assertEquals(0, list.getAdapter().getItemCount());

        // Not a video by its name: the filters match it and the probe finds a video type.
        client.onLoadResource(webView, base + "/stream/videoplayback?id=7");
        // The name is built from the path and query with their separators removed, plus ".mp4":
        // "/stream/videoplayback?id=7" ends "streamvideoplaybackid7.mp4". endsWith is used because
        // more may come before it.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(text(row(list, 0), R.id.videoFoundName).endsWith("streamvideoplaybackid7.mp4"));

        client.onLoadResource(webView, base + "/media/live.m3u8");
        // The wait needs both a single row and that row's name to be the playlist's, not only the
        // count.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && text(row(list, 0), R.id.videoFoundName).equals("live.m3u8"));
        // A playlist is not given to DownloadManager: the tap starts ChunkedDownloadService with a
        // ".ts" name built from "live.m3u8".
        row(list, 0).performClick();
        assertEquals("Download started. See the notification for progress.", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChunkedDownloadService.class.getName(), intent.getComponent().getClassName());
        assertEquals("live.ts", intent.getStringExtra("name"));
        // Robolectric records a started service without running it, so the test builds it from the
        // captured intent and starts it with id 1.
        Robolectric.buildService(ChunkedDownloadService.class, intent).create().startCommand(0, 1);
        // The segments are fetched and joined in the background; the downloaded row appears when
        // the join ends.
        waitFor(() -> !downloaded().isEmpty());
        File joined = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "live.ts");
        // The segments are joined in playlist order.
        assertEquals("AAABBB", new String(Files.readAllBytes(joined.toPath())));
        assertEquals("live.ts", downloaded().get(0).getTitle());
        // The row's date holds the byte count: 3 + 3 = 6.
        assertEquals("6", downloaded().get(0).getDate());
        // Its source is the host, as for page downloads.
        assertEquals(base.substring("http://".length()), downloaded().get(0).getLink().split("/")[0]);
        // The same paused-thread check, on the handler the normal tab uses for video checks.
        bothQueuedAreFound(tab(activity, BrowserFragment.class).videoHandler.getLooper(), webView, list);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void foundVideosAddedOffTheMainThreadAndRowsReused() throws Exception {
        MainActivity activity = start(true);
        BrowserFragment tab = tab(activity, BrowserFragment.class);
        // The list is a private field, so reflection opens it.
        Field field = BrowserFragment.class.getDeclaredField("videoDownloadList");
        field.setAccessible(true);
        FoundVideosList found = (FoundVideosList) field.get(tab);
        RecyclerView list = tab.getView().findViewById(R.id.rv_show_downloadables);
        // As the page probes do, from a background thread: the list waits for the main thread.
        Thread probe = new Thread(() -> found.addVideo(null, "", base + "/a.mp4", "", "vimeo.com", false, base, ""));
        // join ensures addVideo has returned before the count is read.
        probe.start();
        probe.join();
        // Still 0: the add was posted to the main thread, not applied on the calling thread.
        assertEquals(0, list.getAdapter().getItemCount());
        // Running the posted add makes the first video row 0.
        ShadowLooper.idleMainLooper();
        // On the main thread; this video has a size, a name and a quality.
        found.addVideo("5000", "", base + "/b.mp4", "b.mp4", "vimeo.com", false, base, "720p");
        // Row 0 is the first video, whose size was null, so its size view is hidden.
        View item = row(list, 0);
        assertEquals(View.GONE, item.findViewById(R.id.videoFoundSize).getVisibility());
        // Row 0's view is bound again for a video that has a size, name and quality.
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(list.getChildViewHolder(item), 1);
        for (int id : new int[]{R.id.videoFoundSize, R.id.videoFoundName, R.id.videoFoundQuality}) {
            assertEquals(View.VISIBLE, item.findViewById(id).getVisibility());
        }
        assertEquals("720p", text(item, R.id.videoFoundQuality));
    }

    /**
     * Puts a running download in both places the screens read: the shadow DownloadManager with a
     * total of 1000 bytes, and a downloading row. Progress is done/1000, so 250 shows 25 and 500
     * shows 50. The row keeps the name in date and location, host/name in title, the id in link,
     * the start time in ms in mode and the folder in image.
     */
    private static long enqueue(String name, long done, long time) {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/" + name))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name));
        // request(id) returns the shadow's stored request, so each setter changes what the app
        // will query.
        shadowOf(request(id)).setTotalSize(1000);
        shadowOf(request(id)).setBytesSoFar(done);
        shadowOf(request(id)).setStatus(DownloadManager.STATUS_RUNNING);
        OfflinePageSummary row = new OfflinePageSummary();
        row.setDate(name);
        row.setTitle("127.0.0.1/" + name);
        row.setLocation(name);
        row.setLink(String.valueOf(id));
        // The start time decides the date label the screen shows, such as "Yesterday - ".
        row.setMode(String.valueOf(time));
        row.setImage(Environment.DIRECTORY_DOWNLOADS);
        DownloadingDbHelper db = new DownloadingDbHelper(RuntimeEnvironment.getApplication());
        db.insert(row);
        db.close();
        return id;
    }

    /**
     * Adds a finished download: writes the file unless content is null, and writes a downloaded
     * row whose date is the size in bytes, so "22" shows "2 B". With null, no file exists and the
     * date is "0", which stands for a row whose file is gone.
     */
    private static void finished(String name, String content, long time) throws Exception {
        if (content != null) {
            Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).toPath(), content.getBytes());
        }
        OfflinePage row = new OfflinePage();
        row.setTitle(name);
        row.setLink("127.0.0.1/" + name);
        row.setLocation("text/plain");
        row.setDate(content == null ? "0" : String.valueOf(content.length()));
        row.setImage(Environment.DIRECTORY_DOWNLOADS);
        row.setMode(String.valueOf(time));
        DownloadedDbHelper db = new DownloadedDbHelper(RuntimeEnvironment.getApplication());
        db.insert(row);
        db.close();
    }

    private static void later(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due; later(2100)
        // moves past one of the screens' two-second polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Two running downloads (a.zip at 25%, b.zip at 50%) and three finished ones: one.txt three
     * days old, gone.txt with no file, two.txt new.
     */
    private static void seedDownloads() throws Exception {
        enqueue("a.zip", 250, System.currentTimeMillis());
        enqueue("b.zip", 500, System.currentTimeMillis());
        finished("one.txt", "1", System.currentTimeMillis() - 3 * 86400000L);
        finished("gone.txt", null, System.currentTimeMillis());
        finished("two.txt", "22", System.currentTimeMillis());
    }

    /** The screen in root (ids with the given suffix), started activities on host. */
    private static void downloadsScreen(Activity host, View root, String suffix) throws Exception {
        // Looks ids up by name plus suffix, so the same checks run on the fragment ("_frag") and
        // on the activity (""); row ids are shared and need no suffix.
        Function<String, View> v = name -> root.findViewById(root.getResources().getIdentifier(name + suffix, "id", host.getPackageName()));
        RecyclerView inProgress = (RecyclerView) v.apply("rv_downloading");
        RecyclerView done = (RecyclerView) v.apply("rv_downloaded");
        // Lets the screen's first load run before anything is read.
        later(100);
        // Two rounds with a poll between them: the lists must stay the same across a poll.
        for (int poll = 0; poll < 2; poll++) {
            assertEquals(" (2)", ((TextView) v.apply("tv_count_downloading_actvity")).getText().toString());
            // b.zip, queued second, is row 0: the newest download comes first.
            assertEquals("b.zip", text(row(inProgress, 0), R.id.cv_donwloading_title));
            // 500 of 1000 bytes gives 50.
            assertEquals(50, ((ProgressBar) row(inProgress, 0).findViewById(R.id.cv_donwloading_pb)).getProgress());
            assertEquals("a.zip", text(row(inProgress, 1), R.id.cv_donwloading_title));
            assertEquals(25, ((ProgressBar) row(inProgress, 1).findViewById(R.id.cv_donwloading_pb)).getProgress());
            assertEquals(" (2)", ((TextView) v.apply("tv_count_downloaded_actvity")).getText().toString());
            assertEquals("two.txt", text(row(done, 0), R.id.cv_downloaded_filename));
            assertTrue(text(row(done, 0), R.id.cv_downloaded_tv_time).startsWith("Today - "));
            assertEquals("2 B", text(row(done, 0), R.id.cv_downloaded_tv_filesize));
            assertEquals("one.txt", text(row(done, 1), R.id.cv_downloaded_filename));
            // The three-day-old date must be shown from the row's time, not as a zero time.
            assertFalse(text(row(done, 1), R.id.cv_downloaded_tv_time).contains("1970"));
            later(2100);
        }
        // gone.txt had no file, so by now its row has left the database.
        assertEquals(2, downloaded().size());

        // The database keeps b.zip second while the screen shows it first.
        long b = Long.parseLong(downloading().get(1).getLink());
        // relativeLayout5 is a row's cancel control; it removes the download from DownloadManager
        // and from the database.
        row(inProgress, 0).findViewById(R.id.relativeLayout5).performClick();
        assertNull(request(b));
        assertEquals(1, downloading().size());
        assertEquals("a.zip", downloading().get(0).getDate());
        assertEquals(1, inProgress.getAdapter().getItemCount());

        v.apply("con_ser_download").performClick();
        EditText search = (EditText) v.apply("edittxt_down");
        // The polls so far left one search watcher.
        assertEquals(1, shadowOf(search).getWatchers().size());
        // "ONE" matches "one.txt" regardless of case.
        search.setText("ONE");
        assertEquals(1, done.getAdapter().getItemCount());
        assertEquals("one.txt", text(row(done, 0), R.id.cv_downloaded_filename));
        // Emptying the search puts back the full list, newest first.
        search.setText("");
        assertEquals(2, done.getAdapter().getItemCount());
        assertEquals("two.txt", text(row(done, 0), R.id.cv_downloaded_filename));

        // Opening a finished file starts ACTION_VIEW on a FileProvider address with the app's
        // authority.
        row(done, 0).findViewById(R.id.cons_downloaded_main).performClick();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(FileProvider.getUriForFile(host, "fast.download.privacy.internet.explorer.im.myfileprovider",
                new File(downloads, "two.txt")), view.getData());
        // First pass: ticked, so two.txt (row 0 of the full list) loses its row and its file.
        // Second pass: unticked, with the search on "ONE", so one.txt loses only its row and the
        // file stays.
        for (boolean tick : new boolean[]{true, false}) {
            if (!tick) {
                // The poll has dropped the deleted row from the list the emptied search put back.
                assertEquals(1, done.getAdapter().getItemCount());
                search.setText("ONE");
            }
            row(done, 0).findViewById(R.id.constraint_downloaded_more).performClick();
            // The row's more menu is a PopupWindow; its first list item opens the delete dialog.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView items = findList(popup.getContentView());
            items.performItemClick(null, 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((CheckBox) dialog.findViewById(R.id.checkBox_delet_down)).setChecked(tick);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            String name = tick ? "two.txt" : "one.txt";
            assertEquals(tick ? 1 : 0, downloaded().size());
            assertEquals(tick ? 1 : 0, done.getAdapter().getItemCount());
            // The file survives only when the box was not ticked.
            assertEquals(!tick, new File(downloads, name).exists());
            later(2100);
        }

        // After both deletions the list was empty; a new finished row must appear at the next
        // poll, making the list visible again.
        finished("three.txt", "333", System.currentTimeMillis());
        later(2100);
        assertEquals(View.VISIBLE, done.getVisibility());
        // The toolbar's delete-all asks first; confirming clears every finished row, and the poll
        // then hides the empty list.
        v.apply("con_delete_mydownloads_toolbar").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(2100);
        assertTrue(downloaded().isEmpty());
        assertEquals(View.GONE, done.getVisibility());
    }

    /** Once the screen is gone, a new finished file no longer reaches its list. */
    private static void pollStopped(View list) throws Exception {
        // The list was hidden by delete-all; had the poll kept running, this new row would have
        // shown it again.
        finished("late.txt", "4", System.currentTimeMillis());
        later(2100);
        assertEquals(View.GONE, list.getVisibility());
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void downloadsScreenFromMenu() throws Exception {
        // Rows are seeded before the activity starts, so the screen's first load already sees
        // them.
        seedDownloads();
        MainActivity activity = start(true);
        activity.findViewById(R.id.main_menu_frag1).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.con_downoads).performClick();
        ShadowLooper.idleMainLooper();
        // The downloads screen opens as a fragment in frame_screens.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.frame_screens);
        assertTrue(screen instanceof DownloadsFragment);
        View root = screen.getView();
        downloadsScreen(activity, root, "_frag");
        // Back removes the fragment; its old view is kept for the check that its poll has stopped.
        root.findViewById(R.id.con_back_myDownload_frag).performClick();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.frame_screens));
        pollStopped(root.findViewById(R.id.rv_downloaded_frag));
    }

    @Test
    public void downloadsActivity() throws Exception {
        seedDownloads();
        ActivityController<MyDownloads> screen = Robolectric.buildActivity(MyDownloads.class).setup();
        downloadsScreen(screen.get(), screen.get().getWindow().getDecorView(), "");
        // Destroying the activity must stop its poll; its view is still readable afterwards.
        screen.pause().stop().destroy();
        pollStopped(screen.get().findViewById(R.id.rv_downloaded));
    }

    private static void broadcast(String action, long id) {
        // The idle lets the receivers run before the caller checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void finishedDownloadsMoveToTheFinishedList() throws Exception {
        // Seeded before the activity starts; its request is later marked failed.
        long failed = enqueue("a.zip", 250, System.currentTimeMillis());
        MainActivity activity = start(true);
        View root = tab(activity, BrowserFragment.class).getView();
        files.put("/files/report.pdf", new byte[]{1, 2, 3});
        shadowOf((WebView) root.findViewById(R.id.myWebView_frag1)).getDownloadListener()
                .onDownloadStart(base + "/files/report.pdf", "UA", "", "", 3);
        waitFor(() -> root.findViewById(R.id.con_download_wv).getVisibility() == View.VISIBLE);
        root.findViewById(R.id.con_ask_down_download).performClick();
        // Row 0 is the seeded a.zip, so the page download is row 1.
        long id = Long.parseLong(downloading().get(1).getLink());
        activity.findViewById(R.id.main_menu_frag1).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.con_downoads).performClick();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.frame_screens).getView();
        later(100);

        // DownloadManager has written the file and reports each download's end.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Stands in for DownloadManager: the file is written and the request reports 3 bytes and
        // success.
        Files.write(new File(downloads, "report.pdf").toPath(), new byte[]{1, 2, 3});
        shadowOf(request(id)).setTotalSize(3);
        shadowOf(request(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(request(failed)).setStatus(DownloadManager.STATUS_FAILED);
        // One completion broadcast per download: the failed one must stay, the successful one must
        // move.
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, failed);
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, id);
        // The finished one leaves the downloading table during the broadcast, before any poll.
        assertEquals("a.zip", downloading().get(0).getDate());
        assertEquals(1, downloading().size());
        later(2100);
        // The failed one stays with its own progress; the other is finished.
        RecyclerView inProgress = screen.findViewById(R.id.rv_downloading_frag);
        assertEquals(1, inProgress.getAdapter().getItemCount());
        // The failed row keeps its last progress, 250/1000 = 25, and shows "Failed" as its status.
        assertEquals(25, ((ProgressBar) row(inProgress, 0).findViewById(R.id.cv_donwloading_pb)).getProgress());
        assertEquals("Failed", text(row(inProgress, 0), R.id.cv_down_downspeedviewer));
        View done = row(screen.findViewById(R.id.rv_downloaded_frag), 0);
        String host = base.substring("http://".length());
        assertEquals("report.pdf", text(done, R.id.cv_downloaded_filename));
        assertEquals("3 B", text(done, R.id.cv_downloaded_tv_filesize));
        // The source is host:port followed by two spaces.
        assertEquals(host + "  ", text(done, R.id.cv_downloaded_filesource));
        done.findViewById(R.id.cons_downloaded_main).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileProvider.getUriForFile(activity, "fast.download.privacy.internet.explorer.im.myfileprovider",
                new File(downloads, "report.pdf")), view.getData());

        // A tap on a running download's notification opens MyDownloads, which lists it too.
        broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED, failed);
        // Started from the application, not an activity, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyDownloads.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Builds the activity from the very intent the notification tap started.
        MyDownloads list = Robolectric.buildActivity(MyDownloads.class, open).setup().get();
        later(100);
        View shown = row(list.findViewById(R.id.rv_downloaded), 0);
        assertEquals("report.pdf", text(shown, R.id.cv_downloaded_filename));
        assertEquals(host + "  ", text(shown, R.id.cv_downloaded_filesource));
    }

    private static boolean asked(MainActivity activity, Runnable action) {
        // Each request is a new object, so a changed reference means the action asked again; true
        // only if that request includes WRITE_EXTERNAL_STORAGE.
        Object before = shadowOf(activity).getLastRequestedPermission();
        action.run();
        ShadowLooper.idleMainLooper();
        Object after = shadowOf(activity).getLastRequestedPermission();
        return after != before && List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void withoutStoragePermissionDownloadsAskAndQueueNothing() throws Exception {
        files.put("/media/clip.mp4", new byte[10]);
        MainActivity activity = start(false);
        View normal = tab(activity, BrowserFragment.class).getView();
        activity.openInIncognitoTab(base + "/page.html", false);
        ShadowLooper.idleMainLooper();
        View incognito = tab(activity, IncognitoFragment.class).getView();
        for (View root : new View[]{normal, incognito}) {
            // Both tabs run the same steps with their own ids.
            WebView webView = root == normal ? root.findViewById(R.id.myWebView_frag1) : root.findViewById(R.id.myWebView_frag1_inco);
            assertTrue(asked(activity, () -> shadowOf(webView).getDownloadListener()
                    .onDownloadStart(base + "/files/a.pdf", "UA", "", "", 10)));
            assertTrue(asked(activity, () -> downloadImage(activity, webView, base + "/img/cat.jpg")));
            // The wait and idle give any background work time to show a prompt, so the GONE check
            // proves none appeared.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            int prompt = root == normal ? R.id.con_download_wv : R.id.con_download_wv_inco;
            assertEquals(View.GONE, root.findViewById(prompt).getVisibility());
        }
        WebView webView = normal.findViewById(R.id.myWebView_frag1);
        webView.loadUrl(base + "/page.html");
        // Finding videos needs no permission, so the row still appears; only the tap asks, and the
        // row stays with nothing queued.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, base + "/media/clip.mp4");
        RecyclerView list = normal.findViewById(R.id.rv_show_downloadables);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(asked(activity, () -> row(list, 0).performClick()));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(downloading().isEmpty());
        // No request ever reached the shadow DownloadManager.
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    private static String promptedName(View root, int webViewId, int nameId, String url) throws Exception {
        View prompt = root.findViewById(webViewId == R.id.myWebView_frag1 ? R.id.con_download_wv : R.id.con_download_wv_inco);
        // Hiding the prompt first makes the wait below see a new showing, not an old one.
        prompt.setVisibility(View.GONE);
        // A length of -1 leaves the size unknown to the listener.
        shadowOf((WebView) root.findViewById(webViewId)).getDownloadListener().onDownloadStart(url, "UA", "", "", -1);
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        return text(root, nameId);
    }

    @Test
    public void pageDownloadNames() throws Exception {
        files.put("/get", new byte[3]);
        MainActivity activity = start(true);
        View normal = tab(activity, BrowserFragment.class).getView();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Files.write(new File(downloads, "saved.pdf").toPath(), new byte[1]);
        // A name already in the Downloads folder gets a number.
        assertTrue(promptedName(normal, R.id.myWebView_frag1, R.id.c_d_txt_filename, base + "/x/saved.pdf").matches("saved-\\d+\\.pdf"));
        // The address "/x/saved.pdf" has no served body and the length was -1, so the size shows
        // "0.0 MB".
        assertEquals("0.0 MB", text(normal, R.id.c_d_txt_filsize));
        // An address without an extension is named after itself with the type the server sends.
        String host = base.substring("http://".length());
        // "/get?id=5" has no extension: the name is host:port followed by the path and query with
        // their separators removed, plus ".pdf" from the type the server sends for "/get".
        assertEquals(host + "getid5.pdf", promptedName(normal, R.id.myWebView_frag1, R.id.c_d_txt_filename, base + "/get?id=5"));
        activity.openInIncognitoTab(base + "/page.html", false);
        ShadowLooper.idleMainLooper();
        View incognito = tab(activity, IncognitoFragment.class).getView();
        // The incognito tab numbers a taken name in the same way.
        assertTrue(promptedName(incognito, R.id.myWebView_frag1_inco, R.id.c_d_txt_filename_inco, base + "/saved.pdf").matches("saved-\\d+\\.pdf"));
        assertEquals(host + "getid5.pdf", promptedName(incognito, R.id.myWebView_frag1_inco, R.id.c_d_txt_filename_inco, base + "/get?id=5"));
    }

    @Test
    public void imageNotLoadedYet() {
        MainActivity activity = start(true);
        WebView webView = tab(activity, BrowserFragment.class).getView().findViewById(R.id.myWebView_frag1);
        // A blob: address cannot be fetched; the tab shows a toast and records nothing.
        downloadImage(activity, webView, "blob:" + base + "/1");
        assertEquals("Wait for the image to finish loading", ShadowToast.getTextOfLatestToast());
        assertTrue(downloading().isEmpty() && downloaded().isEmpty());
    }

    /** Runs the service on link and returns the saved file's text, or null when none was kept. */
    private String chunked(String link, String name) throws Exception {
        // The intent carries the playlist address and file name as extras.
        Intent intent = ImBrowser.getInstance().getLaunchIntent().putExtra("link", base + link).putExtra("name", name);
        int rows = downloaded().size();
        // Start id 7 is chosen so that stopSelf(7) marks this run's end.
        ChunkedDownloadService service = Robolectric.buildService(ChunkedDownloadService.class, intent).create().startCommand(0, 7).get();
        // The service works in the background and stops itself with this id when done.
        waitFor(() -> shadowOf(service).getStopSelfId() == 7);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        // A row is added exactly when a file is kept.
        assertEquals(file.exists() ? rows + 1 : rows, downloaded().size());
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
    }

    @Test
    public void chunkedDownloads() throws Exception {
        // A master playlist with two streams: the first, low, is used. Its map names init.mp4,
        // which comes before a.m4s and b.m4s, giving "IAB".
        files.put("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nhigh/index.m3u8\n".getBytes());
        files.put("/hls/low/index.m3u8", "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:1,\na.m4s\n#EXTINF:1,\nb.m4s\n".getBytes());
        files.put("/hls/low/init.mp4", "I".getBytes());
        files.put("/hls/low/a.m4s", "A".getBytes());
        files.put("/hls/low/b.m4s", "B".getBytes());
        // The second segment is not served, so its request gets a 404.
        files.put("/hls/broken.m3u8", "#EXTM3U\n#EXTINF:1,\nlow/a.m4s\n#EXTINF:1,\nmissing.ts\n".getBytes());
        files.put("/hls/whole.ts", "W".getBytes());
        // A master playlist is followed to its first stream, whose init segment comes first.
        assertEquals("IAB", chunked("/hls/master.m3u8", "master.ts"));
        // A link that is no playlist is saved as it is.
        assertEquals("W", chunked("/hls/whole.ts", "whole-copy.ts"));
        // A segment that fails leaves no file and no row.
        assertNull(chunked("/hls/broken.m3u8", "broken.ts"));
    }

    @Test
    public void foundVideosInIncognitoAndProbes() throws Exception {
        files.put("/stream/videoplayback", new byte[7]);
        // "/media/clip.mp4.html" is served with the pdf type, so the check sees no video.
        files.put("/media/clip.mp4.html", new byte[3]);
        files.put("/media/trip.mp4", new byte[3]);
        files.put("/media/live.m3u8", "#EXTM3U\n#EXTINF:1,\nseg1.ts\n".getBytes());
        MainActivity activity = start(true);
        View normal = tab(activity, BrowserFragment.class).getView();
        WebView webView = normal.findViewById(R.id.myWebView_frag1);
        webView.loadUrl(base + "/page.html");
        // It matches the filters, but the probe finds no video.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, base + "/media/clip.mp4.html");
        // Nothing appears to wait for, so a fixed pause plus an idle gives the check time to
        // finish.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((RecyclerView) normal.findViewById(R.id.rv_show_downloadables)).getAdapter().getItemCount());
        assertEquals(View.GONE, normal.findViewById(R.id.con_download_File).getVisibility());

        activity.openInIncognitoTab(base + "/page.html", false);
        ShadowLooper.idleMainLooper();
        View root = tab(activity, IncognitoFragment.class).getView();
        webView = root.findViewById(R.id.myWebView_frag1_inco);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        RecyclerView list = root.findViewById(R.id.rv_show_downloadables_inco);
        client.onLoadResource(webView, base + "/media/trip.mp4");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, root.findViewById(R.id.con_download_File_inco).getVisibility());
        row(list, 0).performClick();
        // The incognito tab queues a found video with DownloadManager like the normal tab.
        assertEquals("trip.mp4", downloading().get(0).getDate());
        assertEquals(base + "/media/trip.mp4", shadowOf(request(Long.parseLong(downloading().get(0).getLink()))).getUri().toString());

        // The joined file's name is already taken in Downloads.
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "live.ts").toPath(), new byte[1]);
        client.onLoadResource(webView, base + "/media/live.m3u8");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(base + "/media/live.m3u8", intent.getStringExtra("link"));
        // live.ts is taken, so the name gets "-1": "live-1.ts".
        assertEquals("live-1.ts", intent.getStringExtra("name"));
        // The same paused-thread check, on the incognito tab's worker handler.
        bothQueuedAreFound(tab(activity, IncognitoFragment.class).workerHandler.getLooper(), webView, list);

        // After a direct media page, the button opens the found list again and downloads nothing.
        View window = root.findViewById(R.id.foundVideosWindow_inco);
        // A page that was itself a media file, then an ordinary page: the button now only toggles
        // the window.
        client.onPageFinished(webView, base + "/media/trip.mp4");
        client.onPageFinished(webView, base + "/page.html");
        int shown = window.getVisibility(), queued = downloading().size();
        root.findViewById(R.id.con_download_File_inco).performClick();
        // Nothing new is queued, and the window's visibility has changed.
        assertEquals(queued, downloading().size());
        assertNotEquals(shown, window.getVisibility());
    }

    @Test
    public void downloadingStatusSpeedAndLastCancel() throws Exception {
        long yesterday = System.currentTimeMillis() - 86400_000L;
        // Started yesterday with 100 of 1000 bytes.
        long running = enqueue("x.zip", 100, yesterday);
        int[] statuses = {DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING, DownloadManager.STATUS_FAILED};
        for (int i = 0; i < 3; i++) {
            // Three more with no progress, in the order paused, pending, failed.
            shadowOf(request(enqueue(i + ".zip", 0, System.currentTimeMillis()))).setStatus(statuses[i]);
        }
        MainActivity activity = start(true);
        activity.findViewById(R.id.main_menu_frag1).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.con_downoads).performClick();
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.frame_screens).getView();
        RecyclerView list = root.findViewById(R.id.rv_downloading_frag);
        later(100);
        // 100 to 500 bytes over one two-second poll: (500 - 100) / 2 = 200 B/s.
        shadowOf(request(running)).setBytesSoFar(500);
        later(2100);
        // Bytes since the last poll, two seconds ago, per second.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) shown.add(text(row(list, i), R.id.cv_down_downspeedviewer));
        // Newest first: 2.zip failed, 1.zip pending, 0.zip paused, and x.zip running.
        assertEquals(List.of("Failed", "Pending", "Paused", "200 B/s"), shown);
        // A row from yesterday shows "Yesterday - " followed by the date in MMM dd, yyyy format.
        assertEquals("Yesterday - " + new SimpleDateFormat("MMM dd, yyyy").format(yesterday), text(row(list, 3), R.id.cv_downloading_date));
        for (int i = 4; i > 0; i--) {
            // A second tap while the row is being removed does nothing more.
            View cancel = row(list, 0).findViewById(R.id.relativeLayout5);
            // The second tap on the same control must not remove another row.
            cancel.performClick();
            cancel.performClick();
            assertEquals(i - 1, downloading().size());
            assertEquals(i - 1, list.getAdapter().getItemCount());
        }
        // Every cancel also removed the request from DownloadManager.
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        later(2100);
        // With no downloads left, the poll shows the placeholder and hides the list.
        assertEquals(View.VISIBLE, root.findViewById(R.id.rel_nodonwload_frag).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void downloadGoneFromDownloadManager() throws Exception {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // old.zip and gone.zip keep their database rows but are gone from DownloadManager.
        dm.remove(enqueue("old.zip", 0, System.currentTimeMillis()));
        enqueue("a.zip", 250, System.currentTimeMillis());
        dm.remove(enqueue("gone.zip", 0, System.currentTimeMillis()));
        MainActivity activity = start(true);
        activity.findViewById(R.id.main_menu_frag1).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.con_downoads).performClick();
        later(2100);
        RecyclerView list = activity.findViewById(R.id.rv_downloading_frag);
        // Newest first puts gone.zip at row 0 and a.zip at row 1, with 250/1000 = 25.
        assertEquals("a.zip", text(row(list, 1), R.id.cv_donwloading_title));
        assertEquals(25, ((ProgressBar) row(list, 1).findViewById(R.id.cv_donwloading_pb)).getProgress());
        // The row after it has no data of its own.
        assertEquals(0, ((ProgressBar) row(list, 2).findViewById(R.id.cv_donwloading_pb)).getProgress());
    }
}
