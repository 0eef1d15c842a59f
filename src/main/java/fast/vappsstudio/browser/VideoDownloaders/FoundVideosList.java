/*
 * Keeps a list of videos found while browsing, shows it in a RecyclerView and starts a download
 * when a row is tapped. Videos come in through addVideo, which moves to the main thread, drops any
 * whose URL is already listed and then refreshes the whole adapter. A tap runs the view holder's
 * startDownload, which chooses one of two paths by how the URL ends. URLs ending in .ts, .m4s or
 * .m3u8 are prepared by a ChunkedDownloader and handed to a service through ImBrowser, and then
 * the whole list is cleared. Any other URL is queued in the platform DownloadManager and saved as
 * a row through DownloadingDbHelper, and only that item is removed.
 */
package fast.vappsstudio.browser.VideoDownloaders;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.ImBrowser;
import fast.vappsstudio.browser.MainActivity;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.database.DownloadingDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class FoundVideosList {
    /**
     * One found video; url is the key addVideo uses to drop duplicates, and size is text that bind
     * shows only when it parses as a byte count.
     */
    class VideoItem {
        String size, mimeType, url, fileName, pageTitle, pageUrl, quality;
        boolean chunked = false;
        boolean checked;
    }

    class FoundVideosAdapter extends RecyclerView.Adapter<FoundVideosAdapter.FoundVideoViewHolder> {
        int pendingPosition;

        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public void onBindViewHolder(FoundVideoViewHolder holder, int pos) {
            // An exception from bind is swallowed, so one bad item does not stop the rest of the
            // list from drawing.
            try {
                holder.bind(videos.get(pos));
            } catch (Exception ignored) {
            }
        }

        @Override
        public FoundVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself, while the parent
            // still supplies its layout params.
            final LayoutInflater inflater = LayoutInflater.from(context);
            return new FoundVideoViewHolder(inflater.inflate(R.layout.videos_found_item, parent, false));
        }

        class FoundVideoViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
            TextView sizeText;
            TextView nameText;
            TextView qualityText;

            FoundVideoViewHolder(View itemView) {
                super(itemView);

                sizeText = itemView.findViewById(R.id.videoFoundSize);
                nameText = itemView.findViewById(R.id.videoFoundName);
                qualityText = itemView.findViewById(R.id.videoFoundQuality);
                // A tap anywhere on the row starts the download of that row's video.
                itemView.setOnClickListener(this);

                itemView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                sizeText.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }

            void startDownload() {
                // The adapter position is -1 when the holder is detached, and get(-1) then throws
                // to onClick.
                VideoItem video = videos.get(getAdapterPosition());
                String url = video.url;
                // The match is on the whole URL and is null-safe: "a/v.ts?x=1" and a null url both
                // fail it and go to the platform DownloadManager branch.
                if (StringUtils.endsWith(url, ".ts") || StringUtils.endsWith(url, ".m4s")) {
                    ChunkedDownloader downloader = ChunkedDownloader.create(context);
                    downloader.configure(video.size, video.mimeType, video.url, video.fileName, video.pageTitle, video.chunked, video.pageUrl);
                    downloader.init(context);
                    // The extras are read from the downloader's info after init, not from the
                    // VideoItem, and "chunked" is set to true whatever video.chunked was.
                    ChunkedDownloadInfo info = downloader.getInfo();
                    Intent intent = ImBrowser.getInstance().getLaunchIntent();
                    // This unqualified DownloadManager is this package's class, since the platform
                    // one is always written out in full here.
                    DownloadManager.prepareDownload();
                    intent.putExtra("link", info.url);
                    intent.putExtra("name", info.fileName);
                    intent.putExtra("type", info.mimeType);
                    intent.putExtra("size", info.size);
                    intent.putExtra("page", info.pageUrl);
                    intent.putExtra("chunked", true); // make chunked
                    intent.putExtra("website", info.pageTitle);
                    ImBrowser.getInstance().startService(intent);
                    // The whole list is emptied, not just the tapped video, and the subclass is
                    // told through onListChanged.
                    clearVideos();
                    pendingPosition = -1;
                    onListChanged();
                    Toast.makeText(context, context.getResources().getString(R.string.downloadStarted) +" "+ context.getResources().getString(R.string.seenoti),Toast.LENGTH_LONG).show();

                } else if (StringUtils.endsWith(url, ".m3u8")) {
                    ChunkedDownloader downloader = ChunkedDownloader.create(context);
                    downloader.configure(video.size, video.mimeType, video.url, video.fileName, video.pageTitle, video.chunked, video.pageUrl);
                    downloader.init(context);
                    ChunkedDownloadInfo info = downloader.getInfo();
                    Intent intent = ImBrowser.getInstance().getLaunchIntent();
                    DownloadManager.prepareDownload();
                    intent.putExtra("link", info.url);
                    intent.putExtra("name", info.fileName);
                    intent.putExtra("type", info.mimeType);
                    intent.putExtra("size", info.size);
                    intent.putExtra("page", info.pageUrl);
                    intent.putExtra("chunked", true); // make chunked
                    intent.putExtra("website", info.pageTitle);
                    ImBrowser.getInstance().startService(intent);
                    clearVideos();
                    pendingPosition = -1;
                    onListChanged();
                    Toast.makeText(context, context.getResources().getString(R.string.downloadStarted) +" "+ context.getResources().getString(R.string.seenoti),Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Without the permission nothing is queued; the request is shown and the
                        // item stays listed so it can be tapped again.
                        if (hasStoragePermission()) {
                            long timeInMilliseconds = System.currentTimeMillis();
                            Uri source = Uri.parse(url);
                            // The guessed name is used only for the title, description and saved
                            // extension; the file on disk is named video.fileName.
                            String guessFileName = URLUtil.guessFileName(url, null, null);
                            downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(source);
                            request.setDescription(guessFileName);
                            request.setTitle(guessFileName);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, video.fileName);
                            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The id returned by enqueue is kept in the database row below, so the
                            // row can be linked back to this download.
                            final long downloadId = downloadManager.enqueue(request);
                            Toast.makeText(context, context.getResources().getString(R.string.downloadStarted), Toast.LENGTH_SHORT).show();

                            String mTitle = url;
                            if (StringUtils.startsWith(mTitle, "http://")) {
                                mTitle = StringUtils.remove(mTitle, "http://");
                            } else if (StringUtils.startsWith(mTitle, "https://")) {
                                mTitle = StringUtils.remove(mTitle, "https://");
                            }
                            DownloadingDbHelper databaseHelper = new DownloadingDbHelper(context);
                            // The summary's fields carry download data: date holds the file name,
                            // location the extension, link the download id, mode the start time in
                            // milliseconds and image the directory name.
                            OfflinePageSummary page = new OfflinePageSummary();
                            page.setDate(video.fileName);
                            page.setTitle(mTitle);
                            page.setLocation(FilenameUtils.getExtension(guessFileName));
                            page.setLink(String.valueOf(downloadId));
                            page.setMode(String.valueOf(timeInMilliseconds));
                            page.setImage(Environment.DIRECTORY_DOWNLOADS);
                            databaseHelper.insert(page);
                            databaseHelper.close();
                            try {
                                // If the holder has no position (-1), remove throws
                                // IndexOutOfBoundsException, which is caught here so the queued
                                // download and its database row stay in place.
                                videos.remove(getAdapterPosition());
                                pendingPosition = -1;
                                FoundVideosAdapter.this.notifyItemRemoved(getAdapterPosition());
                                onListChanged();
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                        } else {
                            requestStoragePermission();
                        }
                    } catch (Exception e) {
                        // A failure after enqueue, as in the database insert, still shows the
                        // failure toast even though the download was already queued.
                        e.printStackTrace();
                        Toast.makeText(context, context.getResources().getString(R.string.faild), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            /**
             * A missing size, name or quality hides its view, and a present one shows it again, as
             * the view may be recycled from another video. A size that is no decimal byte count
             * counts as missing.
             */
            void bind(VideoItem video) {
                try {
                    //Add file size if it exists

                    if (video.size != null && video.size.matches("-?\\d+")) {
                        // A digit string too large for a long, such as twenty nines, passes the
                        // regex but makes parseLong throw, and the outer catch then leaves name
                        // and quality unbound.
                        String fileSize = Formatter.formatShortFileSize(context, Long.parseLong(video.size));
                        sizeText.setText(fileSize);
                        sizeText.setVisibility(View.VISIBLE);
                    } else {
                        sizeText.setText(" ");
                        sizeText.setVisibility(View.GONE);
                    }

                    //Add name if it exists
                    String name = video.fileName;
                    // An empty or null name hides the view.
                    if (StringUtils.isEmpty(name)) {
                        nameText.setVisibility(View.GONE);
                    } else {
                        nameText.setText(name);
                        nameText.setVisibility(View.VISIBLE);
                    }

                    //Add quality if it exists
                    String quality = video.quality;
                    if (StringUtils.isEmpty(quality)) {
                        qualityText.setVisibility(View.GONE);
                    } else {
                        qualityText.setText(quality);
                        qualityText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                videos.get(getAdapterPosition()).checked = isChecked;
            }

            @Override
            public void onClick(View v) {
                try {
                    // Exceptions thrown before startDownload's own try, such as an index of -1,
                    // are only printed, with no message for the user.
                    startDownload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onGlobalLayout() {
            }
        }
    }

    /**
     * Must be a MainActivity when storage permission is missing, because requestStoragePermission
     * casts it.
     */
    private Context context;
    private RecyclerView recyclerView;
    /**
     * The one list shared by every adapter this class creates; addVideo keeps it to the main
     * thread.
     */
    private List<VideoItem> videos;
    private android.app.DownloadManager downloadManager;

    /**
     * Called after a chunked download clears the list and after a direct download removes its
     * item; addVideo, clearVideos and resetVideos do not call it.
     */
    protected abstract void onListChanged();

    protected FoundVideosList(Context context, RecyclerView recyclerView) {
        new ListInitializer();
        this.context = context;
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(new FoundVideosAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(RecyclerDividerProvider.create(context));
        // Tells RecyclerView that the view's own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        videos = new ArrayList<>();
    }

    //Check if storage permission is granted. Return true if it is. False otherwise
    private boolean hasStoragePermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public int getVideoCount() {
        return videos.size();
    }

    /**
     * Gives the new view a new adapter over the same videos list, and the old view keeps its own.
     * Each call adds one more divider, so passing the same view twice draws two.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(new FoundVideosAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(RecyclerDividerProvider.create(context));
        recyclerView.setHasFixedSize(true);
    }

    public void addVideo(String size, String mimeType, String url, String fileName, String pageTitle, boolean chunked, String pageUrl, String quality) {
        // The list is read and changed only on the main thread, where the adapter reads it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The same call is re-posted and the method returns, so a getVideoCount made right
            // after a background call may not count this video yet.
            new Handler(Looper.getMainLooper()).post(() -> addVideo(size, mimeType, url, fileName, pageTitle, chunked, pageUrl, quality));
            return;
        }
        VideoItem video = new VideoItem();
        video.size = size;
        video.mimeType = mimeType;
        video.url = url;
        video.fileName = fileName;
        video.pageTitle = pageTitle;
        video.chunked = chunked;
        video.pageUrl = pageUrl;
        video.quality = quality;
        boolean found = false;
        for (VideoItem video2 : videos) {
            if (video2.url.equals(video.url)) {
                found = true;
                break;
            }
        }
        if (!found) {
            videos.add(video);

            // The adapter is told about the change in a later message on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The whole list is redrawn rather than only the new row being inserted.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public boolean isEmpty() {
        return videos.isEmpty();
    }

    public void clearVideos() {
        try {
            // The count is taken before clearing so the removed range 0 to size-1 can be reported;
            // an empty list sends no notice, and a missing adapter throws NullPointerException,
            // which is not caught.
            if (!isEmpty()) {
                int size = videos.size();
                videos.clear();
                Objects.requireNonNull(recyclerView.getAdapter()).notifyItemRangeRemoved(0, size);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void resetVideos() {
        try {
            // Does the same steps as clearVideos.
            if (!isEmpty()) {
                int size = videos.size();
                videos.clear();
                Objects.requireNonNull(recyclerView.getAdapter()).notifyItemRangeRemoved(0, size);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    //Run a runtime dialog to request user the necessary permissions
    public void requestStoragePermission() {
        // Below API 23 storage permission is granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MainActivity mainActivity = (MainActivity) context;
            // The result comes back to the activity's onRequestPermissionsResult with request code
            // 23.
            mainActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
        }
    }
}
