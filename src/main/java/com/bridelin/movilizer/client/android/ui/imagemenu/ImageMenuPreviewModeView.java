/*
 * A pannable view of a composited menu picture that may be larger than the screen. The
 * four-argument constructor paints the base bitmap and items into renderedBitmap. onTouch
 * hit-tests taps against that picture and records drag distances; onDraw turns those distances, or
 * a target point set by setXY, into the offset at which the picture is drawn. Touch handling and
 * drawing share offsetX/offsetY, deltaX/deltaY, targetX/targetY and positionPending, and each draw
 * clears the pending delta and flag.
 */
package com.bridelin.movilizer.client.android.ui.imagemenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.bridelin.movilizer.client.android.ui.imagemenu.effects.ImageMenuBitmaps;

import java.util.ArrayList;

public class ImageMenuPreviewModeView extends View implements View.OnTouchListener {

    private ArrayList items;
    private Bitmap baseBitmap;
    private Bitmap renderedBitmap;
    private Canvas canvas;
    private float touchX = 0.0F;
    private float touchY = 0.0F;
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    private float targetX = 0.0F;
    private float targetY = 0.0F;
    /**
     * Distance of the latest move event, applied in the next onDraw and then reset to zero.
     */
    private float deltaX = 0.0F;
    private float deltaY = 0.0F;
    /**
     * Set by setXY so the next onDraw centres on targetX/targetY instead of applying the drag
     * delta.
     */
    private boolean positionPending = false;
    private final Paint paint = new Paint();
    private ImageMenuListener listener;

    private final Display display;

    /**
     * Only the display is obtained here; items and bitmaps stay null, so onDraw paints nothing.
     */
    public ImageMenuPreviewModeView(Context context, AttributeSet attrs) {
        super(context);
        WindowManager systemService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = systemService.getDefaultDisplay();
    }

    public ImageMenuPreviewModeView(Context context, Bitmap baseBitmap, ArrayList items, ImageMenuListener listener) {
        super(context);

        WindowManager systemService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = systemService.getDefaultDisplay();

        this.baseBitmap = baseBitmap;
        renderedBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_4444);
        canvas = new Canvas(renderedBitmap);
        this.items = items;
        drawItems(baseBitmap, items);
        setOnTouchListener(this);
        this.listener = listener;
    }

    /**
     * For example, an AT_MOST spec of 800 with a preferred size of 480 gives 480, while an EXACTLY
     * spec of 800 gives 800.
     */
    private static int measureDimension(int measureSpec, int preferred) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Use min value
            result = Math.min(preferred, specSize);
        } else {
            // No constraint: use the preferred size
            result = preferred;
        }
        return result;
    }

    /**
     * Each item's coordinates are rewritten through computeOffset, so this runs once per list;
     * here the hit radius is the item bitmap's width, so a 40 by 30 bitmap gets radius 40.
     */
    private void drawItems(Bitmap baseBitmap, ArrayList items) {
        Paint noColorAndNoAlphaPaint = new Paint();

        canvas.drawBitmap(baseBitmap, new Matrix(), noColorAndNoAlphaPaint);

        for (Object o : items) {
            ImageMenuItem item = (ImageMenuItem) o;

            // draw the items
            Bitmap bitmap = item.getBitmap();
            int x = item.getX();
            int y = item.getY();
            x = ImageMenuBitmaps.computeOffset(x, this.baseBitmap.getWidth(), bitmap.getWidth());
            y = ImageMenuBitmaps.computeOffset(y, this.baseBitmap.getHeight(), bitmap.getHeight());
            item.setX(x);
            item.setY(y);
            item.setPosition(x + (bitmap.getWidth() / 2), y + (bitmap.getHeight() / 2));
            // calculate hit radius for this image
            item.setHitRadius(bitmap.getWidth());

            canvas.drawBitmap(bitmap, x, y, noColorAndNoAlphaPaint);
        }
    }

    final public Bitmap getRenderedBitmap() {
        return renderedBitmap;
    }

    final public void recycleBitmaps() {
        if (baseBitmap != null) {
            baseBitmap.recycle();
            baseBitmap = null;
        }
        if (renderedBitmap != null) {
            renderedBitmap.recycle();
            renderedBitmap = null;
        }
    }

    final public int getSelectedItemId() {
        for (Object item1 : items) {
            ImageMenuItem item = (ImageMenuItem) item1;

            if (item.isSelected()) {
                return item.getItemId();
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderedBitmap != null) {
            if (!positionPending) {

                // A drag is applied only if the new offset stays strictly between the view size
                // minus the picture size and zero; otherwise that delta is dropped, not clamped.
                // With a 480-wide view and a 1000-wide picture, offsetX moves only within (-520,
                // 0); a picture narrower than the view never pans horizontally.
                float x = offsetX + deltaX;

                // horizontal boundaries
                if (0.0F > x && x > getMeasuredWidth() - renderedBitmap.getWidth() + 0) {
                    offsetX += deltaX;
                }

                float y = offsetY + deltaY;

                // vertical boundaries
                if (0.0F > y && y > getMeasuredHeight() - renderedBitmap.getHeight() + 0) {
                    offsetY += deltaY;
                }
                canvas.drawBitmap(renderedBitmap, offsetX, offsetY, paint);
            } else {
                // position the image according to the target coordinates
                int viewWidth = this.getMeasuredWidth();
                // Example: a 480 by 800 view over a 1000 by 1200 picture with setXY(600, 700)
                // snaps neither axis, so the targets become 360 and 300 and the offsets -360 and
                // -300, putting point (600, 700) at view centre (240, 400). Near an edge the
                // target snaps instead, to 1 for left or top, or to picture size minus view size
                // for right or bottom.
                int viewHeight = this.getMeasuredHeight();
                boolean snappedX = false;
                boolean snappedY = false;

                if (targetX < viewWidth / 2) {
                    // too close to the left edge: align to the left
                    targetX = 1.0F;
                    snappedX = true;
                }
                if (targetX > baseBitmap.getWidth() - viewWidth / 2) {
                    // too close to the right edge: align to the right
                    targetX = (float)(baseBitmap.getWidth() - viewWidth);
                    snappedX = true;
                }
                if (targetY < viewHeight / 2) {
                    // too close to the top edge: align to the top
                    targetY = 1.0F;
                    snappedY = true;
                }
                if (baseBitmap.getHeight() < viewHeight) {
                    // image is shorter than the view: align to the top
                    targetY = 1.0F;
                    snappedY = true;
                } else if (targetY > baseBitmap.getHeight() - viewHeight / 2) {
                    targetY = (float)(baseBitmap.getHeight() - viewHeight);
                    snappedY = true;
                }
                // position image
                if (!snappedX) {
                    targetX -= viewWidth / 2;
                }
                if (!snappedY) {
                    targetY -= (float)(viewHeight / 2);
                }
                offsetX = -targetX;
                offsetY = -targetY;
                canvas.drawBitmap(renderedBitmap, offsetX, offsetY, paint);
            }
            // Clearing these after either branch means a pending setXY position overrides any drag
            // delta gathered since the last draw, and each delta is used at most once.
            positionPending = false;
            deltaX = 0.0F;
            deltaY = 0.0F;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The display size is the preferred size, so without an exact spec the view asks for no
        // more than the full screen.
        int width = measureDimension(widthMeasureSpec, display.getWidth());
        int height = measureDimension(heightMeasureSpec, display.getHeight());
        setMeasuredDimension(width, height);
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are kept so later move deltas do not depend on where the
            // picture currently sits in the view.
            touchX = event.getRawX();
            touchY = event.getRawY();

            // check for a hit on one of the items
            for (Object item1 : items) {
                ImageMenuItem item = (ImageMenuItem) item1;

                // Subtracting the offset maps the tap from view to picture coordinates: with
                // offsetX -360, a tap at view x 100 tests picture x 460.
                if (item.isHit(event.getX() - offsetX, event.getY() - offsetY)) {
                    if (item.isSelected()) {
                        // if item is already selected
                        listener.onItemReselected(item);
                    } else {
                        // deselect all items
                        for (Object value : items) {
                            ImageMenuItem selectedItem = (ImageMenuItem) value;
                            selectedItem.setSelected(false);
                        }

                        // select the item and redraw
                        item.setSelected(true);
                        // Repaints base and items into renderedBitmap at their stored positions so
                        // the newly selected item shows its selected bitmap; invalidate then
                        // redraws it at the current offset.
                        canvas.drawBitmap(baseBitmap, new Matrix(), paint);

                        for (Object currentItem1 : items) {
                            ImageMenuItem currentItem = (ImageMenuItem) currentItem1;

                            // draw the items
                            Bitmap bitmap = currentItem.getBitmap();
                            int x = currentItem.getX();
                            int y = currentItem.getY();

                            canvas.drawBitmap(bitmap, x, y, paint);
                        }
                        invalidate();
                        // notify the container
                        listener.onItemSelected(item);
                    }
                    break;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getRawX();
            float y = event.getRawY();
            // The delta spans only the time since the previous move, not since touch-down, because
            // touchX and touchY are advanced on each move.
            deltaX = x - touchX;
            deltaY = y - touchY;
            touchX = x;
            touchY = y;
            invalidate();
        }
        return true;
    }

    /**
     * Only records the target and flag; it does not invalidate, so the view moves on its next
     * draw.
     */
    public void setXY(int x, int y) {
        targetX = (float)x;
        targetY = (float)y;
        positionPending = true;
    }
}
