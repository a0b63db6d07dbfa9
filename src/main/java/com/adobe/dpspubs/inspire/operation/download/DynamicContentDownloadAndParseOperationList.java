/*
 * Runs up to three steps for one piece of dynamic content: download its manifest XML, parse that
 * manifest, then download and parse the content itself. Each step's needsToPerformOperation
 * decides whether it runs. Each submitOperation creates its operation through the OperationFactory
 * given to the constructor and starts it before returning it. cancel, pause and resume log the
 * content's class name and id, then defer to OperationList.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.io.IOException;

public class DynamicContentDownloadAndParseOperationList extends OperationList {
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    /**
     * Captured once at construction for the log messages; for an instance whose class is Article,
     * this is "Article".
     */
    private final String _dynamicCardClass;
    private final String _dynamicContentId;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;
    /**
     * Unlike the bucket and the update list, this class receives the factory through its
     * constructor rather than through member injection.
     */
    private final OperationFactory _operationFactory;

    public DynamicContentDownloadAndParseOperationList(DynamicContent dynamicContent, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener listener, boolean prefetch, OperationFactory operationFactory) {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _dynamicCardClass = dynamicContent.getClass().getSimpleName();
        _dynamicContentId = dynamicContent.getId();
        _progressListener = listener;
        _isPrefetch = prefetch;
        _operationFactory = operationFactory;
    }

    @Override
    protected OperationListItem[] getItems() {
        final OperationListItem manifestDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Skipped once the MANIFEST_XML part is marked downloaded.
                return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                // The manifest is fetched in the context of the element's collection.
                Operation operation = _operationFactory.createManifestXmlDownload(_dynamicContent, _collectionElement.getCollection());
                operation.start();
                return operation;
            }
        };

        final OperationListItem manifestParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Parses only when no manifest is loaded and the content is not a legacy-folio
                // Article. For example, an Article with isLegacyFolioFormat true and no manifest
                // skips the parse, while non-Article content with no manifest always parses.
                return _dynamicContent.getManifest() == null && (!(_dynamicContent instanceof Article) || !((Article) _dynamicContent).isLegacyFolioFormat());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                Operation operation = _operationFactory.createManifestXmlParse(_dynamicContent);
                operation.start();
                return operation;
            }
        };

        final OperationListItem articleDownloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Never runs in prefetch mode, so a prefetch goes no further than the manifest
                // steps. Otherwise it runs when the pre-downloaded assets are missing or the
                // content is not parsed.
                if (!_isPrefetch && (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS) || !_dynamicContent.isParsed())) {
                    return true;
                }

                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                // Only this step receives the progress listener, so only the content download
                // reports progress through it.
                Operation operation = _operationFactory.createDynamicContentDownloadAndParse(_dynamicContent, _progressListener);
                operation.start();
                return operation;
            }
        };

        return new OperationListItem[] {
            manifestDownload,
            manifestParse,
            articleDownloadAndParse
        };
    }

    @Override
    public boolean cancel() {
        // Logs at verbose level, then returns the superclass result unchanged; pause and resume
        // follow the same pattern.
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.resume();
    }

    @Override
    public String getThreadDescription() {
        // Labels the work with the content's id.
        return _dynamicContent.getId();
    }
}
