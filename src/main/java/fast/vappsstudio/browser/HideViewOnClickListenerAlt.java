package fast.vappsstudio.browser;

import android.view.View;

class HideViewOnClickListenerAlt implements View.OnClickListener {
    final BrowserFragment.PanelHolder holder;

    HideViewOnClickListenerAlt(BrowserFragment.PanelHolder panelHolder) {
        this.holder = panelHolder;
    }

    @Override
    public void onClick(View view) {
        // 8 is View.GONE, so the panel disappears and frees its layout space.
        this.holder.owner.downloadPromptLayout.setVisibility(8);
    }
}
