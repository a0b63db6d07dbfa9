/*
 * Drives a WebView that shows one content element. For an Article, navigation and resource
 * requests are mapped through the shared-resource rules so pages load local files. The app's
 * event-bridge scripts are read from assets and injected as pages start and finish. Injected
 * utility fields are filled from the application graph in the constructor, before any callback can
 * use them. The first and latest zoom scales are recorded for callers.
 */
package com.adobe.dpspubs.inspire.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.UriUtils;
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
import java.net.URLDecoder;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SharedResourceUtils _sharedResourceUtils;

    @Inject
    FileUtils _fileUtils;

    /**
     * When this is not an Article, no URI mapping is applied, and shouldInterceptRequest returns
     * null so the WebView loads every request itself.
     */
    private final ContentElement _contentElement;

    /**
     * NaN means no scale has been reported yet; onScaleChanged replaces it once, with the first
     * new scale.
     */
    private float _initialScaleFactor = Float.NaN;

    private float _scaleFactor = Float.NaN;

    /**
     * Selects the asset folder for the bridge scripts and whether the early bridge script is
     * injected on page start.
     */
    private final boolean _isMigrated;

    /**
     * Creates a new instance of the DpsWebViewClient.
     */
    public DpsWebViewClient(ContentElement contentElement, boolean isMigrated) {
        MainApplication application = (MainApplication)MainApplication.getAppContext();
        // Injection runs before the final fields are assigned, so the injected utilities are ready
        // before the client can be attached to a WebView.
        application.getApplicationGraph().inject(this);

        _contentElement = contentElement;
        _isMigrated = isMigrated;
    }

    /**
     * Returns true to block a navigation that cannot be resolved, and false to let the WebView
     * load it. For an Article, the URL is mapped through the shared-resource rules first, so a
     * link into shared resources is judged by the local URI it maps to.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri newUri = Uri.parse(url);

        if (_contentElement instanceof Article) {
            newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, Uri.parse(url));
        }

        boolean result;
        if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            result = true;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
            result = false;
        }

        return result;
    }

    /**
     * Serves Article requests from local files. The URL is mapped to a shared-resource location,
     * and if that path does not exist, it is tried again as a URL-decoded, Unicode-normalized
     * path. Returning null lets the WebView fetch the original URL itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        WebResourceResponse result = null;

        if (!(_contentElement instanceof Article)) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
        } else {

            // Resolve the link to a content element
            final Uri uri = Uri.parse(url);
            Uri newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, uri);

            // Another attempt to serve shared resources.
            String path = newUri.getPath();
            if (!_fileUtils.pathExists(path))
            {
                // For example, a path containing %20 is decoded to a space and then normalized, so
                // a file stored under its decoded name can still be found.
                newUri = Uri.parse(_fileUtils.normalizeUnicodeInFilePath(URLDecoder.decode(path)));
            }

            // If the link was resolved to a different Uri serve the local file
            // it points to.
            //
            if ((newUri != uri)) {

                // Find the mime type based on the file extension
                String mime = _sharedResourceUtils.getMimeType(newUri.toString());

                // Open the resolved file and serve it
                try
                {
                    // The stream is handed to the WebResourceResponse, which the WebView reads
                    // from; closing it here would leave nothing to read.
                    InputStream is;
                    File file = new File(newUri.getPath());
                    is = new BufferedInputStream(new FileInputStream(file));

                    if (is != null) {
                        // The MIME type comes from the file extension, and UTF-8 is declared for
                        // every file type.
                        result = new WebResourceResponse(mime, "UTF-8", is);
                    }
                }
                catch (FileNotFoundException fnfe)
                {
                    // result stays null, so the WebView falls back to loading the URL normally.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }

            }

        }

        return result;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s",
                 errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // about:blank loads are skipped, so a blank page gets no bridge scripts.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

            if (_isMigrated) {
                // This is migration content. Load the early event bridge script.

                final String folder = _isMigrated ? "webview_migrated" : "webview_jupiter";
                // Injected at page start, ahead of the scripts added in onPageFinished. readFile
                // returns null if the asset cannot be read.
                final String earlyJs = readFile(view,
                        folder + File.separator + "adobe_event_bridge_early.js");
                injectJavascript(view, earlyJs);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        if (!url.equals("about:blank")) {

            // Scripts are injected in this order: event bridge, DOM walker, then the new-windows
            // script, which is read from webview_shared for both content kinds. The view must be a
            // DpsAbstractWebView, and it is notified only after all three scripts are injected.
            final String folder = _isMigrated ? "webview_migrated" : "webview_jupiter";
            final String eventBridgeJs = readFile(view,
                    folder + File.separator + "adobe_event_bridge.js");
            injectJavascript(view, eventBridgeJs);

            final String walkDomJs = readFile(view,
                    folder + File.separator + "adobedps_walk_dom_elements.js");
            injectJavascript(view, walkDomJs);

            final String newWindowsJs = readFile(view,
                    "webview_shared/adobedps_new_windows.js");
            injectJavascript(view, newWindowsJs);

            // Notify our WebView Component that the page finished loading
            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "DpsWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s",
                 oldScale, newScale, _initialScaleFactor);
        // For example, scale changes to 1.0 and then 1.5 leave the initial factor at 1.0 and the
        // current factor at 1.5.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    /**
     * NaN until the WebView first reports a scale change.
     */
    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        return _initialScaleFactor;
    }

    /**
     * A null callback discards whatever value the script evaluates to.
     */
    private void injectJavascript(WebView view, String js) {
        view.evaluateJavascript(js, null);
    }

    /**
     * Reads an asset as UTF-8 text and returns null if it cannot be opened or read. The Closer
     * closes the stream on every path, and any error from closing is ignored.
     */
    private String readFile(WebView view, String fileName) {

        String result = null;
        final Closer closer = Closer.create();

        try {
            final InputStream is = closer.register(view.getContext().getAssets().open(fileName));
            result = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
        } catch (IOException ioe) {
            DpsLog.e(DpsLogCategory.WEBVIEW, ioe, "Cannot read %s", fileName);
        } finally {
            try {
                closer.close();
            } catch (final IOException closingIoe) {
            }
        }
        return result;
    }
}
