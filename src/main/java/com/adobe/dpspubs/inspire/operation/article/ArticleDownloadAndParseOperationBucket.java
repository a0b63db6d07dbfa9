/*
 * Runs up to two steps for one article: first the article download-and-parse operation list, then
 * the shared-resource download operation list. Each item decides from the article's download,
 * install and parse flags whether its step is needed. If it is, the item builds the list through
 * the injected OperationFactory and starts it right away.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;
import com.adobe.dpspubs.inspire.operation.FileListDownloadProgress;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationBucket;
import com.adobe.dpspubs.inspire.operation.OperationFactory;

import javax.inject.Inject;

/**
 * The OperationBucket which controls the download and parsing of an article and
 * its shared resources. The items are listed in the following order:
 * 
 * (1) article download and parse operation list
 * 
 * (2) shared resource download operation list
 * 
 */
public class ArticleDownloadAndParseOperationBucket extends OperationBucket
{
	@Inject
	OperationFactory _operationFactory;
	
	private final CollectionElement _collectionElement;
	
	private final Article _article;
	
	/**
	 * _operationFactory is injected after construction and is only read when an item submits its
	 * operation.
	 */
	public ArticleDownloadAndParseOperationBucket(CollectionElement collectionElement, Article article)
	{
		_collectionElement = collectionElement;
		_article = article;
	}

	@Override
	protected OperationBucketItem[] getItems()
	{
		OperationBucketItem articleDownloadAndParse = new OperationBucketItem()
		{
			public boolean needsToPerformOperation()
			{
				// The first step is needed while the article is not installed, as judged by
				// isInstalled(false), or not yet parsed.
				return !_article.isInstalled(false) || !_article.isParsed();
			}

			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				// The operation is started here, before being returned to the bucket.
				Operation op = _operationFactory.createArticleDownloadAndParseOperationList(_article, _collectionElement, listener);
				op.start();
				return op;
			}
		};
		
		OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem()
		{
			public boolean needsToPerformOperation()
			{
				// The second step is needed until the article's SHARED_RESOURCE_OBJECTS part is
				// marked downloaded.
				return !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createArticleSharedResourcesDownloadOperationList(_article, _collectionElement, listener);
				op.start();
				return op;
			}
		};
		
		// The array order is the order given in the class comment: article first, then shared
		// resources.
		OperationBucketItem[] items = {
			articleDownloadAndParse,
			sharedResourceDownloadAndParse
		};
		
		return items;
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		return null; // no initial progress
	}
	
	/**
	 * Success and failure need no extra handling at the bucket level.
	 */
	@Override
	protected void onOperationSuccess()
	{
	}
	
	@Override
	protected void onOperationFailure()
	{
	}
	
	@Override
	public String getThreadDescription()
	{
		return _article.getId();
	}
}
