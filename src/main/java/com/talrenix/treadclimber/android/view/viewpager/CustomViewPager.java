/*
 * A ViewPager subclass that adds no behaviour: both constructors only pass their arguments on to
 * ViewPager, so it pages just as ViewPager does.
 */
package com.talrenix.treadclimber.android.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the home card backs.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
