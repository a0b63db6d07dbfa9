/*
 * Builds the row list for the collection drawer and binds it into RecyclerView holders. The rows
 * are an optional brand image with a divider, then the viewable articles and collections of the
 * drawer collection's leading chunk, then a divider, an optional sign-in row and a settings row.
 * The constructor subscribes to authentication changes. setCollectionContext then subscribes to
 * the top-level element, its reference, the drawer collection, its chunk list and the leading
 * chunk, and onDestroy removes those subscriptions. Each handler reruns updateList and
 * updateSelection, mostly posted to the UI thread. loadMoreElementsIfNecessary pages elements in
 * on the executor, one request at a time, until the leading chunk is complete.
 */
package com.adobe.dpspubs.inspire.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeDrawerDivider;
import com.adobe.dpspubs.inspire.chrome.ChromeView;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.chrome.DrawerMenuItemView;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ChunkElementsAddedData;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.IChunkList;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.OperationState;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.operation.update.EntityUpdateCheckOperation;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RecyclerView.Adapter for CollectionActivity drawers.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {

    /**
     * Starts true. The Glide failure listener clears it so updateList drops the image row and its
     * divider. A "logo" change on the publication sets it back to true.
     */
    private boolean _showBrandImage = true;
    private final Context _context;
    /**
     * Null until setCollectionContext runs. It is read and written under the adapter's monitor
     * because the auth handler and updateCollectionVisibility read it from whatever thread
     * dispatches.
     */
    private CollectionElement _topLevelCollectionElement;
    /**
     * Holds the focused collection element. Every holder gets this same instance so bindMenuItem
     * can ask whether its element is selected.
     */
    private final Selector<CollectionElement> _selector;
    /**
     * Adapter positions index straight into this list, so brand image and divider rows count as
     * positions too. updateList rebuilds it from scratch each time.
     */
    private final List<DrawerMenuItem> _drawerItems;
    private CollectionContext _collectionContext;
    private AuthenticationModel _authModel;
    private SettingsService _settingsService;
    private Executor _executor;
    private ChromeCustomization _chromeCustomization;
    private ThreadUtils _threadUtils;
    /**
     * Set only when onCreateViewHolder inflates view type 2. refreshBrandImage loads into it, so
     * it must run after that inflation.
     */
    private ImageView _brandImage;

    /**
     * Constructor.
     * @param context The app Activity
     * @param utils Threading
     * @param signalFactory Signal creation.
     * @param authModel Authentication Model
     * @param settingsService Settings
     * @param executor Executor we operate on
     * @param chromeCustomization ChromeCustomization so we can get the styling done correctly
     */
    public DrawerAdapter(final Context context,
                         final ThreadUtils utils,
                         final SignalFactory signalFactory,
                         final AuthenticationModel authModel,
                         final SettingsService settingsService,
                         final Executor executor,
                         final ChromeCustomization chromeCustomization) {
        super();
        _context = context;
        _topLevelCollectionElement = null;
        _threadUtils = utils;
        _selector = new Selector<CollectionElement>(signalFactory);
        _drawerItems = new ArrayList<DrawerMenuItem>();
        _collectionContext = null;
        _authModel = authModel;
        // Field initializers run before this constructor body, so the handler and _updateDrawer
        // are already non-null here. This subscription is removed unconditionally in onDestroy.
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = executor;
        _chromeCustomization = chromeCustomization;
        // Runs synchronously rather than posted. With no collection context yet, the list holds
        // just a divider, an optional sign-in row and settings, and updateSelection does nothing.
        _updateDrawer.run();
    }

    /**
     * Set the Collection Context
     * @param collectionContext Current CollectionContext
     */
    public void setCollectionContext(final CollectionContext collectionContext) {
        // The argument is dereferenced below, so it must not be null.
        _collectionContext = collectionContext;
        synchronized (this) {
            // Assigned under the monitor because the auth handler snapshots this field under the
            // same lock from other threads.
            _topLevelCollectionElement = collectionContext.getDrawerCollectionElement();
            _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
            _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
        }
        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
        _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        // The chunk is kept in a field so the chunk-merged handler can move the elements-added
        // subscription to a replacement chunk, and so onDestroy can remove it from whichever chunk
        // is current.
        _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
        _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
        // Rebuilds now that content is available, then starts paging in elements the leading chunk
        // does not have yet.
        _updateDrawer.run();
        loadMoreElementsIfNecessary();
    }

    /**
     * On destroy deal with the signal handles.
     */
    public void onDestroy() {
        // Without a collection context no collection or chunk handlers were added. The auth
        // handler added in the constructor is always removed.
        _authModel.getChangedSignal().remove(_authChangeHandler);
        if (_collectionContext != null) {
            synchronized (this) {
                if (_topLevelCollectionElement != null) {
                    _topLevelCollectionElement.getChangedSignal().remove(_collectionElementChangeHandler);
                    _topLevelCollectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
                }
            }
            _collectionContext.getDrawerCollection().getChangedSignal().remove(_collectionChangeHandler);
            _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
            // After a merge, _leadingChunk is the replacement chunk, which is the one the handler
            // was moved to.
            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            // The publication handler is added in onCreateViewHolder only when a brand image row
            // is created. Here it is removed whenever a context exists.
            _collectionContext.getPublication().getCurrent().getChangedSignal().remove(_publicationChangeHandler);
        }
    }

    /**
     * Update the drawer list.
     */
    private synchronized void updateList() {
        // The method is synchronized, so two rebuilds cannot interleave their clear and add steps
        // on the shared list.
        _drawerItems.clear();
        // A shell collection has no content yet, so only the divider, sign-in and settings rows
        // below are listed.
        if (_collectionContext != null && !_collectionContext.getDrawerCollection().isShell()) {

            Collection collection = _collectionContext.getDrawerCollection();
            ISignalingPagedChunk elements = collection.getLeadingChunk();

            Publication p = _collectionContext.getPublication().getCurrent();
            // The brand image needs both the flag and a non-empty logo href. For example, with a
            // logo, three viewable elements of which one is a hidden article, and authentication
            // present, the rows are image, divider, article, collection, divider, sign in,
            // settings: seven in all.
            if (_showBrandImage && p.getLogoHref() != null && !p.getLogoHref().isEmpty()) {
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, p.getLogoHref()));
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
            }

            if (elements != null) {
                // Iterates over a copy, so later changes to the chunk's viewable list do not
                // affect this loop.
                ArrayList<CollectionElement> viewable = new ArrayList<>(elements.getViewableElements());

                for (CollectionElement e : viewable) {
                    ContentElement o = e.getContentElement();
                    // Articles flagged hideFromBrowsePage are left out. Content that is neither an
                    // Article nor a Collection is skipped.
                    if (o instanceof Article) {
                        if (!((Article) o).hideFromBrowsePage()) {
                            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, e));
                        }
                    }
                    else if (o instanceof Collection) {
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, e));
                    }
                }
            }
        }
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
        if (_authModel.hasAuthentication() && !_chromeCustomization.shouldHideAuthenticationFromDrawer()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));
        // Callers reach this through _updateDrawer, which the handlers post to the UI thread
        // because this touches the RecyclerView.
        notifyDataSetChanged();
    }


    private void updateCollectionVisibility() {
        try {
            CollectionElement e;
            synchronized (this) {
                // Takes a snapshot under the lock so the field can be swapped while the check
                // runs.
                e = _topLevelCollectionElement;
            }
            EntityUpdateCheckOperation op = e.getUnversionedReference().checkForVisibility();
            // Blocks the calling thread until the visibility check finishes. Every exception,
            // including a failure on a null element, ends in the log below.
            op.waitForCompletion();
        }
        catch (Exception ex) {
            DpsLog.e(DpsLogCategory.NETWORK, ex, "Failed to check for visibility");
        }
    }

    @Override
    public DrawerItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        DrawerItemHolder holder = null;
        // On each holder creation the drawer's ChromeView is looked up from the root view and
        // registered for menu styling.
        ChromeView cv = (ChromeView) parent.getRootView().findViewById(R.id.drawer);
        _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE,
                                       cv);
        // The view type numbers come from getItemViewType: 0 is a text menu row, 1 is a divider
        // and 2 is the brand image.
        if (viewType == 0) {
            DrawerMenuItemView view = (DrawerMenuItemView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_menu_item, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE,
                                               view);
            // The context is cast to CollectionActivity, so the adapter only works when created
            // with that activity.
            holder = new DrawerItemHolder(view, _selector, (CollectionActivity) _context);
        }
        else if (viewType == 1) {
            ChromeDrawerDivider view = (ChromeDrawerDivider) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_divider, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE,
                                               view);
            holder = new DrawerItemHolder(view, _selector, (CollectionActivity) _context);
        }
        else if (viewType == 2) {
            _brandImage = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_image, parent, false);
            // The logo load starts as soon as the image view exists, before the holder is bound.
            refreshBrandImage();
            // This requires a collection context. The brand row is only listed when one is set, so
            // a type 2 holder only exists then.
            _collectionContext.getPublication().getCurrent().getChangedSignal().add(_publicationChangeHandler);
            holder = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity) _context);
        }
        return holder;
    }

    /**
     * Update the brand image
     */
    private void refreshBrandImage() {
        Publication p = _collectionContext.getPublication().getCurrent();
        // The delivery URL is resolved on the calling thread, before the load is posted to the UI
        // thread.
        final String url = _settingsService.createDeliveryUrlOnUiThread(p.getLogoHref());
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Activity a = (Activity) _context;
                // No load is started once the activity is destroyed.
                if (a.isDestroyed()) {
                    return;
                }
                Glide.with(a)
                        .load(url)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(final Exception e,
                                                       final String model,
                                                       final Target<GlideDrawable> target,
                                                       final boolean isFirstResource) {
                                // A failed logo load hides the image row. updateList rebuilds the
                                // rows without the image and its divider.
                                _showBrandImage = false;
                                updateList();
                                notifyDataSetChanged();
                                // Returning false leaves Glide's own failure handling on the
                                // target in place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final GlideDrawable glideDrawable,
                                                           final String model,
                                                           final Target<GlideDrawable> target,
                                                           final boolean isFromMemoryCache,
                                                           final boolean isFirstResource) {
                                // Returning false lets Glide set the loaded drawable into
                                // _brandImage as usual.
                                return false;
                            }
                        })
                        .into(_brandImage);
            }
        });
    }



    @Override
    public void onBindViewHolder(final DrawerItemHolder holder, final int pos) {
        // Each row's click action and text are set from its menu item at bind time.
        holder.bindMenuItem(_drawerItems.get(pos));
    }

    @Override
    public int getItemCount() {
        return _drawerItems.size();
    }


    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<CollectionElement>> data) {
                    for (PropertyChange<CollectionElement> change : data) {
                        // Only scroll position changes matter here, so the drawer highlight
                        // follows the element the user scrolls to.
                        if (change.getPropertyName().equals("scrollPosition")) {
                            updateSelection();
                        }
                    }
                }
            };

    /**
     * Refreshes the drawer when the top level reference gets a new current version.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<UnversionedReference<ContentElement>>> data) {
                    for (PropertyChange<UnversionedReference<ContentElement>> change : data) {
                        if (change.getPropertyName().equals("currentVersion")) {
                            // A new current version can change the drawer's contents, so the full
                            // rebuild is posted to the UI thread.
                            _threadUtils.runOnUiThread(_updateDrawer);
                        }
                    }
                }
            };


    /**
     * The list is rebuilt first so the refreshed selection applies to the new rows.
     */
    private final Runnable _updateDrawer = new Runnable() {
        @Override
        public void run() {
            updateList();
            updateSelection();
        }
    };

    /**
     * Update the selection when the collection changes
     */
    private void updateSelection() {
        // Nothing is selected until a context is set, or while the drawer collection is still a
        // shell.
        if (_collectionContext != null) {
            if (!_collectionContext.getDrawerCollection().isShell()) {
                CollectionElement focusedElement = _collectionContext.getCollectionElementInFocus();
                // The selection is set on the calling thread. Only the redraw is posted to the UI
                // thread.
                _selector.setSelection(focusedElement);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }


    /**
     * Returns index of current selection in list, -1 for none
     * @return selection index
     */
    public int getSelectedIndex() {
        // The index counts every row, image and dividers included, so it matches the adapter
        // position. For example, with a brand image and a divider first, the first element row
        // returns 2.
        CollectionElement s = _selector.getSelection();
        if (s != null) {
            int index = 0;
            for (DrawerMenuItem item : _drawerItems) {
                // Only collection element rows are compared, using equals on the stored element.
                if (item.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT) && item.extra.equals(s)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(final int position) {
        int n;
        switch (_drawerItems.get(position).type) {
            case DIVIDER:
                n = 1;
                break;
            case BRANDING_IMAGE:
                n = 2;
                break;
            // Collection element, sign-in, settings and the other text rows all share view type 0.
            default:
                n = 0;
        }
        return n;
    }

    /**
     * This is called when elements are added to the leading chunk.
     * We have to get the new contents
     */
    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler =
            new Signal.Handler<ChunkElementsAddedData>() {
                @Override
                public void onDispatch(final ChunkElementsAddedData data) {
                    // New elements in the leading chunk may add rows, so the full rebuild is
                    // posted.
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            };

    /**
     * Detected when a collection we care about changes.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler =
            new Signal.Handler<List<PropertyChange<Collection>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<Collection>> data) {
                    for (PropertyChange<Collection> change : data) {
                        // Only a change to the collection's "chunks" property triggers a rebuild.
                        if (change.getPropertyName().equals("chunks")) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                        }
                    }
                }
            };

    /**
     * Handle changes to authentication
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<AuthenticationModel>> data) {

                    for (final PropertyChange<AuthenticationModel> c : data) {
                        if ("hasAuthentication".equals(c.getPropertyName())) {
                            _threadUtils.runOnUiThread(_updateDrawer);
                        }
                        else if ("isSignedIn".equals(c.getPropertyName())) {
                            // Signing in or out changes the sign-in row's text and may change the
                            // content, so the drawer is rebuilt.
                            _threadUtils.runOnUiThread(_updateDrawer);
                            CollectionElement e;
                            synchronized (DrawerAdapter.this) {
                                e = _topLevelCollectionElement;
                            }
                            // Before a collection context is set _topLevelCollectionElement is
                            // null and the visibility check is skipped.
                            if (e != null && e.getUnversionedReference().shouldTryAutoVisibilityUpdate()) {
                                // This runs synchronously inside the dispatch and blocks until the
                                // visibility operation completes.
                                updateCollectionVisibility();
                            }
                        }
                    }
                }
            };

    /**
     * Handle changes to the leading chunk.
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler =
            new Signal.Handler<PropertyChange<IChunkList>>() {
                @Override
                public void onDispatch(final PropertyChange<IChunkList> change) {
                    ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
                    ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
                    synchronized (DrawerAdapter.this) {
                        // The subscription is moved only when the merged-away chunk is the one
                        // being tracked. Merges of other chunks are ignored.
                        if (_leadingChunk == oldChunk) {
                            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                            _leadingChunk = newChunk;
                            _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                        }
                    }
                }
            };

    /**
     * Assigned in setCollectionContext and replaced by the chunk-merged handler. onDestroy
     * dereferences it whenever a context is set.
     */
    private ISignalingPagedChunk _leadingChunk = null;

    private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler =
            new Signal.Handler<List<PropertyChange<Publication>>>() {

                @Override
                public void onDispatch(final List<PropertyChange<Publication>> data) {
                    for (final PropertyChange<Publication> d : data) {
                        // Only a "logo" change resets the flag and reloads the image, so an image
                        // hidden after a failed load gets another try.
                        if (d.getPropertyName().equals("logo")) {
                            _showBrandImage = true;
                            refreshBrandImage();
                        }
                    }
                }
            };

    /**
     * Loads more drawer elements if the leading chunk is not complete yet.
     */
    public void updateIfNeeded() {
        // Public entry point for paging. It does nothing without a context, with a complete chunk,
        // or while a load is already running.
        loadMoreElementsIfNecessary();
    }

    /**
     * Structure used to determine if we are currently loading more elements.
     */
    private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

    /**
     * load more elements if we are not complete and no load is currently in progress.
     */
    private void loadMoreElementsIfNecessary() {
        if (_collectionContext != null) {
            final Collection drawerCollection = _collectionContext.getDrawerCollection();
            final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
            if (elements != null &&
                !elements.isComplete() &&
                _isLoadMoreRequested.compareAndSet(false, true)) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CollectionLoadMoreElementsOperation op;
                        // The load asks for the NEXT page of the same chunk captured above, even
                        // if a merge replaces the leading chunk meanwhile.
                        op = drawerCollection.loadMoreElements(elements,
                                                               ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (op != null) {
                            try {
                                op.waitForCompletion();
                            }
                            catch (OperationException oe) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, oe, "DRAWER Load more operation exception.");
                            }
                            catch (InterruptedException e) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "DRAWER Load more operation interrupted.");
                            }
                            finally {
                                // The flag is cleared before the recursive call so that call can
                                // claim it again. For example, a chunk needing three more pages
                                // runs three executor tasks in a row.
                                _isLoadMoreRequested.set(false);
                                // Paging continues only after a completed operation. A failure or
                                // an interrupt stops it until updateIfNeeded or
                                // setCollectionContext is called again.
                                if (op.getState() == OperationState.COMPLETED) {
                                    loadMoreElementsIfNecessary();
                                }
                            }
                        }
                        else {
                            // No operation was started, so the flag is cleared to let a later call
                            // try again.
                            _isLoadMoreRequested.set(false);
                        }
                    }
                });

            }
        }
    }
}
