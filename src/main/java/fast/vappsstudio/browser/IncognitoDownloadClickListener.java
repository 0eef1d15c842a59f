/*
 * Downloads a file from an incognito tab's download prompt through the system DownloadManager.
 * onClick works through holder.fragment: it hides the prompt, replaces the fragment's
 * DownloadManager, enqueues one request and shows a toast. It then writes one DownloadingDbHelper
 * row whose link is the id that enqueue returned, and DownloadReceiver matches that row when the
 * download ends.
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
 * On click, enqueues url with the system DownloadManager into the public Downloads directory under
 * fileName, then records the download in DownloadingDbHelper.
 */
class IncognitoDownloadClickListener implements View.OnClickListener{
    final String url;
    final String fileName;
    final IncognitoFragment.BrowserMenuHolder holder;

    IncognitoDownloadClickListener(IncognitoFragment.BrowserMenuHolder  holder,String url, String fileName){
        this.holder = holder;
        this.url = url;
        this.fileName = fileName;
    }
    @Override
    public  void  onClick(View v){

        Uri source = Uri.parse(url);
        holder.fragment.downloadPromptLayout.setVisibility(View.GONE);
        holder.fragment.downloadPromptLayout.setVisibility(View.GONE);
        // Stored on the fragment's field, replacing any earlier value.
        holder.fragment.downloadManager = (DownloadManager) holder.fragment.context.getSystemService(Context.DOWNLOAD_SERVICE);
        final DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDescription(fileName);
        request.setTitle(fileName);
        // The file goes to the same shared Downloads directory as a normal tab's downloads, under
        // fileName.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // The notification shows while the download runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // enqueue returns the download id, which is saved below as the row's link so the row can
        // be matched to this download.
        final long reference = holder.fragment.downloadManager.enqueue(request);
        Toast.makeText(holder.fragment.getActivity(), holder.fragment.getResources().getString(R.string.downloadStarted),
                Toast.LENGTH_SHORT).show();
        String finalUrl = url;
        if (StringUtils.startsWith(finalUrl, "http://")) {
            finalUrl = StringUtils.remove(finalUrl, "http://");
        } else if (StringUtils.startsWith(url, "https://")) {
            finalUrl = StringUtils.remove(url, "https://");
        }
        // The helper is opened before the row is built and closed right after the single insert.
        DownloadingDbHelper downloadingDbHelper = new DownloadingDbHelper(holder.fragment.rootView.getContext());
        OfflinePageSummary offlinePageSummary = new OfflinePageSummary();
        // The row fields hold other data than their names. Date and location hold the file name,
        // link holds the download id, mode holds the enqueue time in milliseconds, and image holds
        // the directory name.
        offlinePageSummary.setDate(fileName);
        offlinePageSummary.setTitle(finalUrl.replaceAll("https://", ""));
        offlinePageSummary.setLocation(fileName);
        offlinePageSummary.setLink(String.valueOf(reference));
        offlinePageSummary.setMode(String.valueOf(System.currentTimeMillis()));
        offlinePageSummary.setImage(Environment.DIRECTORY_DOWNLOADS);
        downloadingDbHelper.insert(offlinePageSummary);
        downloadingDbHelper.close();
    }

}
