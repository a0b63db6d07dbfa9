/*
 * Holds one unit of download work: its type, the collection element and article it belongs to, an
 * optional tile and the operation that does the work. The fields are final, but the subtree map
 * stays mutable for the child tasks of this request. A state-change handler may be attached at
 * most once.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.signal.Signal;

import java.util.TreeMap;

public class ArticleDownloadRequest {

    public final ArticleDownloadFutureTask.DownloadTaskType type;
    public final CollectionElement collectionElement;
    public final Article article;
    public final Tile tile;
    public final Operation<OperationProgress> operation;
    /**
     * The final reference cannot change but its contents can; TreeMap keeps child tasks sorted by
     * ascending integer key.
     */
    public final TreeMap<Integer, ArticleDownloadFutureTask> subtree = new TreeMap<Integer, ArticleDownloadFutureTask>();
    private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

    public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Article  article, Tile tile,
            Operation<OperationProgress> operation) {
        this.type = type;
        this.collectionElement = collectionElement;
        this.article = article;
        this.tile = tile;
        this.operation = operation;
    }

    public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> stateHandler) {
        // A second call throws even with the same handler; a first call passing null leaves the
        // field unset, so a later call still succeeds.
        if (stateChangedHandler != null) {
            throw new IllegalStateException("Only set the state changed handler once");
        }
        this.stateChangedHandler = stateHandler;
    }
}
