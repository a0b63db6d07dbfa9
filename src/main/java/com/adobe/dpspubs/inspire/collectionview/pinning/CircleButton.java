/*
 * Draws a filled, anti-aliased circle fitted to the smaller side of the view, with a colour that
 * can change at runtime; it is clickable and focusable so it can take taps.
 */
package com.adobe.dpspubs.inspire.collectionview.pinning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round, clickable backdrop of the pin toggle: a filled circle in one colour, centred in the view.
 * PinView sets the colour from the chrome style; until then the circle is transparent.
 */
public class CircleButton extends View
{
    public CircleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(Color.TRANSPARENT);
        setClickable(true);
        setFocusable(true);
    }

    public void setColor(int color)
    {
        _paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // For example, a 40 x 30 view gets radius 15, centred at (20, 15).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, _paint);
    }

    /**
     * Declared last but, like every field initialiser, run before the constructor body, so the
     * constructor can already configure it.
     */
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
