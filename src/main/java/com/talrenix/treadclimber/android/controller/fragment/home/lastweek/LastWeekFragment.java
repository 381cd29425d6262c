/*
 * Hosts a four-page pager for the last-week card, with a circle indicator bound to it. Calories,
 * miles and time pages come from LastWeekGenericFragment with their index, and the frequency page
 * comes from LastWeekFrequencyFragment. onCreateView copies the transition flag from the arguments
 * into a static field, which the static adapter reads when it builds pages.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastweek;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.view.viewpager.CustomViewPager;
import com.viewpagerindicator.CirclePageIndicator;

public class LastWeekFragment extends Fragment {

    public static final String TAG = LastWeekFragment.class.getSimpleName();
    public static final String TRANSITION_FROM_PAGER = "TRANSITION_FROM_PAGER";
    public static final String FRAGMENT_TYPE = "FRAGMENT_TYPE";
    public static final int CALORIES_FRAGMENT_INDEX = 0;
    public static final int MILES_FRAGMENT_INDEX = 1;
    public static final int TIME_FRAGMENT_INDEX = 2;
    public static final int FREQUENCY_FRAGMENT_INDEX = 3;

    /**
     * Static so that the static CaloriesPagerAdapter can read it; it is shared by every instance
     * of this fragment.
     */
    public static boolean mIsTransitionFromPager;

    private CustomViewPager mViewPagerCalories;
    private CaloriesPagerAdapter mCaloriesPagerAdapter;
    private CirclePageIndicator mCirclePageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_last_week, container, false);

        // getArguments must not be null here, so the fragment has to be created with an arguments
        // Bundle; a missing key reads as false.
        mIsTransitionFromPager = getArguments().getBoolean(TRANSITION_FROM_PAGER);

        mViewPagerCalories = (CustomViewPager) rootView.findViewById(R.id.view_pager_calories);

        mCirclePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circle_page_indicator_calories);

        // Set adapter.
        mCaloriesPagerAdapter = new CaloriesPagerAdapter(getChildFragmentManager());
        // The adapter uses the child fragment manager because its pages are nested in this
        // fragment. The indicator is bound only after the pager has its adapter.
        mViewPagerCalories.setAdapter(mCaloriesPagerAdapter);

        mCirclePageIndicator.setViewPager(mViewPagerCalories);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume returns to the calories page, whatever page was shown before.
        mViewPagerCalories.setCurrentItem(CALORIES_FRAGMENT_INDEX);
    }


    public static class CaloriesPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Matches the four index constants; getItem returns null for any position outside 0 to 3.
         */
        private static int NUM_PAGES = 4;

        public CaloriesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case CALORIES_FRAGMENT_INDEX:
                    fragment = LastWeekGenericFragment.newInstance(mIsTransitionFromPager, CALORIES_FRAGMENT_INDEX);
                    // Only the first calories page gets the flag from the arguments. After that
                    // the flag is true, so a rebuilt calories page and any later miles or time
                    // page are built with true.
                    mIsTransitionFromPager = true;
                    break;

                case MILES_FRAGMENT_INDEX:
                    fragment = LastWeekGenericFragment.newInstance(mIsTransitionFromPager,MILES_FRAGMENT_INDEX);
                    break;

                case TIME_FRAGMENT_INDEX:
                    fragment = LastWeekGenericFragment.newInstance(mIsTransitionFromPager,TIME_FRAGMENT_INDEX);
                    break;

                case FREQUENCY_FRAGMENT_INDEX:
                    fragment = LastWeekFrequencyFragment.newInstance();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {

            return NUM_PAGES;
        }

        /**
         * Because nothing is restored, pages are built again through getItem rather than taken
         * from the saved fragment list.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Saved pager state is deliberately not restored.
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }
    }
}
