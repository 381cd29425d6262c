/*
 * Loads one user's workouts a week at a time and turns them into per-day chart values. Each week
 * query filters the workout DAO by the current user and by a date range from DateUtil's first to
 * last day of the week. Any non-empty result is split by fillWorkoutsByDayList into seven day
 * lists, Sunday first. The backward and forward searches step one week at a time away from a given
 * date until a week with workouts turns up or the user's earliest or latest workout date is
 * passed. getWorkoutsValuesByDay then reduces such a week to one number per day for a chosen
 * metric.
 */
package com.talrenix.treadclimber.android.controller.fragment.journal.weekfragment;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.controller.fragment.journal.JournalMetrics;
import com.talrenix.treadclimber.android.controller.fragment.journal.JournalMetricsHelper;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class JournalWeekOperations {

    /**
     * Obtained once in the constructor; every query in this class goes through it and filters on
     * mCurrentUser.
     */
    private Dao<Workout, Integer> mWorkoutDao;
    private DataBaseHelper mDataBaseHelper;
    private User mCurrentUser;
    /**
     * Unit setting read by getWorkoutsValuesByDay: 0 selects miles and MPH, any other value
     * kilometers and KPH.
     */
    private int mUnit;
    
    /**
     * Gets the DAO from the helper; a SQLException here is only printed and not rethrown, so
     * construction still completes.
     */
    public JournalWeekOperations(DataBaseHelper dataBaseHelper,User currentUser,int unit) {
        this.mDataBaseHelper=dataBaseHelper;
        this.mCurrentUser=currentUser;
        this.mUnit=unit;
        try {
            this.mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the latest workout by sorting the user's workouts on date descending and taking the
     * first row; returns null when the user has none or the query throws.
     */
    public DateTime getMostRecentWorkoutDate() {
        Workout mostRecentWorkout = null;
        DateTime mostRecentWorkoutDate = null;
        try {
            mostRecentWorkout = mWorkoutDao.queryBuilder()
                                           .limit(1L)
                                           .orderBy(Workout.WORKOUT_DATE, false)
                                           .where()
                                           .eq(Workout.USER, mCurrentUser)
                                           .queryForFirst();
            if (mostRecentWorkout != null) {
                mostRecentWorkoutDate = mostRecentWorkout.getmWorkoutDate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return mostRecentWorkoutDate;
    }
   
    /**
     * Returns seven day lists for the week containing date, with both bounds included through ge
     * and le. When that week has no workouts, or the query throws, the result is an empty outer
     * list rather than seven empty ones, which is what the availability checks test with size() >
     * 0.
     */
    public List<List<Workout>> getWorkoutsFromWeekSortedByDay(DateTime date) {
        List<Workout> weekWorkoutsList = new ArrayList<Workout>();
        List<List<Workout>> workoutsByDayList = new ArrayList<List<Workout>>();
        
        try {
            //get workouts that fulfill de date range of 1 week and save them in weekWorkouts
            weekWorkoutsList = mWorkoutDao.queryBuilder()
                                          .where()
                                          .eq(Workout.USER, mCurrentUser)
                                          .and()
                                          .ge(Workout.WORKOUT_DATE, DateUtil.getFirstDayOfWeek(date))
                                          .and()
                                          .le(Workout.WORKOUT_DATE, DateUtil.getLastDayOfWeek(date))
                                          .query();
       
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (weekWorkoutsList.size() > 0) {
            workoutsByDayList = fillWorkoutsByDayList(weekWorkoutsList);
        }
        
        return workoutsByDayList;
    }
   
    /**
     * Searches backwards for the nearest earlier week with workouts, starting one week before
     * currentDate. Example: currentDate in week 10, earliest workout in week 7, weeks 9 and 8
     * empty: the loop queries 9, 8, then 7, finds rows and stops, returning week 7 split by day.
     * Returns an empty list when the user has no workouts.
     */
    public List<List<Workout>> getWorkoutsFromPreviousWeeks(DateTime currentDate) {
        DateTime previousWeek = currentDate.minusWeeks(1);
        List<Workout> weekWorkoutsList = new ArrayList<Workout>();
        List<List<Workout>> weekWorkoutsByDay = new ArrayList<List<Workout>>();
        Workout firstRecord = null;
        DateTime firstRecordDate=null;
        try {
            // The earliest workout date bounds the loop, so the search stops once it has walked
            // back past the user's first record.
            firstRecord = mWorkoutDao.queryBuilder()
                                         .limit(1L)
                                         .orderBy(Workout.WORKOUT_DATE, true)
                                         .where()
                                         .eq(Workout.USER, mCurrentUser)
                                         .queryForFirst();
            firstRecordDate= firstRecord != null ? firstRecord.getmWorkoutDate() : null;
            while ((noWorkoutsFoundFromPreviousWeek(firstRecordDate, previousWeek, weekWorkoutsList))) {
                //get workouts that fulfill de date range of 1 week an save them in weekWorkouts
                weekWorkoutsList = mWorkoutDao.queryBuilder()
                                              .where()
                                              .eq(Workout.USER, mCurrentUser)
                                              .and()
                                              .ge(Workout.WORKOUT_DATE, DateUtil.getFirstDayOfWeek(previousWeek))
                                              .and()
                                              .le(Workout.WORKOUT_DATE, DateUtil.getLastDayOfWeek(previousWeek))
                                              .query();
                // Stepped after every query, including the one that finds rows; only
                // weekWorkoutsList is used after the loop, so the extra step does not change the
                // result.
                previousWeek = previousWeek.minusWeeks(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (weekWorkoutsList.size() > 0) {
            weekWorkoutsByDay = fillWorkoutsByDayList(weekWorkoutsList);
        }

        return weekWorkoutsByDay;
    }
    
    /**
     * True while the backward search should go on: a first record exists, it lies before or within
     * the week of previousWeek, and no rows have been found yet. Once the examined week is
     * entirely before the first record the check fails and the loop ends; a null date ends it
     * before any query.
     */
    private boolean noWorkoutsFoundFromPreviousWeek(DateTime firstRecordDate, DateTime previousWeek,List<Workout> weekWorkoutsList) {
        return (firstRecordDate != null
                && (firstRecordDate.isBefore(DateUtil.getFirstDayOfWeek(previousWeek))||DateUtil.isDateBetween(DateUtil.getFirstDayOfWeek(previousWeek), firstRecordDate, DateUtil.getLastDayOfWeek(previousWeek)))
                && weekWorkoutsList.size() == 0);
    }
   
    /**
     * Mirror of getWorkoutsFromPreviousWeeks moving forward from one week after currentDate,
     * bounded by the latest workout date instead of the earliest.
     */
    public List<List<Workout>> getWorkoutsFromNextWeeks(DateTime currentDate) {
        DateTime followingWeek = currentDate.plusWeeks(1);
        List<Workout> weekWorkoutsList = new ArrayList<Workout>();
        List<List<Workout>> weekByDayWorkoutsList = new ArrayList<List<Workout>>();
        DateTime mostRecentWorkoutDate;
        try {
            mostRecentWorkoutDate = getMostRecentWorkoutDate();
            // The list starts empty, so when the user has any workout at or after the following
            // week's start, at least one week is queried.
            while (noWorkoutsFoundFromNextWeek(mostRecentWorkoutDate, followingWeek, weekWorkoutsList)) {
                //get workouts that fulfill de date range of 1 week an save them in weekWorkouts
                weekWorkoutsList = mWorkoutDao.queryBuilder()
                                              .where()
                                              .eq(Workout.USER, mCurrentUser)
                                              .and()
                                              .ge(Workout.WORKOUT_DATE, DateUtil.getFirstDayOfWeek(followingWeek))
                                              .and()
                                              .le(Workout.WORKOUT_DATE, DateUtil.getLastDayOfWeek(followingWeek))
                                              .query();
                
                followingWeek = followingWeek.plusWeeks(1);
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (weekWorkoutsList.size() > 0) {
            weekByDayWorkoutsList  = fillWorkoutsByDayList(weekWorkoutsList);
        }
        
        return  weekByDayWorkoutsList;
    }
    
    /**
     * Keeps the forward search running while the latest workout is after the start of
     * followingWeek or inside that week, and nothing has been found yet; a null date, meaning no
     * workouts, ends it at once.
     */
    private boolean noWorkoutsFoundFromNextWeek(DateTime mostRecentWorkoutDate, DateTime followingWeek,List<Workout> weekWorkoutsList) {

        return (mostRecentWorkoutDate != null
                && (mostRecentWorkoutDate.isAfter(DateUtil.getFirstDayOfWeek(followingWeek))||DateUtil.isDateBetween(DateUtil.getFirstDayOfWeek(followingWeek), mostRecentWorkoutDate, DateUtil.getLastDayOfWeek(followingWeek)))
                && weekWorkoutsList.size() == 0);

    }
    
    /**
     * Returns exactly seven lists, indexed 0 for Sunday through 6 for Saturday, regardless of
     * Joda's own numbering where Monday is 1 and Sunday is 7. Each workout lands in the list for
     * its date's day of week, keeping the order of the input list.
     */
    private List<List<Workout>> fillWorkoutsByDayList( List<Workout> workoutList) {
        
       List<List<Workout>> weekWorkoutsListByDay = new ArrayList<List<Workout>>();
       List<Workout> mSundayWorkouts = new ArrayList<Workout>();
       List<Workout> mMondayWorkouts = new ArrayList<Workout>();
       List<Workout> mTuesdayWorkouts = new ArrayList<Workout>();
       List<Workout> mWednesdayWorkouts = new ArrayList<Workout>();
       List<Workout> mThursdayWorkouts = new ArrayList<Workout>();
       List<Workout> mFridayWorkouts = new ArrayList<Workout>();
       List<Workout> mSaturdayWorkouts = new ArrayList<Workout>();
       
       
        for (Workout workout : workoutList) {
            if (workout.getmWorkoutDate().getDayOfWeek() == DateTimeConstants.SUNDAY) {
                mSundayWorkouts.add(workout);
            }
            if (workout.getmWorkoutDate().getDayOfWeek() == DateTimeConstants.MONDAY) {
                mMondayWorkouts.add(workout);
            }
            if (workout.getmWorkoutDate().getDayOfWeek() == DateTimeConstants.TUESDAY) {
                mTuesdayWorkouts.add(workout);
            }
            if (workout.getmWorkoutDate().getDayOfWeek() == DateTimeConstants.WEDNESDAY) {
                mWednesdayWorkouts.add(workout);
            }
            if (workout.getmWorkoutDate().getDayOfWeek() == DateTimeConstants.THURSDAY) {
                mThursdayWorkouts.add(workout);
            }
            if (workout.getmWorkoutDate().getDayOfWeek() == DateTimeConstants.FRIDAY) {
                mFridayWorkouts.add(workout);
            }
            if (workout.getmWorkoutDate().getDayOfWeek() == DateTimeConstants.SATURDAY) {
                mSaturdayWorkouts.add(workout);
            }   
        }
        // This add order fixes the index-to-day mapping that getWorkoutsValuesByDay and the other
        // consumers of the result depend on.
        weekWorkoutsListByDay.add(mSundayWorkouts);
        weekWorkoutsListByDay.add(mMondayWorkouts);
        weekWorkoutsListByDay.add(mTuesdayWorkouts);
        weekWorkoutsListByDay.add(mWednesdayWorkouts);
        weekWorkoutsListByDay.add(mThursdayWorkouts);
        weekWorkoutsListByDay.add(mFridayWorkouts);
        weekWorkoutsListByDay.add(mSaturdayWorkouts);
        
        return weekWorkoutsListByDay;
    }
    
    /**
     * Reduces each day list to one value for the metric chosen by workoutType, so a seven-list
     * week gives seven values in Sunday-to-Saturday order. A null or empty week gives an empty
     * list, and a workoutType matching no JournalMetrics branch adds nothing, also leaving the
     * result empty.
     */
    public ArrayList<Double> getWorkoutsValuesByDay(int workoutType,List<List<Workout>> weekWorkoutsList) {
        ArrayList<Double> dataArray = new ArrayList<Double>();
        
        if (weekWorkoutsList!= null && weekWorkoutsList.size()>0) {
            for (List<Workout> currentDayWorkoutList : weekWorkoutsList) {
                if (workoutType == JournalMetrics.ELAPSED_TIME.toInt()) {
                    dataArray.add(JournalMetricsHelper.getWorkoutsTotalElapsedTime(currentDayWorkoutList));
                } else if (workoutType == JournalMetrics.CALORIES.toInt()) {
                    dataArray.add(JournalMetricsHelper.getWorkoutsTotalCalories(currentDayWorkoutList));
                } else if (workoutType == JournalMetrics.DISTANCE.toInt()) {
                    // unit 0 means miles, anything else kilometers
                    if (mUnit == 0) {
                        dataArray.add(JournalMetricsHelper.getWorkoutsTotalDistanceInMiles(currentDayWorkoutList));
                    } else {
                        dataArray.add(JournalMetricsHelper.getWorkoutsTotalDistanceInKilometers(currentDayWorkoutList));
                    }
                } else if (workoutType == JournalMetrics.AV_HEART_RATE.toInt()) {
                    dataArray.add(JournalMetricsHelper.getWorkoutsTotalAvgHeartRate(currentDayWorkoutList));
                } else if (workoutType == JournalMetrics.AV_CALORIE.toInt()) {
                    dataArray.add(JournalMetricsHelper.getWorkoutsTotalAvgCalorieBurnRate(currentDayWorkoutList));
                } else if (workoutType == JournalMetrics.AV_SPEED.toInt()) {
                    // Speed uses the same unit switch as distance.
                    if (mUnit == 0) {
                        dataArray.add(JournalMetricsHelper.getWorkoutsTotalAvgSpeedInMPH(currentDayWorkoutList));
                    } else {
                        dataArray.add(JournalMetricsHelper.getWorkoutsTotalAvgSpeedInKPH(currentDayWorkoutList));
                    }
                } else if (workoutType == JournalMetrics.BEST_FITNESS_SCORE.toInt()) {
                    dataArray.add(JournalMetricsHelper.getWorkoutsBestFitnessScore(currentDayWorkoutList));
                } else if (workoutType == JournalMetrics.AVG_FITNESS_SCORE.toInt()) {
                    dataArray.add(JournalMetricsHelper.getWorkoutsAverageFitnessScore(currentDayWorkoutList));
                }
            }
        }
        return dataArray;
    }


    /**
     * Runs the whole backward search and discards the grouped days; the result is true only when
     * some earlier week held workouts, since the search returns either seven lists or none.
     */
    public boolean areWorkoutsAvailableForPreviousWeeks(DateTime currentDate) {

        return (getWorkoutsFromPreviousWeeks(currentDate).size() > 0);

    }
    /**
     * Same as the backward check but for later weeks, running every query of
     * getWorkoutsFromNextWeeks just to get a yes or no.
     */
    public boolean areWorkoutsAvailableForNextWeeks(DateTime currentDate) {
        return (getWorkoutsFromNextWeeks(currentDate).size() > 0);
    }
}
