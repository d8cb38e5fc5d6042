/*
 * A RecyclerView that releases its adapter whenever it is detached from its window; the three
 * constructors pass their arguments straight to the parent.
 */
package com.valleno.raadkurdi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onDetachedFromWindow()
    {
        // The parent's detach work runs first; swapAdapter(null, true) then unhooks the adapter
        // and removes and recycles the existing item views.
        super.onDetachedFromWindow();
        
        // Detach the adapter when leaving the window.
        swapAdapter(null, true);
    }
}
