package fast.vappsstudio.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.database.DownloadedDbHelper;
import fast.vappsstudio.browser.database.DownloadingDbHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();
    private String base;

    @Before
    public void serve() throws Exception {
        // As on a device, the public Downloads folder lies in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : path.contains("video") || path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
        new File(Environment.DIRECTORY_DOWNLOADS).delete();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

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

    private static List<OfflinePageSummary> downloading() {
        DownloadingDbHelper db = new DownloadingDbHelper(RuntimeEnvironment.getApplication());
        List<OfflinePageSummary> rows = db.getAll();
        db.close();
        return rows;
    }

    private static DownloadManager.Request request(long id) {
        Context ctx = RuntimeEnvironment.getApplication();
        return shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    /** The prompt of one tab: web view, prompt, name, size, Download, Cancel, cross. */
    private void pageDownload(View root, int[] ids, String name) throws Exception {
        WebView webView = root.findViewById(ids[0]);
        View prompt = root.findViewById(ids[1]);
        String url = base + "/files/" + name;
        files.put("/files/" + name, new byte[]{1, 2, 3});
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", "", "", 2_621_440);
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        assertEquals(name, ((TextView) root.findViewById(ids[2])).getText().toString());
        assertEquals("2.62 MB", ((TextView) root.findViewById(ids[3])).getText().toString());
        root.findViewById(ids[4]).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
        OfflinePageSummary row = downloading().get(downloading().size() - 1);
        assertEquals(name, row.getDate());
        DownloadManager.Request request = request(Long.parseLong(row.getLink()));
        assertEquals(url, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + name));
        for (int close : new int[]{ids[5], ids[6]}) {
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", "", "", 10);
            waitFor(() -> prompt.getVisibility() == View.VISIBLE);
            // The first download is queued under the name, so this one gets another.
            assertTrue(((TextView) root.findViewById(ids[2])).getText().toString().matches(name.replace(".", "-\\d+\\.")));
            root.findViewById(close).performClick();
            assertEquals(View.GONE, prompt.getVisibility());
        }
    }

    @Test
    public void pageDownloadInNormalAndIncognitoTabs() throws Exception {
        MainActivity activity = start(true);
        pageDownload(tab(activity, BrowserFragment.class).getView(), new int[]{R.id.myWebView_frag1,
                R.id.con_download_wv, R.id.c_d_txt_filename, R.id.c_d_txt_filsize, R.id.con_ask_down_download,
                R.id.c_d_cancel_download, R.id.c_d_img_close}, "report.pdf");
        activity.openInIncognitoTab(base + "/page.html", false);
        ShadowLooper.idleMainLooper();
        pageDownload(tab(activity, IncognitoFragment.class).getView(), new int[]{R.id.myWebView_frag1_inco,
                R.id.con_download_wv_inco, R.id.c_d_txt_filename_inco, R.id.c_d_txt_filsize_inco,
                R.id.con_ask_down_download_inco, R.id.c_d_cancel_download_inco, R.id.c_d_img_close_inco}, "notes.txt");
        assertEquals(2, downloading().size());
    }

    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private static List<OfflinePage> downloaded() {
        DownloadedDbHelper db = new DownloadedDbHelper(RuntimeEnvironment.getApplication());
        List<OfflinePage> rows = db.getAll();
        db.close();
        return rows;
    }

    /** Long-press on an image and its "Download image" item. */
    private static void downloadImage(MainActivity activity, WebView webView, String url) {
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        webView.createContextMenu(menu);
        assertEquals("Download image", menu.findItem(1).getTitle().toString());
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
        for (WebView webView : new WebView[]{normal, incognito}) {
            int before = downloading().size();
            downloadImage(activity, webView, base + "/img/cat.jpg");
            OfflinePageSummary row = downloading().get(before);
            assertTrue(row.getDate().matches("\\d+\\.png"));
            DownloadManager.Request request = request(Long.parseLong(row.getLink()));
            assertEquals(base + "/img/cat.jpg", shadowOf(request).getUri().toString());
            assertEquals(new File(downloads, row.getDate()).getPath(), shadowOf(request).getDestination().getPath());
            assertEquals("Download started. " + row.getDate(), ShadowToast.getTextOfLatestToast());

            before = downloaded().size();
            downloadImage(activity, webView, PNG);
            OfflinePage saved = downloaded().get(before);
            assertTrue(saved.getTitle().matches("Image-\\d+\\.jpg"));
            assertEquals("data:image", saved.getLink());
            assertTrue(new File(downloads, saved.getTitle()).length() > 0);
            assertEquals(saved.getTitle() + "  saved to Downloads", ShadowToast.getTextOfLatestToast());
        }
    }
}
