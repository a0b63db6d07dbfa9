/*
 * Injectable singleton that opens files as buffered input streams.
 */
package com.adobe.dpspubs.inspire.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Dagger-injectable class for creating streams.
 *
 */
@Singleton
public class StreamFactory
{
    @Inject
    public StreamFactory()
    {
    }

    /**
     * Throws FileNotFoundException when the file cannot be opened; the caller owns the returned
     * stream and must close it.
     */
    public InputStream createFileInputStream(File f) throws FileNotFoundException
    {
        return new BufferedInputStream(new FileInputStream(f));
    }
}
