/*
 * Static helpers that read their values afresh on each call, so a changed setting or a rotated
 * screen shows at the next call.
 */
package com.eldavo;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Display facts and display settings that the track grid reads.
 */
public final class DisplayUtils {
	/**
	 * The adaptive-columns setting of the settings screen; on until the user turns it off.
	 */
	public static boolean useAdaptiveColumns(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.pref_adaptive_columns_key), true);
	}
	public static int getDisplayWidth(Context context) {
		// Width in physical pixels from the current display metrics, which follow the orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
