/*
 * Holds the parameters of one article download together with the operation that performs it;
 * ArticleDownloadFutureTask reads these fields to run and describe the request.
 */
package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.signal.Signal;

/**
* Model object used to contain all of the {@link Article} download request parameters.
*/
class ArticleDownloadRequest {

  public final ArticleDownloadFutureTask.DownloadTaskType type;
  public final CollectionElement collectionElement;
  public final Article article;
  /**
   * Volatile, so a new index written on one thread is seen by other threads; the other fields are
   * fixed at construction.
   */
  public volatile int viewableIndex;
  public final Operation<OperationProgress> operation;
  private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

  public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Article article, int viewableIndex, Operation<OperationProgress> operation) {
    this.type = type;
    this.collectionElement = collectionElement;
    this.article = article;
    this.viewableIndex = viewableIndex;
    this.operation = operation;
  }

  public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> handler)
  {
    // A second call throws even with the same handler; passing null the first time leaves the
    // field settable again.
    if (stateChangedHandler != null)
    {
      throw new IllegalStateException("Only set the state changed handler once");
    }

    stateChangedHandler = handler;
  }
}
