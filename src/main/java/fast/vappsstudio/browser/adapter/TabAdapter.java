/*
 * Shows the normal, non-incognito browser tabs as cards and turns taps into calls on the hosting
 * MainActivity, using TabsDbHelper and the activity's normal-mode calls. The caller's List of
 * TabRecord is kept by reference, together with currentIndex, the card drawn in the accent color.
 * removeTab updates both and redraws. Closing a card goes through removeTab and then reloads
 * TabsDbHelper to see whether any normal tabs remain. Tapping the thumbnail saves the position and
 * switches the activity to that tab. The context must be a MainActivity.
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
import fast.vappsstudio.browser.database.TabsDbHelper;

import java.util.List;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    /**
     * The constructor stores the caller's list object itself, so removeTab's removals show up in
     * the caller's list as well.
     */
    private List<TabRecord> tabs;
    private Context context;
    /**
     * This is the position of the card drawn with the accent color, and removeTab keeps it in step
     * with removals.
     */
    private int currentIndex;

    public TabAdapter(List<TabRecord> tabs, Context context, int currentIndex) {
        this.tabs = tabs;
        this.context = context;
        this.currentIndex = currentIndex;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_tabs, parent, false);
        return new TabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TabViewHolder holder, final int position) {

        // Captured at bind time. This getId value is also the key deleteById uses, and a tap passes
        // it to setCurrentNormalRowId as text.
        final int id = tabs.get(position).getId();

        // No colors are set here, so the card keeps the layout's own styling. The number is
        // one-based, and the close icon is made visible on every bind.
        holder.numberView.setText(String.valueOf(position + 1));
        holder.closeButton.setImageDrawable(context.getDrawable(R.drawable.cross));
        holder.closeButton.setVisibility(View.VISIBLE);
        // The thumbnail tap reads this title and link text back from the TextViews to pick its
        // branch.
        holder.titleView.setText(tabs.get(holder.getAdapterPosition()).getTitle());
        holder.linkView.setText(tabs.get(holder.getAdapterPosition()).getLink());
        // Thumbnail bytes are decoded only when present; a recycled card without them shows none.
        if (tabs.get(holder.getAdapterPosition()).getImage() != null) {
            byte[] byteArr = tabs.get(holder.getAdapterPosition()).getImage();
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length);
            holder.thumbnail.setImageBitmap(bmp);
        } else
            holder.thumbnail.setImageDrawable(null);

        holder.closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the list is laid out anew has no position and closes nothing.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                // removeTab drops the fragment, the row and the list entry. The database is then
                // reloaded so that the empty check counts stored rows.
                removeTab(holder.getAdapterPosition());

                TabsDbHelper db = new TabsDbHelper(context);
                List<TabRecord> remainingTabs = db.loadTabs();
                db.close();

                // When no normal tabs remain, the activity leaves incognito mode, rebuilds its
                // tabs, shows the home view with the normal theme and hides the tab list.
                if (remainingTabs.isEmpty()) {
                    ((MainActivity) context).setIncognitoMode(false);
                    ((MainActivity) context).showPromoFrame();
                    ((MainActivity) context).refreshTabs();
                    ((MainActivity) context).initTabs2();
                    ((MainActivity) context).hideWebShowHome();
                    ((MainActivity) context).hideTabsLayout();
                    ((MainActivity) context).applyNormalTheme();
                    ((MainActivity) context).applyTheme();
                    // updateHistoryCount runs 100 ms later on the main looper. It is posted
                    // straight from the click handler, which already runs on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) context).updateHistoryCount();
                        }
                    }, 100);
                }
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
                // The position is stored under "currentTab_xnormal" in the "pref" file, a key
                // separate from the incognito one, and apply() writes in the background.
                editor.putInt("currentTab_xnormal", holder.getAdapterPosition());
                editor.apply();

                String title = holder.titleView.getText().toString();
                String link = holder.linkView.getText().toString();

                ((MainActivity) context).setCurrentNormalRowId(String.valueOf(id));
                ((MainActivity) context).hideIncognitoLayout();

                // getMode is parsed with Integer.parseInt for showSlotById and resumeTab, so it
                // must hold a decimal int.
                if (title.isEmpty()) {
                    ((MainActivity) context).hideOverlay();
                    ((MainActivity) context).setIncognitoMode(false);
                    ((MainActivity) context).setCurrentNormalContainer(tabs.get(holder.getAdapterPosition()).getMode());
                    ((MainActivity) context).setNormalTabNumber(holder.getAdapterPosition() + 1);
                    ((MainActivity) context).hideOverlay();
                    ((MainActivity) context).applyNormalTheme();
                    ((MainActivity) context).showSlotById(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).resumeTab(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).showWebLayout();
                    ((MainActivity) context).updateHistoryCount();
                    ((MainActivity) context).hideTabsLayout();
                    ((MainActivity) context).refreshNormalAds();
                } else if (title.equals("about:home")) {
                    ((MainActivity) context).showPromoFrame();
                    ((MainActivity) context).setIncognitoMode(false);
                    ((MainActivity) context).setCurrentNormalContainer(tabs.get(holder.getAdapterPosition()).getMode());
                    ((MainActivity) context).setNormalTabNumber(holder.getAdapterPosition() + 1);
                    ((MainActivity) context).applyNormalTheme();
                    ((MainActivity) context).showSlotById(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).resetNativeAd();
                    ((MainActivity) context).hideWebLayout();
                    ((MainActivity) context).updateHistoryCount();
                    ((MainActivity) context).applyTheme();

                    // Only the exact link text "enableback" enables the back button. Any other
                    // link, including an empty one, disables it.
                    if (link.equals("enableback"))
                        ((MainActivity) context).enableBackButton();
                    else
                        ((MainActivity) context).disableBackButton();

                    ((MainActivity) context).hideTabsLayout();
                } else {
                    ((MainActivity) context).hideOverlay();
                    ((MainActivity) context).setIncognitoMode(false);
                    ((MainActivity) context).setCurrentNormalContainer(tabs.get(holder.getAdapterPosition()).getMode());
                    ((MainActivity) context).setNormalTabNumber(holder.getAdapterPosition() + 1);
                    ((MainActivity) context).applyNormalTheme();
                    ((MainActivity) context).showSlotById(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).resumeTab(Integer.parseInt(tabs.get(holder.getAdapterPosition()).getMode()));
                    ((MainActivity) context).showWebLayout();
                    ((MainActivity) context).updateHistoryCount();
                    ((MainActivity) context).hideTabsLayout();
                    ((MainActivity) context).refreshNormalAds();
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
     * The holder keeps the card's views, so a bind on a reused card writes to fields instead of
     * searching the layout.
     */
    public class TabViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public TextView titleView;
        public TextView linkView;
        public ConstraintLayout cardView;
        public ConstraintLayout closeContainer;
        public ImageView closeButton;
        public TextView numberView;

        public TabViewHolder(View v) {
            super(v);
            ConstraintLayout titleLayout = v.findViewById(R.id.rel_cv_title_tabs);
            ConstraintLayout layout = v.findViewById(R.id.rel_cv_tabs);
            this.thumbnail = v.findViewById(R.id.img_cv_tabs);
            this.titleView = v.findViewById(R.id.txt_cv_title);
            this.linkView = v.findViewById(R.id.txt_cv_link);
            this.cardView = v.findViewById(R.id.cv_tabs);
            this.closeContainer = v.findViewById(R.id.con_close_card_tabs);
            this.numberView = v.findViewById(R.id.txt_card_tabs_number);
            this.closeButton = v.findViewById(R.id.img_card_tabs_close);
        }

    }

    /**
     * The activity's tab is removed by the record's mode and the row is deleted by its id, both
     * while the record is still at position, before the list entry goes.
     */
    public void removeTab(int position) {
        ((MainActivity) context).removeTab(tabs.get(position).getMode());
        TabsDbHelper db = new TabsDbHelper(context);
        db.deleteById(tabs.get(position).getId());
        db.close();

        // With currentIndex 2, closing position 0 makes it 1, closing 2 makes it 0, and closing 4
        // leaves it at 2.
        try {
            tabs.remove(position);
            // The current tab's card keeps the mark: a closed card before it moves it up one, and
            // when the current card itself is closed the activity makes the first other tab current.
            if (position < currentIndex)
                currentIndex--;
            else if (position == currentIndex)
                currentIndex = 0;
            // Every card is rebound, so the numbers after the closed card drop by one and the
            // accent follows currentIndex.
            notifyDataSetChanged();
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }
}
