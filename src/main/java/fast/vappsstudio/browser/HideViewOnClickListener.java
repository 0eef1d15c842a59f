/*
 * Hides the owner's download prompt layout on any click, whichever view was clicked.
 */
package fast.vappsstudio.browser;

import android.view.View;

class HideViewOnClickListener implements View.OnClickListener {
    final BrowserFragment.PanelHolder holder;

    HideViewOnClickListener(BrowserFragment.PanelHolder panelHolder) {
        this.holder = panelHolder;
    }

    @Override
    public void onClick(View view) {
        // GONE rather than INVISIBLE, so the layout also gives up its space.
        this.holder.owner.downloadPromptLayout.setVisibility(View.GONE);
    }
}
