/*
 * Draws rows of horizontal bars from three parallel lists set from outside: the numeric data, the
 * value labels drawn on each bar, and the side labels in a fixed-width column at the left. The
 * data list alone sets the row count. The text lists may be shorter: a missing entry draws no side
 * label and an empty value label. Only setDataList redraws, so changes made through the other
 * setters show up at the next redraw.
 */
package com.talrenix.treadclimber.android.view.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Horizontal bars, one a row from the top: the row's side label, then its bar scaled to the
 * largest value with the value label drawn on it; a bar is never shorter than its label. The
 * first bar has a colour of its own.
 */
public class HorizontalBarGraphicView extends View {

    /**
     * Width in dp kept free for the side labels; every bar starts right after it.
     */
    private static final int SIDE_TEXT_WIDTH_DP = 90;
    private static final int VALUE_TEXT_PADDING_DP = 4;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSideTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTopTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mGraphicBarsColor = Color.GRAY;
    private int mFirstGraphicBarColor = Color.RED;
    private ArrayList<String> mTopTextList = new ArrayList<String>();
    private ArrayList<String> mBarSideTextList = new ArrayList<String>();
    private ArrayList<Double> mDataList = new ArrayList<Double>();
    /**
     * Never 0 after setDataList, so the scaling in onDraw never divides by zero.
     */
    private double mMax = 1;

    public HorizontalBarGraphicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSideTextPaint.setColor(Color.parseColor("#3d3d3d"));
        mSideTextPaint.setTextSize(GraphicUtils.sp2px(context, 12));
        mTopTextPaint.setTextSize(GraphicUtils.sp2px(context, 12));
    }

    public void setmGraphicBarsColor(int color) {
        mGraphicBarsColor = color;
    }

    public void setmFirsGraphicBarColor(int color) {
        mFirstGraphicBarColor = color;
    }

    public void setmTopValuesTextColor(int color) {
        mTopTextPaint.setColor(color);
    }

    public void setTopTextList(ArrayList<String> topTextList) {
        mTopTextList = topTextList;
    }

    public void setBarSideTextList(ArrayList<String> barSideTextList) {
        mBarSideTextList = barSideTextList;
    }

    /** A max of 0 (no values) draws empty bars. */
    public void setDataList(ArrayList<Double> dataList, double max) {
        mDataList = dataList;
        mMax = max == 0 ? 1 : max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rows = mDataList.size();
        if (rows == 0) {
            return;
        }
        float rowHeight = getHeight() / (float) rows;
        float barStart = GraphicUtils.dip2px(getContext(), SIDE_TEXT_WIDTH_DP);
        float barSpace = getWidth() - barStart;
        float padding = GraphicUtils.dip2px(getContext(), VALUE_TEXT_PADDING_DP);
        for (int i = 0; i < rows; i++) {
            // Each row gets an equal share of the height, and the bar fills the middle half of it,
            // leaving a quarter above and a quarter below.
            float top = i * rowHeight + rowHeight / 4;
            float bottom = (i + 1) * rowHeight - rowHeight / 4;
            // This baseline centres the text vertically within the bar. Ascent is negative, so
            // subtracting half of ascent plus descent moves the text down.
            float textY = (top + bottom) / 2 - (mSideTextPaint.ascent() + mSideTextPaint.descent()) / 2;
            String value = i < mTopTextList.size() ? mTopTextList.get(i) : "";
            // The bar's length is its share of the space after the side column, but never less
            // than the value label's width plus padding on both sides. For example, with 300 px of
            // space, a max of 6 and a value of 3, the bar is 150 px long unless the label needs
            // more.
            float barEnd = barStart + Math.max((float) (barSpace * mDataList.get(i) / mMax),
                    mTopTextPaint.measureText(value) + 2 * padding);
            mBarPaint.setColor(i == 0 ? mFirstGraphicBarColor : mGraphicBarsColor);
            if (i < mBarSideTextList.size()) {
                canvas.drawText(mBarSideTextList.get(i), 0, textY, mSideTextPaint);
            }
            canvas.drawRect(barStart, top, barEnd, bottom, mBarPaint);
            // The value label is drawn after the bar so it sits on top, inset by the padding from
            // the bar's start.
            canvas.drawText(value, barStart + padding, textY, mTopTextPaint);
        }
    }
}
