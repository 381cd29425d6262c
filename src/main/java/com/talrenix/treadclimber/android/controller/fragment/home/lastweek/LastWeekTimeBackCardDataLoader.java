/*
 * Fills the time side of the home screen's last-week card. It writes info labels, a circle-graphic
 * percentage and a coaching message into a LastWeekGenericFragment, and builds value and text
 * lists for a horizontal graphic. loadTimeData picks one of two paths by the goals flag: compare
 * against the user's time-per-workout goal, or compare against the previous week's total workout
 * time. Both paths turn two totals into a percentage for the circle, then pick a message from how
 * the current total relates to the reference. All view access goes through a weak reference to the
 * fragment, which is dereferenced again at each use.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastweek;

import android.content.res.Resources;
import android.view.View;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class LastWeekTimeBackCardDataLoader {

	/**
	 * Bar values, one per week in the fragment's weeks list, holding that week's total workout
	 * time; filled by getHorizontalGraphicValues.
	 */
	private ArrayList<Double> mHorizontalGraphicValues = new ArrayList<Double>();
	
	/**
	 * Formatted duration labels, appended in the same order as mHorizontalGraphicValues, so index
	 * i labels bar i.
	 */
	private ArrayList<String> mHorizontalGraphicTopValuesTextList = new ArrayList<String> ();
	
	private User mCurrentUser;
	
	private Week mCurrentWeek;
	
	private Week mPreviousWeek;
	
	private GoalsDaoHelper mGoalsDaoHelper;
	
	/**
	 * Held weakly so the loader does not keep the fragment alive; the constructor needs the
	 * fragment still reachable to read its resources.
	 */
	private WeakReference<LastWeekGenericFragment> mWeakGenericFragmentReference;

	private Resources mResources;

	private boolean mGoalsEnabled;
	
	public LastWeekTimeBackCardDataLoader(User currentUser, Week currentWeek, Week previousWeek, GoalsDaoHelper goalsDaoHelper,
			LastWeekGenericFragment homeFragment, boolean goalsEnabled){
	
		mCurrentUser = currentUser;
		
		mCurrentWeek = currentWeek;
		
		mPreviousWeek = previousWeek;
		
		mGoalsDaoHelper = goalsDaoHelper;
		
		mWeakGenericFragmentReference = new WeakReference<LastWeekGenericFragment>(homeFragment);
		
		// Resources are cached once here, so later string and integer lookups read this field
		// rather than asking the fragment again.
		mResources = mWeakGenericFragmentReference.get().getResources();
		
		mGoalsEnabled = goalsEnabled;
	}
	
	public void loadTimeData(){
		
		if (mGoalsEnabled) {
			loadTimeComparedWithGoals();
		}else{
			loadTimeComparedWithPreviousWeek();
		}
	}

	private void loadTimeComparedWithGoals() {
		
		mWeakGenericFragmentReference.get().mTxtViewFirstInfoLabel.setText(mResources.getString(R.string.home_card_last_week_goals_for_this_week));
		mWeakGenericFragmentReference.get().mTxtViewSecondInfoLabel.setText(mResources.getString(R.string.home_card_last_week_time_goal_per_workout));
		mWeakGenericFragmentReference.get().mTxtViewSecondInfoLabel.setVisibility(View.VISIBLE);
		
		// The goal is looked up with the current date and time as the week reference, independent
		// of the dates of mCurrentWeek.
		TrainingGoal timeGoal = mGoalsDaoHelper.getGoalFromSpecificWeek(mCurrentUser, new DateTime(), GoalType.TIME_PER_WORKOUT);
		
		if (timeGoal != null) {
			
			// The goal value is converted to seconds so it can be compared directly with the
			// week's total workout time, which this class formats as seconds.
			int timeGoalValue = Util.getSecondsFromTimeGoal(timeGoal.getmGoalValue());
			
			loadCircleGraphicData(mCurrentWeek.getmTotalWorkoutsTime(), timeGoalValue);
			
			setCaloriesGoalCoachingMessage(timeGoalValue);
			
		} else {
			loadDataWhenGoalNotAvailable();
		}
	}
	

	private void loadDataWhenGoalNotAvailable() {
		mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_goal_not_available));
	}

	private void setCaloriesGoalCoachingMessage(int timeGoalValue) {
		
		// Exact equality counts as reached; otherwise the larger side picks the exceeded or
		// not-reached message, and each message shows the gap as a positive duration.
		if (timeGoalValue == mCurrentWeek.getmTotalWorkoutsTime()) {
			
			mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_time_goal_reached));
			
		}else if (mCurrentWeek.getmTotalWorkoutsTime() > timeGoalValue) {
			
			setExceededTimeGoalMsg(timeGoalValue);
			
		}else {
			
			setTimeGoalNotReachedMsg(timeGoalValue);
		}
	}

	private void setExceededTimeGoalMsg(int timeGoalValue) {

			// Reached only when the week total is larger, so the difference is positive; for
			// example, 4500 seconds against a 3600-second goal shows a 900-second duration.
			mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_time_goal_exceeded, 
				Util.convertSecondsToDuration(mCurrentWeek.getmTotalWorkoutsTime() - timeGoalValue, true)));
		
	}

	private void setTimeGoalNotReachedMsg(int timeGoalValue) {
			mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_time_goal_not_reached, 
						Util.convertSecondsToDuration(timeGoalValue - mCurrentWeek.getmTotalWorkoutsTime(), true)));
	}

	private void loadTimeComparedWithPreviousWeek() {
		
		mWeakGenericFragmentReference.get().mTxtViewFirstInfoLabel.setText(mResources.getString(R.string.home_card_last_week_compared_to_previous_week));
		
		mWeakGenericFragmentReference.get().mTxtViewSecondInfoLabel.setVisibility(View.GONE);
		
		// Without a user, the circle is set to zero and the no-workouts message is shown, and the
		// week totals are not read.
		if(mCurrentUser != null){
			
			loadCircleGraphicData(mCurrentWeek.getmTotalWorkoutsTime(), mPreviousWeek.getmTotalWorkoutsTime());
			
			setTimePreviousWeekCoachingMessage();
			
		}else{
			
			mWeakGenericFragmentReference.get().mCircleGraphic.showValue(0, mResources.getInteger(R.integer.circle_last_week_graphic_total_value), true);
			mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available));
		}
		
	}

	private void setTimePreviousWeekCoachingMessage() {
		
		// The checks run in order: both weeks empty first, then an empty previous week, then
		// equality. As a result, the exceeded and not-reached branches always receive a nonzero
		// reference and a positive difference.
		if (mPreviousWeek.getmTotalWorkoutsTime() == 0 && mCurrentWeek.getmTotalWorkoutsTime() == 0) {
			mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available));
		}else if (mPreviousWeek.getmTotalWorkoutsTime() == 0) {
			mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_no_workouts_available_for_previous_week));
		}else if (mPreviousWeek.getmTotalWorkoutsTime() == mCurrentWeek.getmTotalWorkoutsTime()) {
			mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_time_reached_last_week));
		}else if (mCurrentWeek.getmTotalWorkoutsTime() > mPreviousWeek.getmTotalWorkoutsTime()) {
			setExceededTimePreviousWeekMsg();
		}else{
			setPreviousWeekTimeNotReachedMsg();
		}
		
	}

	private void setExceededTimePreviousWeekMsg() {
		
		mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_time_exceeded_last_week, 
						Util.convertSecondsToDuration(mCurrentWeek.getmTotalWorkoutsTime() - mPreviousWeek.getmTotalWorkoutsTime(), true)));
	}

	private void setPreviousWeekTimeNotReachedMsg() {
		
		mWeakGenericFragmentReference.get().mTxtViewThirdInfoLabel.setText(mResources.getString(R.string.home_card_last_week_time_not_reached_last_week, 
				Util.convertSecondsToDuration(mPreviousWeek.getmTotalWorkoutsTime() - mCurrentWeek.getmTotalWorkoutsTime(), true)));				
	
	}

	private void loadCircleGraphicData(int currentValue, int comparedToValue) {
		
		float percentage = getGraphicPercentage(currentValue, comparedToValue);
		
		// The percentage is drawn against the total taken from the
		// circle_last_week_graphic_total_value integer resource.
		mWeakGenericFragmentReference.get().mCircleGraphic.showValue(percentage, mResources.getInteger(R.integer.circle_last_week_graphic_total_value), true);
		
	}

	/**
	 * Gets the correspondent percentage (to fit on the circle graphic) from the currentValue parameter
	 * 
	 * @param currentValue
	 * @param comparedToValue
	 * 
	 * @return the computed percentage
	 */
	private float getGraphicPercentage(int currentValue, int comparedToValue){
		
		float percentage;
		
		// A zero reference yields 0 instead of a division by zero. Otherwise the ratio is scaled
		// to percent: 1800 of 3600 gives 50, and 5400 of 3600 gives 150, so values above 100 are
		// possible.
		if ((currentValue == 0 && comparedToValue == 0) || comparedToValue == 0){
			percentage = 0;
		}else{
			percentage = (((float)currentValue / (float)comparedToValue) * 100);
		}
		
		return percentage;
	}
	
	public ArrayList<Double> getHorizontalGraphicValues(){

		// Reads the fragment's weeks list and appends to both lists, so
		// getHorizontalGraphicTopTextList has content only after this method has run.
		for (Week week : mWeakGenericFragmentReference.get().mWeeksList) {
			mHorizontalGraphicTopValuesTextList.add(Util.convertSecondsToDuration(week.getmTotalWorkoutsTime(), true));
			mHorizontalGraphicValues.add((double)week.getmTotalWorkoutsTime());
		}
		
		return mHorizontalGraphicValues;
	}

	public ArrayList<String> getHorizontalGraphicTopTextList() {
		return mHorizontalGraphicTopValuesTextList;
	}
	
	
}
