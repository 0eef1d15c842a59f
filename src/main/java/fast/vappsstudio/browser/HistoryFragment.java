/*
 * Shows the stored browsing history as a newest-first list, with a themed toolbar, a search bar
 * that filters the list and a button that clears the data. onCreateView inflates the layout and
 * binds the views into fields. onActivityCreated, which runs after it, wires the click and text
 * listeners, reads the rows through HistoryDbHelper, shows either the list or the empty layout,
 * and then applies the saved theme. Searching filters a snapshot of the rows taken when the
 * fragment starts, while clearing the query reads the database again. Going back and clearing all
 * data are handed to the host, which must be a MainActivity.
 */
package fast.vappsstudio.browser;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.adapter.HistoryAdapter;
import fast.vappsstudio.browser.bookmark.DownloadItem;
import fast.vappsstudio.browser.database.HistoryDbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HistoryFragment extends Fragment {
    /**
     * Host context taken from the inflated root view. It reads preferences, looks up the input
     * method service and is cast to MainActivity for navigation.
     */
    private Context context;
    private ConstraintLayout appBarLayout;
    private EditText searchEdit;
    private ConstraintLayout searchBar;
    /**
     * Opened in onActivityCreated only long enough to read all rows, then closed.
     */
    private HistoryDbHelper historyDb;
    private RecyclerView recyclerView;
    private ConstraintLayout emptyLayout;
    private TextView emptyText;
    private AppCompatImageView backArrow;
    private AppCompatImageView searchIcon;
    private TextView titleText;
    private ImageView deleteButton;
    private ConstraintLayout deleteLayout;
    private ImageView backButton;
    private ImageView emptyIcon;
    /**
     * Adapter over historyList; it is attached to recyclerView only when there is at least one
     * row.
     */
    private HistoryAdapter historyAdapter;
    private ConstraintLayout rootLayout;
    private ConstraintLayout searchBackLayout;
    private ConstraintLayout searchButtonLayout;
    private ConstraintLayout backLayout;
    private ConstraintLayout toolbarLayout;

    /**
     * Setting empty text fires the search TextWatcher with an empty query, which reloads all
     * stored rows, so leaving search restores the full list. Focus, keyboard and bar are put away
     * afterwards; showing the toolbar again is left to the caller.
     */
    private void clearSearch(){

        searchEdit.setText("");
        searchEdit.clearFocus();
        hideKeyboard();
        searchBar.setVisibility(View.GONE);
    }

    /**
     * Recolours the bound views for the saved theme index, which is 0 when nothing was saved.
     * Indexes 0 to 5 each have a case; any other value matches none and leaves the layout's own
     * colours. In every case the search bar and search field take the theme's xcolor resource and
     * the root layout takes its plain color resource.
     */
    private void applyTheme() {

        // Shared by the cases for icons: cases 0 and 5 tint the icons black, cases 1 to 4 tint
        // them white.
        int white=  getResources().getColor(R.color.white);
        int black =  getResources().getColor(R.color.  black);
        int selectedColorOption;

        // theme index stored in the "pref" preferences
        selectedColorOption = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
                .getInt("theme_position", 0);


        switch (selectedColorOption) {
            case 0: {

                // Hint text uses inco here and in case 5 with the theme's txt colour for typed
                // text; cases 1 to 4 use txt for hints and white for typed text.
                int cutTitleTextColor = getResources().getColor(R.color.inco);
                int tTitleColor = getResources().getColor(R.color.th0_color);
                int tTitleBgColor = getResources().getColor(R.color.th0_xcolor);
                int tTitleTextColor = getResources().getColor(R.color.th0_txt_color);

                searchBar.setBackgroundColor(tTitleBgColor);
                backButton.clearColorFilter();
                backButton.setColorFilter(tTitleTextColor);
                searchEdit.setBackgroundColor(tTitleBgColor);
                searchEdit.setHintTextColor(cutTitleTextColor);
                searchEdit.setTextColor(tTitleTextColor);
                backArrow.setColorFilter(black);
                searchIcon.setColorFilter(black);
                titleText.setTextColor(tTitleTextColor);
                recyclerView.setBackgroundColor(tTitleColor);
                emptyText.setTextColor(tTitleTextColor);
                emptyIcon.clearColorFilter();
                emptyIcon.setColorFilter(tTitleTextColor);
                deleteButton.clearColorFilter();
                deleteButton.setColorFilter(black);
                rootLayout.setBackgroundColor(tTitleColor);


            }
            break;

            case 1: {
                int cutTitleTextColor = getResources().getColor(R.color.white);
                int tTitleColor = getResources().getColor(R.color.th1_color);
                int tTitleBgColor = getResources().getColor(R.color.th1_xcolor);
                int tTitleTextColor = getResources().getColor(R.color.th1_txt_color);

                searchBar.setBackgroundColor(tTitleBgColor);
                backButton.clearColorFilter();
                backButton.setColorFilter(cutTitleTextColor);
                searchEdit.setBackgroundColor(tTitleBgColor);
                searchEdit.setHintTextColor(tTitleTextColor);
                searchEdit.setTextColor(cutTitleTextColor);
                appBarLayout.setBackgroundColor(tTitleBgColor);
                // Replaced by the white filter set further down, so the back arrow ends up white;
                // cases 2 to 4 do the same.
                backArrow.setColorFilter(tTitleTextColor);
                titleText.setTextColor(cutTitleTextColor);
                searchIcon.setColorFilter(white);
                emptyText.setTextColor(cutTitleTextColor);
                emptyIcon.clearColorFilter();
                emptyIcon.setColorFilter(cutTitleTextColor);
                deleteButton.clearColorFilter();
                deleteButton.setColorFilter(white);
                recyclerView.setBackgroundColor(tTitleColor);
                backArrow.setColorFilter(white);
                rootLayout.setBackgroundColor(tTitleColor);
            }
            break;

            case 2: {
                int cutTitleTextColor = getResources().getColor(R.color.white);
                // The local names are swapped in this case and in case 3: tTitleColor holds
                // th2_xcolor, so the search bar still gets the xcolor and the root still gets the
                // plain color.
                int tTitleColor = getResources().getColor(R.color.th2_xcolor);
                int tTitleBgColor = getResources().getColor(R.color.th2_color);
                int tTitleTextColor = getResources().getColor(R.color.th2_txt_color);

                searchBar.setBackgroundColor(tTitleColor);
                backButton.clearColorFilter();
                backButton.setColorFilter(cutTitleTextColor);
                searchEdit.setBackgroundColor(tTitleColor);
                searchEdit.setHintTextColor(tTitleTextColor);
                searchEdit.setTextColor(cutTitleTextColor);
                appBarLayout.setBackgroundColor(tTitleColor);
                backArrow.setColorFilter(tTitleTextColor);
                titleText.setTextColor(cutTitleTextColor);
                searchIcon.setColorFilter(white);
                emptyText.setTextColor(cutTitleTextColor);
                emptyIcon.clearColorFilter();
                emptyIcon.setColorFilter(cutTitleTextColor);
                rootLayout.setBackgroundColor(tTitleBgColor);
                deleteButton.clearColorFilter();
                deleteButton.setColorFilter(white);
                backArrow.setColorFilter(white);
            }
            break;
            case 3: {
                int cutTitleTextColor = getResources().getColor(R.color.white);
                int tTitleColor = getResources().getColor(R.color.th3_xcolor);
                int tTitleBgColor = getResources().getColor(R.color.th3_color);
                int tTitleTextColor = getResources().getColor(R.color.th3_txt_color);

                searchBar.setBackgroundColor(tTitleColor);
                backButton.clearColorFilter();
                backButton.setColorFilter(cutTitleTextColor);
                searchEdit.setBackgroundColor(tTitleColor);
                searchEdit.setHintTextColor(tTitleTextColor);
                searchEdit.setTextColor(cutTitleTextColor);
                appBarLayout.setBackgroundColor(tTitleColor);
                backArrow.setColorFilter(tTitleTextColor);
                titleText.setTextColor(cutTitleTextColor);
                searchIcon.setColorFilter(white);
                emptyText.setTextColor(cutTitleTextColor);
                emptyIcon.clearColorFilter();
                emptyIcon.setColorFilter(cutTitleTextColor);
                deleteButton.clearColorFilter();
                deleteButton.setColorFilter(white);
                backArrow.setColorFilter(white);
                rootLayout.setBackgroundColor(tTitleBgColor);
            }
            break;
            case 4: {
                int cutTitleTextColor = getResources().getColor(R.color.white);
                int tTitleColor = getResources().getColor(R.color.th4_color);
                int tTitleBgColor = getResources().getColor(R.color.th4_xcolor);
                int tTitleTextColor = getResources().getColor(R.color.th4_txt_color);

                searchBar.setBackgroundColor(tTitleBgColor);
                backButton.clearColorFilter();
                backButton.setColorFilter(cutTitleTextColor);
                searchEdit.setBackgroundColor(tTitleBgColor);
                searchEdit.setHintTextColor(tTitleTextColor);
                searchEdit.setTextColor(cutTitleTextColor);
                appBarLayout.setBackgroundColor(tTitleBgColor);
                backArrow.setColorFilter(tTitleTextColor);
                titleText.setTextColor(cutTitleTextColor);
                searchIcon.setColorFilter(white);
                emptyText.setTextColor(cutTitleTextColor);
                emptyIcon.clearColorFilter();
                emptyIcon.setColorFilter(cutTitleTextColor);
                deleteButton.clearColorFilter();
                deleteButton.setColorFilter(white);
                backArrow.setColorFilter(white);
                rootLayout.setBackgroundColor(tTitleColor);
            }
            break;
            case 5: {

                int cutTitleTextColor = getResources().getColor(R.color.white);
                int tTitleColor = getResources().getColor(R.color.th5_color);
                int tTitleBgColor = getResources().getColor(R.color.th5_xcolor);
                int tTitleTextColor = getResources().getColor(R.color.th5_txt_color);
                // An extra colour used only for the search hint in this case.
                int cutttTitleTextColor = getResources().getColor(R.color.inco);

                searchBar.setBackgroundColor(tTitleBgColor);
                backButton.clearColorFilter();
                backButton.setColorFilter(tTitleTextColor);
                searchEdit.setBackgroundColor(tTitleBgColor);
                searchEdit.setHintTextColor(cutttTitleTextColor);
                searchEdit.setTextColor(tTitleTextColor);
                appBarLayout.setBackgroundColor(tTitleBgColor);
                backArrow.setColorFilter(tTitleTextColor);
                titleText.setTextColor(tTitleTextColor);
                searchIcon.setColorFilter(black);
                emptyText.setTextColor(tTitleTextColor);
                emptyIcon.clearColorFilter();
                emptyIcon.setColorFilter(tTitleTextColor);
                recyclerView.setBackgroundColor(tTitleColor);
                deleteButton.clearColorFilter();
                deleteButton.setColorFilter(black);
                rootLayout.setBackgroundColor(tTitleColor);

                backArrow.setColorFilter(black);

            }
            break;


        }
    }

    /**
     * getSystemService can return null, and context is null before onCreateView; either way the
     * NullPointerException from the call below is caught and printed, so hiding is best effort and
     * never crashes.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0); // hide

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the soft keyboard for the search field with SHOW_IMPLICIT; the null check skips a
     * missing service, and the catch covers a context that is not yet set.
     */
    public void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
            } // show
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onCreateView in the fragment lifecycle, so every view field bound there is
     * non-null here; the listeners, the data load and the theme all depend on that.
     */
    @Override
    public void onActivityCreated( final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Swaps the toolbar for the search bar and focuses the field before asking for the
        // keyboard, because showSoftInput acts on the focused view.
        searchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarLayout.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                showKeyboard();
            }
        });
        // Hands navigation back to the host: the current tab is restored first, then this fragment
        // is removed.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).restoreCurrentTab();
                ((MainActivity) context).removeHistoryFragment();
            }
        });
        // Leaves search mode: the toolbar comes back, and clearSearch empties the query, which
        // also reloads the full list.
        searchBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarLayout.setVisibility(View.VISIBLE);
                clearSearch();
            }
        });
        HistoryDbHelper dbHelper = new HistoryDbHelper(this.getActivity());
        // Read once into a final list so the anonymous watcher can capture it; every search
        // filters these rows, not the database.
        final List<DownloadItem> items = dbHelper.getAll();
        dbHelper.close();
        // Newest first, as the list shows it, once; search results keep this order.
        Collections.reverse(items);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every edit, so each keystroke rebuilds the result list from scratch.
                String search = s.toString();

                if (!search.equals("")) {
                    // keep entries whose title or url contains the query
                    List<DownloadItem> matches = new ArrayList<DownloadItem>();
                    for (int i = 0; i < items.size(); i++) {
                        // The match runs on url and location, which the copy below shows hold the
                        // page title and the address; for example, the query wiki keeps a row
                        // titled Wikipedia. containsIgnoreCase returns false for a null field, so
                        // such a field never matches.
                        String item_title = items.get(i).url;
                        String item_url = items.get(i).location;
                        if (StringUtils.containsIgnoreCase(item_title, search)
                                || StringUtils.containsIgnoreCase(item_url, search)) {

                            // Every copy keeps the stored row's id, visit time (title), page
                            // title (url), address (location) and icon.
                            DownloadItem ite = new DownloadItem();

                            ite.setId(items.get(i).getId());
                            ite.setTitle(items.get(i).title);
                            ite.setUrl(items.get(i).url);
                            ite.setLocation(items.get(i).location);
                            ite.setImage(items.get(i).image);

                            matches.add(ite);

                        }
                    }
                    // A new adapter on every keystroke. Results keep the snapshot's order, so the
                    // newest match comes first, and no matches gives an empty list.
                    HistoryAdapter adapter = new HistoryAdapter(matches, getActivity());
                    // Found by id through the activity's view tree rather than through the
                    // recyclerView field.
                    RecyclerView list = getActivity().findViewById(R.id.rv_histttory);
                    list.setAdapter(adapter);
                }

                // An empty query shows the stored rows again, newest first, as the bookmark and
                // offline screens do, so visits deleted meanwhile stay gone.
                if (search.equals("")) {
                    // A new helper is opened and closed around this single read.
                    HistoryDbHelper stored = new HistoryDbHelper(getActivity());
                    List<DownloadItem> rows = stored.getAll();
                    stored.close();
                    Collections.reverse(rows);
                    HistoryAdapter adapter = new HistoryAdapter(rows, getActivity());
                    RecyclerView list = getActivity().findViewById(R.id.rv_histttory);
                    list.setAdapter(adapter);
                }
            }
        });
        // RecyclerView lays out no items until it has a layout manager; a vertical linear list is
        // used.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        historyDb = new HistoryDbHelper(getActivity());

        // Kept in a field so the empty check, the reversal and the adapter all work on the same
        // list.
        this.historyList = historyDb.getAll();

        // Zero rows shows the empty layout in place of the list; the same choice is made again
        // below once the adapter exists.
        if(historyList.size()==0){
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

        }

        // Closed once the rows are in memory; the adapter works from the list alone.
        historyDb.close();

        // Reversed in place, so rows read as A, B, C are shown as C, B, A. The size, and with it
        // the empty choice above, does not change.
        Collections.reverse(historyList);

        historyAdapter = new HistoryAdapter(historyList, getActivity());


        // The adapter is attached only when there are rows; with none, the list stays hidden and
        // has no adapter.
        if(historyList.size()==0){
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setAdapter(historyAdapter);
            emptyLayout.setVisibility(View.GONE);

        }
        // Applied last, after every view it recolours has been shown or hidden.
        applyTheme();

    }

    private List<DownloadItem> historyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // The casts to MainActivity elsewhere need this context to be a MainActivity, or they
        // throw ClassCastException.
        context = rootView.getContext();
        searchIcon=rootView.findViewById(R.id.img_search_frag_history);
        backArrow=rootView.findViewById(R.id.img_backarrow_his_frag);
        titleText=rootView.findViewById(R.id.tv_history_frag);
        emptyLayout=rootView.findViewById(R.id.rel_no_hiss);
        emptyText=rootView.findViewById(R.id.tv_no_hiss);
        emptyIcon=rootView.findViewById(R.id.img_history_nohiss);
        deleteLayout=rootView.findViewById(R.id.con_delete_history);
        rootLayout=rootView.findViewById(R.id.rootview_frag_history);
        appBarLayout=rootView.findViewById(R.id.appbar_history);
        deleteButton=rootView.findViewById(R.id.img_delete_frag_history);
        searchBar=rootView.findViewById(R.id.rel_search_history);
        searchEdit=rootView.findViewById(R.id.edittxt_history);
        backButton=rootView.findViewById(R.id.back_history);
        // Clearing data is delegated to the host MainActivity's dialog.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ((MainActivity)context).showClearDataDialog();
            }
        });
        searchBackLayout=rootView.findViewById(R.id.img_back_serch_history);
        searchButtonLayout=rootView.findViewById(R.id.con_ser_historry);
        backLayout=rootView.findViewById(R.id.con_back_historyy);
        toolbarLayout=rootView.findViewById(R.id.toolbar_history);
        // The same list that the search path looks up by id through the activity.
        recyclerView = rootView.findViewById(R.id.rv_histttory);



        return rootView;
    }
}
