package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollectionData;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DatabaseUtils {

    @Inject
    public DatabaseUtils() {
    }

    /**
     * Gets all FilteredCollectionData matching a Base Collection
     *
     * @param baseCollectionId The Collection to which we wish to find matching FilteredCollections
     * @return A list of FilteredCollectionData for this Collection
     */
    public List<FilteredCollectionData> getFilteredCollectionDataRelatedWith(String baseCollectionId) {
        // Stays null if the query throws, so callers must handle null as well as an empty list.
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                // Filtered collection ids are matched by prefix: for base id "abc" the pattern is
                // "Filteredabc::::%", so only ids built as that literal prefix, the base id and
                // four colons are returned. The base id is concatenated as is, so a "%" or "_"
                // inside it acts as a LIKE wildcard.
                filteredCollectionDataList = FilteredCollectionData.getDao().queryBuilder().where().like("collectionId", "Filtered" + baseCollectionId + "::::%").query();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return filteredCollectionDataList;
    }

    /**
     * Gets the latest Article with the given name in the Database
     *
     * @param articleName The name of the Article in the Database
     * @return The latest Article with the given name in the Database
     */
    public Article getLatestArticleByName(String articleName) {
        List<Article> articles = null;
        try {
            synchronized (Article.DATABASE_LOCK) {
                // Non-shell rows sort before shell rows, and within each group the highest
                // "published" value comes first, so element 0 is the newest non-shell article when
                // one exists.
                articles = Article.getDao().queryBuilder()
                        .orderBy("isShell", true)
                        .orderBy("published", false)
                        .where().eq("name", articleName)
                        .query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get articles");
        }
        // Returns null both when no article has this name and when the query fails.
        return articles != null && !articles.isEmpty() ? articles.get(0) : null;
    }

    /**
     * Gets the latest Collection with the given name in the Database
     *
     * @param collectionName The name of the Collection in the Database
     * @return The latest Collection with the given name
     */
    public Collection getLatestCollectionByName(String collectionName) {
        List<Collection> collections = null;
        try {
            synchronized (Collection.DATABASE_LOCK) {
                collections = Collection.getDao().queryBuilder()
                        .orderBy("isShell", true)
                        .orderBy("published", false)
                        .where().eq("name", collectionName)
                        .query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collections");
        }

        return collections != null && !collections.isEmpty() ? collections.get(0) : null;
    }

    /**
     * Gets the latest Banner with the given name in the Database
     *
     * @param bannerName The name of the Banner in the Database
     * @return The latest Banner with the given name
     */
    public Banner getLatestBannerByName(String bannerName) {
        List<Banner> banners = null;
        try {
            synchronized (Banner.DATABASE_LOCK) {
                // Banners have no shell ordering; only the newest "published" value decides which
                // row is returned.
                banners = Banner.getDao().queryBuilder()
                        .orderBy("published", false)
                        .where().eq("name", bannerName)
                        .query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get banners");
        }
        return banners != null && !banners.isEmpty() ? banners.get(0) : null;
    }

    /**
     * Gets the latest Dynamic Banner with the given name in the Database
     *
     * @param dynamicBannerName The name of the Dynamic Banner in the Database
     * @return The latest Dynamic Banner with the given name
     */
    public DynamicBanner getLatestDynamicBannerByName(String dynamicBannerName) {
        List<DynamicBanner> dynamicBanners = null;
        try {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                dynamicBanners = DynamicBanner.getDao().queryBuilder()
                        .orderBy("published", false)
                        .where().eq("name", dynamicBannerName)
                        .query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get dynamicBanners");
        }
        return dynamicBanners != null && !dynamicBanners.isEmpty() ? dynamicBanners.get ( 0 ) : null;
    }

    public Collection getCollection(String collectionId) {
        Collection collection = null;
        try {
            // Ids starting with "FilteredCollection" are not stored in the Collection table; they
            // are resolved through their base collection instead. A null id throws
            // NullPointerException here, as it is not caught.
            if (collectionId.startsWith("FilteredCollection")) {
                collection = getFilteredCollection(collectionId);
            } else {
                synchronized ( Collection.DATABASE_LOCK ) {
                    collection = Collection.getDao().queryForId(collectionId);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get Collection");
        }
        return collection;
    }

    /**
     * Gets the filtered collection that should already exist in the Database
     *
     * @param filteredCollectionId the id for a Filtered Collection
     * @return the Filtered Collection from the given Filtered Collection or exceptionally null
     */
    public FilteredCollection getFilteredCollection(String filteredCollectionId) {
        FilteredCollection filteredCollection = null;
        try {
            Collection baseCollection;
            synchronized ( Collection.DATABASE_LOCK ) {
                // The filtered id is mapped to its base collection id, and only the base row is
                // read under the lock; the filtered object is obtained outside it.
                baseCollection = Collection.getDao().queryForId(FilteredCollection.getCollectionIdFromFilteredCollectionId(filteredCollectionId));
            }
            // A missing base collection yields null rather than an exception.
            if (baseCollection != null) {
                // This may create the filtered collection when it does not exist yet, so a lookup
                // can have a side effect on the base collection.
                filteredCollection = baseCollection.getOrCreateFilteredCollection(filteredCollectionId);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get FilteredCollection");
            return filteredCollection;
        }
        return filteredCollection;
    }

    /**
     * Returns all UnversionedReferences to filtered collections whose current version has a hash
     *
     * @return List<UnversionedReference> List of the matching UnversionedReferences
     */
    public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
        // Null, not empty, when the query fails.
        List<UnversionedReference> referenceList = null;
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                // Selects references whose current version is a filtered collection id and
                // excludes those whose id ends in "::::NO_HASH", the marker for a version without
                // a hash.
                referenceList = UnversionedReference.getDao().queryBuilder().where()
                        .like("currentVersion", "FilteredCollection::::%")
                        .and()
                        .not().like("currentVersion", "%::::NO_HASH")
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get UnversionedReference");
            }
        }
        return referenceList;
    }

    /**
     * Utility to find collections which don't satisfy a given PinState.
     *
     * @param state The PinState which is to be inequated in the query.
     * @return All entries which do not match this PinState
     */
    public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState state, String property, boolean ascending) {
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                filteredCollectionDataList = FilteredCollectionData.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().ne("pinState", state.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getCollectionsWithoutPinState failed");
            }
        }
        // Each data row is resolved through its base collection while no lock is held, so the
        // result can miss rows whose base collection vanished in between; those are logged and
        // skipped, keeping the query order for the rest.
        if (filteredCollectionDataList != null) {
            for (FilteredCollectionData data : filteredCollectionDataList) {
                FilteredCollection filteredCollection = getFilteredCollection(data.getCollectionId());
                if (filteredCollection != null) {
                    collections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", data.getCollectionId());
                }
            }
        }
        return collections;
    }

    /**
     * Utility method for getting a List of Collections which are downloaded.
     * This list will be used for purging content
     *
     * @return List of FilteredCollections which are downloaded
     */
    public List<FilteredCollection> getPurgeableCollections(String property, boolean ascending) {
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                filteredCollectionDataList = FilteredCollectionData.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().ne("downloadFlags", FilteredCollection.DownloadPart.NOTHING.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableCollections failed");
            }
        }
        if (filteredCollectionDataList != null) {
            for (FilteredCollectionData data : filteredCollectionDataList) {
                FilteredCollection filteredCollection = getFilteredCollection(data.getCollectionId());
                if (filteredCollection != null) {
                    collections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", data.getCollectionId());
                }
            }
        }
        return collections;
    }

    /**
     * Utility method for getting a List of Articles which are downloaded.
     * This list will be used for purging content
     *
     * @return List of Articles which are downloaded
     */
    public List<Article> getPurgeableArticles(String property, boolean ascending) {
        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableArticles failed");
            }
        }
        return articles;
    }

    /**
     * Utility method for getting a List of Dynamic Banners which are downloaded.
     * This list will be used for purging content
     *
     * @return List of Dynamic Banners which are downloaded
     */
    public List<DynamicBanner> getPurgeableDynamicBanners(String property, boolean ascending) {
        List<DynamicBanner> dynamicBanners = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                dynamicBanners = DynamicBanner.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return dynamicBanners;
    }

    /**
     * Utility method for getting a List of Shared Resources which are downloaded.
     * This list will be used for purging content
     *
     * @return List of Shared Resources which are downloaded
     */
    public List<SharedResource> getPurgeableSharedResources(String property, boolean ascending) {
        List<SharedResource> sharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableSharedResources failed");
            }
        }
        return sharedResources;
    }

    /**
     * Utility method for getting a List of Collections which have purge in progress.
     * This list will be used for continuing purging
     *
     * @return List of FilteredCollections which have purge in progress
     */
    public List<FilteredCollection> getPurgeInProgressCollections(String property, boolean ascending) {
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                filteredCollectionDataList = FilteredCollectionData.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().eq("downloadFlags", FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressCollections failed");
            }
        }
        if (filteredCollectionDataList != null) {
            for (FilteredCollectionData data : filteredCollectionDataList) {
                FilteredCollection filteredCollection = getFilteredCollection(data.getCollectionId());
                if (filteredCollection != null) {
                    collections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING, "Failed to query FilteredCollection even when FilteredCollectionData %s exists", data.getCollectionId());
                }
            }
        }
        return collections;
    }

    /**
     * Utility method for getting a List of Articles which have purge in progress.
     * This list will be used for continuing purging
     *
     * @return List of Articles which have purge in progress
     */
    public List<Article> getPurgeInProgressArticles(String property, boolean ascending) {

        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().eq("downloadFlags", DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return articles;
    }

    /**
     * Utility method for getting a List of Dynamic Banners which have purge in progress.
     * This list will be used for continuing purging
     *
     * @return List of Dynamic Banners which have purge in progress
     */
    public List<DynamicBanner> getPurgeInProgressDynamicBanners(String property, boolean ascending) {
        List<DynamicBanner> dynamicBanners = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                dynamicBanners = DynamicBanner.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().eq("downloadFlags", DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return dynamicBanners;
    }

    /**
     * Utility method for getting a List of Shared Resources which have purge in progress.
     * This list will be used for continuing purging
     *
     * @return List of Shared Resources which have purge in progress
     */
    public List<SharedResource> getPurgeInProgressSharedResources(String property, boolean ascending) {
        List<SharedResource> sharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao().queryBuilder()
                        .orderBy(property, ascending)
                        .where().eq("downloadFlags", SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask)
                        .query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressSharedResources failed");
            }
        }
        return sharedResources;
    }

    /**
     * Utility to find all the CollectionElements that are link to a ContentElement
     * Use this when a contentElement is persist in Database
     * this method return all the CollectionElement in which some value need to be defined
     *
     * @param contentElement the content element
     * @return List of CollectionElement
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(ContentElement contentElement) {
        List<CollectionElement> collectionElements = null;
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                String queryString;
                if (contentElement instanceof Collection) {
                    // Collections are linked to collection elements by their entity id, while
                    // every other content element is linked by its own id.
                    queryString = contentElement.getEntityId();
                } else {
                    queryString = contentElement.getId();
                }
                collectionElements = CollectionElement.getDao().queryBuilder().where().eq("contentElementId", queryString).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collection elements");
            }
        }
        return collectionElements;
    }

    /**
     * Method to get all the other version of an Article in the Download State
     *
     * @param entityId          the entity Id to compare
     * @param articleIdExcluded the id of the article to exclude from the search (ie the already downloaded version)
     * @return List of Article
     */
    public List<Article> getOtherVersionArticles(String entityId, String articleIdExcluded) {
        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                // Returns every downloaded version sharing the entity id except the one given; a
                // null result means the query failed.
                articles = Article.getDao().queryBuilder().where().eq("entityId", entityId).and().ne("id", articleIdExcluded).and().ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionArticles failed");
            }
        }
        return articles;
    }

    /**
     * Method to get all the other version of a Dynamic Banner in the Download State
     *
     * @param entityId   the entity Id to compare
     * @param idExcluded the id of the Dynamic Banner to exclude from the search (ie the already downloaded version)
     * @return List of Dynamic Banner
     */
    public List<DynamicBanner> getOtherVersionDynamicBanners(String entityId, String idExcluded) {
        List<DynamicBanner> dynamicBanners = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                dynamicBanners = DynamicBanner.getDao().queryBuilder().where().eq("entityId", entityId).and().ne("id", idExcluded).and().ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return dynamicBanners;
    }

    /**
     * Method to get all the other version of a DynamicContent in the Download State
     *
     * @param dynamicContent the DynamicContent to compare
     * @return List of DynamicContent
     */
    public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent) {
        // Always returns a list, empty when the query fails or nothing matches; only Article and
        // DynamicBanner are supported.
        ArrayList<DynamicContent> otherContent = new ArrayList<>();
        if (dynamicContent instanceof Article) {
            List<Article> otherArticles = this.getOtherVersionArticles(dynamicContent.getEntityId(), dynamicContent.getId());
            if (otherArticles != null) {
                otherContent.addAll(otherArticles);
            }
        } else if (dynamicContent instanceof DynamicBanner) {
            List<DynamicBanner> otherBanners = this.getOtherVersionDynamicBanners(dynamicContent.getEntityId(), dynamicContent.getId());
            if (otherBanners != null) {
                otherContent.addAll(otherBanners);
            }
        } else {
            // Any other DynamicContent subtype, including null, is rejected here rather than
            // returning an empty list.
            throw new IllegalArgumentException("Unknown content: " + dynamicContent);
        }
        return otherContent;
    }

    /**
     * Method to get all the other version of a Shared Resource in the Download State
     *
     * @param sharedResource the Shared Resource to compare
     * @return List of Shared Resources
     */
    public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource) {
        List<SharedResource> sharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao().queryBuilder().where().eq("entityId", sharedResource.getEntityId()).and().ne("id", sharedResource.getId()).and().ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        return sharedResources;
    }

    /**
     * Unlike the other lookups, a query failure is not logged and returns null like a missing row,
     * so callers cannot tell the two apart.
     */
    public <T extends Entity> UnversionedReference<T> getUnversionedReference(String entityId) {
        UnversionedReference<T> reference;
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                // The stored reference is returned under the caller's type parameter without any
                // check, so a wrong T only fails later when a value is used.
                reference = UnversionedReference.getDao().queryForId(entityId);
            } catch (SQLException e) {
                reference = null;
            }
        }
        return reference;
    }

    /**
     * Method to get all the other version of a FilteredCollection in the Download State
     *
     * @param baseCollectionEntityId       the collection entity ID associated to the collection to look for in filtered collection
     * @param filteredCollectionIdExcluded the filtered Id to exclude from the search (ie the already downloaded version)
     * @return List of FilteredCollections
     */
    public List<FilteredCollection> getOtherVersionFilteredCollections(String baseCollectionEntityId, String filteredCollectionIdExcluded) {
        ArrayList<FilteredCollection> filteredCollections = new ArrayList<>();
        List<Collection> collections = null;
        synchronized (Collection.DATABASE_LOCK) {
            try {
                // Every version of the base collection shares this entity id, so filtered
                // collections of all its versions are gathered.
                collections = Collection.getDao().queryBuilder().where().eq("entityId", baseCollectionEntityId).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionFilteredCollections failed");
            }
        }
        if (collections != null && !collections.isEmpty()) {
            for (Collection collection : collections) {
                List<FilteredCollectionData> filteredCollectionDatas = this.getFilteredCollectionDataRelatedWith(collection.getId());
                if (filteredCollectionDatas != null) {
                    for (FilteredCollectionData filteredCollectionData : filteredCollectionDatas) {
                        // Null-safe inequality: a data row is kept when its collection id differs
                        // from the excluded id, treating two nulls as equal.
                        if (filteredCollectionData.getCollectionId() == null ? filteredCollectionIdExcluded != null : !filteredCollectionData.getCollectionId().equals(filteredCollectionIdExcluded)) {
                            // Rows whose filtered collection cannot be resolved are dropped
                            // silently here, unlike the pin and purge queries, which log a
                            // warning.
                            FilteredCollection filteredCollection = getFilteredCollection(filteredCollectionData.getCollectionId());
                            if (filteredCollection != null) {
                                filteredCollections.add(filteredCollection);
                            }
                        }
                    }
                }
            }
        }
        return filteredCollections;
    }

    public void persistCollectionElementsInBatch(final LinkedList<CollectionElement> list) {
        // A null or empty list is a no-op: no lock is taken and no batch is opened.
        if (list != null && !list.isEmpty()) {
            // The class lock is held for the whole batch, so other readers and writers using
            // CollectionElement.DATABASE_LOCK wait until every element is persisted.
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    // callBatchTasks runs every persist as one batch on the DAO's connection, so
                    // any SQLException from one element aborts the rest and lands in the catch
                    // below, which only logs; callers get no signal of failure.
                    CollectionElement.getDao().callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {
                            // The list is walked from its last element to its first, so
                            // later-added elements are persisted first; keep this order unless
                            // every caller's dependency between elements is checked.
                            final Iterator x = list.descendingIterator();
                            while (x.hasNext()) {
                                CollectionElement e = (CollectionElement) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    public void unPersistCollectionElementsInBatch(final List<CollectionElement> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    CollectionElement.getDao().callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {
                            // Unlike the persist batches, removal walks the list forward from
                            // first to last.
                            final Iterator x = list.iterator();
                            while (x.hasNext()) {
                                CollectionElement e = (CollectionElement) x.next();
                                e.unpersist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // The log text names the persist method even though this batch removes
                    // elements.
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    public void persistArticlesInBatch(final LinkedList<Article> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (Article.DATABASE_LOCK) {
                try {
                    Article.getDao().callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {
                            final Iterator x = list.descendingIterator();
                            while (x.hasNext()) {
                                Article e = (Article) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistArticlesInBatch failed");
                }
            }
        }
    }

    public void persistCollectionsInBatch(final LinkedList<Collection> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (Collection.DATABASE_LOCK) {
                try {
                    Collection.getDao().callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {
                            final Iterator x = list.descendingIterator();
                            while (x.hasNext()) {
                                Collection e = (Collection) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionsInBatch failed");
                }
            }
        }
    }

    public void persistBannersInBatch(final LinkedList<Banner> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    Banner.getDao().callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {
                            final Iterator x = list.descendingIterator();
                            while (x.hasNext()) {
                                Banner e = (Banner) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistBannersInBatch failed");
                }
            }
        }
    }

    public void persistDynamicBannersInBatch(final LinkedList<DynamicBanner> list) {
        if (list != null && !list.isEmpty()) {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                try {
                    DynamicBanner.getDao().callBatchTasks(new Callable<Object>() {
                        public Object call() throws SQLException {
                            final Iterator x = list.descendingIterator();
                            while (x.hasNext()) {
                                DynamicBanner e = (DynamicBanner) x.next();
                                e.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistDynamicBannersInBatch failed");
                }
            }
        }
    }

    /**
     * Elements are split by type and each type is persisted in its own batch under its own class
     * lock, so the whole call is not atomic: articles may be saved while a later collection batch
     * fails.
     */
    public void persistContentElementsInBatch(final List<ContentElement> list) {
        if (list != null && !list.isEmpty()) {
            LinkedList<Article> articleList = new LinkedList<>();
            LinkedList<Collection> collectionList = new LinkedList<>();
            LinkedList<Banner> bannerList = new LinkedList<>();
            LinkedList<DynamicBanner> dynamicBannerList = new LinkedList<>();
            // Type checks run in this order and the first match wins, so a subclass of more than
            // one of these types goes to the first matching list only; elements of any other type
            // are logged and skipped.
            for (ContentElement element : list) {
                if (element instanceof Article) {
                    articleList.add((Article)element);
                } else if (element instanceof Collection) {
                    collectionList.add((Collection)element);
                } else if (element instanceof Banner) {
                    bannerList.add((Banner)element);
                } else if (element instanceof DynamicBanner) {
                    dynamicBannerList.add((DynamicBanner)element);
                } else {
                    DpsLog.w(DpsLogCategory.DATABASE, "persistContentElementsInBatch unrecognized ContentElement type");
                }
            }
            // Batches always run in the order articles, collections, banners, dynamic banners; an
            // empty sublist skips its batch at the method's own guard.
            persistArticlesInBatch(articleList);
            persistCollectionsInBatch(collectionList);
            persistBannersInBatch(bannerList);
            persistDynamicBannersInBatch(dynamicBannerList);
        }
    }
}
