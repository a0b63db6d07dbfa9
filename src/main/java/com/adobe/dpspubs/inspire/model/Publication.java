/*
 * Models a publication as an ORMLite-persisted entity, built either from a parsed
 * PublicationDescriptor or loaded from its table. The descriptor constructor copies the title,
 * links and flags and picks a top-level content descriptor. postConstruct then registers the
 * instance in the DAO's object cache and, through the injected EntityFactory, creates and persists
 * the top-level Collection and CollectionElement. updateWith merges a newer descriptor under the
 * write lock and returns one PropertyChange per altered property. Getters read under the read
 * lock, and the top-level element is reloaded lazily from the database on first access.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ContentDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.model.vo.PublicationDescriptor;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Publication extends Entity<Publication> {

    /**
     * Filled by static injection; getDao dereferences it, so it must be set before any DAO use.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Stays null until the first getDao call; every Publication then shares the one DAO.
     */
    static Dao<Publication,String> _dao = null;
    /**
     * Handed to the base class through getDatabaseLock, so all Publications share one lock object.
     */
    static public final Object DATABASE_LOCK = new Object();

    static public Dao<Publication,String> getDao() throws SQLException{
        if(_dao == null) {
            _dao = _persistenceManager.createDao(Publication.class, "Publication");
        }
        return _dao;
    }

    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;
    @DatabaseField(columnName = "getEntityHref") private String _getEntityHref = null;
    @DatabaseField(columnName = "searchHref") private String _searchHref = null;
    /**
     * As a foreign field, only the element's id is read back from the row; getTopLevelContent
     * swaps that stub for the full row.
     */
    @DatabaseField(columnName = "topLevelContent", foreign = true) private CollectionElement _topLevelContent;
    /**
     * False for instances loaded through the no-argument constructor and true for descriptor-built
     * ones. The first getTopLevelContent call flips it, so the database reload happens at most
     * once.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
    /**
     * Not a database column: it is set only by the descriptor constructor and stays null for
     * loaded rows. postConstruct and isSimilar read it.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;
    @DatabaseField(columnName = "title") private String _title;
    @DatabaseField(columnName = "isSocialSharingEnabled") private boolean _isSocialSharingEnabled;
    @DatabaseField(columnName = "logo") private String _logoHref;
    @DatabaseField(columnName = "pushEndpointHref") private String _pushEndpointHref;
    @DatabaseField(columnName = "isSearchEnabled") private boolean _isSearchEnabled;


    /**
     * Used when rows are loaded and by the injection adapter; fields are then filled by ORMLite
     * and injection rather than from a descriptor.
     */
    Publication() {
        super();
    }

    public Publication(PublicationDescriptor desc) {
        super(desc);
        _title = desc.title;
        _isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);
        // Marks the element as loaded, since it will come from the descriptor in postConstruct and
        // not from a database stub.
        _hasLoadedTopLevelContent.set(true);

        if (desc.links != null) {
            Map<String, LinkDescriptor> links = desc.links;
            // Each link is optional; a missing key leaves the matching href null.
            if (links.containsKey("getEntity")) {
                _getEntityHref = links.get("getEntity").href;
            }
            if (links.containsKey("logo")) {
                _logoHref = desc.links.get("logo").href;
            }
            if (links.containsKey("search")) {
                _searchHref = desc.links.get("search").href;
            }
            if (links.containsKey("registerDeviceForPushNotifications")) {
                _pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
            }
        }

        _isSearchEnabled = getIsSearchEnabledFromDesc(desc);
        _topLevelContentDescriptor = getTopLevelContentDescriptor(desc);

        // A missing top-level descriptor is logged only for non-shell descriptors; for shells it
        // is expected.
        if (_topLevelContentDescriptor == null) {
            if (!desc.isShell) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
        } else {
            // Copies this publication's id onto the descriptor before postConstruct hands it to
            // the factory.
            _topLevelContentDescriptor.publicationId = getId();
        }
    }

    @Override
    public void postConstruct() {
        // Relies on _entityFactory already being injected, and on the DAO's object cache being a
        // ModelObjectCache, because of the cast below.
        super.postConstruct();

        try {
            ((ModelObjectCache) Publication.getDao().getObjectCache()).silentPut(Publication.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
        }

        // Builds the top-level element from the descriptor kept by the constructor. The element
        // gets index -1 here, while updateWith passes 0 when it replaces the element.
        if (_topLevelContentDescriptor != null) { // Only shell should have null _topLevelContentDescriptor
            Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) _topLevelContentDescriptor);
            _topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);

            // The collection is persisted before the element. A failure is logged and not thrown,
            // so construction still completes with an unsaved element.
            try {
                collection.persist();
                _topLevelContent.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    @Override
    public String getType() {
        return "Publication";
    }

    @Override
    public List<PropertyChange<Publication>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof PublicationDescriptor)) {
            throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
        }

        PublicationDescriptor publicationDescriptor = (PublicationDescriptor) desc;

        _writeLock.lock();
        List<PropertyChange<Publication>> changes;

        try {
            changes = super.updateWith(key, caller, desc, true);

            // A null title or null flag in the descriptor means "unchanged", so partial
            // descriptors keep the current values.
            if (publicationDescriptor.title != null && !publicationDescriptor.title.equals(_title)) {
                changes.add(new PropertyChange<Publication>(this, "title", _title, publicationDescriptor.title, caller));
                _title = publicationDescriptor.title;
            }

            // The boxed Boolean is compared with the primitive field, which is autoboxed, so an
            // equal value adds no change.
            if (publicationDescriptor.socialSharingEnabled != null && !publicationDescriptor.socialSharingEnabled.equals(_isSocialSharingEnabled)) {
                changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", _isSocialSharingEnabled, publicationDescriptor.socialSharingEnabled, caller));
                _isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
            }

            if(publicationDescriptor.links != null) {
                Map<String, LinkDescriptor> links = publicationDescriptor.links;
                // The search and push links are examined only inside the getEntity branch. For
                // example, a descriptor carrying just a "search" link leaves _searchHref
                // untouched.
                if (links.containsKey("getEntity")) {
                    String getEntityHref = publicationDescriptor.links.get("getEntity").href;
                    if (!getEntityHref.equals(_getEntityHref)) {
                        changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, getEntityHref, caller));
                        _getEntityHref = getEntityHref;
                    }

                    if (links.containsKey("search")) {
                        String searchHref = publicationDescriptor.links.get("search").href;
                        if (!searchHref.equals(_searchHref)) {
                            changes.add(new PropertyChange<Publication>(this, "searchHref", _searchHref, searchHref, caller));
                            _searchHref = searchHref;
                        }
                    }

                    if (links.containsKey("registerDeviceForPushNotifications")) {
                        String pushHref = publicationDescriptor.links.get("registerDeviceForPushNotifications").href;
                        if (!pushHref.equals(_pushEndpointHref)) {
                            changes.add(new PropertyChange<Publication>(this, "pushEndpointHref", _pushEndpointHref, pushHref, caller));
                            _pushEndpointHref = pushHref;
                        }
                    }
                }
            }

            // Unlike the hrefs, this flag is always recomputed, so a descriptor that drops the
            // search link or flags turns search off.
            boolean isSearchEnabled = getIsSearchEnabledFromDesc(publicationDescriptor);
            if (isSearchEnabled != _isSearchEnabled) {
                changes.add(new PropertyChange<Publication>(this, "isSearchEnabled", _isSearchEnabled, isSearchEnabled, caller));
                _isSearchEnabled = isSearchEnabled;
            }

            // Unlike the constructor, this logs even for shell descriptors. If cd is null, the
            // existing top-level element is kept.
            CollectionDescriptor cd = getTopLevelContentDescriptor(publicationDescriptor);

            if (cd == null) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }

            // The top-level element is replaced when there is none yet or when the entity id
            // differs. For example, a current element for entity "a" and a descriptor for "b"
            // build a new collection and element, and the old element is reported as the old
            // value.
            if (cd != null && (getTopLevelContent() == null || !cd.entityId.equals(getTopLevelContent().getContentElement().getEntityId()))) {
                CollectionElement oldTopLevel = getTopLevelContent();
                Collection collection = _entityFactory.getOrCreateFilteredCollection(cd);
                _topLevelContent = _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);

                try {
                    collection.persist();
                    _topLevelContent.persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
                }

                // Recorded even when persisting failed, so listeners still see the new element.
                changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel, _topLevelContent, caller));
            }

            // logo
            String newLogoHref = getLogoHrefFromDesc((PublicationDescriptor) desc);
            // A missing logo link keeps the current logo rather than clearing it.
            if (newLogoHref != null && !newLogoHref.equals(_logoHref)) {
                changes.add(new PropertyChange<Publication>(this, "logo", _logoHref, newLogoHref, caller));
                _logoHref = newLogoHref;
            }

            // Signal down to the database as dirty
            if (!changes.isEmpty()) {
                // Clearing the persisted flag makes the next persist write the merged values.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        return changes;
    }

    /**
     * Search is on only when searchEnabled is true, the flag for the current environment
     * (preflight or production) is true, and a search link exists. For example, a preflight build
     * with searchEnabled true and searchPreflightEnabled false gives false.
     */
    private boolean getIsSearchEnabledFromDesc(PublicationDescriptor desc){
        boolean isEnabled = true;
        String searchHref = getSeachHrefFromDesc(desc);
        if (MainApplication.isPreflight()) {
            if (!PrimitiveUtils.safeAssign(desc.searchEnabled) || !PrimitiveUtils.safeAssign(desc.searchPreflightEnabled) ||
                    ((searchHref == null))){
                isEnabled = false;
            }
        }else {
            if (!PrimitiveUtils.safeAssign(desc.searchEnabled) || !PrimitiveUtils.safeAssign(desc.searchProductionEnabled) ||
                    ((searchHref == null))){
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * Returns null when there are no links or no "search" link.
     */
    private String getSeachHrefFromDesc(PublicationDescriptor desc){
        return (desc.links != null && desc.links.containsKey("search")) ? desc.links.get("search").href : null;
    }

    private String getPushEndpointHrefFromDesc(PublicationDescriptor desc){
        return (desc.links != null && desc.links.containsKey("registerDeviceForPushNotifications")) ? desc.links.get("registerDeviceForPushNotifications").href : null;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Parsing is delegated to the injected parser, so this needs an injected instance.
        return _entityParser.parsePublication(json);
    }

    public String getGetEntityHref() {
        _readLock.lock();
        try {
            return _getEntityHref;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSearchEnabled() {
        _readLock.lock();
        try {
            return _isSearchEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSocialSharingEnabled() {
        _readLock.lock();
        try {
            return _isSocialSharingEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The getAndSet makes only the first caller reload the row. That reload runs outside the read
     * lock. If the query throws, the id-only stub is kept; if no row matches, queryForId yields
     * null.
     */
    public CollectionElement getTopLevelContent() {
        if (!_hasLoadedTopLevelContent.getAndSet(true) && _topLevelContent != null) {
            try {
                _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
            }
        }

        _readLock.lock();
        try {
            return _topLevelContent;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLogoHref() {
        _readLock.lock();
        try {
            return _logoHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSearchHref() {
        _readLock.lock();
        try {
            return _searchHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPushEndpointHref() {
        _readLock.lock();
        try {
            return _pushEndpointHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * These hooks let the base class persist through this class's shared DAO and lock.
     */
    @Override protected Dao<Publication, String> getInternalDao() throws SQLException { return getDao(); }
    @Override protected Object getDatabaseLock() { return DATABASE_LOCK; }

    /**
     * Returns true when the base class already finds the descriptors similar; otherwise it
     * compares the Publication-specific links and flags. The cast throws if desc is not a
     * PublicationDescriptor, and a missing top-level content descriptor compares as a null href.
     */
    @Override
    public boolean isSimilar(EntityDescriptor desc) {
        if(super.isSimilar(desc)) return true;

        PublicationDescriptor pubDesc = (PublicationDescriptor) desc;
        CollectionDescriptor tlcDesc = getTopLevelContentDescriptor(pubDesc);
        // The current side goes through the locked getters. The top-level content is compared only
        // by selfHref, and instances loaded from the database have no stored descriptor, so that
        // side compares as null.
        return
                Objects.equal(getLogoHref(),getLogoHrefFromDesc(pubDesc)) &&
                Objects.equal(_topLevelContentDescriptor == null ? null : _topLevelContentDescriptor.selfHref, tlcDesc == null ? null : tlcDesc.selfHref) &&
                Objects.equal(isSearchEnabled(),getIsSearchEnabledFromDesc(pubDesc)) &&
                Objects.equal(getSearchHref(),getSeachHrefFromDesc(pubDesc)) &&
                Objects.equal(getPushEndpointHref(),getPushEndpointHrefFromDesc(pubDesc));
    }

    /**
     * Candidates are tried in a fixed order. The link-based browse pages come first and are turned
     * into shell descriptors; the embedded topLevelContent entries come next; null is returned
     * only when none is present. In each group the generic key wins. The tablet key counts only on
     * tablets, and the phone key serves phones and tablets lacking a tablet key. Both desc.links
     * and desc.topLevelContent are dereferenced without a null check.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
        //This case is effectively we have a topLevelContentBrowsePage
        CollectionDescriptor cd = desc.links.containsKey("topLevelContentBrowsePage") ?
                linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage")) :
            MainApplication.isTablet() && desc.links.containsKey("topLevelTabletContentBrowsePage") ?
                linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage")) :
            desc.links.containsKey("topLevelPhoneContentBrowsePage") ?
                linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage")) :
        //This case is effectively we have a topLevelContent descriptor in the JSON
            desc.topLevelContent.containsKey("topLevelContent") ?
                desc.topLevelContent.get("topLevelContent") :
            MainApplication.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent") ?
                desc.topLevelContent.get("topLevelTabletContent") :
                    desc.topLevelContent.containsKey("topLevelPhoneContent") ?
                        desc.topLevelContent.get("topLevelPhoneContent") : null;

        return cd;
    }

    /**
     * Builds a minimal collection descriptor from a link alone. The entity id and name come from
     * the link's extra data and are cast to String.
     */
    static private CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink) {
        CollectionDescriptor cDesc = new CollectionDescriptor();
        cDesc.selfHref = tlcLink.href;
        cDesc.entityId = (String) tlcLink.otherData.get("entityId");
        cDesc.name = (String) tlcLink.otherData.get("entityName");

        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        // One LinkDescriptor instance is stored under both keys, so both point to the link's href.
        LinkDescriptor linkDesc = new LinkDescriptor();
        linkDesc.name = "self";
        linkDesc.href = tlcLink.href;
        links.put("self",linkDesc);

        // The self link also serves as the latestVersion link
        links.put("latestVersion", linkDesc);
        cDesc.links = links;

        // Mark as a shell descriptor
        cDesc.isShell = true;
        return cDesc;
    }

    /**
     * Returns null when there are no links or no logo link; updateWith treats that null as "keep
     * the current logo".
     */
    private String getLogoHrefFromDesc(PublicationDescriptor desc) {
        String href = null;

        if (desc.links != null && desc.links.containsKey("logo")) {
            LinkDescriptor logoLink = desc.links.get("logo");
            href = logoLink.href;
        }

        return href;
    }
}
