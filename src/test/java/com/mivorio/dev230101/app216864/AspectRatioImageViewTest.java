/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 drawable and checks the sizes
 * it picks for the adjust and widthRatio attributes. Every view is inflated with parentId pointing
 * at android.R.id.content. The second test can therefore add a parent with that id and see the
 * ratio cap take hold.
 */
package com.mivorio.dev230101.app216864;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    @Test
    public void adjustedWidthGivesTheDrawablesHeight()
    {
        // The width is held at 300 by an exact spec, and the height follows the drawable's 2:1
        // shape: 300 * 100 / 200 = 150.
        AspectRatioImageView view = inflate("width", "1.0");
        measure(view, MeasureSpec.EXACTLY);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitInsideBothLimitsAndTheNamedAncestorsCap()
    {
        // With no parent yet, only the 300 by 300 limits apply: the full width of 300 fits, and
        // its height of 150 stays under 300.
        AspectRatioImageView view = inflate("both", "0.5");
        measure(view, MeasureSpec.AT_MOST);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // An unspecified height, as in a vertical scroll container, sets no limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());

        // Padding of 10 on each side adds 20 to both measured sizes around the image area.
        view.setPadding(10, 10, 10, 10);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id matches the parentId attribute, so the 400-wide frame becomes the ancestor whose
        // width sets the cap.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new LayoutParams(400, 400));
        parent.addView(view);
        measure(view, MeasureSpec.AT_MOST);
        // A cap of 400 * 0.5 - 20 = 180 wide, 90 high, with the padding around it.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());
    }

    /**
     * Builds the view from attributes alone; adjust and widthRatio are passed as the strings a
     * layout would hold.
     */
    private static AspectRatioImageView inflate(String adjust, String widthRatio)
    {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@android:id/content")
                .build());
        // An intrinsic size of 200 by 100 gives every test a width to height ratio of 2.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int mode)
    {
        // Both dimensions get size 300 and the same mode, so EXACTLY fixes the size while AT_MOST
        // only bounds it.
        view.measure(MeasureSpec.makeMeasureSpec(300, mode), MeasureSpec.makeMeasureSpec(300, mode));
    }
}
