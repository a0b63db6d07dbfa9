/*
 * Customizes the Cordova system web view client for content pages. It rewrites shared-resource
 * URIs to local files and cancels loads of URIs that cannot be resolved. It turns navto and goto
 * links into navigation-controller calls, serves plugin scripts from app assets, and injects asset
 * scripts when a page starts and when it finishes. The constructor pulls its helpers from the
 * application graph before anything reads them, and works out from the content context whether
 * extensibility is on. onScaleChanged records the first and the latest zoom scale, and the getters
 * expose them with the device density as a fallback.
 */
package com.adobe.dpspubs.inspire.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.ExtensibilityUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

public class DpsSystemWebViewClient extends SystemWebViewClient {

    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject ExtensibilityUtils _extensibilityUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;

    private final DynamicContentContext _contentContext;
    private final CollectionContext _collectionContext;
    private final boolean _isMigrated;
    private final boolean _extensibilityEnabled;
    /**
     * NaN means no scale has been reported yet; it is tested with Float.isNaN because NaN never
     * equals itself.
     */
    private float _initialScaleFactor = Float.NaN;
    private float _scaleFactor = Float.NaN;


    public DpsSystemWebViewClient(DpsSystemWebViewEngine parentEngine, CollectionContext collectionContext, DynamicContentContext contentContext, boolean isMigrated) {
        super(parentEngine);
        // Injection must come before the lines below, which call _extensibilityUtils and
        // _deviceUtils; until then those fields are null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _isMigrated = isMigrated;
        // With no content context, extensibility defaults to on.
        _extensibilityEnabled = (_contentContext != null) ? _extensibilityUtils.isExtensibilityEnabled(_contentContext.getDynamicContent()) : true;

        // Get the device density as a backup.  Note: this gets updated with a more accurate value in onScaleChanged()
        _scaleFactor = _deviceUtils.getDeviceDensity();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView that the client handled the URL, so the WebView does
        // not load it itself.
        boolean res = false;

        Uri newUri = Uri.parse(url);

        if (null != _contentContext) {
            // Map shared resource URIs to file URIs.
            newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), Uri.parse(url));
        }

        // we need network access. Do not load if user is offline.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
            // Returning true cancels the load of an unresolvable URI, and the navto/goto checks
            // below are skipped because res is already true.
            res = true;
        } else if (_extensibilityEnabled) {
            // The Cordova superclass receives the rewritten URI, so it judges a shared-resource
            // link by its file form; when extensibility is off, the superclass is never consulted
            // and res stays false.
            res = super.shouldOverrideUrlLoading(view, newUri.toString());
        }

        // The original url, not the rewritten one, is tested for the navto and goto schemes; the
        // match ignores case, so NAVTO:x also qualifies.
        if (false == res && (_collectionContext != null)) {
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uriToOverride = Uri.parse(url);
            if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {
                // Navigation is posted to the UI thread and the URL is claimed at once, so the
                // WebView never tries to load the custom scheme.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uriToOverride);
                    }
                });
                res = true;
            }
            if ("goto".equalsIgnoreCase(uriToOverride.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uriToOverride);
                    }
                });
                res = true;
            }
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);
        return res;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
        WebResourceResponse response = null;

        if(_extensibilityEnabled) {
            // Determine if this is a plugin Javascript file
            String pluginPath;
            // The Cordova superclass gets the first chance, and any response it returns takes
            // priority over the plugin and shared-resource paths below.
            response = super.shouldInterceptRequest(view, request);
            if (null != response) {
                return response;
            }
            // Only URLs whose extension is js are checked; a non-null plugin path is opened from
            // the app assets, and if opening fails the request falls through to the
            // shared-resource handling below.
            if(MimeTypeMap.getFileExtensionFromUrl(request).equalsIgnoreCase("js")
                    && (null != (pluginPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(request)))){
                try {
                    String mimeType = _sharedResourceUtils.getMimeType(pluginPath);
                    InputStream is = view.getContext().getAssets().open(pluginPath);
                    // The open asset stream is handed to the WebView, which reads it after this
                    // method returns.
                    response = new WebResourceResponse(mimeType, "UTF-8", is);
                    return response;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", pluginPath);
                }
            }
        }

        if (null == _contentContext) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
        } else {
            // Unlike shouldOverrideUrlLoading, a navto or goto request here triggers navigation
            // but does not end processing; the URI still goes through shared-resource mapping
            // below.
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uri = Uri.parse(request);

            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            }
            if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            }

            // Map shared resource URIs to file URIs.
            Uri newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), uri);
            // This is a reference comparison: a different Uri object means the request was mapped
            // to a local file to serve, while the same object leaves the response null so the
            // WebView loads the request itself.
            if (newUri != uri) {
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                try {
                    File file = new File(newUri.getPath());
                    InputStream is = new BufferedInputStream(new FileInputStream(file));
                    if (is != null) {
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }

            // Prevent resource caching
            if (null != response) {
                // WebResourceResponse.setResponseHeaders exists only from API 21 (Lollipop), so
                // older devices get the file without the no-cache headers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        HashMap<String,String> headersMap = new HashMap<>();
                        headersMap.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
                        response.setResponseHeaders(headersMap);
                    } catch (IllegalStateException e) {
                        DpsLog.e(DpsLogCategory.WEBVIEW, e, "Unable to set response header to prevent resource caching.");
                    }
                }
            }
        }

        return response;
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Inject javascript as early as possible in the page load process
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // The early script is injected only for migrated content, so it is always read from
            // the webview_migrated asset folder.
            if (_isMigrated) {
                String directoryName = _isMigrated ? "webview_migrated" : "webview_jupiter";

                String js = readFile(view, directoryName + File.separator + "adobe_event_bridge_early.js");
                injectJavascript(view, js);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // Inject the javascript on every page load, but not on an "about:blank" load.
        if (!url.equals("about:blank")) {
            // Migrated content reads its scripts from webview_migrated and other content from
            // webview_jupiter; the new-windows script comes from webview_shared for both.
            String directoryName = _isMigrated ? "webview_migrated" : "webview_jupiter";

            // The three scripts are requested in this order, each as a separate evaluation, before
            // the view's own page-finished callback runs.
            String js = readFile(view, directoryName + File.separator + "adobe_event_bridge.js");
            injectJavascript(view, js);

            js = readFile(view, directoryName + File.separator + "adobedps_walk_dom_elements.js");
            injectJavascript(view, js);

            js = readFile(view, "webview_shared/adobedps_new_windows.js");
            injectJavascript(view, js);

            // Callback
            ((DpsSystemWebView) view).onPageFinished();
        }
    }

    /**
     * Calls a page-defined window.onAppear only if the page defines one, so pages without it raise
     * no script error.
     */
    public void dispatchOnAppear(WebView view) {
        String cmd = "(function() {\n" +
                "    if (window.onAppear) { window.onAppear(); }\n" +
                "})();";
        injectJavascript(view, cmd);
    }

    /**
     * Mirror of dispatchOnAppear for window.onDisappear.
     */
    public void dispatchOnDisappear(WebView view) {
        String cmd = "(function() {\n" +
                "    if (window.onDisappear) { window.onDisappear(); }\n" +
                "})();";
        injectJavascript(view, cmd);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", hashCode(), oldScale, newScale, _initialScaleFactor);
        // Record the intial scale factor.
        if (Float.isNaN(_initialScaleFactor)) {
            // Only the first reported scale is kept as the initial one; for example, reports of
            // 2.0 and then 3.5 leave initial 2.0 and current 3.5.
            _initialScaleFactor = newScale;
        }
        // Record the current scale factor.
        _scaleFactor = newScale;
    }


    /**
     * Until the first onScaleChanged, this returns the device density set in the constructor.
     */
    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        // Falls back to the device density until the WebView reports a scale.
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }


    // Private methods

    private void injectJavascript(WebView view, String js) {
        // evaluateJavascript runs asynchronously, and the null callback discards the script's
        // result.
        view.evaluateJavascript(js, null);
    }

    /**
     * Reads a UTF-8 asset file into a string and returns null if it cannot be opened or read; the
     * Closer closes the stream in either case.
     */
    private String readFile(WebView view, String path) {
        String fileAsString = null;
        Closer closer = Closer.create();
        try {
            InputStream in = closer.register(view.getContext().getAssets().open(path));
            fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", path);
        } finally {
            try {
                // Errors while closing are ignored, and the content, if it was read, is still
                // returned.
                closer.close();
            } catch (IOException e) {
            }
        }
        return fileAsString;
    }

}
