/*
 * Displays one rendered region of a PDF page and makes the page's hyperlinks in that region
 * tappable. On the first posted bitmap it copies the asset's links that overlap the region and
 * shifts their rects to the region's origin. Each later change of scale recomputes the scaled
 * rects, and single taps are matched against those scaled rects to open a URI or jump to a page.
 * Until that first bitmap arrives the link list is null, so taps go unhandled. A preference can
 * also draw link outlines onto each bitmap before it is posted.
 */
package com.adobe.dpspubs.inspire.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.dpspubs.inspire.articlemodel.PdfAsset;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.dpspubs.inspire.image.RefCountedPdfBitmap;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;

import java.util.ArrayList;

import javax.inject.Inject;

public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener {

    @Inject PreferencesService          _preferencesService;

    private final PdfAsset              _pdfAsset;

    /* The region in the PDF page that this PdfAssetView is responsible for rendering. */
    private final RectF                 _subPageRegion;

    /* Have we posted the first bitmap yet? (Used to synchronize hyperlinks.) */
    private boolean                     _firstPostBitmap                = true;

    /**
     * Fixed at construction from the EnablePdfHyperlinkOutliner preference, which defaults to
     * false; a later change of the preference does not affect an existing view.
     */
    private final boolean               _hyperlinkOutlinerEnabled;

    /* The external, internal and remote hyperlinks rects in the page. */
    private ArrayList<LinkInfo>         _hyperLinksInSubPageRegion      = null;

    /**
     * Serves as both the gesture listener and the double-tap listener; only onDown and
     * onSingleTapConfirmed are overridden.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            boolean handled = false;

            // The list is null before the first bitmap is posted or when the asset has no links,
            // so such taps return false.
            if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
                int[] currentLocation = new int[2];
                getLocationOnScreen(currentLocation);

                PointF globalPoint = new PointF();
                // Subtracting the view's screen position turns the raw touch into view-local
                // coordinates, the same space as scaledRect; for example, a raw tap at (350, 400)
                // on a view placed at (100, 250) becomes (250, 150).
                globalPoint.x = e.getRawX() - currentLocation[0];
                globalPoint.y = e.getRawY() - currentLocation[1];

                for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++) {
                    final LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(i);

                    final RectF scaledRect = linkInfo.scaledRect;
                    // Links are tested in list order against the scaled rects that
                    // updateHyperLinks computed for the current scale.
                    if (scaledRect != null && scaledRect.contains(globalPoint.x, globalPoint.y)) {
                        if (linkInfo instanceof LinkInfoExternal) {
                            final LinkInfoExternal externalLink = (LinkInfoExternal) linkInfo;
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", externalLink.url);

                            // Convert the string to a URI
                            final Uri contentUri = Uri.parse(externalLink.url);
                            // External URLs go to the navigation controller's general URI handler.
                            _context.getNavigationController().handleUri(null, contentUri, true);

                            handled = true;

                        } else if (linkInfo instanceof LinkInfoInternal) {
                            final LinkInfoInternal internalLink = (LinkInfoInternal) linkInfo;
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.", internalLink.pageNumber);
                            final String navToUri = "navto://relative/current#"+Integer.toString(internalLink.pageNumber);
                            // Convert the string to a URI
                            final Uri contentUri = Uri.parse(navToUri);
                            _context.getNavigationController().handleNavToUri(contentUri);

                            handled = true;

                        } else if (linkInfo instanceof LinkInfoRemote) {
                            final LinkInfoRemote remoteLink = (LinkInfoRemote) linkInfo;
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.",
                                     remoteLink.fileSpec, remoteLink.pageNumber);

                        } else {
                            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s"+linkInfo.toString());
                        }
                    }
                }
            }
            // True only if at least one external or internal link contained the tap.
            return( handled );
        }
    };

    public PdfAssetView(CollectionContext context,
                        PdfAsset asset,
                        PdfAssetRenderer renderer,
                        LoadPriority.ContentType contentType,
                        float anchorScale,
                        float scalingFactorAdjuster,
                        SignalFactory signalFactory) {
        super(context, asset, renderer, contentType, anchorScale, scalingFactorAdjuster, signalFactory);
        _pdfAsset = asset;
        // Copied into a float rect that every page link is clipped against and then offset by.
        _subPageRegion = new RectF(renderer.getSubPageRegion());
        _hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return(_gestureListener);
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return(_gestureListener);
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor,
                                 float currentScalingFactor,
                                 Rect viewRect,
                                 boolean scaleEnded)
    {
        // updateHyperLinks runs after the superclass call and rescales every link rect with the
        // inherited _scalingFactor.
        super.setScalingFactor(anchorScalingFactor, currentScalingFactor, viewRect, scaleEnded);

        // Update the scaled rect of internal, external, remote hyperlinks.
        updateHyperLinks();
    }

    /**
     * Synchronized so that the one-time link fetch and the _firstPostBitmap flag are not raced by
     * bitmaps arriving on different threads.
     */
    @Override
    protected synchronized void postBitmap(final RefCountedBitmap bitmap)
    {
        if( _firstPostBitmap )
        {
            // The flag is cleared before the fetch, so the fetch is never retried, even when the
            // asset turns out to have no links.
            _firstPostBitmap = false;

            // Fetch and update external, internal and remote hyperlinks rects in subPageRegion.
            // This ensures that postBitmap and fetch hyperlinks are synchronized.
            // It also ensures that we fetch hyperlinks once only.
            fetchAndUpdateHyperLinks();
        }

        // Relies on the renderer handing this view only PDF bitmaps; any other RefCountedBitmap
        // would fail this cast.
        final RefCountedPdfBitmap pdfBitmap = (RefCountedPdfBitmap)bitmap;

        // Outline hyperlinks in pdfBitmap (if any) for debug purposes.
        if (_hyperlinkOutlinerEnabled) {
            // Drawing goes into the bitmap itself before it is posted, so the outlines appear in
            // what the superclass shows; Canvas needs a mutable bitmap.
            outlinePdfHyperlink(pdfBitmap);
        }

        super.postBitmap(pdfBitmap);
    }

    /**
     * Builds this view's own link list from the page-wide links on the asset, keeping only links
     * that overlap the sub-page region, clipped to it. Example: with region (0, 150, 500, 400), a
     * link at (100, 100, 300, 250) clips to (100, 150, 300, 250) and shifts to (100, 0, 300, 100).
     * If the asset or its link array is null nothing happens and the list stays null.
     */
    private void fetchAndUpdateHyperLinks() {
        if (_pdfAsset != null && _pdfAsset.hyperLinks != null) {
            _hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();
            final LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;
            for (LinkInfo linkInfo : hyperLinksInPage) {
                // A copy is needed because intersect overwrites its receiver with the
                // intersection, and the asset's own rect must stay unchanged.
                final RectF hyperlinkRect = new RectF(linkInfo.rect);
                if (hyperlinkRect.intersect(_subPageRegion)) {
                    // Translate point coordinates in Subpage to Section.
                    hyperlinkRect.offset(-_subPageRegion.left, -_subPageRegion.top);
                    // New LinkInfo objects hold the shifted rect, so the scaledRect written later
                    // belongs to this view and not to the asset's shared links.
                    _hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(linkInfo, hyperlinkRect));
                }
            }

            // Scales the fresh rects right away so that taps work before the next scale change.
            updateHyperLinks();
        }
    }

    /**
     * Sets each link's scaledRect to its region-local rect times the current scaling factor; e.g.
     * (100, 0, 300, 100) at factor 2 becomes (200, 0, 600, 200), which is what tap tests and
     * outlines use. Does nothing while the list is null or empty.
     */
    private void updateHyperLinks() {
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty()) {
            for (int index= 0; index < _hyperLinksInSubPageRegion.size(); index++) {
                final LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(index);
                final RectF rect = linkInfo.rect;
                final RectF scaledRect = new RectF(rect.left*_scalingFactor,
                                                   rect.top*_scalingFactor,
                                                   rect.right*_scalingFactor,
                                                   rect.bottom*_scalingFactor);
                linkInfo.scaledRect = scaledRect;
            }
        }
    }

    /**
     * Debug aid that strokes each scaled link rect in blue, 2 px wide, directly into the bitmap's
     * pixels; links without a scaledRect are skipped.
     */
    private void outlinePdfHyperlink(final RefCountedPdfBitmap pdfBitmap) {
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() && pdfBitmap != null) {
            final Bitmap curBitmap = pdfBitmap.getBitmap();
            final Canvas canvas = new Canvas(curBitmap);

            for (int index= 0; index < _hyperLinksInSubPageRegion.size(); index++) {
                final LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(index);
                if (linkInfo.scaledRect != null) {
                    // Outline the hyperlink in the image for debug
                    final Paint paintBorder = new Paint();
                    paintBorder.setColor(Color.BLUE);
                    paintBorder.setStrokeWidth(2f);
                    paintBorder.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(linkInfo.scaledRect.left,
                                    linkInfo.scaledRect.top,
                                    linkInfo.scaledRect.right,
                                    linkInfo.scaledRect.bottom,
                                    paintBorder);
                }
            }
        }
    }

    /**
     * Rebuilds a link of the same subtype with the given rect and carries over its other fields;
     * an unknown subtype is logged and yields null.
     */
    private LinkInfo copyLinkInfoWithNewRect(final LinkInfo oriLinkInfo, final RectF rect) {
        LinkInfo newLinkInfo = null;

        if (oriLinkInfo instanceof LinkInfoExternal) {
            final LinkInfoExternal oriLinkInfoExternal = (LinkInfoExternal) oriLinkInfo;
            newLinkInfo = new LinkInfoExternal(rect.left,
                                               rect.top,
                                               rect.right,
                                               rect.bottom,
                                               oriLinkInfoExternal.url);
        } else if (oriLinkInfo instanceof LinkInfoInternal) {
            final LinkInfoInternal oriLinkInfoInternal = (LinkInfoInternal) oriLinkInfo;
            newLinkInfo = new LinkInfoInternal(rect.left,
                                               rect.top,
                                               rect.right,
                                               rect.bottom,
                                               oriLinkInfoInternal.pageNumber);
        } else if (oriLinkInfo instanceof LinkInfoRemote) {
            final LinkInfoRemote oriLinkInfoRemote = (LinkInfoRemote) oriLinkInfo;
            newLinkInfo = new LinkInfoRemote(rect.left,
                                             rect.top,
                                             rect.right,
                                             rect.bottom,
                                             oriLinkInfoRemote.fileSpec,
                                             oriLinkInfoRemote.pageNumber,
                                             oriLinkInfoRemote.newWindow);
        } else {
            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
            newLinkInfo = null;
        }

        return (newLinkInfo);
    }
}
