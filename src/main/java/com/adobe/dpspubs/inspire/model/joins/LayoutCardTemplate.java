/*
 * Persists a many-to-many join row between a Layout and a CardTemplate, unique per pair and
 * indexed together as queryIndex. A single shared DAO is created on first use from the statically
 * injected PersistenceManager. Rows read by ORMLite start flagged persisted and reload their
 * foreign objects by id on the first getter call. Rows built in code start with both objects
 * loaded and are written once by persist. postConstruct subscribes to the card template's change
 * signal, so a width or height change invalidates the layout.
 */
package com.adobe.dpspubs.inspire.model.joins;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 *  Describes a many-to-many association between Layout and CardTemplate
 */
@DatabaseTable
public class LayoutCardTemplate implements Persistent {
	/**
	 *  Convenience method for creating a Dao, created lazily on first use.
	 *  
	 *  @return the Dao for this class
	 *  @throws SQLException
	 */
	public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
		// Requires the static injection to have set _persistenceManager; after the first call, the
		// cached DAO is returned to every caller.
		if(_dao == null)
			_dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
		return _dao;
	}
	
	/**
	 * Callers synchronize on this object around DAO writes, as persist does.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	@Inject
	static PersistenceManager _persistenceManager;
	
	static Dao<LayoutCardTemplate, Integer> _dao = null;
	
	/**
	 *  Layout id used to make the Join
	 */
	@DatabaseField(columnName = "layoutId", foreign = true, indexName="queryIndex", uniqueCombo=true)
	private Layout _layout;
	
	/**
	 *  CardTemplate id used to make the Join
	 */
	@DatabaseField(columnName = "cardTemplateId", foreign = true, indexName="queryIndex", uniqueCombo=true)
	private CardTemplate _cardTemplate;
	
	/**
	 *  The id token from the database used for reference to rows.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	
	private boolean _hasPostConstructed = false;
	public boolean shouldPostConstruct() { return !_hasPostConstructed; }
	
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
	private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
	
	private AtomicBoolean _persisted = new AtomicBoolean(false);
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	/**
	 *  Constructor for ORMLite
	 */
	LayoutCardTemplate() {
		_persisted.set(true);
	}
	
	public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
		_layout = layout;
		_cardTemplate = cardTemplate;
		
		// Both objects passed in are already full, so marking them loaded makes the getters return
		// them without querying.
		_hasLoadedLayout.set(true);
		_hasLoadedCardTemplate.set(true);
	}
	
	public Layout getLayout() {
		// getAndSet lets only the first call try the reload. On SQLException the id-only Layout
		// from ORMLite is kept and never reloaded.
		if(!_hasLoadedLayout.getAndSet(true) && _layout != null) {
			synchronized(Layout.DATABASE_LOCK) {
				try {
					_layout = Layout.getDao().queryForId(_layout.getId());
				} catch(SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
				}
			}
		}
		
		_readLock.lock();
		try {
			return _layout;
		} finally {
			_readLock.unlock();
		}
	}
	
	public CardTemplate getCardTemplate() {
		if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
			synchronized(CardTemplate.DATABASE_LOCK) {
				try {
					_cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
				} catch(SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
				}
			}
		}
		
		_readLock.lock();
		try {
			return _cardTemplate;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void postConstruct() {
		_hasPostConstructed = true;
		
		// Calling the getter reloads the card template if needed, and a non-null template is
		// required for the handler to be attached to its changed signal.
		getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
	}

	public void persist() throws SQLException {
		_readLock.lock();
		
		try {
			// Writes at most once: the first call flips _persisted, so later calls and
			// ORMLite-loaded rows skip the write. A row flagged unpersisted is never written,
			// although the flag still flips. createOrUpdate fills in the generated id on a new
			// row.
			if(!_persisted.getAndSet(true) && !_unpersisted.get()) {
				synchronized(DATABASE_LOCK) {
					getDao().createOrUpdate(this);
				}
			}
		} finally {
			_readLock.unlock();
		}
	}
	
	private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {
		public void onDispatch(List<PropertyChange<CardTemplate>> data) {
			for(PropertyChange<CardTemplate> change : data) {
				// Names are matched exactly and any other property is ignored, so a list holding
				// both a width and a height change calls invalidate twice.
				if(change.getPropertyName().equals("width") || change.getPropertyName().equals("height"))
					getLayout().invalidate();
			}
		}
	};
}
