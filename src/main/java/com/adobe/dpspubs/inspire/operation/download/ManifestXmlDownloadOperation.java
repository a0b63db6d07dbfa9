/*
 * Downloads the manifest.xml of one piece of dynamic content into that content's storage. doWork
 * builds the delivery URL from the content's manifest href, adds entitlement headers for protected
 * content, marks the download as initiated and persists it, then runs the base class's doWork.
 * startDownloads issues the single download using the URL and headers that doWork stored in
 * fields, so doWork must run first. On success the content is marked MANIFEST_XML and persisted;
 * on failure an error event is sent, chosen by the content's runtime type. The progress hooks
 * report nothing.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation {

    /**
     * The three injected fields are set by the inject adapter after construction, so they are null
     * inside the constructor.
     */
    @Inject
    EntitlementService _entitlementService;
    @Inject
    LoggingService _loggingService;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Set by doWork and read by startDownloads; stays null until doWork runs.
     */
    private String _manifestXmlUrl = null;
    /**
     * Holds the entitlement headers for the request; it is empty for unprotected content.
     */
    private List<NameValuePair> _headers = null;
    /**
     * Kept here rather than passed to the base class, because only this class uses the collection,
     * and only for its product ids in the entitlement lookup.
     */
    protected final Collection _collection;

    public ManifestXmlDownloadOperation(final DynamicContent dynamicContent, final Collection collection,
                                        final DpsDownloadManager downloadManager,
                                        final ThreadUtils threadUtils,
                                        final SettingsService settingsService) throws IOException {
        super(dynamicContent, null, downloadManager, threadUtils, null, settingsService, true);
        _collection = collection;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_dynamicContent));

        // Done before the URL, headers or stored download state are touched.
        checkForInterruption();

        _manifestXmlUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());

        // Failing here stops the operation before the content is marked DOWNLOAD_INITIATED.
        if (_manifestXmlUrl == null) {
            throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
        }
        // A fresh list on each run, so running doWork again does not add the headers twice.
        _headers = new ArrayList<NameValuePair>();

        // Only PROTECTED content looks up an entitlement; for any other access state the request
        // goes out with an empty header list.
        if (_dynamicContent.getAccessState() == AccessState.PROTECTED) {
            // Get an entitlement for this protected content
            final Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _dynamicContent.getProductIds())));
            // With no entitlement, or one whose isEntitlement is false, no headers are added and
            // the download still proceeds.
            if (entitlement != null && entitlement.isEntitlement()) {
                _headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // NO_WRAP keeps the Base64 ticket on one line, so the header value contains no
                // line breaks.
                _headers.add(new NameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
        }

        // The initiated state is persisted before the transfer starts; an SQLException from
        // persist is not caught and leaves doWork before any download begins.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
        _dynamicContent.persist();

        // The base class performs the download work, after the URL and headers above are in place.
        super.doWork();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_dynamicContent));
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Returning null means a manifest download reports no progress.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress progress) {

    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning manifest xml download for %s. name: %s, id: %s, local storage: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent),
                _dynamicContentId, _dynamicContent.getLocalStorageId());

        // Passes both the temp root and the root along with the name manifest.xml;
        // ManifestXmlParseOperation later reads the file from root/manifest.xml.
        prepareAndStartDownload(_manifestXmlUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.xml", null, _headers, true);
    }

    @Override
    protected void onOperationSuccess() {
        // ManifestXmlParseOperation checks this MANIFEST_XML flag on other versions before reusing
        // their files.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.MANIFEST_XML);

        // A persist failure is logged and reported but not rethrown, so the success handler still
        // completes and the flag stays set in memory.
        try {
            _dynamicContent.persist();
        } catch (final SQLException e) {
            final String errorMessage = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";

            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, errorMessage);

            // The reported event depends on the runtime type; any other DynamicContent subtype is
            // only logged locally.
            if (_dynamicContent instanceof Article) {
                _loggingService.createLogBuilder()
                        .setEntityId(_dynamicContentId)
                        .setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
                        .setMessage(errorMessage)
                        .send();
            } else if (_dynamicContent instanceof DynamicBanner) {
                _loggingService.createLogBuilder()
                        .setEntityId(_dynamicContentId)
                        .setClientEvent(LoggingService.ClientEvent.DynamicBannerManifestError)
                        .setMessage(errorMessage)
                        .send();
            } else {
                DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
            }
        }

        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful manifest xml download for %s: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
    }

    @Override
    protected void onOperationFailure() {
        // The message names the content's type and id, e.g. "Failed manifest xml download for
        // Article: " followed by the id.
        final String errorMessage = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContentId;

        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);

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
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }
}
