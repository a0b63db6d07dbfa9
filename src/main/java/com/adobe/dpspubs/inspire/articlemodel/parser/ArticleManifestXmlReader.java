/*
 * Turns an article manifest XML stream into an ArticleManifestDescriptor by delegating to
 * ArticleManifestXmlSaxParser. Any failure is logged and surfaces as ArticleReaderException. The
 * stream is closed here whether parsing succeeds or fails, so callers hand ownership of it to this
 * method.
 */
package com.adobe.dpspubs.inspire.articlemodel.parser;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.vo.ArticleManifestDescriptor;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleManifestXmlReader {

    @Inject
    EntityFactory _folioFactory;
    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    public ArticleManifestXmlReader() {
    }

    public ArticleManifestDescriptor readArticleManifestXml(InputStream inManifestXml) throws ArticleReaderException {
        ArticleManifestDescriptor articleManifest;
        try {
            articleManifest = ArticleManifestXmlSaxParser.parseArticleManifestToInternalModel(inManifestXml);
        } catch (ArticleReaderException e) {
            // An exception that is already ArticleReaderException is rethrown unchanged instead of
            // being wrapped a second time.
            DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, e, "Failed to read article manifest!");
            throw e;
        } catch (Exception e) {
            // Every other exception, including runtime ones such as a bad number in the XML, is
            // wrapped, so callers only ever see ArticleReaderException.
            DpsLog.e(DpsLogCategory.ARTICLE_PROCESSING, e, "Failed to read article manifest");
            throw new ArticleReaderException(e);
        } finally {
            // A failure while closing is ignored so that it cannot replace the parsed result or
            // the exception already being thrown.
            if (inManifestXml != null) {
                try {
                    inManifestXml.close();
                } catch (Exception e) {
                    // Close failures are ignored.
                }
            }
        }
        return articleManifest;
    }

}
