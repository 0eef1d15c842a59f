/*
 * Shows active downloads as RecyclerView cards, one row per entry of items. Received bytes, total
 * sizes, speeds, progress, MIME types and DownloadManager statuses sit in separate lists that
 * share the same index. The caller supplies these lists through the constructor and swaps them
 * through updateData. onBindViewHolder reads every list at the holder's adapter position, so the
 * lists must stay aligned with items. The row's close area removes the download from
 * DownloadManager and from the downloading database, then removeItem drops that index from every
 * list, and colours come from the "theme_position" preference on each bind.
 */
package fast.vappsstudio.browser.adapter;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.database.DownloadingDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DownloadingAdapter extends RecyclerView.Adapter<DownloadingAdapter.DownloadingViewHolder> {

    /**
     * Used for SharedPreferences, resources, the DownloadManager service and the database helper.
     */
    private Context context;

    private List<OfflinePageSummary> items;


    /**
     * Parallel per-row lists where index i belongs to items.get(i): total holds the full size in
     * bytes and progress the bar value out of 100; speeds may hold fewer entries than items.
     */
    ArrayList<Long> total;
    ArrayList<Long> speeds;
    ArrayList<Long> progress;
    ArrayList<String> mimeTypes;
    /**
     * Bytes received so far, shown before the total in the "received|total" size text.
     */
    private ArrayList<Long> downloadedBytes;
    /**
     * DownloadManager.STATUS_* codes, which pick the text shown in speedView.
     */
    ArrayList<Integer> statuses;

    /**
     * The lists are stored by reference, not copied, so removeItem also shrinks the caller's
     * lists; downloaded becomes downloadedBytes and downloadSizes becomes total.
     */
    public DownloadingAdapter(List<OfflinePageSummary> items, ArrayList<Long> downloaded, ArrayList<Long> downloadSizes, ArrayList<Long> speed, ArrayList<Long> progress, ArrayList<String> mimeTypes, ArrayList<Integer> statuses, Context context) {
        this.items = items;
        this.total = downloadSizes;
        this.speeds = speed;
        this.progress = progress;
        this.mimeTypes = mimeTypes;
        this.downloadedBytes = downloaded;
        this.statuses = statuses;
        this.context = context;
    }

    /**
     * Turns a byte count into whole units with integer division, each unit including its upper
     * limit: 1024 gives "1024 B", 1536 gives 1536/1024 = "1 KB", 5242880 gives "5 MB". Negative
     * sizes and sizes above 1125899906842624 match no branch and return null, and size is
     * auto-unboxed so it must not be null.
     */
    private String formatSize(Long size) {
        String hrSize = null;

        if (size >= 0 && size <= 1024)
            hrSize = size + " B";

        else if (size > 1024 && size <= 1048576)
            hrSize = String.valueOf(size / 1024) + " KB";

        else if (size > 1048576 && size <= 1073741824)
            hrSize = String.valueOf(size / 1048576 + " MB");

        else if (size > 1073741824 && size <= 1099511627776L)
            hrSize = String.valueOf(size / 1073741824L) + " GB";

        else if (size > 1099511627776L && size <= 1125899906842624L)
            hrSize = String.valueOf(size / 1099511627776L) + " TB";
        return hrSize;
    }

    /**
     * s must be decimal epoch milliseconds, or Long.parseLong throws NumberFormatException. The
     * prefix follows calendar days: up to 86400000 ms (24 h) before the coming midnight gives
     * "Today - " and up to 172800000 ms (48 h) gives "Yesterday - ". A timestamp in the future
     * gives a negative difference, so it also counts as "Today".
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(String s) {
        String date = null;
        Long timeMillis = Long.parseLong(s);
        SimpleDateFormat f    = new SimpleDateFormat("MMM dd, yyyy");
        Calendar today  = Calendar.getInstance();

        long timeInMilisec = System.currentTimeMillis();
        today.setTimeInMillis(timeInMilisec);
        // Hour 24 rolls the lenient calendar over to 00:00 of the next day, so the thresholds
        // below count back from the coming midnight rather than from now.
        today.set(Calendar.HOUR_OF_DAY, 24);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long oneDayInMilisec = 86400000;
        long twoDaysInMilisec = 172800000;
        date = f.format(timeMillis);

        // Example at 15:00, with midnight 9 h away: a download at 08:00 today is 16 h before
        // midnight and gets "Today - ", one at 08:00 the day before is 40 h before it and gets
        // "Yesterday - ", and anything older keeps only the date.
        if(today.getTimeInMillis() - timeMillis <= oneDayInMilisec) {
            date = "Today - " + date;
        } else if(today.getTimeInMillis() - timeMillis <= twoDaysInMilisec) {
            date = "Yesterday - " + date;
        }
        return date;
    }

    @Override
    public int getItemCount() {
        // Row count follows items only; the parallel lists are read at the same positions, so each
        // needs at least as many entries.
        return this.items.size();
    }

    /**
     * Replaces all seven references at once and redraws every row; the lists must already be
     * index-aligned with downloads because binding reads them at the same position.
     */
    public void updateData(List<OfflinePageSummary> downloads, ArrayList<Long> downloaded, ArrayList<Long> downloadSize, ArrayList<Long> d_speed, ArrayList<Long> d_progress, ArrayList<String> mimeTypes, ArrayList<Integer> statuses){
        this.items = downloads;
        this.downloadedBytes = downloaded;
        this.total = downloadSize;
        this.speeds = d_speed;
        this.progress = d_progress;
        this.mimeTypes = mimeTypes;
        this.statuses = statuses;

        // An IndexOutOfBoundsException from the refresh is printed and otherwise ignored.
        try { notifyDataSetChanged(); } catch (IndexOutOfBoundsException indexOB) { indexOB.printStackTrace(); }
    }

    @Override
    public void onBindViewHolder(final DownloadingViewHolder holder, int position) {

        // Set on every bind so a reused holder always shows the close icon.
        holder.cancelButton.setImageResource(R.drawable.ic_close);

        // Depending on the theme implement the right views
        int pos_theme = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("theme_position", 0);

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while the row is being removed has no position left to act on.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The link holds the DownloadManager id as a decimal string, parsed below and
                // passed to remove.
                String link = items.get(holder.getAdapterPosition()).getLink();
                final DownloadingDbHelper dwh = new DownloadingDbHelper(context);
                // Read to choose between clearing the table and deleting one row; with an empty
                // table the tap does nothing and the row stays on screen.
                final List<OfflinePageSummary> rows = dwh.getAll();

                if (!rows.isEmpty()) { // Means this database is not empty
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                    try{
                        long l_downloadId = Long.parseLong(link);
                        // Removes the download from DownloadManager; a NullPointerException here
                        // is printed, and the database and list removal still run.
                        downloadManager.remove(l_downloadId);
                    } catch (NullPointerException ne){
                        ne.printStackTrace();
                    }

                    // Delete this download item from column
                    if (rows.size() == 1) {
                        dwh.clearAll();
                    } else {
                        dwh.deleteById(items.get(holder.getAdapterPosition()).getId());
                    }
                    dwh.close();

                    // Change the interface
                    removeItem(holder.getAdapterPosition());
                }
            }
        });

        if (items.size() > 0) {
            // The title text is taken from the item's getDate().
            holder.titleView.setText(items.get(holder.getAdapterPosition()).getDate());
        }

        // Progress values are read as parts of 100, so 45 fills 45% of the bar.
        holder.progressBar.setMax(100);

        // The value is turned into a string and parsed back as an int, so it must fit in an int.
        String progressText = String.valueOf(progress.get(holder.getAdapterPosition()));

        // Display the progress of the download
         if (progress.size() > 0) {
             holder.progressBar.setProgress(Integer.parseInt(progressText));
        }

        // The icon follows the MIME type's top-level part, e.g. "video/mp4" starts with "video"; a
        // null type leaves the holder's previous icon, and unknown prefixes get the generic file
        // icon.
        String mime = mimeTypes.get(holder.getAdapterPosition());

        if (mime != null) {
            if (mime.startsWith("application")) {
                holder.typeIcon.setImageResource(R.drawable.file);
            } else if (mime.startsWith("image")) {
                holder.typeIcon.setImageResource(R.drawable.image);
            } else if (mime.startsWith("font")) {
                holder.typeIcon.setImageResource(R.drawable.font);
            } else if (mime.startsWith("audio")) {
                holder.typeIcon.setImageResource(R.drawable.music);
            } else if (mime.startsWith("video")) {
                holder.typeIcon.setImageResource(R.drawable.video);
            } else if (mime.startsWith("text")) {
                holder.typeIcon.setImageResource(R.drawable.web);
            } else
                holder.typeIcon.setImageResource(R.drawable.file);
        }

        if (!downloadedBytes.isEmpty()) {
            // Shown as received then total, e.g. 1048576 and 5242880 give "1024 KB|5 MB".
            holder.sizeView.setText(formatSize(downloadedBytes.get(holder.getAdapterPosition()))+ "|" + formatSize(total.get(holder.getAdapterPosition())));
        }

        if (!items.isEmpty()) {
            // getMode() supplies the epoch-millisecond string that formatDate parses.
            holder.dateView.setText(formatDate(items.get(holder.getAdapterPosition()).getMode()));
        }

        if (!speeds.isEmpty()) {
            // Paused, pending and failed show a fixed string and running shows a speed; any other
            // status leaves speedView as it is.
            int status = statuses.get(holder.getAdapterPosition());

            if (status == DownloadManager.STATUS_PAUSED)
                holder.speedView.setText(context.getResources().getString(R.string.paused));
            else if (status == DownloadManager.STATUS_PENDING)
                holder.speedView.setText(context.getResources().getString(R.string.pending));
            else if (status == DownloadManager.STATUS_FAILED)
                holder.speedView.setText(context.getResources().getString(R.string.faild));
            else if (status == DownloadManager.STATUS_RUNNING) {
                // speeds can be shorter than items, so a running speed is shown only when this
                // position has an entry.
                if (speeds.size() > holder.getAdapterPosition()) {
                    // The stored speed is halved before display, e.g. 4096 becomes 2048 and shows
                    // "2 KB/s".
                    long calculated_speed = speeds.get(holder.getAdapterPosition()) / 2;
                    holder.speedView.setText(formatSize(calculated_speed) + "/s");
                }
            }
        }

        downloadedBytes.get(holder.getAdapterPosition()).equals(total.get(holder.getAdapterPosition()));

        // "theme_position" values 1 to 5 pick a palette, while 0 and any other value fall to
        // default; cases 1 to 4 use white text and case 5 black, each with its own icon tint.
        switch (pos_theme) {
            default:
                int iconColor_th0 = context.getResources().getColor(R.color.th0_icon_color);
                int xcolor_th0 = context.getResources().getColor(R.color.th0_xcolor);
                int color_th0 = context.getResources().getColor(R.color.th0_color);
                int txt_color_th0 = context.getResources().getColor(R.color.th0_txt_color);
                holder.dateView.setTextColor(txt_color_th0);
                holder.sizeView.setTextColor(txt_color_th0);
                holder.titleView.setTextColor(txt_color_th0);
                holder.speedView.setTextColor(txt_color_th0);
                holder.cancelButton.setColorFilter(iconColor_th0);
                break;
            case 1:
                int iconColor_th1 = context.getResources().getColor(R.color.th1_icon_color);
                int txt_color_th1 = context.getResources().getColor(R.color.white);
                holder.dateView.setTextColor(txt_color_th1);
                holder.sizeView.setTextColor(txt_color_th1);
                holder.titleView.setTextColor(txt_color_th1);
                holder.speedView.setTextColor(txt_color_th1);
                holder.cancelButton.setColorFilter(iconColor_th1);
                break;
            case 2:
                int iconColor_th2 = context.getResources().getColor(R.color.th2_icon_color);
                int txt_color_th2 = context.getResources().getColor(R.color.white);
                holder.dateView.setTextColor(txt_color_th2);
                holder.sizeView.setTextColor(txt_color_th2);
                holder.titleView.setTextColor(txt_color_th2);
                holder.speedView.setTextColor(txt_color_th2);
                holder.cancelButton.setColorFilter(iconColor_th2);
                break;
            case 3:
                int iconColor_th3 = context.getResources().getColor(R.color.th3_icon_color);
                int txt_color_th3 = context.getResources().getColor(R.color.white);
                holder.dateView.setTextColor(txt_color_th3);
                holder.sizeView.setTextColor(txt_color_th3);
                holder.titleView.setTextColor(txt_color_th3);
                holder.speedView.setTextColor(txt_color_th3);
                holder.cancelButton.setColorFilter(iconColor_th3);
                break;
            case 4:
                int iconColor_th4 = context.getResources().getColor(R.color.th4_icon_color);
                int txt_color_th4 = context.getResources().getColor(R.color.white);
                holder.dateView.setTextColor(txt_color_th4);
                holder.sizeView.setTextColor(txt_color_th4);
                holder.titleView.setTextColor(txt_color_th4);
                holder.speedView.setTextColor(txt_color_th4);
                holder.cancelButton.setColorFilter(iconColor_th4);
                break;
            case 5:
                int iconColor_th5 = context.getResources().getColor(R.color.th5_icon_color);
                int txt_color_th5 = context.getResources().getColor(R.color.black);
                holder.dateView.setTextColor(txt_color_th5);
                holder.sizeView.setTextColor(txt_color_th5);
                holder.titleView.setTextColor(txt_color_th5);
                holder.speedView.setTextColor(txt_color_th5);
                holder.cancelButton.setColorFilter(iconColor_th5);
                break;
        }

    }

    @NonNull
    @Override
    public DownloadingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Inflated without attaching; RecyclerView adds the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_downloading, viewGroup, false);
        return new DownloadingViewHolder(v);
    }

    /**
     * The entry leaves items and the parallel lists alike, so later rows keep their own data (speeds
     * may be shorter). An out-of-range position is logged and nothing changes.
     */
    public void removeItem(int position) {
        try {
            items.remove(position);
            downloadedBytes.remove(position);
            total.remove(position);
            progress.remove(position);
            mimeTypes.remove(position);
            statuses.remove(position);
            if (speeds.size() > position) speeds.remove(position);
            // Notified only after every list has shrunk, so rows shifted up are rebound against
            // aligned data.
            notifyItemRemoved(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    /**
     * Caches the card's views once per inflated row; deleteLayout is the tap target that binding
     * wires to deletion.
     */
    public class DownloadingViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView, speedView, sizeView, dateView;
        private ProgressBar progressBar;
        private RelativeLayout deleteLayout;
        private ImageView cancelButton, typeIcon;

        public DownloadingViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.cv_donwloading_title);
            this.speedView = itemView.findViewById(R.id.cv_down_downspeedviewer);
            this.sizeView = itemView.findViewById(R.id.tv_downloading_remind);
            this.progressBar = itemView.findViewById(R.id.cv_donwloading_pb);
            this.cancelButton = itemView.findViewById(R.id.cv_downloading_img_cancel);
            this.typeIcon = itemView.findViewById(R.id.cv_donwloading_img);
            this.dateView = itemView.findViewById(R.id.cv_downloading_date);
            ConstraintLayout mainLayout = itemView.findViewById(R.id.card_downloading_mainframe);
            this.deleteLayout = itemView.findViewById(R.id.relativeLayout5);
        }

    }
}
