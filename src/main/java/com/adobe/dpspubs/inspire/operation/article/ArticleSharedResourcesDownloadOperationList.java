/*
 * Builds the ordered step list that gets an article's shared resources in place: download the
 * manifest JSON, parse it, download any shared resources not yet installed, then record the
 * article's shared resources. Each step checks the shared Article state to decide whether it has
 * work and, when submitted, builds its operation through the injected OperationFactory and starts
 * it before returning it. The factory is field-injected rather than passed to the constructor, so
 * it must be injected before any step is submitted.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import javax.inject.Inject;

public class ArticleSharedResourcesDownloadOperationList extends OperationList {

    /**
     * Null until dependency injection fills it; every submitOperation here dereferences it.
     */
    @Inject
    OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;


    public ArticleSharedResourcesDownloadOperationList(Article article, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collectionElement = collectionElement;
        _article = article;
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems() {

        OperationListItem manifestJsonDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // This flag also gates the final step, so once SHARED_RESOURCE_OBJECTS is set both
                // report nothing to do, except that a pending upgrade still forces this download.
                return _article.isUpgradePending() || !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _operationFactory.createManifestJsonDownloadOperation(_article, _collectionElement.getCollection());
                op.start();
                return op;
            }
        };

        OperationListItem manifestJsonParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Reparses when no manifest JSON is loaded or the counts disagree: a manifest
                // listing 3 shared resources while the article holds 2 triggers a parse.
                return _article.getManifestJson() == null || (_article.getManifestJson().sharedResources.size() != _article.getArticleSharedResources().size());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                Operation op = _operationFactory.createManifestJsonParseOperation(_article);
                op.start();
                return op;
            }
        };

        OperationListItem sharedResourceDownloads = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Dereferences the manifest JSON without a null check, so it relies on the parse
                // having loaded it; an empty resource map returns false.
                for (ArticleSharedResource articleSharedResource : _article.getManifestJson().articleSharedResources.values()) {
                    // Any one uninstalled shared resource is enough to run the download bucket.
                    if (!articleSharedResource.getSharedResource().isInstalled()) return true;
                }
                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _article, _progressListener);
                op.start();
                return op;
            }
        };

        OperationListItem setArticleSharedResources = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _operationFactory.createSetArticleSharedResourcesOperation(_article);
                op.start();
                return op;
            }
        };

        // The array order puts download before parse, parse before the resource downloads, and
        // recording the shared resources last.
        return new OperationListItem[] {
            manifestJsonDownload,
            manifestJsonParse,
            sharedResourceDownloads,
            setArticleSharedResources
        };
    }

    @Override
    public String getThreadDescription() {
        // Uses the article id as the thread description.
        return _article.getId();
    }
}
