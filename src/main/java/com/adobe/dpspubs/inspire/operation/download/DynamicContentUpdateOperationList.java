/*
 * Builds the refresh steps that an OperationList works through for one piece of dynamic content.
 * Each item asks ArticleViewUtils whether it is needed and, if so, submits the matching refresh
 * operation. Every content gets a metadata refresh. Articles also get a collection entitlement
 * refresh, a product id refresh and an article entitlement refresh. _articleViewUtils must be
 * injected before getItems is called, since every needsToPerformOperation reads it.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Queue of work items for refreshing the DynamicContent metadata.
 */
public class DynamicContentUpdateOperationList extends OperationList {

    /**
     * Filled by the Dagger adapter after construction, so it is still null inside the constructor.
     */
    @Inject
    ArticleViewUtils _articleViewUtils;

    private final Collection _collection;
    private final DynamicContent _dynamicContent;

    public DynamicContentUpdateOperationList(final DynamicContent dynamicContent,
                                             final Collection collection) {
        _collection = collection;
        _dynamicContent = dynamicContent;
    }

    @Override
    protected OperationListItem[] getItems() {
        // A new set of items is built on every getItems call, and the anonymous items read this
        // list's fields through the enclosing instance.
        OperationListItem refresh = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                return _articleViewUtils.needsRefresh(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Updating article metadata for %s",
                         _dynamicContent.getId());

                return _dynamicContent.refresh();
            }
        };

        // These items are only needed for articles
        if (!(_dynamicContent instanceof Article)) {
            // Non-article content ends with this one-item array, so none of the later casts to
            // Article are reached for it.
            return new OperationListItem[] {refresh};
        }

        // This item must be done before the entitlement and is synchronous
        OperationListItem refreshCollectionEntitlements = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // The cast relies on the instanceof check above, which has already returned for
                // any content that is not an Article.
                return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection,
                                                                            (Article) _dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Synchronously updating collection entitlements for %s",
                         _collection.getId());

                return _collection.refreshEntitlements();
            }
        };

        OperationListItem refreshArticleProductIds = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Both parts must hold. If the collection needs no entitlement refresh, the
                // product ids are left alone even when the article itself would need one.
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                       && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Synchronously updating article product ids for %s",
                         _dynamicContent.getId());

                // Failures here are not terminal and are ignored.
                return ((Article) _dynamicContent).refreshProductIds();
            }

            @Override
            public boolean isFailureTerminal() {
                // The other three items do not override this, so only a failed product id refresh
                // is marked non-terminal.
                return false;
            }
        };

        OperationListItem refreshArticleEntitlements = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // The same condition as the product id item, so these two steps run or are skipped
                // together.
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                       && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Synchronously updating article entitlements for %s",
                         _dynamicContent.getId());

                return _dynamicContent.refreshEntitlements();
            }
        };

        // The array order is metadata, then collection entitlements, then product ids, then
        // article entitlements, which puts the collection refresh ahead of both article
        // entitlement steps.
        return new OperationListItem[] {
                refresh, refreshCollectionEntitlements, refreshArticleProductIds,
                refreshArticleEntitlements,
        };
    }

    @Override
    public String getThreadDescription() {
        // The content id serves as the description.
        return _dynamicContent.getId();
    }
}
