/*
 * A checkbox preference that passes each constructor straight to the support-library
 * CheckBoxPreference and, on binding, lets its title wrap over several lines.
 */
package com.eldavo;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends android.support.v7.preference.CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Multi-line text for title
		TextView v = (TextView) holder.findViewById(android.R.id.title);
		// The title is looked up by the platform title id. It is null when the bound layout lacks
		// that view, and then nothing changes.
		if (v != null)
			v.setSingleLine(false);
	}
}
