/*
 * Lists the pages saved for offline reading in a RecyclerView, with a toolbar for back, search and
 * delete-all, and an empty-state layout when nothing is stored. onCreateView inflates the layout,
 * binds every view field and attaches the listeners; onActivityCreated runs afterwards, loads the
 * records, picks list or empty state and then calls applyTheme, so it depends on those fields
 * already being bound. Search hides the toolbar, shows a search bar and filters a snapshot of
 * records loaded once in onCreateView, installing a new adapter after each edit. Back and
 * delete-all pass control to MainActivity by casting the view's context.
 */
package fast.vappsstudio.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.adapter.OfflineAdapter;
import fast.vappsstudio.browser.database.OfflineDbHelper;
import fast.vappsstudio.browser.bookmark.OfflineRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OfflinePagesFragment extends Fragment {

    /**
     * Keeps the layout manager set in onActivityCreated; search swaps only its adapter.
     */
    private RecyclerView pagesList;
    /**
     * Taken from the inflated view in onCreateView and used for system services, preferences,
     * dialogs and the MainActivity casts.
     */
    private Context context;
    private OfflineDbHelper store;
    /**
     * Records shown when the fragment first appears; filtering uses a separate snapshot.
     */
    private List<OfflineRecord> offlinePages;
    private OfflineAdapter adapter;
    private ImageView backArrow;
    private ImageView searchIcon;
    private TextView titleText;
    private ConstraintLayout backLayout;
    private ConstraintLayout searchButtonLayout;
    private ConstraintLayout toolbarLayout;
    private ConstraintLayout root;
    /**
     * Shown instead of the list, search button and delete button when the database holds no pages.
     */
    private ConstraintLayout emptyLayout;
    private ImageView noPagesImage;
    private TextView noPagesText;
    /**
     * Takes the toolbar's place while searching; the search and search-back listeners toggle the
     * two.
     */
    private ConstraintLayout searchBar;
    private EditText searchEdit;
    private ImageView backButton;
    /**
     * Click target inside the search bar that ends search mode.
     */
    private ConstraintLayout searchBackLayout;
    private AppCompatImageView deleteIcon;
    /**
     * Hidden together with the search button when no pages are stored.
     */
    private ConstraintLayout deleteLayout;


    /**
     * Hides the keyboard using searchEdit's window token; if the service lookup returns null, the
     * resulting NullPointerException is caught and printed instead of crashing.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager mgr = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emptying the field fires afterTextChanged with "", which reloads the full list from the
     * database, so this both resets the results and drops focus and the keyboard.
     */
    private void clearSearch() {
        searchEdit.setText("");
        searchEdit.clearFocus();
        hideKeyboard();
    }

    /**
     * Recolours every bound view from the theme index stored under "theme_position" in the "pref"
     * preferences, defaulting to 0. Themes 0 and 5 tint text and icons black; 1 to 4 tint them
     * white. Each theme uses its colour for the root and list, its x-colour for the toolbar,
     * search bar and field, and a third colour for the hint. An index outside 0 to 5 matches no
     * case and leaves the layout's own colours.
     */
    private void applyTheme() {

        final int white = getResources().getColor(R.color.white);
        final int black = getResources().getColor(R.color.black);

        SharedPreferences sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        int theme = sharedPreferences.getInt("theme_position", 0);

        switch (theme) {
            case 0:
                final int color = getResources().getColor(R.color.th0_color);
                final int xcolor = getResources().getColor(R.color.th0_xcolor);
                // Themes 0 and 5 both use this colour for the search hint.
                final int indicatorTextColor = getResources().getColor(R.color.inco);
                root.setBackgroundColor(color);
                toolbarLayout.setBackgroundColor(xcolor);
                searchBar.setBackgroundColor(xcolor);
                searchEdit.setBackgroundColor(xcolor);
                searchEdit.setTextColor(black);
                searchEdit.setHintTextColor(indicatorTextColor);
                pagesList.setBackgroundColor(color);

                backArrow.clearColorFilter();
                backArrow.setColorFilter(black);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(black);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(black);
                titleText.setTextColor(black);

                noPagesImage.clearColorFilter();
                noPagesImage.setColorFilter(black);
                noPagesText.setTextColor(black);
                backButton.clearColorFilter();
                backButton.setColorFilter(black);
                break;
            case 1:
                // For example, theme_position 1 puts th1_color on root and list, th1_xcolor on the
                // toolbar and search views, th1_txt_color on the hint, and white on every icon and
                // label.
                final int color0 = getResources().getColor(R.color.th1_color);
                final int xcolor0 = getResources().getColor(R.color.th1_xcolor);
                final int txt_color = getResources().getColor(R.color.th1_txt_color);
                root.setBackgroundColor(color0);
                toolbarLayout.setBackgroundColor(xcolor0);
                searchBar.setBackgroundColor(xcolor0);
                searchEdit.setBackgroundColor(xcolor0);
                searchEdit.setTextColor(white);
                searchEdit.setHintTextColor(txt_color);
                pagesList.setBackgroundColor(color0);

                backArrow.clearColorFilter();
                backArrow.setColorFilter(white);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(white);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(white);
                titleText.setTextColor(white);

                noPagesImage.clearColorFilter();
                noPagesImage.setColorFilter(white);
                noPagesText.setTextColor(white);
                backButton.clearColorFilter();
                backButton.setColorFilter(white);
                break;
            case 2:
                final int color1 = getResources().getColor(R.color.th2_color);
                final int xcolor1 = getResources().getColor(R.color.th2_xcolor);
                final int txt_color1 = getResources().getColor(R.color.th2_txt_color);
                root.setBackgroundColor(color1);
                toolbarLayout.setBackgroundColor(xcolor1);
                searchBar.setBackgroundColor(xcolor1);
                searchEdit.setBackgroundColor(xcolor1);
                searchEdit.setTextColor(white);
                searchEdit.setHintTextColor(txt_color1);
                pagesList.setBackgroundColor(color1);

                backArrow.clearColorFilter();
                backArrow.setColorFilter(white);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(white);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(white);
                titleText.setTextColor(white);

                noPagesImage.clearColorFilter();
                noPagesImage.setColorFilter(white);
                noPagesText.setTextColor(white);
                backButton.clearColorFilter();
                backButton.setColorFilter(white);
                break;
            case 3:
                final int color2 = getResources().getColor(R.color.th3_color);
                final int xcolor2 = getResources().getColor(R.color.th3_xcolor);
                final int txt_color2 = getResources().getColor(R.color.th3_txt_color);
                root.setBackgroundColor(color2);
                toolbarLayout.setBackgroundColor(xcolor2);
                searchBar.setBackgroundColor(xcolor2);
                searchEdit.setBackgroundColor(xcolor2);
                searchEdit.setTextColor(white);
                searchEdit.setHintTextColor(txt_color2);
                pagesList.setBackgroundColor(color2);

                backArrow.clearColorFilter();
                backArrow.setColorFilter(white);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(white);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(white);
                titleText.setTextColor(white);

                noPagesImage.clearColorFilter();
                noPagesImage.setColorFilter(white);
                noPagesText.setTextColor(white);
                backButton.clearColorFilter();
                backButton.setColorFilter(white);
                break;
            case 4:
                final int color3 = getResources().getColor(R.color.th4_color);
                final int xcolor3 = getResources().getColor(R.color.th4_xcolor);
                final int txt_color3 = getResources().getColor(R.color.th4_txt_color);
                root.setBackgroundColor(color3);
                toolbarLayout.setBackgroundColor(xcolor3);
                searchBar.setBackgroundColor(xcolor3);
                searchEdit.setBackgroundColor(xcolor3);
                searchEdit.setTextColor(white);
                searchEdit.setHintTextColor(txt_color3);
                pagesList.setBackgroundColor(color3);

                backArrow.clearColorFilter();
                backArrow.setColorFilter(white);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(white);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(white);
                titleText.setTextColor(white);

                noPagesImage.clearColorFilter();
                noPagesImage.setColorFilter(white);
                noPagesText.setTextColor(white);
                backButton.clearColorFilter();
                backButton.setColorFilter(white);
                break;
            case 5:
                final int color4 = getResources().getColor(R.color.th5_color);
                final int xcolor4 = getResources().getColor(R.color.th5_xcolor);
                final int txt_color4 = getResources().getColor(R.color.inco);
                root.setBackgroundColor(color4);
                toolbarLayout.setBackgroundColor(xcolor4);
                searchBar.setBackgroundColor(xcolor4);
                searchEdit.setBackgroundColor(xcolor4);
                searchEdit.setTextColor(black);
                searchEdit.setHintTextColor(txt_color4);
                pagesList.setBackgroundColor(color4);

                backArrow.clearColorFilter();
                backArrow.setColorFilter(black);
                searchIcon.clearColorFilter();
                searchIcon.setColorFilter(black);
                deleteIcon.clearColorFilter();
                deleteIcon.setColorFilter(black);
                titleText.setTextColor(black);

                noPagesImage.clearColorFilter();
                noPagesImage.setColorFilter(black);
                noPagesText.setTextColor(black);
                backButton.clearColorFilter();
                backButton.setColorFilter(black);
                break;
        }
    }

    /**
     * Requests the keyboard for searchEdit with an implicit flag; the caller focuses the field
     * first, and a null service is skipped.
     */
    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) context.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onCreateView, so every view field read here is already bound. With at least one
     * stored record it shows the list, search and delete buttons and attaches an adapter; with
     * none it hides them and shows the empty-state layout. The theme is applied on both paths.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept in a field; the records loaded here feed only this first list.
        store = new OfflineDbHelper(context);
        offlinePages = store.loadPages();
        if (offlinePages.size() != 0) {
            emptyLayout.setVisibility(View.GONE);
            pagesList.setVisibility(View.VISIBLE);
            searchButtonLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            adapter = new OfflineAdapter(offlinePages, getActivity());
            // Set only when pages exist; the search button that leads to filtering is hidden
            // otherwise.
            pagesList.setLayoutManager(new LinearLayoutManager(context));
            pagesList.setAdapter(adapter);
        } else {
            searchButtonLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            pagesList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        applyTheme();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_offline_pages, container, false);
        // Taken from the view rather than the host so later listeners and onActivityCreated have a
        // context as soon as the layout exists.
        context = v.getContext();
        pagesList = v.findViewById(R.id.rv_offlinepagessss);
        backArrow = v.findViewById(R.id.img_backarrow_offlinepages);
        searchIcon = v.findViewById(R.id.img_search_frag_offlinepages);
        titleText = v.findViewById(R.id.tv_offflinepages_frag);
        backLayout = v.findViewById(R.id.con_back_offlinepages);
        searchButtonLayout = v.findViewById(R.id.con_ser_offlinepages);
        emptyLayout = v.findViewById(R.id.con_no_offlinepages);
        noPagesImage = v.findViewById(R.id.img_no_offlinepages);
        noPagesText = v.findViewById(R.id.tv_no_offlinepages);
        toolbarLayout = v.findViewById(R.id.con_toolbar_offlinepages);
        searchBar = v.findViewById(R.id.rel_search_offlinepages);
        root = v.findViewById(R.id.rootview_frag_offlinepages);
        searchEdit = v.findViewById(R.id.edittxt_offlinepages);
        searchBackLayout = v.findViewById(R.id.img_back_serch_offlinepages);
        backButton = v.findViewById(R.id.back_offlinepages);
        deleteIcon = v.findViewById(R.id.img_delete_frag_offlinepages);
        deleteLayout = v.findViewById(R.id.con_delete_offline);

        // Asks for confirmation before wiping every stored record, then calls
        // MainActivity.removeOfflinePages.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Back presses and outside taps don't close the dialog, so one of the two buttons
                // must be chosen.
                builder.setCancelable(false);
                builder.setMessage(context.getResources().getString(R.string.delallofflines));
                builder.setPositiveButton(context.getResources().getString(R.string.deleteall), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A separate helper, built from the clicked view's context, is opened and
                        // closed just for the wipe.
                        OfflineDbHelper db = new OfflineDbHelper(view.getContext());
                        db.clear();
                        db.close();
                        ((MainActivity)context).removeOfflinePages();
                    }
                });
                // Its empty handler means cancelling only closes the dialog, which AlertDialog
                // does after any button press.
                builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.create().show();
            }
        });

        // Restores the current tab and then calls removeOfflinePages; both casts throw
        // ClassCastException if the context is not a MainActivity.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).restoreCurrentTab();
                ((MainActivity)context).removeOfflinePages();
            }
        });

        // Switches to search mode; focus is requested before the keyboard so the keyboard targets
        // searchEdit.
        searchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarLayout.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);

                searchEdit.requestFocus();
                showKeyboard();

            }
        });

        // Leaves search mode; the clearSearch call triggers the text watcher, which restores the
        // unfiltered list.
        searchBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarLayout.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
                clearSearch();
            }
        });

        // Snapshot of all records read once when the view is created; non-empty searches filter
        // only this list, not the database.
        final OfflineDbHelper db = new OfflineDbHelper(context);
        final List<OfflineRecord> pages = db.loadPages();
        db.close();

        // Filters the saved pages by title or link as the user types
        searchEdit.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged does work; these two callbacks exist because TextWatcher
            // requires them.
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For any non-empty text, each snapshot record whose title or link contains the
                // text, ignoring case, is kept; typing "doc" keeps a record titled "My Docs".
                String str=editable.toString();
                if(!str.equals(""))
                {
                    List<OfflineRecord> newPages=new ArrayList<>();
                    for(int index=0;index<pages.size();index++)
                    {
                        String title=pages.get(index).getTitle();
                        String link=pages.get(index).getLink();
                        // StringUtils.containsIgnoreCase returns false for a null title or link,
                        // so such a field just fails its half of the test.
                        if (StringUtils.containsIgnoreCase(title, str) || StringUtils.containsIgnoreCase(link, str)) {
                            // Matches are copied into new records that keep the id, date, title,
                            // link, location and image, so the snapshot entries are never changed
                            // and deleting or opening a found row acts on that row.
                            OfflineRecord offlineRecord = new OfflineRecord();
                            offlineRecord.setId(pages.get(index).getId());
                            offlineRecord.setDate(pages.get(index).getDate());
                            offlineRecord.setTitle(pages.get(index).getTitle());
                            offlineRecord.setLink(pages.get(index).getLink());
                            offlineRecord.setLocation(pages.get(index).getLocation());
                            offlineRecord.setImage(pages.get(index).getImage());
                            newPages.add(offlineRecord);
                        }
                    }
                    // A new adapter is built for every edit; no matches leave the list empty
                    // without showing the empty-state layout.
                    OfflineAdapter adap = new OfflineAdapter(newPages, getActivity());
                    // v is the inflated root captured from the enclosing method, so this finds the
                    // same RecyclerView held in pagesList.
                    RecyclerView rv = v.findViewById(R.id.rv_offlinepagessss);
                    rv.setAdapter(adap);
                }
                // Empty text, including the one set by clearSearch, reloads every record from the
                // database instead of the snapshot.
                if(str.equals(""))
                {
                    OfflineDbHelper db = new OfflineDbHelper(context);
                    // This local list shadows the snapshot only within this branch.
                    List<OfflineRecord> pages = db.loadPages();
                    OfflineAdapter adap = new OfflineAdapter(pages, context);
                    RecyclerView rv = v.findViewById(R.id.rv_offlinepagessss);
                    rv.setAdapter(adap);
                    db.close();
                }
            }
        });

        return v;
    }
}
