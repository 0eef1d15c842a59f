/*
 * Deletes the bookmark at the card's current adapter position from the database and from the
 * shared list, then redraws every row.
 */
package fast.vappsstudio.browser;

import android.content.DialogInterface;

import fast.vappsstudio.browser.database.BookmarkDbHelper;

class DeleteConfirmClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BookmarkDbHelper helper = new BookmarkDbHelper(popup.outer.adapter.context);
        // The id is read from the list before the item is removed, and both position reads happen
        // before the notify, so they point at the same entry.
        helper.deleteById(popup.outer.adapter.bookmarks.get(popup.outer.holder.getAdapterPosition()).getId());
        helper.close();
        popup.outer.adapter.bookmarks.remove(popup.outer.holder.getAdapterPosition());
        popup.outer.adapter.notifyDataSetChanged();
    }
    final PopupMenuItemClickListener popup;

    DeleteConfirmClickListener(PopupMenuItemClickListener popup) {
        this.popup = popup;
    }
}
