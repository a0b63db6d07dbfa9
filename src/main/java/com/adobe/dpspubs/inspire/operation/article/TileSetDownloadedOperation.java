/*
 * Operation that, when run, records a tile as installed under the operation's _key and persists
 * it, without downloading anything. Unlike the success path of the tile download operation, a
 * persist failure here is not caught and propagates out of doWork.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.operation.Operation;

/**
 * Marks a tile as installed and persists the change.
 */
public class TileSetDownloadedOperation extends Operation<Void> {

    private final Tile _tile;
    private final Article _article;

    public TileSetDownloadedOperation(Article article, Tile tile) {
        super(true);
        _article = article;
        _tile = tile;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Setting tile %d downloaded for article %s", _tile.getIndex(),
                _article.getId());
        _tile.setInstalled(_key, true);
        // Any exception from persist escapes doWork and is not logged here.
        _tile.persist();
    }

    @Override
    public String getThreadDescription() {
        // For example an article id "a1" and tile index 2 give "a1 tile#2", with no dash.
        return _article.getId() + " tile#" + _tile.getIndex();
    }
}
