/*
 * Stores a collection layout as a database row: layout type, cells per row, margins, gutter, cell
 * aspect ratio and background settings, plus join rows linking it to card templates. An instance
 * is built either from a LayoutDescriptor, which copies the values and keeps any template
 * descriptors, or with the no-argument constructor, in which case templates are read from the
 * database on the first getCardTemplates call. postConstruct registers the instance in the object
 * cache, creates the invalidate signal and, for a layout not yet persisted, builds its template
 * joins and saves them on the executor. updateWith applies a descriptor under the write lock,
 * while getters read under the read lock.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LayoutDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.refresh.EntityRefreshOperation;
import com.adobe.dpspubs.inspire.operation.refresh.LayoutRefreshOperation;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent {

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call from the statically injected _persistenceManager, so that
     * injection must have run before any DAO access.
     */
    static Dao<Layout, String> _dao = null;

    public static Dao<Layout, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Layout.class, "Layout");
        }
        return _dao;
    }

    /**
     * Handed to the base class through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Created in postConstruct; getInvalidateSignal returns null before then.
     */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;

    @Inject
    SignalFactory _signalFactory;

    /**
     * Join rows for this layout. postConstruct, updateWith and the lazy load in getCardTemplates
     * all fill it, and getCardTemplates returns this list itself rather than a copy.
     */
    private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
    /**
     * Descriptors kept from the constructor for postConstruct; null when the descriptor carried
     * none.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;

    private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
    /**
     * False only for instances made with the no-argument constructor, telling getCardTemplates to
     * query the database once.
     */
    private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);

    @DatabaseField(columnName = "layoutType")
    private String _layoutType;

    @DatabaseField(columnName = "cellsPerRow")
    private int _cellsPerRow;

    @DatabaseField(columnName = "lateralMargin")
    private String _lateralMargin;

    @DatabaseField(columnName = "topMargin")
    private String _topMargin;

    @DatabaseField(columnName = "gutter")
    private String _gutter;

    @DatabaseField(columnName = "cellAspectRatio")
    private float _cellAspectRatio;

    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;

    @DatabaseField(columnName = "useBackgroundImage")
    private boolean _useBackgroundImage;

    public Layout() {
        // constructor for framework
    }

    public Layout(LayoutDescriptor desc) {
        super(desc);

        _layoutType = desc.layoutType;
        _cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
        _lateralMargin = desc.lateralMargin;
        _topMargin = desc.topMargin;
        _gutter = desc.gutter;
        _cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
        // A missing background colour becomes 0.
        _backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
        _useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);

        // Descriptors come from desc.cardTemplates when present, else from the cardTemplates
        // link's otherData under the key cardTemplates; with neither, postConstruct builds no
        // joins.
        if (desc.cardTemplates != null) {
            _cardTemplateDescriptors = desc.cardTemplates;
        } else if (desc.links.get("cardTemplates") != null) {
            @SuppressWarnings("unchecked")
            List<CardTemplateDescriptor> templateList = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");
            _cardTemplateDescriptors = templateList;
        }

        // Marking templates as loaded keeps getCardTemplates from replacing the joins built in
        // postConstruct with a database query.
        _hasLoadedTemplates.set(true);
        _hasLoadedPublication.set(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        _invalidateSignal = _signalFactory.createSignal();

        // The DAO's object cache must be a ModelObjectCache or the cast throws ClassCastException;
        // an SQLException is only logged and setup goes on.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Layout.class, this.getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
        }

        // if creating, populate card templates
        if (!_persisted.get() && _cardTemplateDescriptors != null) {
            for (CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
                CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                _templates.add(join);
            }

            // persist in the background
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (LayoutCardTemplate join : _templates) {
                        try {
                            join.persist();
                            join.getCardTemplate().persist();
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getType() {
        return "Layout";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseLayout(json);
    }

    @Override
    public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        // Checked before the write lock is taken, so a wrong descriptor type leaves the lock
        // untouched.
        if (!(desc instanceof LayoutDescriptor)) {
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
        }

        LayoutDescriptor layoutDescriptor = (LayoutDescriptor) desc;

        _writeLock.lock();

        List<PropertyChange<Layout>> changeList = new ArrayList<PropertyChange<Layout>>();
        try {
            // Passes true for suppressChangeSignal so the base changes and the changes below go
            // out together in one dispatch from the finally block.
            changeList = super.updateWith(key, caller, desc, true);
            // Each property follows one rule: a null descriptor value leaves the field alone, and
            // only a different value is recorded with its old and new values. Example:
            // cellsPerLine 3 against _cellsPerRow 4 adds a cellsPerRow change from 4 to 3 and
            // stores 3.
            if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType)) {
                changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, layoutDescriptor.layoutType, caller));
                _layoutType = layoutDescriptor.layoutType;
            }
            if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) {
                changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, layoutDescriptor.cellsPerLine, caller));
                _cellsPerRow = layoutDescriptor.cellsPerLine;
            }
            if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin)) {
                changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, layoutDescriptor.lateralMargin, caller));
                _lateralMargin = layoutDescriptor.lateralMargin;
            }
            if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin)) {
                changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin, caller));
                _topMargin = layoutDescriptor.topMargin;
            }
            if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter)) {
                changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, caller));
                _gutter = layoutDescriptor.gutter;
            }
            if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) {
                changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, layoutDescriptor.cellAspectRatio, caller));
                _cellAspectRatio = layoutDescriptor.cellAspectRatio;
            }
            if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor)) {
                changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, layoutDescriptor.backgroundColor, caller));
                _backgroundColor = layoutDescriptor.backgroundColor;
            }
            if (layoutDescriptor.useBackgroundImage != null && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) {
                changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, layoutDescriptor.useBackgroundImage, caller));
                _useBackgroundImage = layoutDescriptor.useBackgroundImage;
            }

            // Templates are replaced wholesale, and each template and join is saved on this
            // thread; a failed pair is logged and left out of _templates. Template changes add
            // nothing to changeList, so on their own they neither clear _persisted nor dispatch.
            if (desc.links.get("cardTemplates") != null) {
                @SuppressWarnings("unchecked")
                List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData.get("cardTemplates");

                _templates.clear();

                for (CardTemplateDescriptor ctd : cardTemplateDescriptors) {
                    try {
                        CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                        LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                        template.persist();
                        join.persist();
                        _templates.add(join);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                    }
                }
            }

            // Any property change marks the row as needing to be saved again.
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();

            // Dispatch happens after unlocking, so listeners run without the write lock held. It
            // also runs if an exception leaves the try block after changes were recorded, and it
            // is skipped when the list is empty or the caller asked to suppress it.
            if (!changeList.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    @Override
    public EntityRefreshOperation refresh() {
        // Holding _refreshLock makes the check and the creation one step, so concurrent callers
        // get the same LayoutRefreshOperation while it is current.
        synchronized (_refreshLock) {
            EntityRefreshOperation operation;
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof LayoutRefreshOperation) {
                operation = (LayoutRefreshOperation) op;
            } else {
                op = _operationFactory.createLayoutRefreshOperation(this);
                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                operation = (EntityRefreshOperation) op;
            }
            return operation;
        }
    }

    public int getBackgroundColor() {
        _readLock.lock();
        try {
            return _backgroundColor;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage() {
        _readLock.lock();
        try {
            return _useBackgroundImage;
        } finally {
            _readLock.unlock();
        }
    }

    public int getCellsPerRow() {
        _readLock.lock();
        try {
            return _cellsPerRow;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLateralMargin() {
        _readLock.lock();
        try {
            return _lateralMargin;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTopMargin() {
        _readLock.lock();
        try {
            return _topMargin;
        } finally {
            _readLock.unlock();
        }
    }

    public String getGutter() {
        _readLock.lock();
        try {
            return _gutter;
        } finally {
            _readLock.unlock();
        }
    }

    public float getCellAspectRatio() {
        _readLock.lock();
        try {
            return _cellAspectRatio;
        } finally {
            _readLock.unlock();
        }
    }

    public List<LayoutCardTemplate> getCardTemplates() {
        // Locking on the flag lets only one thread load. getAndSet marks the templates as loaded
        // before the query, so a failed query is not retried and leaves the list empty.
        synchronized (_hasLoadedTemplates) {
            if (!_hasLoadedTemplates.getAndSet(true)) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    try {
                        _templates.clear();
                        _templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
                    }
                }
            }

        }

        // The read lock covers only returning the reference; callers then use the live list.
        _readLock.lock();
        try {
            return _templates;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Triggers the lazy load and compares with CardTemplate.equals; returns false when no join
     * matches.
     */
    public boolean hasTemplate(CardTemplate template) {
        for (LayoutCardTemplate lct : getCardTemplates()) {
            if (lct.getCardTemplate().equals(template)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a {@link Signal} dispatched when {@link #invalidate()} is called.
     */
    public Signal<Void> getInvalidateSignal() {
        return _invalidateSignal;
    }

    /**
     * Subscribers receive null as the payload.
     */
    public void invalidate() {
        _invalidateSignal.dispatch(null);
    }

    /**
     * This method and getDatabaseLock give the base class this type's DAO and lock.
     */
    @Override
    protected Dao<Layout, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

}
