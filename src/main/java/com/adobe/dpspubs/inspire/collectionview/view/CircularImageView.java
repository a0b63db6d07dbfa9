/*
 * Clips ImageView drawing to a circle path that is rebuilt on each size change, and can paint a
 * highlight through the same path so the highlight never spills past the circle.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.adobe.dpspubs.inspire.R;

/**
 * An image view that shows its image cut to the largest centred circle. When highlighted, a translucent disc is
 * drawn over the image (the splash screen highlights it behind the retry button after a failed download).
 */
public class CircularImageView extends ImageView {

    private final Path _clipPath = new Path();
    private final Paint _highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _highlightEnabled = false;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _highlightPaint.setColor(getResources().getColor(R.color.circular_image_highlight));
    }

    /**
     * Redraws only when the state actually changes.
     */
    public void setHightlightEnabled(boolean enabled) {
        if (_highlightEnabled != enabled) {
            _highlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _clipPath.reset();
        // The radius is half the smaller side; for example, 120 x 80 gives a circle of radius 40
        // centred at (60, 40).
        _clipPath.addCircle(w / 2.0f, h / 2.0f, Math.min(w, h) / 2.0f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving before clipping and restoring afterwards keeps the clip from affecting anything
        // drawn later on this canvas.
        int saveCount = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        if (_highlightEnabled) {
            // Drawn inside the clip and over the image.
            canvas.drawPath(_clipPath, _highlightPaint);
        }
        canvas.restoreToCount(saveCount);
    }
}
