/*
 * Grid layout manager that, on tablets, raises the span count so this RecyclerView's columns come
 * close to the width they would have across the full screen. The count is recalculated on attach
 * to a window. If the view has no width yet, a one-shot global layout listener repeats the
 * calculation after layout. setSpanCount keeps the field in step with the superclass.
 */
package com.mivorio.dev230101.app216864;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * The view is held weakly and reset on detach, so the manager does not keep a detached view
     * reachable. While the reference is empty, calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount and is the starting point of each
     * recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
        {
            return spanCount;
        }

        // A width of 0 means layout has not happened yet. The input is returned as is, and the
        // listener recalculates after the next global layout.
        int viewWidth = recyclerView.getWidth();
        if (viewWidth == 0)
        {
            // Layout not completed
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
        }
        else
        {
            Context context = recyclerView.getContext();

            // Column calculation should only be required on a tablet

            if (ScreenUtils.isTablet(context))
            {
                int bestSpanCount = spanCount;
                int bestSpanCountDiff = Integer.MAX_VALUE;

                // Example: a 1200 px screen with spanCount 3 gives a 400 px target. On a 1000 px
                // view, 3 spans give 333 (diff 67) and 4 give 250 (diff 150, larger), so the loop
                // stops and keeps 3.
                int columnSize = ScreenUtils.getScreenWidth(context) / spanCount;

                int lastDiff = Integer.MAX_VALUE;
                for (int i = 0; i < 9; ++i)
                {
                    int spanCountTemp = spanCount + i;
                    int spanCountDiff = Math.abs((viewWidth / spanCountTemp) - columnSize);

                    if (spanCountDiff < bestSpanCountDiff)
                    {
                        bestSpanCountDiff = spanCountDiff;
                        bestSpanCount = spanCountTemp;
                    }
                    else if (spanCountDiff > lastDiff)
                    {
                        // As this diff becomes larger, the span count here is just not going to
                        // be coming back to be the final value.
                        break;
                    }

                    lastDiff = spanCountDiff;
                }

                // The result is never below the input, so repeated calls that start from the field
                // can only keep or raise it.
                spanCount = bestSpanCount;
            }

        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Holds a strong reference to the view until the first global layout, when it unregisters
     * itself.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // removeGlobalOnLayoutListener is the pre-API 16 name of the same call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Goes through the view's current layout manager. When that is this manager,
            // setSpanCount also updates the field.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
