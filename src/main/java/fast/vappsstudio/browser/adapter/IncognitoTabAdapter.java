/*
 * Shows incognito tabs as cards in a RecyclerView and turns taps on a card into calls on the
 * hosting MainActivity. The adapter keeps the caller's List of TabRecord by reference, along with
 * currentIndex, the position drawn in the accent color. removeTab changes both and then redraws
 * every card. A tap on the close area goes through removeTab and then reloads IncognitoDbHelper to
 * find out whether any incognito tabs are left. A tap on the thumbnail stores the position in
 * shared preferences and switches the activity to that tab. The context must be a MainActivity,
 * since every listener casts it.
 */
package fast.vappsstudio.browser.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.MainActivity;
import fast.vappsstudio.browser.bookmark.TabRecord;
import fast.vappsstudio.browser.database.IncognitoDbHelper;

import java.util.List;

public class IncognitoTabAdapter extends RecyclerView.Adapter<IncognitoTabAdapter.IncognitoTabViewHolder> {

    /**
     * The constructor stores the caller's list object itself, so removeTab removes entries from
     * the caller's list too. Bind and tap handlers index it by adapter position.
     */
    private List<TabRecord> tabs;
    private Context context;
    /**
     * This is the position of the card marked as current, compared with the bound position on each
     * bind. removeTab shifts it when entries before it are removed.
     */
    int currentIndex;

    public IncognitoTabAdapter(List<TabRecord> tabs , Context context, int currentIndex) {
        this.tabs = tabs;
        this.context = context;
        this.currentIndex = currentIndex;
    }

    @Override
    public IncognitoTabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card to the parent itself.
        // TabAdapter inflates the same card_tabs layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_tabs, parent, false);

        return new IncognitoTabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final IncognitoTabViewHolder holder, int position) {

        // Captured at bind time. This getId value is also the key deleteById uses, and a tap passes
        // it to setCurrentIncognitoRowId as text.
        final int id = tabs.get(position).getId();

        // Colors are set on every bind rather than once in the holder, so a reused card always
        // gets the white-on-inco look. The number is one-based, so position 0 shows 1.
        holder.numberContainer.setBackground(context.getDrawable(R.drawable.border_tabs_white));
        holder.numberView.setTextColor(context.getResources().getColor(R.color.white));
        holder.numberView.setText(String.valueOf(position + 1));

        holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.inco));
        holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        // The title and link text set here are what the thumbnail tap reads back to choose its
        // branch, so the card's TextViews decide it, not the record.
        holder.titleView.setText(tabs.get(holder.getAdapterPosition()).getTitle());
        holder.linkView.setText(tabs.get(holder.getAdapterPosition()).getLink());
        // Thumbnail bytes are decoded only when present; decodeByteArray returns null for bytes it
        // cannot decode. A recycled card without them shows none.
        if (tabs.get(holder.getAdapterPosition()).getImage() != null) {
            byte[] byteArr = tabs.get(holder.getAdapterPosition()).getImage();
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length);
            holder.thumbnail.setImageBitmap(bmp);
        } else
            holder.thumbnail.setImageDrawable(null);
        holder.closeButton.setColorFilter(context.getResources().getColor(R.color.white));
        holder.closeButton.setImageDrawable(context.getDrawable(R.drawable.cross));
        holder.closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the list is laid out anew has no position and closes nothing.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                // removeTab drops the fragment, the database row and the list entry. The database
                // is then queried again, so the empty check counts stored rows rather than the
                // in-memory list.
                removeTab(holder.getAdapterPosition());

                IncognitoDbHelper db = new IncognitoDbHelper(context);
                List<TabRecord> remainingTabs = db.loadTabs();
                db.close();

                // When no incognito tabs are left, the activity stays in incognito mode, rebuilds
                // its tabs and speed dial, shows its home view and hides the tab list.
                if (remainingTabs.isEmpty()) {
                    ((MainActivity) context).setIncognitoMode(true);
                    ((MainActivity) context).showPromoFrame();
                    ((MainActivity) context).refreshSpeedDial();
                    ((MainActivity) context).initTabs();
                    ((MainActivity) context).showHomeHideTab();
                    ((MainActivity) context).hideTabsLayout();
                    ((MainActivity) context).applyIncognitoTheme();
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // updateTabCount runs 100 ms later on the main looper, after the
                            // layout and theme calls above have been handled.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) context).updateTabCount();
                                }
                            }, 100);
                        }
                    });
                }
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tapped position is saved under "currentTabIncognito_xinco" in the "pref"
                // file, and apply() writes in the background.
                SharedPreferences.Editor editor = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
                editor.putInt("currentTabIncognito_xinco", holder.getAdapterPosition());
                editor.apply();

                // The title and link come from the card's text as set during bind, not from the
                // TabRecord.
                String title = holder.titleView.getText().toString();
                String link = holder.linkView.getText().toString();

                ((MainActivity) context).setCurrentIncognitoRowId(String.valueOf(id));

                // Every branch shows the tab by getMode parsed with Integer.parseInt, which
                // throws NumberFormatException unless the id is a decimal int.
                if (title.isEmpty()) {
                    ((MainActivity) context).hideOverlay();
                    ((MainActivity) context).hideWebLayout();
                    ((MainActivity) context).setIncognitoMode(true);
                    ((MainActivity) context).setCurrentIncognitoContainer(tabs.get(holder.getAdapterPosition()).getMode());
                    ((MainActivity) context).setIncognitoTabNumber(position + 1);
                    ((MainActivity) context).showTab(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).resumeIncognitoTab(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).showIncognitoLayout();
                    ((MainActivity) context).updateTabCount();
                    ((MainActivity) context).applyIncognitoTheme();
                    ((MainActivity) context).hideTabsLayout();
                    ((MainActivity) context).refreshIncognitoAds();
                } else if (title.equals("about:home")) {
                    ((MainActivity) context).showPromoFrame();
                    ((MainActivity) context).setIncognitoMode(true);
                    ((MainActivity) context).hideWebLayout();
                    ((MainActivity) context).resetNativeAd();
                    ((MainActivity) context).applyIncognitoTheme();
                    ((MainActivity) context).setCurrentIncognitoContainer(tabs.get(holder.getAdapterPosition()).getMode());
                    ((MainActivity) context).setIncognitoTabNumber(holder.getAdapterPosition() + 1);
                    ((MainActivity) context).showTab(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).hideIncognitoLayout();
                    ((MainActivity) context).updateTabCount();

                    // In the home branch the back button follows the link text: only the exact
                    // string "enableback" enables it, and any other link, including an empty one,
                    // disables it.
                    if (link.equals("enableback"))
                        ((MainActivity) context).enableBackButton();
                    else
                        ((MainActivity) context).disableBackButton();

                    ((MainActivity) context).hideTabsLayout();
                } else if (!title.isEmpty() && !title.equals("about:home")) {
                    ((MainActivity) context).hideOverlay();
                    ((MainActivity) context).setIncognitoMode(true);
                    ((MainActivity) context).hideWebLayout();
                    ((MainActivity) context).applyIncognitoTheme();
                    ((MainActivity) context).setCurrentIncognitoContainer(tabs.get(holder.getAdapterPosition()).getMode());
                    ((MainActivity) context).setIncognitoTabNumber(holder.getAdapterPosition() + 1);
                    ((MainActivity) context).showTab(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).resumeIncognitoTab(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).showIncognitoLayout();
                    ((MainActivity) context).updateTabCount();
                    ((MainActivity) context).hideTabsLayout();
                    ((MainActivity) context).refreshIncognitoAds();
                }
            }
        });

        // Only the card at currentIndex gets the accent background; a recycled card gets the
        // plain one back.
        if (position == currentIndex)
            holder.cardView.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
        else
            holder.cardView.setBackgroundColor(context.getResources().getColor(R.color.grey_menu));

    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    /**
     * The holder keeps the card's views so that a bind on a reused card writes to fields instead
     * of searching the layout again.
     */
    public class IncognitoTabViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView linkView;
        public ImageView thumbnail;
        public ConstraintLayout cardView;
        public ConstraintLayout closeContainer;
        public ImageView closeButton;
        public ConstraintLayout titleLayout;
        public TextView numberView;
        public ConstraintLayout numberContainer;

        public IncognitoTabViewHolder(View itemView) {
            super(itemView);
            ConstraintLayout titleLayout = itemView.findViewById(R.id.rel_cv_title_tabs);
            ConstraintLayout layout = itemView.findViewById(R.id.rel_cv_tabs);
            this.closeContainer = itemView.findViewById(R.id.con_close_card_tabs);
            this.thumbnail = itemView.findViewById(R.id.img_cv_tabs);
            this.titleView = itemView.findViewById(R.id.txt_cv_title);
            this.linkView = itemView.findViewById(R.id.txt_cv_link);
            this.cardView = itemView.findViewById(R.id.cv_tabs);
            this.closeButton = itemView.findViewById(R.id.img_card_tabs_close);
            this.titleLayout = itemView.findViewById(R.id.rel_cv_title_tabs);
            this.numberView = itemView.findViewById(R.id.txt_card_tabs_number);
            this.numberContainer = itemView.findViewById(R.id.con_tabs_number_container);
        }
    }

    /**
     * The fragment is removed by the record's mode and the row is deleted by its id before the
     * list entry goes, so both reads happen while the record is still at position.
     */
    public void removeTab(int position) {
        ((MainActivity) context).removeTabFragment(tabs.get(position).getMode());
        IncognitoDbHelper db = new IncognitoDbHelper(context);
        db.deleteById(tabs.get(position).getId());
        db.close();

        // With currentIndex 3, closing position 1 makes it 2, closing 3 makes it 0, and closing 5
        // leaves it at 3.
        try {
            tabs.remove(position);
            // The current tab's card keeps the mark: a closed card before it moves it up one, and
            // when the current card itself is closed the activity makes the first other tab current.
            if (position < currentIndex)
                currentIndex--;
            else if (position == currentIndex)
                currentIndex = 0;
            // notifyDataSetChanged rebinds every card, so the numbers shift down after the closed
            // card and the accent moves to the new currentIndex.
            notifyDataSetChanged();
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }
}
