/*
 * Handles the items of a card's popup menu. Delete asks for confirmation in a dialog that only its
 * buttons can close, and hands a confirmed delete to OfflineDeleteListener. Copy puts the card's
 * link on the clipboard and shows a short toast. Returning true marks the click as handled; any
 * other item falls through to false.
 */
package fast.vappsstudio.browser.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import fast.download.privacy.internet.explorer.im.R;

class OfflineMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final OfflineMenuClickListener clickListener;
    final String link;
    final View v;

    OfflineMenuItemListener(OfflineMenuClickListener clickListener, String link, View v) {
        this.clickListener = clickListener;
        this.link = link;
        this.v = v;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_delete_offline:

                AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.adapter.context);
                // Without this, tapping outside the dialog or pressing back would dismiss it; here
                // only the delete or cancel button closes it.
                builder.setCancelable(false);
                builder.setMessage(clickListener.adapter.context.getResources().getString(R.string.delthisoffline))
                        .setPositiveButton(clickListener.adapter.context.getResources().getString(R.string.onlydeleteworld), new OfflineDeleteListener(this))
                        .setNegativeButton(clickListener.adapter.context.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    // Cancel does nothing beyond the dialog closing itself.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                return true;

            case R.id.action_copy_offline:
                ClipboardManager clipboard = (ClipboardManager) clickListener.adapter.context.getSystemService(clickListener.adapter.context.CLIPBOARD_SERVICE);
                // The clip label "label" is only the clip's description; the copied text is the
                // link captured when the menu opened.
                ClipData clip = ClipData.newPlainText("label", link);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(clickListener.adapter.context, "Copied link", Toast.LENGTH_SHORT).show();
                return true;


            default:

                break;
        }
        return false;
    }


}
