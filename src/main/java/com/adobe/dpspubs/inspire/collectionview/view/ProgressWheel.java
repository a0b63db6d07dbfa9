/*
 * Draws a full rim circle and a bar arc on each frame and schedules further frames itself with
 * postInvalidateOnAnimation while anything moves. Indeterminate mode spins a fixed arc without
 * end. Determinate mode eases the drawn angle toward the target at the same degrees-per-second
 * rate and stops scheduling frames once the two meet. The callback hears once when determinate
 * drawing starts, then gets the drawn fraction on every determinate frame.
 */
package com.adobe.dpspubs.inspire.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.adobe.dpspubs.inspire.R;

/**
 * A circular progress indicator: a rim circle with a bar arc over it. It spins while no progress is known
 * (indeterminate); the first progress value turns it determinate, and the bar then grows towards the progress
 * (0 to 1), or jumps to it with {@link #setImmediateProgress(float)}.
 */
public class ProgressWheel extends View {

    public interface ProgressCallback {
        /**
         * @param progress the progress drawn, from 0 to 1
         */
        public void onProgressUpdate(float progress);

        public void onStartedDrawingDeterminateProgress();
    }

    /** Degrees per second of the spinning arc, and of the bar growing towards its progress. */
    private static final float SPIN_SPEED = 270.0f;
    /**
     * Length of the spinning arc, in degrees.
     */
    private static final float SPIN_ARC = 90.0f;

    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();

    private ProgressCallback _callback = null;
    private boolean _determinate = false;
    /**
     * Set by the first determinate frame and never cleared, so the start callback fires once per
     * view.
     */
    private boolean _determinateDrawn = false;
    /** Target and drawn progress, in degrees. */
    private float _targetDegrees = 0.0f;
    private float _drawnDegrees = 0.0f;
    /**
     * Where the spinning arc starts, in degrees, kept in the range [0, 360).
     */
    private float _spinStart = 0.0f;
    /**
     * Time of the previous frame of a running animation, or 0 when none is running, so the first
     * frame after a pause moves nothing.
     */
    private long _lastDrawTime = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        float barWidth = getResources().getDimension(R.dimen.progress_wheel_bar_width);
        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(barWidth);
        _barPaint.setColor(getResources().getColor(R.color.progress_wheel_bar));
        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(barWidth);
        _rimPaint.setColor(getResources().getColor(R.color.progress_wheel_rim));
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    public boolean isDeterminate() {
        return _determinate;
    }

    public void setBarColor(int color) {
        _barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        _rimPaint.setColor(color);
        invalidate();
    }

    /**
     * Lets the bar grow (or shrink) towards the progress.
     * @param progress from 0 to 1
     */
    public void setProgress(float progress) {
        _determinate = true;
        // Clamped, then converted to degrees: 0.25 gives 90 and 1.5 gives 360. Nothing here sets
        // the wheel back to indeterminate.
        _targetDegrees = Math.max(0.0f, Math.min(1.0f, progress)) * 360.0f;
        invalidate();
    }

    /**
     * Draws the progress at once.
     * @param progress from 0 to 1
     */
    public void setImmediateProgress(float progress) {
        setProgress(progress);
        // Setting the drawn angle to the target makes the next frame draw it with no easing.
        _drawnDegrees = _targetDegrees;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Half the stroke is kept inside the square so the stroke is not cut at the edges. For
        // example, a 100 x 60 view with no padding and a 4 px stroke gives a 60 px square at left
        // 20, with bounds (22, 2, 78, 58).
        float inset = _barPaint.getStrokeWidth() / 2;
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        _bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The arcs move by the time since the previous frame of the same animation.
        long now = SystemClock.uptimeMillis();
        // For example, 16 ms after the previous frame the arc moves 16 * 270 / 1000 = 4.32
        // degrees.
        float step = (_lastDrawTime == 0) ? 0.0f : (now - _lastDrawTime) * SPIN_SPEED / 1000.0f;

        canvas.drawArc(_bounds, 0, 360, false, _rimPaint);

        if (!_determinate) {
            _spinStart = (_spinStart + step) % 360.0f;
            // Canvas angle 0 is at three o'clock, so subtracting 90 measures the spin from twelve
            // o'clock.
            canvas.drawArc(_bounds, _spinStart - 90, SPIN_ARC, false, _barPaint);
            _lastDrawTime = now;
            // The spinner never stops on its own; it keeps posting frames for as long as it is
            // indeterminate.
            postInvalidateOnAnimation();
            return;
        }

        if (!_determinateDrawn) {
            _determinateDrawn = true;
            if (_callback != null) {
                _callback.onStartedDrawingDeterminateProgress();
            }
        }

        if (_drawnDegrees < _targetDegrees) {
            // Moves at most one step toward the target without overshooting it, in either
            // direction.
            _drawnDegrees = Math.min(_targetDegrees, _drawnDegrees + step);
        } else if (_drawnDegrees > _targetDegrees) {
            _drawnDegrees = Math.max(_targetDegrees, _drawnDegrees - step);
        }

        // The bar grows clockwise from twelve o'clock.
        canvas.drawArc(_bounds, -90, _drawnDegrees, false, _barPaint);

        if (_callback != null) {
            _callback.onProgressUpdate(_drawnDegrees / 360.0f);
        }

        if (_drawnDegrees != _targetDegrees) {
            _lastDrawTime = now;
            postInvalidateOnAnimation();
        } else {
            // The target is reached, so no more frames are posted, and the reset keeps idle time
            // out of the next animation's first step.
            _lastDrawTime = 0;
        }
    }
}
