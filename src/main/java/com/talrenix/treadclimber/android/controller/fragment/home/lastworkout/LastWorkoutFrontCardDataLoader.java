package com.talrenix.treadclimber.android.controller.fragment.home.lastworkout;

import com.talrenix.treadclimber.android.controller.fragment.home.HomeFragment;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;

import java.lang.ref.WeakReference;

import org.joda.time.format.DateTimeFormatter;

/**
 * Fills the front of the last-workout card directly in HomeFragment's text views.
 */
public class LastWorkoutFrontCardDataLoader {

    private WorkoutDaoHelper mWorkoutDaoHelper;
    private DateTimeFormatter mDateFormatter;

    /**
     * Held weakly so this loader does not keep the fragment reachable. Each fill method re-reads
     * it with get().
     */
    private WeakReference<HomeFragment> weakHomeFragmentReference;

    public LastWorkoutFrontCardDataLoader(WorkoutDaoHelper workoutDaoHelper, HomeFragment homeFragment, DateTimeFormatter dateFormatter) {
        mWorkoutDaoHelper = workoutDaoHelper;

        mDateFormatter = dateFormatter;

        weakHomeFragmentReference =
                new WeakReference<HomeFragment>(homeFragment);
    }

    /**
     * Retrieves the user's last performed workout stored in the databases and
     * using the workout's data we load a set of graphic elements on the LAST WORKOUT CARD
     * so the user can se the last workout's data at first sight.
     */
    public void loadLastWorkoutData() {
        Workout lastWorkout = mWorkoutDaoHelper.getLastWorkout();

        if (lastWorkout != null) {
            fillLastWorkoutData(lastWorkout);
        } else {
            fillLastWorkoutWithEmptyData();
        }
    }

    private void fillLastWorkoutData(Workout lastWorkout) {
        weakHomeFragmentReference.get().mTxtViewLastWorkoutDate
                .setText(lastWorkout.getmWorkoutDate().toString(mDateFormatter));
        // The front card's value is the workout's calories.
        weakHomeFragmentReference.get().mTxtViewLastWorkoutValue
                .setText(String.valueOf(lastWorkout.getmCalories()));
    }

    /**
     * With no workout, the date is blank and the value reads "0".
     */
    private void fillLastWorkoutWithEmptyData() {
        weakHomeFragmentReference.get().mTxtViewLastWorkoutDate
                .setText("");
        weakHomeFragmentReference.get().mTxtViewLastWorkoutValue
                .setText(Constants.ZERO);
    }
}
