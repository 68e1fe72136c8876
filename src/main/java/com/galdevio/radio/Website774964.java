/*
 * Shows one web page inside an in-app browser screen with a toolbar, a refresh menu item and a
 * banner ad. onCreate sets up the WebView and picks the first page: a bundled asset path taken
 * from the launching intent, else the saved WebView state, else a URL from a string resource.
 * AppWebViewClient handles each navigation. Links with special schemes go to other apps through
 * intents, and ordinary pages stay in the WebView. It also records currentUrl and the loading
 * flag, which drive the refresh spinner and the connection-error dialog. AppWebChromeClient grows
 * storage quotas and turns web geolocation prompts into Android runtime permission requests,
 * keeping the pending callback in fields until onRequestPermissionsResult answers it.
 */
package com.galdevio.radio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website774964 extends AndromoActivity{

    /**
     * Both location permissions are requested together with request code 1.
     * onRequestPermissionsResult reports a grant only when every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshItem;
    /**
     * A value of -1 means not yet computed. onCreate asks NavigationUtils for the index only while
     * it still holds -1.
     */
    int parentIndex = -1;
    private int unusedIndex = -1;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * While false, sms and smsto links go to openWithApp and the external-handling branch of
     * handleUrl is skipped. If set true, sms links fall through to that branch instead.
     */
    private boolean externalUrlHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it, so a menu
     * built during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Holds the last URL other than about:blank that started loading. Refresh reloads it, and
     * showConnectionError compares against it to tell main-page failures from other failures.
     */
    private String currentUrl;
    /**
     * While false, the WebView's geolocation setting stays off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * locationCallback and locationOrigin hold one pending web geolocation request while the
     * rationale dialog or the permission request is open. onRequestPermissionsResult answers the
     * request and clears both fields.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * True between onResume and onPause. The connection-error dialog is only built while this is
     * true.
     */
    private boolean resumed;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown by the method is swallowed, so the call just does
     * nothing. It also does nothing once webView has been nulled after the render process dies.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout as a spinner, and onPageFinished
     * clears it again. Before the menu exists refreshItem is null, and onCreateOptionsMenu catches
     * up later using the loading flag.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website774964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String urlWithNavigation = "";
        if (this.parentIndex == -1) {
            this.parentIndex = NavigationUtils.computeParentIndex(this);
        }
        setToolbarTitle(R.string.Website774964_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so it points inside this app's own
        // data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content compatibility mode and third-party cookies need API 21 or later, so they
        // are only set there.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // zoomEnabled drives all four zoom and viewport settings. The on-screen zoom buttons are
        // always hidden, so zooming is by pinch only.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {

            // Offers the download URL and its MIME type to any app that can view it. If no
            // activity can handle it, IntentHelper.downloadFile is used instead.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.downloadFile(webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        if (intent != null) urlWithNavigation = intent.getStringExtra("com.galdevio.radio.NAVIGATION_PAGE");
        if (urlWithNavigation == null || urlWithNavigation.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website774964_webview_content));
            }
        } else {
            urlWithNavigation = "file:///android_asset/Website774964".concat(urlWithNavigation);
            this.webView.loadUrl(urlWithNavigation);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.BANNER);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.BANNER);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key steps back through the WebView's history first. The activity only handles
        // it when there is no history or the WebView is gone.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) return super.onOptionsItemSelected(item);
        if (webView != null) {
            // currentUrl is loaded rather than calling reload. After a failed load has been
            // replaced by about:blank, this retries the failing page instead of reloading the
            // blank one.
            if (currentUrl !=null)
                webView.loadUrl(currentUrl);
            else
                webView.reload();
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing. onResume reverses both steps.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches both requestPermissions calls. An empty grantResults array, as
        // from an interrupted request, counts as denied. Example: [GRANTED, DENIED] gives false.
        // Passing false as the last argument tells the WebView not to retain the decision.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint("MissingPermission")
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward list, which onCreate restores when no navigation extra
        // is given.
        if (webView != null) webView.saveState(outState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    /**
     * Answers storage-quota and geolocation requests from the page.
     */
    final class AppWebChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If either location permission is missing, the callback is parked and permission
                // is requested. If both are already held, the origin is allowed at once.
                if (ContextCompat.checkSelfPermission(Website774964.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Website774964.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    locationCallback = callback;
                    locationOrigin = origin;
                    // A rationale dialog is shown first when the system asks for one. OK proceeds
                    // to the permission request, while Cancel or dismissing the dialog denies the
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website774964.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website774964.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website774964.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website774964.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                        return;
                    }
                    ActivityCompat.requestPermissions(Website774964.this, locationPermissions, 1);
                    return;
                }
                callback.invoke(origin, true, false);
                return;
            }
            // Geolocation is disabled, so the origin is always denied.
            callback.invoke(origin, false, false);
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * Holds the most recently handled or passed-through URL. When about:blank is requested,
         * this is replayed so the blank page does not stay on screen.
         */
        String lastUrl = "";

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * This overload is the API 24+ path. The String overload below serves older platforms, and
         * both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and never loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the WebView must not load the URL itself. Checks run in order: app
         * scheme, tel, sms/smsto, mailto, geo, market, vnd.youtube, external handling, asset,
         * about:blank, then everything else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlUtils.isAppScheme(uri)) {
                if (!IntentHelper.openInApp(Website774964.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in without placing a call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.telUri(UrlUtils.getTelNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithApp(IntentFactory.withFlags(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalUrlHandling) {
                String result = null;
                Uri canonicalUri = null;
                try {
                    if (UrlUtils.shouldLoadInternally(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    canonicalUri = IntentFactory.toCanonical(uri);
                    result = canonicalUri.toString();

                    try {
                        IntentHelper.downloadFile(view.getContext(), result);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = result;
                    return true;
                } catch (Exception ignore) {
                    // fall through to the failure message below
                }
                // The toast shows the clearest URL available: the cleaned original for internal
                // URLs, the canonical form if it was built, or else the raw URL.
                if (UrlUtils.shouldLoadInternally(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.cleanUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (canonicalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(canonicalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = result;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri last = Uri.parse(lastUrl);
                String lastScheme = last != null ? last.getScheme() : null;
                if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                    handleUrl(view, last);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary URLs are recorded and loaded by the WebView.
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is recorded before launching so a later about:blank can replay this link. Any
         * failure to build or start the intent shows a toast and returns false.
         */
        private boolean openWithApp(Uri intentUri, String scheme) {
            lastUrl = intentUri.toString();
            try {
                Intent intent = IntentHelper.buildIntent(intentUri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts an intent with the given action and URI. An errorMessageId of 0 suppresses the
         * failure toast.
         */
        private boolean launchIntent(String action, Uri intentUri, int errorMessageId) {
            lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The pre-API-23 error callback, which routes to the same handler as the newer overload.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            // Only failures of the main page URL react here, so failing subresources are ignored.
            // The blank load hides the error page, and because onPageStarted skips about:blank,
            // currentUrl still points at the failing page for Retry.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is skipped while paused or finishing, so no dialog is built for a
                // screen that is not in front.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website774964.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and removes the spinner, then flushes cookies to storage.
            loading = false;
            if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page keeps Back from landing on it or on the failed
            // page before it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never recorded, so refresh and Retry keep the real page's URL.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @SuppressLint("NewApi")
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }
}
