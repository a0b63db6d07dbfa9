/*
 * Downloads every resource in a shared resource's manifest JSON into its temp root, handing each
 * file to the base download operation. Resources are started in the order a priority queue gives
 * them, and each one's relative source path is recorded so progress can be sized from manifest
 * lengths. On success the JSON resources part is marked downloaded and persisted; on failure only
 * a warning is logged.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.http.NameValuePair;

/**
 * Downloads resources listed within a single {@code SharedResource}'s shared JSON file.
 */
public class SharedResourceDownloadOperation extends FileListDownloadOperation {

    private final SharedResource _sharedResource;
    private final String _sharedResourceId;
    /**
     * Maps each relative source path to its manifest resource; filled in startDownloads and read
     * in getOperationProgress.
     */
    private final Map<String, Resource> _validResources = new HashMap<String, Resource>();

    public SharedResourceDownloadOperation(final SharedResource sharedResource, final DownloadTaskProgressListener progressListener,
                                           final DpsDownloadManager downloadManager, final BackgroundExecutor executor,
                                           final ThreadUtils threadUtils, final SettingsService settingsService)
            throws IOException {
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), progressListener, downloadManager, threadUtils,
                executor, settingsService);
        // The cancel, pause and resume overrides below only log and defer to the base class.
        _isCancelable = false;
        _isPausable = false;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);
        final String sharedResourceRoot = _sharedResource.getManifestJsonHref();

        final Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();
        if (resources == null) return;

        final List<NameValuePair> headers = new ArrayList<NameValuePair>();

        // The queue uses the resources' natural ordering, and poll returns the lowest first; the
        // manifest map itself is not changed.
        final PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
        Resource resource = prioritizedResources.poll();

        while (resource != null) {

            final String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
            // hrefs internal to the shared resource json file are relative to the root of the shared resource
            final String source = resource.href.substring(sharedResourceRoot.length() - 1);
            _validResources.put(source, resource);
            prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), source,
                    resource.md5, headers, true);

            resource = prioritizedResources.poll();
        }
    }

    @Override
    protected void prepareDownloads() throws Exception { /* no op */ }

    @Override
    protected boolean shouldDownload(final String source) {
        // Every listed resource is fetched, with no check for an existing file.
        return true;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
        super.doWork();
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Cancelling download for shared resource: %s", _sharedResourceId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Pausing download for shared resource: %s", _sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Resuming download for shared resource: %s", _sharedResourceId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        // The flag is set in memory before persisting, so a failed persist is only logged and the
        // flag may not reach the database.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e,
                    "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
        }
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
    }

    @Override
    public String getThreadDescription() {
        return _sharedResourceId;
    }

    @Override
    protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Sums the manifest lengths of the resources behind the pending tasks. Tasks with no
        // recorded source are skipped silently, and sources with no manifest entry are logged and
        // skipped. Example: pending resources of 100 and 250 bytes give a maximum of 350.
        int maxProgress = 0;

        for (final DpsDownloadTask task : pendingDownloads.values()) {
            final String source = _taskToSourceMap.get(task);
            if (source != null) {
                final Resource resource = _validResources.get(source);
                if (resource != null) {
                    maxProgress += resource.length;
                } else {
                    DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed to find a matching resource in the manifest " +
                            "resource list. This resource will not contribute to maximum download progress. %s", source);
                }
            }
        }

        return new FileListDownloadProgress(maxProgress);
    }

}
