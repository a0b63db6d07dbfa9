/*
 * Article analytics under dps.article.: the name, title and author of an Article. The no-argument
 * constructor leaves the store empty until setMetrics is called, while the Article constructor
 * fills it at once. Only Article input clears and refills the store; anything else, including
 * null, keeps the previous values and logs a debug message.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics {
    public ArticleMetrics() {
    }
    
    public ArticleMetrics(Article article) {
        setMetrics(article);
    }

    @Override
    public String getPrefix() {
        return "dps.article.";
    }
    
    public void setMetrics(ContentElement content) {
        initializeWithContentElement(content);
    }
    
    private void initializeWithContentElement(ContentElement content) {
        if(content instanceof Article) {
            clearMetrics();
            Article article = ((Article) content);
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("author", article.getAuthor());
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }
}
