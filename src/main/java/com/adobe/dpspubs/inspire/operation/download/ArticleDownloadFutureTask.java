package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
* A {@link FutureTask} that runs the {@link Operation} of an {@link ArticleDownloadRequest}.
*/
public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable {

  public final ArticleDownloadRequest request;

  /**
  * Enum classifying a {@link ArticleDownloadRequest}.
  */
  public static enum DownloadTaskType {
    ARTICLE;
  }

  /**
   * Private so tasks are only made through create.
   */
  private ArticleDownloadFutureTask(ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable)
  {
    super(callable);
    this.request = request;
  }

  @Override
  public String toString()
  {
    // Chunk id and viewable index are joined by a dot: chunk 3 with index 7 gives
    // "articleIndex:3.7".
    return "[" +
    "article:" + request.article.getId() +
    ", articleIndex:" + request.collectionElement.getChunkId() + "." + request.viewableIndex +
    ", type:" + request.type +
    "]";
  }

  /**
  * Creates an {@link ArticleDownloadFutureTask} for the required {@code request}.
  *
  * @param request The request to download.
  *
  * @return The item's {@link FutureTask}.
  */
  public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request)
  {
    Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>()
    {
      @Override
      public Operation<OperationProgress> call() throws Exception
      {
        // Resume the request's operation and block until it has completed.
        try
        {
          request.operation.resume();
          request.operation.waitForCompletion();
        }
        catch (InterruptedException e) {}

        // After an interrupt the operation is returned at once, possibly unfinished.
        return request.operation;
      }
    };

    return new ArticleDownloadFutureTask(request, callable);
  }

  /**
  * Creates a new {@link ArticleDownloadFutureTask} for the same {@link ArticleDownloadRequest}, sharing its
  * {@link Operation}.
  */
  @Override
  public ArticleDownloadFutureTask clone()
  {
    // A FutureTask runs only once, so cloning gives a fresh task that resumes and waits on the
    // same operation.
    return create(request);
  }
}
