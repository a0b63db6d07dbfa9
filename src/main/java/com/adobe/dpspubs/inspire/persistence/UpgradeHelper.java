/*
 * Brings stored data forward when the app runs a newer viewer build or opens an older database
 * schema. upgradeViewer compares the viewer version stored under oldViewerVersion in UpgradePrefs
 * with the running one. It schedules one-time file clean-ups on the BackgroundExecutor and, when
 * the versions differ, either records a fresh install or re-registers the device. It then stores
 * the running version, so the next launch sees no change. upgradeDatabase takes integer schema
 * versions and runs, in ascending order, every migration block whose threshold is above
 * oldVersion, using tableExists and columnExists to skip steps for missing tables or columns. The
 * three clean-up Runnables share UpgradePrefs flags that record whether each clean-up has
 * finished, which keeps them from repeating.
 */
package com.adobe.dpspubs.inspire.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.AnalyticsAppEvents;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.persistence.upgrades.TypedIdsUpgrade;
import com.adobe.dpspubs.inspire.persistence.upgrades.UnversionedReferenceUpgrade;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.SharedPreferencesFactory;
import com.adobe.dpspubs.inspire.utils.StorageUtils;
import com.adobe.dpspubs.inspire.utils.Version;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for running any upgrade logic that it needs to in order to
 * deal with upgrading from one version to another.  There are two parts to upgrading:
 *
 * In upgradeViewer:
 * If we need to perform upgrade actions to deal with some released version, put the upgrades
 * inside an IF on the version number of the previous release.
 *
 * In upgradeDatabase:
 * If we make a change to the database create statements we will need to put the upgrades inside
 * an IF on the version number of the database version.  Inside that if, we need the code to
 * update the database.
 */
@Singleton
public class UpgradeHelper
{
    /**
     * Used only by upgradeViewer, which queues device re-registration when upgrading from viewer
     * versions below the two thresholds there.
     */
    @Inject
    EntitlementService _entitlementService;

    /**
     * Supplies the segment name that the schema 26 step appends to the stored publication and
     * collection latestVersion values.
     */
    @Inject
    SettingsService _settingsService;

    /**
     * Source of every SharedPreferences file read here. UpgradePrefs holds the stored viewer
     * version and the clean-up flags, EntitlementPrefs is probed to tell a fresh install from an
     * upgrade, and DevicePrefs is cleared on upgrades from below 2015.0.
     */
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    /**
     * Does the recursive deletes in all three clean-up Runnables and builds the legacy folder
     * paths under the external files directory.
     */
    @Inject
    FileUtils _fileUtils;

    /**
     * Lists the external storage directories and image-loader cache directories that the classic
     * clean-up deletes.
     */
    @Inject
    StorageUtils _storageUtils;

    /**
     * Receives the install event, which is sent only on the fresh-install path of upgradeViewer.
     */
    @Inject
    AnalyticsAppEvents _appEvents;

    /**
     * Runs the clean-up Runnables off the calling thread, so upgradeViewer returns before any file
     * is deleted and the done flags are written later.
     */
    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Schedules the clean-ups on every call, before the version check, because each one is guarded
     * by its own preference flag rather than by the version. For example, a launch whose version
     * is unchanged still restarts an unfinished classic clean-up. Only after that does it decide
     * between fresh install and upgrade.
     */
    public void upgradeViewer()
    {
        Version currentVersion = Version.fromString(MainApplication.getViewerVersion());
        // Reads 0.0.0 when nothing has been stored yet; together with oldPreferencesFound, this
        // marks a fresh install.
        Version oldVersion = getOldVersion();

        // Clean up residue legacy viewer files if we have not done so far
        cleanUpLegacyViewerFoliosIfNeeded();

        // Clean up old image files used before image downsampling was added
        cleanUpForImageDownsamplingIfNeeded();

        // Clean up old classic viewer residue
        cleanUpClassicViewerFoliosIfNeeded(oldVersion);

        // Equal versions mean nothing to do. setCurrentVersion is reached only inside this branch,
        // so the stored value changes only when the running version differs from it.
        if (!oldVersion.equals(currentVersion))
        {
            // A stored 0.0.0 also results whenever oldViewerVersion was never written, so the
            // entitlement probe decides. If EntitlementPrefs holds a value, the launch is handled
            // as an upgrade from 0.0.0, which is below both thresholds further down, so both
            // upgrade blocks run.
            if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) // fresh install
            {
                // fresh install logic
                setCurrentVersion();

                // Sent once per install: setCurrentVersion just above makes the next launch see
                // matching versions, so this branch is not entered again.
                _appEvents.trackInstall();
            }
            else
            {
                // upgrade logic
                if (oldVersion.compareTo(new Version(2015, 0)) < 0)
                {
                    // Upgrades from below 2015.0 re-register the device and then lose everything
                    // in DevicePrefs. They also pass the 2016.1 test below, so
                    // queueReregisterDevice is called twice on that path.
                    _entitlementService.queueReregisterDevice();

                    // clear followed by apply empties DevicePrefs in memory at once and writes the
                    // empty file to disk asynchronously.
                    _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply();
                }

                // Versions at or above 2015.0 but below 2016.1 reach only this re-registration and
                // keep their DevicePrefs.
                if (oldVersion.compareTo(new Version(2016, 1)) < 0)
                {
                    _entitlementService.queueReregisterDevice();
                }

                // Written after the upgrade steps, so later launches read the running version and
                // skip this whole branch.
                setCurrentVersion();
            }
        }
    }

    /**
     * Each block is an independent if rather than an else-if, so an upgrade from 3 runs the blocks
     * for 4, 5, 6, 20 and every later threshold in turn, each one seeing the schema the earlier
     * ones left. newVersion appears only as suffix text on ids and references. Because it is the
     * target version rather than the block's threshold, every block that appends it adds the same
     * text, for example '-30' from both the 25 and 30 blocks when upgrading from 24 to 30.
     */
    public void upgradeDatabase(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // Rebuilds article and otherfoliopart so that each declares localStorageId as its primary
        // key. SQLite's ALTER cannot add a constraint, so each table is copied into a _temp table,
        // dropped and renamed.
        if (oldVersion < 2)
        {
            // modify article table
            if (tableExists(db, "article"))
            {
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                // SELECT * copies by position, so the old article must have exactly these 41
                // columns in this order. A different count makes the INSERT fail, a different
                // order puts values in the wrong columns, and two rows sharing a localStorageId
                // break the new key.
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            // modify otherfoliopart table
            if (tableExists(db, "otherfoliopart"))
            {
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                // Same positional copy as for article, here with 14 columns, and with the same
                // need for unique localStorageId values.
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // delete partdownload table
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        // Every ALTER in these early blocks is guarded by tableExists because ALTER on a missing
        // table fails. Each table changed in blocks 2 to 6 is dropped again by the 20 or 21 block,
        // so their changes last only until those blocks run.
        if (oldVersion < 3)
        {
            if (tableExists(db, "folio"))
            {
                // ADD COLUMN leaves both new columns NULL for existing rows; this block fills in
                // no values.
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        if (oldVersion < 4)
        {
            if (tableExists(db, "article"))
            {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }

            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");

                // isFree 1 maps to 'free', 0 copies entitlementType, and any other value, NULL
                // included, gives NULL. Rows with installedVersion -1 or NULL fail the WHERE and
                // keep NULL.
                String updateString = "UPDATE `folio` SET `downloadEntitlementType` = CASE " +
                    "`isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END " +
                    "WHERE `installedVersion` > -1;";
                db.execSQL(updateString);
            }
        }

        if (oldVersion < 5)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (oldVersion < 6)
        {
            if (tableExists(db, "folio"))
            {
                // Add shouldPersist column and set to true
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // ALTER ... ADD leaves the new column NULL on existing rows, so each shouldPersist
                // column is filled with 1 right after it is added, here and for the other three
                // tables.
                db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");

                // Add volumeId column
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");

                // Clear out localRoot if it was not installed
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");

                // Set volumeId to "internal" if folio has been installed
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }

            // Unlike folio, article, section and otherfoliopart get volumeId with no value filled
            // in, so it stays NULL on their existing rows.
            if (tableExists(db, "article"))
            {
                // Add shouldPersist column and set to true
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");

                // Add volumeId column
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(db, "section"))
            {
                // Add shouldPersist column and set to true
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");

                // Add volumeId column
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(db, "otherfoliopart"))
            {
                // Add shouldPersist column and set to true
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");

                // Add volumeId column
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // Drops the folio-era tables with IF EXISTS, so a database that never had some of them
        // does not fail. Any upgrade from below 20 leaves none of them behind.
        if (oldVersion < 20)
        {
            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");

            db.execSQL("DROP TABLE IF EXISTS `folio`;");
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `section`;");
            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");

            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");

            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");

            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
        }

        // Drops the next set of tables, again tolerating absent ones. An upgrade from below 21
        // reaches the later blocks only after all of these drops.
        if (oldVersion < 21)
        {
            db.execSQL("DROP TABLE IF EXISTS `article`;");
            db.execSQL("DROP TABLE IF EXISTS `banner`;");
            db.execSQL("DROP TABLE IF EXISTS `cardtemplate`;");
            db.execSQL("DROP TABLE IF EXISTS `collection`;");
            db.execSQL("DROP TABLE IF EXISTS `collectionelement`;");
            db.execSQL("DROP TABLE IF EXISTS `layout`;");
            db.execSQL("DROP TABLE IF EXISTS `layoutcardtemplate`;");
            db.execSQL("DROP TABLE IF EXISTS `publication`;");
            db.execSQL("DROP TABLE IF EXISTS `pagedchunk`;");
            db.execSQL("DROP TABLE IF EXISTS `tile`;");
        }

        if (oldVersion < 22)
        {
            // Has work only when the article table is present. An upgrade from below 21 drops it
            // in the block just above and nothing recreates it before this call, so rows are
            // touched only when oldVersion is exactly 21.
            updateContentHref(db);
        }

        if (oldVersion < 23)
        {
            TypedIdsUpgrade.execute(db);

            UnversionedReferenceUpgrade.execute(db);

            // pinState is filled with 0 and allowDownload with 1 straight after each ADD because
            // existing rows would otherwise hold NULL.
            if (tableExists(db, "collection"))
            {
                // Add pinState column and set to unpinned
                db.execSQL("ALTER TABLE `collection` ADD `pinState` INTEGER;");
                db.execSQL("UPDATE `collection` SET `pinState` = 0;");

                // Add allowDownload column and set to true
                db.execSQL("ALTER TABLE `collection` ADD `allowDownload` SMALLINT;");
                db.execSQL("UPDATE `collection` SET `allowDownload` = 1;");
            }
        }

        if (oldVersion < 24)
        {
            // Adds the five download-related columns to collection. The 25 block copies them into
            // filteredcollectiondata and leaves them out of the rebuilt collection table.
            if (tableExists(db, "collection"))
            {
                // Add lastAccessedTime column and set to 0
                db.execSQL("ALTER TABLE `collection` ADD `lastAccessedTime` BIGINT;");
                db.execSQL("UPDATE `collection` SET `lastAccessedTime` = 0;");

                // Add tempRoot column and set to null
                db.execSQL("ALTER TABLE `collection` ADD `tempRoot` BLOB;");
                db.execSQL("UPDATE `collection` SET `tempRoot` = NULL;");

                // Add localStorageId column and set to null
                db.execSQL("ALTER TABLE `collection` ADD `localStorageId` VARCHAR;");
                db.execSQL("UPDATE `collection` SET `localStorageId` = NULL;");

                // Add localRoot column and set to null
                db.execSQL("ALTER TABLE `collection` ADD `localRoot` BLOB;");
                db.execSQL("UPDATE `collection` SET `localRoot` = NULL;");

                // Add downloadFlags column and set to NOTHING
                db.execSQL("ALTER TABLE `collection` ADD `downloadFlags` INTEGER;");
                db.execSQL("UPDATE `collection` SET `downloadFlags` = 0;");
            }

            // Delete the disk cache
            DiskCache.Factory factory = new InternalCacheDiskCacheFactory(MainApplication.getAppContext());
            // InternalCacheDiskCacheFactory builds Glide's disk cache in the app's internal cache
            // directory, and clear removes its entries. This runs for every upgrade from below 24,
            // even when no collection table exists.
            DiskCache cache = factory.build();
            cache.clear();
        }

        if (oldVersion < 25)
        {
            // Adds importance and advertiser to article. Only importance is added to banner here,
            // and neither column is added to collection.
            if (tableExists(db, "article"))
            {
                // Add importance column
                db.execSQL("ALTER TABLE `article` ADD `importance` VARCHAR;");

                // Add advertiser column
                db.execSQL("ALTER TABLE `article` ADD `advertiser` VARCHAR;");
            }

            if (tableExists(db, "banner"))
            {
                // Add importance column
                db.execSQL("ALTER TABLE `banner` ADD `importance` VARCHAR;");
            }

            // latestVersion is refilled from id before the suffix is appended, so SUBSTR reads the
            // id without '-newVersion'. Swapping these two updates would copy the suffix into
            // latestVersion.
            if (tableExists(db, "collection"))
            {
                // Add restrictedContentMetadataMap column and set to null
                db.execSQL("ALTER TABLE `collection` ADD `restrictedContentMetadataMap` BLOB;");
                db.execSQL("UPDATE `collection` SET `restrictedContentMetadataMap` = NULL;");

                // Put the latest version back into the latestVersion column
                db.execSQL("UPDATE `collection` SET `latestVersion` = SUBSTR(`id`, 15) WHERE `latestVersion` IS NULL;");

                // Append the new version to each ID
                db.execSQL("UPDATE `collection` SET `id` = `id` || '-" + newVersion + "';");
            }

            // collectionId gets the same '-newVersion' suffix as collection.id just above, so
            // junction rows still point at the renamed collections. contentElementId gets its type
            // prefix only on ARTICLE and BANNER rows; FILTERED_COLLECTION rows keep their id.
            if (tableExists(db, "collectionelement"))
            {
                // Append the new version to each collection ID in the junction table
                db.execSQL("UPDATE `collectionelement` SET `collectionId` = `collectionId` || '-" + newVersion + "';");

                // Change the element type
                db.execSQL("UPDATE `collectionelement` SET `contentElementType` = 'FILTERED_COLLECTION' WHERE `contentElementType` = 'VIEW';");

                // Concatenate the type in front of the element id
                db.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Article::::' || `contentElementId` WHERE `contentElementType` = 'ARTICLE';");
                db.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Banner::::' || `contentElementId` WHERE `contentElementType` = 'BANNER';");
            }

            // Suffixed like collectionelement, so pagedchunk's collectionId still matches the
            // rewritten collection ids.
            if (tableExists(db, "pagedchunk"))
            {
                // Append the new version to each collection ID in the junction table
                db.execSQL("UPDATE `pagedchunk` SET `collectionId` = `collectionId` || '-" + newVersion + "';");
            }

            // Both flags are set while currentVersion still begins with 'Collection::::'. The
            // rewrites further down add the 'Filtered' prefix, after which these LIKE filters
            // would match nothing, so this order must be kept.
            if (tableExists(db, "unversionedreference"))
            {
                // Add tryAutoUpdate column and set to false
                db.execSQL("ALTER TABLE `unversionedreference` ADD `tryAutoUpdate` SMALLINT;");
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 0;");

                // Set tryAutoUpdate to true where currentVersion is a collection
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';");

                // Add forceAutoUpdate column and set to false
                db.execSQL("ALTER TABLE `unversionedreference` ADD `forceAutoUpdate` SMALLINT;");
                db.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 0;");

                // Set forceAutoUpdate to true where currentVersion is a collection
                db.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';");

                // For collection references prefix Filtered, append the new version
                // and put NO_HASH in as the hash
                String updateCurrentQuery = "UPDATE `unversionedreference` " +
                    "SET `currentVersion` = 'Filtered' || `currentVersion` || '-" + newVersion + "' || '::::NO_HASH' " +
                    "WHERE `currentVersion` LIKE 'Collection::::%';";
                // Example with newVersion 25: 'Collection::::/a' becomes
                // 'FilteredCollection::::/a-25::::NO_HASH'. The latestVersion update below filters
                // on latestVersion itself, so each column is rewritten only when its own value is
                // a collection reference.
                db.execSQL(updateCurrentQuery);

                String updateLatestQuery = "UPDATE `unversionedreference` " +
                    "SET `latestVersion` = 'Filtered' || `latestVersion` || '-" + newVersion + "' || '::::NO_HASH' " +
                    "WHERE `latestVersion` LIKE 'Collection::::%';";
                db.execSQL(updateLatestQuery);
            }

            // Moves download state out of collection. filteredcollectiondata gets one row per
            // collection, keyed by the rewritten id, and collection is rebuilt without those
            // columns.
            if (tableExists(db, "collection"))
            {
                // Create the new filtered collection data table
                db.execSQL("CREATE TABLE `filteredcollectiondata` (`collectionId` VARCHAR , `pinState` INTEGER , `lastAccessedTime` BIGINT , `tempRoot` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , `downloadFlags` INTEGER , `visibilityMap` BLOB , `visibilityHash` VARCHAR , PRIMARY KEY (`collectionId`) );");

                // Copy the download related columns
                db.execSQL("INSERT INTO 'filteredcollectiondata' (`collectionId`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags`) " +
                    "SELECT `id`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags` " +
                    "FROM `collection`;");

                // Append Filtered and NO_HASH to the collection ids
                String updateCollectionIdQuery = "UPDATE `filteredcollectiondata` " +
                    "SET `collectionId` = 'Filtered' || `collectionId` || '::::NO_HASH';" ;
                // Example: collection id 'X', already suffixed to 'X-25' above, becomes
                // 'FilteredX-25::::NO_HASH'. That is the value the unversionedreference rewrite
                // produces from a reference equal to 'X', so the IN lookup in the 26 block can
                // still match references to these rows.
                db.execSQL(updateCollectionIdQuery);

                db.execSQL("UPDATE `filteredcollectiondata` SET `visibilityMap` = NULL;");
                db.execSQL("UPDATE `filteredcollectiondata` SET `visibilityHash` = NULL;");

                // Copy over the collection table, abandon the download related columns
                db.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , `horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , `readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , `openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , `importance` VARCHAR , `advertiser` VARCHAR ," +
                    " PRIMARY KEY (`id`) );");
                // Both column lists are explicit, so values land by name. importance and
                // advertiser exist only in the new table and start as NULL. The download columns
                // stay behind in the old collection, which is dropped next, so
                // filteredcollectiondata keeps the only copy of them.
                String insertQuery = "INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, " +
                    "`findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, " +
                    "`abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, " +
                    "`isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, " +
                    "`id`, `entityId`, `publicationId`, `latestVersion`, " +
                    "`name`, `version`, `published`, `created`, `modified`, `isShell`) " +
                "SELECT `openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, " +
                    "`findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, " +
                    "`abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, " +
                    "`isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, " +
                    "`id`, `entityId`, `publicationId`, `latestVersion`, " +
                    "`name`, `version`, `published`, `created`, `modified`, `isShell` " +
                "from `collection`;";
                db.execSQL(insertQuery);
                db.execSQL("DROP TABLE `collection`;");
                db.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
            }
        }

        if (oldVersion < 26)
        {
            if (tableExists(db, "publication"))
            {
                // Add deviceSegment property to config url
                String updateQuery = "UPDATE `publication` " +
                    "SET `latestVersion` = `latestVersion` || '?deviceSegment=" +
                    _settingsService.getSegmentName() + "';";
                // Appends '?deviceSegment=' and the segment name to every publication
                // latestVersion without checking for an existing query string. The name is read
                // from SettingsService when the migration runs.
                db.execSQL(updateQuery);
            }

            // The update for values that already contain '?' must run first. It appends
            // '&deviceSegment=...', and those rows still contain '?' afterwards, so the second
            // update, which appends '?deviceSegment=...' only where '?' is absent, skips them.
            // Example with segment S: 'p/c' becomes 'p/c?deviceSegment=S' and 'p/c?a=1' becomes
            // 'p/c?a=1&deviceSegment=S'.
            if (tableExists(db, "collection"))
            {
                // Add deviceSegment property to urls that already have query args
                String updateQuery1 = "UPDATE `collection` " +
                    "SET `latestVersion` = `latestVersion` || '&deviceSegment=" +
                    _settingsService.getSegmentName() + "' " +
                    "WHERE `latestVersion` LIKE '%?%';";
                db.execSQL(updateQuery1);

                // Add deviceSegment property to urls that do not have query args
                String updateQuery2 = "UPDATE `collection` " +
                    "SET `latestVersion` = `latestVersion` || '?deviceSegment=" +
                    _settingsService.getSegmentName() + "' " +
                    "WHERE `latestVersion` NOT LIKE '%?%';";
                db.execSQL(updateQuery2);
            }

            // Needs both tables because the second update looks up ids in filteredcollectiondata.
            // A reference is switched to auto-update when its currentVersion equals the
            // collectionId of a row with pinState 0, which relies on the matching id forms the 25
            // block wrote.
            if (tableExists(db, "unversionedreference") && tableExists(db, "filteredcollectiondata"))
            {
                // Turn autoupdate on for publications
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");

                // Turn autoupdate on for unpinned collections
                String updateAutoUpdate = "UPDATE `unversionedreference` " +
                    "SET `tryAutoUpdate` = 1 " +
                    "WHERE `currentVersion` IN " +
                    "(SELECT `collectionId` FROM `filteredcollectiondata` WHERE `pinState` == 0);";
                db.execSQL(updateAutoUpdate);
            }
        }

        if (oldVersion < 27)
        {
            // Existing publications get isSearchEnabled 0 because ADD leaves them NULL; searchHref
            // stays NULL.
            if (tableExists(db, "publication"))
            {
                // Add the searchHref column
                db.execSQL("ALTER TABLE `publication` ADD `searchHref` VARCHAR;");

                // Add the isSearchEnabled column
                db.execSQL("ALTER TABLE `publication` ADD `isSearchEnabled` SMALLINT;");
                db.execSQL("UPDATE `publication` SET `isSearchEnabled` = 0;");

                // Turn autoupdate on for publications
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
            }

            if (tableExists(db, "unversionedreference"))
            {
                // Turn autoupdate on for publications
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
            }

            // Both column lists name every column, so the copy maps values by name even though the
            // new table orders them differently. Rebuilding is the only way to reorder, because
            // SQLite's ALTER can only append columns.
            if (tableExists(db, "collection"))
            {
                // Rebuild the table with the new column order
                db.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , `horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , `readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , `openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                String insertQuery = "INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, " +
                        "`findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, " +
                        "`abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, " +
                        "`isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, " +
                        "`entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, " +
                        "`isShell`) " +
                        "SELECT `openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, " +
                        "`findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, " +
                        "`abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, " +
                        "`thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, " +
                        "`publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` " +
                        "from `collection`;";
                db.execSQL(insertQuery);
                db.execSQL("DROP TABLE `collection`;");
                db.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
            }

            // Same rebuild as for collection. The INSERT fails if the old banner lacks any column
            // named in the SELECT, advertiser and importance included.
            if (tableExists(db, "banner"))
            {
                // Rebuild the table with the new column order
                db.execSQL("CREATE TABLE `banner_temp` (`adType` VARCHAR , `adCategory` VARCHAR , `tapAction` VARCHAR , `webLinkUrl` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                String insertQuery = "INSERT INTO `banner_temp` (`adType`, `adCategory`, `tapAction`, `webLinkUrl`, " +
                        "`title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, " +
                        "`advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, " +
                        "`id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, " +
                        "`isShell`) " +
                        "SELECT `adType`, `adCategory`, `tapAction`, `webLinkUrl`, " +
                        "`title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, " +
                        "`advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, " +
                        "`id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, " +
                        "`isShell` " +
                        "from `banner`;";
                db.execSQL(insertQuery);
                db.execSQL("DROP TABLE `banner`;");
                db.execSQL("ALTER TABLE `banner_temp` RENAME TO `banner`;");
            }

            // Same rebuild for article. The old table must already hold every selected column,
            // including contentHref and manifestHref, which updateContentHref relies on.
            if (tableExists(db, "article"))
            {
                // Rebuild the table with the new column order
                db.execSQL("CREATE TABLE `article_temp` (`downloadSize` BIGINT , `lastAccessedTime` BIGINT , `hideFromBrowsePage` SMALLINT , `pages` INTEGER , `smoothScrolling` SMALLINT , `dimensions` BLOB , `formatVersion` BLOB , `tempRoot` BLOB , `localStorageId` VARCHAR , `migrated` SMALLINT , `localRoot` BLOB , `collectionData` TEXT , `contentHref` VARCHAR , `manifestHref` VARCHAR , `productIdsHref` VARCHAR , `downloadFlags` INTEGER , `accessState` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                String insertQuery = "INSERT INTO `article_temp` (`downloadSize` , `lastAccessedTime` , `hideFromBrowsePage`, `pages` , `smoothScrolling`, " +
                        "`dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, `migrated`, `localRoot`, `collectionData` , " +
                        "`contentHref`, `manifestHref`, `productIdsHref`, " +
                        "`downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, " +
                        "`socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, " +
                        "`version`, `published`, `created`, `modified`, `isShell`)" +
                        "SELECT `downloadSize` , `lastAccessedTime` , `hideFromBrowsePage`, `pages` , `smoothScrolling`, " +
                        "`dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, `migrated`, `localRoot`, `collectionData` , " +
                        "`contentHref`, `manifestHref`, `productIdsHref`, " +
                        "`downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, " +
                        "`socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, " +
                        "`version`, `published`, `created`, `modified`, `isShell` " +
                        "from `article`;";
                db.execSQL(insertQuery);
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            // Runs after the rebuild, so these columns are appended after the reordered ones and
            // their existing rows start as NULL.
            if (tableExists(db, "article"))
            {
                // Add articleText column
                db.execSQL("ALTER TABLE `article` ADD `articleText` VARCHAR;");

                // New columns to enable ads in articles
                db.execSQL("ALTER TABLE `article` ADD `adType` VARCHAR;");
                db.execSQL("ALTER TABLE `article` ADD `adCategory` VARCHAR;");

                // Add socialSharingImageHref column
                db.execSQL("ALTER TABLE `article` ADD `socialSharingImageHref` BLOB;");

                // Add availabilityDate column
                db.execSQL("ALTER TABLE `article` ADD `availabilityDate` VARCHAR;");

                // Add keywords column
                db.execSQL("ALTER TABLE `article` ADD `keywords` BLOB;");

                // Add url column
                db.execSQL("ALTER TABLE `article` ADD `url` VARCHAR;");

                // Add isTrustedContent column
                db.execSQL("ALTER TABLE `article` ADD `isTrustedContent` INTEGER;");
            }

            // Collection gets the same four columns added to article just above, plus isIssue, all
            // appended after its rebuild and all left NULL on existing rows.
            if (tableExists(db, "collection"))
            {
                // Add socialSharingImageHref column
                db.execSQL("ALTER TABLE `collection` ADD `socialSharingImageHref` BLOB;");

                // Add availabilityDate column
                db.execSQL("ALTER TABLE `collection` ADD `availabilityDate` VARCHAR;");

                // Add keywords column
                db.execSQL("ALTER TABLE `collection` ADD `keywords` BLOB;");

                // Add url column
                db.execSQL("ALTER TABLE `collection` ADD `url` VARCHAR;");

                // Add isIssue column
                db.execSQL("ALTER TABLE `collection` ADD `isIssue` INTEGER;");
            }
        }

        // Only socialSharingImageHref is probed, and its presence is taken to mean all four banner
        // columns exist. ALTER ... ADD of a column that already exists fails in SQLite, so without
        // the probe this block would fail on databases that already have it.
        if (oldVersion < 28)
        {
            // Only add the columns if they are still missing
            if (tableExists(db, "banner") && !columnExists(db, "banner", "socialSharingImageHref"))
            {
                // Add socialSharingImageHref column
                db.execSQL("ALTER TABLE `banner` ADD `socialSharingImageHref` BLOB;");

                // Add availabilityDate column
                db.execSQL("ALTER TABLE `banner` ADD `availabilityDate` VARCHAR;");

                // Add keywords column
                db.execSQL("ALTER TABLE `banner` ADD `keywords` BLOB;");

                // Add url column
                db.execSQL("ALTER TABLE `banner` ADD `url` VARCHAR;");
            }
        }

        if (oldVersion < 29)
        {
            // Removes tile on every upgrade from below 29, tolerating a database without it.
            db.execSQL("DROP TABLE IF EXISTS `tile`;");

            if (tableExists(db, "article"))
            {
                // Articles can be fit to screen or not
                db.execSQL("ALTER TABLE `article` ADD `isFitToScreen` INTEGER;");
                String setIsFitToScreen = "UPDATE `article` " +
                        "SET `isFitToScreen` = 1;";
                // Every existing article becomes fit to screen; without this UPDATE the new column
                // would stay NULL.
                db.execSQL(setIsFitToScreen);
            }
        }

        if (oldVersion < 30)
        {
            if (tableExists(db, "publication"))
            {
                // Add pushEndpointHref column
                db.execSQL("ALTER TABLE `publication` ADD `pushEndpointHref` VARCHAR;");

                // Put a version number on the primary key
                String updateIdQuery = "UPDATE `publication` " +
                    "SET `id` = `id` || '-" + newVersion + "';";
                // Example with newVersion 30: publication id 'p' becomes 'p-30'.
                db.execSQL(updateIdQuery);
            }

            if (tableExists(db, "unversionedreference"))
            {
                // Here the flag can be set before the rewrites because the suffixed values still
                // begin with 'Publication::::', so the LIKE filters keep matching either way.
                db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");

                String updateCurrentQuery = "UPDATE `unversionedreference` " +
                        "SET `currentVersion` = `currentVersion` || '-" + newVersion + "' " +
                        "WHERE currentVersion LIKE 'Publication::::%';";
                // Example with newVersion 30: 'Publication::::p' becomes 'Publication::::p-30'.
                // currentVersion and latestVersion are each filtered on their own value.
                db.execSQL(updateCurrentQuery);

                String updateLatestQuery = "UPDATE `unversionedreference` " +
                        "SET `latestVersion` = `latestVersion` || '-" + newVersion + "' " +
                        "WHERE latestVersion LIKE 'Publication::::%';";
                db.execSQL(updateLatestQuery);
            }


            if (tableExists(db, "collection"))
            {
                // Put the version on the id
                String updateQuery =
                        "UPDATE collection " +
                                "SET id = id || '-" + newVersion + "';";
                // collectionelement and pagedchunk get the same suffix right below, so their
                // collectionId values keep matching the rewritten collection ids.
                db.execSQL(updateQuery);
            }

            if (tableExists(db, "collectionelement"))
            {
                // Now the version on the foreign key
                String updateQuery =
                        "UPDATE collectionelement " +
                                "SET collectionId = collectionId || '-" + newVersion + "';";
                db.execSQL(updateQuery);
            }

            if (tableExists(db, "pagedchunk"))
            {
                // Now the version on the foreign key
                String updateQuery =
                        "UPDATE pagedchunk " +
                                "SET collectionId = collectionId || '-" + newVersion + "';";
                db.execSQL(updateQuery);
            }

            if (tableExists(db, "filteredcollectiondata"))
            {
                // Now the version on the foreign key (from
                // FilteredCollection::::/example/example::::hash to
                // FilteredCollection::::/example/example-<newVersion>::::hash
                String updateQuery =
                        "UPDATE filteredcollectiondata " +
                                "SET collectionId = " +
                                "REPLACE( " +
                                    "REPLACE( " +
                                    "REPLACE(collectionId, 'FilteredCollection::::/', 'TEMPORARY_PLACEHOLDER'), " +
                                    "'::::', " +
                                    " '-" + newVersion + "::::'), " +
                                "'TEMPORARY_PLACEHOLDER', " +
                                "'FilteredCollection::::/');";
                // The placeholder hides the leading 'FilteredCollection::::/', so the middle
                // REPLACE suffixes only the later separators. Example with newVersion 30:
                // 'FilteredCollection::::/a/b::::h' becomes 'TEMPORARY_PLACEHOLDERa/b::::h', then
                // 'TEMPORARY_PLACEHOLDERa/b-30::::h', then 'FilteredCollection::::/a/b-30::::h'.
                // An id with several '::::' separators after the path gets the suffix before each
                // of them.
                db.execSQL(updateQuery);

                // Mark pinned collections as silently pinning in progress
                String updateDownloadState =
                    "UPDATE `filteredcollectiondata` " +
                    "SET `pinState` = " + FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT.mask + " " +
                    "WHERE `pinState` LIKE '" + FilteredCollection.PinState.PINNED.mask + "';";
                // LIKE without wildcards compares pinState's text with the PINNED mask's decimal
                // text, so only rows holding exactly that mask are moved to the
                // PIN_IN_PROGRESS_SILENT mask.
                db.execSQL(updateDownloadState);
            }

            if (tableExists(db, "unversionedreference"))
            {
                String updateReferenceQueries =
                        "UPDATE unversionedreference " +
                                "SET tryAutoUpdate = 1, currentVersion = " +
                                    "REPLACE( " +
                                    "REPLACE( " +
                                    "REPLACE(currentVersion, 'FilteredCollection::::/', 'TEMPORARY_PLACEHOLDER'), " +
                                    "'::::', " +
                                    " '-" + newVersion + "::::'), " +
                                    "'TEMPORARY_PLACEHOLDER', " +
                                    "'FilteredCollection::::/'), " +

                                "latestVersion = " +
                                    "REPLACE( " +
                                    "REPLACE( " +
                                    "REPLACE(latestVersion, 'FilteredCollection::::/', 'TEMPORARY_PLACEHOLDER'), " +
                                    "'::::', " +
                                    " '-" + newVersion + "::::'), " +
                                    "'TEMPORARY_PLACEHOLDER', " +
                                    "'FilteredCollection::::/') " +

                                "WHERE currentVersion LIKE 'FilteredCollection::::%';";
                // Both columns of each FilteredCollection reference get the placeholder rewrite
                // shown above, and tryAutoUpdate is turned on. The WHERE tests only
                // currentVersion, so latestVersion on those rows is rewritten whatever it holds;
                // REPLACE changes only the text it finds.
                db.execSQL(updateReferenceQueries);
            }

            // Drop the articlesharedresource table
            db.execSQL("DROP TABLE IF EXISTS `articlesharedresource`;");

            // Put all articles with download progress back to download initiated
            if (tableExists(db, "article"))
            {
                String bumpArticleFlags =
                    "UPDATE `article` " +
                    "SET `downloadFlags` = " + DynamicContent.DownloadPart.DOWNLOAD_INITIATED.mask + " " +
                    "WHERE `downloadFlags` NOT LIKE '" + DynamicContent.DownloadPart.NOTHING.mask + "';";
                // Any downloadFlags value whose text differs from the NOTHING mask, including
                // partly downloaded states, is reset to the DOWNLOAD_INITIATED mask. Rows at
                // NOTHING keep it, and NULL rows are not matched because NOT LIKE on NULL yields
                // NULL.
                db.execSQL(bumpArticleFlags);
            }

            // Add last modified to shared resource and change the keys to the manifest href
            if (tableExists(db, "sharedresource"))
            {
                db.execSQL("ALTER TABLE `sharedresource` ADD `lastModified` VARCHAR;");
                // Existing rows keep lastModified NULL from the ADD, and their entityId now holds
                // the manifestJsonHref value.
                db.execSQL("UPDATE `sharedresource` SET `entityId` = `manifestJsonHref`");
            }
        }
    }

    /**
     * Derives contentHref for each article by cutting the trailing '/folio/manifest.xml' off
     * manifestHref. It reads id and manifestHref through a cursor and issues one parameterized
     * UPDATE per row. The cut removes the last 19 characters without checking that they match, so
     * each manifestHref must end with that text, and one shorter than 19 characters makes
     * substring throw. Example: 'a/b/folio/manifest.xml' gives 'a/b'.
     */
    private void updateContentHref(final SQLiteDatabase db)
    {
        if (tableExists(db, "article"))
        {
            // Strip '/folio/manifest.xml' from the tail end to make 'contentHref'
            String trim = "/folio/manifest.xml";

            Cursor c = null;
            try
            {
                String[] columns = new String[] { "id", "manifestHref" };
                // Rows with a NULL manifestHref are skipped, so substring is never called on null.
                String query = "manifestHref IS NOT NULL";

                // SQLiteInstrumentation.query takes the database as its first argument and
                // otherwise the same arguments as SQLiteDatabase.query, so both branches run the
                // same query.
                if (!(db instanceof SQLiteDatabase))
                {
                    c = db.query("article", columns, query, null, null, null, null);
                }
                else
                {
                    c = SQLiteInstrumentation.query(db, "article", columns, query, null, null, null, null);
                }

                // The cursor starts before the first row, so the loop visits each matching row
                // once and does nothing on an empty result.
                while (c.moveToNext())
                {
                    String id = c.getString(0);
                    String manifestHref = c.getString(1);
                    String contentHref = manifestHref.substring(0, manifestHref.length() - trim.length());

                    // Bound arguments keep the derived href and the id out of the SQL text, so
                    // quotes inside them need no escaping.
                    String updateQuery = "UPDATE `article` SET `contentHref` = ? WHERE `id` = ?;";
                    Object[] updateArgs = new Object[] { contentHref, id };

                    if (!(db instanceof SQLiteDatabase))
                    {
                        db.execSQL(updateQuery, updateArgs);
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(db, updateQuery, updateArgs);
                    }
                }
            }
            finally
            {
                // Closed in finally, so the cursor is released even when substring or an UPDATE
                // throws.
                if (c != null)
                {
                    c.close();
                }
            }
        }
    }

    /**
     * Returns true when EntitlementPrefs holds any non-null string under its entitlement key, an
     * empty string included. upgradeViewer uses this to treat a stored 0.0.0 as an upgrade rather
     * than a fresh install.
     */
    private boolean oldPreferencesFound()
    {
        boolean retVal = false;
        SharedPreferences entitlementPreferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        String entitlementTicket = entitlementPreferences.getString("entitlementTicket", null);

        if (entitlementTicket != null)
        {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Reads the version that setCurrentVersion wrote. When none is stored, the default '0.0.0'
     * parses to the Version that upgradeViewer checks for a possible fresh install.
     */
    private Version getOldVersion()
    {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        String oldViewerVersion = preferences.getString("oldViewerVersion", "0.0.0");
        return Version.fromString(oldViewerVersion);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a
     * later getOldVersion in the same process already sees the running version.
     */
    private void setCurrentVersion()
    {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("oldViewerVersion", MainApplication.getViewerVersion());
        editor.apply();
    }

    /**
     * A convenience method to check if a table exists in the database
     * @param db - the database
     * @param tableName - the table
     * @return true if the given table exists on the database
     */
    public static boolean tableExists(final SQLiteDatabase db, final String tableName)
    {
        // sqlite_master lists tables, indexes, views and triggers alike, so this is true for any
        // schema object with the given name. The name is bound as an argument rather than
        // formatted into the SQL.
        String query = "SELECT `name` FROM `sqlite_master` " +
            "WHERE `name` = ?;";

        Cursor cursor = null;
        boolean tableExists = false;

        if (!(db instanceof SQLiteDatabase))
        {
            cursor = db.rawQuery(query, new String[] { tableName });
        }
        else
        {
            cursor = SQLiteInstrumentation.rawQuery(db, query, new String[] { tableName });
        }

        // Any returned row counts as existing, and the cursor is closed as soon as it has been
        // counted.
        if (cursor != null)
        {
            int result = cursor.getCount();
            if (result > 0)
            {
                tableExists = true;
            }

            cursor.close();
        }

        return tableExists;
    }

    /**
     * Fetches at most one row only to learn the result's column names. Those names come from the
     * statement, so the check works on an empty table too. getColumnIndex returns -1 for an absent
     * column, and a missing table gives false without running the query.
     */
    public static boolean columnExists(final SQLiteDatabase db, final String tableName, final String columnName)
    {
        boolean columnExists = false;

        // Only check if a column exists if the table exists.
        if (tableExists(db, tableName))
        {
            // The table name is formatted into the SQL inside backquotes because identifiers
            // cannot be bound as arguments.
            String query = String.format("SELECT * FROM `%s` LIMIT 1;", tableName);

            Cursor cursor = null;
            if (!(db instanceof SQLiteDatabase))
            {
                cursor = db.rawQuery(query, null);
            }
            else
            {
                cursor = SQLiteInstrumentation.rawQuery(db, query, null);
            }

            if (cursor != null)
            {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0)
                {
                    columnExists = true;
                }

                cursor.close();
            }
        }

        return columnExists;
    }

    /**
     * Runs the file clean up needed for image downsampling if it has not been done yet.
     */
    protected void cleanUpForImageDownsamplingIfNeeded()
    {
        // The flag is written only by _cleanUpForImageDownsampling after both deletions, so until
        // one run completes, every call schedules another.
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean wasDeleted = preferences.getBoolean("cleanUpForImageDownsamplingDone", false);
        if (!wasDeleted)
        {
            _backgroundExecutor.execute(_cleanUpForImageDownsampling);
        }
    }

    /**
     * Cleans up legacy viewer folios if that has not been done yet.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded()
    {
        // cleanUpLegacyFoliosDone becomes true only at the end of _cleanUpLegacyFolios, so a run
        // that never finishes is scheduled again on the next call.
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        // Only clean if we have not done it before
        boolean wasDeleted = preferences.getBoolean("cleanUpLegacyFoliosDone", false);
        if (!wasDeleted)
        {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    /**
     * Cleans up the appropriate classic viewer persistence if needed based on the viewer
     * version being upgraded from
     */
    protected void cleanUpClassicViewerFoliosIfNeeded(final Version oldVersion)
    {
        // cleanUpClassicFoliosDone has three states. Absent means no run has started, so one is
        // scheduled only for old versions below 2015.0, a stored 0.0.0 included; for newer
        // versions the flag stays absent and this check repeats on each call. False means a run
        // wrote its start marker but not its end marker, so it runs again whatever the version.
        // True means it finished.
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

        // We only do this clean up if we have not done it before
        if (!preferences.contains("cleanUpClassicFoliosDone"))
        {
            // Clean up if we are upgrading from pre classic 2015
            if (oldVersion.compareTo(new Version(2015, 0)) < 0)
            {
                _backgroundExecutor.execute(_cleanUpClassicFolios);
            }
        }
        else if (!preferences.getBoolean("cleanUpClassicFoliosDone", true))
        {
            // A previous clean up did not finish, run it again
            _backgroundExecutor.execute(_cleanUpClassicFolios);
        }
    }

    /**
     * Deletes the whole external files directory and the internal cache directory, then sets
     * cleanUpForImageDownsamplingDone. getExternalFilesDir returns null when shared storage is
     * unavailable; that deletion is then skipped, yet the flag is still set.
     */
    Runnable _cleanUpForImageDownsampling = new Runnable() {
        public void run() {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            // Get access to the folio data directories
            File foliosDirectory = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDirectory = MainApplication.getAppContext().getCacheDir();

            // Remove the folio data and cache directories
            if (foliosDirectory != null)
            {
                _fileUtils.recursiveDelete(foliosDirectory, null);
            }

            if (cacheDirectory != null)
            {
                _fileUtils.recursiveDelete(cacheDirectory, null);
            }

            // To keep this from needing to run again, set a flag
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("cleanUpForImageDownsamplingDone", true);
            editor.apply();
        }
    };

    /**
     * Deletes only the .library, .previews and .temp folders under the external files directory,
     * leaving everything else there, then sets cleanUpLegacyFoliosDone.
     */
    Runnable _cleanUpLegacyFolios = new Runnable() {
        public void run() {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            // Get a handle on the new folders
            File externalStorage = MainApplication.getAppContext().getExternalFilesDir(null);

            // Now remove any legacy folders
            String[] folders = new String[] { ".library", ".previews", ".temp" };
            for (int i = 0; i < folders.length; i++)
            {
                String folderName = folders[i];
                File folder = _fileUtils.createFile(externalStorage, folderName);
                // Testing both exists and isDirectory skips missing names and plain files that
                // carry those names.
                if (folder.exists() && folder.isDirectory())
                {
                    _fileUtils.recursiveDelete(folder, null);
                }
            }

            // To keep this from needing to run again, set a flag
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * Writes false first, so a run cut short, for instance by the process ending, leaves the flag
     * false, and cleanUpClassicViewerFoliosIfNeeded starts the clean-up again later. True is
     * written only after every deletion below.
     */
    Runnable _cleanUpClassicFolios = new Runnable() {
        public void run() {
            SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            // In case things don't go as planned, make sure someone checks this again
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("cleanUpClassicFoliosDone", false);
            editor.apply();

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up classic thumbnail cache and classic webviewutils related data");
            String[] folderNames = new String[] { "FolioPreviewProviderCache", "webview", "webdb" };
            for (int i = 0; i < folderNames.length; i++)
            {
                String folderName = folderNames[i];
                // getDir with mode 0, which is MODE_PRIVATE, returns the app's private directory
                // for that name and creates it when missing, so the folder usually exists and gets
                // emptied along with its contents.
                File folder = MainApplication.getAppContext().getDir(folderName, 0);

                if (folder.exists() && folder.isDirectory())
                {
                    DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", folder.toString());
                    _fileUtils.recursiveDelete(folder, null);
                }
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up internal sdcard and cache directory");
            File foliosDirectory = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDirectory = MainApplication.getAppContext().getCacheDir();
            if (foliosDirectory != null)
            {
                DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", foliosDirectory.toString());
                // This and the cache deletion remove the same two directories as the image
                // clean-up, but do not set that clean-up's flag.
                _fileUtils.recursiveDelete(foliosDirectory, null);
            }

            if (cacheDirectory != null)
            {
                DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", cacheDirectory.toString());
                _fileUtils.recursiveDelete(cacheDirectory, null);
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete external SD card");
            // The list may hold null entries, so each one is checked for null, existence and being
            // a directory before it is deleted.
            List<File> externalDirectories = _storageUtils.getExternalStorageDirs(null);
            for (File externalDirectory : externalDirectories)
            {
                if (externalDirectory != null && externalDirectory.exists() && externalDirectory.isDirectory())
                {
                    DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", externalDirectory.toString());
                    _fileUtils.recursiveDelete(externalDirectory, null);
                }
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete Custom store images cache");
            // Each cache directory is checked the same way as the external directories above
            // before it is removed.
            List<File> cacheDirectories = _storageUtils.getAndroidUniversalImageLoaderCacheDirectories();
            for (File imageCacheDirectory : cacheDirectories)
            {
                if (imageCacheDirectory != null && imageCacheDirectory.exists() && imageCacheDirectory.isDirectory())
                {
                    DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", imageCacheDirectory.toString());
                    _fileUtils.recursiveDelete(imageCacheDirectory, null);
                }
            }

            // Done, don't do it again
            editor.putBoolean("cleanUpClassicFoliosDone", true);
            // Reuses the editor from the start of the run: the false written there is replaced by
            // true here, and apply persists it asynchronously.
            editor.apply();
        }
    };
}
