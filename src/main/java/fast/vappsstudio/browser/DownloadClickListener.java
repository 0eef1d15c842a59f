/*
 * Starts a system download from a normal tab's download prompt and logs it so the downloads list
 * can follow it. onClick reaches the owning BrowserFragment through the holder, hides its prompt,
 * stores a DownloadManager on the fragment, enqueues one request and shows a toast. The id that
 * enqueue returns becomes the link of a new DownloadingDbHelper row, and DownloadReceiver later
 * matches that row when the download ends.
 */
package fast.vappsstudio.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.database.DownloadingDbHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The normal tab's Download button on the download prompt: hides the prompt, enqueues url with
 * the system DownloadManager into the public Downloads directory under fileName, toasts, and
 * records the download in DownloadingDbHelper as IncognitoDownloadClickListener does for
 * incognito tabs.
 */
class DownloadClickListener implements View.OnClickListener {
    final String url;
    final String fileName;
    final BrowserFragment.PanelHolder holder;

    DownloadClickListener(BrowserFragment.PanelHolder holder, String url, String fileName) {
        this.holder = holder;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public void onClick(View v) {
        BrowserFragment fragment = holder.owner;
        fragment.downloadPromptLayout.setVisibility(View.GONE);
        fragment.downloadManager = (DownloadManager) fragment.context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(fileName);
        request.setTitle(fileName);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // The notification shows while the download runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long reference = fragment.downloadManager.enqueue(request);
        Toast.makeText(fragment.context, fragment.getResources().getString(R.string.downloadStarted),
                Toast.LENGTH_SHORT).show();
        // Same row layout as the other downloads: date and location hold the file name, link the
        // download id, mode the enqueue time and image the directory name.
        OfflinePageSummary offlinePageSummary = new OfflinePageSummary();
        offlinePageSummary.setDate(fileName);
        offlinePageSummary.setTitle(StringUtils.removeStart(StringUtils.removeStart(url, "http://"), "https://"));
        offlinePageSummary.setLocation(fileName);
        offlinePageSummary.setLink(String.valueOf(reference));
        offlinePageSummary.setMode(String.valueOf(System.currentTimeMillis()));
        offlinePageSummary.setImage(Environment.DIRECTORY_DOWNLOADS);
        // The helper is opened for this single insert and closed straight after it.
        DownloadingDbHelper downloadingDbHelper = new DownloadingDbHelper(fragment.rootView.getContext());
        downloadingDbHelper.insert(offlinePageSummary);
        downloadingDbHelper.close();
    }
}
