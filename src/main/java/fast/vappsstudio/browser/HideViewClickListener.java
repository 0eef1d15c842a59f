/*
 * Click handler that hides the download prompt layout of the holder's fragment by setting it GONE,
 * so it also takes no space.
 */
package fast.vappsstudio.browser;

import android.view.View;

class HideViewClickListener implements View.OnClickListener {
    final IncognitoFragment.BrowserMenuHolder holder;

    HideViewClickListener(IncognitoFragment.BrowserMenuHolder holder){
        this.holder = holder;
    }
    @Override
    public  void  onClick(View v){
        holder.fragment.downloadPromptLayout.setVisibility(View.GONE);


    }

}
