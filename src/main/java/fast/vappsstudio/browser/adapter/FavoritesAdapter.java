/*
 * Shows saved favourite sites as cards with a title, a URL and a circular favicon, starting empty
 * and filled through addItem. animationMode selects one of two behaviours at construction. With 1,
 * a wobbling close button deletes the entry from the favourites database and from the list. With
 * 0, a tap opens the URL in the current tab. A card whose link text is "addnewitems" acts as the
 * add tile, and all navigation and dialogs go through host, which must be a MainActivity or the
 * casts throw ClassCastException.
 */
package fast.vappsstudio.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.MainActivity;
import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.database.FavoritesDbHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder> {

    private final LayoutInflater inflater;
    Context context;
    List<CachedEntry> items;
    /**
     * 1 turns on the close button and shake animation; 0 enables opening links on tap.
     */
    int animationMode;
    /**
     * Cast to MainActivity in every click handler.
     */
    private Context host;

    public FavoritesAdapter(Context context, int editMode, Context host) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        items = new ArrayList<>();
        animationMode = editMode;
        this.host = host;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }



    /**
     * position must lie between 0 and the current size; otherwise the exception is printed and
     * nothing is inserted.
     */
    public void addItem(int position, CachedEntry dataObj) {
        try {
            items.add(position, dataObj);
            notifyItemInserted(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final FavoritesViewHolder holder, int position) {

        // Before Lollipop the existing background drawable is made fully transparent; from
        // Lollipop on the background is replaced by a transparent colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            holder.itemLayout.getBackground().setAlpha(0);
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        int pos_theme = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("theme_position", 0);

        // Themes 0 and 5 use black titles, every other value white.
        if (pos_theme == 0 || pos_theme == 5) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        holder.titleView.setText(items.get(holder.getAdapterPosition()).getTitle());
        holder.linkView.setText(items.get(holder.getAdapterPosition()).getUrl());

        if (items.get(holder.getAdapterPosition()).getImage() != null) {
            byte[] faviconBytes = items.get(holder.getAdapterPosition()).getImage();
            // The stored favicon bytes are decoded to a Bitmap and handed to Glide for a centre
            // crop and a circular mask.
            Bitmap bitmap = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
            Glide.with(context).load(bitmap).centerCrop().apply(RequestOptions.circleCropTransform()).into(holder.faviconView);
        }

        // This is for animation state
        if (animationMode == 1) {
            holder.closeButton.setVisibility(View.VISIBLE);
            // One animation instance is set on both the favicon and the close button, so they
            // shake together.
            Animation wobble = AnimationUtils.loadAnimation(context, R.anim.shake);
            holder.faviconView.setAnimation(wobble);
            holder.closeButton.setAnimation(wobble);
        }


        // Handle the close button click effect
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FavoritesDbHelper dbh = new FavoritesDbHelper((view.getContext()));
                // The database row is deleted by the entry's id before the on-screen entry at the
                // same position is removed.
                dbh.deleteById(items.get(holder.getAdapterPosition()).getId());
                dbh.close();

                 /*
                    As the user delete that favorite item, this method will be invoked
                */
                removeItem(holder.getAdapterPosition());

            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((MainActivity) host).showEditFavorites();

                // The grid is rebuilt only when the card is not already showing its close button
                // and is not the add tile, whose title is the "add" string.
                if (holder.closeButton.getVisibility() != View.VISIBLE && !holder.titleView.getText().toString().equals(context.getResources().getString(R.string.add))) {
                    ((MainActivity) host).setupFavoritesGrid();
                }
                // Returning true consumes the long press, so no normal click follows.
                return true;
            }
        });

    }

    @NonNull
    @Override
    public FavoritesViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.card_favorites, viewGroup, false);
        return new FavoritesViewHolder(view, this);
    }

    public void removeItem(int position) {
        try {
            items.remove(position);
            notifyItemRemoved(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public class FavoritesViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView, linkView;
        public ImageView faviconView, closeButton;
        public ConstraintLayout itemLayout;

        public FavoritesViewHolder(View itemView, final FavoritesAdapter adp) {
            super(itemView);
            this.closeButton = itemView.findViewById(R.id.img_card_close);
            this.faviconView = itemView.findViewById(R.id.card_img_favorites);
            this.titleView = itemView.findViewById(R.id.card_txt_favorites);
            this.linkView = itemView.findViewById(R.id.card_link_favor);
            this.itemLayout = itemView.findViewById(R.id.card_favorites);

            // A tap is decided by the card's link text at the time of the click, so it follows
            // whatever the last bind set.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Handle the click effect for the special view - "+"
                    if (FavoritesViewHolder.this.getLinkText().equals("addnewitems")) {
                        ((MainActivity) host).showAddSiteDialog();
                    } else {

                        // Handle the click effect for other views with the link
                        if (animationMode == 0) {
                                // The "isIncognitoMode" preference selects the current incognito
                                // or normal tab, and the link text is loaded into that tab.
                                if (context.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("isIncognitoMode", false)) {
                                    int currentTabId = ((MainActivity) host).getCurrentIncognitoTabId();
                                    ((MainActivity) host).openFavoriteInIncognitoTab(currentTabId, FavoritesViewHolder.this.linkView.getText().toString(), 0);
                                } else {
                                    int currentTabId = ((MainActivity) host).getCurrentNormalTabId();
                                    ((MainActivity) host).openFavoriteInNormalTab(currentTabId, FavoritesViewHolder.this.linkView.getText().toString(), 0);
                                }
                        }
                    }
                }
            });
        }


        /**
         * Returns the text currently shown in linkView, which the tap handler compares with
         * "addnewitems".
         */
        public CharSequence getLinkText() {
            return linkView.getText();
        }
    }
}
