/*
 * Feeds the cards of a CardMatrix into a RecyclerView and adds one extra slot after the last card
 * for a spinning-wheel paging indicator. getItemViewType packs each position into an int, and
 * onCreateViewHolder unpacks it to build an image card, the wheel, or an HTML card for dynamic
 * banners, with the template index carried in the number. The item count is a cached value that
 * only the cards-added signal handler moves forward, on the UI thread, right after it sends the
 * matching insert notifications. Distilled templates must be set before any card view is created,
 * and destroyAdapter removes the card from every holder that is still alive.
 */
package com.adobe.dpspubs.inspire.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.browseview.view.BrowseView;
import com.adobe.dpspubs.inspire.browseview.view.CardView;
import com.adobe.dpspubs.inspire.browseview.view.HtmlCardView;
import com.adobe.dpspubs.inspire.browseview.view.ImageCardView;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.CardMatrix;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Adapter for the BrowseView. It handles the display of each Card.
 * It is also responsible for the implementation of a SpinningWheel to display paging loading.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    private final CardMatrix _cardMatrix;
    private final Collection _collection;
    private final ThreadUtils _threadUtils;
    /**
     * Trails the matrix count until the cards-added handler runs, so RecyclerView's item count
     * changes only together with the insert notifications.
     */
    private int _count = 0;
    /**
     * Keyed by template index and null until setDistilledTemplates runs; onCreateViewHolder reads
     * it for both card kinds without a null check, so it must be set first.
     */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
    private final ViewFactory _viewFactory;
    private final CollectionContext _collectionContext;
    private final CollectionElement _collectionElement;
    /**
     * Makes onCreateViewHolder and onBindViewHolder log an error, but both still do their work.
     */
    private boolean _isDestroyed = false;

    /**
     * Weak keys let holders that RecyclerView drops be garbage collected, while destroyAdapter can
     * still reach the live ones.
     */
    private final Set<ViewHolder> _viewHolders = Collections.<ViewHolder>newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());

    private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(final Integer data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Notifies every position from the old count up to data inclusive, e.g. a
                    // _count of 10 and data of 14 sends inserts for positions 10 through 14.
                    for (int i = _count; i <= data; i++) {
                        notifyItemInserted(i);
                    }
                    // The count comes from the matrix rather than from data, so the cache matches
                    // the cards actually held.
                    _count = _cardMatrix.getCount();
                }
            });
        }
    };

    /**
     * ViewHolder class. It wraps the view of a single card.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
        }
    }

    /**
     * Constructor of the adapter.
     *
     * @param cardMatrix Matrix containing all the cards.
     */
    public CardAdapter(CardMatrix cardMatrix, CollectionContext collectionContext, CollectionElement collectionElement, Collection collection, ThreadUtils threadUtils, ViewFactory viewFactory) {
        if (cardMatrix == null) {
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
        }
        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;
        _viewFactory = viewFactory;
        // Starting at the current count means cards that already exist are not reported as
        // inserted again.
        _count = _cardMatrix.getCount();
        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    /**
     * Set the distilled html card templates
     *
     * @param distilledTemplates Distilled templates
     */
    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        _distilledTemplates = distilledTemplates;
    }

    /**
     * Getter for the Card Matrix
     *
     * @return CardMatrix object
     */
    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }

    public void destroyAdapter() {
        _isDestroyed = true;

        // Clearing the card detaches each live CardView from its content; views that are not
        // CardViews, such as the wheel, are skipped.
        for (ViewHolder viewHolder : _viewHolders) {
            if (viewHolder != null && viewHolder.itemView instanceof CardView) {
                ((CardView) viewHolder.itemView).setCard(null);
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (_isDestroyed) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders.");
        }
        // create a new view depending on the viewType
        final ViewHolder mViewHolder;
        // A type of 0 or more is the template index itself, -1 is the wheel, and -2 or less is a
        // banner template index shifted by the encoding in getItemViewType.
        if (viewType >= 0) { // actual image card
            ImageCardView cv = _viewFactory.createImageCardView(parent);
            DistilledCardTemplate distTemplate = _distilledTemplates.get(viewType);
            if (distTemplate != null) {
                cv.setDistilledTemplate(distTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType, _collection.getName());
            }
            mViewHolder = new ViewHolder(cv);
        } else if (viewType == -1) { // actual wheel card
            View cv = _viewFactory.createSpinningWheelCardView(parent);
            mViewHolder = new ViewHolder(cv);
        } else if (viewType <= -2) { // html card
            // The cast requires the parent of an HTML card to be a BrowseView.
            HtmlCardView hcv = _viewFactory.createHtmlCardView((BrowseView)parent);
            // Reverses the banner encoding: template index 3 is stored as -5, and -(-5) - 2 gives
            // back 3.
            DistilledCardTemplate distTemplate = _distilledTemplates.get(-viewType - 2);
            if (distTemplate != null) {
                hcv.setDistilledTemplate(distTemplate);
            } else {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
            }
            mViewHolder = new ViewHolder(hcv);
        } else {
            mViewHolder = null;
        }
        // Tracked so that destroyAdapter can clear the card later.
        _viewHolders.add(mViewHolder);
        return mViewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        if (_isDestroyed) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data.");
        }
        // The last position is the wheel slot, which has no card, so nothing is bound there.
        if (position < _cardMatrix.getCount()) {
            Card card = _cardMatrix.get(position);
            if (viewHolder.itemView instanceof CardView) {
                final CardView cv = (CardView) viewHolder.itemView;
                cv.setParentCollectionElement(_collectionElement);
                cv.setCollectionContext(_collectionContext);
                cv.setCard(card);
            }
        }
    }

    // Return the size of the data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The extra item is the spinning-wheel slot after the last card.
        return _count + 1;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return _collection;
    }

    // Return the view type depending on the Card Template type and position in the grid
    @Override
    public int getItemViewType(int position) {
        int viewType = Integer.MIN_VALUE;
        if(_cardMatrix != null) {
            // A position equal to the card count is the trailing wheel slot.
            if(position == _cardMatrix.getCount()){
                viewType = -1;
            } else {
                ContentElement<?> contentElement = _cardMatrix.get(position).getContentElement();
                if (contentElement instanceof DynamicBanner) {
                    // Banners map to -index - 2, so index 0 gives -2 and can never clash with the
                    // wheel's -1 or with image types of 0 and above.
                    viewType = -_cardMatrix.get(position).getTemplate().getIndex() - 2;
                } else {
                    viewType = _cardMatrix.get(position).getTemplate().getIndex();
                }
            }
        }
        return viewType;
    }
}
