/*
 * Multiplies by the display density, or by the font-scaled density, and adds 0.5 before
 * truncating, so positive results round to the nearest pixel. For example, 12 dp at density 2.0
 * gives 24.
 */
package com.talrenix.treadclimber.android.view.graphics;

import android.content.Context;

/**
 * Converts density-independent and scaled pixels to pixels.
 */
public class GraphicUtils {

    public static int dip2px(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
