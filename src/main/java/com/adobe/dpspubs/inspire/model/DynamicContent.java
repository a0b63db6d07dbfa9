/*
 * Model entity for downloadable content that stores its download progress, storage folders, links
 * and trust flag as database columns, guarded by the read/write locks inherited from
 * ContentElement. Download progress is a bit set in _downloadFlags built from DownloadPart masks:
 * setDownloaded changes it under the write lock, and isDownloaded and isInstalled test it under
 * the read lock. Mutators that take a ModificationKey reject an invalid key before locking.
 * Changes to persisted columns clear _persisted so the record is saved again. Property changes go
 * out on _changedSignal, and named-anchor changes on a separate signal created in postConstruct,
 * so postConstruct must run before setNamedAnchor.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.model.joins.DynamicContentSharedResource;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentDescriptor;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ManifestJsonDescriptor;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.download.ManifestJsonParseOperation;
import com.adobe.dpspubs.inspire.signal.ChangeSignalMessage;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Base class for downloadable dynamic content entities
 */
public class DynamicContent<T extends DynamicContent> extends ContentElement<T> implements Purgeable
{
    protected @DatabaseField(columnName = "lastAccessedTime") long _lastAccessedTime;
    /**
     * Null until postConstruct runs, because it is built from the injected _signalFactory, which
     * is not yet set inside a constructor.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

    /**
     * The FlagSet used to determine what parts are downloaded.
     */
    public static enum DownloadPart
    {
        /**
         * Masks are distinct powers of two so they can be OR-ed into one int; NOTHING is 0 and so
         * sets no bit of its own.
         */
        NOTHING(0), 
        DOWNLOAD_INITIATED(1), 
        MANIFEST_XML(2), 
        ARTICLE_AND_OVERLAYS_XML(4), 
        PRE_DOWNLOADED_ASSETS(8),
        PURGE_IN_PROGRESS(16), 
        SHARED_RESOURCE_OBJECTS(32);

        public final int mask;

        private DownloadPart(final int mask)
        {
            this.mask = mask;
        }
    }

    /**
     * Cache folder for in-progress files, chosen lazily by getTempRoot and saved so later loads
     * reuse the same path.
     */
    protected @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE) File _tempRoot;
    protected @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) File _root;
    protected @DatabaseField(columnName = "contentHref") String _contentHref;
    protected @DatabaseField(columnName = "manifestHref") String _manifestHref;
    /**
     * Bit set of DownloadPart masks, e.g. 2|4 = 6 means the manifest and the article/overlay XML
     * are present.
     */
    protected @DatabaseField(columnName = "downloadFlags") int _downloadFlags;
    protected @DatabaseField(columnName = "isTrustedContent") boolean _isTrustedContent;    

    @Inject
    SignalFactory _signalFactory;

    protected final List<DynamicContentSharedResource> _sharedResources;

    protected DynamicContentManifestDescriptor _manifest;

    private ManifestJsonDescriptor _manifestJson;

    private final AtomicReference<String> _namedAnchor;
    /**
     * Each flag records that the matching root has been resolved once; it is also the monitor that
     * serializes that first resolution.
     */
    private final AtomicBoolean           _haveLoadedRoot;
    private final AtomicBoolean           _haveLoadedTempRoot;
    protected final AtomicBoolean         _haveLoadedSharedResources;

    // Synchronization around operations on this DynamicContent
    private final Object  _operationLock;

    protected @DatabaseField(columnName = "localStorageId") String _localStorageId;
    protected @DatabaseField(columnName = "accessState") AccessState _accessState;
    protected @DatabaseField(columnName = "adType") String _adType;
    protected @DatabaseField(columnName = "adCategory") String _adCategory;

    /**
     * Leaves the local storage id, access state and ad fields unset and reads no descriptor; the
     * injection adapter's get() builds instances through this constructor.
     */
    DynamicContent()
    {
        _tempRoot = null;
        _root = null;
        _contentHref = null;
        _manifestHref = null;
        _downloadFlags = DownloadPart.NOTHING.mask;
        _isTrustedContent = false;

        _sharedResources = new ArrayList<>();
        _manifest = null;
        _manifestJson = null;

        _namedAnchor = new AtomicReference<>(null);
        _haveLoadedRoot = new AtomicBoolean(false);
        _haveLoadedTempRoot = new AtomicBoolean(false);
        _haveLoadedSharedResources = new AtomicBoolean(false);
        _operationLock = new Object();
    }

    public DynamicContent(DynamicContentDescriptor descriptor)
    {
        super(descriptor);

        _tempRoot = null;
        _root = null;
        _contentHref = null;
        _manifestHref = null;
        _downloadFlags = DownloadPart.NOTHING.mask;
        _isTrustedContent = false;

        _sharedResources = new ArrayList<>();
        _manifest = null;
        _manifestJson = null;
        _namedAnchor = new AtomicReference<>(null);
        _haveLoadedRoot = new AtomicBoolean(false);
        _haveLoadedTempRoot = new AtomicBoolean(false);
        _haveLoadedSharedResources = new AtomicBoolean(false);
        _operationLock = new Object();

        // A random UUID names this item's folders under the cache and external files directories.
        _localStorageId = UUID.randomUUID().toString();

        // Sideloaded content counts as fully downloaded and free: OR-ing every mask gives
        // 0|1|2|4|8|16|32 = 63.
        if (isSideloaded())
        {
            for (DownloadPart part : DownloadPart.values())
            {
                _downloadFlags |= part.mask;
            }
            _accessState = AccessState.FREE;
        }

        // Taken as given even when null, in which case getRoot later picks a folder under the
        // external files directory.
        this._root = descriptor.root;
        _adType = descriptor.adType;
        _adCategory = descriptor.adCategory;

        _isTrustedContent = PrimitiveUtils.safeAssign(descriptor.isTrustedContent);

        if (descriptor.links != null)
        {
            Map<String, LinkDescriptor> links = descriptor.links;

            // Only the contentUrl link is read here; any other link keys are ignored.
            if (links.containsKey("contentUrl"))
            {
                _contentHref = links.get("contentUrl").href;
            }
        }

    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Created here rather than in a constructor because _signalFactory is injected after
        // construction.
        _namedAnchorChangedSignal = _signalFactory.<ChangeSignalMessage<String>>createSignal();
    }

    /**
     * Returns true only if every listed part's bit is set, stopping at the first missing one.
     * NOTHING returns true immediately when no bit is set at all. An empty argument list is
     * rejected.
     */
    public boolean isDownloaded(DownloadPart... parts)
    {
        _readLock.lock();
        try
        {
            if (parts.length == 0)
            {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            for (DownloadPart part : parts)
            {
                switch (part)
                {
                case NOTHING:
                    if (_downloadFlags == 0)
                    {
                        return true;
                    }
                    break;
                case DOWNLOAD_INITIATED:
                case MANIFEST_XML:
                case SHARED_RESOURCE_OBJECTS:
                case ARTICLE_AND_OVERLAYS_XML:
                case PRE_DOWNLOADED_ASSETS:
                case PURGE_IN_PROGRESS:
                    if ((_downloadFlags & part.mask) == 0)
                    {
                        return false;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }

        return true;
    }

    /**
     * Mark one or more parts of this content as downloaded
     * 
     * @param key
     *            the modification key
     * @param caller
     *            the object making the change
     * @param parts
     *            the parts to mark
     */
    public void setDownloaded(final ModificationKey key, final Object caller, DownloadPart... parts)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            int preUpdate = _downloadFlags;

            // NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS replace the whole bit set with
            // their own mask. Content parts are OR-ed in, but if a purge is marked the set is
            // cleared first. For example, flags 16 plus MANIFEST_XML gives 0 | 2 = 2. With several
            // parts, later ones act on the result of earlier ones.
            for (DownloadPart part : parts)
            {
                switch (part)
                {
                case NOTHING:
                case DOWNLOAD_INITIATED:
                case PURGE_IN_PROGRESS:
                    _downloadFlags = part.mask;
                    break;
                case MANIFEST_XML:
                case SHARED_RESOURCE_OBJECTS:
                case ARTICLE_AND_OVERLAYS_XML:
                case PRE_DOWNLOADED_ASSETS:
                    if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0)
                    {
                        _downloadFlags = DownloadPart.NOTHING.mask;
                    }

                    _downloadFlags |= part.mask;
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled install part: " + part);

                }
            }

            // Only a real change marks the record unsaved, so repeating a call that sets nothing
            // new causes no save.
            if (preUpdate != _downloadFlags)
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public boolean isInstalled()
    {
        _readLock.lock();
        try
        {
            // Installed means the pre-downloaded assets bit is set; the other bits are not
            // checked.
            return ((_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) != 0);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Return the temporary root directory where the asset should be stored.
     * 
     * @return File
     */
    public File getTempRoot()
    {
        File ret;

        _readLock.lock();

        try
        {
            // The read lock allows concurrent callers, so this monitor makes sure only one thread
            // assigns _tempRoot. getAndSet means that assignment is tried only on the first call.
            synchronized (_haveLoadedTempRoot)
            {
                if (!_haveLoadedTempRoot.getAndSet(true))
                {
                    if (_tempRoot == null)
                    {
                        final MainApplication application = MainApplication.getApplication();
                        // Prefers the external cache; getExternalCacheDir returns null when
                        // external storage is unavailable, and then the internal cache is used
                        // instead.
                        File cacheDir       = application.getExternalCacheDir();

                        if (cacheDir == null)
                        {
                            DpsLog.w( DpsLogCategory.DATABASE, "getExternalCacheDir returns null" );
                            cacheDir = application.getCacheDir();
                        }   // if

                        _tempRoot = new File( cacheDir, getLocalStorageId() );
                        // A newly chosen path must be saved so the same folder is used after
                        // reload.
                        _persisted.set(false);
                    }
                }
                
                ret = _tempRoot;
            }
        }
        finally
        {
            _readLock.unlock();
        }

        return ret;
    }

    /**
     * Returns the root directory for the DynamicContent
     * 
     * @return File
     */
    @Override
    public File getRoot()
    {
        File ret;

        _readLock.lock();

        try
        {
            // Same one-time lazy resolution as getTempRoot, guarded by its own flag and monitor.
            synchronized (_haveLoadedRoot)
            {
                if (!_haveLoadedRoot.getAndSet(true))
                {
                    if (_root == null)
                    {
                        final MainApplication application = MainApplication.getApplication();
                        // A null argument asks for the top-level app-specific external files
                        // directory; the item's folder is named by its local storage id.
                        final File externalDir = application.getExternalFilesDir(null);

                        _root = new File(externalDir, getLocalStorageId());
                        _persisted.set(false);
                    }
                }

                ret = _root;
            }   // synchronized
        }
        finally
        {
            _readLock.unlock();
        }

        return ret;
    }

    /**
     * Returns the place at which the content of this DynamicContent item can be found online.
     * 
     * @return String
     */
    public String getContentHref()
    {
        _readLock.lock();
        try
        {
            return _contentHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getManifestHref()
    {
        _readLock.lock();
        try
        {
            return _manifestHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Returns a String which uniquely identifies this DynamicContent's root folder.
     * 
     * @return String
     */
    @Override
    public String getLocalStorageId()
    {
        _readLock.lock();
        try
        {
            return _localStorageId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAdType()
    {
        _readLock.lock();
        try
        {
            return _adType;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAdCategory()
    {
        _readLock.lock();
        try
        {
            return _adCategory;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Applies a DynamicContentDescriptor and returns every property change, including the
     * superclass's. The superclass runs with its signal suppressed, so all changes go out in one
     * dispatch. Subclass hooks snapshot calculated values before the update and compare them
     * afterwards. Any change clears _persisted.
     */
    @Override
    public List<PropertyChange<T>> updateWith(final ModificationKey key, final Object caller, final EntityDescriptor entityDescriptor, final boolean suppressChangeSignal)
    {
        if (!(entityDescriptor instanceof DynamicContentDescriptor))
        {
            throw new IllegalArgumentException("You must provide a DynamicContentDescriptor to update a DynamicContent");
        }

        DynamicContentDescriptor descriptor = (DynamicContentDescriptor) entityDescriptor;

        _writeLock.lock();
        List<PropertyChange<T>> ret = new ArrayList<>();

        try
        {
            // Passing true stops the superclass from dispatching its part separately.
            ret.addAll(super.updateWith(key, caller, entityDescriptor, true));

            // Must be taken before any field changes so getCalculatedChanges can compare old
            // values with new ones.
            Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();

            if (descriptor.links != null)
            {
                Map<String, LinkDescriptor> links = descriptor.links;

                if (links.containsKey("contentUrl"))
                {
                    final String href = descriptor.links.get("contentUrl").href;

                    // Assumes the link has an href; an existing null _contentHref counts as a
                    // change.
                    if ( !href.equals( _contentHref ) )
                    {
                        ret.add(new PropertyChange<T>((T) this, "contentHref", _contentHref, href, caller));
                        _contentHref = href;
                    }
                }
            }

            // A null isTrustedContent means the descriptor does not say, and the current value is
            // kept.
            if (descriptor.isTrustedContent != null)
            {
                if (_isTrustedContent != descriptor.isTrustedContent)
                {
                    ret.add(new PropertyChange<T>((T) this, "isTrustedContent", _isTrustedContent, descriptor.isTrustedContent, caller));
                    _isTrustedContent = PrimitiveUtils.safeAssign(descriptor.isTrustedContent);
                }
            }

            ret.addAll(getCalculatedChanges(calculatedPropertyValues, caller));

            if (!ret.isEmpty())
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();

            // Dispatch happens after the write lock is released, so listeners run without the lock
            // held, and only when something changed and the caller did not suppress it.
            if (!ret.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(ret);
            }
        }

        return ret;
    }

    /**
     * Hook for subclasses; the empty queue here means no calculated properties, and
     * getCalculatedChanges consumes whatever is queued.
     */
    protected Queue<Object> getCalculatedPropertyValues()
    {
        return new LinkedList<>();
    }

    protected List<PropertyChange<T>> getCalculatedChanges(final Queue<Object> oldValues, final Object caller)
    {
        return new ArrayList<>();
    }

    /**
     * Replaces the parsed manifest descriptor and signals a "manifest" change. The comparison is
     * by reference, so an equal but distinct object still counts as a change. The manifest is not
     * a database column, so _persisted is left alone.
     */
    public void setManifest(final ModificationKey key, final Object caller, final DynamicContentManifestDescriptor manifest)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        final List<PropertyChange<T>> ret = new ArrayList<PropertyChange<T>>();

        _writeLock.lock();
        try
        {
            if (manifest != _manifest)
            {
                ret.add(new PropertyChange<T>((T) this, "manifest", _manifest, manifest, caller));
                _manifest = manifest;
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        if (!ret.isEmpty())
        {
            _changedSignal.dispatch(ret);
        }
    }
    
    public DynamicContentManifestDescriptor getManifest()
    {
        _readLock.lock();
        try
        {
            return _manifest;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Has this dynamic content been parsed.
     * 
     * @return true if parsed, false otherwise
     */
    public boolean isParsed()
    {
        _readLock.lock();
        try
        {
            // Parsed status is taken only from whether a manifest descriptor has been set.
            return _manifest != null;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setManifestJson(final ManifestJsonDescriptor manifestJson)
    {
        _writeLock.lock();
        try
        {
            _manifestJson = manifestJson;
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public ManifestJsonDescriptor getManifestJson()
    {
        _readLock.lock();
        try
        {
            return _manifestJson;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Replaces the list contents in place, so the final list object keeps its identity.
     * _haveLoadedSharedResources records that a load has happened, even when the new list is
     * empty.
     */
    public void setSharedResources(final ModificationKey key, final List<DynamicContentSharedResource> sharedResources)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            _sharedResources.clear();
            _sharedResources.addAll(sharedResources);
            _haveLoadedSharedResources.set(true);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Subclasses must supply this; the base class only stores the list through setSharedResources.
     */
    public List<DynamicContentSharedResource> getSharedResources()
    {
        throw new IllegalStateException("Method must be overridden by subclass.");
    }

    public boolean isTrusted()
    {
        _readLock.lock();
        try
        {
            return _isTrustedContent;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal()
    {
        return _namedAnchorChangedSignal;
    }

    public AccessState getAccessState()
    {
        _readLock.lock();
        try
        {
            return _accessState;
        }
        finally
        {
            _readLock.unlock();
        }
    }


    /**
     * The Named Anchor. Standard is when this is not null and not empty it indicates which specific item in the content
     * it is navigating to.
     */
    public void setNamedAnchor( final String namedAnchor )
    {
        // Swapped atomically so the old value in the message is exactly the one replaced; the
        // signal fires even when the old and new values are equal.
        final String oldNamedAnchor = _namedAnchor.getAndSet( namedAnchor );

        _namedAnchorChangedSignal.dispatch( new ChangeSignalMessage<String>( oldNamedAnchor, namedAnchor, this ) );
    }

    /**
     * the Named Anchor. this resets the value "atomically" so you know who it is. Only one thread can obtain the value and it
     * will be set to null.
     */
    public String getAndResetNamedAnchor()
    {
        // Consumes the anchor: of any number of concurrent callers, at most one gets the non-null
        // value, and the rest get null.
        return _namedAnchor.getAndSet(null);
    }
    
    /**
     * Get or Create an operation which does the manifest JSON parse
     */
    public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation()
    {
        // The lock makes the check-then-create sequence atomic against other callers of this
        // method. The first running ManifestJsonParseOperation found is returned; otherwise a new
        // one comes from the operation factory.
        synchronized (_operationLock)
        {
            // Check if existing Operation.
            final Map<String, Operation<?>> ops = getCurrentOperations();
            for (Operation<?> operation : ops.values())
            {
                if (operation instanceof ManifestJsonParseOperation)
                {
                    return (ManifestJsonParseOperation) operation;
                }
            }
            return _operationFactory.createManifestJsonParseOperation((DynamicContent<?>) this);
        }
    }

    @Override
    public void setLastAccessedTime( ModificationKey key, long lastAccessedTime )
    {
        boolean wasModified = false;

        if ( !validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        try
        {
            // Writing the same timestamp again leaves the record marked as saved.
            if ( _lastAccessedTime != lastAccessedTime )
            {
                _lastAccessedTime = lastAccessedTime;
                wasModified = true;
            }

            if ( wasModified )
            {
                _persisted.set( false );
            }
        }   // try
        finally
        {
            _writeLock.unlock();
        }   // finally
    }

    @Override
    public long getLastAccessedTime()
    {
        _readLock.lock();
        try
        {
            return _lastAccessedTime;
        }
        finally
        {
            _readLock.unlock();
        }
    }
}
