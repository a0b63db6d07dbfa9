/*
 * Makes sure an article's manifest.json is loaded and that every shared resource it lists is
 * stored locally and linked to the article. doWork reads manifest.json from the article root only
 * when the article holds no parsed descriptor. Then, for each listed resource with no entry in the
 * descriptor's articleSharedResources map, it fetches the resource's record from its delivery URL
 * and turns the returned href into a SharedResource. It links that SharedResource to the article,
 * reusing an existing link when one points at the same object. The map is filled as the loop goes,
 * so repeated entries skip resolved resources, and the purge blockers are refreshed once every
 * resource is handled.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.articlemodel.parser.ManifestJsonReader;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.model.vo.SharedResourceDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

/**
 * An operation that parses Article manifest.json files and creates missing associated ArticleSharedResources
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress> {

    /**
     * Set by the injector after construction, so doWork relies on injection having happened first.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PurgeManager _purgeManager;

    private final Article _article;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public ManifestJsonParseOperation(Article article, FileUtils fileUtils, StreamFactory streamFactory,
                                      ManifestJsonReader manifestJsonReader) {
        super(false);

        _article = article;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable {
        final String basePath = _article.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for article %s at path %s",
                _article.getId(),
                basePath);

        if (_article.getManifestJson() == null) {

            // The path is the article root plus the file name manifest.json. This read happens at
            // most once per article, because the parsed descriptor is then stored on the article.
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(isManifestJson);

            _article.setManifestJson(descriptor);
        }

        ManifestJsonDescriptor jsonDescriptor = _article.getManifestJson();
        List<ArticleSharedResource> articleSharedResources = _article.getArticleSharedResources();

        // Any exception thrown in this loop ends doWork. The purge blockers below are then not
        // refreshed, and resources already linked stay linked.
        for (Resource resource : jsonDescriptor.sharedResources) {

            // Resources already in the map need no network call. A resource listed twice with
            // equal keys is fetched only once, since the first pass puts it in the map.
            if (!jsonDescriptor.articleSharedResources.containsKey(resource)) {

                Request request = _httpUtils.createRequestBuilder()
                        .url(_settingsService.createDeliveryUrl(resource.href))
                        .build();

                // The call is synchronous. Any non-2xx status becomes a DistributionException
                // carrying the request URL and the status code.
                Response response = _httpUtils.getHttpClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, request.url(), response.code());
                }

                SharedResourceDescriptor sharedResourceDescriptor = parseGetSharedResourceResponse(response.body().byteStream());
                // The publication id is set before the factory call, so the descriptor handed to
                // the factory carries the article's publication.
                sharedResourceDescriptor.publicationId = _article.getPublication().getEntityId();

                SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);
                sharedResource.persist();

                // If we made it here, the shared resource exists locally.  See if the article
                // has _this_ shared resource locally, if not - create it.
                //
                // It's possible that the json may have duplicate references to the shared resource, as a result - check
                // for a pre-existing articleSharedResource with the same shared resource.
                synchronized (ArticleSharedResource.DATABASE_LOCK) {

                    // if the shared resource exists, check to see if the article shared resource exists locally
                    for (ArticleSharedResource articleSharedResource : articleSharedResources) {
                        // Compares references, so a link matches only when the factory returned
                        // the very SharedResource object held by that link. The loop does not stop
                        // at a match, so with several matches the last one stays in the map.
                        if (articleSharedResource.getSharedResource() == sharedResource) {
                            jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
                        }
                    }

                    // A new link is created and persisted only when the scan found none, which
                    // keeps one link per resource for this article while the lock is held.
                    if (!jsonDescriptor.articleSharedResources.containsKey(resource)) {
                        ArticleSharedResource articleSharedResource = _entityFactory.createArticleSharedResource(_article, resource, sharedResource);
                        articleSharedResource.persist();

                        jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
                    }
                }
            }
        }

        // refresh the purge blockers for the shared resources this article uses
        _purgeManager.updateSharedResourcePurgeBlockers(_article, false);

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for article %s at path %s",
                _article.getId(),
                basePath);
    }

    @Override
    public String getThreadDescription() {
        // Names the worker thread after the article id.
        return _article.getId();
    }

    private SharedResourceDescriptor parseGetSharedResourceResponse(final InputStream in) throws IOException {

        // A new ObjectMapper is built on every call.
        ObjectMapper mapper = new ObjectMapper();

        JsonNode root = mapper.readTree(in);

        // path returns a missing node instead of null when href is absent, so the next step yields
        // null rather than throwing. textValue also gives null when href is not a string, e.g.
        // {"href": 5}.
        JsonNode node = 		root.path ( "href" );
        SharedResourceDescriptor descriptor = new SharedResourceDescriptor();

        descriptor.selfHref = node.textValue();

        return descriptor;
    }
}
