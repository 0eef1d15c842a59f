/*
 * Opens a card's popup menu, anchored on the card's menu icon, when the card's menu button is
 * tapped.
 */
package fast.vappsstudio.browser.adapter;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import fast.download.privacy.internet.explorer.im.R;

class OfflineMenuClickListener implements View.OnClickListener {
    final OfflineAdapter adapter;
    final OfflineAdapter.OfflineViewHolder holder;

    OfflineMenuClickListener(OfflineAdapter adapter, OfflineAdapter.OfflineViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }



    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(adapter.context,holder.menuIcon);


        // The link is read from the bound TextView at tap time and passed on for the copy action;
        // the tapped view is passed so the delete path can get a Context from it.
        final String currentUrl = holder.link.getText().toString();

        popup.inflate(R.menu.bottom_offline);
        popup.setOnMenuItemClickListener(new OfflineMenuItemListener(this, currentUrl, v));
        popup.show();

    }
}
