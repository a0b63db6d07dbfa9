/*
 * Reads a key=value text file at the root of external storage into an in-memory map, at most once
 * per instance. Keys are trimmed and lowercased, values are trimmed, and lines without an equals
 * sign are ignored.
 */
package com.adobe.dpspubs.inspire.utils;

import android.os.Environment;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads backdoor settings from a key=value file on external storage.
 */
@Singleton 
public class BackdoorUtils {
	/**
	 * Resolved once, when the class loads, from the external storage directory at that moment.
	 */
	private static final String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";

	/**
	 * Loads the backdoor file from disk, once.
	 */
    public synchronized void loadBackdoorFile() {
    	// The flag is set before reading, so a missing or unreadable file is not tried again on
    	// later calls.
    	if(_isLoaded.compareAndSet(false, true)) {
			try {
				File backdoorFile = new File(BACKDOOR_FILE_PATH);
				if(backdoorFile.exists()) {
					FileReader filereader = new FileReader(backdoorFile);
					BufferedReader br = new BufferedReader(filereader);
	
					try {
						String line = br.readLine();
						while(line != null) {
							String key = getKeyFromLineEntry(line);
							String value = getValueFromLineEntry(line);
							if(key != null && value != null) {
								// A later line with the same key in any case replaces an earlier
								// one; for example, "Foo = Bar" stores key foo with value Bar.
								_settings.put(key.toLowerCase(), value);
								DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
							}
							line = br.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						br.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    private String getKeyFromLineEntry(String input) {
    	int delimeterIndex = input.indexOf("=");
    	// Splits at the first equals sign, so in a=b=c the key is a and the value is b=c, and a
    	// line ending in = yields an empty value.
    	return (delimeterIndex > -1) ? input.substring(0, delimeterIndex).trim() : null;
    }
    
    private String getValueFromLineEntry(String input) {
    	int delimeterIndex = input.indexOf("=");
    	return (delimeterIndex > -1 && delimeterIndex < input.length()) ? input.substring(delimeterIndex + 1).trim() : null;
    }
    
    @Inject
    public BackdoorUtils() {}

    /**
     * Filled by loadBackdoorFile, which writes it only while holding the instance lock.
     */
    private Map<String, String> _settings = new HashMap<String, String>();
    private AtomicBoolean _isLoaded = new AtomicBoolean(false);    
}
