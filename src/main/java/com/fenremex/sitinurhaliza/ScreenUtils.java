package com.fenremex.sitinurhaliza;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * True when the screen's layout size is large or more.
	 */
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The width in pixels that a requested span count is meant for.
	 */
	public static int getReferenceWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
