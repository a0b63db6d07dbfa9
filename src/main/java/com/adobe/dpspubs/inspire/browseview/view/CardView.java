/*
 * Base view group for a single card. It holds the card, its collection element and context, and a
 * distilled template whose border strokes and colors it paints over the children after they draw.
 * Subclasses supply the template through setDistilledTemplate and report finished downloads
 * through onDownloadComplete, which notifies an optional listener at most once.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.model.Card;
import com.adobe.dpspubs.inspire.model.DistilledCardTemplate;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *     Base class for the view of a particular card, which holds the card, its distilled template
 * and draws the template's borders.
 */
public abstract class CardView extends ViewGroup {

    protected Context  _context;

    protected CollectionElement _collectionElement = null;

    protected CollectionContext _collectionContext = null;

    protected Card     _card;

    protected DistilledCardTemplate _distilledTemplate = null;

    /**
     * Volatile, so a listener set on one thread is visible to the thread that reports the
     * download.
     */
    private volatile CardViewListener _cardViewListener = null;

    private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);

    public CardView(Context context) {
        super(context);
        _context = context;
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public void setParentCollectionElement(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    public void setCard(Card card) {
        _card = card;
    }

    public Card getCard() {
        return _card;
    }

    public void setCardViewListener(final CardViewListener listener) {
        _cardViewListener = listener;
    }

    protected void onDownloadComplete() {

        // getAndSet lets only the first completion through. If no listener is set at that moment,
        // none is notified later, because the flag stays true.
        if (!_isDownloadDone.getAndSet(true) && _cardViewListener != null) {
            _cardViewListener.onDownloadDone();
        }
    }

    public boolean isDownloadDone() {
        return _isDownloadDone.get();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {

        // Children draw first, so the borders sit on top of the card content.
        super.dispatchDraw(canvas);

        // The template must be set before the first draw, because it is read here without a null
        // check; a template that is not initialized draws no borders.
        if (_distilledTemplate.initialized) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            final Paint p = new Paint();

            p.setColor(_distilledTemplate.borderRight.color);
            // Each border is a filled rectangle along its edge, as thick as its stroke. For
            // example, a right stroke of 2 on a 300px-wide card covers x 298 to 300. Edges drawn
            // later paint over earlier ones at the corners, and the top is drawn last.
            canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, p);
            p.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, p);
            p.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, p);
            p.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, p);
        }
    }

    /**
     * dispatchDraw reads _distilledTemplate, which this class never assigns, so an implementation
     * of this method is where it gets its value.
     */
    public abstract void setDistilledTemplate (DistilledCardTemplate distilled);

    public static interface CardViewListener {
        public abstract void onDownloadDone();
    }
}
