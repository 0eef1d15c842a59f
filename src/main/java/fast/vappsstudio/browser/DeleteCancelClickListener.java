/*
 * Negative button of the delete confirmation; it does nothing, so the dialog just closes.
 */
package fast.vappsstudio.browser;

import android.content.DialogInterface;

class DeleteCancelClickListener implements DialogInterface.OnClickListener {

    DeleteCancelClickListener(PopupMenuItemClickListener popup) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
