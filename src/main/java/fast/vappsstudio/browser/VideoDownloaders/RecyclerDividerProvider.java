/*
 * Supplies the item decoration used to separate rows in the found-videos RecyclerView.
 */
package fast.vappsstudio.browser.VideoDownloaders;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The line drawn between rows of the found-videos list.
 */
class RecyclerDividerProvider {
    static RecyclerView.ItemDecoration create(Context context) {
        // VERTICAL matches a vertically scrolling list and draws a horizontal divider below each
        // row.
        return new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
    }
}
