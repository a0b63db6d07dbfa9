/*
 * Lays out the cards of a card matrix as a vertically scrolling grid inside a RecyclerView,
 * keeping a pixel scroll offset and placing only the matrix rows that fall inside the visible
 * window. Each layout or scroll pass runs fillGrid, which re-attaches cached child views or asks
 * the recycler for new ones, positions them from row, column, cell and gutter sizes, tracks
 * impressions and HtmlCardView focus, and shows a progress bar below the last row while a load is
 * pending. After each pass it may start one background load of more collection elements when the
 * view nears the bottom. Network changes clear the no-internet notice and retry that prefetch, and
 * card-added signals recompute the total content height that the scroll bounds depend on.
 * onAdapterChanged binds the card matrix, and layout does nothing until one is bound.
 */
package com.adobe.dpspubs.inspire.browseview;

import android.os.Trace;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.analytics.BannerEvents;
import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.browseview.view.BrowseView;
import com.adobe.dpspubs.inspire.browseview.view.CardView;
import com.adobe.dpspubs.inspire.browseview.view.HtmlCardView;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.controller.BrowseViewController;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.operation.collection.CollectionLoadMoreElementsOperation;
import com.adobe.dpspubs.inspire.operation.exceptions.OperationException;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.collection.ISignalingPagedChunk;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Set in onAttachedToWindow; margins, gutter, cell sizes and the collection are all read from
     * it, so layout and scrolling need it attached.
     */
    BrowseView _browseView = null;
    /**
     * Card matrix of the current adapter; it gives each card's grid cell and adapter index.
     */
    CardMatrix _cardMatrix = null;
    /**
     * Scroll offset in pixels from the top of the content; child tops are content y minus this
     * value, and it is reset to 0 when the adapter changes.
     */
    int _startingRowPx = 0;
    /**
     * Cached total content height in pixels; -1 means not yet computed, which makes
     * getBrowseViewMaxHeight compute it on demand.
     */
    int _browseViewMaxHeight = -1;
    /**
     * True while a background load-more request is pending; compareAndSet lets only one request
     * start, and fillGrid shows the progress bar while it is set.
     */
    AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);
    /**
     * Set when the no-internet toast is shown so it appears once, and it also blocks prefetching
     * until the network handler sees the device online again.
     */
    AtomicBoolean _isUserNotifiedOfNoInternet = new AtomicBoolean(false);
    /**
     * Last ProgressBar taken from the recycler; the background loader hides it on the UI thread
     * when a load ends.
     */
    ProgressBar _progressBar = null;
    /**
     * Whether the browse view was on focus in the previous fillGrid pass; a false-to-true change
     * starts a fresh per-card focus record.
     */
    boolean _isOnFocusDuringLastLayoutPass = false;
    /**
     * Adapter indices of cards shown while on focus in the previous pass, so those cards are not
     * tracked again; null before the first focused pass and after onUnfocus.
     */
    SparseBooleanArray _isCardFocusedDuringLastLayoutPass = null;
    /**
     * HtmlCardViews placed in the latest pass; the next pass compares against it to find views
     * that left the screen.
     */
    HashSet<HtmlCardView> _htmlCardViewsShownInCurrentLayoutPass = null;

    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;

    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;

    private final BrowseViewController _controller;
    private final ChromeCustomization _chromeCustomization;

    /**
     * Added cards change the matrix height, so the cached content height and with it the scroll
     * bounds are recomputed.
     */
    private final Signal.Handler<Integer> _dataSetChangedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(Integer data) {
            recalculateBrowseViewMaxHeight();
        }
    };

    /**
     * Only the move back online matters: clearing the notice flag lifts the prefetch block, and
     * prefetching is retried right away.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> networkUtilsPropertyChange) {
            if (_networkUtils.isOnline()) {
                _isUserNotifiedOfNoInternet.set(false);
                prefetchMoreElementsIfNecessary();
            }
        }
    };

    /**
     * Only stores collaborators; the browse view and card matrix arrive later through
     * onAttachedToWindow and onAdapterChanged.
     */
    public BrowseViewLayoutManager(ThreadUtils threadUtils, BackgroundExecutor executor, NetworkUtils networkUtils,
                                   CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents,
                                   BrowseViewController controller, ChromeCustomization chromeCustomization) {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
        _chromeCustomization = chromeCustomization;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The attached RecyclerView must be a BrowseView, or this cast throws ClassCastException.
        _browseView = (BrowseView)view;
        // Subscribed while attached and removed again in onDetachedFromWindow, so a detached
        // manager no longer reacts to network changes.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
    }

    /**
     * Moves the card-added subscription from the old adapter's matrix to the new one and resets
     * offset and cached height, so the next layout starts at the top with a fresh height. Both
     * adapters must be CardAdapters, and the new adapter and its matrix are dereferenced without a
     * null check.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        if (oldAdapter != null) {
            CardMatrix oldMatrix = ((CardAdapter)oldAdapter).getCardMatrix();
            if (oldMatrix != null) {
                oldMatrix.getCardsAddedSignal().remove(_dataSetChangedHandler);
            }
        }
        _cardMatrix = ((CardAdapter)newAdapter).getCardMatrix();
        super.onAdapterChanged(oldAdapter, newAdapter);
        _cardMatrix.getCardsAddedSignal().add(_dataSetChangedHandler);
        _startingRowPx = 0;
        _browseViewMaxHeight = -1;
    }

    @Override
    public boolean canScrollVertically() {
        if (_browseView != null) {
            return getBrowseViewMaxHeight() > getVerticalSpace();
        }
        return false;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return Math.max(getBrowseViewMaxHeight() - getVerticalSpace(), 0);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        // A zero-height view returns 0 rather than dividing by zero.
        int verticalSpace = getVerticalSpace();
        return verticalSpace == 0 ? 0 : getBrowseViewMaxHeight() / verticalSpace;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _startingRowPx;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returning true tells RecyclerView the request is handled, so it skips its default scroll to
     * bring the focused child into view.
     */
    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Scrapping every child first hands them to the recycler so fillGrid can get them back by
        // position; with no matrix or an empty one the view stays empty.
        detachAndScrapAttachedViews(recycler);

        if (_cardMatrix == null || _cardMatrix.getCount() == 0) {
            return;
        }

        fillGrid(recycler, state);

        // The controller hears only about passes that had cards to lay out.
        _controller.onLayoutManagerLayoutChildrenFinished();
    }

    /**
     * Works in content pixels: the window from _startingRowPx to _startingRowPx plus the viewport
     * height maps to matrix rows through getMatrixRow, clamped to the matrix. For example, with
     * top margin 20, gutter 10 and cell height 190 (pitch 200), offset 450 and viewport 800 give
     * rows (450-20+5)/200 = 2 through (1250-20+5)/200 = 6.
     */
    void fillGrid(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Trace.beginSection("fillGrid");
        int endingRowPx = _startingRowPx + getVerticalSpace();
        // Skips the pass when the view has no vertical space yet.
        if (endingRowPx > _startingRowPx) {
            int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
            int endRow = Math.min(getMatrixRow(endingRowPx), _cardMatrix.getHeight() - 1);
            if (startRow < 0) {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "startRow (%s) should not be negative", startRow);
            } else {
                // This array is used to keep track of which cells in the card matrix have already been
                // displayed in this layout pass.
                SparseBooleanArray isViewDisplayed = new SparseBooleanArray();
                // The adapter's last position stands for the progress bar, not a card.
                int lastIndex = _browseView.getAdapter().getItemCount() - 1;

                boolean isOnFocus = _browseView.getIsOnFocus();
                if (isOnFocus && !_isOnFocusDuringLastLayoutPass) {
                    // This is a transition from #onFocus false to true
                    _isCardFocusedDuringLastLayoutPass = new SparseBooleanArray();
                }
                // Filled with every card shown this pass while on focus; it becomes the
                // previous-pass record at the end.
                SparseBooleanArray isCardFocusedDuringCurrentLayoutPass = new SparseBooleanArray();

                // Add all of the pre-laid out child views to this array so that we have access to them
                // during the fill operation, but detach them from the layout so that we can rebuild
                // it in order.
                SparseArray<View> viewCache = new SparseArray<>(getChildCount());
                // Cached by adapter index so the matrix walk below can find the existing view for
                // each card.
                for (int i = 0; i < getChildCount(); ++i) {
                    View v = getChildAt(i);
                    if (v instanceof CardView) {
                        CardView child = (CardView)v;
                        int position = _cardMatrix.getCardIndex(child.getCard());
                        viewCache.put(position, v);
                    } else if (v instanceof ProgressBar) {
                        // Only one ProgressBar exists, and it can appear at the end of BrowseView to indicate
                        // that more elements are loading.  Using the adapter's last index lets us use the array
                        // elegantly to both track views as well as indicate when a view has been processed.
                        viewCache.put(lastIndex, v);
                    }
                }
                // Detached views stay available for re-attaching in row order; those still cached
                // at the end go back to the recycler.
                for (int i = 0; i < viewCache.size(); ++i) {
                    detachView(viewCache.valueAt(i));
                }

                // Grid geometry is read once for the whole pass.
                int lateralMarginPx = _browseView.getLateralMarginPx();
                int topMarginPx = _browseView.getTopMarginPx();
                int gutterPx = _browseView.getGutterPx();
                int cellWidth = _browseView.getCellWidth();
                int cellHeight = _browseView.getCellHeight();

                // Keep track of the HtmlCardViews that were added each pass so that we can set them
                // unfocused on leaving this layout state.
                HashSet<HtmlCardView> htmlCardViewsShowedInLastLayoutPass = _htmlCardViewsShownInCurrentLayoutPass;
                _htmlCardViewsShownInCurrentLayoutPass = new HashSet<>();

                // The same adapter index can come from more than one cell; isViewDisplayed makes
                // only its first occurrence attach or lay out the view and count toward focus.
                for (int matrixRow = startRow; matrixRow <= endRow; ++matrixRow) {
                    for (int matrixColumn = 0; matrixColumn < _cardMatrix.getWidth(); ++matrixColumn) {
                        Card card = _cardMatrix.get(matrixRow, matrixColumn);
                        if (card != null) {
                            int adapterIndex = _cardMatrix.getCardIndex(card);
                            View view = viewCache.get(adapterIndex);

                            if (!isViewDisplayed.get(adapterIndex)) {
                                // A new view is fetched only when no cached view exists and the
                                // index is within the adapter.
                                if (view == null && adapterIndex < _browseView.getAdapter().getItemCount()) {
                                    // The break leaves only the column loop, so later rows are
                                    // still walked.
                                    if (adapterIndex >= state.getItemCount()) {
                                        // The state holds fewer items than _cardMatrix.  Break to avoid
                                        // asking the recycler for a position it doesn't have.
                                        break;
                                    }
                                    // A view that is not a CardView is neither added nor laid out,
                                    // yet its index is still marked displayed below.
                                    View rawView = recycler.getViewForPosition(adapterIndex);
                                    if (rawView instanceof CardView) {
                                        view = rawView;
                                        addView(view);

                                        // Measure with the browse view's width as an upper bound.
                                        measureChildWithMargins(view,
                                                View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST),
                                                0);

                                        // Child margins stay 0 unless the view carries
                                        // RecyclerView layout params.
                                        int topMargin = 0;
                                        int leftMargin = 0;
                                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                                        if (lp instanceof RecyclerView.LayoutParams) {
                                            ViewGroup.MarginLayoutParams rvlp = (ViewGroup.MarginLayoutParams) lp;
                                            topMargin = rvlp.topMargin;
                                            leftMargin = rvlp.leftMargin;
                                        }

                                        int left;
                                        // Full-width templates ignore the lateral margin.
                                        if (card.getTemplate().getWidth() == -1) {
                                            // A full-width card starts at its own left margin plus
                                            // its column offset. For other cards, lateral margin
                                            // 16, gutter 10, cell width 150 and column 2 give left
                                            // = 16 + 2 * 160 = 336.
                                            left = leftMargin + card.getLocation().column * (gutterPx + cellWidth);
                                        } else {
                                            left = lateralMarginPx + leftMargin + card.getLocation().column * (gutterPx + cellWidth);
                                        }

                                        // Top margin 20, row 3, gutter 10, cell height 190 and
                                        // offset 450 give top = 20 + 3 * 200 - 450 = 170; width
                                        // and height come from the measurement above.
                                        int top = topMarginPx + topMargin + card.getLocation().row * (gutterPx + cellHeight) - _startingRowPx;

                                        int right = left + view.getMeasuredWidth();
                                        int bottom = top + view.getMeasuredHeight();

                                        layoutDecorated(view, left, top, right, bottom);
                                    }
                                } else if (view != null) {
                                    // A cached view is re-attached without a new layout, keeping
                                    // the position that offsetChildrenVertical gave it while
                                    // scrolling; removing it from the cache keeps it from being
                                    // recycled.
                                    attachView(view);
                                    viewCache.remove(adapterIndex);
                                }

                                // Marked even when no view was produced, so other cells with the
                                // same index are skipped.
                                isViewDisplayed.put(adapterIndex, true);

                                // Setting the CardView's focus state is only necessary if BrowseView
                                // has been notified that the OS activity state is ON_FOCUS.
                                if (isOnFocus) {
                                    // Cards already focused in the last pass need no notification.
                                    if (!_isCardFocusedDuringLastLayoutPass.get(adapterIndex)) {
                                        // Only the previous pass is checked, so a card that
                                        // scrolls out and back in while on focus is tracked again.
                                        trackImpression(card);
                                        if (view instanceof HtmlCardView) {
                                            ((HtmlCardView)view).setOnFocus(isOnFocus);
                                        }
                                    }
                                    // Recorded on every focused pass the card is visible, not only
                                    // the first.
                                    isCardFocusedDuringCurrentLayoutPass.put(adapterIndex, true);
                                }

                                // Collected for the next pass's comparison and for onUnfocus.
                                if (view instanceof HtmlCardView) {
                                    _htmlCardViewsShownInCurrentLayoutPass.add((HtmlCardView)view);
                                }
                            }
                        }
                    }
                }

                // On the first pass, and after onUnfocus, there is no previous set to compare.
                if (htmlCardViewsShowedInLastLayoutPass != null) {
                    Iterator<HtmlCardView> iterator = htmlCardViewsShowedInLastLayoutPass.iterator();
                    while (iterator.hasNext()) {
                        HtmlCardView viewFromLastLayoutPass = iterator.next();
                        if (viewFromLastLayoutPass != null &&
                                (_htmlCardViewsShownInCurrentLayoutPass == null ||
                                        !_htmlCardViewsShownInCurrentLayoutPass.contains(viewFromLastLayoutPass))) {
                            // An HtmlCardView from the previous layout pass is no longer shown,
                            // so notify it that it is no longer focused.
                            viewFromLastLayoutPass.setOnFocus(false);
                        }
                    }
                }

                // Content y of the matrix bottom; with top margin 20, ten rows and pitch 200 it is
                // 2020, so the bar appears only once that y lies above the viewport's bottom edge.
                int progressBarYLocation = topMarginPx + (_cardMatrix.getHeight() * (gutterPx + cellHeight));
                if (progressBarYLocation < endingRowPx) {
                    // The bottom of the card matrix is visible.  Show the progress bar while more
                    // elements are loading.
                    if (_isLoadMoreRequested.get()) {
                        // We need to attach a View to represent the progress.  If one has already been
                        // laid out, re-use it.  Otherwise, get one from the recycler now.
                        View v = viewCache.get(lastIndex);
                        // A progress bar laid out earlier keeps its position and is only
                        // re-attached.
                        if (v instanceof ProgressBar) {
                            attachView(v);
                            viewCache.remove(lastIndex);
                        } else {
                            View v1 = recycler.getViewForPosition(lastIndex);
                            if (v1 instanceof ProgressBar) {
                                _progressBar = (ProgressBar) v1;
                                _progressBar.setVisibility(View.VISIBLE);
                                addView(_progressBar);

                                // Measure with the browse view's width as an upper bound.
                                measureChildWithMargins(_progressBar,
                                        View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST),
                                        0);

                                // Place the ProgressBar below the last row, a quarter of a cell high.
                                int left = 0;
                                // In view coordinates just below the last row; the height is a
                                // quarter cell, for example 190 / 4 = 47 pixels.
                                int top = (_cardMatrix.getHeight() * (gutterPx + cellHeight)) + topMarginPx - _startingRowPx;
                                int right = _browseView.getWidth();
                                int bottom = top + _browseView.getCellHeight() / 4;
                                layoutDecorated(_progressBar, left, top, right, bottom);
                            }
                        }
                        isViewDisplayed.put(lastIndex, true);
                    }
                    // No load is running.  Check if we should notify the user of the Internet's status.
                    else if (!_networkUtils.isOnline() && _isUserNotifiedOfNoInternet.compareAndSet(false, true)) {
                        DpsLog.toast(DpsLogCategory.BROWSE_VIEW, _chromeCustomization, "No internet connection");
                    }
                }

                // Views left here were not attached this pass, because their cards scrolled out or
                // the progress bar is no longer shown.
                for (int i = 0; i < viewCache.size(); ++i) {
                    // Any leftover views need to be added to the RecyclerView pool.
                    recycler.recycleView(viewCache.valueAt(i));
                }

                // This pass's record becomes the baseline for impression and focus checks in the
                // next pass.
                _isCardFocusedDuringLastLayoutPass = isCardFocusedDuringCurrentLayoutPass;
                _isOnFocusDuringLastLayoutPass = isOnFocus;

                // Every completed pass re-checks whether more elements should be fetched.
                prefetchMoreElementsIfNecessary();
            }
        }
        Trace.endSection();
    }

    /**
     * Runs on the background executor; the content element's type picks the tracker, and any other
     * type is not tracked.
     */
    private void trackImpression(final Card c) {
        // Do all analytics tracking as a background task.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                ContentElement<?> contentElement = c.getContentElement();
                CollectionElement collectionElement = c.getCollectionElement();

                if (contentElement instanceof Article) {
                    _articleEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Banner || contentElement instanceof DynamicBanner) {
                    _bannerEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Collection) {
                    _collectionEvents.trackImpression(collectionElement);
                }
            }
        });
    }

    /**
     * delta is how far children move, the negative of the scroll, clamped at both ends. Scrolling
     * down at offset 1000 with viewport 800, content height 2020 and dy 300 gives bottomOffset
     * 1000 + 800 - 2020 = -220, so delta = max(-300, -220) = -220 and the bottom lines up with the
     * viewport. If more can load, a quarter cell (47) more is allowed, giving -267. Scrolling up
     * at offset 100 with dy -300 gives delta = min(300, 100) = 100, stopping at offset 0.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = 0;

        // With no children, before the first layout, nothing scrolls.
        if (getChildCount() != 0) {
            // The clamped offset only decides whether the top or bottom row is reached; the
            // applied offset comes from delta.
            int newStartingRowPx = Math.max(0, _startingRowPx + dy);
            boolean topRowReached = getMatrixRow(newStartingRowPx) <= 0;
            int endingRowPx = newStartingRowPx + getVerticalSpace();
            boolean bottomRowReached = getMatrixRow(endingRowPx) >= _cardMatrix.getHeight() - 1;
            int delta;

            if (dy > 0) {
                if (bottomRowReached) {
                    int bottomOffset = (_startingRowPx + getVerticalSpace() - getBrowseViewMaxHeight());
                    if (canLoadMoreElements()) {
                        // Include space for the ProgressBar, which lives below the layout area.
                        bottomOffset -= _browseView.getCellHeight() / 4;
                    }
                    delta = Math.max(-dy, bottomOffset);
                } else {
                    delta = -dy;
                }
            } else {
                if (topRowReached) {
                    int topOffset = _startingRowPx;
                    delta = Math.min(-dy, topOffset);
                } else {
                    delta = -dy;
                }
            }
            // The offset is updated before fillGrid so new views are placed for the new position,
            // while offsetChildrenVertical shifts views already on screen by the same delta.
            _startingRowPx -= delta;
            endingRowPx -= delta;

            offsetChildrenVertical(delta);
            fillGrid(recycler, state);

            // While more elements can be loaded, report the entire dy as scrolled when scrolling down.
            scrolled = dy > 0 && canLoadMoreElements() ? dy : -delta;
        }

        return scrolled;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        if (getChildCount() > 0) {
            AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            record.setFromIndex(findFirstVisibleItemPosition());
            record.setToIndex(findLastVisibleItemPosition());
        }
    }

    /**
     * Sets the item count only when the event has an AccessibilityRecord.
     */
    @Override
    public void onInitializeAccessibilityEvent(RecyclerView.Recycler recycler, RecyclerView.State state, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(recycler, state, event);
        AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
        if (record != null) {
            RecyclerView.Adapter adapter = _browseView.getAdapter();
            if (adapter != null) {
                // One less than the adapter count, matching fillGrid's use of the last adapter
                // index for the progress bar.
                record.setItemCount(adapter.getItemCount() - 1);
            }
        }
    }

    public void onFocus() {
        // Force a layout pass so that visible HtmlCardViews are notified of the focus.
        requestLayout();
    }

    /**
     * Tells every HtmlCardView from the latest pass it lost focus and clears both focus records,
     * so the next focused pass counts as a new transition and tracks visible cards again.
     */
    public void onUnfocus() {
        if (_htmlCardViewsShownInCurrentLayoutPass != null) {
            Iterator<HtmlCardView> iterator = _htmlCardViewsShownInCurrentLayoutPass.iterator();
            while (iterator.hasNext()) {
                HtmlCardView viewShowedInLastLayoutPass = iterator.next();
                if (viewShowedInLastLayoutPass != null) {
                    // The app is no longer on focus, so all HtmlCardViews in the current layout
                    // should be notified.
                    viewShowedInLastLayoutPass.setOnFocus(false);
                }
            }
            _htmlCardViewsShownInCurrentLayoutPass = null;
        }
        _isCardFocusedDuringLastLayoutPass = null;
        _isOnFocusDuringLastLayoutPass = false;
    }

    /**
     * True only when the collection has a leading chunk that is not complete; the browse view's
     * collection is dereferenced without a null check.
     */
    private boolean canLoadMoreElements() {
        ISignalingPagedChunk elements = _browseView.getCollection().getLeadingChunk();
        return ((elements != null) && !elements.isComplete());
    }

    /**
     * Prefetches once the viewport bottom is within four viewport heights of the content end: with
     * content height 5000 and viewport 800 the threshold is 1800, so offset 1100 (bottom 1900)
     * starts a load. It also needs no pending no-internet notice, an incomplete chunk, no
     * load-more already current on the collection, and winning the compareAndSet.
     */
    private void prefetchMoreElementsIfNecessary() {
        int endingRowPx = _startingRowPx + getVerticalSpace();

        final Collection c = _browseView.getCollection();
        if (c != null) {
            final ISignalingPagedChunk elements = c.getLeadingChunk();
            // Check if we should try to pre-fetch.  Skip it once the user has been told there is
            // no internet connection.
            boolean isWithinPrefetchDistance = endingRowPx > getBrowseViewMaxHeight() - getVerticalSpace() * 4;
            boolean shouldPrefetch = !_isUserNotifiedOfNoInternet.get() && isWithinPrefetchDistance &&
                    (elements != null && !elements.isComplete()) &&
                    !(c.getCurrentStateChangingOperation() instanceof CollectionLoadMoreElementsOperation);
            if (shouldPrefetch && _isLoadMoreRequested.compareAndSet(false, true)) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CollectionLoadMoreElementsOperation op = c.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        // With a null operation there is nothing to wait on, so the flag is
                        // cleared at once and a later pass can try again.
                        if (op == null) {
                            _isLoadMoreRequested.set(false);
                        } else if (op != null) {
                            try {
                                // Blocks this background thread, keeping the flag set, and the
                                // progress bar shown in layout passes, until the load ends.
                                op.waitForCompletion();
                            } catch (OperationException e) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation exception: %s", e.getMessage());
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation interrupted: %s", e.getMessage());
                                e.printStackTrace();
                            } finally {
                                // Runs on success, failure or interruption alike, so a failed load
                                // never blocks later prefetches.
                                _isLoadMoreRequested.set(false);
                                if (_progressBar != null) {
                                    // The view change is posted to the UI thread because this code
                                    // runs on the executor.
                                    _threadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _progressBar.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                        } else {
                            _isLoadMoreRequested.set(false);
                            if (_progressBar != null) {
                                _threadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Scans the top visible row left to right for the first card; returns 0 when that row is empty
     * or below the matrix.
     */
    private int findFirstVisibleItemPosition() {
        int rv = 0;
        int startRow = Math.max(getMatrixRow(_startingRowPx), 0);
        if (startRow < _cardMatrix.getHeight()) {
            for (int matrixColumn = 0; matrixColumn < _cardMatrix.getWidth(); ++matrixColumn) {
                Card card = _cardMatrix.get(startRow, matrixColumn);
                if (card != null) {
                    rv = _cardMatrix.getCardIndex(card);
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * Scans the bottom visible row, clamped to the last matrix row, right to left for the last
     * card; returns 0 if that row is empty.
     */
    private int findLastVisibleItemPosition() {
        int rv = 0;
        int endRow = Math.min(getMatrixRow(_startingRowPx + getVerticalSpace()), _cardMatrix.getHeight() - 1);
        for (int matrixColumn = _cardMatrix.getWidth() - 1; matrixColumn >= 0; --matrixColumn) {
            Card card = _cardMatrix.get(endRow, matrixColumn);
            if (card != null) {
                rv = _cardMatrix.getCardIndex(card);
                break;
            }
        }
        return rv;
    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Adding half a gutter moves each row boundary up by half a gutter: with top margin 20, gutter
     * 10 and cell height 190, y = 215 gives 200/200 = row 1 while y = 214 gives row 0. The cast
     * truncates toward zero, so y = 0 gives -15/200, which becomes row 0 rather than -1.
     */
    private int getMatrixRow(int pixelY) {
        return (int)((pixelY - _browseView.getTopMarginPx() + (0.5 * _browseView.getGutterPx())) /
                (_browseView.getCellHeight() + _browseView.getGutterPx()));
    }

    /**
     * Top margin plus one gutter and one cell per row: 20 + 10 * 10 + 10 * 190 = 2020 for ten
     * rows. Without an attached browse view the old value stays.
     */
    private void recalculateBrowseViewMaxHeight() {
        if (_browseView != null) {
            _browseViewMaxHeight =
                    _browseView.getTopMarginPx() +
                            (_browseView.getGutterPx() * _cardMatrix.getHeight()) +
                            (_browseView.getCellHeight() * _cardMatrix.getHeight());
        }
    }

    /**
     * Computed lazily once both the browse view and matrix exist; until then it returns -1.
     */
    private int getBrowseViewMaxHeight() {
        if (_browseViewMaxHeight == -1 && _browseView != null && _cardMatrix != null) {
            recalculateBrowseViewMaxHeight();
        }
        return _browseViewMaxHeight;
    }
}
