/*
 * Singleton factory for StorageLocation that turns an IOException from folder setup into a null
 * result.
 */
package com.adobe.dpspubs.inspire.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for StorageLocation instances.
 */
@Singleton
public class StorageLocationFactory {
    @Inject
    public StorageLocationFactory() {}

    /**
     * Callers must check for null; a null file still throws NullPointerException, which is not
     * caught here.
     */
    StorageLocation createStorageLocation(final File file) {
        try {
            return new StorageLocation(file);
        } catch(IOException e) {
            return null;
        }
    }

    StorageLocation createStorageLocation(final String volumId, final long totalBytes) {
        return new StorageLocation(volumId, totalBytes);
    }
}
