/*
 * RecyclerView that drops its adapter when removed from the window. swapAdapter(null, true)
 * removes and recycles the current item views and detaches the adapter, so a reattached view has
 * no adapter until one is set again.
 */
package com.mivorio.dev230101.app216864;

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
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
