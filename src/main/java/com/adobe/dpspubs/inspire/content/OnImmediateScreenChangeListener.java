package com.adobe.dpspubs.inspire.content;

/**
 * Listener that can be registered on content to get notified when it is (going) to be displayed.
 *
 */
public interface OnImmediateScreenChangeListener
{
    /**
     * Called when the content is, or is about to be, shown on screen.
     */
    void onImmediateScreenEnter();
    void onImmediateScreenExit();
}
