/*
 * Opens a bookmark card's popup menu anchored on its more icon and captures the URL shown at that
 * moment for the menu's actions.
 */
package fast.vappsstudio.browser;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import fast.download.privacy.internet.explorer.im.R;

class MoreButtonClickListener implements View.OnClickListener {
    /**
     * PopupMenuItemClickListener reads these through its outer field to reach the card's views and
     * the adapter.
     */
    final BookmarksAdapter.BookmarkViewHolder holder;
    final BookmarksAdapter adapter;

    MoreButtonClickListener(BookmarksAdapter adapter, BookmarksAdapter.BookmarkViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(adapter.context, holder.moreButton);
        final String url = holder.urlView.getText().toString();
        popup.inflate(R.menu.bottom_navigation);
        // The URL is fixed here, while the other menu items read the holder's views again when
        // chosen.
        popup.setOnMenuItemClickListener(new PopupMenuItemClickListener(this, url));
        popup.show();
    }
}
