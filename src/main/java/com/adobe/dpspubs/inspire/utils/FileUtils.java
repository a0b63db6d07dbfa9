package com.adobe.dpspubs.inspire.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Purgeable;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * Exposes various utilities for working with Files
 *
 */
@Singleton
public class FileUtils {

	// Normalization forms, tried in this order
	private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = { Normalizer.Form.NFD, Normalizer.Form.NFC };

	/**
	 * Labels are read from string resources when the class is initialised, so the application must
	 * be able to serve resources by then. Index n is the unit for 1024^n bytes.
	 */
	private static final String[] FILE_SIZE_UNITS = { MainApplication.getResourceString(R.string.units_bytes),
			MainApplication.getResourceString(R.string.units_kilobytes),
			MainApplication.getResourceString(R.string.units_megabytes),
			MainApplication.getResourceString(R.string.units_gigabytes),
			MainApplication.getResourceString(R.string.units_terabytes) };

	@Inject
	public FileUtils() {
	}

	/**
	 * Returns the bytes of regular files deleted; null throws NullPointerException. With a filter
	 * only accepted files are removed and directories are kept; without one the whole tree goes.
	 * An interrupt stops the walk and returns the partial count.
	 */
	public long recursiveDelete(File dir, FileFilter filter) {
		if (dir == null) {
			throw new NullPointerException();
		}

		long deletedBytes = 0;
		try {
			if (dir.isDirectory()) {
				File[] children = dir.listFiles();
				if (children != null) {
					for (File child : children) {
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("recursiveDelete is interrupted");
						}
						deletedBytes += recursiveDelete(child, filter);
					}
				}
				if (filter == null) {
					deleteFile(dir);
				}
			} else if (filter == null || filter.accept(dir)) {
				// The length is read before deleting because a deleted file reports length 0; it
				// is subtracted back if deletion fails.
				deletedBytes += dir.length();
				if (!deleteFile(dir)) {
					deletedBytes -= dir.length();
				}
			}
		} catch (InterruptedException interruptedException) {
			//Thats OK! An InterruptedException does not need to be passed anywhere
		}

		return deletedBytes;
	}

	/**
	 * Executes {@link File#delete()} by first renaming the file with a unique
	 * name.
	 * 
	 * @param source
	 *            file to be deleted
	 * @return whether or not the file was deleted
	 */
	boolean deleteFile(File source) {
		if (source == null) {
			return false;
		}
		// rename the file to a unique name before deleting it
		File dest = new File(source.getAbsolutePath() + System.currentTimeMillis());
		// Reports success only if both the rename and the delete succeed; the suffix is the
		// current time in milliseconds.
		return (source.renameTo(dest) && dest.delete());
	}

	/**
	 * Get a {@link File} for a given absolute path.
	 * 
	 * @param path
	 *            to use for {@link File} construction
	 * @return The generated {@link File}
	 */
	public File createFile(String path) {
		return new File(path);
	}

	/**
	 * Get a {@link File} by appending a given <tt>name</tt> to a given
	 * <tt>dir</tt>
	 * 
	 * @param dir
	 *            to use as the base
	 * @param name
	 *            to append
	 * @return The generated {@link File}
	 */
	public File createFile(File dir, String name) {
		return new File(dir, name);
	}

	/**
	 * Appends the <tt>path</tt> to <tt>file</tt>.
	 * 
	 * @param file
	 *            A file to which the path will be appended.
	 * @param path
	 *            The part of the file path to be added to <tt>file</tt>.
	 * @return The resulting file
	 */
	public File appendPathToFile(File file, String path) {
		// Joins with the platform separator, so a path that already starts with a separator gives
		// a doubled one.
		return this.createFile(file.getAbsolutePath() + File.separatorChar + path);
	}

	public boolean pathExists(String path) {
		return new File(path).exists();
	}

	public boolean fileExists(File file) {
		return file.exists();
	}

	/**
	 * Attempts to normalize unicode characters in a filenames by checking the
	 * filesystem for each variation of normalization forms defined in
	 * {@link Normalizer.Form}
	 * 
	 * @param filePath
	 * @return Normalized version of the filename with valid unicode, or the
	 *         original if none are found to exist
	 */
	public String normalizeUnicodeInFilePath(String filePath) {
		String result = filePath;
		// Variants are searched only when the given path is missing; NFD is tried before NFC, and
		// a path already in a form skips that form.
		if (!this.pathExists(filePath)) {
			for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
				if (!Normalizer.isNormalized(filePath, form)) {
					String normalizedString = Normalizer.normalize(filePath, form);
					if (this.pathExists(normalizedString)) {
						result = normalizedString;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Gets the size of all files in a directory, recursively including all
	 * child directories.
	 *
	 * @param dir
	 *            the directory to get the size of
	 * @return total directory size in bytes
	 */
	public long getDirectorySize(File dir) {
		long size = 0;

		// Returns 0 for a missing path or when listing fails, for example on a plain file.
		if (dir.exists()) {
			long result = 0;
			File[] fileList = dir.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					// Recursive call if it's a directory
					if (fileList[i].isDirectory()) {
						result += getDirectorySize(fileList[i]);
					} else {
						// Sum the file size in bytes
						result += fileList[i].length();
					}
				}
				size = result; // return the file size
			}
		}

		return size;
	}

	/**
	 * Formats a file size into human readable format
	 *
	 * @param byteSize
	 *            file size in bytes
	 * @return the formatted number and the name of its unit
	 */
	public Pair<String, String> getReadableFileSize(long byteSize) {
		Pair<String, String> result;

		// Zero or negative sizes give "0" with an empty unit.
		if (byteSize <= 0) {
			result = new Pair<String, String>("0", "");
		} else {
			// The unit is floor(log1024 of size); for example 1536 gives index 1 and is shown as
			// "1.5". Sizes of 1024^5 bytes and above would index past the five labels.
			int unitIndex = (int) (Math.log10(byteSize) / Math.log10(FileUtils.FILE_SIZE_BASE));
			DecimalFormat format = new DecimalFormat("#,##0.#");
			result = new Pair<String, String>(format.format(byteSize / Math.pow(FileUtils.FILE_SIZE_BASE, unitIndex)), FILE_SIZE_UNITS[unitIndex]);
		}

		return result;
	}

	/**
	 * Checks to see if a file is read-only using the {@link EnvironmentCompat}
	 * storage state.
	 * 
	 * @param file
	 *            to check
	 * @return true if the file can be written to, false if not
	 */
	public boolean canWriteCompat(File file) {
		boolean result = false;
		if (file != null) {
			String state = EnvironmentCompat.getStorageState(file);
			// Mounted storage counts as writable; an unknown state falls back to the file's own
			// writable flag. A null file gives false.
			result = (Environment.MEDIA_MOUNTED.equals(state) || (EnvironmentCompat.MEDIA_UNKNOWN.equals(state) && file.canWrite()));
		}
		return result;
	}

	/**
	 * Concatenates a list of Strings into a valid {@link File} path.
	 * 
	 * @param args
	 *            comma separated list of directory names
	 * @return a {@link File} for the path generated
	 */
	public File buildPath(File baseFile, String... args) {
		// A null base makes the first name start the path; with no names the base is returned
		// unchanged.
		File result = baseFile;
		for (String s : args) {
			if (result == null) {
				result = new File(s);
			} else {
				result = new File(result, s);
			}
		}
		return result;
	}

	/**
	 * Ensures that the path denoted by this abstract pathname exists. If it
	 * doesn't already exist an attempt to create it is made.
	 * 
	 * @param dir
	 *            to check and create
	 * @return the directory, or null if it could not be created
	 */
	public File ensureDirExists(File dir) {
		File result = dir;
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				// mkdirs returns false when the directory already exists, for example after
				// another thread created it, so existence is checked again before treating it as a
				// failure.
				if (!dir.exists()) {
					DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
					result = null;
				}
			}
		}
		return result;
	}

	public String readFirstLine(File file, Charset charset) throws IOException {
		return Files.readFirstLine(file, charset);
	}
	
	public void write(byte[] from, File to) throws IOException {
		Files.write(from, to);
	}
	
	public void touch(File file) throws IOException {
		Files.touch(file);
	}
	
	public long getAvailableSpaceOnSdCard() {
		// get available space on the SD card, not the internal storage
		File sdcard = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(sdcard.getPath());
		return stat.getAvailableBytes();
	}

	/**
	 * Copy source file to the destination file
	 * 
	 * @param sourceFile
	 *            input file
	 * @param destFile
	 *            output file
	 * @throws IOException
	 */
	public void copy(File sourceFile, File destFile) throws IOException {
		FileChannel src = null;
		FileChannel dest = null;
		try {
			// If opening the destination throws, the finally block still closes the source
			// channel.
			src = new FileInputStream(sourceFile).getChannel();
			dest = new FileOutputStream(destFile).getChannel();
			src.transferTo(0, src.size(), dest);
		} finally {
			if (src != null) {
				src.close();
			}
			if (dest != null) {
				dest.close();
			}
		}
	}
	
	/**
	 * Copies resources missing in the destination from matching source resources.
	 *
	 * @return true if at least one resource was copied, false otherwise
	 */
	public boolean copyMatchingResourcesBetweenPurgeables(Purgeable sourcePurgeable, HashMap<String, Resource> sourceResourceMap, int hrefSourceFrontTrim, Purgeable destinationPurgeable, Collection<Resource> destinationResources, int hrefDestinationFrontTrim) throws IOException {
		DpsLog.v(DpsLogCategory.DOWNLOAD, "Copying files between two versions of a purgeable. Source purgeable %s has %d files and %d trim. Destination purgeable is %s and has %d files to compare and %d trim.", sourcePurgeable.getLocalStorageId(), sourceResourceMap.size(), hrefSourceFrontTrim, destinationPurgeable.getLocalStorageId(), destinationResources.size(), hrefDestinationFrontTrim);

		String sourceRootPath = sourcePurgeable.getRoot().getAbsolutePath();
		String destinationRootPath = destinationPurgeable.getRoot().getAbsolutePath();
		boolean resourceCopied = false;

		for (Resource destinationResource : destinationResources) {
			// Paths are hrefs minus a leading trim, appended directly to the root, so the
			// remaining href must start with a separator.
			String path = destinationResource.href.substring(hrefDestinationFrontTrim);
			File destinationFile = this.createFile(destinationRootPath + path);
			if (!destinationFile.exists()) {
				// Source resources are matched by MD5, and copying happens only when the
				// destination file is missing and all three lengths agree.
				Resource sourceResource = sourceResourceMap.get(destinationResource.md5);
				if (sourceResource != null) {
					path = sourceResource.href.substring(hrefSourceFrontTrim);
					File sourceFile = this.createFile(sourceRootPath + path);
					if (sourceFile.exists() && sourceFile.length() == sourceResource.length && sourceResource.length == destinationResource.length) {
						DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Copying matching resource \"%s\" from \"%s\" to \"%s\".",  destinationResource.href, sourceFile, destinationFile);
						// ensure parent directories exist
						destinationFile.getParentFile().mkdirs();
						copy(sourceFile, destinationFile);
						resourceCopied = true;
					}
				}
			}
		}
		
		return resourceCopied;
	}

	public String getEscapedPath(String path) {
		return UrlEscapers.urlFragmentEscaper().escape(path);
	}

	// MEASUREMENTS
	private static final double FILE_SIZE_BASE = 1024.0;
}
