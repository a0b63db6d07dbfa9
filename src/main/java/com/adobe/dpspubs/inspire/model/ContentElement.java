/*
 * Models a piece of published content whose display metadata (titles, abstracts, author, product
 * ids, image links) is stored through ORMLite and refreshed from descriptors. The static queryById
 * resolves an id and a type name, first through the shared ModelObjectCache and then through the
 * matching type's DAO, and derives filtered collections from their parent collection. An instance
 * is filled either from a ContentDescriptor or by the ORM, and gets its EntitlementService through
 * injection. Each getter reads under the inherited read lock, while updateWith changes fields
 * under the write lock. Entitlement refresh, offer refresh and purchase start asynchronous
 * operations, reusing a matching one already in progress.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.vo.ContentDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.PurchaseOperation;
import com.adobe.dpspubs.inspire.operation.RefreshEntitlementsOperation;
import com.adobe.dpspubs.inspire.operation.RefreshOffersOperation;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ContentElement<T extends ContentElement> extends Entity<T> {

    //////    -------    DATABASE STUFF    -------    \\\\\\

    public static ContentElement<?> queryById(String id, String contentType) throws SQLException {
        // The cache is tried first, and the database is read only on a miss. Each type's table is
        // queried while holding that type's own DATABASE_LOCK, so the DAO call does not overlap
        // other code holding the same lock. An unknown contentType, or an id found in neither
        // place, yields null.
        ContentElement<?> res = null;
        // A null contentType throws NullPointerException inside queryByIdFromCache, because a
        // switch on a null String does so before any case is tried.
        ContentElement<?> temp = queryByIdFromCache(id, contentType);
        if (temp != null) {
            res = temp;
        }
        else {
            // The labels are matched exactly and with case, so queryById("x", "Article") reads
            // Article's table, while "article" matches no case and returns null.
            switch (contentType) {
                case "Collection":
                    synchronized (Collection.DATABASE_LOCK) {
                        res = Collection.getDao().queryForId(id);
                    }
                    break;
                case "Article":
                    synchronized (Article.DATABASE_LOCK) {
                        res = Article.getDao().queryForId(id);
                    }
                    break;
                case "Banner":
                    synchronized (Banner.DATABASE_LOCK) {
                        res = Banner.getDao().queryForId(id);
                    }
                    break;
                case "DynamicBanner":
                    synchronized (DynamicBanner.DATABASE_LOCK) {
                        res = DynamicBanner.getDao().queryForId(id);
                    }
                    break;
                case "FilteredCollection":
                    // A filtered collection is derived from its unfiltered parent collection
                    Entity collectionEntity = Entity.queryForId(Collection.getCollectionIdFromFilteredCollectionId(id), "Collection");
                    if (collectionEntity != null) {
                        res = ((Collection) collectionEntity).getOrCreateFilteredCollection(id);
                    }
                    break;
            }
        }
        return res;
    }

    /**
     * Follows the same switch as queryById but reads only _modelObjectCache, so it depends on the
     * static injection having filled that field. A filtered collection counts as cached whenever
     * its parent Collection is cached, and getOrCreateFilteredCollection then supplies it.
     */
    private static ContentElement<?> queryByIdFromCache(String id, String contentType) throws SQLException {
        ContentElement<?> res = null;
        switch (contentType) {
            case "Collection":
                res = _modelObjectCache.get(Collection.class, id);
                break;
            case "Article":
                res = _modelObjectCache.get(Article.class, id);
                break;
            case "Banner":
                res = _modelObjectCache.get(Banner.class, id);
                break;
            case "DynamicBanner":
                res = _modelObjectCache.get(DynamicBanner.class, id);
                break;
            case "FilteredCollection":
                Collection cachedCollection = _modelObjectCache.get(Collection.class, Collection.getCollectionIdFromFilteredCollectionId(id));
                if (cachedCollection != null) {
                    res = cachedCollection.getOrCreateFilteredCollection(id);
                }
                break;
        }
        return res;
    }


    //////    -------    FIELDS    -------    \\\\\\

    @DatabaseField(columnName="title")                          private String                     _title              = null;
    @DatabaseField(columnName="shortTitle")                     private String                     _shortTitle         = null;
    @DatabaseField(columnName="abstract", dataType=DataType.LONG_STRING)
                                                                private String                     _abstract           = null;
    @DatabaseField(columnName="shortAbstract")                  private String                     _shortAbstract      = null;
    @DatabaseField(columnName="category")                       private String                     _category           = null;
    @DatabaseField(columnName="author")                         private String                     _author             = null;
    @DatabaseField(columnName="advertiser")                     private String                     _advertiser         = null;
    @DatabaseField(columnName="isAd")                           private boolean                    _isAd               = false;
    /**
     * DataType.SERIALIZABLE writes the whole href object as serialized bytes into this one column,
     * and the same applies to the social sharing href and the keyword list below.
     */
    @DatabaseField(columnName="thumbnailHref", dataType=DataType.SERIALIZABLE)
                                                                private DynamicSizedImageHref      _thumbnailHref      = null;
    @DatabaseField(columnName="socialSharingUrl")               private String                     _socialSharingUrl   = null;
    @DatabaseField(columnName="socialSharingImageHref", dataType=DataType.SERIALIZABLE)
                                                                private DynamicSizedImageHref      _socialSharingImageHref = null;
    /**
     * Product ids are kept in one column as a comma-joined string, so ["p1", "p2"] is stored as
     * "p1,p2" and getProductIds splits it back into a list.
     */
    @DatabaseField(columnName="productIds")                     private String                     _productIds         = null;
    @DatabaseField(columnName="isUpgradePending")               private boolean                    _isUpgradePending   = false;
    @DatabaseField(columnName="importance")                     private String                     _importance         = null;
    @DatabaseField(columnName="availabilityDate")               private Date                       _availabilityDate   = null;
    @DatabaseField(columnName="keywords", dataType=DataType.SERIALIZABLE)
                                                                private ArrayList<String>          _keywords           = null;
    @DatabaseField(columnName="url")                            private String                     _url                = null;

    /**
     * Three separate monitors let an entitlement refresh, an offer refresh and a purchase each be
     * checked and started without waiting on the others. Each one only makes its own
     * check-then-start step atomic.
     */
    private final Object _refreshEntitlementsLock                = new Object();
    private final Object _refreshOffersLock                      = new Object();
    private final Object _purchaseLock                           = new Object();

    /**
     * Set per instance by ContentElement$$InjectAdapter. isEntitled and hasEntitlement call it, so
     * they need an instance that has been injected.
     */
    @Inject EntitlementService _entitlementService;
    /**
     * Static so that queryByIdFromCache can use it without an instance.
     * ContentElement$$StaticInjection fills it, and every ContentElement shares it.
     */
    @Inject static ModelObjectCache _modelObjectCache;

    @DatabaseField(columnName="department")                     private String                     _department;

    @DatabaseField(columnName="authorUrl")                      private String                     _authorUrl;

    //////    -------    CLASS IMPLEMENTATION    -------    \\\\\\

    ContentElement() {
        // Leaves every field at its default, for cases where the fields are filled afterwards,
        // such as ORM loading or the injection adapter's get().
        super();
    }

    protected ContentElement(ContentDescriptor contentDescriptor) {
        // Copies each descriptor field as is, so a null in the descriptor becomes null here.
        // updateWith instead skips null fields.
        super(contentDescriptor);

        _title = contentDescriptor.title;
        _shortTitle = contentDescriptor.shortTitle;
        _abstract = contentDescriptor.longAbstract;
        _shortAbstract = contentDescriptor.shortAbstract;
        _category = contentDescriptor.category;
        _department = contentDescriptor.department;
        _author = contentDescriptor.author;
        _authorUrl = contentDescriptor.authorUrl;
        _isAd = PrimitiveUtils.safeAssign(contentDescriptor.isAd);
        // A null product id list stays null, which getProductIds later reports as an empty list.
        _productIds = contentDescriptor.productIds != null ? Joiner.on(',').join(contentDescriptor.productIds) : null;
        _importance = contentDescriptor.importance;
        _advertiser = contentDescriptor.advertiser;
        _keywords = contentDescriptor.keywords;
        _url = contentDescriptor.url;
        _availabilityDate = contentDescriptor.availabilityDate;
        _socialSharingUrl = contentDescriptor.socialShareUrl;

        // Only the "thumbnail" and "socialSharing" link keys are read. Other links are ignored,
        // and a missing key leaves that href null.
        if (contentDescriptor.links != null) {
            Map<String, LinkDescriptor> links = contentDescriptor.links;
            if (links.containsKey("thumbnail")) {
                _thumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
            }
            if (links.containsKey("socialSharing")) {
                _socialSharingImageHref = new DynamicSizedImageHref(links.get("socialSharing"));
            }
        }
    }

    /**
     * Applies a newer descriptor field by field. A null descriptor field means "no change", so an
     * update can never clear a field. A differing non-null value is recorded as a PropertyChange
     * holding the old and new values before the field is overwritten. Any descriptor other than a
     * ContentDescriptor is rejected before the lock is taken.
     */
    @Override
    public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object requestingObject, EntityDescriptor newDescriptor, boolean squelchSignal) {
        if (!(newDescriptor instanceof ContentDescriptor)) {
            throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
        }

        ContentDescriptor desc = (ContentDescriptor) newDescriptor;

        _writeLock.lock();
        // Starts as an empty list so that, if the base update throws, the finally block sees no
        // changes and dispatches nothing.
        List<PropertyChange<T>> changeList = new ArrayList<>();

        try {
            // The base class is told to squelch its own signal, so its changes land in this same
            // list and listeners receive one combined dispatch below.
            changeList = super.updateWith(modificationKey, requestingObject, newDescriptor, true);

            if (desc.title != null && !desc.title.equals(_title)) {
                changeList.add(new PropertyChange<>((T) this, "title", _title, desc.title, null));
                _title = desc.title;
            }
            if (desc.shortTitle != null && !desc.shortTitle.equals(_shortTitle)) {
                changeList.add(new PropertyChange<>((T) this, "shortTitle", _shortTitle, desc.shortTitle, null));
                _shortTitle = desc.shortTitle;
            }
            if (desc.longAbstract != null && !desc.longAbstract.equals(_abstract)) {
                changeList.add(new PropertyChange<>((T) this, "abstract", _abstract, desc.longAbstract, null));
                _abstract = desc.longAbstract;
            }
            if (desc.shortAbstract != null && !desc.shortAbstract.equals(_shortAbstract)) {
                changeList.add(new PropertyChange<>((T) this, "shortAbstract", _shortAbstract, desc.shortAbstract, null));
                _shortAbstract = desc.shortAbstract;
            }
            if (desc.category != null && !desc.category.equals(_category)) {
                changeList.add(new PropertyChange<>((T) this, "category", _category, desc.category, null));
                _category = desc.category;
            }
            if (desc.department != null && !desc.department.equals(_department)) {
                changeList.add(new PropertyChange<>((T) this, "department", _department, desc.department, null));
                _department = desc.department;
            }
            if (desc.author != null && !desc.author.equals(_author)) {
                changeList.add(new PropertyChange<>((T) this, "author", _author, desc.author, null));
                _author = desc.author;
            }
            if (desc.authorUrl != null && !desc.authorUrl.equals(_authorUrl)) {
                changeList.add(new PropertyChange<>((T) this, "authorUrl", _authorUrl, desc.authorUrl, null));
                _authorUrl = desc.authorUrl;
            }
            // If the advertiser has changed, create a PropertyChange for it
            if (desc.advertiser != null && !desc.advertiser.equals(_advertiser)) {
                changeList.add(new PropertyChange<>((T) this, "advertiser", _advertiser, desc.advertiser, null));
                _advertiser = desc.advertiser;
            }
            // If the isAd flag has changed, create a PropertyChange for it
            if (desc.isAd != null && _isAd != desc.isAd) {
                // desc.isAd is a boxed Boolean; once the null check passes, the comparison and the
                // assignment unbox it.
                changeList.add(new PropertyChange<>((T) this, "isAd", _isAd, desc.isAd, null));
                _isAd = desc.isAd;
            }
            // If we have a new set of productIds, create a PropertyChange for them
            if (desc.productIds != null) {
                // The comparison uses the joined form. With a current value of "a,b", a new list
                // ["a", "b"] gives no change, while ["b", "a"] does, because order is kept. The
                // recorded change holds lists, from getProductIds and from the descriptor, rather
                // than the joined strings.
                String joinedProductIds = Joiner.on(',').join(desc.productIds);
                if (!joinedProductIds.equals(_productIds)) {
                    changeList.add(new PropertyChange<>((T) this, "productIds", getProductIds(), desc.productIds, null));
                    _productIds = joinedProductIds;
                }
            }
            // If we have a new set of keywords, create a PropertyChange for them
            if (desc.keywords!= null) {
                // Lists are compared by their string forms, so [x, y] matches [x, y]. While
                // _keywords is null the current form is "null", so any non-null new list counts as
                // a change.
                if (!String.valueOf(desc.keywords).equals(String.valueOf(getKeywords()))) {
                    changeList.add(new PropertyChange<>((T) this, "keywords", getKeywords(), desc.keywords, null));
                    _keywords = desc.keywords;
                }
            }
            if (desc.importance != null && !desc.importance.equals(_importance)){
                changeList.add(new PropertyChange<>((T) this, "importance", _importance, desc.importance, null));
                _importance = desc.importance;
            }

            if(desc.socialShareUrl != null && !desc.socialShareUrl.equals(_socialSharingUrl)){
                changeList.add(new PropertyChange<>((T) this, "socialSharingUrl", _socialSharingUrl, desc.socialShareUrl, null));
                _socialSharingUrl = desc.socialShareUrl;
            }

            // If we have a new thumbnailHref, create a PropertyChange for it
            if (desc.links != null) {
                Map<String, LinkDescriptor> links = desc.links;
                if (links.containsKey("thumbnail")) {
                    DynamicSizedImageHref newThumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
                    // Uses DynamicSizedImageHref.equals to decide. If the new descriptor has no
                    // thumbnail link, the old href is kept.
                    if (!newThumbnailHref.equals(_thumbnailHref)) {
                        changeList.add(new PropertyChange<>((T) this, "thumbnailHref", _thumbnailHref, newThumbnailHref, null));
                        _thumbnailHref = newThumbnailHref;
                    }
                }
            }

            // Any change means the stored copy is out of date
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }
        }
        finally {
            // The lock is released before dispatching, so listeners run without the write lock
            // held. A caller that passes squelchSignal true gets the list back and decides itself
            // whether to dispatch, as this method does with its base class.
            _writeLock.unlock();

            if (!changeList.isEmpty() && !squelchSignal) {
                _changedSignal.dispatch(changeList);
            }
        }
        return changeList;
    }

    public String getTitle() {
        // Every getter takes the read lock around a single field read, so it waits while
        // updateWith holds the write lock in the middle of an update.
        _readLock.lock();
        try {
            return _title;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getShortTitle() {
        _readLock.lock();
        try {
            return _shortTitle;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getAbstract() {
        _readLock.lock();
        try {
            return _abstract;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getShortAbstract() {
        _readLock.lock();
        try {
            return _shortAbstract;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getCategory() {
        _readLock.lock();
        try {
            return _category;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getDepartment() {
        _readLock.lock();
        try {
            return _department;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getAuthorUrl() {
        _readLock.lock();
        try {
            return _authorUrl;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getAdvertiser() {
        _readLock.lock();
        try {
            return _advertiser;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean isAd() {
        _readLock.lock();
        try {
            return _isAd;
        }
        finally {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicThumbnailHref() {
        _readLock.lock();
        try {
            return _thumbnailHref;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getSocialSharingUrl() {
        _readLock.lock();
        try {
            return _socialSharingUrl;
        }
        finally {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicSocialSharingImageHref() {
        _readLock.lock();
        try {
            return _socialSharingImageHref;
        }
        finally {
            _readLock.unlock();
        }
    }

    public List<String> getKeywords() {
        _readLock.lock();
        try {
            // Returns the stored list itself rather than a copy, and the result may be null;
            // unlike getProductIds, it never substitutes an empty list.
            return _keywords;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getUrl() {
        _readLock.lock();
        try {
            return _url;
        }
        finally {
            _readLock.unlock();
        }
    }

    public List<String> getProductIds() {
        _readLock.lock();
        try {
            // Builds a new list on every call by splitting the joined column on commas. When no
            // ids are stored, it returns an empty mutable list rather than null.
            if (_productIds != null) {
                return Lists.newArrayList(Splitter.on(',').split(_productIds));
            }
            return new ArrayList<>();
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getImportance() {
        _readLock.lock();
        try {
            return _importance;
        }
        finally {
            _readLock.unlock();
        }
    }

    public Date getAvailabilityDate() {
        _readLock.lock();
        try {
            return _availabilityDate;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean isEntitled() {
        // Passes false for allowExpired, so only the stricter lookup is used.
        return isEntitled(false);
    }

    public boolean isEntitled(boolean allowExpired) {
        // Returns true only when the service finds an existing entitlement for this element's
        // product ids and that entitlement reports isEntitlement(); a missing one gives false.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), allowExpired);
        return entitlement != null && entitlement.isEntitlement();
    }

    /**
     * Return if the ContentElement has an Entitlement object (not if it's entitled, just if we have an Entitlement row in our DB)
     */
    public boolean hasEntitlement() {
        // Uses the lookup overload without allowExpired and checks only whether an entitlement
        // exists, so one whose isEntitlement() is false still counts.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds());
        return entitlement != null;
    }

    public RefreshEntitlementsOperation refreshEntitlements() {
        // The check and the start happen under _refreshEntitlementsLock, so concurrent callers get
        // the same operation instead of starting two. Only the current state-changing operation is
        // examined: if it is of another kind, such as a purchase, a new refresh is still created
        // and started.
        synchronized (_refreshEntitlementsLock) {
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof RefreshEntitlementsOperation) {
                return (RefreshEntitlementsOperation) op;
            }

            op = _operationFactory.createRefreshEntitlementsOperation((ContentElement) this);
            try {
                op.start(_executor);
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return (RefreshEntitlementsOperation)op;
        }
    }

    public RefreshOffersOperation refreshOffers() {
        synchronized (_refreshOffersLock) {
            // Unlike refreshEntitlements, this scans every current operation, so an offers refresh
            // already running alongside a state-changing operation is found and reused.
            Map<String, Operation<?>> currentOperations = getCurrentOperations();
            for (Operation<?> currentOperation : currentOperations.values()) {
                if (currentOperation instanceof RefreshOffersOperation) {
                    return (RefreshOffersOperation)currentOperation;
                }
            }

            RefreshOffersOperation op = _operationFactory.createRefreshOffersOperation((ContentElement) this);
            try {
                op.start(_executor);
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return op;
        }
    }

    public PurchaseOperation purchase(String productId, DpsActivity activity) {
        synchronized (_purchaseLock) {
            // An existing PurchaseOperation is returned as is, even if it was started for a
            // different productId or activity; the new arguments are then unused.
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof PurchaseOperation) {
                return (PurchaseOperation)op;
            }

            // _operationFactory and _executor come from the Entity base class. The operation is
            // started before it is returned, so callers receive one that is already running.
            op = _operationFactory.createPurchaseOperation((ContentElement) this, productId, activity);
            try {
                op.start(_executor);
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }

            return (PurchaseOperation)op;
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return null;
    }

    @Override
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    @Override
    protected Object getDatabaseLock() {
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
        return null;
    }
}
