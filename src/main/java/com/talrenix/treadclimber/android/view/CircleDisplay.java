package com.talrenix.treadclimber.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc shows a value out of a total, with the value as a whole percentage in the
 * middle. A value past the total shows a full ring and its number.
 */
public class CircleDisplay extends View {

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private float mValueWidthPercent = 50f;
    private float mValue;
    private float mTotal = 100f;

    public CircleDisplay(Context context) {
        this(context, null);
    }

    public CircleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setColor(Color.RED);
        mInnerCirclePaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setColor(int color) {
        mArcPaint.setColor(color);
    }

    public void setInnerCircleColor(int color) {
        mInnerCirclePaint.setColor(color);
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
    }

    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);
    }

    /** How much of the radius the ring takes, in percent. */
    public void setValueWidthPercent(float percent) {
        mValueWidthPercent = percent;
    }

    /** The animated flag is accepted; the value is drawn at once. */
    public void showValue(float value, float total, boolean animated) {
        mValue = Float.isNaN(value) || Float.isInfinite(value) ? 0 : value;
        mTotal = total;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        mArcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float fraction = mTotal > 0 ? Math.min(1f, Math.max(0f, mValue / mTotal)) : 0f;
        canvas.drawArc(mArcBounds, -90, 360 * fraction, true, mArcPaint);
        canvas.drawCircle(centerX, centerY, radius * (1 - mValueWidthPercent / 100f), mInnerCirclePaint);
        canvas.drawText(Math.round(mValue) + "%", centerX, centerY - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }
}
