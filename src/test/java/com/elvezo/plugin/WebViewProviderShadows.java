package com.elvezo.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-ins for the device WebView provider's parts that Robolectric lacks.
 */
public class WebViewProviderShadows {
    /** parseResult: RESULT_OK with data gives the data's Uri, anything else null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A cancel, or OK without data, gives null, so the page gets no pick.
            return Activity.RESULT_OK == resultCode && null != data && null != data.getData() ? new Uri[] {data.getData()} : null;
        }
    }

    /** WebView.requestFocus, which the provider answers (giving the view the focus): counts the requests. */
    @Implements(WebView.class)
    public static class FocusableWebView extends ShadowWebView {
        public int focusRequests = 0;

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            focusRequests++;
            // Focus is not moved; only the count is checked.
            return true;
        }
    }
}
