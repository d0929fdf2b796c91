package com.eldavo;

import android.content.Context;

// SKELETON: to be filled in
public final class DisplayUtils {
	public static boolean useAdaptiveColumns(Context context) {
		return true;
	}
	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
