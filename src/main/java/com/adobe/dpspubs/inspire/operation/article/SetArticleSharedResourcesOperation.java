/*
 * Copies the shared resources listed in the article's manifest JSON onto the article, marks that
 * part as downloaded and persists the article. The downloaded check at the start turns repeat runs
 * into no-ops.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.util.ArrayList;

/**
 * Copies the article's shared resources from its manifest JSON onto the
 * Article and persists it, marking the shared resource objects as downloaded.
 */
public class SetArticleSharedResourcesOperation extends Operation<OperationProgress> {

    private final Article _article;

    public SetArticleSharedResourcesOperation(Article article) {
        super(true);
        _isCancelable = true;
        _article = article;
    }

    @Override
    public void doWork() throws Throwable {

        if (_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS)) return;

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for article %s", _article.getId());

        // A new list is built from the map values, so the article does not hold the manifest map's
        // own view.
        _article.setArticleSharedResources(this._key, new ArrayList<>(_article.getManifestJson().articleSharedResources.values()));
        _article.setDownloaded(this._key, this, Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
        // Persisting after setDownloaded stores the list and the flag together.
        _article.persist();

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for article %s", _article.getId());
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
