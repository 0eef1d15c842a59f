/*
 * Shows the saved bookmarks in a scrolling list, with a toolbar that can be swapped for a search
 * bar, an empty-state panel and a delete-all dialog. onCreateView inflates the layout, keeps each
 * view in a field and wires delete-all. onActivityCreated runs later in the fragment lifecycle. It
 * colours those views from a saved theme index, loads records through BookmarkDbHelper into a
 * BookmarksAdapter, and wires search and navigation. Each database read opens a helper, calls
 * getAll and closes it. Leaving the screen goes through MainActivity, so the hosting context must
 * be that activity.
 */
package fast.vappsstudio.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.database.BookmarkDbHelper;
import fast.vappsstudio.browser.bookmark.PageRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ActionCallback with an empty onEvent. The list's refresh callback is a separate
 * anonymous ActionCallback handed to the adapter.
 */
public class BookmarkFragment extends Fragment implements ActionCallback {

    private RecyclerView recyclerView;

    private ConstraintLayout rootView;

    private ConstraintLayout searchBar;

    private ConstraintLayout toolbar;

    private ConstraintLayout noBookmarksLayout;

    private ConstraintLayout deleteAllLayout;

    private EditText searchEditText;

    /**
     * Taken from the inflated view in onCreateView. It is used for preferences, the input method
     * service, dialogs, and the casts to MainActivity.
     */
    private Context context;

    /**
     * Created once in onActivityCreated. Every later list change swaps its data through
     * setBookmarks instead of building a new adapter.
     */
    private BookmarksAdapter adapter;

    private AppCompatImageView searchBackImage;

    private AppCompatImageView backArrowImage;

    private AppCompatImageView searchImage;

    private AppCompatImageView deleteImage;

    private AppCompatImageView noBookmarksImage;


    private TextView emptyText;

    private TextView titleText;


    // Applies the colours of the saved theme to the views.
    private void applyTheme() {
        // Reads the same private "pref" store that holds the chosen theme. Index 0 is used when
        // nothing has been saved yet.
        SharedPreferences preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        int theme_position = preferences.getInt("theme_position", 0);

        int _white  = getResources().getColor(R.color.white);
        int _black  = getResources().getColor(R.color.black);

        // Indexes 1 to 4 share one layout of colours: the bar colour (xcolor) on the toolbar and
        // search bar, the base colour behind the list, and white for icons and text. Each branch
        // returns early, so only one palette is applied.
        if (theme_position == 1){
            int color = getResources().getColor(R.color.th1_color);
            int color2 = getResources().getColor(R.color.th1_xcolor);
            int color3 = getResources().getColor(R.color.th1_txt_color);

            searchBar.setBackgroundColor(color2);

            searchBackImage.clearColorFilter();
            searchBackImage.setColorFilter(_white);

            searchEditText.setBackgroundColor(color2);
            searchEditText.setHintTextColor(color3);
            searchEditText.setTextColor(_white);

            deleteImage.clearColorFilter();
            deleteImage.setColorFilter(_white);

            backArrowImage.setColorFilter(_white);
            titleText.setTextColor(_white);
            searchImage.setColorFilter(_white);

            toolbar.setBackgroundColor(color2);
            recyclerView.setBackgroundColor(color);
            rootView.setBackgroundColor(color);

            noBookmarksImage.clearColorFilter();
            noBookmarksImage.setColorFilter(getResources().getColor(R.color.white));
            emptyText.setTextColor(getResources().getColor(R.color.white));

            return;

        }
        else if(theme_position == 2){
            int color = getResources().getColor(R.color.th2_color);
            int color2 = getResources().getColor(R.color.th2_xcolor);
            int color3 = getResources().getColor(R.color.th2_txt_color);

            searchBar.setBackgroundColor(color2);

            searchBackImage.clearColorFilter();
            searchBackImage.setColorFilter(_white);

            searchEditText.setBackgroundColor(color2);
            searchEditText.setHintTextColor(color3);
            searchEditText.setTextColor(_white);

            deleteImage.clearColorFilter();
            deleteImage.setColorFilter(_white);

            backArrowImage.setColorFilter(_white);
            titleText.setTextColor(_white);
            searchImage.setColorFilter(_white);

            toolbar.setBackgroundColor(color2);
            recyclerView.setBackgroundColor(color);
            rootView.setBackgroundColor(color);

            noBookmarksImage.clearColorFilter();
            noBookmarksImage.setColorFilter(getResources().getColor(R.color.white));
            emptyText.setTextColor(getResources().getColor(R.color.white));

            return;

        }
        else if(theme_position == 3){
            int color = getResources().getColor(R.color.th3_color);
            int color2 = getResources().getColor(R.color.th3_xcolor);
            int color3 = getResources().getColor(R.color.th3_txt_color);

            searchBar.setBackgroundColor(color2);

            searchBackImage.clearColorFilter();
            searchBackImage.setColorFilter(_white);

            searchEditText.setBackgroundColor(color2);
            searchEditText.setHintTextColor(color3);
            searchEditText.setTextColor(_white);

            deleteImage.clearColorFilter();
            deleteImage.setColorFilter(_white);

            backArrowImage.setColorFilter(_white);
            titleText.setTextColor(_white);
            searchImage.setColorFilter(_white);

            toolbar.setBackgroundColor(color2);
            recyclerView.setBackgroundColor(color);
            rootView.setBackgroundColor(color);

            noBookmarksImage.clearColorFilter();
            noBookmarksImage.setColorFilter(getResources().getColor(R.color.white));
            emptyText.setTextColor(getResources().getColor(R.color.white));

            return;

        }
        else if(theme_position == 4){
            int color = getResources().getColor(R.color.th4_color);
            int color2 = getResources().getColor(R.color.th4_xcolor);
            int color3 = getResources().getColor(R.color.th4_txt_color);

            searchBar.setBackgroundColor(color2);

            searchBackImage.clearColorFilter();
            searchBackImage.setColorFilter(_white);

            searchEditText.setBackgroundColor(color2);
            searchEditText.setHintTextColor(color3);
            searchEditText.setTextColor(_white);

            deleteImage.clearColorFilter();
            deleteImage.setColorFilter(_white);

            backArrowImage.setColorFilter(_white);
            titleText.setTextColor(_white);
            searchImage.setColorFilter(_white);

            toolbar.setBackgroundColor(color2);
            recyclerView.setBackgroundColor(color);
            rootView.setBackgroundColor(color);

            noBookmarksImage.clearColorFilter();
            noBookmarksImage.setColorFilter(getResources().getColor(R.color.white));
            emptyText.setTextColor(getResources().getColor(R.color.white));

            return;

        }
        else if(theme_position == 5){
            getResources().getColor(R.color.white);
            int color = getResources().getColor(R.color.th5_color);
            int color2 = getResources().getColor(R.color.th5_xcolor);
            int color3 = getResources().getColor(R.color.th5_txt_color);
            // Theme 5 is a light palette. It uses the theme's text colour for the search bar and
            // black for toolbar icons and the empty-state art, unlike the white used by themes 1
            // to 4.
            int hintColor = getResources().getColor(R.color.inco);

            searchBar.setBackgroundColor(color2);

            searchBackImage.clearColorFilter();
            searchBackImage.setColorFilter(color3);

            searchEditText.setBackgroundColor(color2);
            searchEditText.setHintTextColor(hintColor);
            searchEditText.setTextColor(color3);

            deleteImage.clearColorFilter();
            deleteImage.setColorFilter(color3);

            backArrowImage.setColorFilter(_black);
            titleText.setTextColor(color3);
            searchImage.setColorFilter(_black);

            toolbar.setBackgroundColor(color2);
            recyclerView.setBackgroundColor(color);
            rootView.setBackgroundColor(color);

            noBookmarksImage.clearColorFilter();
            noBookmarksImage.setColorFilter(getResources().getColor(R.color.black));
            emptyText.setTextColor(getResources().getColor(R.color.black));

            return;

        }

        // Reached for index 0 and for any index not matched above, such as 6 or -1. The colours
        // are then set like theme 5, but with the th0 palette.
        int color = getResources().getColor(R.color.th0_color);
        int color2 = getResources().getColor(R.color.th0_xcolor);
        int color3 = getResources().getColor(R.color.th0_txt_color);
        int hintColor = getResources().getColor(R.color.inco);


        searchBar.setBackgroundColor(color2);

        searchBackImage.clearColorFilter();
        searchBackImage.setColorFilter(color3);

        searchEditText.setBackgroundColor(color2);
        searchEditText.setHintTextColor(hintColor);
        searchEditText.setTextColor(color3);

        deleteImage.clearColorFilter();
        deleteImage.setColorFilter(color3);

        toolbar.setBackgroundColor(color2);

        backArrowImage.setColorFilter(_black);
        searchImage.setColorFilter(_black);
        titleText.setTextColor(color3);

        recyclerView.setBackgroundColor(color);
        rootView.setBackgroundColor(color);

        noBookmarksImage.clearColorFilter();
        noBookmarksImage.setColorFilter(getResources().getColor(R.color.black));
        emptyText.setTextColor(getResources().getColor(R.color.black));
    }

    @Override
    public void onEvent() {

    }

    /**
     * A null context or a missing input method service raises NullPointerException here. It is
     * caught and printed, so hiding the keyboard fails without crashing.
     */
    public void hideKeyboard() {
        try {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText
                    .getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void showKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
              // The field must already hold focus, which is why the search click handler
              // requests focus before calling this.
              inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every view field read here is set in onCreateView, which the fragment lifecycle calls first.
     * Moving this work earlier would dereference null fields.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The theme is applied before any visibility changes. Views hidden now still get their
        // colours for when they are shown later.
        applyTheme();

        // Opening search hides the toolbar and shows the search bar in its place. Focus is
        // requested before showKeyboard because the soft input attaches to the focused field.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBar.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.GONE);
                searchEditText.requestFocus();
                showKeyboard();

            }
        });

        // The current tab is restored before the bookmarks screen is closed. Both calls assume the
        // host activity is MainActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity)context).restoreCurrentTab();
                ((MainActivity)context).closeBookmarks();

            }
        });



        // This first read decides which panel is visible. With zero records the list, the search
        // button and the delete-all row are hidden, and only the empty-state panel shows.
        BookmarkDbHelper db = new BookmarkDbHelper(getActivity());
        List<PageRecord> records;
        records = db.getAll();
        db.close();
        if(records.isEmpty()){
            recyclerView.setVisibility(View.GONE);
            noBookmarksLayout.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
            deleteAllLayout.setVisibility(View.GONE);

        }else {
            // With at least one record the list is shown and the empty panel hidden. The
            // delete-all row stays hidden in this case as well.
            recyclerView.setVisibility(View.VISIBLE);
            noBookmarksLayout.setVisibility(View.GONE);
            deleteAllLayout.setVisibility(View.GONE);


        }

        adapter = new BookmarksAdapter(records, context);
        // When the adapter fires this callback, every record is re-read from the database and
        // pushed into the adapter. A new layout manager and the same adapter are then attached
        // again.
        adapter.setListener(new ActionCallback() {
            @Override
            public void onEvent() {
                BookmarkDbHelper db = new BookmarkDbHelper(getActivity());
                List<PageRecord> storedRecords;
                storedRecords = db.getAll();
                db.close();
                adapter.setBookmarks(storedRecords);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Closing search clears the text first. That triggers afterTextChanged with an empty
        // query, which reloads the full list before the toolbar returns.
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
                searchEditText.clearFocus();
                hideKeyboard();
                searchBar.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            }
        });

        // A one-time snapshot of all records taken when the activity is created. The search filter
        // below scans this list rather than re-reading the database on each keystroke.
        BookmarkDbHelper bookmarkDbHelper1 = new BookmarkDbHelper(getActivity());
        List<PageRecord> rec = bookmarkDbHelper1.getAll();
        bookmarkDbHelper1.close();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is matched as typed, with no trimming. A single space is therefore a
                // non-empty query that matches only titles or URLs containing a space.
                String query = s.toString();
                if (!query.equals("")) {
                    List<PageRecord> bookmarksList = new ArrayList<>();
                    for (int i = 0; i < rec.size(); i++) {

                        String name = rec.get(i).title;
                        String url = rec.get(i).url;

                        // The match is case-insensitive against either field. For example, the
                        // query "wiki" keeps a record titled "Wikipedia" or one whose URL holds
                        // "en.wikipedia.org". StringUtils.containsIgnoreCase returns false for a
                        // null title or URL instead of throwing.
                        if (StringUtils.containsIgnoreCase(name, query) || StringUtils.containsIgnoreCase(url, query)) {

                            // Each match is a copy that keeps the stored record's id, so editing
                            // or deleting a found row acts on that row.
                            PageRecord newEntry = new PageRecord();
                            newEntry.setId(rec.get(i).getId());
                            newEntry.setTitle(rec.get(i).title);
                            newEntry.setUrl(rec.get(i).url);
                            newEntry.setImage(rec.get(i).image);
                            bookmarksList.add(newEntry);
                        }
                    }
                    // Replaces the adapter's list with only the matches. When nothing matches, the
                    // list becomes empty while the empty-state panel stays as it was.
                    adapter.setBookmarks(bookmarksList);
                }

                // The complement of the branch above. Clearing the box shows every stored record
                // again, read fresh from the database rather than from the snapshot.
                if (query.equals("")) {
                    BookmarkDbHelper b = new BookmarkDbHelper(getActivity());
                    List<PageRecord> storedRecords = b.getAll();
                    adapter.setBookmarks(storedRecords);
                    b.close();

                }
            }


        });

    }

    /**
     * Only looks up views and wires delete-all. Theme, data and other listeners wait for
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater _layoutInflater, ViewGroup _viewGroup, Bundle _bundle) {

         View _view = _layoutInflater.inflate(R.layout.fragment_bookmarks, _viewGroup, false);

         deleteAllLayout = _view.findViewById(R.id.con_deeelte_bookmarks);
         rootView = _view.findViewById(R.id.rootview_frag_bookmarks);
         recyclerView = _view.findViewById(R.id.rv_bookmarks);
         deleteImage = _view.findViewById(R.id.img_delete_frag_bookmarks);
         noBookmarksImage = _view.findViewById(R.id.img_no_bookmarks);
         // The empty-state image is set in code. Its tint is chosen later by applyTheme.
         noBookmarksImage.setImageResource(R.drawable.emptybox);
         searchImage = _view.findViewById(R.id.img_search_frag_bookmarks);
         emptyText = _view.findViewById(R.id.textView19);
         titleText = _view.findViewById(R.id.tv_bookmars_frag);
         backArrowImage = _view.findViewById(R.id.img_backarrow_bookmarks);
         noBookmarksLayout = _view.findViewById(R.id.con_no_bookmakrs);
         searchBar = _view.findViewById(R.id.rel_search_bookmarks);
         searchBackImage = _view.findViewById(R.id.back_bookmarks);
         searchEditText = _view.findViewById(R.id.edittxt_bookmarks);
          // Stored before the delete-all listener below. That listener uses it both to build the
          // dialog and to reach MainActivity.
          context = _view.getContext();
          toolbar = _view.findViewById(R.id.toolbar_bookmarks);
          backButton = _view.findViewById(R.id.con_back_bookmarks);
          searchButton = _view.findViewById(R.id.con_ser_bookmark);
          searchBackButton = _view.findViewById(R.id.con_back_ser_bookm);

// Delete-all asks for confirmation before touching the database.
deleteAllLayout.setOnClickListener(view -> {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The dialog cannot be dismissed by tapping outside it or by pressing back. The user must pick
    // delete or cancel.
    builder.setCancelable(false);
    builder.setMessage(context.getResources().getString(R.string.delallbookmarks));
    // On confirmation every bookmark is cleared and the helper closed. Then the bookmarks screen
    // is closed through MainActivity, without the restoreCurrentTab call that the back button
    // makes.
    builder.setPositiveButton(context.getResources().getString(R.string.deleteall), (dialog, which) -> {
        BookmarkDbHelper db = new BookmarkDbHelper(view.getContext());
        db.clearAll();
        db.close();
        ((MainActivity)context).closeBookmarks();
    });
    // Cancel has an empty handler, so the dialog only closes and no data changes.
    builder.setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> { });
    builder.create().show();
});

return  _view;
    }
    /**
     * Set in onCreateView alongside the other views. searchButton is also hidden when there are no
     * bookmarks, so search cannot start on an empty list.
     */
    private ConstraintLayout searchButton;
    private ConstraintLayout searchBackButton;
    private ConstraintLayout backButton;

}
