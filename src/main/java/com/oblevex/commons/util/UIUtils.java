/*
 * Reports whether the device runs API level 21 (Lollipop) or later.
 */
package com.oblevex.commons.util;

import android.os.Build;

public class UIUtils {

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
