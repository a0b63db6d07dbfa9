/*
 * Lets dynamic content use shared resources stored outside its own folder. It rewrites file URIs
 * under a content's symbolic-link-from folder to the shared resource's symbolic-link-to folder,
 * and builds that from-folder out of a delivery URL. It decides whether the manifest or shared
 * resources need refreshing and collects the shared resource references across a collection's
 * paged chunks. It also picks an installed version of each shared resource, registering purge
 * blockers on them; the injected settings service is only used to build delivery URLs.
 */
package com.adobe.dpspubs.inspire.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {

    private final SettingsService _settingsService;

    @Inject
    public SharedResourceUtils(final SettingsService settingsService) {
        _settingsService = settingsService;
    }


    public Uri convertSharedResourceUri(DynamicContent dynamicContent, Map<String, SharedResource> sharedResources, Uri uri) {
        /*
            Map this uri to a different uri if we have a matching resource
         */

        // check to see whether we should convert the uri to a shared resource location
        if(!UriUtils.isFileUri(uri)) {
            return uri;
        }

        List<DynamicContentSharedResource> contentSharedResources = dynamicContent.getSharedResources();
        if(contentSharedResources == null || contentSharedResources.isEmpty() || sharedResources == null || sharedResources.isEmpty()) {
            return uri;
        }
        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "convertSharedResourceUri uri=%s", uri);
        String strUri = uri.toString();

        for(final DynamicContentSharedResource contentSharedResource : contentSharedResources) {
            Uri symbolicLinkFrom = Uri.fromFile(contentSharedResource.getSymbolicLinkFrom());
            String sharedResourceEntityId = contentSharedResource.getSharedResource().getEntityId();

            // The map is keyed by entity id; an entry with no matching shared resource is logged
            // and skipped, so later entries can still match.
            SharedResource sharedResource = sharedResources.get(sharedResourceEntityId);
            if(sharedResource == null) {
                DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Failed to find a shared resource matching entity id \"%s\" for dynamicContent \"%s\"", sharedResourceEntityId, dynamicContent.getEntityId());
                continue;
            }
            Uri symbolicLinkTo = Uri.fromFile(sharedResource.getSymbolicLinkTo());

            // String.replace swaps every occurrence of the from string, not only the prefix, and
            // the break ends the search at the first match.
            if(strUri.startsWith(symbolicLinkFrom.toString())) {
                // convert uri to use symbolicLinkTo
                uri = Uri.parse(strUri.replace(symbolicLinkFrom.toString(), symbolicLinkTo.toString()));
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Converted shared resource uri to %s", uri);
                break;
            }
        }
        return uri;
    }

    /**
     * Looks the URL's extension up in Android's MIME table, e.g. a URL ending in photo.png gives
     * image/png; null when no type is found.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Names the folder after the last path segment of the resource's delivery URL, e.g. a URL
     * ending in /res123 gives the external files dir plus res123; null if building the URL throws
     * IOException.
     */
    public File createSymbolicLinkFrom(Resource resource) {
        File symbolicLinkFrom = null;
        Uri deliveryUri;
        try {
            deliveryUri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
        } catch(IOException e) {
            return symbolicLinkFrom;
        }
        String symlinkFolderName = deliveryUri.getLastPathSegment();
        final File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        symbolicLinkFrom = new File(externalFilesDir, symlinkFolderName);
        return symbolicLinkFrom;
    }

    /**
     * Only when shared resource objects are downloaded and a manifest exists does it ask whether
     * any shared resource wants an auto update.
     */
    public boolean shouldUpdateManifestJson(DynamicContent dynamicContent) {
        if(!dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS) || dynamicContent.getManifestJson() == null) {
            return true;
        } else {
            return shouldTrySharedResourceUpdate(dynamicContent);
        }
    }

    /**
     * Needs a non-null manifest because it reads its shared resource map directly; true as soon as
     * any reference should try an auto update.
     */
    public boolean shouldTrySharedResourceUpdate(DynamicContent dynamicContent) {
        for(DynamicContentSharedResource contentSharedResource : dynamicContent.getManifestJson().sharedResourcesMap.values()) {
            if(contentSharedResource.getSharedResource().shouldTryAutoUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips elements that are not dynamic content or have no shared resource list; the set keeps
     * one entry per reference as judged by UnversionedReference's equality.
     */
    public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection) {
        Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<UnversionedReference<SharedResource>>();

        List<ISignalingPagedChunk> chunkList = collection.getChunks().getChunks();
        for(ISignalingPagedChunk chunk : chunkList) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();
            for(CollectionElement collectionElement : collectionElements) {
                ContentElement contentElement = collectionElement.getContentElement();
                if(contentElement instanceof DynamicContent) {
                    List<DynamicContentSharedResource> contentSharedResources = ((DynamicContent)contentElement).getSharedResources();
                    if(contentSharedResources != null) {
                        for(DynamicContentSharedResource contentSharedResource : contentSharedResources) {
                            sharedResources.add(contentSharedResource.getSharedResource());
                        }
                    }
                }
            }
        }
        return sharedResources;
    }

    /**
     * Returns the chosen versions only if every one is installed, and null if one is missing or,
     * with updates allowed, has a pending auto update; a null manifest yields an empty list.
     * Before returning null it removes the blockers this call registered.
     */
    public List<SharedResource> getInstalledSharedResources(ManifestJsonDescriptor manifestJson, Object purgeBlocker, boolean allowUpdates, PurgeManager purgeManager) {

        boolean allInstalled = true;
        List<SharedResource> installedSharedResources = new ArrayList<SharedResource>();

        if(manifestJson != null) {
            for (DynamicContentSharedResource resource : manifestJson.sharedResourcesMap.values()) {
                UnversionedReference<SharedResource> ref = resource.getSharedResource();
                SharedResource displayVersion;
                // a pending auto update means the resources are not ready yet
                if(allowUpdates && ref.shouldTryAutoUpdate())
                {
                    allInstalled = false;
                    break;
                } else {
                    displayVersion = ref.getLatest();
                }
                // if we're not auto updating and the latest version is not installed, display the current version if it is installed
                if (!allowUpdates && !displayVersion.isInstalled() && ref.getCurrent().isInstalled()) {
                    displayVersion = ref.getCurrent();
                }
                // The blocker is registered and the version listed before the installed check, so
                // the unregister loop also covers the version that failed.
                purgeManager.registerPurgeBlocker(displayVersion, purgeBlocker, false);
                installedSharedResources.add(displayVersion);
                if(!displayVersion.isInstalled()) {
                    allInstalled = false;
                }
                if (!allInstalled) { // early exit if not installed
                    break;
                }
            }
            if (!allInstalled) {
                for(SharedResource sharedResource : installedSharedResources) {
                    purgeManager.unregisterPurgeBlocker(sharedResource, purgeBlocker, false, false);
                }
                //We have registered purge blockers and found that we haven't downloaded items.  Discard method state.
                return null;
            }
            return installedSharedResources;
        }
        return installedSharedResources;
    }
}
