/*
 * Overlays a second WebView, held in a RelativeLayout with a centred spinner, on top of the host
 * Cordova view, and drives it from JavaScript actions sent through execute. create builds that
 * container once and loads a URL. Later actions show, hide, slide, resize, navigate or inject
 * script into it, and every view change is posted to the UI thread. The WebViewClient and the
 * inner chrome client report loadstart and loadstop through the callback kept from create, and
 * hide sends exit on it. They also send non-web schemes to other apps and handle downloads, file
 * pickers, geolocation, script results and fullscreen video. While the overlay is showing, the
 * banner view from BannerExecutor is moved into the container, and hide puts it back under its
 * earlier parent.
 */
package com.elvezo.plugin;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.ratson.cordova.admob.banner.BannerExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class EmbeddedWebview extends CordovaPlugin {
    /**
     * Request code for the file picker used on Lollipop and later; onActivityResult matches it to
     * fill mUploadMessage21Up.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for the single-Uri file picker used below Lollipop; onActivityResult ignores
     * other codes on that path.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Permission request codes; onRequestPermissionResult switches on them to finish a pending
     * download or geolocation prompt.
     */
    private static final int WRITE_REQ = 100;
    private static final int GEO_REQ = 101;
    /**
     * Values for the "type" field of the JSON events sent to the create callback.
     */
    private static final String EXIT_EVENT = "exit";
    private static final String LOAD_START_EVENT = "loadstart";
    private static final String LOAD_STOP_EVENT = "loadstop";
    private static final String LOAD_ERROR_EVENT = "loaderror";
    /**
     * Filled in setUpWebViewDefaults: %1$s is the Android release, %2$s the device model, %3$s the
     * Chrome version taken from the WebView's default user agent.
     */
    private static final String USER_AGENT_STRING = "Mozilla/5.0 (Linux; Android %1$s; %2$s) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/%3$s Mobile Safari/537.36";

    /**
     * Layout params of the container, with margins in pixels; setMargins and slideContainer change
     * the same object in place through getLayoutParams.
     */
    private FrameLayout.LayoutParams mLayoutParams;
    /**
     * True while the banner is a child of mContainerLayout, so a second move or a restore without
     * a move returns early.
     */
    private boolean isAdmobViewInLayout=false;
    /**
     * Set on the UI thread by create, show and hide, and read through getIsVisible.
     */
    private boolean isVisible = false;
    /**
     * Set by the "setBm" action; when false, both moving and restoring the banner return at once.
     */
    private boolean shouldMoveAdmobBanner = true;
    /**
     * Stays null until the first create, and show, hide and slideContainer treat null as "not
     * created yet".
     */
    private RelativeLayout mContainerLayout;
    private WebView mWebView;
    /**
     * Shown by onPageStarted and hidden by onPageFinished through showLoading.
     */
    private ProgressBar mProgressBar;

    /**
     * Fetched again from BannerExecutor on each move or restore.
     */
    private View admobView;
    /**
     * Recorded only on the first move that finds a parent, so later moves never record the
     * container itself, and restore always returns the banner here.
     */
    private ViewGroup admobViewParent;

    /**
     * Application context, used for the display density and to build the container and spinner.
     */
    private Context mContext;

    /**
     * Callback from the most recent create, which receives every event. It is set to null after an
     * update sent without keepCallback (the exit event from hide), so events are dropped until
     * create runs again.
     */
    private CallbackContext mCallbackContext;

    /**
     * Download held while the storage permission request is pending; onRequestPermissionResult
     * passes both fields to downloadFile.
     */
    private DownloadManager.Request mDownloadRequest = null;
    private String mDownloadFileName = null;

    /**
     * Geolocation prompt held while the location permission request is pending.
     */
    private String mGeoOrigin = null;
    private GeolocationPermissions.Callback mGeoCallback = null;
    /**
     * URL that failed to load while offline; retry from the error page loads it again.
     */
    private String mFailedUrl = null;
    /**
     * Pending file-picker callback for the pre-Lollipop path (one Uri), set by the openFileChooser
     * overloads.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending file-picker callback for Lollipop and later (Uri array), set by onShowFileChooser
     * and delivered once in onActivityResult.
     */
    public ValueCallback<Uri[]> mUploadMessage21Up;

    /**
     * Set in initialize, so the static moveAdmobBanner and getIsVisible reach the latest plugin
     * instance and do nothing before one exists.
     */
    private static EmbeddedWebview mInstance;

    /**
     * Parent that receives mContainerLayout in create and loses it in destroyView.
     */
    private ViewGroup mRootView;

    String [] geoPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * An entry may carry text after a colon; isAllowedScheme compares only the part before the
     * first ':', so "geo:0,0?q=" allows the scheme "geo" and "sms" is taken whole.
     */
    public static final String [] ALLOWED_SCHEMES = {"sms", "mailto:", "geo:0,0?q=", "maps", "whatsapp"};

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mContext = cordova.getActivity().getApplicationContext();
        mInstance = this;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("create".equals(action)) {
            // Arguments are read in the order url, left, right, top, bottom (in dp).
            create(args.getString(0), args.getInt(1), args.getInt(2), args.getInt(3), args.getInt(4), callbackContext);
            // Assigned after create has already sent its first OK result; the UI-thread work
            // create posted may still be pending.
            mCallbackContext = callbackContext;
        } else if ("menuSlide".equals(action)) {
            menuSlide(args.getInt(0), args.optString(1), callbackContext);
        } else if ("hide".equals(action)) {
            hide();
        } else if ("show".equals(action)) {
            show();
        } else if ("load".equals(action)) {
            loadUrl(args.getString(0));
        } else if ("setMargins".equals(action)) {
            setMargins(args.getInt(0),args.getInt(1),args.getInt(2), args.getInt(3));
        } else if ("goBack".equals(action)) {
            goBack();
        } else if ("requestFocus".equals(action)) {
            requestFocus();
        } else if ("setBm".equals(action)) {
            shouldMoveAdmobBanner = args.getBoolean(0);
        } else if (action.equals("injectScriptCode")) {
            // Without the flag jsWrapper stays null, so the script runs bare and no result is sent
            // back.
            String jsWrapper = null;
            if (args.getBoolean(1)) {
                jsWrapper = String.format("(function(){prompt(JSON.stringify([eval(%%s)]), 'gap-iab://%s')})()", callbackContext.getCallbackId());
            }
            injectDeferredObject(args.getString(0), jsWrapper);
        } else if (action.equals("injectScriptFile")) {
            String jsWrapper;
            if (args.getBoolean(1)) {
                // The file URL becomes the src of a new script element. Once it loads, prompt is
                // called with an empty message, so onJsPrompt sends an empty array.
                jsWrapper = String.format("(function(d) { var c = d.createElement('script'); c.src = %%s; c.onload = function() { prompt('', 'gap-iab://%s'); }; d.body.appendChild(c); })(document)", callbackContext.getCallbackId());
            } else {
                // With no callback id to insert, the template is used as is, and its %s is filled
                // by injectDeferredObject.
                jsWrapper = "(function(d) { var c = d.createElement('script'); c.src = %s; d.body.appendChild(c); })(document)";
            }
            injectDeferredObject(args.getString(0), jsWrapper);
        } else if ("injectStyleCode".equals(action)) {
            String jsWrapper;
            if (args.getBoolean(1)) {
                // The CSS text becomes the innerHTML of a new style element, and prompt with an
                // empty message signals completion.
                jsWrapper = String.format("(function(d) { var c = d.createElement('style'); c.innerHTML = %%s; d.body.appendChild(c); prompt('', 'gap-iab://%s');})(document)", callbackContext.getCallbackId());
            } else {
                jsWrapper = "(function(d) { var c = d.createElement('style'); c.innerHTML = %s; d.body.appendChild(c); })(document)";
            }
            injectDeferredObject(args.getString(0), jsWrapper);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Turns dp margins into pixels with the display density. For example, at density 2.0 a left of
     * 10 becomes 20 px, and at 1.5 a value of 7 gives 10.5, which rounds to 11. The OK result is
     * sent right away with keepCallback, before the posted UI work runs, so later events can use
     * the same callback.
     */
    private void create(String url, int left, int right, int top, int bottom, final CallbackContext callbackContext) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        final int leftPixels = Math.round(left * scale);
        final int topPixels = Math.round(top * scale);
        final int rightPixels = Math.round(right * scale);
        final int bottomPixels = Math.round(bottom * scale);

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // Only the first call builds the views. Later calls just show the existing
                // container and load the new URL, and their margins are ignored.
                if (null == mContainerLayout) {
                    mWebView = new WebView(cordova.getActivity());
                    mContainerLayout = new RelativeLayout(mContext);

                    // Margins live on the container's params, so the WebView inside can simply
                    // fill the container.
                    mLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mLayoutParams.setMargins(leftPixels,topPixels,rightPixels,bottomPixels);
                    mContainerLayout.setLayoutParams(mLayoutParams);

                    // Must run after mWebView is assigned, because it configures that instance and
                    // attaches its clients.
                    setUpWebViewDefaults();
                    mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    mContainerLayout.addView(mWebView);

                    mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
                    RelativeLayout.LayoutParams progressBarLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    progressBarLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mProgressBar.setLayoutParams(progressBarLp);
                    mContainerLayout.addView(mProgressBar);

                    isVisible = true;

                    // The overlay is added beside Cordova's own view. If that view's parent is not
                    // a FrameLayout, the grandparent is used instead.
                    View wv = webView.getView();
                    mRootView = (ViewGroup)(wv.getParent());

                    if (!(mRootView instanceof FrameLayout)) {
                        mRootView = (ViewGroup)(wv.getParent().getParent());
                    }

                    // Added last, so it is drawn above the Cordova view.
                    mRootView.addView(mContainerLayout);

                    // Runs after the container is attached, so the banner lands inside a view that
                    // is already on screen.
                    _moveAdmobBanner();
                } else {
                    show();
                }
                // loadUrl posts another runnable, so the page starts loading on a later UI pass.
                loadUrl(url);
            }
        });

        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * The values are used as raw pixels, without the density scaling that create applies. execute
     * passes them in the order left, right, top, bottom.
     */
    private void setMargins(int leftPixels, int rightPixels, int topPixels, int bottomPixels) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast works because create gave the container FrameLayout.LayoutParams, which
                // is a MarginLayoutParams subclass.
                RelativeLayout.MarginLayoutParams mlp = (RelativeLayout.MarginLayoutParams)mContainerLayout.getLayoutParams();
                mlp.leftMargin = leftPixels;
                mlp.rightMargin = rightPixels;
                mlp.topMargin = topPixels;
                mlp.bottomMargin = bottomPixels;
                // Changing the params object in place does not trigger a layout pass, so one is
                // requested here.
                mContainerLayout.requestLayout();
            }
        });
    }

    /**
     * synchronized covers only the null check and the posting; the work itself runs later on the
     * UI thread. The banner is moved in before the container becomes visible.
     */
    private synchronized void show() {
        if (null == mContainerLayout) {
            return;
        }

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _moveAdmobBanner();
                mContainerLayout.setVisibility(View.VISIBLE);
                isVisible = true;
            }
        });
    }

    /**
     * Puts the banner back, hides the container and loads about:blank to stop the page. The blank
     * entry is removed later, by onPageFinished or by loadUrl when the next URL is loaded while
     * the current one is about:blank.
     */
    private synchronized void hide() {
        if (null == mContainerLayout) {
            return;
        }

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _restoreAdmobBanner();
                mContainerLayout.setVisibility(View.GONE);
                mWebView.loadUrl("about:blank");
                mWebView.clearHistory();

                try {
                    // Sent without keepCallback, which ends the JavaScript callback and clears
                    // mCallbackContext in sendUpdate.
                    JSONObject obj = new JSONObject();
                    obj.put("type", EXIT_EVENT);
                    sendUpdate(obj, false);
                } catch (JSONException e) {}

                isVisible = false;
            }
        });
    }

    /**
     * Returns early when moving is off, when the banner is already in the container, or when
     * BannerExecutor has no view. If the banner has no parent yet, nothing moves and
     * isAdmobViewInLayout stays false, so a later show tries again.
     */
    private synchronized void _moveAdmobBanner() {
        if (!shouldMoveAdmobBanner || isAdmobViewInLayout) {
            return;
        }

        admobView = BannerExecutor.getAdView();

        if (null == admobView) {
            return;
        }

        if (null == admobViewParent) {
            admobViewParent = (ViewGroup)admobView.getParent();
        }

        if (null != admobViewParent) {
            admobViewParent.removeView(admobView);

            // The banner is pinned to the bottom of the container at its own size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            admobView.setLayoutParams(layoutParams);

            // Added after the WebView and spinner, so it is drawn over the page.
            mContainerLayout.addView(admobView);
            isAdmobViewInLayout = true;
        }
    }

    /**
     * admobViewParent is non-null here, because isAdmobViewInLayout only becomes true after a move
     * that found a parent.
     */
    private synchronized void _restoreAdmobBanner() {
        if (!shouldMoveAdmobBanner || !isAdmobViewInLayout) {
            return;
        }

        admobView = BannerExecutor.getAdView();

        if (null == admobView) {
            return;
        }

        mContainerLayout.removeView(admobView);
        admobViewParent.addView(admobView);
        isAdmobViewInLayout = false;
    }

    /**
     * Static entry point for other code; it does nothing until initialize has run.
     */
    public static void moveAdmobBanner() {
        if (null != mInstance) {
            mInstance._moveAdmobBanner();
        }
    }

    public static boolean getIsVisible() {
        return (null != mInstance && mInstance.isVisible);
    }

    /**
     * Any non-empty side other than "right" slides left; null, an empty string or "right" slides
     * right.
     */
    private void menuSlide(int value, String side, CallbackContext callbackContext) {
        if (null != side && !side.isEmpty() && !side.equals("right")) {
            slideContainer(value, "left");
        } else {
            slideContainer(value, "right");
        }
    }

    /**
     * Moves the container sideways by changing both margins in opposite directions, so its width
     * stays the same. For example, value 100 at density 2 with side "left" animates leftMargin to
     * -200 and rightMargin to 200. A value of 0 brings both margins back to zero, not to the
     * margins given to create.
     */
    private void slideContainer(int value, String side) {
        if (null == mContainerLayout) {
            return;
        }

        float scale = mContext.getResources().getDisplayMetrics().density;
        final int rightValue;
        final int leftValue;

        if (side.equals("left")) {
            rightValue = Math.round(+value * scale);
            leftValue = Math.round(-value * scale);
        } else {
            rightValue = Math.round(-value * scale);
            leftValue = Math.round(+value * scale);
        }

        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout.MarginLayoutParams layoutParams = (RelativeLayout.MarginLayoutParams)mContainerLayout.getLayoutParams();

                // Each animation starts from the current margins, so a call made during or after
                // an earlier slide continues from where the container is.
                ValueAnimator slideAnimatorLeft = ValueAnimator.ofInt(layoutParams.leftMargin, leftValue);
                ValueAnimator slideAnimatorRight = ValueAnimator.ofInt(layoutParams.rightMargin, rightValue);

                slideAnimatorLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layoutParams.leftMargin = (Integer) animation.getAnimatedValue();
                        mContainerLayout.requestLayout();
                    }
                });

                slideAnimatorRight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        layoutParams.rightMargin = (Integer) animation.getAnimatedValue();
                        mContainerLayout.requestLayout();
                    }
                });

                slideAnimatorRight.setDuration(300);
                slideAnimatorLeft.setDuration(300);

                AnimatorSet animationSet = new AnimatorSet();
                animationSet.playTogether(slideAnimatorLeft, slideAnimatorRight);
                // The set's duration overrides its children's, and all three values are 300 ms, so
                // both margins move in step.
                animationSet.setDuration(300);
                animationSet.start();
            }
        });
    }

    /**
     * Does nothing before create. While offline, it shows the local error page instead of loading.
     */
    private void loadUrl(final String url) {
        if (null == mWebView) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            public void run() {
                if (!isConnected()) {
                    loadErrorPage(url);
                } else {
                    String currentUrl = mWebView.getUrl();
                    // Removes the about:blank entry left by hide, so Back cannot return to the
                    // blank page.
                    if (null != currentUrl && currentUrl.equals("about:blank")) {
                        mWebView.clearHistory();
                    }
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * The texts are looked up by resource name at runtime in the app's own package. The base URL
     * lets the page resolve assets under www, and the failed URL is passed as the history URL. The
     * button calls ElveZo.retry(), which loads mFailedUrl again.
     */
    private void loadErrorPage(String url) {
        Activity activity = cordova.getActivity();
        Resources resources = activity.getResources();
        String packageName = activity.getPackageName();

        String html = String.format(
            "<html><head><meta name=\"viewport\" content=\"viewport-fit=cover, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"><style>body {padding: 20px; color: #5f6368;} h2{text-align: center;} p{white-space: pre-wrap;} button { padding: 10px; font-size: 14px; background-color: #5c68fb; color: #fff; border: none; border-radius: 2px; margin-top: 25px; } #main-content {max-width: 736px;margin: 0 auto;} button[disabled]{opacity: .7;}</style></head><body><h2>%1$s</h2><p>%2$s</p><button onclick=\"ElveZo.retry();this.disabled = true;\">%3$s</a></body></html>",
            activity.getString(resources.getIdentifier("ewv_error_network_title", "string", packageName)),
            activity.getString(resources.getIdentifier("ewv_error_network_msg", "string", packageName)),
            activity.getString(resources.getIdentifier("ewv_error_network_reload", "string", packageName))
        );
        mWebView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "utf-8", url);
        mFailedUrl = url;
    }

    /**
     * Any non-null active NetworkInfo counts as connected; its state is not examined.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        return (info != null);
    }

    private void goBack() {
        if (null != mWebView) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.goBack();
                }
            });
        }
    }

    private void requestFocus() {
        if (null != mWebView) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.requestFocus();
                }
            });
        }
    }

    /**
     * Injects JavaScript into the embedded WebView.
     *
     * @param script    Js script to inject.
     * @param jsWrapper Optional format string; the script is JSON-escaped and put in place of its %s.
     */
    private void injectDeferredObject(String script, String jsWrapper) {
        // Putting the script into a JSONArray and cutting off the brackets turns it into a quoted,
        // escaped JavaScript string literal. For example, the script a"b becomes ["a\"b"], which
        // is trimmed to "a\"b" and put in place of %s.
        if (jsWrapper != null) {
            JSONArray jsonEsc = new JSONArray();
            jsonEsc.put(script);
            String jsonRepr = jsonEsc.toString();
            script = String.format(jsWrapper, jsonRepr.substring(1, jsonRepr.length() - 1));
        }

        final String finalScriptToInject = script;

        // evaluateJavascript must run on the UI thread. Its callback is null because results come
        // back through prompt and onJsPrompt.
        this.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.evaluateJavascript(finalScriptToInject, null);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebViewDefaults() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // Pages are laid out at their viewport width and zoomed out to fit; pinch zoom is on, but
        // the on-screen zoom buttons are hidden.
        settings.setUseWideViewPort(true);

        settings.setLoadWithOverviewMode(true);

        settings.setBuiltInZoomControls(true);

        settings.setDisplayZoomControls(false);

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // The literal is a fallback, used only when the regex finds no Chrome version in the
        // default user agent. The lazy group stops at the first whitespace, so "Chrome/X.Y Mobile"
        // yields "X.Y".
        String webVersion = "75.0.3770.143";
        String versionRelease = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        Pattern pattern = Pattern.compile("Chrome/(.*?)\\s");
        Matcher matcher = pattern.matcher(settings.getUserAgentString());
        if (matcher.find()) {
            webVersion = matcher.group(1);
        }
        settings.setUserAgentString(String.format(USER_AGENT_STRING, versionRelease, model, webVersion));

        // Exposes open() and retry() to page scripts as window.ElveZo
        JavascriptInterface jsInterface = new JavascriptInterface();
        mWebView.addJavascriptInterface(jsInterface, "ElveZo");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets HTTPS pages load some HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                mDownloadRequest = request;
                // The file name is guessed from the URL, Content-Disposition and MIME type. The
                // request and name are stored so the permission callback can finish the download.
                mDownloadFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

                // Without the storage permission, a request is made, and onRequestPermissionResult
                // with WRITE_REQ calls downloadFile with the stored values.
                if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    cordova.requestPermission(EmbeddedWebview.this, WRITE_REQ, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    downloadFile(request, mDownloadFileName);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try {
                    showLoading(false);

                    // Drops the about:blank entry loaded by hide from the history.
                    if (url.equals("about:blank")) {
                        view.clearHistory();
                    }

                    // Override window.open so that we can intercept them with our Javascript
                    String js = "!function(){var w=window.open;window.open=function(n,o,t){try{if(\"_system\"!=o)return w.apply(window,arguments);ElveZo.open(n,o,t)}catch(n){return w.apply(window,arguments)}}}();";
                    // Injected again after every page load, because each new page gets a new
                    // window object. Only window.open calls whose target is "_system" are passed
                    // to ElveZo.open; all others, and any that throw, go to the original
                    // window.open.
                    injectDeferredObject(js, null);

                    JSONObject obj = new JSONObject();
                    obj.put("type", LOAD_STOP_EVENT);
                    obj.put("url", url);
                    sendUpdate(obj, true);
                } catch (JSONException e) {}
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                showLoading(true);

                String actualUrl = url;

                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
                    // do nothing
                } else {
                    actualUrl = "http://" + url;
                }

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", LOAD_START_EVENT);
                    obj.put("url", actualUrl);
                    sendUpdate(obj, true);
                } catch (JSONException e) {}
            }

            // The host for the message comes from the parsed URL, or from the raw URL if parsing
            // throws. Continue calls proceed. Cancel refuses the certificate, clears remembered
            // SSL decisions so the dialog appears again next time, and shows a local page whose
            // link (%4$s) points to the refused URL.
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                Activity activity = cordova.getActivity();
                Resources resources = activity.getResources();
                String packageName = activity.getPackageName();
                String extractedUri;

                try {
                    Uri encodedUri = Uri.parse(error.getUrl());
                    extractedUri = encodedUri.getHost();
                } catch (Exception e) {
                    extractedUri = error.getUrl();
                }

                String message = activity.getString(resources.getIdentifier("ewv_error_invalid_ssl_cert", "string", packageName), extractedUri);
                String continueSSL = activity.getString(resources.getIdentifier("ewv_continue", "string", packageName));
                String cancel = activity.getString(resources.getIdentifier("ewv_cancel", "string", packageName));
                String html = String.format("<html><head><meta name=\"viewport\" content=\"viewport-fit=cover, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"><style>body {padding: 20px;} a{color:#333;} h2{text-align: center;} p{white-space: pre-wrap;}</style></head><body><h2>%1$s</h2><p>%2$s</p><a href=\"%4$s\">%3$s</a></body></html>",
                        activity.getString(resources.getIdentifier("ewv_error_html_title", "string", packageName)),
                        message,
                        activity.getString(resources.getIdentifier("ewv_error_html_goto", "string", packageName), extractedUri),
                        error.getUrl()
                );

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(cordova.getContext());
                alertDialog.setTitle("Sua conexão não é particular");
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(continueSSL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                alertDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        view.clearSslPreferences();
                        view.loadData(html, "text/html", "utf-8");
                    }
                });
                alertDialog.create().show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                return handleUri(uri);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                return handleUri(uri);
            }

            // Returning false lets this WebView load the URL, and true means it was handled here.
            // While offline, the error page replaces the navigation. http and https load in place.
            // tel opens the dialer without placing a call. Schemes from ALLOWED_SCHEMES go to
            // whatever app handles ACTION_VIEW. Any other scheme is only logged and does not load.
            private boolean handleUri(Uri uri) {
                if (!isConnected()) {
                    loadErrorPage(uri.toString());
                    return true;
                }

                String scheme = uri.getScheme();

                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                } else if ("tel".equalsIgnoreCase(scheme)) {
                    try {
                        Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
                        dialerIntent.setData(uri);
                        cordova.getActivity().startActivity(dialerIntent);
                    } catch (ActivityNotFoundException e) {
                        LOG.d("LOGLOG", "Error dialing " + uri.toString() + ": " + e.toString());
                    }
                } else if (isAllowedScheme(scheme)) {
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(uri);
                        cordova.getActivity().startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        LOG.d("LOGLOG", "Error opening external app " + uri.toString() + ": " + e.toString());
                    }
                } else {
                    Log.d("LOGLOG", "Not opening URI with unsupported scheme: " + uri.toString());
                }

                return true;
            }
        });
        // Built with the activity, whose decor view hosts fullscreen video and whose initial UI
        // visibility is restored afterwards.
        mWebView.setWebChromeClient(new WebRobotChromeClient(cordova.getActivity()));

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Back on key-down is handled here. Other keys, and the key-up of Back,
                // return false so the WebView processes them.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        WebBackForwardList history = mWebView.copyBackForwardList();
                        String previousUrl = null;

                        if (history.getCurrentIndex() > 0) {
                            previousUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                        }

                        // With no earlier entry, or only the about:blank left by hide, the key
                        // goes to Cordova's view so the host app handles Back.
                        if (null == previousUrl || previousUrl.equals("about:blank")) {
                            webView.getView().requestFocus();
                            webView.getEngine().getView().dispatchKeyEvent(event);
                            return true;
                        }

                        // Skips data: pages (the SSL fallback page) and about:blank entries when
                        // going back. For example, with history [A, data, data, current] at index
                        // 3, backHop grows to 3 and the WebView goes back to A. If every earlier
                        // entry is skipped, backHop passes the index and Back goes to Cordova's
                        // view instead.
                        int backHop = 1;
                        if (previousUrl.startsWith("data:")) {
                            String backPage = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();

                            while (backPage.startsWith("data:") || backPage.equals("about:blank")) {
                                backHop++;
                                if (backHop > history.getCurrentIndex()) {
                                    break;
                                }
                                backPage = history.getItemAtIndex(history.getCurrentIndex() - backHop).getUrl();
                            }
                        }

                        if (backHop > history.getCurrentIndex()) {
                            webView.getView().requestFocus();
                            webView.getEngine().getView().dispatchKeyEvent(event);
                        } else {
                            mWebView.goBackOrForward(-backHop);
                        }

                        return true;
                    }

                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On Lollipop and later, parseResult gives null when the picker is cancelled, and the
        // callback is cleared after one delivery. Below Lollipop, a cancelled picker or a missing
        // intent delivers a null Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (null == mUploadMessage21Up) {
                    return;
                }

                mUploadMessage21Up.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                mUploadMessage21Up = null;
            } else if (null != mUploadMessage21Up) {
                mUploadMessage21Up.onReceiveValue(new Uri[0]);
            }
        } else {
            if (requestCode != FILECHOOSER_RESULTCODE) {
                return;
            }

            if (null == mUploadMessage) {
                return;
            }

            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * Called with the outcome of a permission request made in requestPermission()
     *
     * @param requestCode   The code to get request action
     * @param permissions
     * @param grantResults The results from the permissions request
     * @throws JSONException
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Any denied permission ends the request. A denied location request tells the WebView no;
        // a denied storage request drops the download without starting it.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (requestCode == GEO_REQ) {
                    mGeoCallback.invoke(mGeoOrigin, false, false);
                }
                return;
            }
        }

        switch (requestCode) {
            case WRITE_REQ:
                downloadFile(mDownloadRequest, mDownloadFileName);
                break;
            case GEO_REQ:
                // Allows the origin for this request only (retain is false) and clears the pending
                // prompt.
                mGeoCallback.invoke(mGeoOrigin, true, false);
                mGeoOrigin = null;
                mGeoCallback = null;
                break;
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        if (null != mWebView) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.onPause();
                    mWebView.pauseTimers();
                }
            });
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        if (null != mWebView) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.onResume();
                    mWebView.resumeTimers();
                }
            });
        }
    }

    private void downloadFile(DownloadManager.Request request, String downloadFileName) {
        // Returns when no download is waiting, such as when a permission result arrives without a
        // pending request.
        if (null == request || null == downloadFileName) {
            return;
        }

        request.allowScanningByMediaScanner();
        // The file is saved in the public Downloads folder under the guessed name, and the system
        // notification stays after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName);
        DownloadManager manager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(cordova.getActivity().getApplicationContext(), "Fazendo o download...", Toast.LENGTH_LONG).show();
    }

    /**
     * Posted to the UI thread because the WebViewClient callbacks call it directly. mProgressBar
     * exists only after create.
     */
    private void showLoading(final boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(status ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Handles fullscreen video, file pickers, the prompt-based result channel and geolocation
     * prompts for the embedded WebView.
     */
    private class WebRobotChromeClient extends WebChromeClient {

        private FrameLayout mFullscreenContainer;
        private View mCustomView;
        private int mOriginalOrientation;
        private CustomViewCallback mCustomViewCallback;

        private Activity mActivity = null;
        private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        /**
         * The decor view's UI visibility when the client is built; setFullscreen(false) restores
         * it.
         */
        private int defaultVisibility = View.VISIBLE;

        public WebRobotChromeClient(Activity activity) {
            this.mActivity = activity;
            defaultVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // if referencing an old view
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Backup the original values
            mOriginalOrientation = mActivity.getRequestedOrientation();

            FrameLayout decorView = (FrameLayout) mActivity.getWindow().getDecorView();

            // Make myself full
            mFullscreenContainer = new FullscreenHolder(mActivity);
            mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
            decorView.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);

            mCustomView = view;
            setFullscreen(true);
            mCustomViewCallback = callback;
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            }

            // Stop fullscreen, sets the original settings
            setFullscreen(false);

            FrameLayout decorView = (FrameLayout) mActivity.getWindow().getDecorView();
            decorView.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            // Reset the requested orientation
            mActivity.setRequestedOrientation(mOriginalOrientation);
        }

        /**
         * Fullscreen helper
         */
        private void setFullscreen(boolean enabled) {
            // IMMERSIVE together with HIDE_NAVIGATION keeps the bars hidden while the user touches
            // the screen; an edge swipe brings them back.
            View decorView = mActivity.getWindow().getDecorView();
            if (enabled) {
                // hide all the system decorations, such as status bar, navigation bar, etc.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
                decorView.setSystemUiVisibility(uiOptions);
            } else {
                decorView.setSystemUiVisibility(defaultVisibility);
            }
        }

        /**
         * The openFileChooser variants are not marked as overrides. Each one stores a single-Uri
         * callback in mUploadMessage and opens a GET_CONTENT picker for openable content with
         * FILECHOOSER_RESULTCODE.
         */
        protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            cordova.getActivity().startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        @SuppressLint("NewApi")
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mUploadMessage21Up != null) {
                    mUploadMessage21Up.onReceiveValue(null);
                    mUploadMessage21Up = null;
                }
                mUploadMessage21Up = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    cordova.getActivity().startActivityForResult(intent, REQUEST_SELECT_FILE);
                    cordova.setActivityResultCallback(EmbeddedWebview.this);
                } catch (ActivityNotFoundException e) {
                    mUploadMessage21Up = null;
                    return false;
                }
            }
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            cordova.getActivity().startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            cordova.getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (null == defaultValue || !defaultValue.startsWith("gap-iab://")) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            PluginResult scriptResult;
            try {
                scriptResult = new PluginResult(PluginResult.Status.OK, null == message || message.isEmpty() ? new JSONArray() : new JSONArray(message));
            } catch (JSONException e) {
                scriptResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
            }
            webView.sendPluginResult(scriptResult, defaultValue.substring("gap-iab://".length()));
            result.confirm("");
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            mGeoCallback = callback;
            mGeoOrigin = origin;

            if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                cordova.requestPermission(EmbeddedWebview.this, GEO_REQ, Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                mGeoCallback.invoke(mGeoOrigin, true, false);
            }
        }

        /**
         * Utility class to be used while displaying fullscreen videos
         */
        private class FullscreenHolder extends FrameLayout {

            public FullscreenHolder(Context ctx) {
                super(ctx);

                // The black background fills any area the video does not cover.
                this.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
            }


            @Override
            public boolean onTouchEvent(MotionEvent evt) {
                // Takes every touch so none reaches the views underneath.
                return true;
            }
        }
    }

    /**
     * Bridge between page JavaScript and native Java, exposed as `window.ElveZo`.
     */
    private class JavascriptInterface {
        /**
         * Called from the overridden `window.open` when the target is "_system"; opens the URL in an external app.
         *
         * @param url       URL to open.
         * @param name      Window name; unused.
         * @param features  Window features; unused.
         */
        @android.webkit.JavascriptInterface
        public void open(String url, String name, String features) {
            // Bridge calls run on a WebView background thread, not the UI thread. The scheme check
            // ignores case. http and https URLs also open in an external app through ACTION_VIEW
            // rather than in this WebView.
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                        && !"tel".equalsIgnoreCase(scheme) && !isAllowedScheme(scheme)) {
                    Log.d("JsInterface", "Not opening URL with unsupported scheme: " + url);
                    return;
                }
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(uri);
                cordova.getActivity().startActivity(viewIntent);
            } catch (RuntimeException e) {
                Log.d("JsInterface", "Error loading URL: " + e.toString());
            }
        }

        /**
         * The annotation is written fully qualified because the inner class name
         * JavascriptInterface hides android.webkit.JavascriptInterface. Without it, the WebView
         * would not let page scripts call the method. retry is posted to the UI thread because
         * bridge calls arrive on another thread.
         */
        @android.webkit.JavascriptInterface
        public void retry() {

            runOnUiThread(() -> {
                loadUrl(mFailedUrl);
            });

        }
    }

    private void sendUpdate(JSONObject obj, boolean keepCallback) {
        sendUpdate(obj, keepCallback, PluginResult.Status.OK);
    }

    /**
     * Without a callback (before create or after exit), the update is dropped. Sending without
     * keepCallback ends the JavaScript callback, so the field is cleared.
     */
    private void sendUpdate(JSONObject obj, boolean keepCallback, PluginResult.Status status) {
        if (null == mCallbackContext) {
            return;
        }

        PluginResult result = new PluginResult(status, obj);
        result.setKeepCallback(keepCallback);
        mCallbackContext.sendPluginResult(result);

        if (!keepCallback) {
            mCallbackContext = null;
        }
    }

    /**
     * Removes the container and drops the view references, so the next create builds everything
     * again.
     */
    private void destroyView() {
        runOnUiThread(new Runnable() {
            public void run() {
                mRootView.removeView(mContainerLayout);
                mContainerLayout = null;
                mWebView = null;
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Compares without regard to case against each entry up to its first colon; a null scheme
     * never matches.
     */
    private static boolean isAllowedScheme(String scheme) {
        if (null == scheme) {
            return false;
        }
        for (String allowed : ALLOWED_SCHEMES) {
            int end = allowed.indexOf(':');
            String allowedScheme = end >= 0 ? allowed.substring(0, end) : allowed;
            if (allowedScheme.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }
}
