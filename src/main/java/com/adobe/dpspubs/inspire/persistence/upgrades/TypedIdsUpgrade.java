/*
 * Rewrites stored identifiers in place so that each one carries a type prefix, and turns
 * publication references into 'urn:' values. Each table is updated only when it exists, and
 * SQLite's || concatenation prepends the prefix to the current column value. Link tables have
 * their reference columns prefixed, and entity tables have their own id and publicationId
 * prefixed. Each run prepends again, so the method must run only once on a given database.
 */
package com.adobe.dpspubs.inspire.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.adobe.dpspubs.inspire.persistence.UpgradeHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class TypedIdsUpgrade
{	
	/**
	 * db must be open and writable. The statements run one after another, and each one updates
	 * every row of its table.
	 */
	public static void execute(SQLiteDatabase db)
	{		
		// Skipping absent tables lets the upgrade run on databases that never created some of
		// these tables.
		if (UpgradeHelper.tableExists(db, "collection"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "collectionelement"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "layoutcardtemplate"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "pagedchunk"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "tile"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "articlesharedresource"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
		}
		
		if (UpgradeHelper.tableExists(db, "publication"))
		{		
			// For example, id '42' becomes 'Publication::::42' and publicationId 'abc' becomes
			// 'urn:abc'. In SQLite, NULL || text is NULL, so null columns stay null.
			SQLiteInstrumentation.execSQL(db,"UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		// The collection table is updated a second time, here for its own id and publicationId.
		// Its layoutId was already prefixed in the first step, so each row ends up with both
		// changes.
		if (UpgradeHelper.tableExists(db, "collection"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "layout"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "cardtemplate"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "article"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "banner"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
		
		if (UpgradeHelper.tableExists(db, "sharedresource"))
		{		
			SQLiteInstrumentation.execSQL(db,"UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
		}
	}
}
