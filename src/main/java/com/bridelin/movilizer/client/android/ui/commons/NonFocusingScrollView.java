/*
 * Scroll view whose only change from the platform class is how it answers focus requests meant for
 * its children.
 */
package com.bridelin.movilizer.client.android.ui.commons;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll View which does not hand focus to its descendants.
 */
public class NonFocusingScrollView extends ScrollView {
    public NonFocusingScrollView(final Context context) {
        super(context);
    }

    public NonFocusingScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NonFocusingScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning true reports focus as handled without calling the superclass, so a focus request
     * on this view never moves focus to a child, for example when the screen first lays out.
     */
    @Override
    protected boolean onRequestFocusInDescendants(final int direction, final Rect previouslyFocusedRect) {
        return true;
    }
}
