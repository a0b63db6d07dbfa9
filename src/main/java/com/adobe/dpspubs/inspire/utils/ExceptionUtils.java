/*
 * Turns I/O failures into DistributionException values that carry a viewer error code, and maps
 * such exceptions back to a coarse download failure type. convertIOException checks causes in a
 * fixed order: the exception's network-related type, then whether the device is online, then free
 * space, and otherwise unknown. getDownloadFailureType reads the code that conversion set. Every
 * converted exception keeps the original exception as its cause.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.ViewerExceptionCode;
import com.adobe.dpspubs.inspire.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

@Singleton
public class ExceptionUtils
{
    private final NetworkUtils _networkUtils;
    private final FileUtils _fileUtils;
 
    @Inject
    public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils)
    {
         _networkUtils = networkUtils;
         _fileUtils = fileUtils;
    }

    public DistributionException convertIOException(IOException ioException)
    {
        DistributionException newEx = null;
        // These exception types count as network loss even if the device reports being online.
        if (    ioException instanceof SocketException 
            || ioException instanceof UnknownHostException 
            || ioException instanceof InterruptedIOException
            || ioException instanceof SSLException
           )
        { 
            newEx = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", ioException, null, -1);
        }
        else if (!_networkUtils.isOnline())
        {
            newEx = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", ioException, null, -1);
        }
        else if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L)
        {
            newEx = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error", ioException, null, -1);
        }else{
            newEx = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", ioException, null, -1);
        }
        
        return newEx;
    }

    public enum DownloadFailureType
    {
        NETWORK,
        FULL_DISK,
        OTHER
    }

    /**
     * Inputs that are not DistributionException, including null, and codes other than the two
     * mapped ones all give OTHER.
     */
    public DownloadFailureType getDownloadFailureType(Throwable exception)
    {
        if (exception instanceof DistributionException)
        {
            DistributionException distEx = (DistributionException) exception;
            ViewerExceptionCode errCode = distEx.getErrorCode();
            if (errCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                return DownloadFailureType.NETWORK;
            }
            else if (errCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD)
            {
                return DownloadFailureType.FULL_DISK;
            }
        }
        
        return DownloadFailureType.OTHER;
    }
}
