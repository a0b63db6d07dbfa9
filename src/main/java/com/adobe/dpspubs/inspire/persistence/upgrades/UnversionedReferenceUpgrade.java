package com.adobe.dpspubs.inspire.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.dpspubs.inspire.persistence.UpgradeHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Seeds the unversionedreference table with one row per distinct entityId from the publication and
 * collection tables.
 */
public class UnversionedReferenceUpgrade
{
	public static void execute(SQLiteDatabase db)
	{
		// create new table
				SQLiteInstrumentation.execSQL(db,"CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
		
		// upgrade publication table
				upgradeTable(db, "publication");
				// upgrade collection table
				upgradeTable(db, "collection");
    }
			
    /**
     * Does nothing when the table is missing. For each distinct entityId, both currentVersion and
     * latestVersion are set to the id of the most recently published row.
     */
    private static void upgradeTable(SQLiteDatabase db, String table)
			{
				// only read data if table exists
				if (UpgradeHelper.tableExists(db, table))
				{
					Cursor cIds = null;
					try
					{
						// The distinct query gives each entityId once, so each one is inserted
						// only once.
						cIds = SQLiteInstrumentation.query(db, true, table, new String[]{"entityId"}, null, null, null, null, null, null);
						while (cIds.moveToNext())
						{
							String entId = cIds.getString(0);
			
							Cursor cData = null;
							try
							{
								cData = SQLiteInstrumentation.query(db, false, table, new String[]{"id", "published"}, "`entityId` = ?", new String[]{entId}, null, null, "published DESC", null);
								// The result is not checked; an entityId always has at least one
								// row, since it was just read from this same table.
								cData.moveToFirst();
								String verId = cData.getString(0);
				
								// create an sql string to say which is the current version and which is the latest version
								StringBuilder sb = new StringBuilder();
								sb.append("INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);");
									
								// execute the created sql string to write data to unversionedReference table
								SQLiteInstrumentation.execSQL(db,sb.toString(), new Object[]{entId, verId, verId});
							}
							finally
							{
								// Closed in finally so that a failed insert does not leak the
								// inner cursor.
								if (cData != null)
									cData.close();
							}
						}
					}
					finally
					{
						if (cIds != null)
							cIds.close();
					}
				}
			}
}
