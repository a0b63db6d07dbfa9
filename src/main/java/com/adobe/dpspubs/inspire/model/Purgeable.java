/*
 * Declares what a purgeable stored item must offer: persistence, identifiers, a root directory and
 * an access time. Setting the access time takes a ModificationKey.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.operation.OperationOwner;
import com.adobe.dpspubs.inspire.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

public interface Purgeable extends OperationOwner {
    public void persist() throws SQLException;
    public String getId();
    public String getLocalStorageId();

    public File getRoot();

    public long getLastAccessedTime();
    public void setLastAccessedTime(ModificationKey modKey, long time);
}
