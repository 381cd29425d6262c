/*
 * Turns each data value into its top label before handing the data to the parent bar chart, so the
 * labels always match the values. Top and bottom values are switched on when the view is built.
 */
package com.talrenix.treadclimber.android.view.graphics;

import android.content.Context;
import android.util.AttributeSet;

import com.talrenix.treadclimber.android.util.Util;

import java.util.ArrayList;

/**
 * The journal's bar chart: each bar shows its own value above it, as h:mm for times.
 */
public class VerticalWeekBarView extends VerticalBarGraphicView {

    private boolean mIsTime;

    public VerticalWeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setmDrawTopValues(true);
        setmDrawBottomValues(true);
    }

    /**
     * Call this before setDataList, since it only affects labels built afterwards.
     */
    public void setIsTime(boolean isTime) {
        mIsTime = isTime;
    }

    @Override
    public void setDataList(ArrayList<Double> list, double max) {
        ArrayList<String> values = new ArrayList<String>();
        for (double value : list) {
            // Times are seconds shown as h:mm, so 5400 becomes 1:30. Whole numbers drop their
            // decimals (4.0 becomes 4), and other values keep two (2.5 becomes 2.50).
            values.add(mIsTime ? Util.convertSecondsToDuration((long) value, false)
                    : value == Math.rint(value) ? String.valueOf((long) value) : Util.convertDoubleToTwoDecimals(value));
        }
        setTopTextList(values);
        super.setDataList(list, max);
    }
}
