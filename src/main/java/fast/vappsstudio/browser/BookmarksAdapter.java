/*
 * Shows bookmark records as RecyclerView cards with favicon, title and URL, tinted by a theme
 * index read from shared preferences. Tapping a card passes its URL to the hosting MainActivity,
 * while tapping the more area opens a popup through MoreButtonClickListener. That popup reaches
 * back into this adapter's context, list, toPngBytes and showEditDialog. The bookmark list is
 * shared by reference, so a deletion elsewhere removes the item from it and then refreshes this
 * adapter. The context must be a MainActivity, because the click handlers cast it.
 */
package fast.vappsstudio.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.PageRecord;
import fast.vappsstudio.browser.database.BookmarkDbHelper;

import java.io.ByteArrayOutputStream;
import java.util.List;

class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BookmarkViewHolder> {
    /**
     * Shared by reference with the popup and delete listeners, which index it by holder position
     * and remove items from it; setBookmarks swaps in a new list.
     */
    List<PageRecord> bookmarks;
    /**
     * Used for dialogs, preferences, resources and the MainActivity casts, so it has to be that
     * activity.
     */
    Context context;

    /**
     * Notified after an edit is saved; it is set through setListener.
     */
    private ActionCallback listener;

    public BookmarksAdapter(List<PageRecord> bookmarks, Context context){
        this.bookmarks=bookmarks;
        this.context=context;

    }

    /**
     * Caches the card's views: clickArea takes the more-menu tap, while moreButton shows the icon
     * and anchors the popup.
     */
    public class BookmarkViewHolder extends RecyclerView.ViewHolder{
        ImageView favicon;
        TextView titleView, urlView;
        private ConstraintLayout cardLayout,clickArea;
        ImageView moreButton;
        public BookmarkViewHolder(View view){
            super(view);
            favicon=view.findViewById(R.id.cv_bookmark_favIMG);
            titleView=view.findViewById(R.id.bookmark_tv_title);
            urlView=view.findViewById(R.id.bookmark_tv_link);
            cardLayout = view.findViewById(R.id.constranit_card_bookmarks);
            moreButton=view.findViewById(R.id.img_more_bookmarks);
            clickArea=view.findViewById(R.id.con_cli_bookmark);
        }
    }


    /**
     * Inflates card_bookmarks without attaching it, because RecyclerView adds the view itself.
     */
    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.card_bookmarks,parent,false);
        return new BookmarkViewHolder(v);
    }

    /**
     * Every bind reinstalls both click listeners and reapplies the theme colors, so a recycled
     * holder never keeps the previous item's handlers or tint.
     */
    @Override
    public void onBindViewHolder(BookmarkViewHolder holder, int position){
        holder.titleView.setText(bookmarks.get(holder.getAdapterPosition()).getTitle());
        holder.urlView.setText(bookmarks.get(holder.getAdapterPosition()).getUrl());
        // A null image falls back to the web drawable; otherwise the stored bytes are decoded into
        // a bitmap.
        if(bookmarks.get(holder.getAdapterPosition()).getImage() != null){
            byte[] faviconBytes = bookmarks.get(holder.getAdapterPosition()).getImage();
            Bitmap image = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
            holder.favicon.setImageBitmap(image);
        }else{
            holder.favicon.setImageResource(R.drawable.web);
        }



        //to open url when item clicked
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read from the bound TextView at tap time, so it always matches the
                // item the holder currently shows.
                String s = holder.urlView.getText().toString();
                ((MainActivity)context).prepareForNavigation();
                if (((MainActivity) context).isIncognitoMode()) {
                    ((MainActivity) context).loadInIncognitoTab(s);
                } else {
                    ((MainActivity) context).loadInNormalTab(s);
                }
            }
        });
        //Items popup menu code comes to here
        holder.moreButton.setImageResource(R.drawable.more_vector);
        // Half alpha dims the more icon, and the theme tint below is applied on top of it.
        holder.moreButton.setAlpha(0.5f);

        // A new listener per bind ties the popup to this holder and this adapter.
        holder.clickArea.setOnClickListener(new MoreButtonClickListener(this, holder));

        // theme_position is 0 when it was never saved, and any value outside 1 to 5 takes the
        // default branch with theme 0 colors; each branch gives the title, the URL and the more
        // icon one color.
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        int themePosition = sharedPreferences.getInt("theme_position", 0);
        switch (themePosition) {

            case 0:
            default:
                int iconColor = context.getResources().getColor(R.color.th0_txt_color);
                holder.urlView.setTextColor(iconColor);
                holder.titleView.setTextColor(iconColor);
                holder.moreButton.setColorFilter(iconColor);
                break;
            case 1:
                int iconColor1 = context.getResources().getColor(R.color.th1_icon_color);
                holder.titleView.setTextColor(iconColor1);
                holder.urlView.setTextColor(iconColor1);
                holder.moreButton.setColorFilter(iconColor1);
                break;
            case 2:
                int iconColor2 = context.getResources().getColor(R.color.th2_icon_color);
                holder.titleView.setTextColor(iconColor2);
                holder.urlView.setTextColor(iconColor2);
                holder.moreButton.setColorFilter(iconColor2);

                break;
            case 3:
                int iconColor3 = context.getResources().getColor(R.color.th3_icon_color);
                holder.titleView.setTextColor(iconColor3);
                holder.urlView.setTextColor(iconColor3);
                holder.moreButton.setColorFilter(iconColor3);

                break;
            case 4:
                int iconColor4 = context.getResources().getColor(R.color.th4_icon_color);
                holder.titleView.setTextColor(iconColor4);
                holder.urlView.setTextColor(iconColor4);
                holder.moreButton.setColorFilter(iconColor4);

                break;
            case 5:
                int iconColor5 = context.getResources().getColor(R.color.th5_icon_color);
                holder.titleView.setTextColor(iconColor5);
                holder.urlView.setTextColor(iconColor5);
                holder.moreButton.setColorFilter(iconColor5);

                break;
        }

    }
    @Override
    public int getItemCount(){
        return bookmarks.size();
    }

    /**
     * This must be called before an edit is confirmed, because the dialog's OK handler calls
     * onEvent on the stored listener.
     */
    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list reference that the listeners also read, then rebinds every row.
     */
    public void setBookmarks(List<PageRecord> bookmarks) {
        this.bookmarks = bookmarks;
        notifyDataSetChanged();
    }
    // แปลง bitmap เป็น byte array ในรูปแบบ PNG เพื่อเก็บลง database
    byte[] toPngBytes(Bitmap bitmap) {
        // PNG is lossless, so the quality value 100 has no effect and the whole image is kept.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
    //editdialogue
    final void showEditDialog(String itemTitle, String itemUrl, byte[] itemFavicon, int itemId) {
        // The dialog is prefilled with the current title and URL; itemFavicon and itemId are only
        // carried through to the update.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = View.inflate(context, R.layout.dialog_add, null);

        dialogBuilder.setTitle(context.getResources().getString(R.string.addsite));

        EditText titleEditText = dialogView.findViewById(R.id.editxt_add_title);
        EditText addressEditText = dialogView.findViewById(R.id.editxt_add_url);

        titleEditText.setText(itemTitle);
        addressEditText.setText(itemUrl);

        dialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String title=titleEditText.getText().toString();
                String url=addressEditText.getText().toString();
                BookmarkDbHelper helper=new BookmarkDbHelper(context);
                // The record keeps its id and its original favicon bytes, and only the title and
                // URL come from the fields; the helper is opened for this one save and closed
                // right after.
                helper.update(new PageRecord(itemId,title, url,itemFavicon),itemId);
                helper.close();
                Toast.makeText(context, context.getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
                // Lets the owner reload the data, since this handler does not change the adapter's
                // list itself.
                listener.onEvent();
            }
        });

        // Cancel only closes the dialog.
        dialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        // getButton returns the buttons only after the dialog is shown, so the cancel button is
        // recolored after show().
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(context.getResources().getColor(R.color.grey_for_inco_icon));
    }

}
