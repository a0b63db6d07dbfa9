/*
 * Builds an ordered list of four refresh steps for one article within a collection: article
 * metadata, collection entitlements, article product ids, then article entitlements. Each item
 * asks the injected ArticleViewUtils whether its step is needed. Each submitOperation logs a debug
 * line and returns the operation produced by the matching refresh method on the Article or
 * Collection model. getThreadDescription labels the list with the article id. _articleViewUtils
 * must be injected before any item is checked.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class ArticleUpdateOperationList extends OperationList {
	
	/**
	 * This field is filled by member injection after the constructor runs. It is used by every
	 * item's needsToPerformOperation.
	 */
	@Inject ArticleViewUtils _articleViewUtils;
	
	private final Collection _collection;
	private final Article _article;
	
	public ArticleUpdateOperationList(Article article, Collection collection) {
		_collection = collection;
		_article = article;
	}
	
	@Override
	protected OperationListItem[] getItems() {
		OperationListItem articleRefresh = new OperationListItem() {
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _article.getId());
				// The operation is returned exactly as refresh() yields it. Unlike the download
				// list, this code makes no start() call.
				return _article.refresh();
			}
			
			@Override
			public boolean needsToPerformOperation() {
				return _articleViewUtils.needsRefresh(_article);
			}
		};
		OperationListItem refreshCollectionEntitlements = new OperationListItem() {
			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
				return _collection.refreshEntitlements();
			}
			
			@Override
			public boolean needsToPerformOperation() {
				// Unlike the next two items, this check receives both the collection and the
				// article in a single call.
				return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, _article);
			}
		};
		OperationListItem refreshArticleProductIds = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// Both the collection and the article must need an entitlement refresh. If the
				// collection does not, the article is never checked. This is the same condition as
				// refreshArticleEntitlements, so the two steps are needed together.
				return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_article);
			}
			
			@Override
			public Operation<OperationProgress> submitOperation()  throws Operation.DoubleStartException, FileNotFoundException {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _article.getId());
				return _article.refreshProductIds();
			}
			
			@Override
			public boolean isFailureTerminal() {
				return false;
			}
		};
		OperationListItem refreshArticleEntitlements = new OperationListItem() {
			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {

                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _article.getId());
				return _article.refreshEntitlements();
			}
			
			@Override
			public boolean needsToPerformOperation() {
				return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_article);
			}
		};
		// Product ids are refreshed before article entitlements, and both share the same
		// condition.
		return new OperationListItem[] {
			articleRefresh,
			refreshCollectionEntitlements,
			refreshArticleProductIds,
			refreshArticleEntitlements
		};
	}
	
	@Override
	public String getThreadDescription() {
		// The thread is described by the article id alone.
		return _article.getId();
	}
}
