package com.bridelin.movilizer.client.android.ui.calendar.month;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled in one colour and framed in another.
 */
public class BorderedShapeDrawable extends ShapeDrawable {

    private final Paint fillPaint;
    private final Paint borderPaint;

    /**
     * @param shape the shape to draw
     * @param fillColor the fill colour
     * @param borderWidth the frame width in pixels
     */
    public BorderedShapeDrawable(final Shape shape, final int fillColor, final float borderWidth) {
        super(shape);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
    }

    /**
     * @param color the frame colour
     */
    public void setBorderColor(final int color) {
        borderPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    protected void onDraw(final Shape shape, final Canvas canvas, final Paint paint) {
        shape.draw(canvas, fillPaint);
        shape.draw(canvas, borderPaint);
    }
}
