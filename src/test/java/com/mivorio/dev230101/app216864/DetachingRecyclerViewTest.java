/*
 * Checks that DetachingRecyclerView lets go of its adapter and its child views as soon as it is
 * removed from the window.
 */
package com.mivorio.dev230101.app216864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest
{
    @Test
    public void leavingTheWindowDropsTheAdapterAndItsViews()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout content = new FrameLayout(activity);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter's three items are plain TextViews, and binding does nothing because only the
        // child count matters.
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 3;
            }
        });
        content.addView(view);
        activity.setContentView(content);
        // Idling the main looper runs the layout pass, which creates one child for each of the
        // three items.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, view.getChildCount());

        // removeView detaches the view at once, so no idle is needed before the checks.
        content.removeView(view);
        assertNull(view.getAdapter());
        assertEquals(0, view.getChildCount());
    }
}
