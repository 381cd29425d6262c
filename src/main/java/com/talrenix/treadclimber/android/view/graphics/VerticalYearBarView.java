package com.talrenix.treadclimber.android.view.graphics;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The year journal's chart, one bar a month.
 */
public class VerticalYearBarView extends VerticalWeekBarView {

    public VerticalYearBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
