/*
 * Lazily builds one shared Typeface from a bundled raw font resource and caches it in a static
 * field, so later calls return the same object. The resource is copied to a temporary file because
 * Typeface.createFromFile reads from a file path. On any IOException the error is logged and a
 * system sans-serif typeface is cached instead.
 */
package com.adobe.creativesdk.foundation.internal.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class AdobeCSDKTypeFace {
	private static Typeface _csdkadobeCleanFont = null;

    public static Typeface getTypeface(Context context){
        if(_csdkadobeCleanFont == null){
            try {
                InputStream robotoStream = context.getResources().openRawResource(R.raw.adobecleanlight);
                File robotoFont = File.createTempFile("temp", null);
                OutputStream outputStream = new FileOutputStream(robotoFont);
                IOUtils.copy(robotoStream,outputStream);
                outputStream.close();
                _csdkadobeCleanFont = Typeface.createFromFile(robotoFont);
            } catch (IOException exp) {
                AdobeLogger.log(Level.ERROR , AdobeCSDKTypeFace.class.getName(), "Error during io operation", exp);
                // The fallback is cached too, so a failed load is not retried on later calls.
                _csdkadobeCleanFont = Typeface.create("sans-serif", Typeface.NORMAL);
            }
        }
        return _csdkadobeCleanFont;
    }

    private AdobeCSDKTypeFace(){

    }

}
