/*
 * Shows downloads still in progress and finished downloads in two lists, and keeps the first list
 * live by polling the system DownloadManager. onCreate reads both database tables newest first and
 * deletes finished rows whose file is gone from the public Downloads folder. It then posts three
 * tasks on the main looper: one at 60 ms that builds the downloading adapter, one at 80 ms that
 * saves a first byte snapshot, and a loop that calls refreshDownloads every 2000 ms until
 * onDestroy. Each refresh re-reads both tables and queries the manager once per download id. It
 * works out percent and speed from the current bytes and the snapshot stored under key_downloaded
 * in the "pref" preferences, pushes the results to the adapters, and re-registers the search
 * watcher that filters finished downloads by title or link. applyTheme colours every view from the
 * theme index stored in the same preferences file.
 */
package fast.vappsstudio.browser;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The screen has no state of its own beyond these fields. Both lists are rebuilt from the database
 * helpers and the DownloadManager on every refresh tick.
 */
public class MyDownloads extends AppCompatActivity {
    //Back and search
    private ConstraintLayout backButtonLayout, searchBackLayout, toolbarLayout, searchLayout, contentLayout;
    private EditText searchEditText;
    private ImageView backArrowImage, searchIcon;
    private AppCompatImageView searchBackIcon;
    private TextView titleText,downloadedCountText, downloadingCountText, noDownloadsText, downloadedLabel, downloadingLabel;
    private ConstraintLayout searchButtonLayout, noDownloadsLayout;
    /**
     * This field is reassigned to the "pref" file on each load or save. applyTheme reads the theme
     * index from that same file.
     */
    SharedPreferences prefs;

    private ConstraintLayout deleteToolbarLayout;
    private ImageView deleteIcon;
    private RecyclerView downloadingRecycler,downloadedRecycler;
    private DownloadingAdapter downloadingAdapter;
    private DownloadedAdapter downloadedAdapter;

    /**
     * Holds the downloading rows as read in onCreate, newest first. Only the 60 ms task hands this
     * list to the adapter; refresh ticks pass freshly read rows instead.
     */
    List<OfflinePageSummary>downloadingList;
    /**
     * Holds the finished rows, newest first. Rows whose file was missing from Downloads have
     * already been removed, in onCreate.
     */
    List<OfflinePage>downloadedList;

    /**
     * Holds the DownloadManager ids parsed from each downloading row's link, in display order. The
     * per-download lists built from it share its indexes, so the rows and ids must stay aligned.
     */
    List<Long>downloadIds;
    DownloadManager downloadManager;
    private ImageView noDownloadsIcon;
    /**
     * Posts the 2000 ms refresh loop. onDestroy clears only what was posted through this handler;
     * the 50, 60 and 80 ms tasks each go through their own Handler.
     */
    private Handler handler;
    /**
     * Holds the watcher that refreshDownloads last added to searchEditText, so the next tick can
     * remove it before adding a new one. It is null until the first refresh.
     */
    private TextWatcher searchWatcher;

    /**
     * Does its table reads and manager queries in a task posted 50 ms later on the main looper.
     * Without waiting for that task, it swaps the search watcher at once.
     */
    private void refreshDownloads(){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A helper is opened and closed on each tick, so rows added or removed since the
                // last tick are picked up here.
                DownloadingDbHelper db1=new DownloadingDbHelper(MyDownloads.this);
                List<OfflinePageSummary>pageSummaries=db1.getAll();
                db1.close();
                // Newest first, the order downloadIds is built in, here again from these rows.
                Collections.reverse(pageSummaries);
                downloadIds.clear();
                for (OfflinePageSummary row : pageSummaries) {
                    // The link column of a downloading row holds the numeric DownloadManager id. A
                    // value that is not a number makes Long.parseLong throw, which ends this
                    // tick's task.
                    downloadIds.add(Long.parseLong(row.getLink()));
                }
                int _loop = 0;
                // With no downloading rows, the downloading section is hidden and the empty-state
                // layout is shown. The finished section further down can hide the empty state
                // again.
                if(pageSummaries.size()>0){
                    noDownloadsLayout.setVisibility(View.GONE);
                    downloadingRecycler.setVisibility(View.VISIBLE);
                    downloadingLabel.setVisibility(View.VISIBLE);

                    downloadingCountText.setVisibility(View.VISIBLE);
                    // These parallel lists are indexed like downloadIds: entry k in each describes
                    // downloadIds.get(k).
                    ArrayList<Long> bytes = new ArrayList<Long>();
                    ArrayList<Long> total = new ArrayList<Long>();
                    ArrayList<String> mimes = new ArrayList<String>();
                    ArrayList<Long> speeds = new ArrayList<Long>();
                    ArrayList<Long> percents = new ArrayList<Long>();
                    ArrayList<Integer> statuslist=new ArrayList<Integer>();
                    long downbytes = 0;
                    long totalbytes = 0;
                    String media_type = null;
                    int status_type = 0;
                    // bytes, total, mimes and statuslist are filled at the same index as downloadIds,
                    // and the adapter relies on that position match.
                    while (_loop < downloadIds.size()) {
                        // Each query filters the manager to a single id. moveToFirst returns false
                        // when the manager no longer holds that id.
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadIds.get(_loop));
                        Cursor cursor = downloadManager.query(q);
                        if (cursor.moveToFirst()) {
                            // The literal column names read the same columns that the 60 ms task
                            // reads through the DownloadManager constants.
                            int columnIndex = cursor.getColumnIndex("bytes_so_far");
                            downbytes = cursor.getLong(columnIndex);
                            int columnIndex4 = cursor.getColumnIndex("total_size");
                            totalbytes = cursor.getLong(columnIndex4);
                            int columnIndex5 = cursor.getColumnIndex("media_type");
                            media_type = cursor.getString(columnIndex5);

                            //Status type
                            int statusIndex=cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            status_type=cursor.getInt(statusIndex);

                        } else {
                            // A dropped id shows no data rather than the previous row's.
                            downbytes = 0;
                            totalbytes = 0;
                            media_type = null;
                            status_type = 0;
                        }
                        // The cursor is closed on every pass, found or not, before the next id is
                        // queried.
                        cursor.close();
                        // Adding at _loop appends, because _loop always equals the current size of
                        // each list.
                        bytes.add(_loop, downbytes);
                        total.add(_loop, totalbytes);
                        mimes.add(_loop, media_type);
                        statuslist.add(_loop,status_type);
                        _loop++;
                    }
                    ArrayList<String> savedBytes;
                    // Values come back as strings, because saveLongList stores each long as text.
                    // They are turned back into numbers with Long.parseLong.
                    savedBytes = loadStringList("key_downloaded");
                    // savedBytes holds the snapshot from the previous tick. Before the first
                    // refresh, the 80 ms task has saved one, even when it is an empty list, so a
                    // parse is never attempted on a missing value.
                    int z2t = 0;
                    while (z2t < bytes.size()) {
                        int size = savedBytes.size();
                        if (size > z2t) {
                            // Speed is the bytes gained since the last saved snapshot. Snapshots
                            // are written every tick, so this is bytes per two-second interval.
                            // For example, a stored 40000 and a current 90000 give 50000. An entry
                            // is added only where a stored value exists at the same index, so speeds
                            // can be shorter than bytes.
                            speeds.add(z2t, bytes.get(z2t) - Long.parseLong(savedBytes.get(z2t)));
                        }
                        z2t = z2t + 1;
                    }
                    int i = 0;
                    // Percent is bytes divided by one hundredth of the total, in whole numbers. A
                    // total of 2,000,000 gives t5 = 20,000, and 500,000 bytes then gives 25. A
                    // total under 100, including 0 or a negative size, makes t5 zero or less and
                    // so gives 0.
                    while (i < total.size()) {
                        long t5 = total.get(i) / 100;
                        if (t5 > 0) {
                            percents.add(i, bytes.get(i) / t5);
                        } else {
                            percents.add(i, (long) 0);
                        }
                        i++;
                    }
                    if (bytes.size()>0)
                    {
                        // bytes is non-empty only when downloading rows exist; rows are added only
                        // from the tabs, so they existed in onCreate, where the 60 ms task
                        // creates downloadingAdapter.
                        downloadingAdapter.updateData(pageSummaries,bytes,total,speeds,percents,mimes,statuslist);
                    }
                    //Save them
                    saveLongList(bytes, "key_downloaded");
                } else {
                    noDownloadsLayout.setVisibility(View.VISIBLE);
                    downloadingRecycler.setVisibility(View.GONE);
                    downloadingCountText.setVisibility(View.GONE);
                    downloadingLabel.setVisibility(View.GONE);
                }


                // The finished table is also re-read on every tick, so rows cleared by the delete
                // dialog disappear from the screen within one tick.
                DownloadedDbHelper db2=new DownloadedDbHelper(MyDownloads.this);
                List<OfflinePage>pageList=db2.getAll();
                db2.close();
                Collections.reverse(pageList);
                if(pageList.size()>0){
                    noDownloadsLayout.setVisibility(View.GONE);
                    downloadedRecycler.setVisibility(View.VISIBLE);
                    downloadedCountText.setVisibility(View.VISIBLE);
                    downloadedLabel.setVisibility(View.VISIBLE);

                    // Outside a search, downloadedAdapter is the adapter shown on the recycler;
                    // onCreate sets it in both branches, and emptying the search replaces it.
                    // While search results are shown, this update changes the stored adapter's
                    // data, not what is on screen.
                    if (pageList!=null&&downloadedAdapter!=null){
                        downloadedAdapter.updateItems(pageList);
                    }

                    // The count shows in parentheses after the label; three rows give " (3)".
                    downloadedCountText.setText(" ("+String.valueOf(pageList.size())+")");

                }else { downloadedRecycler.setVisibility(View.GONE);
                    downloadedCountText.setVisibility(View.GONE);
                    downloadedLabel.setVisibility(View.GONE);
                }

            }
        },50);
        //Searching, with this tick's watcher in place of the last one
        searchEditText.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so each keystroke re-reads the finished table and builds
                // a new adapter.
                String text=editable.toString();
                if (text.equals("")){
                    //nothing
                }else {
                    // Matching is a case-insensitive substring test on the title or the link.
                    // StringUtils returns false for a null field, so a row with a null title and
                    // null link never matches.
                    DownloadedDbHelper downloadedDbHelper=new DownloadedDbHelper(MyDownloads.this);
                    List<OfflinePage>pageList=downloadedDbHelper.getAll();
                    List<OfflinePage>searchResults=new ArrayList<>();
                    for (int k = 0;k<pageList.size();k++){
                        String title=pageList.get(k).getTitle();
                        String url=pageList.get(k).getLink();
                        String size=pageList.get(k).getDate();
                        String image=pageList.get(k).getImage();
                        String mode=pageList.get(k).getMode();
                        String loc=pageList.get(k).getLocation();
                        if (StringUtils.containsIgnoreCase(title, text)||StringUtils.containsIgnoreCase(url, text)) {

                            downloadedDbHelper.close();
                            // Each match is copied field by field into a new OfflinePage before it
                            // goes into the results.
                            OfflinePage offlinePage=new OfflinePage();
                            offlinePage.setId(pageList.get(k).getId());
                            offlinePage.setDate(pageList.get(k).getDate());
                            offlinePage.setTitle(pageList.get(k).getTitle());
                            offlinePage.setLink(pageList.get(k).getLink());
                            offlinePage.setImage(pageList.get(k).getImage());
                            offlinePage.setMode(pageList.get(k).getMode());
                            offlinePage.setLocation(pageList.get(k).getLocation());

                            searchResults.add(offlinePage);
                        }
                    }
                    // Results keep the helper's order, without the reversal that the full list
                    // gets. This adapter is not stored in downloadedAdapter, so refresh ticks
                    // leave the results on screen as they are.
                    DownloadedAdapter searchAdapter = new DownloadedAdapter(searchResults,MyDownloads.this);
                    downloadedRecycler.setLayoutManager(new LinearLayoutManager(MyDownloads.this));
                    downloadedRecycler.setAdapter(searchAdapter);
                }
                // Emptying the field, as the search back button does, rebuilds the full
                // newest-first list and puts it back on the recycler.
                if (text.equals("")){
                    DownloadedDbHelper downloadedDbHelper=new DownloadedDbHelper(MyDownloads.this);
                    List<OfflinePage>pageList=downloadedDbHelper.getAll();
                    Collections.reverse(pageList);
                    DownloadedAdapter restoredAdapter = new DownloadedAdapter(pageList,MyDownloads.this);
                    // The restored list is the one refreshDownloads keeps up to date.
                    downloadedAdapter = restoredAdapter;
                try {

                    // The view is looked up again by the same id as downloadedRecycler. A
                    // NullPointerException when it is not found is caught and logged, and the
                    // helper is still closed afterwards.
                    RecyclerView recyclerView1=findViewById((R.id.rv_downloaded));
                    recyclerView1.setAdapter(restoredAdapter);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                    downloadedDbHelper.close();

                }
            }
        };
        searchEditText.addTextChangedListener(searchWatcher);
    }

    /**
     * Views and both lists are set up first, then the timed tasks are posted. The search views are
     * found last, just before applyTheme, which needs every view already assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_downloads);

        toolbarLayout = findViewById(R.id.toolbarmyDownloading);


        //Back and search
        //Back
        searchBackLayout = findViewById(R.id.con_back_downloadds);
        // Clearing the text fires the search watcher, once a refresh has registered one. The
        // watcher puts the full finished list back before the toolbar returns.
        searchBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchEditText.setText("");
                searchEditText.clearFocus();
                try {
                    // The soft keyboard is hidden against the field's window token. A
                    // NullPointerException from the service lookup is caught and logged, so the
                    // layouts still switch back.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                }
                searchLayout.setVisibility(View.GONE);
                toolbarLayout.setVisibility(View.VISIBLE);

            }
        });

        contentLayout = findViewById(R.id.cadown);

        //Back
        backButtonLayout = findViewById(R.id.con_back_myDownload);
        // Going through onBackPressed lets the custom exit animation run.
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Search
        searchButtonLayout = findViewById(R.id.con_ser_download);
        // Switches the toolbar to the search bar and focuses the field before asking for the
        // keyboard, since showSoftInput acts on the focused view.
        searchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Search layout visible
                searchLayout.setVisibility(View.VISIBLE);
                toolbarLayout.setVisibility(View.GONE);
                searchEditText.requestFocus();
                //Here show input method
                showKeyboard();
            }
        });

        titleText = findViewById(R.id.tv_mydownload_word);
        titleText.setText(getResources().getString(R.string.downloads));

        searchIcon = findViewById(R.id.img_search_download);
        backArrowImage = findViewById(R.id.img_backarrow_mydownload_frag);



        //Data
        noDownloadsIcon = findViewById(R.id.img_no_downloadss);
        noDownloadsText = findViewById(R.id.tv_no_downloadss);
        downloadingCountText=findViewById(R.id.tv_count_downloading_actvity);
        downloadedCountText=findViewById(R.id.tv_count_downloaded_actvity);
        downloadingLabel=findViewById(R.id.tv_downloading_tv);
        downloadedLabel=findViewById(R.id.tv_downloaded_tv);


        noDownloadsLayout=findViewById(R.id.rel_nodonwload);

        //Clear downloaded list
        deleteToolbarLayout=findViewById(R.id.con_delete_mydownloads_toolbar);
        deleteIcon = findViewById(R.id.delete_img_mydownload_bin);
        // Confirming clears every row from the finished-download table. The screen catches up on
        // the next refresh tick, which re-reads the now empty table.
        deleteToolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyDownloads.this);
                alertDialogBuilder.setMessage(getResources().getString(R.string.cleardownloadlist));
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Clear all downloaded
                       DownloadedDbHelper downloadedDbHelper=new DownloadedDbHelper(MyDownloads.this);
                       downloadedDbHelper.clearAll();
                       downloadedDbHelper.close();


                        dialog.dismiss();


                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // The button is read after show, because AlertDialog creates its buttons only once
                // it is shown.
                Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(getResources().getColor(R.color.grey_for_inco_icon));


            }
        });

        //Recyclerview
        downloadingRecycler=findViewById(R.id.rv_downloading);
        // The downloading section starts hidden. The 60 ms task shows it only when rows exist.
        downloadingRecycler.setVisibility(View.GONE);
        downloadingLabel.setVisibility(View.GONE);
        downloadingCountText.setVisibility(View.GONE);
        downloadingRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Rows are read once here; the list drives the 60 ms task and the first set of ids.
        DownloadingDbHelper db1=new DownloadingDbHelper(this);
        downloadingList=db1.getAll();
        db1.close();
        // The display list is reversed so the newest entries show first. downloadIds, and every
        // list built from it, follow this order.
        Collections.reverse(downloadingList);

        downloadedRecycler=findViewById(R.id.rv_downloaded);
        downloadedRecycler.setVisibility(View.GONE);
        downloadedLabel.setVisibility(View.GONE);
        downloadedCountText.setVisibility(View.GONE);
        downloadedRecycler.setLayoutManager(new LinearLayoutManager(this));
        DownloadedDbHelper db2=new DownloadedDbHelper(this);
        downloadedList=db2.getAll();
        db2.close();
        // Reversed like the downloading list, so the newest finished download shows first.
        Collections.reverse(downloadedList);

        //Initialize adapter


            if(downloadedList.size()>0){
                // Any finished row hides the empty-state layout, whatever the downloading section
                // shows later.
                noDownloadsLayout.setVisibility(View.GONE);
                downloadedRecycler.setVisibility(View.VISIBLE);
                downloadedLabel.setVisibility(View.VISIBLE);
                downloadedCountText.setVisibility(View.VISIBLE);
                // Rows whose title, used as the file name, is not found in the public Downloads
                // folder are deleted from the table and the list. i is stepped back after a
                // removal so the row that slid into index i is checked too: with rows A, B, C and
                // B missing, B goes at i = 1, i returns to 1, and C is checked there.
                int i=0;
                while (i<downloadedList.size()) {
                    String filename=downloadedList.get(i).getTitle();
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);


                    File file = new File(dir, filename);

                    if (file.exists()) {

                    } else {
                        //Remove from list and delete from downloadedList db
                        db2.deleteById(downloadedList.get(i).getId());
                        downloadedList.remove(i);
                        i--;

                    }
                    i++;
                }
                // The adapter gets the list after the missing files are dropped, so the count
                // below matches what is shown.
                downloadedAdapter = new DownloadedAdapter(downloadedList,MyDownloads.this);
                downloadedRecycler.setAdapter(downloadedAdapter);

                downloadedCountText.setText(" ("+String.valueOf(downloadedList.size())+")");
            }
            else {
                // An adapter is still created for the empty list, so refreshDownloads and the
                // search reset have one to update.
                downloadedAdapter = new DownloadedAdapter(downloadedList,MyDownloads.this);
                downloadedRecycler.setAdapter(downloadedAdapter);

            noDownloadsLayout.setVisibility(View.VISIBLE);
            downloadedRecycler.setVisibility(View.GONE);
            downloadedLabel.setVisibility(View.GONE);
            downloadedCountText.setVisibility(View.GONE);
            }

        //Get ID
        downloadIds=new ArrayList<>();
        for (int i=0;i<downloadingList.size();i++){
            downloadIds.add(i,Long.parseLong(downloadingList.get(i).getLink()));
        }
        // The manager service is looked up before the timed tasks below, which all query it.
        downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        //First save first value in Shared preff
        Handler handlerg = new Handler(Looper.getMainLooper());
        // Runs after the 60 ms task and writes a snapshot of bytes downloaded so far for each id,
        // as an empty list when nothing is downloading. The first refresh then has a baseline to
        // subtract from. An id the manager no longer holds is saved as 0.
        handlerg.postDelayed(new Runnable() {

            @Override
            public void run() {
                ArrayList<Long> dwnbytes = new ArrayList<Long>();
                int z2 = 0;

                // The loop ends once z2 reaches the number of ids; with no ids it breaks at once.
                while (true) {

                    if (z2 >= downloadIds.size()) {
                        break;
                    }

                    DownloadManager.Query qf = new DownloadManager.Query();

                    qf.setFilterById(downloadIds.get(z2));


                    Cursor cursor1 = downloadManager.query(qf);
                    long downbytes = 0;
                    if (cursor1.moveToFirst()) {

                        int columnIndex = cursor1.getColumnIndex("bytes_so_far");
                        downbytes = cursor1.getLong(columnIndex);

                    }
                    cursor1.close();

                    dwnbytes.add(z2, downbytes);

                    z2 = z2 + 1;
                }
                saveLongList(dwnbytes, "key_downloaded");
            }
            }, 80);
        //Handler for downloading
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                ArrayList<Long> bytes = new ArrayList<Long>();
                ArrayList<Long> total = new ArrayList<Long>();
                ArrayList<String> mimes = new ArrayList<String>();
                // speeds stays empty here, because no earlier snapshot exists to subtract from.
                ArrayList<Long> speeds = new ArrayList<Long>();
                ArrayList<Long> percents = new ArrayList<Long>();
                ArrayList<Integer> statuslist = new ArrayList<Integer>();
                // Visibility follows downloadingList while the loop walks downloadIds. Both come
                // from the same rows here, so they have the same length.
                if (downloadingList.size()>0){
                    noDownloadsLayout.setVisibility(View.GONE);
                    downloadingRecycler.setVisibility(View.VISIBLE);
                    downloadingCountText.setVisibility(View.VISIBLE);
                    downloadingLabel.setVisibility(View.VISIBLE);
                    String media_type=null;
                    int status_type=0;
                    long downbytes = 0;
                    long totalbytes = 0;
                    int loop=0;
                    while (loop<downloadIds.size()){
                        //DownloadManager.Query obj for each id
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadIds.get(loop));
                        Cursor cursor = downloadManager.query(q);

                        if (cursor.moveToFirst()) {
                            int columnIndex=cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            downbytes=cursor.getLong(columnIndex);
                            int columnIndex4=cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            totalbytes=cursor.getLong(columnIndex4);
                            int columnIndex5=cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                            media_type=cursor.getString(columnIndex5);

                            int statusIndex=cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            status_type=cursor.getInt(statusIndex);
                        } else {
                            downbytes = 0;
                            totalbytes = 0;
                            media_type = null;
                            status_type = 0;
                        }
                        cursor.close();
                        //Here we have downbytes, totalbytes, media type and status
                        bytes.add(loop,downbytes);
                        total.add(loop,totalbytes);
                        mimes.add(loop,media_type);
                        statuslist.add(loop,status_type);
                        loop++;
                    }

                    //Save downloaded bytes
                    saveLongList(bytes,"key_downloaded");

                    //Now calculate progress percentage
                    if (!bytes.isEmpty()){
                        for (int z1=0;z1<total.size();z1++){
                            long n=total.get(z1)/100;
                            if (n>0){
                                long x=bytes.get(z1)/n;
                                percents.add(z1,x);
                            }else {
                                percents.add(z1,(long)0);
                            }

                        }
                    }
                    //set count for downloading
                    downloadingCountText.setText(" ("+String.valueOf(bytes.size())+")");
                    //Adapter
                    downloadingAdapter = new DownloadingAdapter(downloadingList,bytes,total,speeds,percents,mimes,statuslist,MyDownloads.this);
                    downloadingRecycler.setAdapter(downloadingAdapter);

                } else {
                    noDownloadsLayout.setVisibility(View.VISIBLE);
                    downloadingRecycler.setVisibility(View.GONE);
                    downloadingLabel.setVisibility(View.GONE);
                    downloadingCountText.setVisibility(View.GONE);
                }
                //Hide this layout if downloaded list>0
                if(downloadedList.size()>0){
                    noDownloadsLayout.setVisibility(View.GONE);
                }

            }
        },60);
        //Refresh downloads every 2 seconds
        handler = new Handler(Looper.getMainLooper());
        // Repeats by reposting itself with the same runnable every 2000 ms on the main looper, until
        // onDestroy. The first refresh runs 2000 ms plus 50 ms after onCreate, so searchEditText has
        // already been assigned when refreshDownloads registers its watcher.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyDownloads.this.refreshDownloads();
                // Reposting the same runnable from inside run keeps exactly one pending tick;
                // removing it in onDestroy stops the loop.
                MyDownloads.this.handler.postDelayed(this, 2000);
            }
        }, 2000);
        //Here for search items on search
        searchLayout=findViewById(R.id.rel_search_down);
        searchEditText=findViewById(R.id.edittxt_down);
        searchBackIcon=findViewById(R.id.back_down);
        // Must come after the three finds above, because every theme case colours the search
        // layout, field and back icon.
        applyTheme();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the pending refresh tick so no further refreshDownloads calls run after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onRestart(){
        // Returning to this screen rebuilds the activity, so onCreate reloads both tables, checks
        // the files again and restarts the timers.
        recreate();
        super.onRestart();
    }
    private void applyTheme(){
        // Index 0, and any value outside 1 to 5, falls to the default case. The cases differ only
        // in which colour resources they pick: white text for 1 to 4, black for 5 and
        // th0_txt_color for the default, all applied to the same views.
        int theme_position = getSharedPreferences("pref", MODE_PRIVATE).getInt("theme_position", 0);
        int background_color;
        int txt_color;
        int objects_color;
        int txt_hint_color;
        switch (theme_position) {
            case 1:
                background_color = getResources().getColor(R.color.th1_color);
                txt_color = getResources().getColor(R.color.white);
                objects_color = getResources().getColor(R.color.th1_xcolor);
                txt_hint_color = getResources().getColor(R.color.th1_txt_color);
                //Set Layout
                searchLayout.setBackgroundColor(objects_color);
                //Here set all layouts of search portion
                searchBackIcon.clearColorFilter();
                searchBackIcon.setColorFilter(txt_color);
                searchEditText.setBackgroundColor(objects_color);
                searchEditText.setHintTextColor(txt_hint_color);
                searchEditText.setTextColor(txt_color);
                toolbarLayout.setBackgroundColor(objects_color);
                //Main content
                downloadingRecycler.setBackgroundColor(background_color);
                downloadedRecycler.setBackgroundColor(background_color);
                downloadedLabel.setTextColor(txt_color);
                downloadingCountText.setTextColor(txt_color);
                downloadedCountText.setTextColor(txt_color);
                contentLayout.setBackgroundColor(background_color);

                //High light
                noDownloadsIcon.clearColorFilter();
                noDownloadsIcon.setColorFilter(txt_color);
                noDownloadsText.setTextColor(txt_color);
                downloadingLabel.setTextColor(txt_color);
                titleText.setTextColor(txt_color);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(txt_color);
                backArrowImage.clearColorFilter();
                backArrowImage.setColorFilter(txt_color);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(txt_color);
                break;
            case 2:
                background_color = getResources().getColor(R.color.th2_color);
                txt_color = getResources().getColor(R.color.white);
                objects_color = getResources().getColor(R.color.th2_xcolor);
                txt_hint_color = getResources().getColor(R.color.th2_txt_color);
                //Set Layout
                searchLayout.setBackgroundColor(objects_color);
                //Here set all layouts of search portion
                searchBackIcon.clearColorFilter();
                searchBackIcon.setColorFilter(txt_color);
                searchEditText.setBackgroundColor(objects_color);
                searchEditText.setHintTextColor(txt_hint_color);
                searchEditText.setTextColor(txt_color);
                toolbarLayout.setBackgroundColor(objects_color);
                //Main content
                downloadingRecycler.setBackgroundColor(background_color);
                downloadedRecycler.setBackgroundColor(background_color);
                downloadedLabel.setTextColor(txt_color);
                downloadingCountText.setTextColor(txt_color);
                downloadedCountText.setTextColor(txt_color);
                contentLayout.setBackgroundColor(background_color);

                //High light
                noDownloadsIcon.clearColorFilter();
                noDownloadsIcon.setColorFilter(txt_color);
                noDownloadsText.setTextColor(txt_color);
                downloadingLabel.setTextColor(txt_color);
                titleText.setTextColor(txt_color);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(txt_color);
                backArrowImage.clearColorFilter();
                backArrowImage.setColorFilter(txt_color);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(txt_color);
                break;
            case 3:
                background_color = getResources().getColor(R.color.th3_color);
                txt_color = getResources().getColor(R.color.white);
                objects_color = getResources().getColor(R.color.th3_xcolor);
                txt_hint_color = getResources().getColor(R.color.th3_txt_color);
                //Set Layout
                searchLayout.setBackgroundColor(objects_color);
                //Here set all layouts of search portion
                searchBackIcon.clearColorFilter();
                searchBackIcon.setColorFilter(txt_color);
                searchEditText.setBackgroundColor(objects_color);
                searchEditText.setHintTextColor(txt_hint_color);
                searchEditText.setTextColor(txt_color);
                toolbarLayout.setBackgroundColor(objects_color);
                //Main content
                downloadingRecycler.setBackgroundColor(background_color);
                downloadedRecycler.setBackgroundColor(background_color);
                downloadedLabel.setTextColor(txt_color);
                downloadingCountText.setTextColor(txt_color);
                downloadedCountText.setTextColor(txt_color);
                contentLayout.setBackgroundColor(background_color);

                //High light
                noDownloadsIcon.clearColorFilter();
                noDownloadsIcon.setColorFilter(txt_color);
                noDownloadsText.setTextColor(txt_color);
                downloadingLabel.setTextColor(txt_color);
                titleText.setTextColor(txt_color);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(txt_color);
                backArrowImage.clearColorFilter();
                backArrowImage.setColorFilter(txt_color);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(txt_color);
                break;

            case 4:
                background_color = getResources().getColor(R.color.th4_color);
                txt_color = getResources().getColor(R.color.white);
                objects_color = getResources().getColor(R.color.th4_xcolor);
                txt_hint_color = getResources().getColor(R.color.th4_txt_color);
                //Set Layout
                searchLayout.setBackgroundColor(objects_color);
                //Here set all layouts of search portion
                searchBackIcon.clearColorFilter();
                searchBackIcon.setColorFilter(txt_color);
                searchEditText.setBackgroundColor(objects_color);
                searchEditText.setHintTextColor(txt_hint_color);
                searchEditText.setTextColor(txt_color);
                toolbarLayout.setBackgroundColor(objects_color);
                //Main content
                downloadingRecycler.setBackgroundColor(background_color);
                downloadedRecycler.setBackgroundColor(background_color);
                downloadedLabel.setTextColor(txt_color);
                downloadingCountText.setTextColor(txt_color);
                downloadedCountText.setTextColor(txt_color);
                contentLayout.setBackgroundColor(background_color);

                //High light
                noDownloadsIcon.clearColorFilter();
                noDownloadsIcon.setColorFilter(txt_color);
                noDownloadsText.setTextColor(txt_color);
                downloadingLabel.setTextColor(txt_color);
                titleText.setTextColor(txt_color);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(txt_color);
                backArrowImage.clearColorFilter();
                backArrowImage.setColorFilter(txt_color);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(txt_color);
                break;

            case 5:
                background_color = getResources().getColor(R.color.th5_color);
                txt_color = getResources().getColor(R.color.black);
                objects_color = getResources().getColor(R.color.th5_xcolor);
                txt_hint_color = getResources().getColor(R.color.th5_txt_color);
                //Set Layout
                searchLayout.setBackgroundColor(objects_color);
                //Here set all layouts of search portion
                searchBackIcon.clearColorFilter();
                searchBackIcon.setColorFilter(txt_color);
                searchEditText.setBackgroundColor(objects_color);
                searchEditText.setHintTextColor(txt_hint_color);
                searchEditText.setTextColor(txt_color);
                toolbarLayout.setBackgroundColor(objects_color);
                //Main content
                downloadingRecycler.setBackgroundColor(background_color);
                downloadedRecycler.setBackgroundColor(background_color);
                downloadedLabel.setTextColor(txt_color);
                downloadingCountText.setTextColor(txt_color);
                downloadedCountText.setTextColor(txt_color);
                contentLayout.setBackgroundColor(background_color);

                //High light
                noDownloadsIcon.clearColorFilter();
                noDownloadsIcon.setColorFilter(txt_color);
                noDownloadsText.setTextColor(txt_color);
                downloadingLabel.setTextColor(txt_color);
                titleText.setTextColor(txt_color);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(txt_color);
                backArrowImage.clearColorFilter();
                backArrowImage.setColorFilter(txt_color);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(txt_color);
                break;

            default:
                background_color = getResources().getColor(R.color.th0_color);
                txt_color = getResources().getColor(R.color.th0_txt_color);
                objects_color = getResources().getColor(R.color.th0_xcolor);
                txt_hint_color = getResources().getColor(R.color.inco);
                //Set Layout
                searchLayout.setBackgroundColor(objects_color);
                //Here set all layouts of search portion
                searchBackIcon.clearColorFilter();
                searchBackIcon.setColorFilter(txt_color);
                searchEditText.setBackgroundColor(objects_color);
                searchEditText.setHintTextColor(txt_hint_color);
                searchEditText.setTextColor(txt_color);
                toolbarLayout.setBackgroundColor(objects_color);
                //Main content
                downloadingRecycler.setBackgroundColor(background_color);
                downloadedRecycler.setBackgroundColor(background_color);
                downloadedLabel.setTextColor(txt_color);
                downloadingCountText.setTextColor(txt_color);
                downloadedCountText.setTextColor(txt_color);
                contentLayout.setBackgroundColor(background_color);

                //High light
                noDownloadsIcon.clearColorFilter();
                noDownloadsIcon.setColorFilter(txt_color);
                noDownloadsText.setTextColor(txt_color);
                downloadingLabel.setTextColor(txt_color);
                titleText.setTextColor(txt_color);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(txt_color);
                backArrowImage.clearColorFilter();
                backArrowImage.setColorFilter(txt_color);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(txt_color);
                break;
        }
    }
    /**
     * Reads the list saved by saveLongList from the same "pref" file and key.
     */
    public ArrayList<String> loadStringList(String key) {
        // Returns null when nothing is stored under the key, because Gson gives null for a null
        // JSON string.
        prefs = getSharedPreferences("pref", MODE_PRIVATE);
        String json = prefs.getString(key, null);
        Gson gson = new Gson();
        // Getting stored array from SharedPreferences
        return gson.fromJson(json,
                new TypeToken<ArrayList<String>>(){}.getType());
    }
    /**
     * Each long is stored as its decimal text in a JSON array, so 40000 and 90000 are saved as
     * ["40000","90000"]. apply updates the in-memory preferences at once and writes to disk later,
     * so a load straight after sees the new list.
     */
    public void saveLongList(ArrayList<Long> long_id,String key) {
        ArrayList<String> idList=new ArrayList<>();
        int loop=0;
        while (loop<long_id.size()){
            idList.add(loop,String.valueOf(long_id.get(loop)));
            loop++;
        }

        prefs = getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String idListString = gson.toJson(idList);
        editor.putString(key, idListString);
        editor.apply();
    }
    /**
     * SHOW_IMPLICIT asks for the keyboard as a non-forced request. A null service or a
     * NullPointerException leaves the keyboard hidden without failing the click.
     */
    public void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.noting, R.anim.slide_out2);
    }
}
