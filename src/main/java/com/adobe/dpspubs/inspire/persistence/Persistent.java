/*
 * Contract for objects that persist themselves and may need post-construction setup.
 */
package com.adobe.dpspubs.inspire.persistence;

import java.sql.SQLException;

public interface Persistent
{
	public boolean shouldPostConstruct();
	public void postConstruct();
	public void persist() throws SQLException;
}
