/*
 * A RecyclerView that clears its adapter each time it is detached from the window, so its item
 * views and the adapter are let go until a new adapter is set.
 */
package com.cyrevik.ali_jaber;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the existing item views while the adapter is swapped for null.
        swapAdapter(null, true);
    }
}
