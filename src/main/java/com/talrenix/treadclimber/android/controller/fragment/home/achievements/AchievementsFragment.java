/*
 * Hosts a three-page pager with a circle indicator. The pages are awards, personal records and
 * coaching messages, built by a static FragmentStatePagerAdapter on the child fragment manager.
 * The TRANSITION_FROM_PAGER argument is copied into a static field because the static adapter has
 * no reference to the fragment. The adapter passes that field to the first awards page it builds
 * and then sets it to true. Every resume moves the pager back to the awards page.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.achievements;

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

/**
 * The back of the achievements card: a three-page pager of awards, personal records and coaching
 * messages.
 */
public class AchievementsFragment extends Fragment {

    public static final String TAG = AchievementsFragment.class.getSimpleName();
    public static final String TRANSITION_FROM_PAGER = "TRANSITION_FROM_PAGER";
    /**
     * The three indexes are the adapter's page positions, 0 to 2.
     */
    public static final int AWARDS_FRAGMENT_INDEX = 0;
    public static final int RECORDS_FRAGMENT_INDEX = 1;
    public static final int COACHING_FRAGMENT_INDEX = 2;

    /**
     * Read by the static pager adapter: only the first awards page built gets the flag as passed.
     */
    public static boolean mIsTransitionFromPager;

    private CustomViewPager mViewPagerAchievements;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_achievements, container, false);

        // getArguments() must be non-null; the fragment has to be created with an argument bundle.
        mIsTransitionFromPager = getArguments().getBoolean(TRANSITION_FROM_PAGER);

        mViewPagerAchievements = (CustomViewPager) rootView.findViewById(R.id.view_pager_achievements);
        // The child fragment manager ties the pages to this fragment's lifecycle.
        mViewPagerAchievements.setAdapter(new AchievementsPagerAdapter(getChildFragmentManager()));

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circle_page_indicator_achievements);
        circlePageIndicator.setViewPager(mViewPagerAchievements);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the card always shows the awards page.
        mViewPagerAchievements.setCurrentItem(AWARDS_FRAGMENT_INDEX);
    }

    public static class AchievementsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Equal to the number of index constants, so getItem only sees positions 0 to 2.
         */
        private static final int NUM_PAGES = 3;

        public AchievementsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case AWARDS_FRAGMENT_INDEX:
                    fragment = AchievementsAwardsFragment.newInstance(mIsTransitionFromPager);
                    // After the first awards page, every later rebuild of that page gets true;
                    // opened with false, the first page gets false and any later one gets true.
                    mIsTransitionFromPager = true;
                    break;
                case RECORDS_FRAGMENT_INDEX:
                    fragment = AchievementsRecordsFragment.newInstance();
                    break;
                case COACHING_FRAGMENT_INDEX:
                    fragment = AchievementsCoachingMessagesFragment.newInstance();
                    break;
            }
            // A position outside 0 to 2 would return null, but getCount keeps the pager within
            // that range.
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        /**
         * Because this override does nothing, the pager builds its pages again through getItem
         * rather than restoring saved fragments, so the awards page reads the static flag again.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // As on the other card backs, saved pager state is not restored.
        }
    }
}
