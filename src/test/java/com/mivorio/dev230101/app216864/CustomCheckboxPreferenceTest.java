/*
 * Checks that binding CustomCheckboxPreference lifts the one-line limit that the support library's
 * preference layout puts on its title.
 */
package com.mivorio.dev230101.app216864;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
    @Test
    public void boundTitleIsNotHeldToOneLine()
    {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        // The stock layout limits the title to one line, so the later assertion shows a change
        // made by binding.
        assertEquals(1, title.getMaxLines());

        // createInstanceForTests wraps the inflated view so that onBindViewHolder can be called
        // without a RecyclerView.
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
