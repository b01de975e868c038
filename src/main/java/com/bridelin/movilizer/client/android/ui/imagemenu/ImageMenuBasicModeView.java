/*
 * An image view that shows a menu picture: a base bitmap with each item's bitmap painted on top,
 * all in one ARGB_4444 bitmap the size of the base. Only the four-argument constructor sets the
 * items, bitmaps and listener. It lays the items out once through drawItems, which rewrites each
 * item's coordinates, centre and hit radius. A touch-down then hit-tests the items against those
 * stored values, changes the selection, repaints the shared canvas and notifies the
 * ImageMenuListener.
 */
package com.bridelin.movilizer.client.android.ui.imagemenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bridelin.movilizer.client.android.ui.imagemenu.effects.ImageMenuBitmaps;

import java.util.ArrayList;

public class ImageMenuBasicModeView extends ImageView implements View.OnTouchListener {

    private ArrayList items;
    private Bitmap baseBitmap;
    private Bitmap renderedBitmap;
    private Canvas canvas;
    private ImageMenuListener listener;

    public ImageMenuBasicModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageMenuBasicModeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageMenuBasicModeView(Context context) {
        super(context);
    }

    public ImageMenuBasicModeView(Context context, Bitmap baseBitmap, ArrayList items, ImageMenuListener listener) {
        super(context);

        this.listener = listener;
        this.items = items;

        this.baseBitmap = baseBitmap;

        // The canvas draws straight into renderedBitmap, so every later paint on it changes the
        // bitmap this view displays.
        renderedBitmap = Bitmap.createBitmap(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_4444);
        canvas = new Canvas(renderedBitmap);

        drawItems(baseBitmap, items);

        setImageBitmap(renderedBitmap);
        setOnTouchListener(this);
    }

    // generate a canvas with baseBitmap and bitmaps of the ArrayList items
    private void drawItems(Bitmap baseBitmap, ArrayList items) {
        // Each item's x and y are passed through ImageMenuBitmaps.computeOffset and written back,
        // so this runs once per item list; the redraw in onTouch reuses the stored results. A 40
        // by 30 item bitmap ending at top-left (100, 50) gets centre (120, 65) and hit radius 30,
        // the bitmap height.
        Paint transparentPaint = new Paint();

        canvas.drawBitmap(baseBitmap, new Matrix(), transparentPaint);

        for (ImageMenuItem item : (ArrayList<ImageMenuItem>)items) {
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
            item.setHitRadius(bitmap.getHeight());

            canvas.drawBitmap(bitmap, x, y, transparentPaint);
        }
    }

    // free the memory
    public final void recycleBitmaps() {
        // Only the base and rendered bitmaps are recycled and cleared; the item bitmaps are not
        // touched.
        if (baseBitmap != null) {
            baseBitmap.recycle();
            baseBitmap = null;
        }
        if (renderedBitmap != null) {
            renderedBitmap.recycle();
            renderedBitmap = null;
        }
    }

    // returns the id of the selected item
    public final int getSelectedItemId() {
        // Returns the id of the first selected item in list order, or -1 when none is selected or
        // the list is empty.
        for (ImageMenuItem item : (ArrayList<ImageMenuItem>)items) {
            if (item.isSelected()) {
                return item.getItemId();
            }
        }
        return -1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Only touch-down is handled, and the first item hit in list order wins; returning true
        // for every event keeps this view receiving the rest of the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // check for a hit on one of the items
            for (ImageMenuItem item : (ArrayList<ImageMenuItem>)items) {
                if (item.isHit(event.getX(), event.getY())) {

                    // A hit on the already selected item only reports the reselection; nothing is
                    // redrawn.
                    if (item.isSelected()) {
                        // if item is already selected
                        listener.onItemReselected(item);
                    } else {

                        // deselect all items
                        for (ImageMenuItem currentItem : (ArrayList<ImageMenuItem>)items) {
                            currentItem.setSelected(false);
                        }

                        // select the item and redraw
                        item.setSelected(true);

                        Paint transparentPaint = new Paint();
                        // The base is painted first to cover the previous highlight, then every
                        // item is drawn at its stored top-left with the bitmap getBitmap now
                        // picks, the newly selected one included.
                        canvas.drawBitmap(baseBitmap, new Matrix(), transparentPaint);

                        for (ImageMenuItem currentItem : (ArrayList<ImageMenuItem>)items) {
                            // draw the items
                            Bitmap bitmap = currentItem.getBitmap();
                            int x = currentItem.getX();
                            int y = currentItem.getY();

                            canvas.drawBitmap(bitmap, x, y, transparentPaint);
                        }
                        setImageBitmap(renderedBitmap);
                        invalidate();
                        listener.onItemSelected(item);
                    }
                    break;
                }
            }
        }
        return true;
    }
}
