/*
 * Lists browsing history as cards grouped under date headers. Each DownloadItem's title holds the
 * visit time in epoch milliseconds, and location holds the address. A row hides its header when
 * formatDate gives the same label for it and for the row before it, so same-day visits only share
 * a header when they are adjacent in items. Tapping a card loads its address in an incognito or
 * normal tab through MainActivity and closes the history fragment, the delete control removes the
 * row from the history database and the list, and colours come from the "theme_position"
 * preference.
 */
package fast.vappsstudio.browser.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.MainActivity;
import fast.vappsstudio.browser.bookmark.DownloadItem;
import fast.vappsstudio.browser.database.HistoryDbHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>{

    List<DownloadItem> items;
    /**
     * Also cast to MainActivity in the tap handler, so it must be that activity.
     */
    Context context;

    public HistoryAdapter(List<DownloadItem> items, Context context){
        this.items = items;
        this.context = context;
    }

    /**
     * s must be decimal epoch milliseconds. The label is the visit's date, after "Today - " when
     * up to 86400000 ms ago or "Yesterday - " when up to 172800000 ms ago. Later timestamps also
     * count as today.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(String s) {
        String date = null;
        Long timeMillis = Long.parseLong(s);
        SimpleDateFormat f    = new SimpleDateFormat("MMM dd, yyyy");
        Calendar today  = Calendar.getInstance();

        long timeInMilisec = System.currentTimeMillis();
        today.setTimeInMillis(timeInMilisec);
        long oneDayInMilisec = 86400000;
        long twoDaysInMilisec = 172800000;
        date = f.format(timeMillis);

        // The difference is taken from the current moment, not from midnight: at 01:00, a visit 30
        // h earlier falls two calendar days back but still gets "Yesterday - ".
        if(today.getTimeInMillis() - timeMillis <= oneDayInMilisec) {
            date = "Today - " + date;
        } else if(today.getTimeInMillis() - timeMillis <= twoDaysInMilisec) {
            date = "Yesterday - " + date;
        }
        return date;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {

        // getTitle() holds the visit timestamp string, compared with the previous row's to decide
        // whether this row needs its own date header.
        String date = String.valueOf(items.get(position).getTitle());
        String date_last;

        // The first row has no predecessor, so its header always shows.
        if (position > 0) {
            date_last = String.valueOf(items.get(position-1).getTitle());
        } else {
            date_last = null;
        }
        // url is the heading when non-empty; an empty url falls back to location, which also fills
        // the link line.
        if(items.get(position).url.equals("")){
            holder.titleView.setText(items.get(position).location);
        } else {
            holder.titleView.setText(items.get(position).url);
        }
        holder.linkView.setText(items.get(position).location);
        holder.dateView.setText(formatDate(items.get(position).title));

        if (items.get(position).getImage() != null) {
            byte[] faviconBytes = items.get(position).getImage();
            Bitmap bitmap = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
            holder.faviconView.setImageBitmap(bitmap);
        }

        if (date_last != null) {
            // Labels include the prefix, so at noon, visits at 23:50 and 00:10 of the previous day
            // are 12 h 10 min and 35 h 50 min ago, get "Today - " and "Yesterday - ", and both
            // keep their headers.
            if (formatDate(date).equals(formatDate(date_last))) {
                holder.dateLayout.setVisibility(View.GONE);
            }
        }


        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time, so the position follows deletions made above this row since it
                // was bound.
                int pos = holder.getAdapterPosition();
                String location = items.get(pos).location;

                // Incognito mode uses loadInIncognitoTab and normal mode uses loadInNormalTab. Either
                // way the history fragment closes afterwards.
                if (((MainActivity) context).isIncognitoMode()) {
                    ((MainActivity) context).loadInIncognitoTab(location);
                } else {
                    ((MainActivity) context).loadInNormalTab(location);
                }

                ((MainActivity) context).removeHistoryFragment();
            }
        });

        holder.deleteButton.setAlpha(0.7f);

        holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete this item from the database
                HistoryDbHelper dbHelper = new HistoryDbHelper(view.getContext());
                // When only one history row is stored the table is cleared instead of deleting by
                // id.
                if (dbHelper.getAll().size() == 1) {
                    dbHelper.clearAll();
                } else {
                    dbHelper.deleteById(items.get(holder.getAdapterPosition()).getId());
                }
                dbHelper.close();

                // Delete this item in the interface
                try {
                    items.remove(holder.getAdapterPosition());
                    // A full refresh rebinds every remaining row, not just the removed position.
                    notifyDataSetChanged();
                } catch (IndexOutOfBoundsException e) { e.printStackTrace(); }
            }
        });


        // Marks this holder as not recyclable, so the GONE header set above is not carried into a
        // holder that is later reused for another row.
        holder.setIsRecyclable(false);

        /**
         * Theme and attributes implementation
         */
        int pos_theme = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("theme_position", 0);

        // Default covers 0 and unknown values and tints the delete icon with the text colour;
        // cases 1 to 4 use white text, and case 5 uses its icon colour for the text as well.
        switch (pos_theme) {
            default:
                int iconColor_th0 = context.getResources().getColor(R.color.th0_icon_color);
                int xcolor_th0 = context.getResources().getColor(R.color.th0_xcolor);
                int color_th0 = context.getResources().getColor(R.color.th0_color);
                int txt_color_th0 = context.getResources().getColor(R.color.th0_txt_color);
                holder.linkView.setTextColor(txt_color_th0);
                holder.titleView.setTextColor(txt_color_th0);
                holder.deleteButton.setColorFilter(txt_color_th0);
                holder.dateView.setTextColor(txt_color_th0);
                break;
            case 1:
                int iconColor_th1 = context.getResources().getColor(R.color.th1_icon_color);
                int txt_color_th1 = context.getResources().getColor(R.color.white);
                holder.titleView.setTextColor(txt_color_th1);
                holder.linkView.setTextColor(txt_color_th1);
                holder.deleteButton.setColorFilter(iconColor_th1);
                holder.dateView.setTextColor(txt_color_th1);
                break;
            case 2:
                int iconColor_th2 = context.getResources().getColor(R.color.th2_icon_color);
                int txt_color_th2 = context.getResources().getColor(R.color.white);
                holder.titleView.setTextColor(txt_color_th2);
                holder.linkView.setTextColor(txt_color_th2);
                holder.deleteButton.setColorFilter(iconColor_th2);
                holder.dateView.setTextColor(txt_color_th2);
                break;
            case 3:
                int iconColor_th3 = context.getResources().getColor(R.color.th3_icon_color);
                int txt_color_th3 = context.getResources().getColor(R.color.white);
                holder.titleView.setTextColor(txt_color_th3);
                holder.linkView.setTextColor(txt_color_th3);
                holder.deleteButton.setColorFilter(iconColor_th3);
                holder.dateView.setTextColor(txt_color_th3);
                break;
            case 4:
                int iconColor_th4 = context.getResources().getColor(R.color.th4_icon_color);
                int txt_color_th4 = context.getResources().getColor(R.color.white);
                holder.titleView.setTextColor(txt_color_th4);
                holder.linkView.setTextColor(txt_color_th4);
                holder.deleteButton.setColorFilter(iconColor_th4);
                holder.dateView.setTextColor(txt_color_th4);
                break;
            case 5:
                int iconColor_th5 = context.getResources().getColor(R.color.th5_icon_color);
                int txt_color_th5 = context.getResources().getColor(R.color.th5_icon_color);
                holder.titleView.setTextColor(txt_color_th5);
                holder.linkView.setTextColor(txt_color_th5);
                holder.deleteButton.setColorFilter(iconColor_th5);
                holder.dateView.setTextColor(txt_color_th5);
                break;
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without attaching; RecyclerView adds the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_history, viewGroup, false);
        return new HistoryViewHolder(view);
    }

    /**
     * Holds the card's views; dateLayout wraps the date header that binding may hide.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView, linkView, dateView;
        public ImageView faviconView, deleteButton;
        public ConstraintLayout dateLayout, cardLayout, deleteContainer;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            this.faviconView = itemView.findViewById(R.id.img_favicon_hstry);
            this.titleView = itemView.findViewById(R.id.title_hstry);
            this.linkView = itemView.findViewById(R.id.link_hstry);
            this.dateView = itemView.findViewById(R.id.tv_hstry_date);
            this.dateLayout = itemView.findViewById(R.id.relativ_hstry_date);
            this.cardLayout = itemView.findViewById(R.id.card_history);
            this.deleteButton = itemView.findViewById(R.id.delete_btn_history);
            this.deleteContainer = itemView.findViewById(R.id.re_delete_history);
        }
    }

}
