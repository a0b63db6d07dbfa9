/*
 * Base for operations that download the files of one dynamic content item, giving
 * FileListDownloadOperation the item's temp root and root directories. The constructor reads the
 * content's manifest once. Its resource map limits which sources shouldDownload accepts and
 * supplies the byte lengths that getOperationProgress sums. Its href gives the base URL for every
 * download started through prepareAndStartDownload. Legacy-format articles get no byte-based
 * progress.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDynamicContentDownloadOperation extends FileListDownloadOperation
{
    protected final DynamicContent _dynamicContent;
    protected final String _dynamicContentId;
    protected final String _dynamicContentClass;
    /**
     * Null when the manifest is absent; then every source is downloadable and none adds to
     * progress.
     */
    protected final Map<String, Resource> _validResources;
    private final String _manifestDownloadUrl;
    private final boolean _isLegacyArticle;

    public AbstractDynamicContentDownloadOperation(
            final DynamicContent dynamicContent,
            final DownloadTaskProgressListener listener,
            final DpsDownloadManager downloadManager,
            final ThreadUtils threadUtils,
            final BackgroundExecutor executor,
            final SettingsService settingsService,
            final boolean isStateChanging) throws IOException
    {
        super(isStateChanging, dynamicContent.getTempRoot(), dynamicContent.getRoot(), listener, downloadManager, threadUtils, executor, settingsService);
        _dynamicContent = dynamicContent;
        _dynamicContentId = dynamicContent.getId();
        _dynamicContentClass = dynamicContent.getClass().getSimpleName();

        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
        _validResources = manifest == null ? null : manifest.resources; // Some dynamic content may not have resources
        // The delivery URL built from the manifest href becomes the base for every download this
        // operation starts.
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
        // Only an Article whose isLegacyFolioFormat is true counts as legacy; other dynamic
        // content never does.
        _isLegacyArticle = dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat();
    }

    @Override
    protected Purgeable getPurgeable()
    {
        return _dynamicContent;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        FileListDownloadProgress progress = null;

        // Legacy articles skip the sum and get null progress.
        if (! _isLegacyArticle)
        {
            // Calculate the total number of bytes to download
            int maxProgress = 0;
            // Example: pending tasks mapped to sources with resource lengths 100 and 250 give a
            // maximum of 350. A task with no recorded source adds nothing, and neither does any
            // task when the manifest has no resources. A source missing from the map logs a
            // warning and adds nothing.
            for (DpsDownloadTask taskInfo : pendingDownloads.values())
            {
                String source = _taskToSourceMap.get(taskInfo);
                if (source != null && _validResources != null)
                {
                    Resource resource = _validResources.get(source);
                    if (resource != null)
                    {
                        maxProgress += resource.length;
                    }
                    else
                    {
                        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                    }
                }
            }

            progress = new FileListDownloadProgress(maxProgress);
        }

        return progress;
    }

    protected final DpsDownloadTask prepareAndStartDownload(Resource r, boolean start) throws IOException
    {
        // A null resource returns null and starts nothing; otherwise its href and md5 are
        // forwarded.
        return r == null ? null : prepareAndStartDownload(r.href, r.md5, start);
    }

    protected final DpsDownloadTask prepareAndStartDownload(String source, String md5, boolean start) throws IOException
    {
        // A null source returns null; otherwise the base-class overload gets the manifest delivery
        // URL as the base for the source.
        return source == null ? null : prepareAndStartDownload(_manifestDownloadUrl, source, md5, start);
    }

    @Override
    protected boolean shouldDownload(String source)
    {
        // With no resource map every source is accepted; otherwise only sources that are keys in
        // the manifest's resources.
        return (_validResources == null) || _validResources.containsKey(source);
    }

    @Override
    public String getThreadDescription() { return _dynamicContent.getId(); }
}
