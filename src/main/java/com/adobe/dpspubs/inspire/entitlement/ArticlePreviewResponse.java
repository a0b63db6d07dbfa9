/*
 * Holds an article-preview quota result: whether previews are on, the period and threshold, when
 * the next period starts, how many previews remain and which were used.
 */
package com.adobe.dpspubs.inspire.entitlement;

import java.util.HashSet;
import java.util.Set;

public class ArticlePreviewResponse extends EntitlementResponse
{
	public boolean enabled;
    public String period;
    public int threshold;
    public long nextPeriodStart;
    public int remainingPreviews;
    public Set<String> consumedPreviews;
    
    public ArticlePreviewResponse()
    {
    	super();
    	
    	enabled = false;
    	period = null;
    	threshold = 0;
    	nextPeriodStart = 0;
        remainingPreviews = 0;
        // Starts as an empty set rather than null, so callers can add to it or query it without a
        // null check.
        consumedPreviews = new HashSet<String>();
    }
}
