/*
 * Adds nothing to WebView: each constructor passes its arguments to the matching WebView
 * constructor, so the view can be built in code or inflated from a layout, with or without a
 * default style attribute.
 */
package com.player.wavenet;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that activity_w_n_display inflates. Its fullscreen video is handled by
 * VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
