/*
 * Builds a two-step operation list for one article in a collection: first an update, then a
 * download and parse. getItems returns both items in order. Each item decides through
 * needsToPerformOperation whether it has work to do. Its submitOperation creates the operation
 * through the injected OperationFactory and starts it before returning it. Both items read the
 * injected fields, so member injection must finish before any item is checked or submitted.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationList;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class ArticleUpdateAndDownloadOperationList extends OperationList {
	
	/**
	 * These are set by member injection after construction, so they are still null inside the
	 * constructor.
	 */
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject OperationFactory _operationFactory;

	private final Collection _collection;
	private final CollectionElement _collectionElement;
	private final Article _article;
	
	public ArticleUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement, Article article) {
		_collection = collection;
		_collectionElement = collectionElement;
		_article = article;
	}
	
	@Override
	protected OperationListItem[] getItems() {
		OperationListItem articleUpdate = new OperationListItem() {
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
				// The raw Operation is started here and returned. The caller gets an operation
				// that is already running, and calling start again on it could raise
				// DoubleStartException.
				Operation op = _operationFactory.createArticleUpdateOperationList(_article, _collection);
				op.start();
				return op;
			}
			
			@Override
			public boolean needsToPerformOperation() {
				// A shell article always needs an update. Because of short-circuit evaluation,
				// needsUpdateOperation is only consulted for articles that are not shells.
				return _article.isShell() || _articleViewUtils.needsUpdateOperation(_article, _collection);
			}
		};
		OperationListItem articleDownload = new OperationListItem() {
			
			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
				Operation op = _operationFactory.createArticleDownloadAndParseOperationBucket(_article, _collectionElement);
				op.start();
				return op;
			}
			
			@Override
			public boolean needsToPerformOperation() {
				// The step is skipped only when the article is both installed and parsed. If
				// either check fails, the article is downloaded and parsed again.
				return !_article.isInstalled(true) || !_article.isParsed();
			}
		};
		// The array order places the update before the download.
		return new OperationListItem[] {
			articleUpdate,
			articleDownload
		};
	}

}
