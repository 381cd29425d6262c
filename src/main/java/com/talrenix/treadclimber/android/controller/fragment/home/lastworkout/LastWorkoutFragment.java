/*
 * Hosts the last-workout home card as a four-page swipe pager (calories, miles, time and
 * frequency) with a circle page indicator. onCreateView copies the transition flag from the
 * arguments into a static field, builds the pager adapter on the child fragment manager, and binds
 * the indicator to the pager. The static nested adapter creates each page on demand and passes
 * that shared flag to the generic pages. onResume always returns the pager to the calories page.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastworkout;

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

public class LastWorkoutFragment extends Fragment {

	public static final String TAG = LastWorkoutFragment.class.getSimpleName();
	
	/**
	 * Argument key for a boolean; the fragment must be created with an arguments bundle, because
	 * onCreateView reads it without a check.
	 */
	public static final String TRANSITION_FROM_PAGER = "TRANSITION_FROM_PAGER";
	
	public static final String FRAGMENT_TYPE = "FRAGMENT_TYPE";
	
	/**
	 * Page positions, matching the cases in the adapter's getItem and its page count of four.
	 */
	public static final int CALORIES_FRAGMENT_INDEX = 0;
	
	public static final int MILES_FRAGMENT_INDEX = 1;
	
	public static final int TIME_FRAGMENT_INDEX = 2;
     
	public static final int FREQUENCY_FRAGMENT_INDEX = 3;
	
	public static int CIRCLE_GRAPHIC_ANIM_DURATION = 2000;

	private LastWorkoutPagerAdapter mLastWorkoutPagerAdapter;
	
	private CustomViewPager mViewPagerLastWorkout;
	
	/**
	 * Static so the static nested adapter can read and change it; the value is shared by every
	 * instance of this fragment.
	 */
	public static boolean mIsTransitionFromPager;
	
	private CirclePageIndicator mCirclePageIndicator;
	
	
	
	public LastWorkoutFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_last_workout, container, false);
		
		mIsTransitionFromPager = getArguments().getBoolean(TRANSITION_FROM_PAGER);
		
		mLastWorkoutPagerAdapter = new LastWorkoutPagerAdapter(getChildFragmentManager());
		
		mViewPagerLastWorkout = (CustomViewPager) rootView.findViewById(R.id.view_pager_last_workout);
		
		mCirclePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circle_page_indicator);
		
		mViewPagerLastWorkout.setAdapter(mLastWorkoutPagerAdapter);

		mCirclePageIndicator.setViewPager(mViewPagerLastWorkout);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mViewPagerLastWorkout.setCurrentItem(CALORIES_FRAGMENT_INDEX);
	}

	public static class LastWorkoutPagerAdapter extends FragmentStatePagerAdapter{

		private static int NUM_PAGES = 4;

		public LastWorkoutPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case CALORIES_FRAGMENT_INDEX:
					// The calories page receives the flag as read from the arguments. Setting it
					// to true afterwards means any generic page built later, including a recreated
					// calories page, gets true.
					fragment = LastWorkoutGenericFragment.newInstance(mIsTransitionFromPager, CALORIES_FRAGMENT_INDEX);
					mIsTransitionFromPager = true;
					break;
				case MILES_FRAGMENT_INDEX:
					fragment = LastWorkoutMilesFragment.newInstance();
					break;
				case TIME_FRAGMENT_INDEX:
					fragment = LastWorkoutGenericFragment.newInstance(mIsTransitionFromPager, TIME_FRAGMENT_INDEX);
					break;
				case FREQUENCY_FRAGMENT_INDEX:
					fragment = LastWorkoutFrequencyFragment.newInstance();
					break;
	
				// Positions outside 0 to 3 return null; getCount keeps the pager from asking for
				// them.
				default:
					break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
		

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			super.restoreState(state, loader);
		}
	}	
}
