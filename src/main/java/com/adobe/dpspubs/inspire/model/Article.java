/*
 * An ORMLite-mapped article entity that extends DynamicContent. It is built either from an
 * ArticleDescriptor or, when loaded from the database, through the no-arg constructor followed by
 * postConstruct. Getters and mutators guard fields with the inherited read and write locks.
 * updateWith compares descriptor values against the current ones, records PropertyChange entries,
 * marks the object unpersisted and dispatches the changes only after unlocking. The pages-viewed
 * BitSet is kept in _collectionData as Base64 of Java-serialized bytes: persist writes it and
 * postConstruct reads it back. The shared DAO is created lazily from the statically injected
 * PersistenceManager, so static injection must happen before getDao is first called.
 */
package com.adobe.dpspubs.inspire.model;

import android.util.Base64;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.download.RefreshProductIdsOperation;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.adobe.dpspubs.inspire.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 *
 * This class represents a DPS Article.
 *
 */

@DatabaseTable
public class Article extends DynamicContent<Article>
{
    /**
     * Used only by jsonToDescriptor; it is filled by member injection, so it stays null on
     * instances that were never injected.
     */
    @Inject
	EntityDeliveryServiceParser _entityParser;
    /**
     * Static and set by static injection; getDao dereferences it on its first call.
     */
    @Inject
    static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call and then shared by every Article instance.
	 */
	static Dao<Article, String> _dao = null;
    /**
     * Handed to the base class through getDatabaseLock, so all Article instances share this one
     * lock object.
     */
    public final static Object DATABASE_LOCK = new Object();

	/**
	 * Returns the cached DAO, or builds it for the "Article" table on the first call; an
	 * SQLException from createDao leaves _dao null, so the next call tries again.
	 */
	public static Dao<Article, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Article.class, "Article");
		}
		return _dao;
	}

	@DatabaseField(columnName = "hideFromBrowsePage")
	private boolean       		   _hideFromBrowsePage   = false;
	@DatabaseField(columnName = "pages")
	private int                    _pages                = -1;
	@DatabaseField(columnName = "smoothScrolling")
	private boolean                _isSmoothscrolling          = false;
	/**
	 * Stored as a Java-serialized blob, so the stored form depends on Dimension staying
	 * serialization-compatible; the same holds for _formatVersion below.
	 */
	@DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE)
	private Dimension              _dimensions = null;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	private Version                _formatVersion = null;
	/**
	 * Base64 text of the serialized _pagesViewed; an empty string means nothing was saved, and
	 * postConstruct then starts a fresh BitSet.
	 */
	@DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
	private String 				   _collectionData				= "";
	@DatabaseField(columnName = "productIdsHref")
	protected String			   _productIdsHref				= null;
	@DatabaseField(columnName = "isFitToScreen")
	protected boolean 			   _isFitToScreen 				= true;
	/**
	 * Not a database column: only the descriptor constructor sets it, so rows loaded from the
	 * database always read false.
	 */
	protected boolean 			   _isLegacyFolioFormat			= false;
	// non-persisted fields
	private final List<Tile>       _tiles          = new ArrayList<Tile>();
	private LayoutType             _layoutPolicy   = null;
	/**
	 * Null until postConstruct restores or creates it.
	 */
	private BitSet   _pagesViewed = null;
	/**
	 * Set only in the descriptor constructor; when true, isParsed always returns true.
	 */
	private final AtomicBoolean _isServedFromPhoneGap = new AtomicBoolean(false);
	/**
	 * Makes refreshProductIds' check-then-start atomic, so concurrent callers cannot start two
	 * refresh operations.
	 */
	private final Object _refreshProductIdsLock = new Object();

	/**
	 * Not a database column, so articles loaded from the database start as unparsed until
	 * updateWith or setArticleAndOverlaysXmlParsed sets it.
	 */
	private boolean _isArticleAndOverlaysXmlParsed = false;

    /**
     * Flag for determining whether this model was migrated or not.
     */
	@DatabaseField(columnName = "migrated")
	protected boolean 			_isMigrated;
	@DatabaseField(columnName = "articleText")
	protected String			_articleText;

	/**
	 * Used by ORMLite and by the injection adapter; the fields keep their initializer values until
	 * the columns are filled and postConstruct runs.
	 */
	Article()
	{
	}

	public Article(final ArticleDescriptor articleDescriptor)
	{
		super(articleDescriptor);

		_pages = PrimitiveUtils.safeAssign(articleDescriptor.pages);
		// A null tiles list in the descriptor leaves _tiles empty rather than clearing anything.
		if(articleDescriptor.tiles != null)
		{
			_tiles.clear();
			_tiles.addAll(articleDescriptor.tiles);
		}
		_layoutPolicy = articleDescriptor.layoutPolicy;
		_isSmoothscrolling = PrimitiveUtils.safeAssign(articleDescriptor.isSmoothscrolling);
		_hideFromBrowsePage = PrimitiveUtils.safeAssign(articleDescriptor.hideFromBrowsePage);
		_dimensions = articleDescriptor.dimensions;
		_formatVersion = articleDescriptor.formatVersion;
		_isLegacyFolioFormat = PrimitiveUtils.safeAssign(articleDescriptor.isLegacyFolioFormat);
		_accessState = AccessState.parse(articleDescriptor.accessState);
		_isMigrated = PrimitiveUtils.safeAssign(articleDescriptor.isMigrated);
        _articleText = articleDescriptor.articleText;
        _isArticleAndOverlaysXmlParsed = PrimitiveUtils.safeAssign(articleDescriptor.isParsed);
		// The two-argument form is given true, which matches the field's initial value.
		_isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen,true);
		// A null value leaves the flag false.
		if (articleDescriptor.isServedFromPhoneGap != null)
		{
			_isServedFromPhoneGap.set(articleDescriptor.isServedFromPhoneGap);
		}

        // The "articleFolio" link feeds the inherited _manifestHref and "productIds" feeds
        // _productIdsHref; a missing key leaves that field unchanged.
        if(articleDescriptor.links != null)
        {
        	Map<String, LinkDescriptor> links=articleDescriptor.links;

            if(links.containsKey("articleFolio"))
                _manifestHref = links.get("articleFolio").href;

            if(links.containsKey("productIds"))
                _productIdsHref = links.get("productIds").href;

        }
	}

	/**
	 * Registers this instance in the DAO's object cache under its id, so later lookups can return
	 * the same object, and then rebuilds _pagesViewed from _collectionData.
	 */
	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// A cache failure is only logged, and the BitSet restore below still runs.
		try
		{
			((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(Article.class, getId(), this);
		}
		catch(SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
		}

		if(_collectionData.length() > 0)
		{
			ObjectInputStream ois = null;
			try
			{
				final byte[] data =  Base64.decode(_collectionData,Base64.DEFAULT);
				ois = new ObjectInputStream(new ByteArrayInputStream(data));
				// A failure while reading the object itself, such as a class mismatch, falls back
				// to an empty BitSet rather than null.
				try
				{
					_pagesViewed  = (BitSet) ois.readObject();
				}
				catch (Exception e)
				{
					_pagesViewed = new BitSet();
				}
			}
			catch (StreamCorruptedException e)
			{
				DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
			}
			catch (IOException e)
			{
				DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
			}
			finally
			{
				// The stream is closed whether or not the read succeeded; a failure to close is
				// only logged.
				try
				{
					if(ois != null)
					{
						ois.close();
					}
				}
				catch (IOException e)
				{
					DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData ObjectInputStream could not be closed");
				}
			}
		}
		else
		{
			_pagesViewed = new BitSet();
		}

	}

	@Override
	public String getType()
	{
        return "Article";
	}

    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream inputStream) throws EntityDeliveryServiceParserException
    {
        // Parsing is delegated to the injected parser, so this throws NullPointerException on an
        // instance whose members were never injected.
        return _entityParser.parseArticle(inputStream);
    }

	public String getProductIdsHref()
	{
		// Reading under the read lock keeps this getter consistent with changes made under the
		// write lock in updateWith; the getters below follow the same pattern.
		_readLock.lock();
		try
		{
			return _productIdsHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isLegacyFolioFormat()
	{
		_readLock.lock();
		try
		{
			return _isLegacyFolioFormat;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getArticleText()
	{
		_readLock.lock();
		try
		{
			return _articleText;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public List<PropertyChange<Article>> updateWith(
	    final ModificationKey key,
	    final Object caller,
	    final EntityDescriptor descriptor,
	    final boolean suppressChangeSignal)
	{
		// Only ArticleDescriptor is accepted, because the article-specific fields below are read
		// from that type.
		if(!(descriptor instanceof ArticleDescriptor))
		{
			throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
		}
		ArticleDescriptor articleDescriptor = (ArticleDescriptor) descriptor;
		// The lock is taken before try, and changeList starts as an empty list, so finally always
		// has a non-null list even if super.updateWith throws.
		_writeLock.lock();
		List<PropertyChange<Article>> changeList = new ArrayList<PropertyChange<Article>>();

		try
		{
			// Passing true stops the base class from dispatching its own signal; its changes are
			// merged into this list and dispatched once at the end.
			changeList = super.updateWith(key, caller, descriptor, true);
			// The snapshot is taken after the base update but before the article fields change, so
			// isParsed shifts caused below are reported by getCalculatedChanges.
			Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();
			AccessState newState = AccessState.parse(articleDescriptor.accessState);

			// The raw string is checked for null first, because the parsed state of a null string
			// would otherwise be compared as a real value.
			if(articleDescriptor.accessState != null && _accessState != newState)
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "accessState", _accessState, newState, caller);
				changeList.add(change);
				_accessState = newState;
			}

			if(articleDescriptor.hideFromBrowsePage != null && _hideFromBrowsePage != articleDescriptor.hideFromBrowsePage)
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, caller);
				changeList.add(change);
				_hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
			}

			if (articleDescriptor.pages != null && _pages != articleDescriptor.pages)
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "pages", _pages, articleDescriptor.pages, caller);
				changeList.add(change);
				_pages = articleDescriptor.pages;
			}

			// No equality check is made: any non-null tiles list produces a change. The old value
			// is copied because _tiles is cleared right after.
			if (articleDescriptor.tiles != null)
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "tiles", new ArrayList<Tile>(_tiles), articleDescriptor.tiles,	caller);
				changeList.add(change);
				_tiles.clear();
				_tiles.addAll(articleDescriptor.tiles);
			}

			if (articleDescriptor.layoutPolicy != null &&
			        (_layoutPolicy == null ||
			         !_layoutPolicy.equals(articleDescriptor.layoutPolicy)))
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "layoutPolicy", _layoutPolicy, articleDescriptor.layoutPolicy, caller);
				changeList.add(change);
				_layoutPolicy = articleDescriptor.layoutPolicy;
			}

			if (articleDescriptor.isSmoothscrolling != null && _isSmoothscrolling != articleDescriptor.isSmoothscrolling)
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "smoothScrolling", _isSmoothscrolling, articleDescriptor.isSmoothscrolling, caller);
				changeList.add(change);
				_isSmoothscrolling = articleDescriptor.isSmoothscrolling;
			}

		    if (articleDescriptor.dimensions != null && (_dimensions == null || !_dimensions.equals(articleDescriptor.dimensions)))
		    {
			    final PropertyChange<Article> change = new PropertyChange<Article>(this, "dimensions", _dimensions, articleDescriptor.dimensions, caller);
			    changeList.add(change);
			    _dimensions = articleDescriptor.dimensions;
		    }

			if (articleDescriptor.formatVersion != null &&
			        (_formatVersion == null || !_formatVersion.equals(articleDescriptor.formatVersion)))
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "formatVersion", _formatVersion, articleDescriptor.formatVersion, caller);
				changeList.add(change);
				_formatVersion = articleDescriptor.formatVersion;
			}

			// This records the raw flag. getCalculatedChanges may add a second "isParsed" entry
			// for the computed value; for example, with a manifest present and the flag going from
			// false to true, both entries appear.
			if (articleDescriptor.isParsed != null && _isArticleAndOverlaysXmlParsed != articleDescriptor.isParsed)
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, articleDescriptor.isParsed, caller);
				changeList.add(change);
				_isArticleAndOverlaysXmlParsed = articleDescriptor.isParsed;
			}

			if(articleDescriptor.links != null)
			{
				Map<String, LinkDescriptor> links = articleDescriptor.links;

				if (links.containsKey("articleFolio"))
				{
					String href = links.get("articleFolio").href;
					// The new href is the receiver of equals, so a null stored value counts as a
					// change.
					if (!href.equals(_manifestHref))
					{
						final PropertyChange<Article> manifestHrefChange = new PropertyChange<Article>(this, "manifestHref", _manifestHref, href, caller);
						changeList.add(manifestHrefChange);
						_manifestHref = href;
					}
				}

				if(links.containsKey("productIds"))
				{
					String href = links.get("productIds").href;
					if (!href.equals(_productIdsHref))
					{
						final PropertyChange<Article> productIdsHrefChange = new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, href, caller);
						changeList.add(productIdsHrefChange);
						_productIdsHref = href;
					}
				}
			}

			if(articleDescriptor.isMigrated != null && _isMigrated != articleDescriptor.isMigrated)
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "migrated", _isMigrated, articleDescriptor.isMigrated, caller);
				changeList.add(change);
				_isMigrated = articleDescriptor.isMigrated;
			}

			if(articleDescriptor.isFitToScreen != null && _isFitToScreen != articleDescriptor.isFitToScreen)
			{
				final PropertyChange<Article> change = new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, articleDescriptor.isFitToScreen, caller);
				changeList.add(change);
				_isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen);
			}

			//get any changed calculated properties at this point
			changeList.addAll(getCalculatedChanges(calculatedPropertyValues, caller));
			// Any recorded change clears _persisted, marking the row as out of date with the
			// database.
			if(!changeList.isEmpty())
			{
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
			// Dispatch happens after unlocking, so listeners run without the write lock held; the
			// list is still returned when the signal is suppressed.
			if(!changeList.isEmpty() && !suppressChangeSignal)
			{
				_changedSignal.dispatch(changeList);
			}
		}

		return changeList;
	}

	/**
	 * Articles have properties that are not persisted which makes it necessary to override these 2 in order to
	 * report newly calculated properties
	 */
	@Override
	protected Queue<Object> getCalculatedPropertyValues()
	{
		// isParsed is appended after the base class's entries. getCalculatedChanges must consume
		// the queue in the same order: the base class removes its own entries first, then this
		// class removes isParsed.
		Queue<Object> calc = super.getCalculatedPropertyValues();
		calc.add(isParsed());
		return calc;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> calculatedPropValues, Object caller)
	{
		List<PropertyChange<Article>> changedList = super.getCalculatedChanges(calculatedPropValues, caller);

		final Object oldIsParsed = calculatedPropValues.remove();
		// The stored Boolean is unboxed here, so the comparison is by value, not by reference.
		if(((Boolean)oldIsParsed) != isParsed())
		{
			final PropertyChange<Article> isParsedChanged = new PropertyChange<Article>(this, "isParsed", oldIsParsed, isParsed(), caller);
			changedList.add(isParsedChanged);
		}

		return changedList;
	}

	public boolean hideFromBrowsePage()
	{
		_readLock.lock();
		try
		{
			return _hideFromBrowsePage;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public List<Tile> getTiles()
	{
		_readLock.lock();
		try
		{
			// Returns the live list rather than a copy. The read lock covers only this read, so
			// later updateWith or purgeTiles calls show through the returned list.
			return _tiles;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public LayoutType getLayoutPolicy()
	{
		_readLock.lock();
		try
		{
			return _layoutPolicy;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isSmoothscrolling()
	{
		_readLock.lock();
		try
		{
			return _isSmoothscrolling;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isFitToScreen()
	{
		_readLock.lock();
		try
		{
			return _isFitToScreen;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isMigrated()
	{
		_readLock.lock();
		try
		{
			return _isMigrated;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isServedFromPhoneGap()
	{
		_readLock.lock();
		try
		{
			return _isServedFromPhoneGap.get();
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Dimension getDimensions()
	{
		_readLock.lock();
		try
		{
			return _dimensions;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public boolean isParsed()
	{
		_readLock.lock();
		try
		{
			// Content served from PhoneGap counts as parsed no matter what the flag or manifest
			// are.
			if (isServedFromPhoneGap())
			{
				return true;
			}
			// Both conditions are needed: for example, the flag set to true with no manifest
			// loaded still yields false.
			if(_manifest != null && _isArticleAndOverlaysXmlParsed)
			{
				return true;
			}

			return false;
		}
		finally
		{
			_readLock.unlock();
		}
	}

    /**
     * Validates the key before locking and records a change only when the value actually differs.
     * Unlike updateWith, it leaves _persisted untouched and adds no computed isParsed entry.
     */
    public void setArticleAndOverlaysXmlParsed(ModificationKey key, Object caller, boolean value)
    {
        if(!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        _writeLock.lock();
        try
        {
            if (_isArticleAndOverlaysXmlParsed != value)
            {
                final PropertyChange<Article> change = new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, value, caller);
                changes.add(change);
                _isArticleAndOverlaysXmlParsed = value;
            }
        }
        finally
        {
            _writeLock.unlock();
        }
        // Dispatch happens after unlocking, and only when something changed.
        if (!changes.isEmpty())
            _changedSignal.dispatch(changes);
    }

	/**
	 * Drops the tiles, whose assets are about to be purged. Parsing the article again builds them
	 * anew.
	 */
	public void purgeTiles(ModificationKey key, Object caller)
	{
		if(!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
		_writeLock.lock();
		try
		{
			// An empty list produces no change and no signal. Otherwise the old value is a copy
			// and the new value is a fresh empty list, so listeners never see the cleared live
			// list.
			if (!_tiles.isEmpty())
			{
				changes.add(new PropertyChange<Article>(this, "tiles", new ArrayList<Tile>(_tiles), new ArrayList<Tile>(), caller));
				_tiles.clear();
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		if (!changes.isEmpty())
			_changedSignal.dispatch(changes);
	}

	public boolean canPreview()
	{
		// The entitlement decision is delegated entirely to the inherited entitlement service.
		return _entitlementService.canPreview(this);
	}

    @Override
    public void persist() throws SQLException
	{
		// _collectionData is refreshed from _pagesViewed before super.persist writes the row, so
		// the stored column always reflects the current BitSet. A null _pagesViewed is written as
		// a serialized null, which postConstruct reads back as null.
		_readLock.lock();
		try
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(_pagesViewed);
				oos.close();
				_collectionData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
				baos.close();
			}
			catch(IOException e)
			{
				// A serialization failure is logged, and the row is still persisted with the
				// previous _collectionData.
				DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
			}

			super.persist();
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public String toString()
	{
		return "[Article " + getId() + " -- " + hashCode() + "]";
	}

	public RefreshProductIdsOperation refreshProductIds()
	{
		synchronized (_refreshProductIdsLock)
		{
			RefreshProductIdsOperation operation;
			// An already running RefreshProductIdsOperation is returned as-is, so repeated calls
			// share one operation; any other current operation, or none, leads to a new one.
			Operation op = this.getCurrentStateChangingOperation();
			if(op instanceof RefreshProductIdsOperation)
			{
				operation = (RefreshProductIdsOperation) op;
			}
			else
			{
				op = _operationFactory.createRefreshProductIdsOperation(this);
				try
				{
					op.start(_executor);
				}
				catch(Operation.DoubleStartException e)
				{
					// The failure is only logged, and the operation is still returned to the
					// caller.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}

				operation = (RefreshProductIdsOperation) op;
			}
			return operation;
		}
	}

	@Override
	public List<DynamicContentSharedResource> getSharedResources()
	{
		// getAndSet inside the synchronized block lets only the first caller run the query. The
		// flag is set before querying, so a failed load is not retried and the list stays as it
		// was.
		synchronized(_haveLoadedSharedResources)
		{
			if(!_haveLoadedSharedResources.getAndSet(true))
			{
				try
				{
					synchronized(ArticleSharedResource.DATABASE_LOCK)
					{
						// Loads the ArticleSharedResource rows whose dynamicContent column refers
						// to this article, holding that table's lock while querying.
						_sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
					}
				}
				catch(SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResource from Database");
				}
			}
		}
		_readLock.lock();
		try
		{
			// Returns the live shared-resource list, not a copy.
			return _sharedResources;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException
	{
		// Lets the inherited persistence code use the shared static Article DAO.
		return getDao();
	}

	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}

}
