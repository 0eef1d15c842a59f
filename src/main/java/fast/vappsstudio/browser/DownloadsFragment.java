/*
 * Shows two lists of the browser's downloads: active ones, whose live progress comes from the
 * system DownloadManager, and finished ones kept in a local database. It also offers a search box,
 * a clear-list action and a theme. onCreateView reads both tables newest first, drops finished
 * rows whose file is gone from the public Downloads folder, and builds the active list 60 ms
 * later. From then on a main-thread Handler calls loadDownloads every 2000 ms. Each call re-reads
 * both tables, queries DownloadManager once per active row using the numeric id held in that row's
 * link, and pushes bytes, totals, percentages, media types and statuses into the existing
 * adapters. Byte counts from each pass are saved in shared preferences under "key_downloaded", so
 * the next poll can subtract them to get the bytes moved since then.
 */
package fast.vappsstudio.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.adapter.DownloadedAdapter;
import fast.vappsstudio.browser.adapter.DownloadingAdapter;
import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.bookmark.OfflinePageSummary;
import fast.vappsstudio.browser.database.DownloadedDbHelper;
import fast.vappsstudio.browser.database.DownloadingDbHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Must be hosted by MainActivity, because the back button casts its context to that class. Views
 * are found once in onCreateView and then reused by the listeners, the delayed passes, the poll
 * and applyTheme.
 */
public class DownloadsFragment extends Fragment {
    private View rootView;
    private ConstraintLayout toolbar;
    private ConstraintLayout backFromSearchLayout;
    private ConstraintLayout searchLayout;
    private RecyclerView downloadingList;
    private RecyclerView downloadedList;

    private ConstraintLayout searchButtonLayout;
    private ConstraintLayout background;
    private ConstraintLayout backLayout;
    private ConstraintLayout emptyLayout;
    private AppCompatImageView searchBackIcon;

    private EditText searchEditText;

    private TextView noDownloadsText;
    private TextView titleText;
    private TextView downloadingCountText;
    private TextView downloadedCountText;
    private TextView downloadedLabel;
    private ImageView noDownloadsIcon;
    private ImageView searchIcon;

    private TextView downloadingLabel;
    private ImageView backArrowImage;
    private  ConstraintLayout deleteToolbar;
    private ImageView deleteIcon;
    /**
     * Active rows as read in onCreateView, newest first. Only the first adapter is built from this
     * list; later polls pass freshly read rows to updateData and never change this one.
     */
    List<OfflinePageSummary> downloadingItems;
    /**
     * Finished rows read once in onCreateView, newest first, with rows whose file is missing
     * already removed. The poll reads its own copy of the table on every run.
     */
    List<OfflinePage> downloadedItems;
    /**
     * DownloadManager ids parsed from each active row's link, aligned by index with the active
     * rows. Both one-shot passes and every poll read it, and loadDownloads clears and refills it
     * on each run.
     */
    List<Long> downloadIds;
    /**
     * System service fetched in onCreateView; every progress query in this class goes through it.
     */
    DownloadManager downloadManager;
    /**
     * Created by the 60 ms pass, and only when at least one active row exists; loadDownloads later
     * updates this same instance in place.
     */
    private DownloadingAdapter downloadingAdapter;
    /**
     * The finished-list adapter the poll updates. An emptied search replaces it, and the
     * replacement becomes the one the poll updates.
     */
    private DownloadedAdapter downloadedAdapter;
    /**
     * Carries the repeating 2000 ms poll; onDestroyView empties its queue.
     */
    private Handler handler;
    /**
     * The watcher currently attached to the search box, kept so that the next poll can detach it
     * before adding a new one. It is null until the first poll runs.
     */
    private TextWatcher searchWatcher;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         rootView = inflater.inflate(R.layout.fragment_my_download, container, false);
        toolbar = rootView.findViewById(R.id.toolbarmyDownloading_frag);

        backFromSearchLayout = rootView.findViewById(R.id.con_back_downloadds_frag);
        // Leaves search mode and shows the normal toolbar again.
        backFromSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the search watcher, once one is attached from the first
                // poll on, and that watcher puts the full newest-first finished list back before
                // the bar is hidden.
                searchEditText.setText("");
                searchEditText.clearFocus();
                try {
                    // The keyboard is closed for the edit text's window. Any NullPointerException
                    // here is only printed, and the bar is still swapped for the toolbar below.
                    InputMethodManager im = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                searchLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);



            }
        });
        // searchLayout and searchEditText are assigned after the listener above is set. This works
        // because that listener reads them only when it is clicked.
        searchLayout = rootView.findViewById(R.id.rel_search_down_frag);
        searchEditText = rootView.findViewById(R.id.edittxt_down_frag);
        searchBackIcon = rootView.findViewById(R.id.back_down_frag);
        background = rootView.findViewById(R.id.download_frag_background);
        backLayout = rootView.findViewById(R.id.con_back_myDownload_frag);

        // Hands control back to the hosting activity. The cast throws ClassCastException if the
        // fragment is placed in any other activity.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) view.getContext()).removeDownloadFragment();
                ((MainActivity) view.getContext()).restoreCurrentTab();
            }
        });
        searchButtonLayout = rootView.findViewById(R.id.con_ser_download_frag);
        searchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the search bar in place of the toolbar. Focus is requested first, so that
                // the edit text is the input the keyboard opens for.
                searchLayout.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.GONE);
                searchEditText.requestFocus();

                showKeyboard();
            }
        });
        titleText = rootView.findViewById(R.id.tv_mydownload_word_frag);
        titleText.setText(getResources().getString(R.string.downloads));
        searchIcon = rootView.findViewById(R.id.img_search_download_frag);
        backArrowImage = rootView.findViewById(R.id.img_backarrow_mydownload_frag_frag);
        noDownloadsIcon = rootView.findViewById(R.id.img_no_downloadss_frag);
        noDownloadsText = rootView.findViewById(R.id.tv_no_downloadss_frag);
        downloadingCountText = rootView.findViewById(R.id.tv_count_downloading_actvity_frag);
        downloadedCountText = rootView.findViewById(R.id.tv_count_downloaded_actvity_frag);
         downloadingLabel = rootView.findViewById(R.id.tv_downloading_tv_frag);
           downloadedLabel = rootView.findViewById(R.id.tv_downloaded_tv_frag);
        emptyLayout = rootView.findViewById(R.id.rel_nodonwload_frag);
        deleteToolbar = rootView.findViewById(R.id.con_delete_mydownloads_toolbar_frag);
        deleteIcon = rootView.findViewById(R.id.delete_img_mydownload_bin_frag);
        // Asks before wiping the whole finished-downloads table. Only the table's rows are
        // cleared, and nothing here touches the files. The visible list catches up on the next
        // poll, which finds the table empty and hides the list.
        deleteToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(getResources().getString(R.string.cleardownloadlist));
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // A helper is opened for this single call and closed right after it.
                        DownloadedDbHelper downloadedDbHelper = new DownloadedDbHelper(view.getContext());
                        downloadedDbHelper.clearAll();
                        downloadedDbHelper.close();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // getButton returns a button only after show() has built the dialog, so the
                // negative button's colour is set here rather than through the builder.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.grey_for_inco_icon));

            }
        });

        downloadingList = rootView.findViewById(R.id.rv_downloading_frag);
        // The active list, its label and its count stay hidden until the 60 ms pass finds rows.
        downloadingList.setVisibility(View.GONE);
        downloadingLabel.setVisibility(View.GONE);
        downloadingCountText.setVisibility(View.GONE);

        downloadingList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));


        // The helper is opened, read and closed in one go; only the returned list is kept.
        DownloadingDbHelper downloadingDbHelper = new DownloadingDbHelper(rootView.getContext());
        downloadingItems = downloadingDbHelper.getAll();
        downloadingDbHelper.close();
        // Newest first. The ids below, and so every list built from them, follow this order.
        Collections.reverse(downloadingItems);

        downloadedList = rootView.findViewById(R.id.rv_downloaded_frag);
        // The finished list starts hidden and is shown just below when the table has rows.
        downloadedList.setVisibility(View.GONE);
         downloadedLabel.setVisibility(View.GONE);
        downloadedCountText.setVisibility(View.GONE);

        downloadedList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        DownloadedDbHelper downloadedDbHelper = new DownloadedDbHelper(rootView.getContext());
        downloadedItems = downloadedDbHelper.getAll();
        downloadedDbHelper.close();
        Collections.reverse(downloadedItems);

        // With rows present, the finished list is shown at once. The test uses the count before
        // missing files are pruned, so a table whose files are all gone still takes this branch
        // and shows a count of (0).
        if (downloadedItems.size() > 0) {
            emptyLayout.setVisibility(View.GONE);

            downloadedList.setVisibility(View.VISIBLE);
             downloadedLabel.setVisibility(View.VISIBLE);
            downloadedCountText.setVisibility(View.VISIBLE);
             // drop entries whose file no longer exists in the Downloads folder
             for(int i =0 ;i < downloadedItems.size(); i++) {

                 // The row's title is taken as the file name inside the public Downloads
                 // directory. A row whose title does not match a file there counts as missing.
                 String filename = downloadedItems.get(i).getTitle();
                 File directory = Environment
                         .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                 File file = new File(directory, filename);
                 if(!file.exists()){
                     // The row is removed from the table as well as from the list, so it does not
                     // come back on the next poll. After remove(i) the next item moves into slot
                     // i, so i-- makes the loop check it. For example, with [a, b, c] and b
                     // missing, i goes 1, then 0, then 1 again, and c is checked next.
                     downloadedDbHelper.deleteById(downloadedItems.get(i).getId());
                     downloadedItems.remove(i);
                     i--;
                 }

             }

            // Built from the pruned list; this is the instance that loadDownloads later refreshes
            // through updateItems.
            downloadedAdapter = new DownloadedAdapter(downloadedItems,rootView.getContext());

            downloadedList.setAdapter(downloadedAdapter);

            // Shows the count in brackets after a space, for example " (3)" for three rows.
            downloadedCountText.setText(" " + "(" + String.valueOf(downloadedItems.size()) + ")");

        } else {
            // An adapter is created even for an empty table, so the poll has one to update once
            // rows appear.
            downloadedAdapter = new DownloadedAdapter(downloadedItems,rootView.getContext());

            downloadedList.setAdapter(downloadedAdapter);
            emptyLayout.setVisibility(View.VISIBLE);
            downloadedList.setVisibility(View.GONE);
             downloadedLabel.setVisibility(View.GONE);
            downloadedCountText.setVisibility(View.GONE);
        }


        // downloadIds is built in the same order as downloadingItems; every poll builds it again
        // from the rows it re-reads.
        downloadIds = new ArrayList<>();

        for (int i = 0; i < downloadingItems.size(); i++) {
            // Each link holds a DownloadManager id as decimal text. A link that is not a number
            // throws NumberFormatException here and ends onCreateView.
            downloadIds.add(i, Long.parseLong(downloadingItems.get(i).getLink()));

        }

        // Fetched before the delayed passes below, which all query it.
        downloadManager = (DownloadManager) rootView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // Runs once, 80 ms after creation, so after the 60 ms pass below even though it is posted
        // first. Its save overwrites the list that pass stored with counts taken about 20 ms
        // later, and the first poll's deltas are measured from this snapshot.
        Handler h4 = new Handler(Looper.getMainLooper());
        long delay4 = 80L;
        h4.postDelayed(new Runnable() {
            public void run() {
                // The current byte counts, saved as the baseline for the next delta.
                ArrayList<Long> bytes = new ArrayList<>();
                for (int i = 0; i < downloadIds.size(); i++) {
                    long id = downloadIds.get(i);
                    // Filtering by one id gives at most one row. moveToFirst is false once
                    // DownloadManager no longer has that id.
                    Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                    if (c.moveToFirst()) {

                        int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long size = c.getLong(sizeIndex);

                        bytes.add(i, size);

                    } else {
                        // An id DownloadManager no longer knows keeps its place with no bytes.
                        bytes.add(i, 0L);
                    }
                    // Each cursor is closed inside the loop, so only one is open at a time however
                    // many ids there are.
                    c.close();
                }
                // The saved list has one entry per id in downloadIds order, which is the index the
                // first poll's delta loop pairs against.
                saveLongList(bytes, "key_downloaded");

            }
        }, delay4);


        // Runs once, 60 ms after creation, and builds the active list's adapter from
        // downloadingItems. No other code in this class creates downloadingAdapter.
        Handler handler3 = new Handler(Looper.getMainLooper());
        long delay3 = 60L;
        handler3.postDelayed(new Runnable() {
            public void run() {
                ArrayList<Long> bytes = new ArrayList<>();
                ArrayList<Long> total = new ArrayList<>();
                ArrayList<String> mimes = new ArrayList<>();
                ArrayList<Long> speeds = new ArrayList<>();
                ArrayList<Long> percents = new ArrayList<>();
                ArrayList<Integer> statuslist = new ArrayList<>();

                // Uses downloadingItems from onCreateView; downloadIds has the same length and
                // order at this point, because no poll has rebuilt it yet.
                if (downloadingItems.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    downloadingList.setVisibility(View.VISIBLE);
                    downloadingCountText.setVisibility(View.VISIBLE);
                    downloadingLabel.setVisibility(View.VISIBLE);

                    long size = 0;
                    long totalbytes = 0;
                    String mime = null;
                    int status = 0;
                    for (int i = 0; i < downloadIds.size(); i++) {
                        long id = downloadIds.get(i);
                        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                        if (c.moveToFirst()) {

                            int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int mimeIndex = c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                            size = c.getLong(sizeIndex);
                            totalbytes = c.getLong(totalIndex);
                            mime = c.getString(mimeIndex);
                            status = c.getInt(statusIndex);
                        } else {
                            // A dropped id shows no data rather than the previous row's.
                            size = 0;
                            totalbytes = 0;
                            mime = null;
                            status = 0;
                        }
                        c.close();
                        // Each of the four lists gains exactly one entry per id, so index i in
                        // every list refers to the same download as downloadingItems.get(i).
                        bytes.add(i, size);
                        total.add(i, totalbytes);
                        mimes.add(i, mime);
                        statuslist.add(i, status);

                    }


                    // Stores the first baseline so that a later poll can compute byte deltas.
                    saveLongList(bytes, "key_downloaded");


                    if (!bytes.isEmpty()) {
                        for (int i = 0; i < total.size(); i++) {
                            // Integer percent: a total of 5,000,000 gives j = 50,000, and
                            // 1,250,000 bytes gives 1,250,000 / 50,000 = 25. A total below 100,
                            // including 0 or a negative size, makes j zero or less, and the
                            // percent stays 0.
                            long j = total.get(i) / 100;
                            long progress = 0;
                            if (j > 0) {
                                progress = bytes.get(i) / j;
                            }

                            percents.add(i, progress);

                        }
                    }



                    // bytes has one entry per id, so this is the number of active rows.
                    downloadingCountText.setText(" " + "(" + String.valueOf(bytes.size()) + ")");


                    // speeds is still empty here, since no baseline existed before this pass, so
                    // the adapter gets no speed entries on its first build.
                    downloadingAdapter = new DownloadingAdapter(downloadingItems, bytes, total, speeds, percents, mimes, statuslist, rootView.getContext());
                    downloadingList.setAdapter(downloadingAdapter);


                } else {
                    // With no active rows the empty layout is shown. The check just below hides it
                    // again when finished rows exist, so in this pass it stays visible only when
                    // both lists are empty.
                    emptyLayout.setVisibility(View.VISIBLE);
                    downloadingList.setVisibility(View.GONE);
                    downloadingLabel.setVisibility(View.GONE);
                    downloadingCountText.setVisibility(View.GONE);
                }

                if (downloadedItems.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                }


            }
        }, delay3);
        // refresh both lists every two seconds
        handler = new Handler(Looper.getMainLooper());
        int delay1 = 2000;
        // Each run schedules the next one, so polling continues every 2000 ms until onDestroyView.
        // Each run also posts loadDownloads' own work 50 ms later.
        handler.postDelayed(new Runnable() {
            public void run() {
                loadDownloads();
                // loadDownloads only posts its work and returns, so this repost happens right away
                // and runs stay about 2000 ms apart.
                handler.postDelayed(this, delay1);
            }
        }, delay1);


        // Runs last, after every view it colours has been found.
        applyTheme();


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears only this handler's queue, which stops further polls. The one-shot passes and the
        // 50 ms posts from loadDownloads use other Handler instances and are not removed by this
        // call.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Stores the longs as a JSON array of decimal strings under key in the "pref" file.
     * loadStringList reads them back as strings, and the poll parses them with Long.parseLong.
     * apply() writes to disk later but updates the in-memory values at once, so the next read in
     * this process sees the new list.
     */
    private void saveLongList(ArrayList<Long> ids, String key) {

        List<String> idList = new ArrayList<>();

        for (int i = 0; i < ids.size(); i++) {
            idList.add(i, String.valueOf(ids.get(i)));

        }
        // Also sets the shared prefs field, which loadStringList reassigns the same way.
        prefs = rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(idList);
        editor.putString(key, json);
        editor.apply();

    }

    /**
     * Does its refresh 50 ms after being called, on the main looper, and in the meantime replaces
     * the search box's watcher. The posted run refreshes the active side first (ids, queries,
     * speed, percent, adapter update, new baseline), then re-reads the finished table and updates
     * that adapter and its count.
     */
    private void loadDownloads() {
        int delay2 = 50;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fresh lists on every run, so nothing carries over from the last poll except the
                // baseline saved in preferences.
                ArrayList<Long> bytes = new ArrayList<>();
                ArrayList<Long> total = new ArrayList<>();
                ArrayList<Long> speeds = new ArrayList<>();
                ArrayList<Long> percents = new ArrayList<>();
                ArrayList<Integer> statuslist = new ArrayList<>();
                ArrayList<String> mimes = new ArrayList<>();

                // The downloading rows are re-read on every poll to decide visibility and feed
                // updateData, newest first, and the ids are taken again from them, so a row that
                // was cancelled or finished meanwhile leaves no progress behind.
                DownloadingDbHelper downloadingDbHelper = new DownloadingDbHelper(rootView.getContext());
                List<OfflinePageSummary> pageSummaries = downloadingDbHelper.getAll();
                downloadingDbHelper.close();
                Collections.reverse(pageSummaries);
                downloadIds.clear();
                for (OfflinePageSummary row : pageSummaries) {
                    downloadIds.add(Long.parseLong(row.getLink()));
                }


                // Tests pageSummaries, which is read again on every run, not downloadingItems,
                // which stays as it was in onCreateView.
                if (pageSummaries.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    downloadingList.setVisibility(View.VISIBLE);
                    downloadingLabel.setVisibility(View.VISIBLE);
                    downloadingCountText.setVisibility(View.VISIBLE);
                    long size = 0;
                    long totalbytes = 0;
                    int status = 0;
                    String mime = null;
                    // Same query pattern as the 60 ms pass, now driven by the rebuilt ids.
                    for (int i = 0; i < downloadIds.size(); i++) {
                        long id = downloadIds.get(i);
                        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                        if (c.moveToFirst()) {

                            int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int mimeIndex = c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                            size = c.getLong(sizeIndex);
                            totalbytes = c.getLong(totalIndex);
                            mime = c.getString(mimeIndex);
                            status = c.getInt(statusIndex);

                        } else {
                            size = 0;
                            totalbytes = 0;
                            mime = null;
                            status = 0;
                        }
                        c.close();
                        bytes.add(i, size);


                        total.add(i, totalbytes);
                        mimes.add(i, mime);
                        statuslist.add(i, status);


                    }

                    // bytes downloaded since the previous poll
                    ArrayList<String> savedBytes = loadStringList("key_downloaded");
                    // A delta is recorded only where the previous save has an entry at the same
                    // index, so speeds can be shorter than bytes. For example, 3,000,000 bytes
                    // now against 2,400,000 stored gives 600,000 bytes over the last interval.
                    for (int i = 0; i < bytes.size(); i++) {
                        if (savedBytes.size() > i) {
                            long prev = Long.parseLong(savedBytes.get(i));

                            long sub = bytes.get(i) - prev;

                            speeds.add(i, sub);
                        }

                    }

                    // Same integer percent as the 60 ms pass; totals under 100 give 0.
                    for (int i = 0; i < total.size(); i++) {
                        long j = total.get(i) / 100;
                        long progress = 0;
                        if (j > 0) {
                            progress = bytes.get(i) / j;
                        }

                        percents.add(i, progress);

                    }

                    // updateData receives the freshly read rows together with lists aligned to
                    // them by index, so rows added or removed since the last poll reach the
                    // adapter along with their numbers.
                    if (bytes.size() > 0) {
                        downloadingAdapter.updateData(pageSummaries, bytes, total, speeds, percents, mimes, statuslist);
                    }

                    // Saved only after the deltas above are computed; saving first would make the
                    // loop read back the same counts and every delta would be zero.
                    saveLongList(bytes, "key_downloaded");

                } else {
                    // Shown here; the finished-rows check below hides it again when that table has
                    // rows.
                    emptyLayout.setVisibility(View.VISIBLE);
                    downloadingList.setVisibility(View.GONE);
                    downloadingCountText.setVisibility(View.GONE);
                    downloadingLabel.setVisibility(View.GONE);
                }


                // Reads the finished rows on every poll, newest first. The missing-file pruning
                // from onCreateView is not repeated here.
                DownloadedDbHelper downloadedDbHelper = new DownloadedDbHelper(rootView.getContext());
                List<OfflinePage> pageList = downloadedDbHelper.getAll();
                downloadedDbHelper.close();
                Collections.reverse(pageList);
                if (pageList.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    downloadedList.setVisibility(View.VISIBLE);
                    downloadedCountText.setVisibility(View.VISIBLE);
                    downloadedLabel.setVisibility(View.VISIBLE);
                    if (pageList != null) {
                        if (downloadedAdapter != null) {
                            // Updates the adapter created in onCreateView, or the one an emptied
                            // search put back. Search results use separate adapters, so they are
                            // not refreshed by this call.
                            downloadedAdapter.updateItems(pageList);
                        }
                    }


                    // The count follows the table, so it drops to nothing visible after a clear,
                    // when the else branch hides it.
                    downloadedCountText.setText(" " + "(" + String.valueOf(pageList.size()) + ")");
                } else {
                    // Reached when the table is empty, for example after the clear action; the
                    // list, its label and its count are hidden.
                    downloadedList.setVisibility(View.GONE);
                    downloadedCountText.setVisibility(View.GONE);
                    downloadedLabel.setVisibility(View.GONE);
                }


            }
        }, delay2);

        // Each poll puts its watcher in place of the last one, so one keystroke runs one search.
        searchEditText.removeTextChangedListener(searchWatcher);
        // Only afterTextChanged does anything. Non-empty text shows a filtered copy of the table
        // in a new adapter, and empty text rebuilds the full list and makes it the polled adapter
        // again.
        searchWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                // Called for every edit, including the setText("") made by the search bar's back
                // button.
                String text = s.toString();

                if (!text.equals("")) {
                    // The adapter holding search results is a local, so it is never the one the
                    // poll updates.
                    final DownloadedAdapter searchAdapter;
                    DownloadedDbHelper downloadedDbHelper = new DownloadedDbHelper(rootView.getContext());
                    List<OfflinePage> downList = downloadedDbHelper.getAll();
                    List<OfflinePage> searchResults = new ArrayList<>();


                    // Matches are case-insensitive substrings of the title or the link.
                    // StringUtils.containsIgnoreCase returns false when either argument is null,
                    // so a row with a null title and link never matches. Results keep the order
                    // getAll returns and are not reversed as the main list is.
                    for (int i = 0; i < downList.size(); i++) {

                        String name = downList.get(i).getTitle();
                        String url = downList.get(i).getLink();
                        String size = downList.get(i).getDate();
                        String time = downList.get(i).getMode();


                        if (StringUtils.containsIgnoreCase(name, text) || StringUtils.containsIgnoreCase(url, text)) {
                            downloadedDbHelper.close();

                            // Each match is copied field by field into a new OfflinePage, so the
                            // search list holds objects separate from the ones in downList.
                            OfflinePage offlinePage = new OfflinePage();
                            offlinePage.setId(downList.get(i).getId());
                            offlinePage.setTitle(downList.get(i).getTitle());
                            offlinePage.setLink(downList.get(i).getLink());
                            offlinePage.setLocation(downList.get(i).getLocation());
                            offlinePage.setDate(downList.get(i).getDate());
                            offlinePage.setImage(downList.get(i).getImage());
                            offlinePage.setMode(downList.get(i).getMode());


                            searchResults.add(offlinePage);


                        }


                    }


                    // Showing this adapter detaches the polled one from the list. Until the text
                    // is emptied, polls keep calling updateItems on the detached
                    // downloadedAdapter, and the results on screen change only as the user types.
                    searchAdapter = new DownloadedAdapter(searchResults, rootView.getContext());
                    downloadedList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
                    downloadedList.setAdapter(searchAdapter);

                }


                // Empty text brings back the full table newest first, as at start but without the
                // missing-file pruning.
                if (text.equals("")) {
                    DownloadedDbHelper downloadedDbHelper1 = new DownloadedDbHelper(rootView.getContext());
                    List<OfflinePage> downList = downloadedDbHelper1.getAll();

                    Collections.reverse(downList);
                    DownloadedAdapter restoredAdapter = new DownloadedAdapter(downList, rootView.getContext());
                    // The restored list is the one the poll keeps up to date.
                    downloadedAdapter = restoredAdapter;

                    // Looks up the same RecyclerView as downloadedList by its id; a
                    // NullPointerException is only printed.
                    try {
                        ((RecyclerView) rootView.findViewById(R.id.rv_downloaded_frag)).setAdapter(restoredAdapter);
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }

                    downloadedDbHelper1.close();

                }


            }

        };
        // From here on, one keystroke runs this watcher only, until the next poll replaces it.
        searchEditText.addTextChangedListener(searchWatcher);


    }

    /**
     * Reads theme_position from the "pref" file, 0 when absent, and colours the same set of views
     * in every branch. Bars get the theme's x colour, lists and the background get its back
     * colour, texts and icon tints get its text colour, and the hint gets its hint colour. Called
     * only from onCreateView, so a theme change shows the next time the view is created.
     */
    private void applyTheme() {
        SharedPreferences sharedPreferences2 = rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        int themePosition = sharedPreferences2.getInt("theme_position", 0);


        // Positions 1 to 4 use white text and icons with their own th1 to th4 palettes.
        if (themePosition == 1) {
            int backColor = getResources().getColor(R.color.th1_color);
            int xColor = getResources().getColor(R.color.th1_xcolor);
            int txtColor = getResources().getColor(R.color.white);
            int hintColor = getResources().getColor(R.color.th1_txt_color);
            searchLayout.setBackgroundColor(xColor);
            searchBackIcon.clearColorFilter();
            searchBackIcon.setColorFilter(txtColor);


            searchEditText.setBackgroundColor(xColor);
            searchEditText.setHintTextColor(hintColor);
            searchEditText.setTextColor(txtColor);
            toolbar.setBackgroundColor(xColor);
            downloadingList.setBackgroundColor(backColor);
            downloadedList.setBackgroundColor(backColor);
            downloadedLabel.setTextColor(txtColor);
            downloadingCountText.setTextColor(txtColor);
            downloadedCountText.setTextColor(txtColor);

            background.setBackgroundColor(backColor);
            noDownloadsIcon.clearColorFilter();
            noDownloadsIcon.setColorFilter(txtColor);
            noDownloadsText.setTextColor(txtColor);
            downloadingLabel.setTextColor(txtColor);
            titleText.setTextColor(txtColor);
            searchIcon.clearColorFilter();
            searchIcon.setColorFilter(txtColor);
            backArrowImage.clearColorFilter();
            backArrowImage.setColorFilter(txtColor);
            deleteIcon.clearColorFilter();
            deleteIcon.setColorFilter(txtColor);
        } else if (themePosition == 2) {
            int backColor = getResources().getColor(R.color.th2_color);
            int xColor = getResources().getColor(R.color.th2_xcolor);
            int txtColor = getResources().getColor(R.color.white);
            int hintColor = getResources().getColor(R.color.th2_txt_color);
            searchLayout.setBackgroundColor(xColor);
            searchBackIcon.clearColorFilter();
            searchBackIcon.setColorFilter(txtColor);
            searchEditText.setBackgroundColor(xColor);
            searchEditText.setHintTextColor(hintColor);
            searchEditText.setTextColor(txtColor);

            toolbar.setBackgroundColor(xColor);
            downloadingList.setBackgroundColor(backColor);
            downloadedList.setBackgroundColor(backColor);
            downloadedLabel.setTextColor(txtColor);
            downloadingCountText.setTextColor(txtColor);
            downloadedCountText.setTextColor(txtColor);
            background.setBackgroundColor(backColor);
            noDownloadsIcon.clearColorFilter();
            noDownloadsIcon.setColorFilter(txtColor);
            noDownloadsText.setTextColor(txtColor);
            downloadingLabel.setTextColor(txtColor);
            titleText.setTextColor(txtColor);
            searchIcon.clearColorFilter();
            searchIcon.setColorFilter(txtColor);
            backArrowImage.clearColorFilter();
            backArrowImage.setColorFilter(txtColor);
            deleteIcon.clearColorFilter();
            deleteIcon.setColorFilter(txtColor);
        } else if (themePosition == 3) {
            int backColor = getResources().getColor(R.color.th3_color);
            int xColor = getResources().getColor(R.color.th3_xcolor);
            int txtColor = getResources().getColor(R.color.white);
            int hintColor = getResources().getColor(R.color.th3_txt_color);
            searchLayout.setBackgroundColor(xColor);
            searchBackIcon.clearColorFilter();
            searchBackIcon.setColorFilter(txtColor);
            searchEditText.setBackgroundColor(xColor);
            searchEditText.setHintTextColor(hintColor);
            searchEditText.setTextColor(txtColor);

            toolbar.setBackgroundColor(xColor);
            downloadingList.setBackgroundColor(backColor);
            downloadedList.setBackgroundColor(backColor);
            downloadedLabel.setTextColor(txtColor);
            downloadingCountText.setTextColor(txtColor);
            downloadedCountText.setTextColor(txtColor);
            background.setBackgroundColor(backColor);
            noDownloadsIcon.clearColorFilter();
            noDownloadsIcon.setColorFilter(txtColor);
            noDownloadsText.setTextColor(txtColor);
            downloadingLabel.setTextColor(txtColor);
            titleText.setTextColor(txtColor);
            searchIcon.clearColorFilter();
            searchIcon.setColorFilter(txtColor);
            backArrowImage.clearColorFilter();
            backArrowImage.setColorFilter(txtColor);
            deleteIcon.clearColorFilter();
            deleteIcon.setColorFilter(txtColor);
        } else if (themePosition == 4) {
            int backColor = getResources().getColor(R.color.th4_color);
            int xColor = getResources().getColor(R.color.th4_xcolor);
            int txtColor = getResources().getColor(R.color.white);
            int hintColor = getResources().getColor(R.color.th4_txt_color);
            searchLayout.setBackgroundColor(xColor);
            searchBackIcon.clearColorFilter();
            searchBackIcon.setColorFilter(txtColor);
            searchEditText.setBackgroundColor(xColor);
            searchEditText.setHintTextColor(hintColor);
            searchEditText.setTextColor(txtColor);

            toolbar.setBackgroundColor(xColor);
            downloadingList.setBackgroundColor(backColor);
            downloadedList.setBackgroundColor(backColor);
            downloadedLabel.setTextColor(txtColor);
            downloadingCountText.setTextColor(txtColor);
            downloadedCountText.setTextColor(txtColor);
            background.setBackgroundColor(backColor);
            noDownloadsIcon.clearColorFilter();
            noDownloadsIcon.setColorFilter(txtColor);
            noDownloadsText.setTextColor(txtColor);
            downloadingLabel.setTextColor(txtColor);
            titleText.setTextColor(txtColor);
            searchIcon.clearColorFilter();
            searchIcon.setColorFilter(txtColor);
            backArrowImage.clearColorFilter();
            backArrowImage.setColorFilter(txtColor);
            deleteIcon.clearColorFilter();
            deleteIcon.setColorFilter(txtColor);

        } else if (themePosition == 5) {
            int backColor = getResources().getColor(R.color.th5_color);
            int xColor = getResources().getColor(R.color.th5_xcolor);
            // Position 5 is the only palette with black text and icons.
            int txtColor = getResources().getColor(R.color.black);
            int hintColor = getResources().getColor(R.color.th5_txt_color);
            searchLayout.setBackgroundColor(xColor);
            searchBackIcon.clearColorFilter();
            searchBackIcon.setColorFilter(txtColor);
            searchEditText.setBackgroundColor(xColor);
            searchEditText.setHintTextColor(hintColor);
            searchEditText.setTextColor(txtColor);

            toolbar.setBackgroundColor(xColor);
            downloadingList.setBackgroundColor(backColor);
            downloadedList.setBackgroundColor(backColor);
            downloadedLabel.setTextColor(txtColor);
            downloadingCountText.setTextColor(txtColor);
            downloadedCountText.setTextColor(txtColor);
            background.setBackgroundColor(backColor);
            noDownloadsIcon.clearColorFilter();
            noDownloadsIcon.setColorFilter(txtColor);
            noDownloadsText.setTextColor(txtColor);
            downloadingLabel.setTextColor(txtColor);
            titleText.setTextColor(txtColor);
            searchIcon.clearColorFilter();
            searchIcon.setColorFilter(txtColor);
            backArrowImage.clearColorFilter();
            backArrowImage.setColorFilter(txtColor);
            deleteIcon.clearColorFilter();
            deleteIcon.setColorFilter(txtColor);
        } else {
            // Covers 0 and any value outside 1 to 5. Its hint uses the inco colour rather than a
            // th0 one.
            int backColor = getResources().getColor(R.color.th0_color);
            int xColor = getResources().getColor(R.color.th0_xcolor);
            int txtColor = getResources().getColor(R.color.th0_txt_color);
            int hintColor = getResources().getColor(R.color.inco);
            searchLayout.setBackgroundColor(xColor);
            searchBackIcon.clearColorFilter();
            searchBackIcon.setColorFilter(txtColor);
            searchEditText.setBackgroundColor(xColor);

            searchEditText.setHintTextColor(hintColor);
            searchEditText.setTextColor(txtColor);

            toolbar.setBackgroundColor(xColor);
            downloadingList.setBackgroundColor(backColor);
            downloadedList.setBackgroundColor(backColor);
            downloadedLabel.setTextColor(txtColor);
            downloadingCountText.setTextColor(txtColor);

            downloadedCountText.setTextColor(txtColor);
            background.setBackgroundColor(backColor);
            noDownloadsIcon.clearColorFilter();
            noDownloadsIcon.setColorFilter(txtColor);
            noDownloadsText.setTextColor(txtColor);
            downloadingLabel.setTextColor(txtColor);
            titleText.setTextColor(txtColor);
            searchIcon.clearColorFilter();
            searchIcon.setColorFilter(txtColor);
            backArrowImage.clearColorFilter();
            backArrowImage.setColorFilter(txtColor);
            deleteIcon.clearColorFilter();
            deleteIcon.setColorFilter(txtColor);

        }
    }

    /**
     * The "pref" preferences. saveLongList and loadStringList reassign it before each use, while
     * applyTheme reads its own local copy.
     */
    SharedPreferences prefs;

    /**
     * Asks for the soft keyboard on the search box with SHOW_IMPLICIT. A null service is skipped,
     * and a NullPointerException is only printed.
     */
    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the list saved by saveLongList. Gson gives null when nothing is stored under the key.
     * In this class "key_downloaded" is read only after onCreateView's 80 ms pass has written it.
     */
    public ArrayList<String> loadStringList(String key) {
        // Same file as saveLongList, so a key written there is found here.
        prefs = rootView.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = prefs.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        // Elements come back as decimal strings; callers parse them with Long.parseLong.
        return gson.fromJson(json, type);
    }

}
