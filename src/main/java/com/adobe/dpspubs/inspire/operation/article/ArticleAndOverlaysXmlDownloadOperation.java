/*
 * Downloads one article's index XML and, when the manifest names one, its overlays XML, then
 * records that part as downloaded. startDownloads checks the manifest and hands each href, with
 * its MD5, to the base class's prepareAndStartDownload. The success and failure hooks overridden
 * here mark and persist the article or log and report the error through LoggingService.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.vo.ArticleManifestDescriptor;
import com.adobe.dpspubs.inspire.operation.OperationProgress;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

public class ArticleAndOverlaysXmlDownloadOperation extends AbstractArticleDownloadOperation
{

    @Override
    protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        // This operation reports no progress object.
        return null;
    }

    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,"Beginning article and overlays xml download for article:%s", _article.getId());

        final ArticleManifestDescriptor manifest = _article.getManifest();
        // Each of these checks throws IllegalStateException before any download starts: no
        // manifest, no index href, or an HTML index article, which has no article or overlay XML
        // to fetch.
        if (manifest == null)
        {
            throw new IllegalStateException("Manifest was null for article " + _article.getId());
        }
        if (manifest.indexHRef == null)
        {
            throw new IllegalStateException("Article href was null in the manifest. " + _article.getId());
        }
        if (manifest.isHtmlIndexType())
        {
            throw new IllegalStateException("This is an html article. Don't download article or overlay xmls. " + _article.getId());
        }

        // Each file is downloaded with the MD5 looked up for its own href.
        String articleXMLMD5 = getMD5(manifest.indexHRef);
        prepareAndStartDownload(manifest.indexHRef, articleXMLMD5, true);

        // The overlays XML is optional; without it only the index XML is fetched.
        if (manifest.overlaysHRef!=null) {
            String overlayXMLMD5 = getMD5(manifest.overlaysHRef);

            prepareAndStartDownload(manifest.overlaysHRef, overlayXMLMD5, true);
        }
    }

    @Override
    protected void onOperationSuccess()
    {
        // The article is marked downloaded before it is persisted.
        _article.setDownloaded(_key, this, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
        try
        {
            _article.persist();
        }
        catch (SQLException e)
        {
            // A persistence failure is logged and reported but not rethrown, so the success
            // message below is still logged.
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD,e,"Failed to persist article and overlays xml");
            _loggingService.createLogBuilder()
                           .setEntityId(_article.getId())
                           .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                           .setMessage("Failed to persist article and overlays xml")
                           .send();
        }
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,"Successful article and overlays xml download for article:%s", _article.getId());
    }

    @Override
    protected void onOperationFailure()
    {
        final String errorMessage = "Failed article and overlays xml download for article: " + _article.getId();
        DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
                       .setEntityId(_article.getId())
                       .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                       .setMessage(errorMessage)
                       .send();
    }

    @Override
    public String getThreadDescription()
    {
        return _article.getId();
    }

    /**
     * Default constructor for DI. Do not use.
     */
    @SuppressWarnings("unused")
    protected ArticleAndOverlaysXmlDownloadOperation()
    {
        // Every base argument is null, so this instance is only fit for injection.
        super(null, null, null, null, null, null);
    }
}
