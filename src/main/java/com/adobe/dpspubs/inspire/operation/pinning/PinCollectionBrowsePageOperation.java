/*
 * Makes a filtered collection's browse page available offline by gathering its background image
 * and the thumbnail of each card it shows. doWork blocks purging of the collection, marks the
 * download as initiated and saves it. For each image it first tries to copy the file out of
 * Glide's disk cache, and it queues a download request only when that copy fails. Once the queue
 * is built it hands over to the superclass doWork, and the startDownloads override starts every
 * queued request. On success the browse-page part is marked as downloaded and the collection is
 * saved; no progress is reported.
 */
package com.adobe.dpspubs.inspire.operation.pinning;

import android.util.SparseArray;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.glide.DpsDiskLruCacheWrapper;
import com.adobe.dpspubs.inspire.glide.DpsGlideUrl;
import com.adobe.dpspubs.inspire.glide.DpsOriginalKey;
import com.adobe.dpspubs.inspire.glide.DpsSafeKeyGenerator;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation {

    /**
     * Static, so it serialises directory creation across every instance of this operation, not
     * just within one.
     */
    private static final Object DIRECTORY_LOCK_FINAL = new Object(); // prevents multiple threads from creating the same directory at the same time

    /**
     * One queued download: the source url, the temporary and final roots, and the file name under
     * them, which is always the image's safe cache key.
     */
    private class DownloadRequest {
        public String url;
        public File tempRoot;
        public File destRoot;
        public String fileName;
    }

    //injected
    @Inject PurgeManager _purgeManager;
    @Inject DpsSafeKeyGenerator _safeKeyGenerator;
    /**
     * Filled by doWork before super.doWork is called and read by startDownloads; it is a plain
     * list, so it must not change while startDownloads iterates over it.
     */
    private final ArrayList<DownloadRequest> _downloadRequests = new ArrayList<>();
    private final DeviceUtils _deviceUtils;
    private final String _collectionId;
    private final FilteredCollection _collection;

    public PinCollectionBrowsePageOperation(
        FilteredCollection filteredCollection, DownloadTaskProgressListener currentProgressListener,
        DpsDownloadManager dpsDownloadManager, BackgroundExecutor currentBackgroundExecutor, ThreadUtils mainThreadUtils,
        SettingsService settingsService, DeviceUtils deviceUtils) throws IOException {

        super(true,
            filteredCollection.getTempRoot(),
            filteredCollection.getRoot(),
            currentProgressListener,
            dpsDownloadManager, mainThreadUtils, currentBackgroundExecutor, settingsService);

        _collection = filteredCollection;
        _collectionId = _collection.getId();
        _deviceUtils = deviceUtils;
    }

    @Override
    protected Purgeable getPurgeable() {
        return _collection;
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s", _collectionId);

        for (DownloadRequest request : _downloadRequests) {
            DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: initiate download %s", request.url);
            // Requests start in queue order, so the background image, if it was queued, comes
            // before the card thumbnails.
            prepareAndStartDownload(request.url, request.tempRoot, request.destRoot, request.fileName, null, null, true);
        }
    }

    @Override
    protected boolean shouldDownload(String source) {
        // Every source is accepted, because doWork has already left out the images it copied from
        // the Glide cache.
        return true;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);

        // Registered before anything is written, so the collection is blocked from purging while
        // its images arrive.
        _purgeManager.registerPurgeBlocker(_collection, _collection, true);

        // Mark the download as initiated before any content is added
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
        // Persisted immediately, so the initiated flag is stored even if the work is interrupted
        // later.
        _collection.persist();

        // Fetch the background image for the layout
        Layout layout = _collection.getLayout();
        // The background image is fetched only when the layout uses one and the collection has an
        // href for it.
        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
            String backgroundImageUrl = _settingsService.createDeliveryUrl(
                _collection.getId(),
                _collection.getBackgroundHref());

            DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(_collection, backgroundImageUrl, null);
            DpsOriginalKey originalKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(), EmptySignature.obtain());
            // The safe key names the file both when it is copied from the cache and when it is
            // downloaded, so either route leaves the image at the same path under the collection
            // root.
            String safeKey = _safeKeyGenerator.getSafeKey(originalKey);
            if(!getImageFromGlide(originalKey, safeKey)) {
                // We didn't find the file in the Glide cache so make sure we download it
                DownloadRequest downloadRequest = new DownloadRequest();
                downloadRequest.url = backgroundImageUrl;
                downloadRequest.tempRoot = _collection.getTempRoot();
                downloadRequest.destRoot = _collection.getRoot();
                downloadRequest.fileName = safeKey;

                _downloadRequests.add(downloadRequest);
            }
        }

        // Keyed by card template index; a null entry means that template has no distilled form for
        // the current matrix and usable screen size.
        SparseArray<DistilledCardTemplate> distilledCardTemplates = new SparseArray<>();
        CardMatrix cardMatrix = _collection.getMatrix();
        for (LayoutCardTemplate layoutCardTemplate: _collection.getLayout().getCardTemplates()) {
            CardTemplate card = layoutCardTemplate.getCardTemplate();
            if (card.hasDistilled(cardMatrix, _deviceUtils.getUsableScreenDimensions())) {
                distilledCardTemplates.put(card.getIndex(), card.getDistilled(cardMatrix, _deviceUtils.getUsableScreenDimensions()));
            } else {
                distilledCardTemplates.put(card.getIndex(), null);
            }
        }

        // Now copy or queue up the images for the cards
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            final List<CollectionElement> collectionElements = chunk.getElementsClone();
            for (CollectionElement collectionElement: collectionElements) {
                checkForInterruption();
                ContentElement ce = collectionElement.getContentElement();

                // Articles hidden from the browse page are skipped; every other content element,
                // article or not, gets a thumbnail.
                if (ce instanceof Article && ((Article)ce).hideFromBrowsePage()) {
                    continue;
                }
                // SparseArray.get returns null both for a stored null and for an index with no
                // entry, so either case falls back to the default thumbnail href.
                DistilledCardTemplate dct = distilledCardTemplates.get(collectionElement.getCardTemplate().getIndex());
                String deliveryUrl;
                if (dct != null) {
                    // Sized thumbnails request the distilled image's width and height together
                    // with the device's image size percent.
                    deliveryUrl = _settingsService.createDeliveryUrl(
                        ce.getId(),
                        ce.getDynamicThumbnailHref().getHrefForSize(dct.image.width, dct.image.height, _deviceUtils.getImageSizePercent()));
                } else {
                    deliveryUrl = _settingsService.createDeliveryUrl(
                        ce.getId(),
                        ce.getDynamicThumbnailHref().getDefaultHref());
                }

                DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(ce, deliveryUrl, null);
                DpsOriginalKey originalKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(), EmptySignature.obtain());
                String safeKey = _safeKeyGenerator.getSafeKey(originalKey);

                if(!getImageFromGlide(originalKey, safeKey)) {
                    // We didn't find the file in the Glide cache so make sure we download it
                    DownloadRequest downloadRequest = new DownloadRequest();
                    downloadRequest.url = deliveryUrl;
                    downloadRequest.tempRoot = _collection.getTempRoot();
                    downloadRequest.destRoot = _collection.getRoot();
                    downloadRequest.fileName = safeKey;

                    _downloadRequests.add(downloadRequest);
                }
            }
        }

        // Runs only after the queue is complete, so startDownloads sees every request;
        // checkForInterruption in the loop above can stop the work before this point.
        super.doWork();
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s", _collectionId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s", _collectionId);

        // Only the success path sets this part; a failed persist is logged and not rethrown, so
        // the flag may then be set in memory only.
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);

        try {
            _collection.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
        }
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> downloadTasks) {
        // no progress reported
        return null;
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }

    /**
     * Copies the cached image into the collection root under the given file name and returns true.
     * It returns false when there is no cache wrapper, no cached file, or any exception, including
     * a failed copy, and the caller then queues a download.
     */
    private boolean getImageFromGlide(DpsOriginalKey originalKey, String filename) {

        boolean bGlideWrite = false;
        try {
            //Check for existence of glide cache first
            File cacheFile = DpsDiskLruCacheWrapper.get() != null
                    ? DpsDiskLruCacheWrapper.get().get(originalKey) : null;

            if (cacheFile != null) {
                File destinationFile = new File(_collection.getRoot(), filename);
                //lock to prevent double thread creation of directory
                synchronized (DIRECTORY_LOCK_FINAL) {
                    // Runs under the shared lock; if the directory still cannot be made,
                    // Files.copy throws and the catch below falls back to a download.
                    destinationFile.getParentFile().mkdirs();
                }
                // Guava's Files.copy overwrites any existing file at the destination.
                Files.copy(cacheFile, destinationFile);
                bGlideWrite = true;
                DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: retrieved from Glide %s", originalKey);
            }
        } catch(Exception dpsDiskLruCacheException) {
            // ignored; the image is downloaded instead
        }
        return bGlideWrite;
    }
}
