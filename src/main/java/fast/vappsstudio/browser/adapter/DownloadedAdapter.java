/*
 * Lists saved downloads in a RecyclerView and lets the user open or delete each one. The
 * constructor builds extension tables that are used only to pick a row's icon. onBindViewHolder
 * fills a reused row from one OfflinePage, formats its size and time through formatFileSize and
 * formatDate, and wires the more-menu and the row click. Both opening and deleting find the file
 * by the item's title inside the public Downloads directory. The item list is shared by binding,
 * the delete action and updateItems, which swaps in a new list and redraws every row.
 */
package fast.vappsstudio.browser.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.OfflinePage;
import fast.vappsstudio.browser.database.DownloadedDbHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DownloadedAdapter extends RecyclerView.Adapter<DownloadedAdapter.DownloadedViewHolder> {
    private Context context;
    /**
     * Kept by reference as passed in, not copied, so removals in the delete action change the
     * caller's list too. updateItems replaces this reference.
     */
    private List<OfflinePage> items;
    /**
     * Lookup tables for the icon choice in onBindViewHolder. Each is matched exactly and
     * case-sensitively against the text after the last dot, so PHOTO.JPG gives JPG, which matches
     * nothing, and the row gets the generic icon.
     */
    List<String> imageExtensions;
    List<String> webExtensions;
    List<String> videoExtensions ;
    List<String> audioExtensions ;
    List<String> fontExtensions ;


    /**
     * Stores the list and context and builds the extension tables once per adapter, so binding
     * only does list lookups. The context is later used for resources, preferences, the popup
     * menu, the dialog and starting activities.
     */
    public DownloadedAdapter(List<OfflinePage> items, Context context) {
        this.items = items;
        this.context = context;
        // Audio is tested before video in onBindViewHolder, so webm, which is in both lists, gets
        // the music icon.
        audioExtensions=new ArrayList<>();
        audioExtensions.add("mp3");
        audioExtensions.add("rm");
        audioExtensions.add("raw");
        audioExtensions.add("sln");
        audioExtensions.add("tta");
        audioExtensions.add("aa");
        audioExtensions.add("vox");
        audioExtensions.add("wav");
        audioExtensions.add("aac");
        audioExtensions.add("wv");
        audioExtensions.add("wma");
        audioExtensions.add("aax");
        audioExtensions.add("webm");
        audioExtensions.add("8svx");
        audioExtensions.add("act");
        audioExtensions.add("aiff");
        audioExtensions.add("amr");
        audioExtensions.add("ape");
        audioExtensions.add("au");
        audioExtensions.add("awb");
        audioExtensions.add("dct");
        audioExtensions.add("dss");
        audioExtensions.add("dvf");
        audioExtensions.add("flac");
        audioExtensions.add("gsm");
        audioExtensions.add("iklax");
        audioExtensions.add("ivs");
        audioExtensions.add("m4a");
        audioExtensions.add("m4b");
        audioExtensions.add("m4p");
        audioExtensions.add("mmf");
        audioExtensions.add("mpc");
        audioExtensions.add("msv");
        audioExtensions.add("nsf");
        audioExtensions.add("ogg");
        audioExtensions.add("oga");
        audioExtensions.add("mogg");
        audioExtensions.add("opus");
        audioExtensions.add("ra");

        // gif is in this list and not in the image list, so a .gif file gets the video icon.
        videoExtensions=new ArrayList<>();
        videoExtensions.add("webm");
        videoExtensions.add("mkv");
        videoExtensions.add("flv");
        videoExtensions.add("vob");
        videoExtensions.add("ogv");
        videoExtensions.add("drc");
        videoExtensions.add("gif");
        videoExtensions.add("gifv");
        videoExtensions.add("mng");
        videoExtensions.add("avi");
        videoExtensions.add("mov");
        videoExtensions.add("qt");
        videoExtensions.add("wmv");
        videoExtensions.add("yuv");
        videoExtensions.add("amv");
        videoExtensions.add("mp4");
        videoExtensions.add("m4p ");
        videoExtensions.add("m4v");
        videoExtensions.add("mpg");
        videoExtensions.add("mp2");
        videoExtensions.add("mpeg");
        videoExtensions.add("mpe");
        videoExtensions.add("mpv");
        videoExtensions.add("mpg");
        videoExtensions.add("mpeg");
        videoExtensions.add("m2v");
        videoExtensions.add("m4v");
        videoExtensions.add("svi");
        videoExtensions.add("3gp");
        videoExtensions.add("mxf");
        videoExtensions.add("roq");
        videoExtensions.add("nsv");
        videoExtensions.add("f4b");
        videoExtensions.add("f4a");
        videoExtensions.add("f4p");
        videoExtensions.add("f4v");

        // Text and markup names map to the web icon.
        webExtensions= new ArrayList<>();
        webExtensions.add("txt");
        webExtensions.add("html");
        webExtensions.add("xml");
        webExtensions.add("xhtml");
        webExtensions.add("php");

        // Checked first of all the lists, right after the archive and executable check.
        imageExtensions=new ArrayList<>();
        imageExtensions.add("ai");
        imageExtensions.add("bmp");
        imageExtensions.add("jpg");
        imageExtensions.add("jpeg");
        imageExtensions.add("ps");
        imageExtensions.add("psd");
        imageExtensions.add("svg");
        imageExtensions.add("tif");
        imageExtensions.add("tiff");
        imageExtensions.add("png");
        imageExtensions.add("webp");
        imageExtensions.add("bpg");

        // Font files get their own icon, tested between images and audio.
        fontExtensions=new ArrayList<>();
        fontExtensions.add("fnt");
        fontExtensions.add("fon");
        fontExtensions.add("otf");
        fontExtensions.add("ttf");




    }

    /**
     * Picks the unit whose range holds the size and divides with integer division, so the figure
     * is truncated: 1536 bytes gives 1 KB and 1048577 gives 1 MB. Upper bounds are inclusive, so
     * exactly 1024 shows as 1024 B, not 1 KB. A negative size, or one above 1125899906842624
     * bytes, matches no branch and returns null, and setText shows that as empty text.
     */
    private String formatFileSize(Long fileSizeInBytes){

            if (fileSizeInBytes >= 0 && fileSizeInBytes <= 1024) {
                return fileSizeInBytes + " B";
            } else if (fileSizeInBytes > 1024 && fileSizeInBytes <= 1048576) {
                return String.valueOf(fileSizeInBytes / 1024) + " KB";
            } else if (fileSizeInBytes > 1048576 && fileSizeInBytes <= 1073741824) {
                return String.valueOf(fileSizeInBytes / 1048576 + " MB");
            } else if (fileSizeInBytes > 1073741824 && fileSizeInBytes <= 1099511627776L) {
                return String.valueOf(fileSizeInBytes / 1073741824L) + " GB";
            } else if (fileSizeInBytes > 1099511627776L && fileSizeInBytes <= 1125899906842624L) {
                return String.valueOf(fileSizeInBytes / 1099511627776L) + " TB";
            }

        return null;

        }

    /**
     * Turns a millisecond timestamp held as a decimal string into a month-day-year label, prefixed
     * with Today or Yesterday when recent. Long.parseLong throws on an empty or non-numeric
     * string, and the bind path does not catch it, so the stored value must be digits.
     */
    private String formatDate(String inputStringDate){

        long dateTimeMillis=Long.parseLong(inputStringDate);
        // MMM gives the abbreviated month name in the device's default locale. Calendar and the
        // formatter both use the default time zone.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MMM dd, yyyy");

        Calendar calendar=Calendar.getInstance();
        long nowTime=System.currentTimeMillis();
        calendar.setTimeInMillis(dateTimeMillis);

        String outDate= simpleDateFormat.format(calendar.getTime());

        // "Today" and "Yesterday" are calendar days: the windows count 24 and 48 hours back from
        // the coming midnight. A file saved at 23:00 and viewed at 08:00 the next morning shows
        // "Yesterday". A timestamp in the future gives a negative difference and shows "Today".
        calendar.setTimeInMillis(nowTime);
        // Setting the hour to 24 makes the lenient Calendar roll over to 00:00 of the next day,
        // which is the reference point for both windows.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // One day and two days in milliseconds.
        long mSecToDay = 86400000;
        long mSecToYesterDay = 172800000;
        long beforeMidnight = calendar.getTimeInMillis() - dateTimeMillis;
        if (beforeMidnight<= mSecToDay) {
            return "Today - " + outDate;
        } else if (beforeMidnight<= mSecToYesterDay) {
            return "Yesterday - " + outDate;
        } else {
            // Anything more than 48 hours before the coming midnight, such as a file from three
            // days back, shows the bare date.
            return outDate;
        }



    }

    /**
     * The count follows the current list reference, so it drops after a deletion and changes after
     * updateItems.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fills a recycled row from the item at its adapter position and registers both click
     * listeners again on each bind. The listeners read the position again when they fire, so they
     * act on the row's current item even after earlier rows were removed.
     */
    @Override
    public void onBindViewHolder(final DownloadedViewHolder holder, int position) {

        // Every row shows the same storage label.
        holder.storageLabel.setText(context.getResources().getString(R.string.storein)+": /Download");


        // The item getters are used as follows below: getTitle is the file name, getLocation the
        // mime type, getMode the time, getLink the source and getDate the size in bytes.
        if (items.size()>0){
            holder.fileName.setText(items.get(holder.getAdapterPosition()).getTitle());
        }

        String title=null;

        // The icon is only chosen when the item has a mime type and a non-empty file name.
        // Otherwise a reused row goes back to the layout's generic file icon.
        holder.typeIcon.setImageResource(R.drawable.file);
        if (items.get(holder.getAdapterPosition()).getLocation()!=null) {
            if (!items.get(holder.getAdapterPosition()).getTitle().isEmpty()) {

                title = items.get(holder.getAdapterPosition()).getTitle();

                if (title != null && !title.isEmpty()) {


                        try {
                            // Takes the text after the last dot. "song.mp3" gives "mp3", and
                            // "a.tar.gz" gives "gz". A name with no dot is taken whole.
                            String extension = title.substring(title.lastIndexOf('.') + 1);


                            // Executables and archives get the generic icon, as does any extension
                            // found in none of the lists.
                            if (extension.equals("exe") || extension.equals("zip") || extension.equals("rar")) {
                                holder.typeIcon.setImageResource(R.drawable.file);
                            } else if (imageExtensions.contains(extension)) {
                                holder.typeIcon.setImageResource(R.drawable.image);
                            } else if (fontExtensions.contains(extension)){
                                holder.typeIcon.setImageResource((R.drawable.font));
                            }else if(audioExtensions.contains(extension)) {
                                holder.typeIcon.setImageResource(R.drawable.music);
                            } else if(videoExtensions.contains(extension)) {
                                holder.typeIcon.setImageResource(R.drawable.video);
                            }else if (webExtensions.contains(extension)){
                                holder.typeIcon.setImageResource(R.drawable.web);
                            }else {
                                holder.typeIcon.setImageResource(R.drawable.file);
                            }

                        }catch (Exception ex){
                            ex.printStackTrace();
                            // Any exception while choosing the icon leaves the row with the video
                            // icon rather than the generic one.
                            holder.typeIcon.setImageResource(R.drawable.video);
                        }




                }

            }
        }


        if (!items.isEmpty()) {
            // getMode() must hold a millisecond count as digits, because formatDate parses it.
            holder.time.setText(formatDate(items.get(holder.getAdapterPosition()).getMode()));
        }

        String host=null;
        if (items.get(holder.getAdapterPosition()).getLink()!=null) {

            host = items.get(holder.getAdapterPosition()).getLink().split("/")[0];
            holder.source.setText(host + "  ");
            if (host.isEmpty()){
                holder.source.setVisibility(View.GONE);
            } else {
                holder.source.setVisibility(View.VISIBLE);
            }
        }
        if (items.size()>0){
            // Sets the same file name as the earlier block.
            holder.fileName.setText(items.get(holder.getAdapterPosition()).getTitle());
        }
        if (items.get(holder.getAdapterPosition()).getDate()!=null) {

            // getDate() holds the size in bytes as a decimal string; parseLong throws on anything
            // else.
            holder.size.setText(formatFileSize(Long.parseLong((items.get(holder.getAdapterPosition()).getDate()))));

        }

        // The more icon is set on each bind, and its tint is applied by the theme switch below.
        holder.moreIcon.setImageResource(R.drawable.more_vector);
        holder.moreIcon.setAlpha(0.7f);

        holder.moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu is built on each click and anchored to the more icon.
                PopupMenu popup = new PopupMenu(context, holder.moreIcon);
                popup.inflate(R.menu.downloaded_menu);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Only the delete entry is handled. Any other id returns false, so the
                        // menu reports the click as unhandled.
                        switch (item.getItemId()) {

                            case R.id.action_deletethisdonwload: {

                                // The dialog layout carries a checkbox that decides whether the
                                // file on disk is deleted along with the record.
                                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                final View dialogView;
                                dialogView = layoutInflater.inflate(R.layout.alert_delete_download, null);
                                final CheckBox checkBox_delete_download = dialogView.findViewById(R.id.checkBox_delet_down);

                                builder.setTitle(context.getResources().getString(R.string.delete_download));
                                builder.setView(dialogView);

                                // Order matters here: the id and the file name are read from the
                                // list before the row is removed. Removal shifts later items down,
                                // so a read after it would reach a different item.
                                builder.setPositiveButton(context.getResources().getString(R.string.onlydeleteworld),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                DownloadedDbHelper downloadedDbHelper = new DownloadedDbHelper(context);
                                                // A database helper is opened for this one delete
                                                // and closed right after.
                                                downloadedDbHelper.deleteById(items.get(holder.getAdapterPosition()).getId());
                                                downloadedDbHelper.close();

                                                // Optionally also remove the file from the download folder
                                                if (checkBox_delete_download.isChecked()) {
                                                    String filePath = items.get(holder.getAdapterPosition()).getTitle();

                                                    if (!filePath.isEmpty()) {

                                                        try {
                                                            // The file is resolved as the item's file name
                                                            // inside the public Downloads directory. This is
                                                            // the same location the open action uses.
                                                            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                                            File del = new File(downloadsDir, filePath);
                                                            // File.delete() returns false instead of throwing
                                                            // when the file is missing. The result is not
                                                            // checked, so the row is removed either way.
                                                            del.delete();


                                                        } catch (Exception ignored) {

                                                        }
                                                    }
                                                }
                                                // The row leaves the list it was shown in.
                                                int position = holder.getAdapterPosition();
                                                // remove followed by notifyItemRemoved animates only
                                                // this row and shifts the rows after it, instead of
                                                // rebinding the whole list.
                                                items.remove(position);
                                                notifyItemRemoved(position);


                                            }
                                        });

                                // Cancel only closes the dialog and changes nothing.
                                builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                builder.create().show();
                                // Returning true marks the menu click as handled.
                                return true;
                            }

                        }

                        return false;
                    }


                });
                popup.show();
            }
        });

        /*Action when show menu button*/


        /*--------open files---------*/
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // The mime-type prefix picks a branch, but every branch builds the same intent: a
                // content URI from the app's FileProvider for the title inside Downloads, with
                // read access granted to the receiver. The intent carries no explicit type, so the
                // viewer is resolved from the URI. A null mime type makes the click do nothing.
                String mtype=items.get(holder.getAdapterPosition()).getLocation();
                if (mtype!=null) {
                    if (mtype.startsWith("application")) {
                        try {
                            String file_name = items.get(holder.getAdapterPosition()).getTitle();
                            // getUriForFile throws IllegalArgumentException when the path is not
                            // covered by the provider's path configuration. startActivity throws
                            // ActivityNotFoundException when no app can view the file. Both are
                            // caught and only logged, so the click then has no visible effect.
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "fast.download.privacy.internet.explorer.im.myfileprovider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name)));
                            // Without this flag the receiving app could not read the content URI.
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (mtype.startsWith("image")) {
                        try {
                            String file_name = items.get(holder.getAdapterPosition()).getTitle();
                            // Same intent as the application branch; only the mime prefix differs.
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "fast.download.privacy.internet.explorer.im.myfileprovider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name)));
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mtype.startsWith("font")) {
                        try {
                            String file_name = items.get(holder.getAdapterPosition()).getTitle();
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "fast.download.privacy.internet.explorer.im.myfileprovider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name)));
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mtype.startsWith("audio")) {
                        try {
                            String file_name = items.get(holder.getAdapterPosition()).getTitle();
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "fast.download.privacy.internet.explorer.im.myfileprovider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name)));
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mtype.startsWith("video")) {
                        try {
                            String file_name = items.get(holder.getAdapterPosition()).getTitle();
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "fast.download.privacy.internet.explorer.im.myfileprovider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name)));
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (mtype.startsWith("text")) {
                        try {
                            String file_name = items.get(holder.getAdapterPosition()).getTitle();
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "fast.download.privacy.internet.explorer.im.myfileprovider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name)));
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            String file_name = items.get(holder.getAdapterPosition()).getTitle();
                            // The fallback for any other non-null mime type opens the file the
                            // same way.
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(context, "fast.download.privacy.internet.explorer.im.myfileprovider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file_name)));
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        /*--------open files---------*/

        int theme_position =context.getSharedPreferences("pref",Context.MODE_PRIVATE).getInt("theme_position",0);
        // The theme index is read from the pref preferences on every bind, so rows pick up a
        // changed theme once they are rebound. Themes 1 to 4 use white text with their own icon
        // tint, theme 5 uses black text, and 0 or any unknown index uses the default colours.
        switch (theme_position){
            case 1:{
                int icon_color = context.getResources().getColor(R.color.th1_icon_color);
                int  textColor = context.getResources().getColor(R.color.white);

                holder. time.setTextColor(textColor);
                holder. source.setTextColor(textColor);
                holder. fileName.setTextColor(textColor);
                holder. size.setTextColor(textColor);
                // Only the more icon is tinted; the type icon keeps its drawable's own colours.
                holder. moreIcon.setColorFilter(icon_color);
                break;
            }

            case 2:{
                int icon_color = context.getResources().getColor(R.color.th2_icon_color);
                int  textColor = context.getResources().getColor(R.color.white);
                holder. time.setTextColor(textColor);
                holder. source.setTextColor(textColor);
                holder. fileName.setTextColor(textColor);
                holder. size.setTextColor(textColor);
                holder. moreIcon.setColorFilter(icon_color);
                break;
            }


            case 3:{
                int icon_color = context.getResources().getColor(R.color.th3_icon_color);
                int  textColor = context.getResources().getColor(R.color.white);

                holder. time.setTextColor(textColor);
                holder. source.setTextColor(textColor);
                holder. fileName.setTextColor(textColor);
                holder. size.setTextColor(textColor);
                holder. moreIcon.setColorFilter(icon_color);
                break;
            }


            case 4:{

                int icon_color = context.getResources().getColor(R.color.th4_icon_color);
                int  textColor = context.getResources().getColor(R.color.white);

                holder. time.setTextColor(textColor);
                holder. source.setTextColor(textColor);
                holder. fileName.setTextColor(textColor);
                holder. size.setTextColor(textColor);
                holder. moreIcon.setColorFilter(icon_color);
                break;
            }
            case 5:{
                int icon_color = context.getResources().getColor(R.color.th5_icon_color);
                // The only numbered theme that uses dark text.
                int  textColor = context.getResources().getColor(R.color.black);

                holder. time.setTextColor(textColor);
                holder. source.setTextColor(textColor);
                holder. fileName.setTextColor(textColor);
                holder. size.setTextColor(textColor);
                holder. moreIcon.setColorFilter(icon_color);
                break;
            }

            default:{
                // This branch is also taken when no theme was ever saved, because getInt falls
                // back to 0.
                int icon_color = context.getResources().getColor(R.color.th0_icon_color);
                int xcolor = context.getResources().getColor(R.color.th0_xcolor);
                int color = context.getResources().getColor(R.color.th0_color);
                int textColor = context.getResources().getColor(R.color.th0_txt_color);

                holder. time.setTextColor(textColor);
                holder. source.setTextColor(textColor);
                holder. fileName.setTextColor(textColor);
                holder. size.setTextColor(textColor);
                holder. moreIcon.setColorFilter(icon_color);
            }
        }
        /*Theme colors changed*/


    }
    /**
     * Swaps in the new list by reference and redraws every row. An IndexOutOfBoundsException
     * thrown during the refresh is logged and swallowed.
     */
    public void updateItems(List<OfflinePage> items1){
        items=items1;
        try {
           this.notifyDataSetChanged();
        }catch (IndexOutOfBoundsException e){e.printStackTrace();}


    }
    @Override
    public DownloadedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. Passing the
        // parent still gives the inflated layout the parent's layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_downloaded, parent, false);

        return new DownloadedViewHolder(view);
    }


    /**
     * Looks up each view once, when the row is created, so every bind reuses these references. As
     * a non-static inner class, each holder keeps a reference to its adapter.
     */
    public class DownloadedViewHolder extends RecyclerView.ViewHolder {

        private TextView fileName;
        private ImageView typeIcon;
        private TextView time;
        private TextView size;
        private TextView source;
        private ConstraintLayout moreLayout;
        private AppCompatImageView moreIcon;
        private ConstraintLayout mainLayout;
        private TextView storageLabel;




        public DownloadedViewHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.cv_downloaded_filename);
            typeIcon = itemView.findViewById(R.id.img_type_downloaded);
            time = itemView.findViewById(R.id.cv_downloaded_tv_time);
            source = itemView.findViewById(R.id.cv_downloaded_filesource);
            size = itemView.findViewById(R.id.cv_downloaded_tv_filesize);
            moreIcon = itemView.findViewById(R.id.cv_downloaded_img_more);
            mainLayout = itemView.findViewById(R.id.cons_downloaded_main);
            moreLayout = itemView.findViewById(R.id.constraint_downloaded_more);
            // storageLabel is a separate view from source: it shows the fixed storage folder,
            // while source shows the link's host part.
            storageLabel= itemView.findViewById(R.id.downloaded_file_source);



        }
    }




}
