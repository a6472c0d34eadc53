/*
 * Clears its adapter whenever the view leaves its window, so a detached list keeps no reference to
 * its adapter or item views.
 */
package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches its adapter when it is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {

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
        // Runs after the base detach handling; passing true removes and recycles the current item
        // views while the adapter is replaced by null.
        swapAdapter(null, true);
    }
}
