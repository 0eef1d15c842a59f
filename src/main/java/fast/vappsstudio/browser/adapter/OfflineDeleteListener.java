/*
 * Runs when the delete confirmation's positive button is pressed. It removes the card's record
 * from the offline database, then from the adapter's list, and redraws the list. It reaches the
 * adapter and holder through the OfflineMenuItemListener and OfflineMenuClickListener that created
 * it.
 */
package fast.vappsstudio.browser.adapter;

import android.content.DialogInterface;

import fast.vappsstudio.browser.database.OfflineDbHelper;

class OfflineDeleteListener implements DialogInterface.OnClickListener {
    final OfflineMenuItemListener itemListener;

    OfflineDeleteListener(OfflineMenuItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OfflineDbHelper dbHelper = new OfflineDbHelper(itemListener.v.getContext());
        int pageCount = dbHelper.loadPages().size();
        // removing the last stored page clears the whole table
        if (pageCount == 1)
            dbHelper.clear();
        else {
            dbHelper.deleteById(itemListener.clickListener.adapter.items.get(itemListener.clickListener.holder.getAdapterPosition()).getId());
        }
        dbHelper.close();
        try {
            // A position outside the list throws IndexOutOfBoundsException, which is caught and
            // printed, so the list stays as it was.
            itemListener.clickListener.adapter.items.remove(itemListener.clickListener.holder.getAdapterPosition());
            itemListener.clickListener.adapter.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }


    }
}
