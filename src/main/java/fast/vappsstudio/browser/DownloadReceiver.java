/*
 * Reacts to DownloadManager broadcasts. A notification click only starts MyDownloads, with
 * FLAG_ACTIVITY_NEW_TASK because a receiver's context has no task of its own. Any other broadcast
 * is taken as a completion: its id is queried, and on STATUS_SUCCESSFUL every DownloadingDbHelper
 * row whose link equals that id is rebuilt as an OfflinePage, inserted through DownloadedDbHelper
 * and deleted from the downloading table.
 */
package fast.vappsstudio.browser;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.database.DownloadedDbHelper;
import fast.vappsstudio.browser.database.DownloadingDbHelper;

/**
 * Hears DownloadManager. A download that finished well leaves the downloading list for the
 * finished one; a failed one stays where it is. A tap on a running download's notification opens
 * MyDownloads.
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            context.startActivity(new Intent(context, MyDownloads.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        // A failed or still-running download, or an id with no row, leaves both tables untouched;
        // the cursor is closed on every path below.
        if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
            DownloadingDbHelper downloadingDbHelper = new DownloadingDbHelper(context);
            for (OfflinePageSummary downloading : downloadingDbHelper.getAll()) {
                // The downloading row's link holds the id, date the file name and title the
                // address without its scheme.
                if (String.valueOf(id).equals(downloading.getLink())) {
                    OfflinePage finished = new OfflinePage();
                    finished.setTitle(downloading.getDate());
                    finished.setLink(downloading.getTitle());
                    // The finished row uses its fields in its own way: title is the file name,
                    // link the address, location the media type, date the total size in bytes,
                    // image the directory, and mode the time the row was moved.
                    finished.setLocation(c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                    finished.setDate(String.valueOf(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));
                    finished.setImage(downloading.getImage());
                    finished.setMode(String.valueOf(System.currentTimeMillis()));
                    DownloadedDbHelper downloadedDbHelper = new DownloadedDbHelper(context);
                    downloadedDbHelper.insert(finished);
                    downloadedDbHelper.close();
                    // The loop goes on after a match, so every downloading row that carries the
                    // same id is moved.
                    downloadingDbHelper.deleteById(downloading.getId());
                }
            }
            downloadingDbHelper.close();
        }
        c.close();
    }
}
