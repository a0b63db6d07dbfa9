/*
 * Lets an HTML lifecycle delegate react when its page finishes loading.
 */
package com.adobe.dpspubs.inspire.content.delegates;

/**
 * A lifecycle delegate of HTML content that wants to know when its page has finished loading.
 * DpsAbstractWebView calls it after it has set the ready state to FULL.
 */
public interface IHtmlLifecycle
{
    void onPageFinished();
}
