package com.elvezo.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device WebView's part of FileChooserParams.parseResult, which Robolectric lacks:
 * RESULT_OK with data gives the data's Uri, anything else null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return Activity.RESULT_OK == resultCode && null != data && null != data.getData() ? new Uri[] {data.getData()} : null;
    }
}
