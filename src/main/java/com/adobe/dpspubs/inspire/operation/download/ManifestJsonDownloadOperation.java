/*
 * Downloads the manifest.json file for one dynamic content item into that item's root, using the
 * download handling of AbstractDynamicContentDownloadOperation. doWork first builds the delivery
 * URL from the content href. For protected content it also builds signing headers from an existing
 * entitlement that covers the collection's and the content's product ids. It then hands off to the
 * superclass, and startDownloads reads the URL and headers that doWork stored. On failure a
 * warning is logged, and for articles and banners a client error event is sent.
 */
package com.adobe.dpspubs.inspire.operation.download;

import android.util.Base64;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.NameValuePair;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Download operation for manifest.json
 */
public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation {

    @Inject
    LoggingService _loggingService;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Both this and _headers are set by doWork and read by startDownloads, so they are null until
     * doWork has run.
     */
    private String _manifestJsonUrl = null;
    private List<NameValuePair> _headers = null;
    protected final DynamicContent _dynamicContent;
    protected final Collection _collection;

    public ManifestJsonDownloadOperation(final DynamicContent dynamicContent,
                                         final Collection collection,
                                         final DpsDownloadManager downloadManager,
                                         final ThreadUtils threadUtils,
                                         final SettingsService settingsService) throws IOException {
        // The superclass is given null for two of its arguments and false for the last. The
        // collection is kept in this class's own field below.
        super(dynamicContent,
              null,
              downloadManager,
              threadUtils,
              null,
              settingsService,
              false);
        _dynamicContent = dynamicContent;
        _collection = collection;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // No progress is reported; null is returned whatever downloads are pending.
        return null;
    }

    @Override
    public void doWork() throws Throwable {
        checkForInterruption();

        // Derived from the content href again on each doWork call.
        _manifestJsonUrl =
                _settingsService.createDeliveryUrl(_dynamicContent.getContentHref());
        // A null URL stops the work before any entitlement lookup or download begins.
        if (_manifestJsonUrl == null) {
            throw new IllegalStateException(
                    "Missing manifest json url. Was a content refresh operation performed?");
        }

        // Reset on every doWork call so headers from an earlier run are not reused. It stays empty
        // for content that is not PROTECTED or has no usable entitlement.
        _headers = new ArrayList<>();
        if (_dynamicContent.getAccessState() == AccessState.PROTECTED) {
            // The collection's product ids come first, then the content's, joined into one list
            // for the lookup. For example, collection [a, b] and article [c] give [a, b, c].
            Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(
                    Iterables.concat(_collection.getProductIds(), _dynamicContent.getProductIds())));
            // set headers for manifest json download request
            if (entitlement != null && entitlement.isEntitlement()) {
                // All three headers are added together or not at all. When the entitlement is null
                // or isEntitlement is false, the request goes out without them.
                _headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The access ticket is turned into UTF-8 bytes and Base64 encoded with NO_WRAP, so
                // the header value contains no line breaks.
                _headers.add(new NameValuePair("x-es-ticket",
                        Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
        }
        // Called last, once the URL and headers that startDownloads needs are in place.
        super.doWork();
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Beginning manifest json download for %s",
                _dynamicContentId);

        // The file is saved as manifest.json, with the content's temp root and root given as its
        // locations.
        prepareAndStartDownload(_manifestJsonUrl,
                                _dynamicContent.getTempRoot(),
                                _dynamicContent.getRoot(),
                                "manifest.json",
                                null,
                                _headers,
                                true);
    }

    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Successful manifest json download for %s",
                _dynamicContentId);
    }

    @Override
    protected void onOperationFailure() {
        final String errorMessage = "Failed manifest json download for " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);
        // Articles and banners each send their own client event with the same message. Any other
        // type only logs an error locally and sends no event.
        if (_dynamicContent instanceof Article) {
            _loggingService.createLogBuilder()
                           .setEntityId(_dynamicContentId)
                           .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                           .setMessage(errorMessage)
                           .send();
        } else if (_dynamicContent instanceof DynamicBanner) {
            _loggingService.createLogBuilder()
                           .setEntityId(_dynamicContentId)
                           .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
                           .setMessage(errorMessage)
                           .send();
        } else {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE,
                     "Unexpected DynamicContent type: %s for: %s",
                     _dynamicContent.getClass().getSimpleName(),
                     DpsLog.getName(_dynamicContent));
        }
    }
}
