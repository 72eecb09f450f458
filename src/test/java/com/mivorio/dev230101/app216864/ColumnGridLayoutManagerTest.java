/*
 * Checks how ColumnGridLayoutManager picks its span count on a landscape tablet and on the default
 * configuration. It covers a manager set before the first layout and one set after it.
 */
package com.mivorio.dev230101.app216864;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    /**
     * A large screen of 1280 by 800 dp at mdpi, so dp equal pixels and the shorter side is 800.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
    public void landscapeTabletKeepsThePortraitColumnWidth()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        RecyclerView before = add(content, new ColumnGridLayoutManager(activity, 3));
        // The second view starts with no layout manager and gets one only after the first layout
        // pass.
        RecyclerView after = add(content, null);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();

        after.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        shadowOf(Looper.getMainLooper()).idle();
        // Target 800 / 3 = 266; 1280 / 5 = 256 is the nearest.
        assertEquals(5, ((GridLayoutManager) before.getLayoutManager()).getSpanCount());
        assertEquals(5, ((GridLayoutManager) after.getLayoutManager()).getSpanCount());
    }

    @Test
    public void phoneKeepsTheSpanCount()
    {
        // Without qualifiers the screen is not large, so the requested 3 columns stay.
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = add(new LinearLayout(activity), new ColumnGridLayoutManager(activity, 3));
        activity.setContentView((LinearLayout) view.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    private static RecyclerView add(LinearLayout content, RecyclerView.LayoutManager layoutManager)
    {
        RecyclerView view = new RecyclerView(content.getContext());
        view.setLayoutManager(layoutManager);
        // Each view is a full-width row 100 pixels tall in the vertical layout.
        content.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, 100);
        return view;
    }
}
