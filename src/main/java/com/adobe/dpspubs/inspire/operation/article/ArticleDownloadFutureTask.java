/*
 * A one-shot task that, when run, resumes the request's operation, blocks until that operation
 * completes and then yields the operation itself as its result. The public request lets a
 * scheduler inspect what the task is for, and toString gives a compact label built from it. Since
 * a FutureTask runs at most once, clone builds a fresh task around the same request instead of
 * copying state.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable {

    /**
     * The kind of work a download request stands for: a whole article, a single tile or a tile
     * container.
     */
    public static enum DownloadTaskType {
        ARTICLE,
        TILE,
        TILE_CONTAINER
    }

    public final ArticleDownloadRequest request;

    private ArticleDownloadFutureTask(final ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable) {
        super(callable);
        this.request = request;

    }

    @Override
    public String toString() {
        // Requires a non-null article and collection element; the tile part is left out when there
        // is no tile, as in "[article:a1, articleIndex:2.5, type:ARTICLE]".
        return new StringBuilder()
            .append("[article:"+request.article.getId())
            .append(", articleIndex:"+request.collectionElement.getChunkId()+"."+request.collectionElement.getViewableIndex())
            .append(request.tile == null ? "" : ", tile.index:"+request.tile.getIndex())
            .append(", type:"+request.type)
            .append("]")
            .toString();
    }

    public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
        Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {
            public Operation<OperationProgress> call() throws Exception {
                // If the waiting thread is interrupted the wait ends early and the operation is
                // still returned, possibly unfinished.
                try {
                    request.operation.resume();
                    request.operation.waitForCompletion();
                } catch (InterruptedException e) {
                    // Do nothing
                }
                return request.operation;
            }
        };
        return new ArticleDownloadFutureTask(request, callable);
    }

    @Override
    public ArticleDownloadFutureTask clone() {
        // The new task shares this request and its operation, so running it resumes and waits on
        // the same operation.
        return create(request);
    }
}
