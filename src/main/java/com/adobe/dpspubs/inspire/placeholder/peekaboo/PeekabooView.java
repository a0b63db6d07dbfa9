/*
 * Shows the state of one collection element as a panel: a half-transparent fill whose color comes
 * from a PeekabooInfo's download state, with white text lines on top. It can instead draw a
 * snapshot of the element's view. When info and a view controller are present, onDraw picks one of
 * these two modes. Otherwise it draws the default fill and the header. setOperation subscribes a
 * handler to the operation's progress signal. The handler stores a whole-number percent and calls
 * postInvalidate, so the next onDraw shows it. onMeasure records the size that the snapshot is
 * scaled into.
 */
package com.adobe.dpspubs.inspire.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewController;
import com.adobe.dpspubs.inspire.collectionview.gesture.HasOnGestureListener;
import com.adobe.dpspubs.inspire.collectionview.gesture.OnGestureListener;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.signal.Signal;

/**
 * Displays state of individual collection view element
 */
public class PeekabooView extends View implements HasOnGestureListener {
    /**
     * Shared by every drawText call. It is created once in the constructor.
     */
    private Paint _whiteTextPaint;
    private String _header;

    private PeekabooInfo _info;
    private boolean bShowContent;
    /**
     * Destination for the snapshot bitmap. Each onMeasure resets it to cover the full measured
     * area.
     */
    private Rect _previewBitmapRect;
    private int _width;
    private int _height;

    /**
     * Gives the size of the offscreen bitmap in loadBitmapFromView. It must be set before onDraw
     * takes the snapshot path, because that path reads its width and height.
     */
    private Dimension _maxDimension;


    private Operation<OperationProgress> _operation;
    /**
     * Shown on the DL_Progress line unless the state color is GREEN.
     */
    private int _downloadProgress;
    /**
     * Runs on every dispatch of the current operation's progress signal, and once directly from
     * setOperation. postInvalidate may be called from any thread, so dispatches that arrive off
     * the UI thread still schedule a redraw.
     */
    private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // No operation, or one without progress yet, shows 0.
            OperationProgress progress = operation != null ? operation.getProgress() : null;
            // For example, a progress percent of 0.375 becomes 37.5, and the int cast truncates it
            // to 37.
            _downloadProgress = progress == null ? 0 : (int)(progress.getProgressPercent() * 100);
            postInvalidate();
        }
    };


    /**
     * All colors use alpha 128, so they are half transparent. onDraw compares the chosen color
     * with GREEN to force 100% progress and to add the duration line.
     */
    public static final int DEFAULT = Color.argb(128,0,0,0);
    public static final int GREEN = Color.argb(128,0,255,0);
    public static final int BLUE = Color.argb(128,0,0,255);
    public static final int RED = Color.argb(128,255,0,0);
    public static final int YELLOW = Color.argb(128,255,255,0);

    protected PeekabooView(Context context) {
        super(context);
        _whiteTextPaint = new Paint();
        _whiteTextPaint.setColor(Color.WHITE);
        _header = "";
        _previewBitmapRect = new Rect();
    }

    public void setMaxSize(Dimension maxDimension) {
        _maxDimension = maxDimension;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If either the info or its controller is missing, the outer else branch draws only the
        // default fill and the header.
        if ((_info != null) && (_info.viewController != null)) {
            // The baseline moves down 30 pixels before each line, so the first line sits at y=30
            // and the second at y=60.
            int y = 0;
            if(bShowContent) {

                // A new snapshot bitmap is rendered on every draw.
                Bitmap img = loadBitmapFromView(_info.viewController.getView(), this._width, this._height);
                // A null source rect draws the whole bitmap, scaled into the measured bounds.
                canvas.drawBitmap(img, null, _previewBitmapRect, null);
            }
            else {
                int color = getColor(_info);

                if (_info.viewController instanceof ArticleViewController) {
                    final ArticleViewController avc = (ArticleViewController) _info.viewController;
                    boolean isLegacyFormat;
                    String storageId;
                    int numOfTiles;
                    Article article;
                    int index;

                    // The content element of an article controller is cast to Article without a
                    // check.
                    article = (Article) avc.getCollectionElement().getContentElement();
                    index = avc.getCollectionElement().getIndex();
                    isLegacyFormat = article.isLegacyFolioFormat();
                    storageId = article.getLocalStorageId();
                    if (article.getTiles() != null) {
                        numOfTiles = article.getTiles().size();
                    } else {
                        numOfTiles = 0;
                    }
                    canvas.drawColor(color);

                    {
                        String line = _header;
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        line = "isLegacy: " + (isLegacyFormat ? "1" : "0");
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        // Shows only the first eight characters of the storage id.
                        line = "storageID: " + ((storageId != null) ? storageId.substring(0, 8) : "N/A");
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        // Example output: "index: 3 / 10", with the element's index and the info's
                        // collection size.
                        line = "index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize);
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        line = "numTiles: " + Integer.toString(numOfTiles);
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        line = "lifecycleState: " + ((_info.state != null) ? _info.state.toString() : "N/A");
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        line = "accessState: " + article.getAccessState();
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        // A GREEN state reports 100 no matter what progress value arrived last.
                        line = "DL_Progress: " + Integer.toString((color == GREEN) ? 100: _downloadProgress);
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        // Without an operation, the line falls back to the downloaded flag. False
                        // prints UNKNOWN, not "not downloaded".
                        if (_info.operation == null){
                            line = "DL_State: " + ((_info.downloaded == true) ? "DOWNLOADED" : "UNKNOWN");
                        }
                        else {
                            line = "DL_State: " + _info.operation.getState().toString();
                        }
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);

                        // The duration line appears only for GREEN. A duration of 0 counts as
                        // unrecorded and prints N/A.
                        if (color == GREEN) {
                            if (_info.downloadDuration == 0) {
                                line = "DL_Dur: N/A";
                            }
                            else{
                                line = "DL_Dur: " + Long.toString(_info.downloadDuration);
                            }
                            canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                        }
                    }
                } else {
                    // Non-article controllers get a shorter panel: the header, DL_State, and the
                    // duration line when GREEN.
                    canvas.drawColor(color);
                    canvas.drawText(_header, 10, y += 30, _whiteTextPaint);

                    String line;
                    if (_info.operation == null){
                        line = "DL_State: " + ((_info.downloaded == true) ? "DOWNLOADED" : "UNKNOWN");
                    }
                    else {
                        line = "DL_State: " + _info.operation.getState().toString();
                    }
                    canvas.drawText(line, 10, y += 30, _whiteTextPaint);

                    if (color == GREEN) {
                        if (_info.downloadDuration == 0) {
                            line = "DL_Dur: N/A";
                        }
                        else{
                            line = "DL_Dur: " + Long.toString(_info.downloadDuration);
                        }
                        canvas.drawText(line, 10, y += 30, _whiteTextPaint);
                    }
                }
            }
        }
        else{
            canvas.drawColor(DEFAULT);
            canvas.drawText(_header, 10, 0 + 30, _whiteTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getSize takes the size bits of the spec whatever its mode is. The stored size only sizes
        // the preview rect, not the measured dimensions.
        _width = MeasureSpec.getSize(widthMeasureSpec);
        _height = MeasureSpec.getSize(heightMeasureSpec);
        _previewBitmapRect.set(0, 0, _width, _height);
    }


    private Bitmap loadBitmapFromView(View v, int width, int height) {
        // RGB_565 stores two bytes per pixel and has no alpha channel.
        Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        // Draws the view with its current layout onto the offscreen canvas. Nothing is attached to
        // this view.
        v.draw(c);
        return b;
    }


    @Override
    public OnGestureListener getOnGestureListener() {
        return null;
    }

    public void setOperation(Operation<OperationProgress> operation) {
        // Passing the same operation again does nothing, so the handler is never added twice.
        // Switching first removes the handler from the old signal, so that operation stops
        // updating this view.
        if (_operation != operation) {
            if (_operation != null) {
                _operation.getProgressSignal().remove(_progressChangeHandler);
            }
            this._operation = operation;
            if (_operation != null) {
                _operation.getProgressSignal().add(_progressChangeHandler);
            }

            // The immediate dispatch brings the progress in line with the new operation, or resets
            // it to 0 for null, without waiting for the next signal.
            _progressChangeHandler.onDispatch(_operation);
        }
    }



    /**
     * The downloaded flag takes precedence and gives GREEN. Otherwise the operation state decides
     * the color. With no operation, or an unlisted state, the color stays DEFAULT. For example,
     * downloaded false and PAUSED gives YELLOW, and downloaded true with FAILED still gives GREEN.
     */
    private int getColor(PeekabooInfo info){
        int color = DEFAULT;

        if (info.downloaded) {
            color = GREEN;
        }
        else {
            if (info.operation != null) {
                switch (info.operation.getState()) {
                    case INITIALIZED:
                    case ACTIVE:
                        // "active"
                        color = BLUE;
                        break;
                    case COMPLETED:
                        // "downloaded"
                        color =  GREEN;
                        break;
                    case PAUSED:
                        color =  YELLOW;
                        break;
                    case FAILED:
                    case CANCELLED:
                        // "not downloaded"
                        color =  RED;
                        break;
                }
            }
        }

        return color;
    }
}
