/*
 * Runs each start request on its own thread so that network work stays off the main thread. The
 * thread first resolves the playlist into an ordered list of segment URLs, then streams each
 * segment into one output file and updates a per-request notification before every segment. On
 * success it records the file in the downloaded-items database and marks the notification done. On
 * any IOException it deletes the partial file and shows a failure notice. The start id serves as
 * both the stop token and the notification id.
 */
package fast.vappsstudio.browser.VideoDownloaders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.database.DownloadedDbHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a chunked video that the found-videos list hands over (extras link, name, type, size,
 * page, chunked, website): it reads the HLS playlist at link (following a master playlist to its
 * first stream), fetches every segment in order and appends them to one file, the public
 * Downloads folder's "name". A link that is not a playlist is saved as it is. The finished file is
 * listed as downloaded, and a notification tells the progress and the end.
 */
public class ChunkedDownloadService extends Service {
    private static final String CHANNEL = "fast.vappsstudio.browser.ChunkedDownloads";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // onStartCommand runs on the main thread, so the blocking download is handed to a new
        // thread; concurrent starts therefore download in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent, startId);
                // stopSelf with this start id stops the service only if no later start request has
                // arrived since, so parallel downloads are not cut short.
                stopSelf(startId);
            }
        }, "Chunked Download").start();
        // If the process is killed, the service is not recreated, and an unfinished download is
        // not resumed.
        return START_NOT_STICKY;
    }

    /**
     * notificationId is the start id, so each request updates its own notification rather than
     * another download's.
     */
    void download(Intent intent, int notificationId) {
        String link = intent.getStringExtra("link");
        String name = intent.getStringExtra("name");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(name).setOnlyAlertOnce(true);
        try {
            // The whole segment list is fetched before the output file is opened, so a playlist
            // error fails before any bytes are written.
            List<URL> segments = segmentsOf(new URL(link));
            try (OutputStream out = new FileOutputStream(file)) {
                for (int i = 0; i < segments.size(); i++) {
                    // Progress shows segments finished before the current one: with 4 segments the
                    // bar reads 0/4, 1/4, 2/4 and 3/4, and the completion notice below replaces
                    // it.
                    manager.notify(notificationId, notification.setProgress(segments.size(), i, false).build());
                    try (InputStream in = segments.get(i).openStream()) {
                        byte[] buffer = new byte[16384];
                        // Segments are appended in list order into the same stream, which is what
                        // joins the pieces into one file.
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            }
            // The database row is written only after every segment has been copied and the output
            // stream closed.
            OfflinePage row = new OfflinePage();
            row.setTitle(name);
            row.setLink(link.replaceFirst("^https?://", ""));
            row.setLocation(intent.getStringExtra("type"));
            row.setDate(String.valueOf(file.length()));
            row.setImage(Environment.DIRECTORY_DOWNLOADS);
            row.setMode(String.valueOf(System.currentTimeMillis()));
            DownloadedDbHelper downloaded = new DownloadedDbHelper(this);
            downloaded.insert(row);
            downloaded.close();
            // A zero maximum removes the progress bar from the notification.
            manager.notify(notificationId, notification.setProgress(0, 0, false)
                    .setContentText(getString(R.string.downloaded)).build());
        } catch (IOException e) {
            // Removes the partially written file so a failed download leaves nothing behind.
            file.delete();
            manager.notify(notificationId, notification.setProgress(0, 0, false)
                    .setContentText(getString(R.string.faild)).build());
        }
    }

    /**
     * The media segments of the playlist at url, in play order, with an #EXT-X-MAP init segment
     * first. A master playlist is followed to its first stream; a link that is no playlist is its
     * own single segment.
     */
    static List<URL> segmentsOf(URL url) throws IOException {
        List<URL> segments = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            // Only the first line decides whether the response is a playlist; anything not
            // starting with #EXTM3U is treated as the media itself.
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                segments.add(url);
                return segments;
            }
            // Set once a #EXT-X-STREAM-INF tag is seen, marking the next URI line as a stream
            // playlist rather than a segment.
            boolean variant = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                } else if (line.startsWith("#EXT-X-MAP:") && line.contains("URI=\"")) {
                    // Adding 5 skips the five characters of URI=", so #EXT-X-MAP:URI="init.mp4"
                    // yields "init.mp4" up to the closing quote.
                    int start = line.indexOf("URI=\"") + 5;
                    segments.add(new URL(url, line.substring(start, line.indexOf('"', start))));
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    if (variant) {
                        // Recursion returns the first listed stream's segments and discards
                        // anything gathered so far, so later variants are never read.
                        return segmentsOf(new URL(url, line));
                    }
                    segments.add(new URL(url, line));
                }
            }
        }
        return segments;
    }
}
