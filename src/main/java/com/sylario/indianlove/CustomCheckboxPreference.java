/*
 * A checkbox preference that binds its row like its parent, then lets the title text run over
 * several lines; the four constructors only pass their arguments to the parent.
 */
package com.sylario.indianlove;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent's binding runs first, so the title view is already filled in when its line
        // mode is changed.
        super.onBindViewHolder(holder);

        // Let long titles wrap over several lines.
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        // If the row's layout has no view under the title id, the row is left as the parent bound
        // it.
        if (tv!=null) {
            tv.setSingleLine(false);
        }
    }
}
