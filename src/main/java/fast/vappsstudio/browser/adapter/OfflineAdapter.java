/*
 * Shows saved offline pages as cards in a RecyclerView, each with a title, link, date label and
 * optional thumbnail, and opens the saved file when a card is tapped. The adapter keeps the list
 * and context it was given. The context is used for theme preferences and resources, and on a tap
 * it is used as a MainActivity. Each card's menu button hands the adapter and holder to
 * OfflineMenuClickListener, which shows a popup whose items go to OfflineMenuItemListener. A
 * confirmed delete there runs OfflineDeleteListener, which removes the record from the database
 * and from this adapter's list.
 */
package fast.vappsstudio.browser.adapter;

import android.content.Context;
import android.content.SharedPreferences;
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
import fast.vappsstudio.browser.bookmark.OfflineRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class OfflineAdapter extends RecyclerView.Adapter<OfflineAdapter.OfflineViewHolder> {
    /**
     * The menu listeners also use this list: they read entries from it and remove deleted ones, so
     * it is the same list the constructor was given.
     */
    List<OfflineRecord> items;
    /**
     * OfflineMenuClickListener and OfflineMenuItemListener also use this context for the popup,
     * the dialog and the clipboard.
     */
    Context context;


    public class OfflineViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail, menuIcon;
        public TextView title, link, date;
        public ConstraintLayout dateContainer, card ,menuButton;


        /**
         * Looks up the child views once per inflated card_offline layout; menuIcon anchors the
         * popup and menuButton receives the tap.
         */
        public OfflineViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.img_favicon_offline);
            title = view.findViewById(R.id.title_offline);
            link = view.findViewById(R.id.link_offline);
            date = view.findViewById(R.id.tv_offline_date);
            dateContainer = view.findViewById(R.id.relativ_offline_date);
            card = view.findViewById(R.id.card_offline);
            menuIcon = view.findViewById(R.id.delete_btn_offline);
            menuButton = view.findViewById(R.id.re_delete_offline);


        }
    }


    public OfflineAdapter(List<OfflineRecord> items, Context context) {
        this.items = items;
        this.context = context;
    }


    @Override
    public OfflineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_offline, parent, false);

        return new OfflineViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Binds one record and compares its date label with the previous record's label. Only the
     * first card of a run with the same label shows the date header, and equal labels are merged
     * only when they sit next to each other in the list.
     */
    @Override
    public void onBindViewHolder(OfflineViewHolder holder, final int position) {
        String dateReq = String.valueOf(items.get(position).getDate());

        String preDate = null;
        if (position > 0)
            preDate = String.valueOf(items.get(position - 1).getDate());

        // An empty title falls back to the link so the title line is not blank; a null title
        // throws NullPointerException on equals.
        if(items.get(position).getTitle().equals(""))
            holder.title.setText(items.get(position).getLink());
        else
            holder.title.setText(items.get(position).getTitle());

        holder.link.setText(items.get(position).getLink());


        holder.date.setText(formatDate(items.get(position).getDate()));

        // Without image bytes, the ImageView keeps whatever the layout gives it; decodeByteArray
        // returns null for bytes it can't decode, which clears the image.
        if(items.get(position).getImage() != null){
            byte[] imageBytes = items.get(position).getImage();
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            holder.thumbnail.setImageBitmap(bitmap);
        }

        // hide the date header when the previous item falls under the same date label
        if(preDate != null) {
            // Example: two records saved a few hours ago both format as "Today - " plus the same
            // day, so the second card's header is hidden.
            if(formatDate(dateReq).equals(formatDate(preDate)))
                holder.dateContainer.setVisibility(View.GONE);
        }


        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String fullUrl = "file:///"+items.get(position).getLocation();

                // The context must be a MainActivity, or this cast throws ClassCastException. In
                // incognito mode the page loads through loadInIncognitoTab; otherwise it goes through
                // loadInNormalTab. Either way the offline list is closed afterwards.
                if(((MainActivity)context).isIncognitoMode()){
                    ((MainActivity) context).loadInIncognitoTab(fullUrl);
                }else{
                    ((MainActivity) context).loadInNormalTab(fullUrl);
                }

                ((MainActivity) context).removeOfflinePages();

            }
        });

        holder.menuIcon.setAlpha(0.7f);

        holder.menuButton.setOnClickListener(new OfflineMenuClickListener(this,holder));
        // Keeps this holder from being reused, so a header hidden or colors set in this pass stay
        // with this card and don't carry over to another position.
        holder.setIsRecyclable(false);

        // Reads the theme index from the private "pref" preferences, defaulting to 0; values
        // outside 0 to 5 match no case and leave the layout's own colors.
        SharedPreferences sharedPref = context.getSharedPreferences("pref", context.MODE_PRIVATE);
        int curTheme = sharedPref.getInt("theme_position",0);

        // Theme 0 uses its text color for both the text and the icon tint; themes 1 to 4 use white
        // text with a per-theme icon tint; theme 5 uses its icon color for both.
        switch(curTheme) {
            case (0):
                int menuColor = context.getResources().getColor(R.color.th0_icon_color);
                int xColor = context.getResources().getColor(R.color.th0_xcolor);
                int readerColor = context.getResources().getColor(R.color.th0_color);
                int textColor = context.getResources().getColor(R.color.th0_txt_color);

                holder.link.setTextColor(textColor);

                holder.title.setTextColor(textColor);
                holder.menuIcon.setColorFilter(textColor);
                holder.date.setTextColor(textColor);

                break;
            case (1):
                int menuColor1 = context.getResources().getColor(R.color.th1_icon_color);
                int textColor1 = context.getResources().getColor(R.color.white);


                holder.title.setTextColor(textColor1);
                holder.link.setTextColor(textColor1);
                holder.menuIcon.setColorFilter(menuColor1);
                holder.date.setTextColor(textColor1);

                break;
            case (2):
                int menuColor2 = context.getResources().getColor(R.color.th2_icon_color);
                int textColor2 = context.getResources().getColor(R.color.white);


        holder.title.setTextColor(textColor2);
        holder.link.setTextColor(textColor2);
        holder.menuIcon.setColorFilter(menuColor2);
        holder.date.setTextColor(textColor2);

                break;
            case (3):
                int menuColor3 = context.getResources().getColor(R.color.th3_icon_color);
                int textColor3= context.getResources().getColor(R.color.white);


                holder.title.setTextColor(textColor3);
                holder.link.setTextColor(textColor3);
                holder.menuIcon.setColorFilter(menuColor3);
                holder.date.setTextColor(textColor3);


                break;
            case (4):
                int menuColor4 = context.getResources().getColor(R.color.th4_icon_color);
                int textColor4= context.getResources().getColor(R.color.white);


                holder.title.setTextColor(textColor4);
                holder.link.setTextColor(textColor4);
                holder.menuIcon.setColorFilter(menuColor4);
                holder.date.setTextColor(textColor4);


                break;
            case (5):
                int menuColor5 = context.getResources().getColor(R.color.th5_icon_color);
                int textColor5= context.getResources().getColor(R.color.th5_icon_color);

                holder.title.setTextColor(textColor5);
                holder.link.setTextColor(textColor5);
                holder.menuIcon.setColorFilter(menuColor5);
                holder.date.setTextColor(textColor5);

                break;

        }

    }

    /**
     * Turns a millisecond timestamp string into "MMM dd, yyyy" in the default locale and time
     * zone. It prefixes "Today - " or "Yesterday - " based on elapsed time since now, not on
     * calendar day. A string that isn't a long throws NumberFormatException.
     */
    private String formatDate(String dateReceived){
        long rec = Long.parseLong(dateReceived);

        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
        Calendar calendar = Calendar.getInstance();
        long cur = System.currentTimeMillis();
        calendar.setTimeInMillis(rec);
        final String day = df.format(calendar.getTime());

        long duration  = cur - rec;

        // 24 hours is 86,400,000 ms and 48 hours is 172,800,000 ms, both within int range.
        // Example: a page saved 30 hours ago gives 108,000,000 ms, which is over the first bound
        // and under the second, so it gets "Yesterday - ". A future timestamp gives a negative
        // duration and counts as Today.
        if(duration<=1000*60*60*24)
            return "Today - "+day;

        else if(duration<=1000*60*60*48)
            return "Yesterday - "+day;
        else
            return day;

    }



}
