/*
 * Parses a downloaded manifest.xml into a descriptor and stores it on the dynamic content. When
 * the content already has a manifest, doWork does nothing. Otherwise it reads root/manifest.xml.
 * If the content is not installed, it then looks up other stored versions of the content and
 * copies resources whose md5 matches from them, holding a purge blocker on each candidate while it
 * is used. For HTML index manifests every resource is marked shared, and the descriptor is then
 * set on the content. Reading other versions relies on the MANIFEST_XML flag set by
 * ManifestXmlDownloadOperation.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.articlemodel.parser.DynamicContentManifestXmlReader;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {
    @Inject
    PurgeManager _purgeManager;

    private final DynamicContent _dynamicContent;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final StreamFactory _streamFactory;
    private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;

    public ManifestXmlParseOperation(final DynamicContent dynamicContent,
                                     final FileUtils fileUtils,
                                     final DatabaseUtils databaseUtils,
                                     final StreamFactory streamFactory,
                                     final DynamicContentManifestXmlReader dynamicContentManifestXmlReader) {
        super(true);
        // Marked cancelable.
        _isCancelable = true;
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
    }

    @Override
    public void doWork() throws Throwable {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_dynamicContent));

        final DynamicContentManifestDescriptor dynamicContentManifestDescriptor;

        // Re-running the operation on content that already has a manifest is a no-op.
        if (_dynamicContent.getManifest() == null) {
            final String basePath = _dynamicContent.getRoot().getAbsolutePath();

            DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);

            // The path matches the name ManifestXmlDownloadOperation downloads into root.
            final File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            final InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);

            dynamicContentManifestDescriptor = _dynamicContentManifestXmlReader.readManifestXml(isManifestXml);

            // Search for files we may be able to copy rather than re-download
            if (!_dynamicContent.isInstalled()) {
                final Collection<Resource> resourcesToCheck = dynamicContentManifestDescriptor.resources.values();
                final List<DynamicContent> candidateDynContentList = _databaseUtils.getOtherVersionDynamicContent(_dynamicContent);
                if (!candidateDynContentList.isEmpty()) {
                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Found %d other versions of the dynamicContent to copy files from: %s",
                            candidateDynContentList.size(), _dynamicContent.getId());

                    boolean wasFileCopied = false;
                    // One less than the manifest href's length, e.g. 19 for a 20-character href;
                    // it is passed as the destination trim to the copy call.
                    final int hrefDestinationFrontTrim = _dynamicContent.getManifestHref().length() - 1;

                    for (final DynamicContent candidateDynContent : candidateDynContentList) {
                        // The blocker is registered before the candidate's files are read, and the
                        // finally block releases it even when parsing or copying throws.
                        _purgeManager.registerPurgeBlocker(candidateDynContent, this, false);
                        try {
                            // Only candidates whose manifest.xml was downloaded are used; any
                            // others are skipped but still unregistered.
                            if (candidateDynContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML)) {
                                DpsLog.v(DpsLogCategory.CONTENT_PROCESSING,
                                        "Other dynamicContent version %s has something downloaded. Checking for files to copy to new version. %s",
                                        candidateDynContent.getLocalStorageId(), _dynamicContent.getLocalStorageId());
                                DynamicContentManifestDescriptor priorManifestDescriptor = candidateDynContent.getManifest();
                                // A candidate without a cached descriptor has its own
                                // root/manifest.xml parsed instead.
                                if (priorManifestDescriptor == null) {
                                    final String priorPath = candidateDynContent.getRoot().getAbsolutePath();
                                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest json parse of old other version dynamicContent \"%s\" at path \"%s\"", candidateDynContent.getId(), priorPath);
                                    final File priorManifestXmlFile = _fileUtils.createFile(priorPath + File.separatorChar + "manifest.xml");
                                    final InputStream isOldManifestXml = _streamFactory.createFileInputStream(priorManifestXmlFile);
                                    priorManifestDescriptor = _dynamicContentManifestXmlReader.readManifestXml(isOldManifestXml);
                                }
                                // The map is keyed by md5, so resources with equal content match
                                // whatever their path; when two old resources share an md5, the
                                // last one put wins.
                                final HashMap<String, Resource> matchResourcesMap = new HashMap<>();
                                for (final Resource resourceOld : priorManifestDescriptor.resources.values()) {
                                    matchResourcesMap.put(resourceOld.md5, resourceOld);
                                }

                                // Same derivation as the destination trim, but from the
                                // candidate's own manifest href.
                                final int hrefSourceFrontTrim = candidateDynContent.getManifestHref().length() - 1;

                                // The |= keeps the flag true once any candidate copies a file;
                                // later candidates cannot reset it.
                                wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(candidateDynContent, matchResourcesMap, hrefSourceFrontTrim, _dynamicContent, resourcesToCheck, hrefDestinationFrontTrim);
                            }
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to copy files from dynamicContent \"%s\"", candidateDynContent.getId());
                        } finally {
                            _purgeManager.unregisterPurgeBlocker(candidateDynContent, this, false, false);
                        }
                    }
                    // The size is only recomputed when files were actually copied into this
                    // content.
                    if (wasFileCopied) {
                        _purgeManager.updatePurgeableSize(_dynamicContent);
                    }
                } else {
                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Couldn't find any other versions of the dynamicContent to copy files from: %s", _dynamicContent.getId());
                }
            }

            if (dynamicContentManifestDescriptor.isHtmlIndexType()) {
                // For HTML content, list all resources as shared
                final Collection<Resource> allResources = dynamicContentManifestDescriptor.resources.values();
                // Any shared list the reader produced is replaced by an array of all resources.
                dynamicContentManifestDescriptor.sharedResources = allResources.toArray(new Resource[allResources.size()]);
            }

            // Set only after copying, so the descriptor appears on the content once any reusable
            // files are in place.
            _dynamicContent.setManifest(_key, this, dynamicContentManifestDescriptor);
            DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_dynamicContent));
        }
    }

    @Override
    public String getThreadDescription() {
        // Uses the content id as the thread description.
        return _dynamicContent.getId();
    }
}
