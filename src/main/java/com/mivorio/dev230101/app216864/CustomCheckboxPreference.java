/*
 * Checkbox preference whose title may wrap. After the standard bind, the title TextView
 * (android.R.id.title) is switched out of single-line mode, so long titles span several lines. The
 * constructors pass straight through to CheckBoxPreference.
 */
package com.mivorio.dev230101.app216864;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        TextView titleText = (TextView)holder.findViewById(android.R.id.title);
        // Layouts without a title view are left exactly as the superclass bound them.
        if (titleText != null)
        {
            titleText.setSingleLine(false);
        }
    }
}
