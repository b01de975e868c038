/*
 * A drawing surface for capturing a signature over a prerendered background. On each size change
 * it renders one bitmap with a fill color, an optional image decoded from the supplied bytes and
 * fitted to the view, and wrapped watermark text. Every bitmap it makes is kept in layers so that
 * recycleBitmaps can free them. Touch events add smoothed strokes to a single Path, and onDraw
 * paints the background bitmap, a dashed border and that path. toPngBytes reuses onDraw to export
 * the whole view as PNG bytes, or returns null if there was no touch since construction or the
 * last clear.
 */
package com.bridelin.movilizer.client.android.ui.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.TextWrapper;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapResult;
import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;
import com.bridelin.movilizer.client.customization.Theme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CaptureSignatureView extends View {
    private final static String TAG = CaptureSignatureView.class.getSimpleName();
    private final String[]      watermarkLines;
    private final DisplayMetrics metrics;
    /**
     * 6 dp in pixels. It insets the watermark text and is taken twice off the usable text width
     * and height.
     */
    private final float         padding;
    private final Paint         penPaint       = new Paint();
    private final Paint         thickPenPaint  = new Paint();
    private final Paint         borderPaint    = new Paint();
    private final Paint         backgroundPaint = new Paint();
    private final Paint         watermarkPaint = new Paint();
    private final Path          path           = new Path();
    /**
     * Every bitmap render creates is appended here so recycleBitmaps can free them. Each size
     * change frees and removes the entries of the previous size.
     */
    private final List          layers         = new ArrayList();
    /**
     * The image bytes passed in; render decodes them again on every size change.
     */
    private byte[]              data           = null;
    /**
     * lastX/lastY hold the last accepted point of the current stroke. startX/startY hold where the
     * stroke began and are used on ACTION_UP to detect short strokes.
     */
    private float               lastX, startX;
    private float               lastY, startY;
    /**
     * Set by any touch event and reset by clear; toPngBytes returns null while it is false.
     */
    private boolean             hasDrawn       = false;
    private Size                size;
    /**
     * Bitmap from the latest render. It is null before the first size change or after a failed
     * render.
     */
    private Bitmap              renderedBitmap = null;

    public CaptureSignatureView(Context context, byte[] imageData, String[] lines, DisplayMetrics metrics, Theme theme) {
        super(context);

        if (DebugFlags.enabled) {
            Log.d(TAG, "new CaptureSignatureView()");
        }
        this.data = imageData;

        watermarkLines = lines;
        this.metrics = metrics;

        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
        penPaint.setAntiAlias(true);
        penPaint.setColor(getResources().getColor(R.color.signature_drawing));
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width scales with scaledDensity, for example 2 × 2 = 4 px at a scaled density of
        // 2.
        penPaint.setStrokeWidth(metrics.scaledDensity * 2);

        thickPenPaint.setAntiAlias(true);
        thickPenPaint.setColor(getResources().getColor(R.color.signature_drawing));
        thickPenPaint.setStyle(Paint.Style.STROKE);
        thickPenPaint.setStrokeJoin(Paint.Join.ROUND);
        thickPenPaint.setStrokeWidth(metrics.scaledDensity * 4);

        borderPaint.setAntiAlias(true);
        borderPaint.setColor(ViewStyles.stripAlpha(theme.getColor5()));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0.5f * metrics.scaledDensity);
        // Dashes and gaps are equal, each 3 × scaledDensity long.
        borderPaint.setPathEffect(new DashPathEffect(new float[] { 3 * metrics.scaledDensity, 3 * metrics.scaledDensity }, 0));

        backgroundPaint.setColor(getResources().getColor(R.color.signature_background));
        backgroundPaint.setStyle(Paint.Style.FILL);

        watermarkPaint.setColor(getResources().getColor(R.color.signature_watermark_text));
        watermarkPaint.setStyle(Paint.Style.STROKE);
        watermarkPaint.setAntiAlias(true);
        watermarkPaint.setTextSize(12 * metrics.scaledDensity);
    }

    private void render() {
        // size is set in onSizeChanged just before render is called, so render must not run before
        // the first size change.
        final int w = size.getWidth(), h = size.getHeight();
        // Bitmap.createBitmap throws for a zero width or height. onSizeChanged swallows that,
        // leaving the view without a background.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(b);
        // Example: w 300, h 200 and padding 12 give a text width of 276 and a vertical budget of
        // 176 for the text.
        final int textWidth = w - (int) (2 * padding);
        // ascent is negative, so -ascent + descent is the font's full line extent.
        final float lineHeight = -watermarkPaint.getFontMetrics().ascent + watermarkPaint.getFontMetrics().descent;
        float remainingHeight = h - 2 * padding;

        // Background
        canvas.drawRect(new Rect(0, 0, w, h), backgroundPaint);

        // Watermark image
        final BitmapResult bmr = BitmapLoader.decodeFitted(data, size);
        Bitmap bm = null;
        // The image is drawn only when the loader's status is 0, with its bottom-right corner
        // aligned to the view's.
        if (bmr.getStatus() == 0) {
            bm = bmr.getBitmap();
            canvas.drawBitmap(bm, w - bm.getWidth(), h - bm.getHeight(), null);
            layers.add(new ViewAction(bm));
        }

        // Watermark text
        float y = padding - watermarkPaint.getFontMetrics().ascent;
        for (int i = 0; i < watermarkLines.length; i++) {
            List lines = TextWrapper.wrapText(watermarkLines[i], textWidth, watermarkPaint);
            for (int j = 0; j < lines.size(); j++) {
                // Once less than 1.3 line heights remain, each further wrapped line is drawn as
                // "..." in place of its text, and y keeps advancing.
                if (remainingHeight < 1.3f * lineHeight) {
                    TextWrapper.drawWrappedText(canvas, "...", padding, y, textWidth, watermarkPaint);
                } else {
                    TextWrapper.drawWrappedText(canvas, (String) lines.get(j), padding, y, textWidth, watermarkPaint);
                }
                // The last wrapped piece of an entry advances 1.3 line heights, leaving a gap
                // before the next entry; pieces inside an entry advance 1.1. With a line height of
                // 20, an entry wrapped into two lines uses 22 + 26 = 48 of the budget.
                if (j == lines.size() - 1) {
                    y += 1.3f * lineHeight;
                    remainingHeight -= 1.3f * lineHeight;
                } else {
                    y += 1.1f * lineHeight;
                    remainingHeight -= 1.1f * lineHeight;
                }
            }
        }

        // The finished bitmap is tracked too, so recycleBitmaps frees it along with the image.
        layers.add(new ViewAction(b));
        renderedBitmap = b;
    }

    /**
     * Recycles each tracked bitmap but leaves layers and renderedBitmap unchanged; onSizeChanged
     * clears both right after calling this.
     */
    public final void recycleBitmaps() {
        for (int i = 0, l = layers.size(); i < l; i++) {
            ViewAction action = (ViewAction) layers.get(i);
            if (action != null) {
                action.recycle();
            }
        }
    }

    /**
     * Drops every stroke but keeps the rendered background, so the watermark stays.
     */
    public final void clear() {
        path.reset();
        hasDrawn = false;

        invalidate();
    }

    public final byte[] toPngBytes() {
        byte[] data = null;
        if (!hasDrawn) {
            data = null;
        } else {
            // Draws at the view's current size through onDraw, so the PNG holds the background,
            // border and strokes as shown. RGB_565 has no alpha channel.
            Bitmap output = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.RGB_565);
            Canvas c = new Canvas(output);
            onDraw(c);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the quality value of 90 has no effect.
                output.compress(Bitmap.CompressFormat.PNG, 90, stream);
            } finally {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
            // The bitmap is freed once it is compressed. The bytes are read from the stream
            // afterwards, which works because closing a ByteArrayOutputStream keeps its contents.
            output.recycle();
            data = stream.toByteArray();
        }
        return data;
    }

    /**
     * Reports on the path itself, whereas toPngBytes checks hasDrawn, which every touch event
     * sets.
     */
    public final boolean isEmpty() {
        return path.isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skipped when render has not run or failed, leaving only the border and the strokes.
        if (renderedBitmap != null) {
            canvas.drawBitmap(renderedBitmap, 0, 0, null);
        }
        canvas.drawRect(new Rect(0, 0, this.getWidth(), this.getHeight()), borderPaint);
        canvas.drawPath(path, penPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (DebugFlags.enabled) {
            Log.d(TAG, "onSizeChanged(w=" + w + ", h=" + h + ", oldw=" + oldw + ", oldh=" + oldh);
        }
        size = new Size(w, h);
        // Old bitmaps are recycled before the list is cleared, since clearing first would drop the
        // only references to them. renderedBitmap is nulled before render, so a failed render
        // never leaves onDraw a recycled bitmap.
        recycleBitmaps();
        layers.clear();
        renderedBitmap = null;
        // Any exception from render is dropped; drawing still works, just without a background.
        try {
            render();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Set for every action, including ones the switch ignores.
        hasDrawn = true;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Each stroke starts a new contour in the same path.
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
            startX = x;
            startY = y;
            break;

        case MotionEvent.ACTION_UP:
            // Ends the stroke at the last accepted point, which can be up to 4 px short of the
            // lift point on each axis.
            path.lineTo(lastX, lastY);
            float fromX = Math.abs(x - startX);
            float fromY = Math.abs(y - startY);
            // Tests the net displacement from the stroke's start, and one short axis is enough. A
            // stroke from (100, 100) lifted at (102, 160) has fromX 2, so it gets the extra
            // segment to (103, 161).
            if (fromX <= 4 || fromY <= 4) {
                // Adds a one-pixel segment so short strokes stay visible
                path.lineTo(x + 1, y + 1);
            }
            lastX = x;
            lastY = y;
            break;

        case MotionEvent.ACTION_MOVE:
            float distX = Math.abs(x - lastX);
            float distY = Math.abs(y - lastY);
            // Moves under 4 px on both axes are ignored, so lastX and lastY stay put and small
            // jitter adds no curves.
            if ((distX >= 4) || (distY >= 4)) {
                // The previous point is the control point and the midpoint to the new point is the
                // end, so consecutive segments join smoothly.
                path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                lastX = x;
                lastY = y;
            }
            break;
        }
        invalidate();
        // Returning true keeps the gesture's move and up events coming to this view.
        return true;
    }
}
