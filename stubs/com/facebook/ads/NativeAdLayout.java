/*
 * Stand-in for the Facebook Audience Network SDK's ad container (an ad service is not rebuilt):
 * a plain layout that shows no ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    /**
     * Only this inflation constructor exists; the SDK class also offers a Context-only
     * constructor.
     */
    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
