/*
 * Stand-in for the adblockplus WebView library, which no registry serves: a plain WebView that
 * blocks nothing. The browser uses it only through WebView's own API.
 */
package org.adblockplus.libadblockplus.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdblockWebView extends WebView {
    /**
     * Only this constructor exists, so unlike the library class the stub cannot be built from a
     * Context alone.
     */
    public AdblockWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
