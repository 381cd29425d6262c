/*
 * Reads calorie totals for the most recent weeks from the workout DAO and draws them as bars on
 * the home fragment's bar view. loadCaloriesData fetches the weeks and hands them to
 * updateGraphicData. That method builds three parallel lists: bar values, the text above each bar
 * and a formatted date below it, then pushes them into the view. The fragment is held through a
 * weak reference.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.lastweek;

import com.talrenix.treadclimber.android.controller.fragment.home.HomeFragment;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.format.DateTimeFormatter;

public class CaloriesFrontCardDataLoader {

    private DateTimeFormatter mDateFormatter;
    private WorkoutDaoHelper mWorkoutDaoHelper;
    private WeakReference<HomeFragment> weakHomeFragmentReference;

    public CaloriesFrontCardDataLoader(WorkoutDaoHelper mWorkoutDaoHelper,
                                       HomeFragment socialFragment,
                                       DateTimeFormatter mDateFormatter) {
        this.mWorkoutDaoHelper = mWorkoutDaoHelper;
        this.mDateFormatter = mDateFormatter;
        weakHomeFragmentReference = new WeakReference<>(socialFragment);
    }

    public void loadCaloriesData(){
        ArrayList<CaloriePerWeek> weekCaloriesList = mWorkoutDaoHelper.getCaloriesFromMostRecentWeeks();
        updateGraphicData(weekCaloriesList);
    }

    public void updateGraphicData(ArrayList<CaloriePerWeek> weekCaloriesList) {
        ArrayList<Double> values = new ArrayList<>();
        ArrayList<String> topValuesTextList = new ArrayList<>();
        ArrayList<String> bottomDatesTextList = new ArrayList<>();

        for (CaloriePerWeek element : weekCaloriesList) {
            // intValue truncates only the label, so a total of 1234.9 is shown as 1234 while the
            // bar keeps 1234.9.
            topValuesTextList.add((String.valueOf(element.getTotalCaloriesPerWeek().intValue())));
            values.add(element.getTotalCaloriesPerWeek());
            bottomDatesTextList.add(String.valueOf(element.getCalorieWeekDate().toString(mDateFormatter)));
        }

        // Both label rows are switched on before their text lists are set.
        weakHomeFragmentReference.get().mBarViewHome.setmDrawBottomValues(true);
        weakHomeFragmentReference.get().mBarViewHome.setmDrawTopValues(true);

        weakHomeFragmentReference.get().mBarViewHome.setTopTextList(topValuesTextList);
        weakHomeFragmentReference.get().mBarViewHome.setBottomTextList(bottomDatesTextList);
        // The largest value is passed along with the data; for weeks of 200, 500 and 350 it is
        // 500.
        weakHomeFragmentReference.get().mBarViewHome.setDataList(values, Collections.max(values));
    }
}
