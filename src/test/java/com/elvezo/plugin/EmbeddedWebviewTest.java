/*
 * Drives the plugin through a full Cordova host under Robolectric. Each action goes through the
 * same prompt channel that cordova.js uses, and the tests then check the views the plugin adds and
 * the messages it queues for the page. startHost builds the activity and gets the bridge secret,
 * which exec and sent put into every prompt, so it must run before either. Every reply the bridge
 * gives is collected in one shared buffer. The plugin's container and embedded WebView are found
 * by their position in the Cordova view's parent, so most tests open them first with create.
 */
package com.elvezo.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.ratson.cordova.admob.banner.BannerExecutor;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the plugin in the Cordova host: the app's MainActivity, its config.xml and PluginManager, and the
 * native side of cordova.exec (the bridge's prompt protocol that cordova.js speaks).
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebviewTest {
    /**
     * Start URL for create. One test escapes its slashes to match the JSON the bridge sends back.
     */
    private static final String URL = "https://example.org/";

    /**
     * Kept so tests can drive lifecycle steps such as pause and resume after setup.
     */
    private ActivityController<MainActivity> host;
    private MainActivity activity;
    /**
     * The app's own WebView, whose chrome client answers bridge prompts; its parent is where the
     * plugin adds its container.
     */
    private WebView cordovaView;
    /**
     * Bridge secret from gap_init, as digits. exec parses it as an int and sent appends it to
     * gap_poll.
     */
    private String secret;
    /**
     * Every answer the bridge has given in this test, in order, from exec and poll calls alike, so
     * assertions can search the whole history.
     */
    private final StringBuilder sent = new StringBuilder();

    @Before
    public void startHost() {
        // Clears the static banner view so that a banner set by one test cannot carry over into
        // the next test's create.
        BannerExecutor.setAdView(null);
        // setup runs create, start and resume, so the Cordova view exists before any test begins.
        host = Robolectric.buildActivity(MainActivity.class).setup();
        activity = host.get();
        // The Cordova view is the first child of the content frame.
        cordovaView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // gap_init with an empty message makes the bridge answer with its secret.
        secret = prompt(cordovaView, "", "gap_init:0");
    }

    /** cordova.exec(success, error, "EmbeddedWebview", action, args) with the given callback id. */
    private void exec(String callbackId, String action, Object... args) {
        // The message carries the arguments as a JSON array, and the default value carries gap:
        // followed by [secret, service, action, callbackId]. For example, exec("cb1", "hide")
        // sends [] and gap:[secret,"EmbeddedWebview","hide","cb1"]. The answer may already hold
        // queued replies, so it is kept.
        sent.append(prompt(cordovaView, new JSONArray(Arrays.asList(args)).toString(),
                "gap:" + new JSONArray(Arrays.asList(Integer.parseInt(secret), "EmbeddedWebview", action, callbackId))));
    }

    /** What the bridge has sent to the page so far, in cordova.js's encoding. */
    private String sent() {
        // gap_poll returns the messages still queued for the page. Appending them keeps the
        // earlier answers as well.
        sent.append(prompt(cordovaView, "", "gap_poll:" + secret));
        return sent.toString();
    }

    /**
     * Calls the view's chrome client directly and returns the string it confirms with; the result
     * stays null if the client never confirms.
     */
    private static String prompt(WebView view, String message, String defaultValue) {
        final String[] answer = new String[1];
        // The receiver runs when the client confirms. It copies the string out through a
        // one-element array, because the lambda cannot assign a local variable.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), message, defaultValue, result);
        return answer[0];
    }

    /**
     * The container is taken as the last child of the Cordova view's parent, so any view added
     * there after create would change what this returns.
     */
    private RelativeLayout container() {
        ViewGroup root = (ViewGroup) cordovaView.getParent();
        return (RelativeLayout) root.getChildAt(root.getChildCount() - 1);
    }

    private WebView embedded() {
        // Index 0 of the container is the embedded WebView; index 1 is a ProgressBar.
        return (WebView) container().getChildAt(0);
    }

    private WebView create() {
        // Opens the start URL with zero margins, for tests that do not check layout.
        exec("cb1", "create", URL, 0, 0, 0, 0);
        return embedded();
    }

    @Test
    public void createLaysTheWebViewOverTheCordovaView() {
        // Margins arrive in dp, in the order left, right, top, bottom.
        exec("cb1", "create", URL, 10, 20, 30, 40);

        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container().getLayoutParams();
        // Expected pixels are round(dp × density); for example, 30 at density 1.5 gives 45.
        assertEquals(Arrays.asList(Math.round(10 * density), Math.round(20 * density), Math.round(30 * density), Math.round(40 * density)),
                Arrays.asList(lp.leftMargin, lp.rightMargin, lp.topMargin, lp.bottomMargin));
        assertEquals(URL, shadowOf(embedded()).getLastLoadedUrl());
        assertTrue(container().getChildAt(1) instanceof ProgressBar);
        // In cordova.js's encoding, S11 means success, callback kept, status OK, followed by the
        // callback id and the string payload prefixed with s. The message argument is evaluated
        // first and polls, so the condition sees the full log.
        assertTrue(sent(), sent().contains("S11 cb1 sOK"));

        // A create after hide shows the view again and loads the new URL in it.
        exec("cb1", "hide");
        exec("cb2", "create", "https://example.org/b", 0, 0, 0, 0);
        assertTrue(EmbeddedWebview.getIsVisible());
        assertEquals("https://example.org/b", shadowOf(embedded()).getLastLoadedUrl());
    }

    @Test
    public void createKeepsItsCallbackForLoadEventsUntilHideSendsExit() {
        WebView view = create();
        // Calls the client's page callbacks directly so the plugin reports loadstart and loadstop.
        shadowOf(view).getWebViewClient().onPageStarted(view, URL, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, URL);
        exec("cb2", "hide");

        // org.json writes each slash as \/, and a Java regex needs that backslash doubled, so each
        // slash in the URL becomes \\/ in the pattern.
        String url = URL.replace("/", "\\\\/");
        // (?s) lets .* cross message boundaries. The required order is OK, loadstart, loadstop,
        // then exit. Only exit comes as S01, the final result that releases cb1.
        assertTrue(sent(), sent().matches("(?s).*S11 cb1 sOK.*S11 cb1 \\{\"type\":\"loadstart\",\"url\":\"" + url
                + "\"\\}.*S11 cb1 \\{\"type\":\"loadstop\",\"url\":\"" + url + "\"\\}.*S01 cb1 \\{\"type\":\"exit\"\\}"));
    }

    @Test
    public void injectedScriptResultReachesItsCallback() {
        WebView view = create();
        exec("cb2", "injectScriptCode", "1+1", true);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("'gap-iab://cb2'"));

        // Simulates that prompt in the embedded view: the plugin answers with an empty string and
        // forwards [2] to cb2 as a final result.
        assertEquals("", prompt(view, "[2]", "gap-iab://cb2"));
        assertTrue(sent(), sent().contains("S01 cb2 [2]"));

        // With false, the code is evaluated unchanged.
        exec("cb3", "injectScriptCode", "1+1", false);
        assertEquals("1+1", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    @Config(shadows = WebViewProviderShadows.FileChooserParams.class)
    public void fileChooserHandsThePickOrNothingToThePageOnce() {
        WebView view = create();
        final List<Uri[]> received = new ArrayList<>();
        // Minimal params; the plugin starts the intent from createIntent, and the other getters
        // return empty values.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };

        Uri picked = Uri.parse("content://com.example.files/a.txt");
        // Returning true means the plugin has taken the callback and started the picker.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, received::add, params));
        // Answers the started picker with RESULT_OK and the picked Uri; the shadowed parseResult
        // turns that into a one-element array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, received::add, params);
        // A cancelled second chooser still calls back, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        // Reaches the plugin through CordovaActivity's appView field and its PluginManager, looked
        // up by service name.
        EmbeddedWebview plugin = (EmbeddedWebview) ((CordovaWebView) ReflectionHelpers.getField(activity, "appView")).getPluginManager().getPlugin("EmbeddedWebview");
        // A result that arrives with no chooser pending must not call any callback again, so
        // received stays at two.
        plugin.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(2, received.size());
        assertArrayEquals(new Uri[] {picked}, received.get(0));
        assertNull(received.get(1));
    }

    @Test
    public void backKeyGoesToTheNearestPageThatIsNeitherDataNorBlank() {
        // Going back skips entries starting with data: or about:blank. For the history x, a,
        // data:x, b, back passes data:x and stops at a, not x. When only skipped entries lie
        // behind, as in the last two cases, the view stays where it is.
        create();
        assertEquals("https://a/", back("https://a/", "https://b/"));
        assertEquals("https://a/", back("https://a/", "data:x", "https://b/"));
        assertEquals("https://a/", back("https://x/", "https://a/", "data:x", "https://b/"));
        assertEquals("https://b/", back("about:blank", "https://b/"));
        assertEquals("https://b/", back("data:x", "https://b/"));
    }

    /** Presses back in the embedded view with that history; gives the url it ends at. */
    private String back(String... history) {
        WebView view = embedded();
        // Cleared first because pushEntryToHistory appends and the same view is reused between
        // calls.
        view.clearHistory();
        for (String url : history) {
            shadowOf(view).pushEntryToHistory(url);
        }
        // The plugin's key listener is read from View's private listener holder, since View has no
        // getter for it.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        // The listener must consume the back press by returning true.
        assertTrue(listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        return view.copyBackForwardList().getCurrentItem().getUrl();
    }

    private void setOnline(boolean online) {
        // A null active network means offline; otherwise a connected Wi-Fi network is reported.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void loadShowsTheNetworkErrorPageOfflineAndRetryLoadsTheFailedUrl() {
        WebView view = create();
        // Online, load goes straight to loadUrl.
        exec("cb2", "load", "https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(view).getLastLoadedUrl());

        setOnline(false);
        exec("cb2", "load", "https://example.org/b");
        // Offline, load writes an error page instead; its history URL is the requested one and its
        // base is the app's www assets.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/www/", page.baseUrl);
        assertEquals("https://example.org/b", page.historyUrl);
        for (int text : new int[] {R.string.ewv_error_network_title, R.string.ewv_error_network_msg, R.string.ewv_error_network_reload}) {
            assertTrue(page.data.contains(activity.getString(text)));
        }
        // The page's reload button calls retry on the ElveZo JavaScript interface.
        assertTrue(page.data.contains("ElveZo.retry()"));

        setOnline(true);
        // Calls retry as the page would, after going back online. It reloads the URL that failed,
        // not the last one loaded with loadUrl.
        ReflectionHelpers.callInstanceMethod(shadowOf(view).getJavascriptInterface("ElveZo"), "retry");
        assertEquals("https://example.org/b", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void hideBlanksAndHidesTheViewAndShowBringsItBack() {
        // Before create, hide and show add no view to the root, and the plugin still reports that
        // it is not visible.
        ViewGroup root = (ViewGroup) cordovaView.getParent();
        int children = root.getChildCount();
        exec("cb0", "hide");
        exec("cb0", "show");
        assertEquals(children, root.getChildCount());
        assertFalse(EmbeddedWebview.getIsVisible());

        WebView view = create();
        // Gives hide a history entry to clear.
        shadowOf(view).pushEntryToHistory(URL);
        exec("cb2", "hide");
        assertEquals(View.GONE, container().getVisibility());
        // hide also loads about:blank and empties the back/forward list.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertEquals(0, view.copyBackForwardList().getSize());
        assertFalse(EmbeddedWebview.getIsVisible());

        exec("cb2", "show");
        assertEquals(View.VISIBLE, container().getVisibility());
        assertTrue(EmbeddedWebview.getIsVisible());
    }

    @Test
    public void setMarginsTakesPixels() {
        create();
        // Runs the work that create queued on the main looper before setMargins is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike create, these values are pixels: 1, 2, 3 and 4 land unchanged as left, right, top
        // and bottom.
        exec("cb2", "setMargins", 1, 2, 3, 4);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container().getLayoutParams();
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(lp.leftMargin, lp.rightMargin, lp.topMargin, lp.bottomMargin));
        // A layout pass is needed before getLeft and getTop reflect the margins, giving left 1 and
        // top 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 3), Arrays.asList(container().getLeft(), container().getTop()));
    }

    @Test
    public void menuSlideAnimatesTheMarginsToTheLeftOrRight() {
        create();
        // The slide is given in dp; 100 at density 2 is 200 pixels.
        int slide = Math.round(100 * activity.getResources().getDisplayMetrics().density);
        // Read once, because the animation changes this same params object, so after idling its
        // fields show the end state.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container().getLayoutParams();

        exec("cb2", "menuSlide", 100, "left");
        // 300 ms of looper time lets the slide animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // left shifts the container left by the full amount: the left margin becomes -slide and
        // the right margin +slide.
        assertEquals(Arrays.asList(-slide, slide), Arrays.asList(lp.leftMargin, lp.rightMargin));

        // With no direction given, the container moves the other way.
        exec("cb2", "menuSlide", 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList(slide, -slide), Arrays.asList(lp.leftMargin, lp.rightMargin));
    }

    @Test
    @Config(shadows = WebViewProviderShadows.FocusableWebView.class)
    public void goBackAndRequestFocus() throws InterruptedException {
        WebView view = create();
        shadowOf(view).pushEntryToHistory("https://example.org/a");
        shadowOf(view).pushEntryToHistory("https://example.org/b");
        // exec runs on another thread, as bridge calls do, so the plugin has to post goBack to the
        // main looper.
        Thread bridge = new Thread(() -> exec("cb2", "goBack"));
        bridge.start();
        bridge.join();
        // The main looper is paused, so the posted goBack has not run yet even after the thread
        // has finished.
        assertEquals("WebView calls wait for the UI thread", "https://example.org/b", view.copyBackForwardList().getCurrentItem().getUrl());
        // Running the queued work performs goBack, moving from b to a.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/a", view.copyBackForwardList().getCurrentItem().getUrl());
        exec("cb2", "requestFocus");
        // The shadow counts requestFocus calls; the plugin must have made exactly one.
        assertEquals(1, ((WebViewProviderShadows.FocusableWebView) Shadow.extract(view)).focusRequests);
    }

    @Test
    public void bannerMovesIntoTheContainerAndBack() {
        LinearLayout bannerLayout = new LinearLayout(activity);
        View banner = new View(activity);
        bannerLayout.addView(banner);
        ((ViewGroup) cordovaView.getParent()).addView(bannerLayout);
        // The plugin finds the banner through BannerExecutor.
        BannerExecutor.setAdView(banner);

        create();
        // create moves the banner into the container and pins it to the bottom.
        assertSame(container(), banner.getParent());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        exec("cb2", "hide");
        assertSame(bannerLayout, banner.getParent());
        // With setBm false, show leaves the banner where it is.
        exec("cb2", "setBm", false);
        exec("cb2", "show");
        assertSame(bannerLayout, banner.getParent());
        exec("cb2", "setBm", true);
        // After setBm true, the static moveAdmobBanner moves the banner into the container again.
        EmbeddedWebview.moveAdmobBanner();
        assertSame(container(), banner.getParent());
    }

    @Test
    public void linksLoadInPlaceOrOpenAnOutsideApp() {
        WebView view = create();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning false lets the embedded view load web links itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/next"));
        // tel: links open the dialer with ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // sms: and geo: links start an activity that carries the link as its data.
        for (String url : new String[] {"sms:123", "geo:0,0?q=praia"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        }
        // Other schemes are consumed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(view, "ftp://example.org/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // open with _system hands a link to an outside app through the ElveZo interface.
        Object elveZo = shadowOf(view).getJavascriptInterface("ElveZo");
        for (String url : new String[] {"mailto:a@example.org", "ftp://example.org/"}) {
            ReflectionHelpers.callInstanceMethod(elveZo, "open", ClassParameter.from(String.class, url),
                    ClassParameter.from(String.class, "_system"), ClassParameter.from(String.class, ""));
        }
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("mailto:a@example.org", opened.getDataString());
        // Only the mailto link started an activity; the ftp link opened nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        setOnline(false);
        // Offline, even a web link is intercepted, and the error page is shown with that link as
        // its history URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/next"));
        assertEquals("https://example.org/next", shadowOf(view).getLastLoadDataWithBaseURL().historyUrl);
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesIntoDownloads() {
        DownloadListener listener = shadowOf(create()).getDownloadListener();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);

        // Starts the same download twice, answering first with a denial and then with a grant.
        for (int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            listener.onDownloadStart("https://example.org/f/report.pdf", "", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
            answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, grant);
        }
        // Only the granted attempt reaches DownloadManager.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        String destination = shadowOf(shadowOf(downloads).getRequest(0)).getDestination().toString();
        // The file name comes from the Content-Disposition value, and the file lands in a
        // Downloads directory.
        assertTrue(destination, destination.endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        // The latest toast must carry this text.
        assertEquals("Fazendo o download...", ShadowToast.getTextOfLatestToast());
    }

    /** Checks that the permission was asked, then answers as Android does. */
    private void answerPermission(String permission, int grant) {
        // Only the most recent request can be checked this way.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(permission), Arrays.asList(request.requestedPermissions));
        // Answers through the activity, as Android does, so the Cordova host can pass the result
        // on to the plugin.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
    }

    @Test
    public void geolocationAsksForLocationThenAllowsTheOrigin() {
        WebChromeClient chrome = shadowOf(create()).getWebChromeClient();
        final List<String> allowed = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(origin + " " + allow + " " + retain);

        chrome.onGeolocationPermissionsShowPrompt("https://example.org", callback);
        // Once location is granted, the callback allows the origin without retaining the choice:
        // allow is true and retain is false.
        answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("https://example.org true false"), allowed);

        // With the permission already granted, the second prompt calls back at once, with no
        // request to answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", callback);
        assertEquals(Arrays.asList("https://example.org true false", "https://example.com true false"), allowed);
    }

    @Test
    public void badCertificateAsksThenProceedsOrShowsTheErrorPage() {
        WebView view = create();
        final List<String> handled = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { handled.add("proceed"); }
            public void cancel() { handled.add("cancel"); }
        };
        // The certificate fields are arbitrary; the URL is what the dialog and the error page must
        // show.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), "https://bad.example.org/page");

        // The first pass clicks the positive button and the second the negative one, each on a new
        // dialog.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains("bad.example.org"));
            dialog.getButton(button).performClick();
            // Runs any work the click queued before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Positive proceeds and negative cancels, in that order.
        assertEquals(Arrays.asList("proceed", "cancel"), handled);
        // After cancel, the error page is loaded with loadData and links to the failed URL.
        String page = shadowOf(view).getLastLoadData().data;
        assertTrue(page.contains(activity.getString(R.string.ewv_error_html_title)));
        assertTrue(page.contains("<a href=\"https://bad.example.org/page\">"));
    }

    @Test
    public void fullscreenVideoCoversTheWindowUntilHidden() {
        WebChromeClient chrome = shadowOf(create()).getWebChromeClient();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        // The flags and orientation are saved so the test can check that hiding restores them.
        int flags = decor.getSystemUiVisibility();
        int orientation = activity.getRequestedOrientation();
        View video = new View(activity);
        final boolean[] told = {false};

        // The video goes into a black holder added to the window's decor view, and immersive mode
        // is switched on.
        chrome.onShowCustomView(video, () -> told[0] = true);
        ViewGroup holder = (ViewGroup) video.getParent();
        assertSame(decor, holder.getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) holder.getBackground()).getColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0);

        // The orientation changes while the video is shown; hiding must still restore the one from
        // before.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        chrome.onHideCustomView();
        assertNull(holder.getParent());
        assertEquals(flags, decor.getSystemUiVisibility());
        assertEquals(orientation, activity.getRequestedOrientation());
        // The custom view callback must be told that the view was hidden.
        assertTrue(told[0]);
    }

    @Test
    public void pauseAndResumeReachTheEmbeddedView() {
        create();
        // Pausing the host activity must pause the embedded view, and resuming it must resume the
        // view.
        host.pause();
        assertTrue(shadowOf(embedded()).wasOnPauseCalled());
        host.resume();
        assertTrue(shadowOf(embedded()).wasOnResumeCalled());
    }

    @Test
    public void userAgentCarriesTheDeviceAndTheWebViewChromeVersion() {
        // A typical WebView default user agent, which the plugin builds its own from.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.6778.39 Mobile Safari/537.36");
        create();
        // The Android version and wv are replaced by the device's release and model, the
        // Version/4.0 token is dropped, and the browser version token and the rest are kept.
        assertEquals("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.6778.39 Mobile Safari/537.36", embedded().getSettings().getUserAgentString());
    }
}
