/*
 * Represents a storage folder by a volume id plus lazily read size figures. Built from a folder,
 * it creates that folder; for any folder other than the app's external files directory it keeps a
 * persistent random id in a .volumeid file and adds a .nomedia file, while that directory gets the
 * id "internal". Built from an id and a byte count, it has no folder, so free space reads 0.
 * Equality and hashing use only the folder and the volume id.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

public class StorageLocation {
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;

    private final File _file;
    private String _volumeId;
    private Long _totalBytes;
    private final boolean _isInternal;

    StorageLocation(final File file) throws IOException {
        // Injection must run first because the rest of construction calls _fileUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _volumeId = null;
        _totalBytes = null;

        if(file == null) {
            throw new NullPointerException("file must not be null");
        }
        _file = file;
        // Only an exact match with the external files directory counts as internal; any other
        // folder, even one inside it, gets the id files.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));
        _fileUtils.ensureDirExists(_file);

        if(!_isInternal) {
            // if a folder has a file called .nomedia, it won't be searched for music / pictures


            // get the volume id file if it exists, or create it if not
            File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
            // An empty or unreadable id file is treated as absent and overwritten with a fresh
            // UUID; a failed write or .nomedia touch rethrows the IOException, which the factory
            // turns into null.
            boolean idFileAlreadyExists = volumeIdFile.exists();
            if(idFileAlreadyExists) {
                try {
                    final String line = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    if(line == null) {
                        // file is empty, so ignore the existing volume
                        idFileAlreadyExists = false;
                    } else {
                        _volumeId = line;
                    }
                } catch(IOException e) {
                    // file could not be read, so ignore the existing volume
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    idFileAlreadyExists = false;
                }
            }
            if(!idFileAlreadyExists) {
                final String volumeId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = volumeId;
                } catch(IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    throw e;
                }
            }

            File noMediaFile = _fileUtils.createFile(_file, ".nomedia");
            if(!noMediaFile.exists()) {
                try {
                    _fileUtils.touch(noMediaFile);
                } catch(IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        } else {
            _volumeId = "internal";
        }
    }

    /**
     * Describes a volume known only by id and size: no folder, never internal, and getTotalBytes
     * returns the given total without touching disk.
     */
    StorageLocation(final String volumeId, final long totalBytes) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId() {
        return _volumeId;
    }

    public long getTotalBytes() {
        // Reads the folder's total space on the first call and caches it for later calls.
        if(_totalBytes == null) {
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();
        }
        return _totalBytes;
    }

    public long getFreeBytes() {
        // query the usable space on every call, since it changes as the volume fills
        return _file == null ? 0 : _file.getUsableSpace();
    }

    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so the size and the internal flag play no part.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object obj) {

        if(obj instanceof StorageLocation) {
            final StorageLocation comparand = (StorageLocation)obj;
            return Objects.equal(this._file, comparand._file)
                    && Objects.equal(this._volumeId, comparand._volumeId)
                    ;
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("file", _file)
            .add("volumedId", _volumeId)
            .toString();
    }
}
