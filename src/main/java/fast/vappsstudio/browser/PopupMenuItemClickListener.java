/*
 * Carries out the popup menu choices for one bookmark card, reaching the adapter, its list and the
 * card's views through the MoreButtonClickListener it was built with. The URL is captured when the
 * menu opens, while add-to-home and edit read the title, URL and favicon when the item is chosen.
 * Deletion goes through a non-cancelable confirmation dialog whose buttons are
 * DeleteConfirmClickListener and DeleteCancelClickListener. A return of true marks an item as
 * handled, and any unknown id returns false.
 */
package fast.vappsstudio.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import fast.download.privacy.internet.explorer.im.R;
import fast.vappsstudio.browser.bookmark.CachedEntry;
import fast.vappsstudio.browser.database.FavoritesDbHelper;

class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        final MoreButtonClickListener outer;
        final String url;

        PopupMenuItemClickListener(MoreButtonClickListener outer, String url) {
            this.outer = outer;
            this.url = url;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_add_to_home:
                    FavoritesDbHelper favoritesHelper;
                    favoritesHelper = new FavoritesDbHelper(outer.adapter.context);
                    // Builds a favorite from the card's displayed title and URL and turns the
                    // favicon currently drawn on the card into PNG bytes through toPngBytes.
                    favoritesHelper.insert(new CachedEntry(outer.holder.titleView.getText().toString(), outer.holder.urlView.getText().toString(), outer.adapter.toPngBytes(((BitmapDrawable) outer.holder.favicon.getDrawable()).getBitmap())));
                    favoritesHelper.close();
                    // After the insert, MainActivity is asked to rebuild its favorites grid so the
                    // new entry appears.
                    Toast.makeText(outer.adapter.context, outer.adapter.context.getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();
                    ((MainActivity)outer.adapter.context).setupFavoritesGrid2();
                    return true;

                case R.id.action_open_incognito:
                    ((MainActivity)outer.adapter.context).prepareForNavigation();
                    // In incognito mode the URL goes to loadInIncognitoTab; otherwise it goes to
                    // switchTabAndLoad with true.
                    if (((MainActivity) outer.adapter.context).isIncognitoMode()) {
                        ((MainActivity) outer.adapter.context).loadInIncognitoTab(url);
                    } else {
                        ((MainActivity) outer.adapter.context).switchTabAndLoad(url, true);
                    }
                    return true;

                // The branches are the reverse of the incognito item. In normal mode this behaves
                // like a plain card tap (loadInNormalTab).
                case R.id.action_open_in_newtab:
                    ((MainActivity)outer.adapter.context).prepareForNavigation();
                    if (((MainActivity) outer.adapter.context).isIncognitoMode()) {
                        ((MainActivity) outer.adapter.context).switchToTab(url, true);
                    } else {
                        ((MainActivity) outer.adapter.context).loadInNormalTab(url);
                    }
                    return true;

                case R.id.action_copy_link:
                    ClipboardManager clipboard = (ClipboardManager) outer.adapter.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The label is only the clip's description; the clipboard text is the URL
                    // captured when the menu opened.
                    ClipData clip = ClipData.newPlainText("label", url);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(outer.adapter.context, outer.adapter.context.getString(R.string.coplink), Toast.LENGTH_SHORT).show();
                    return true;

                case R.id.action_edit:
                    // The favicon passed on is the stored byte array from the list entry, not the
                    // drawn image, so a null stays null when the edit is saved.
                    outer.adapter.showEditDialog(outer.holder.titleView.getText().toString(), outer.holder.urlView.getText().toString(), outer.adapter.bookmarks.get(outer.holder.getAdapterPosition()).image, outer.adapter.bookmarks.get(outer.holder.getAdapterPosition()).getId());
                    return true;

                case R.id.action_delete:
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(outer.adapter.context);
                    // Non-cancelable, so back or an outside touch cannot close it; one of the two
                    // buttons must be chosen.
                    builder2.setCancelable(false);
                    builder2.setMessage(outer.adapter.context.getResources().getString(R.string.delthisbok));
                    builder2.setPositiveButton(outer.adapter.context.getResources().getString(R.string.onlydeleteworld), new DeleteConfirmClickListener(this));
                    builder2.setNegativeButton(outer.adapter.context.getResources().getString(R.string.cancel), new DeleteCancelClickListener(this));
                    AlertDialog alertdialogfordelete = builder2.create();
                    alertdialogfordelete.show();
                    return true;

                default:
                    // Any other item is reported as unhandled.
                    return false;
            }
        }
}
