/*
 * Lays out a collection's cards as a grid inside a RecyclerView and reports through a latch when
 * the grid is ready to show. setAdapter takes the card matrix, collection element and collection
 * from a CardAdapter. It gathers each card template's distilled form, or an empty placeholder, and
 * clears the cached measurements. onMeasure then derives margins, gutter and cell size from the
 * layout's dimension strings and the measured width. Once a cell width exists, it either releases
 * the latch at once or runs template distillation on the background executor and releases the
 * latch back on the UI thread. HTML card web views are cached per card and dropped on
 * memory-pressure signals or on unload.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.browseview.BrowseViewLayoutManager;
import com.adobe.dpspubs.inspire.browseview.CardAdapter;
import com.adobe.dpspubs.inspire.collectionview.view.DpsRecyclerView;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.UiUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 *     View that contains a grid of Cards based on the specified grid settings.
 */
public class BrowseView extends DpsRecyclerView {

    @Inject
    BackgroundExecutor _executor;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    MemoryManager _memoryManager;

    /**
     * Set only by setAdapter; while it is null, onMeasure skips all grid math and measures the
     * view as 0x0.
     */
    CardMatrix _matrix = null;
    private CollectionElement _collectionElement = null;
    /**
     * A value of -1 means not yet computed: the private getters fill these lazily and resetView
     * sets them back to -1. When onMeasure pins the lateral margin and gutter to 0, the getters
     * keep that 0.
     */
    private int _lateralMarginPx = -1;
    private int _lateralErrorPx = 0;
    private int _topMarginPx = -1;
    private int _gutterPx = -1;
    private Collection _collection = null;
    private int _cellWidth = 0;
    private float _cellAspectRatio = -1;
    private BrowseViewLayoutManager _layoutManager;
    /**
     * Keyed by card template index. The same SparseArray is handed to the adapter, so the
     * placeholders stored here are the objects later passed to distill.
     */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<DistilledCardTemplate>();
    private HashMap<Card, HtmlCardWebView> _cachedDynamicBanners = new HashMap<Card, HtmlCardWebView>();
    /**
     * Released once the grid has a cell width and every template is distilled.
     */
    private CountDownLatch _readyLatch = new CountDownLatch(1);

    private boolean _isOnFocus = false;
    private boolean _isDistilled = false;
    /**
     * Keeps onMeasure from queuing distillation a second time while a run is still in flight.
     */
    private boolean _isDistilling = false;
    private Context _context;
    private DisplayMetrics _displayMetrics;

    /**
     * Posted to the UI thread when distillation ends, so the flag and the latch change there
     * rather than on the executor thread.
     */
    private final Runnable _invalidateAndReady = new Runnable() {
        @Override
        public void run() {
            _isDistilling = false;
            _readyLatch.countDown();
        }
    };

    /**
     * Runs on the background executor. It reads cell size, margin and gutter from the current
     * measurement, which is why it is queued only from onMeasure after _cellWidth is positive.
     */
    private final Runnable _distillTemplatesRunnable = new Runnable() {
        @Override
        public void run() {
            for (LayoutCardTemplate currLayoutCardTemplate : _collection.getLayout().getCardTemplates()) {
                    currLayoutCardTemplate.getCardTemplate().distill(_distilledTemplates.get(currLayoutCardTemplate.getCardTemplate().getIndex()),
                            getCellWidth(), getCellHeight(), getLateralMarginPx(getMeasuredWidth()), getGutterPx(getMeasuredWidth()), _matrix.getWidth(), _displayMetrics, _matrix, _deviceUtils.getUsableScreenDimensions(_context));
            }
            _isDistilled = true;
            post(_invalidateAndReady);
        }
    };

    private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            clearCache();
        }
    };

    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _context = context;

        // Injection must come before the signal registration below, because _memoryManager is one
        // of the injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _displayMetrics = context.getResources().getDisplayMetrics();

        // The same handler is registered on both signals, and unload removes it from both.
        _memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);
    }

    /*
    Scroll Tracker Methods
     */
    @Override
    protected boolean canScrollVertically() {
        return _layoutManager.canScrollVertically();
    }

    @Override
    protected int computeMaxVerticalScrollOffset() {
        // BrowseViewLayoutManager's scroll range already leaves out the visible space.
        return computeVerticalScrollRange();
    }

    @Override
    protected void trackScroll() {
        _collectionEvents.trackScroll(_collectionElement);
    }

    /**
     * Get the CountDownLatch settings which will be released when this view is ready
     * @return a CountDownLatch which will be released when the RecyclerView is ready to be viewed
     */
    public CountDownLatch getReadyLatch() {
        return _readyLatch;
    }

    /**
     * Set the LayoutManager that this RecyclerView will use.
     *
     * @param layout LayoutManager to use
     */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // The cast means the layout passed in must be a BrowseViewLayoutManager;
        // canScrollVertically reads this field.
        _layoutManager = (BrowseViewLayoutManager)layout;
    }

    /**
     * Sets a new adapter to provide child views on demand.
     *
     * @param adapter The new adapter to set.
     */
    @Override
    public void setAdapter(Adapter adapter) {

        // The adapter must be a CardAdapter, because all of these casts assume it.
        _matrix = ((CardAdapter)adapter).getCardMatrix();
        _collectionElement = ((CardAdapter)adapter).getCollectionElement();
        _collection = ((CardAdapter)adapter).getCollection();

        // Starts true and turns false if any template lacks a distilled form for this matrix and
        // the usable screen size. For example, three templates with one missing leave it false, so
        // onMeasure will queue distillation.
        _isDistilled = true;
        for (LayoutCardTemplate currLayoutCardTemplate : _collection.getLayout().getCardTemplates()) {
            CardTemplate currCardTemplate;
            if ((currCardTemplate = currLayoutCardTemplate.getCardTemplate()).hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context))) {
                _distilledTemplates.put(currCardTemplate.getIndex(), currCardTemplate.getDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)));
            } else {
                _isDistilled = false;
                _distilledTemplates.put(currCardTemplate.getIndex(), new DistilledCardTemplate());
            }
        }

        ((CardAdapter)adapter).setDistilledTemplates(_distilledTemplates);
        // resetView runs before super.setAdapter so that the next measure pass recomputes margins
        // and cell size for the new layout.
        resetView();
        super.setAdapter(adapter);
    }

    /**
     * Keep track of when this view is in focus so that sub-views can take action if necessary
     */
    public void setIsOnFocus(boolean isOnFocus) {
        _isOnFocus = isOnFocus;
    }

    public boolean getIsOnFocus() {
        return _isOnFocus;
    }

    public int getLateralMarginPx() {
        return getLateralMarginPx(getMeasuredWidth());
    }

    public int getTopMarginPx() {
        return getTopMarginPx(getMeasuredHeight());
    }

    public int getGutterPx() {
        return getGutterPx(getMeasuredWidth());
    }

    /**
     * Converts the layout's dimension string against the given width once and caches the result.
     * It returns -1 while no collection is set.
     */
    private int getLateralMarginPx(final int viewWidth) {

        if (_collection != null && _lateralMarginPx == -1) {
            _lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(), 0, viewWidth, _displayMetrics);
        }

        return _lateralMarginPx;
    }

    private int getTopMarginPx(final int viewHeight) {

        if (_collection != null && _topMarginPx == -1) {
            _topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0, viewHeight, _displayMetrics);
        }

        return _topMarginPx;
    }

    private int getGutterPx(final int viewWidth) {

        if (_collection != null && _gutterPx == -1) {
            _gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, viewWidth, _displayMetrics);
        }

        return _gutterPx;
    }

    public int getCellWidth() {
        return _cellWidth;
    }

    public int getCellsPerLine() {
        return _matrix.getWidth();
    }

    public float getCellAspectRatio() {

        // Read from the layout once and cached; it stays -1 while no collection is set.
        if (_collection != null && _cellAspectRatio == -1) {
            _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
        }

        return _cellAspectRatio;
    }

    public int getCellHeight() {
        // Height derives from width and the aspect ratio. For example, width 252 with ratio 0.75
        // gives 336, and the cast truncates any fraction.
        return (int) ((float) _cellWidth / getCellAspectRatio());
    }

    private void resetView() {

        // A latch that is still pending is kept, so threads already waiting on it are released by
        // a later measure; only a spent latch is replaced.
        if (_readyLatch.getCount() == 0)
            _readyLatch = new CountDownLatch(1);

        _lateralMarginPx = -1;

        _topMarginPx = -1;

        _gutterPx = -1;

        _cellWidth = 0;

        _cellAspectRatio = -1;
    }

    /**
     * Disable the RecyclerView's touch interception on the layer above it
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /** Measures the RecyclerView. Calculates the size of the cells and the margins. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both stay 0 until an adapter supplies a matrix.
        int desiredWidth = 0, desiredHeight = 0;

        if (_matrix != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                    desiredWidth = widthSize;
                    break;
                default:
                    // With no width bound, it asks for 100px per column.
                    desiredWidth = (100 * _matrix.getWidth());
                    break;
            }

            // Dead space is both lateral margins plus one gutter between each pair of columns. For
            // example, a margin of 20 and a gutter of 10 with 4 columns give 40 + 30 = 70.
            int deadSpace = calculateDeadSpace(widthSize);

            // If the margins and gutters take up the whole width, set lateral margin
            // and gutter to zero.
            if (deadSpace >= (_matrix.getWidth() + widthSize)) {
                // Assigning 0 rather than -1 stops the lazy getters from recomputing these until
                // resetView runs.
                _lateralMarginPx = 0;
                _gutterPx = 0;

                // Calculate dead space again, as we just reset lateral margin and gutter.
                deadSpace = calculateDeadSpace(widthSize);
                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");

                if (widthSize < _matrix.getWidth()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
                }
            }

            if (_matrix.getWidth() > 0) {
                // Example: a width of 1080, dead space of 70 and 4 columns give (1080 - 70) / 4 =
                // 252 after integer division.
                _cellWidth = (desiredWidth - deadSpace) / _matrix.getWidth();
            }

            // Adjust margins to account for integer division leaving spare pixels.
            final int marginError = desiredWidth - (_cellWidth * _matrix.getWidth() + deadSpace);

            // Continuing the example, 1080 - (252 * 4 + 70) = 2 spare pixels. With a positive
            // lateral margin, half of them (1) goes into _lateralErrorPx; with no lateral margin,
            // the view width shrinks by the spare pixels so the columns fill it exactly.
            if (marginError != 0) {
                if (getLateralMarginPx() > 0) {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", marginError);
                    _lateralErrorPx = (marginError / 2);
                }
                else {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", marginError);
                    desiredWidth -= marginError;
                }
            }

            // Top margin plus, for each row, one gutter and one cell height.
            desiredHeight = getTopMarginPx(widthSize) + (getGutterPx(widthSize) * _matrix.getHeight()) + (getCellHeight() * _matrix.getHeight());

            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    desiredHeight = Math.min(desiredHeight, heightSize);
                    break;
                case MeasureSpec.EXACTLY:
                    desiredHeight = heightSize;
                    break;
                default:
                    break;
            }

            // Distillation needs a positive cell width, so readiness is decided here instead of in
            // setAdapter. Either the latch is released immediately, or a single background
            // distillation is started.
            if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
                if (_isDistilled) {
                    _readyLatch.countDown();
                }
                else if (!_isDistilling) {
                    _isDistilling = true;
                    _executor.execute(_distillTemplatesRunnable);
                }
            }
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    private int calculateDeadSpace(int viewWidth) {
        return (getLateralMarginPx(viewWidth) * 2) + (getGutterPx(viewWidth) * (_matrix.getWidth() - 1));
    }

    /**
     * Returns the associated Collection of this BrowseView.
     */
    public Collection getCollection() {
        return _collection;
    }

    /**
     * Returns a HTMLCardWebView which corresponds to the provided Card.  If there is no pre-existing HTMLCardWebView which
     * corresponds to the provided Card, null is returned.
     *
     * @return  A HTMLCardWebView which corresponds to the provided card, null otherwise.
     */
    public HtmlCardWebView getCachedWebview(Card parentCard) {
        // Returns null when nothing is cached for the card.
        return _cachedDynamicBanners.get(parentCard);
    }

    /**
     * Adds a card and its HTMLCardWebView to cache.
     */
    public void addCachedWebview(Card card, HtmlCardWebView htmlCardWebView) {

        // Under low memory the whole cache is emptied and the new view is not stored. Otherwise a
        // later add for an equal card replaces the earlier entry.
        if (_memoryManager.isLowMemory()) {
            clearCache();
        }
        else {

            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%d).addCachedWebView(%d)", hashCode(), htmlCardWebView.hashCode());
            _cachedDynamicBanners.put(card, htmlCardWebView);
        }
    }

    /**
     * Must be called before destroy to allow garbage collection
     */
    public void unload() {
        // Removing the handlers drops the memory manager's references to this view before the
        // adapter is destroyed and the cache is emptied.
        _memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
        _memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);
        CardAdapter adapter = (CardAdapter) getAdapter();
        if (adapter != null)
            adapter.destroyAdapter();
        clearCache();
    }


    /**
     * Remove from cache all the Cards and HTMLCardWebViews.
     */
    private void clearCache() {
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%d).clearCache", hashCode());

        if (!_cachedDynamicBanners.isEmpty())
            _cachedDynamicBanners.clear();
    }
}
