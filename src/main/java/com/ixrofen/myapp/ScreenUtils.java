/*
 * Measures the display to choose grid columns. getReferenceWidth gives the screen's narrow side,
 * and hasAdaptiveColumns tells whether the current width exceeds it.
 */
package com.ixrofen.myapp;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen sizes ColumnGridLayoutManager picks its column count by.
 */
final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * The width in pixels the grid's span count was chosen for: the screen's narrow side (1080 on
	 * a 1080x1920 phone, for 3 columns).
	 */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Columns adapt to the width when the screen is wider than the reference (landscape).
	 */
	static boolean hasAdaptiveColumns(Context context) {
		// True only when the width exceeds the height: 1920x1080 gives 1920 > 1080, while portrait
		// or square gives false.
		return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
	}
}
