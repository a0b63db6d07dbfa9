/*
 * Links one article or dynamic banner to the shared resources named in its manifest. The manifest
 * descriptor comes from the content's cached copy, or else from manifest.json under the content
 * root. Each resource without a matching join record, or whose unversioned reference asks for an
 * auto-update while the device is online, is fetched over HTTP. The fetch reads a small JSON
 * document with href and latest and, when latest exists, a second response's Last-Modified and
 * Link headers. The code then gets or creates the SharedResource, repoints the reference, and
 * finds or creates the join record under a per-type database lock. Finally it stores the
 * descriptor on the content and refreshes purge blockers.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.model.joins.DynamicBannerSharedResource;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.model.vo.SharedResourceDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestJsonParseOperation extends Operation<OperationProgress> {

    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    SharedResourceUtils _sharedResourceUtils;
    @Inject
    NetworkUtils _networkUtils;


    private final DynamicContent _dynamicContent;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;


    public ManifestJsonParseOperation(DynamicContent dynamicContent, FileUtils fileUtils, StreamFactory streamFactory,
                                      ManifestJsonReader manifestJsonReader) {
        super(false);
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public String getThreadDescription() {
        // The content id labels the worker thread.
        return _dynamicContent.getId();
    }

    @Override
    public void doWork() throws Throwable {
        // basePath locates manifest.json and appears in both log lines.
        String basePath = _dynamicContent.getRoot().getAbsolutePath();

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for dynamicContent %s at path %s",
            _dynamicContent.getId(), basePath);

        // if manifest is not yet JSON parsed, do it
        ManifestJsonDescriptor manifestJsonDescriptor;
        // When a parsed descriptor is already cached, the disk is not read. The same null check
        // near the end decides whether the descriptor is stored.
        if (_dynamicContent.getManifestJson() == null) {
            // parse manifest.json into POJO descriptor
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
        } else {
            // reuse the already parsed manifest.json
            manifestJsonDescriptor = _dynamicContent.getManifestJson();
        }

        // make shared resources reachable
        boolean isOnline = _networkUtils.isOnline();

        // This list is read once. Join records created later in the loop are tracked through
        // sharedResourcesMap instead of this list.
        List<DynamicContentSharedResource> dcsrList = _dynamicContent.getSharedResources();
        for (Resource resource : manifestJsonDescriptor.sharedResources) {

            // sharedResourcesMap acts as a cache from Resource to join record. When a resource is
            // absent, an existing record is adopted if its symbolic-link file matches the path
            // derived from the resource.
            if (!manifestJsonDescriptor.sharedResourcesMap.containsKey(resource)) {
                File symLinkFile = _sharedResourceUtils.createSymbolicLinkFrom(resource);

                // find an existing DynamicContentSharedResource
                for (DynamicContentSharedResource dcsr : dcsrList) {
                    // File.equals compares abstract paths, so the match depends on the path string
                    // and not on the file existing.
                    if (symLinkFile.equals(dcsr.getSymbolicLinkFrom())) {
                        manifestJsonDescriptor.sharedResourcesMap.put(resource, dcsr);
                        break;
                    }
                }
            }

            // A null reference means no join record was found, so the resource is always fetched,
            // online or not.
            UnversionedReference<SharedResource> unversionedReference = null;
            if (manifestJsonDescriptor.sharedResourcesMap.containsKey(resource)) {
                unversionedReference = manifestJsonDescriptor.sharedResourcesMap.get(resource).getSharedResource();
            }

            if (unversionedReference != null) {
                // With an existing reference there are three cases: no auto-update wanted skips
                // the resource, auto-update wanted while offline keeps the cached version, and
                // auto-update wanted while online falls through to the fetch.
                if (unversionedReference.shouldTryAutoUpdate() == false) {
                    //Nothing to do!
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource does not need an update: %s",
                        unversionedReference.getEntityId());
                    continue;
                } else if (!isOnline) {
                    //We want to update, but we're unable
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                        "Shared resource needs to be updated. However, we're not online and will use the cached version. %s",
                        unversionedReference.getEntityId());
                    continue;
                } else {
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                        "We're online and the shared resource needs updating. Attempting update. %s",
                        unversionedReference.getEntityId());
                }
            }

            // retrieve the shared resource symlink file
            Request request = _httpUtils.createRequestBuilder()
                    .url(_settingsService.createDeliveryUrl(resource.href)).build();
            // execute blocks on the network call. An IOException leaves doWork for this and every
            // remaining resource.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody responseBody = response.body();
            // The finally block closes the first response body on every path, including the
            // DistributionException thrown for a non-success code.
            try {
                if (!response.isSuccessful()) {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, request.url(), response.code());
                }

                SharedResourceDescriptor sharedResourceDescriptor = new SharedResourceDescriptor();

                JsonNode rootNode = new ObjectMapper().readTree(responseBody.byteStream());

                // href is read without a check, while latest may be absent.
                String href = rootNode.get("href").asText();
                JsonNode latestNode = rootNode.get("latest");
                String latest = (latestNode == null) ? null : latestNode.asText();

                // Without latest, href serves as both entity id and self href, and lastModified is
                // the literal "unknown". That literal then takes part in the comparison against
                // the stored value below.
                if (latest == null) {
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                        "Symlink file was missing the latest link. This can happen for content that has never been updated. %s", href);
                    sharedResourceDescriptor.selfHref = href;
                    sharedResourceDescriptor.entityId = href;
                    sharedResourceDescriptor.lastModified = "unknown";
                } else {
                    // The latest link becomes the entity id, so each new version yields a separate
                    // SharedResource entity.
                    sharedResourceDescriptor.entityId = latest;

                    sharedResourceDescriptor.links = new HashMap<String, LinkDescriptor>();
                    LinkDescriptor latestVersionLinkDescriptor = new LinkDescriptor();
                    latestVersionLinkDescriptor.href = latest;
                    latestVersionLinkDescriptor.name = "latest";
                    sharedResourceDescriptor.links.put("latestVersion", latestVersionLinkDescriptor);

                    // Do another get on the latest version to check lastModified stamp.
                    Request request2 = _httpUtils.createRequestBuilder()
                            .url(_settingsService.createDeliveryUrl(latest)).build();
                    Response resp2 = _httpUtils.getHttpClient().newCall(request2).execute();
                    try {
                        if (!resp2.isSuccessful()) {
                            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, request2.url(), resp2.code());
                        }

                        // header returns null when Last-Modified is absent, so lastModified may be
                        // null here.
                        sharedResourceDescriptor.lastModified = resp2.header("Last-Modified", null);
                        String linkHdr = resp2.header("Link", null);
                        // The self href is the Link value from its second character up to the last
                        // "manifest.json". For example, "<a/b/manifest.json>; rel=x" gives "a/b/".
                        int manifestIdx = linkHdr.lastIndexOf("manifest.json");
                        sharedResourceDescriptor.selfHref = linkHdr.substring(1, manifestIdx);

                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE,
                            "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s",
                            sharedResourceDescriptor.lastModified, href, latest, linkHdr,
                            sharedResourceDescriptor.selfHref);
                    } finally {
                        // The second body is closed here whether the request succeeded or threw.
                        ResponseBody resp2Body = resp2.body();
                        if (resp2Body != null) {
                            try {
                                resp2Body.close();
                            } catch (IOException e) {
                                // ignore failures while closing
                            }
                        }
                    }
                }

                // The publication id is set before get-or-create, so it is part of the descriptor
                // the factory receives.
                sharedResourceDescriptor.publicationId = _dynamicContent.getPublication().getEntityId();

                SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);

                String currentLastModified = sharedResource.getLastModified();
                // The stored value is replaced when it is null or differs. Persist runs either
                // way.
                if (currentLastModified == null || !currentLastModified.equals(sharedResourceDescriptor.lastModified)) {
                    sharedResource.setLastModified(sharedResourceDescriptor.lastModified);
                }
                sharedResource.persist();

                // A reused reference now points at the fetched version. Clearing the flag makes
                // later runs skip this resource until the flag is set again.
                if (unversionedReference != null) {
                    unversionedReference.setLatest(sharedResource);
                    unversionedReference.setTryAutoUpdate(false);
                    unversionedReference.persist();
                }

                Object lock;

                // The lock depends on the content type. Any other type throws here, after the
                // SharedResource and reference have already been persisted.
                if (_dynamicContent instanceof Article) {
                    lock = ArticleSharedResource.DATABASE_LOCK;
                } else if (_dynamicContent instanceof DynamicBanner) {
                    lock = DynamicBannerSharedResource.DATABASE_LOCK;
                } else {
                    throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
                }

                // Holding the lock makes the find-or-create of the join record atomic with respect
                // to other code that takes the same lock.
                synchronized (lock) {
                    for (DynamicContentSharedResource dcsr : dcsrList) {
                        // Records are matched by shared resource entity id. There is no break, so
                        // the last matching record in the list wins.
                        if (sharedResource.getEntityId().equals(dcsr.getSharedResource().getEntityId())) {
                            manifestJsonDescriptor.sharedResourcesMap.put(resource, dcsr);
                        }
                    }

                    if (!manifestJsonDescriptor.sharedResourcesMap.containsKey(resource)) {
                        // An existing reference is reused. Otherwise one is looked up or created
                        // under the shared resource's entity id and pointed at it.
                        if (unversionedReference == null) {
                            UnversionedReference<SharedResource> uvref = _entityFactory.getOrCreateUnversionedReference(sharedResource.getEntityId(), sharedResource);
                            uvref.setLatest(sharedResource);
                            unversionedReference = uvref;
                        }

                        DynamicContentSharedResource dcsr;
                        if (_dynamicContent instanceof Article) {
                            dcsr = _entityFactory.createArticleSharedResource((Article) _dynamicContent, resource, unversionedReference);
                        } else if (_dynamicContent instanceof DynamicBanner) {
                            dcsr = _entityFactory.createDynamicBannerSharedResource((DynamicBanner) _dynamicContent, resource, unversionedReference);
                        } else {
                            throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
                        }

                        dcsr.persist();

                        // Recording the new join lets a repeated, equal Resource later in the
                        // manifest hit the map instead of creating another record.
                        manifestJsonDescriptor.sharedResourcesMap.put(resource, dcsr);
                    }
                }

            } finally {
                if (responseBody != null) {
                    try {
                        responseBody.close();
                    } catch (IOException e) {
                        // ignore failures while closing
                    }
                }
            }
        }

        // store the parsed manifest if not yet stored
        if (_dynamicContent.getManifestJson() == null) {
            // The descriptor is stored only when none was cached at the start, so a reused
            // descriptor keeps the map entries added above.
            _dynamicContent.setManifestJson(manifestJsonDescriptor);
        }

        // Purge blockers are refreshed only after every resource has been processed, so that they
        // reflect the final set of shared-resource links.
        _purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);

        // This line runs only if no resource threw, because any exception above leaves doWork
        // before reaching it.
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for dynamicContent %s at path %s",
            _dynamicContent.getId(), basePath);
    }


}
