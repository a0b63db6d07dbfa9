/*
 * Stand-in for the reader engine's document loader (the engine's native library cannot be had).
 * Only the members the app calls. With no engine to load the document, the constructor throws,
 * which the page view reports as a failed load.
 */
package com.adobe.reader;

public class ARDocLoaderManager {

    public ARDocLoaderManager(PageView pageView, String filePath, ARLastViewedPosition initialPosition, boolean isReadOnly) {
        throw new UnsupportedOperationException("The reader engine is not available: " + filePath);
    }

    public void markAsClosed() {
    }

    public void release() {
    }
}
