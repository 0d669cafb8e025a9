package com.elvezo.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the plugin in the Cordova host: the app's MainActivity, its config.xml and PluginManager, and the
 * native side of cordova.exec (the bridge's prompt protocol that cordova.js speaks).
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebviewTest {
    private static final String URL = "https://example.org/";

    private MainActivity activity;
    private WebView cordovaView;
    private String secret;
    private final StringBuilder sent = new StringBuilder();

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cordovaView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        secret = prompt(cordovaView, "", "gap_init:0");
    }

    /** cordova.exec(success, error, "EmbeddedWebview", action, args) with the given callback id. */
    private void exec(String callbackId, String action, Object... args) {
        sent.append(prompt(cordovaView, new JSONArray(Arrays.asList(args)).toString(),
                "gap:" + new JSONArray(Arrays.asList(Integer.parseInt(secret), "EmbeddedWebview", action, callbackId))));
    }

    /** What the bridge has sent to the page so far, in cordova.js's encoding. */
    private String sent() {
        sent.append(prompt(cordovaView, "", "gap_poll:" + secret));
        return sent.toString();
    }

    private static String prompt(WebView view, String message, String defaultValue) {
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), message, defaultValue, result);
        return answer[0];
    }

    private RelativeLayout container() {
        ViewGroup root = (ViewGroup) cordovaView.getParent();
        return (RelativeLayout) root.getChildAt(root.getChildCount() - 1);
    }

    private WebView embedded() {
        return (WebView) container().getChildAt(0);
    }

    @Test
    public void createLaysTheWebViewOverTheCordovaView() {
        exec("cb1", "create", URL, 10, 20, 30, 40);

        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container().getLayoutParams();
        assertEquals(Arrays.asList(Math.round(10 * density), Math.round(20 * density), Math.round(30 * density), Math.round(40 * density)),
                Arrays.asList(lp.leftMargin, lp.rightMargin, lp.topMargin, lp.bottomMargin));
        assertEquals(URL, shadowOf(embedded()).getLastLoadedUrl());
        assertTrue(container().getChildAt(1) instanceof ProgressBar);
        assertTrue(sent(), sent().contains("S11 cb1 sOK"));

        exec("cb1", "hide");
        exec("cb2", "create", "https://example.org/b", 0, 0, 0, 0);
        assertTrue(EmbeddedWebview.getIsVisible());
        assertEquals("https://example.org/b", shadowOf(embedded()).getLastLoadedUrl());
    }

    @Test
    public void createKeepsItsCallbackForLoadEventsUntilHideSendsExit() {
        exec("cb1", "create", URL, 0, 0, 0, 0);
        WebView view = embedded();
        shadowOf(view).getWebViewClient().onPageStarted(view, URL, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, URL);
        exec("cb2", "hide");

        String url = URL.replace("/", "\\\\/");
        assertTrue(sent(), sent().matches("(?s).*S11 cb1 sOK.*S11 cb1 \\{\"type\":\"loadstart\",\"url\":\"" + url
                + "\"\\}.*S11 cb1 \\{\"type\":\"loadstop\",\"url\":\"" + url + "\"\\}.*S01 cb1 \\{\"type\":\"exit\"\\}"));
    }

    @Test
    public void injectedScriptResultReachesItsCallback() {
        exec("cb1", "create", URL, 0, 0, 0, 0);
        WebView view = embedded();
        exec("cb2", "injectScriptCode", "1+1", true);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("'gap-iab://cb2'"));

        final String[] confirmed = new String[1];
        assertTrue(shadowOf(view).getWebChromeClient().onJsPrompt(view, URL, "[2]", "gap-iab://cb2",
                new JsPromptResult(r -> confirmed[0] = ((JsPromptResult) r).getStringResult())));
        assertEquals("", confirmed[0]);
        assertTrue(sent(), sent().contains("S01 cb2 [2]"));

        exec("cb3", "injectScriptCode", "1+1", false);
        assertEquals("1+1", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsThePickOrNothingToThePageOnce() {
        exec("cb1", "create", URL, 0, 0, 0, 0);
        WebView view = embedded();
        final List<Uri[]> received = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };

        Uri picked = Uri.parse("content://com.example.files/a.txt");
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, received::add, params));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, received::add, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertEquals(2, received.size());
        assertArrayEquals(new Uri[] {picked}, received.get(0));
        assertNull(received.get(1));
    }

    @Test
    public void backKeyGoesToTheNearestPageThatIsNeitherDataNorBlank() {
        exec("cb1", "create", URL, 0, 0, 0, 0);
        assertEquals("https://a/", back("https://a/", "https://b/"));
        assertEquals("https://a/", back("https://a/", "data:x", "https://b/"));
        assertEquals("https://a/", back("https://x/", "https://a/", "data:x", "https://b/"));
        assertEquals("https://b/", back("about:blank", "https://b/"));
        assertEquals("https://b/", back("data:x", "https://b/"));
    }

    /** Presses back in the embedded view with that history; gives the url it ends at. */
    private String back(String... history) {
        WebView view = embedded();
        view.clearHistory();
        for (String url : history) {
            shadowOf(view).pushEntryToHistory(url);
        }
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        assertTrue(listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        return view.copyBackForwardList().getCurrentItem().getUrl();
    }
}
