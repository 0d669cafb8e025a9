package com.elvezo.plugin;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The test host app's activity, as a Cordova app has it.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is the start page from config.xml; loading it sets up the Cordova view and its
        // bridge.
        loadUrl(launchUrl);
    }
}
