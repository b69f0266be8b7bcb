/*
 * Adds no state of its own. Each of the three constructors only passes its arguments to
 * RecyclerView, and the one extra behavior is in onDetachedFromWindow.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Recycler view that drops its adapter when being detached from window.
 */

public class DetachingRecyclerView
        extends RecyclerView
{
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the parent's detach; passing true removes and recycles the current item
        // views.
        swapAdapter(null, true);
    }
}
