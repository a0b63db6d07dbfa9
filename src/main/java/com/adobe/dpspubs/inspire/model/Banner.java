/*
 * Banner entity stored through ORMLite. It is built from a BannerDescriptor and put in the
 * ModelObjectCache after construction. updateWith then keeps it current: it diffs descriptor
 * fields under the write lock, marks the object unpersisted and sends all changes in one dispatch.
 * Getters read under the read lock shared with the ContentElement base. The DAO and database lock
 * are static, so all banners share them, and they reach the base through getInternalDao and
 * getDatabaseLock.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.BannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A browse page card that shows an image and, when its tap action is WEB_LINK, opens its url.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner>
{
    /**
     * What a tap on the banner does. Parsed from the banner's "tapAction" field.
     */
    public enum TapAction
    {
        NONE("none"),
        WEB_LINK("webLink");

        private final String _parseValue;

        TapAction(String parseValue)
        {
            _parseValue = parseValue;
        }

        /**
         * Null or an unknown value gives NONE.
         */
        public static TapAction parse(String parseValue)
        {
            // Comparison ignores case, so "WEBLINK" also gives WEB_LINK. equalsIgnoreCase(null) is
            // false, so null falls through to NONE.
            for (TapAction tapAction : values())
            {
                if (tapAction._parseValue.equalsIgnoreCase(parseValue))
                {
                    return tapAction;
                }
            }
            // A null value is silent; only a value that is present but unknown is logged.
            if (parseValue != null)
            {
                DpsLog.w(DpsLogCategory.PARSING, "Found invalid TapAction value on Banner: %s", parseValue);
            }
            return NONE;
        }

        @Override
        public String toString()
        {
            // Gives the delivery service's spelling, the inverse of parse.
            return _parseValue;
        }
    }

    // SECTION: PERSISTENCE

    static Dao<Banner, String> _dao = null;

    /**
     * Serializes database writes for every Banner instance; the base class gets it from
     * getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Built on the first call from the static _persistenceManager, so static injection must have
     * run before.
     */
    public static Dao<Banner, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Banner.class, "Banner");
        }
        return _dao;
    }

    @DatabaseField(columnName = "tapAction")
    private TapAction _tapAction = TapAction.NONE;

    @DatabaseField(columnName = "webLinkUrl")
    private String _webLinkUrl = null;

    /**
     * For use by dagger field injection and database entity construction.
     */
    Banner()
    {
    }

    /**
     * The web link is the banner's "url" field.
     */
    public Banner(BannerDescriptor bannerDescriptor)
    {
        super(bannerDescriptor);
        // Here a null tapAction gives NONE; updateWith instead keeps the current value.
        _tapAction = TapAction.parse(bannerDescriptor.tapAction);
        _webLinkUrl = bannerDescriptor.url;
    }

    /**
     * Registers this instance in the model object cache, so lookups by id find this same object.
     */
    @Override
    public void postConstruct()
    {
        // The base is set up first, so the id used as the cache key is in place.
        super.postConstruct();

        try
        {
            ((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(Banner.class, getId(), this);
        }
        catch (SQLException e)
        {
            // The error is only logged and construction goes on without the cache entry.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
        }
    }

    @Override
    public String getType()
    {
        return "Banner";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException
    {
        return _entityParser.parseBanner(inputStream);
    }

    public TapAction getTapAction()
    {
        // Reads under the same read lock as the other getters, while updateWith writes under
        // _writeLock.
        _readLock.lock();
        try
        {
            return _tapAction;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getWebLinkUrl()
    {
        _readLock.lock();
        try
        {
            return _webLinkUrl;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * A banner can be shown once it is no shell and has its image.
     */
    public boolean isFunctional()
    {
        // A WEB_LINK banner without an image href is not functional either.
        return !isShell() && getDynamicThumbnailHref() != null;
    }

    @Override
    public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor,
                                                   boolean suppressChangeSignal)
    {
        // This check runs before any lock is taken, so a wrong descriptor throws without changing
        // anything.
        if (!(descriptor instanceof BannerDescriptor))
        {
            throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
        }
        BannerDescriptor bannerDescriptor = (BannerDescriptor) descriptor;

        _writeLock.lock();
        // Created before the try so that finally can test it. If super.updateWith throws, it stays
        // empty and nothing is dispatched.
        List<PropertyChange<Banner>> changes = new ArrayList<PropertyChange<Banner>>();
        try
        {
            // The parent does not dispatch; its changes go out with these in one dispatch below.
            changes = super.updateWith(key, caller, descriptor, true);
            // A null tapAction means the field was not sent and the current value stays. Any other
            // string is parsed, so an unknown one sets NONE.
            if (bannerDescriptor.tapAction != null)
            {
                TapAction tapAction = TapAction.parse(bannerDescriptor.tapAction);
                if (tapAction != _tapAction)
                {
                    changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, caller));
                    _tapAction = tapAction;
                }
            }
            // A null url keeps the current link; a link cannot be cleared through this path.
            if (bannerDescriptor.url != null && !bannerDescriptor.url.equals(_webLinkUrl))
            {
                changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, bannerDescriptor.url, caller));
                _webLinkUrl = bannerDescriptor.url;
            }

            if (!changes.isEmpty())
            {
                // Marks the object as needing a write on the next persist.
                _persisted.set(false);
            }
        }
        finally
        {
            // The lock is released before dispatch, so listeners run without the write lock and
            // may call the getters.
            _writeLock.unlock();

            // suppressChangeSignal lets the caller gather changes and send them itself, as this
            // method does with the parent's.
            if (!changes.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    @Override
    public String toString()
    {
        // hashCode tells apart distinct instances that share an id.
        return "[Banner " + getId() + " -- " + hashCode() + "]";
    }

    @Override
    protected Dao<Banner, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        return DATABASE_LOCK;
    }

    // SECTION: DEPENDENCIES

    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Static injection, which getDao relies on.
     */
    @Inject
    static PersistenceManager _persistenceManager;
}
