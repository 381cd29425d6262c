/*
 * An Animation that moves a view's layout width and height linearly from start to target values
 * over a fixed duration, relaying out on every frame.
 */
package com.talrenix.treadclimber.android.controller.fragment.home;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows or shrinks a view's layout size; -1 leaves that dimension as it is.
 */
public class ResizeAnimation extends Animation {

    /**
     * In milliseconds.
     */
    private static final long DURATION = 500;

    private final View mView;
    private final float mFromWidth;
    private final float mFromHeight;
    private final float mToWidth;
    private final float mToHeight;

    public ResizeAnimation(View view, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        mView = view;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
        setDuration(DURATION);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        // Only the target is tested for -1; a dimension whose target is -1 is never written,
        // whatever its start value.
        if (mToWidth != -1) {
            // Linear step, truncated by the int cast: from 100 to 300 at interpolated time 0.25
            // gives 150.
            params.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        }
        if (mToHeight != -1) {
            params.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        }
        // Changing the layout params alone does not resize the view; requestLayout applies them on
        // every frame.
        mView.requestLayout();
    }
}
