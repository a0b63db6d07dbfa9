/*
 * Removes an article's local files and records the outcome on the article. doWork first marks the
 * article as purge in progress, clears its parsed flag and persists that. It then deletes the
 * tiles, the temporary root and the main root, summing the bytes FileUtils reports. On success the
 * article is marked as holding nothing; if an Exception escapes those steps it is marked as
 * download initiated instead, and it is persisted in both cases. The byte total is exposed through
 * getBytesPurged and the article through getPurgeable for the base class.
 */
package com.adobe.dpspubs.inspire.operation.purge;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Operation to delete all local resources for an Article.
 *
 */
public class ArticlePurgeOperation extends AbstractPurgeOperation
{
    @Inject
    FileUtils _fileUtils;
    /**
     * Bytes deleted by doWork; stays 0 when neither the temporary nor the main root exists.
     */
    private long _bytesPurged = 0;

    /**
     * The article whose resources should be deleted.
     */
    private final Article _article;

    /**
     * Construct an operation to purge an Article.
     * @param article The Article to be purged.
     */
    public ArticlePurgeOperation(final Article article)
    {
        super(true);
        _article = article;
    }

    /*
     * Abstract method implementation
     */
    @Override
    Purgeable getPurgeable()
    {
        return _article;
    }

    /*
     * Abstract method implementation
     */
    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of article %s", _article.getId());
        checkForInterruption();

        // The in-progress state and the cleared parsed flag are persisted before any file is
        // deleted, so the stored record already shows the purge while it runs.
        _article.setDownloaded(_key, this, Article.DownloadPart.PURGE_IN_PROGRESS);
        _article.setArticleAndOverlaysXmlParsed(_key, this, false);
        _article.persist();

        try {
            _article.purgeTiles(_key, this);

            File tempRoot = _article.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Assigned rather than added, so the count starts here; e.g. 300 bytes from this
                // root and 1200 from the main root below give 1500.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            // A second check sits between the two deletions, after the temporary files and before
            // the main root.
            checkForInterruption();

            File destRoot = _article.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }
            // Only reached when every deletion step returned normally.
            _article.setDownloaded(_key, this, Article.DownloadPart.NOTHING);
        }
        catch(Exception e) {
            // Only Exception is caught, and the article goes back to DOWNLOAD_INITIATED rather
            // than NOTHING, since some of its files may still be on disk.
            _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
        }
        finally {
            // Runs after success, after a caught Exception and also when an Error propagates, so
            // the last state set above is always saved.
            _article.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of article %s", _article.getId());
    }

    /*
     * Logs the cancellation before delegating to super.
     */
    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of article %s", _article.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        // Uses the article id to label the thread running this operation.
        return _article.getId();
    }
}
