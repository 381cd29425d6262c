/*
 * Decides which awards a just-synced workout earns and stores them through AwardsDaoHelper,
 * working over ORMLite DAOs for workouts, weeks, awards and award types. checkForAwards runs a
 * fixed chain of checks. Most of them compare the workout with the record holder that
 * WorkoutDaoHelper returns, but only once the workout table has more rows than a per-award
 * minimum. Each award type row is found by its enum name before an award is created. The weekly
 * checks read the Week rows that updateWeekTable creates or updates, and they can move an existing
 * weekly award to the current workout. The best-workout check runs last, after re-reading the
 * workout, so awards stored by the earlier checks can count toward it.
 */
package com.talrenix.treadclimber.android.syncservices.syncserviceshelpers;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.dataaccess.WeekDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.DateUtil;
import com.talrenix.treadclimber.android.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AwardSyncDataLoaderHelper {

    /**
     * Calorie award needs countOf() above 2, so at least 3 stored workouts; 2 stored workouts give
     * no award.
     */
    private static final int MINIMUM_CAL_AWARD = 2;
    /**
     * Average-burn award needs at least 2 stored workouts.
     */
    private static final int MINIMUM_AVG_BURN_CAL_AWARD = 1;
    private static final int MINIMUM_LONGEST_WORKOUT_AWARD = 2;
    /**
     * Besides setting the streak length, THREE_DAYS also picks the award text: any other day count
     * gets the five-times text.
     */
    private static final int THREE_DAYS = 3;
    private static final int FIVE_DAYS = 5;
    private static final int MINIMUM_LONGEST_DISTANCE_WORKOUT_AWARD = 2;
    private static final int MINIMUM_AVG_SPEED_WORKOUT_AWARD = 2;
    /**
     * Shared by the mile and kilometre checks, so both need at least 2 stored workouts.
     */
    private static final int MINIMUM_FASTEST_MILE_AWARD = 1;
    /**
     * Compared with the row count of the week table; 3 or more Week rows are needed.
     */
    private static final int MINMUM_WEEKS_FOR_MOST_WORKOUTS_AWARD = 2;
    private static final int MINMUM_WEEKS_FOR_MOST_DISTANCE_AWARD = 2;
    /**
     * A workout needs at least this many awards for the best-workout award. It is also the floor
     * used when deciding whether an earlier best workout keeps its award.
     */
    private static final int BEST_WORKOUT_MINIMUM_AMOUNT = 2;
    /**
     * Week ids up to and including this value can never win a weekly award.
     */
    private static final int SECOND_WEEK = 2;

    private WorkoutDaoHelper mWorkoutDaoHelper;
    private Dao<Workout, Integer> mWorkoutDao;
    private Dao<AwardType, Integer> mAwardTypeDao;
    private Dao<Week, Integer> mWeekDao;
    private WeekDaoHelper mWeekDaoHelper;
    private Dao<Award, Integer> mAwardDao;
    private AwardsDaoHelper mAwardDaoHelper;
    private Context mContext;

    /**
     * Only the days-in-a-row queries filter by this user; every countOf() threshold counts all
     * rows in its table.
     */
    private User mCurrentUser;

    public AwardSyncDataLoaderHelper(Context context, User currentUser, WorkoutDaoHelper workoutDaoHelper, Dao<Workout, Integer> workoutDao,
                                     Dao<Award, Integer> awardDao, Dao<AwardType, Integer> awardTypeDao, Dao<Week, Integer> weekDao) {
        mWorkoutDaoHelper = workoutDaoHelper;
        mCurrentUser = currentUser;
        mWorkoutDao = workoutDao;
        mAwardDao = awardDao;
        mAwardTypeDao = awardTypeDao;
        mWeekDao = weekDao;
        mContext = context;

        // Both helpers are built from the DAOs passed in, so they read and write the same tables
        // as this class.
        mAwardDaoHelper = new AwardsDaoHelper(mContext, mAwardDao, mAwardTypeDao);
        mWeekDaoHelper = new WeekDaoHelper(mWeekDao);
    }

    /**
     * Checks run in this order. A SQLException from any check that rethrows it stops every check
     * after it. The streak check runs twice, once per streak length, and each run has its own
     * award type.
     */
    public void checkForAwards(Workout currentWorkout) throws SQLException {
        checkIfWorkoutHasWonCalorieAward(currentWorkout);
        checkIfWorkoutHasWonAvgBurnCalorieAward(currentWorkout);
        checkIfWorkoutHasWonLongestWorkoutAward(currentWorkout);
        checkIfWorkoutHasWonDaysInRowAward(currentWorkout, THREE_DAYS, AwardTypeEnum.THREE_DAYS_IN_A_ROW);
        checkIfWorkoutHasWonDaysInRowAward(currentWorkout, FIVE_DAYS, AwardTypeEnum.FIVE_DAYS_IN_A_ROW);
        checkIfWorkoutHasWonLongestDistanceAward(currentWorkout);
        checkIfWorkoutHasWonHighestAvgSpeedAward(currentWorkout);
        checkIfWorkoutHasWonFastestMilesAward(currentWorkout);
        checkIfWorkoutHasWonFastestKilometersAward(currentWorkout);
        checkIfWorkoutHasWonMostWorkoutsPerWeekAward(currentWorkout);
        checkIfWorkoutHasWonMostDistancePerWeekAward(currentWorkout);
        checkIfWorkoutHasWonBestWorkoutAward(currentWorkout);
    }

    private boolean checkIfWorkoutHasWonCalorieAward(Workout currentWorkout) throws SQLException {
        boolean awarded;
        // A tie with the threshold counts as too few. With exactly 2 workouts stored, the method
        // returns false without querying.
        if (mWorkoutDao.countOf() <= MINIMUM_CAL_AWARD) {
            awarded = false;
        } else {
            awarded = saveNewAwardForCalorie(currentWorkout);
        }
        return awarded;
    }

    private boolean saveNewAwardForCalorie(Workout currentWorkout) throws SQLException {
        boolean awarded = false;
        // The helper is given the current workout's id and returns the workout to beat.
        Workout maxCalorieWorkout = mWorkoutDaoHelper.getHighestCalorieWorkout(currentWorkout.getmId());
        // Strict comparison: a workout that only equals the record does not win.
        if (maxCalorieWorkout.getmCalories() < currentWorkout.getmCalories()) {
            // Takes the first award type row with the enum's name; an empty result makes get(0)
            // throw IndexOutOfBoundsException.
            AwardType calorieAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, AwardTypeEnum.MOST_CALORIES.toString()).query().get(0);
            mAwardDaoHelper.createNewAward(currentWorkout.getmCalories() + mContext.getString(R.string.awards_cal), calorieAwardType, currentWorkout);
            awarded = true;
        }
        return awarded;
    }

    private boolean checkIfWorkoutHasWonAvgBurnCalorieAward(Workout currentWorkout) throws SQLException {
        boolean awarded;
        if (mWorkoutDao.countOf() <= MINIMUM_AVG_BURN_CAL_AWARD) {
            awarded = false;
        } else {
            awarded = saveNewAwardForAvgBurnCalorie(currentWorkout);
        }
        return awarded;
    }

    private boolean saveNewAwardForAvgBurnCalorie(Workout currentWorkout) throws SQLException {
        boolean awarded = false;
        Workout maxAvgCalorieWorkout = mWorkoutDaoHelper.getHighestAvgCalorieBurnWorkout(currentWorkout.getmId());
        // The comparison uses the raw stored rate, while the award text below uses the value from
        // Util.getAvgCalorieBurnRate.
        if (maxAvgCalorieWorkout.getmAvgCalorieBurnRate() < currentWorkout.getmAvgCalorieBurnRate()) {
            AwardType avgCalorieAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, AwardTypeEnum.HIGHEST_AVG_CALORIE.toString()).query().get(0);
            mAwardDaoHelper.createNewAward(String.valueOf(Util.getAvgCalorieBurnRate(currentWorkout)) + mContext.getString(R.string.awards_cal_avg), avgCalorieAwardType, currentWorkout);
            awarded = true;
        }
        return awarded;
    }

    private boolean checkIfWorkoutHasWonLongestWorkoutAward(Workout currentWorkout) throws SQLException {
        boolean awarded;
        if (mWorkoutDao.countOf() <= MINIMUM_LONGEST_WORKOUT_AWARD) {
            awarded = false;
        } else {
            awarded = saveNewAwardForLongestWorkout(currentWorkout);
        }
        return awarded;
    }

    private boolean saveNewAwardForLongestWorkout(Workout currentWorkout) throws SQLException {
        boolean awarded;
        Workout longestWorkout = mWorkoutDaoHelper.getLongestWorkout(currentWorkout.getmId());
        if (longestWorkout.getmElapsedTime() < currentWorkout.getmElapsedTime()) {
            AwardType longestWorkoutAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, AwardTypeEnum.LONGEST_WORKOUT.toString()).query().get(0);
            // The award value is the elapsed time formatted by Util.convertSecondsToDuration, not
            // the raw number.
            String duration = Util.convertSecondsToDuration(currentWorkout.getmElapsedTime(), true);
            mAwardDaoHelper.createNewAward("" + duration, longestWorkoutAwardType, currentWorkout);
            awarded = true;
        } else {
            awarded = false;
        }
        return awarded;
    }

    /**
     * The workout is not compared with other workouts here. Any positive personal-record value on
     * the workout creates the award, and each distance is checked on its own, so one workout can
     * get two awards.
     */
    private void checkIfWorkoutHasWonFastestMilesAward(Workout currentWorkout) throws SQLException {
        if (mWorkoutDao.countOf() > MINIMUM_FASTEST_MILE_AWARD) {
            if (currentWorkout.getmPersonalRecordFastestOneMile() > 0) {
                // The award value is a fixed resource string, not the recorded time.
                saveNewAwardForFastestMilesWorkout(currentWorkout, AwardTypeEnum.FASTEST_ONE_MILE, mContext.getString(R.string.awards_fastest_one_mile_value));
            }
            if (currentWorkout.getmPersonalRecordFastestThreeMiles() > 0) {
                saveNewAwardForFastestMilesWorkout(currentWorkout, AwardTypeEnum.FASTEST_THREE_MILE, mContext.getString(R.string.awards_fastest_three_mile_value));
            }
        }

    }

    /**
     * Always returns true, and the callers ignore the result.
     */
    private boolean saveNewAwardForFastestMilesWorkout(Workout currentWorkout, AwardTypeEnum awardTypeEnum, String awardValue) throws SQLException {
        AwardType fastestMileAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, awardTypeEnum.toString()).query().get(0);
        mAwardDaoHelper.createNewAward(awardValue, fastestMileAwardType, currentWorkout);
        return true;
    }

    /**
     * Same gate as the mile check. One-kilometre and three-kilometre records are awarded
     * independently when their stored values are positive.
     */
    private void checkIfWorkoutHasWonFastestKilometersAward(Workout currentWorkout) throws SQLException {
        if (mWorkoutDao.countOf() > MINIMUM_FASTEST_MILE_AWARD) {
            if (currentWorkout.getmPersonalRecordFastestOneKm() > 0) {
                saveNewAwardForFastestKilometersWorkout(currentWorkout, AwardTypeEnum.FASTEST_ONE_KILOMETER, mContext.getString(R.string.awards_fastest_one_km_value));
            }
            if (currentWorkout.getmPersonalRecordFastestThreeKm() > 0) {
                saveNewAwardForFastestKilometersWorkout(currentWorkout, AwardTypeEnum.FASTEST_THREE_KILOMETERS, mContext.getString(R.string.awards_fastest_three_km_value));
            }
        }

    }

    private boolean saveNewAwardForFastestKilometersWorkout(Workout currentWorkout, AwardTypeEnum awardTypeEnum, String awardValue) throws SQLException {
        AwardType fastestMileAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, awardTypeEnum.toString()).query().get(0);
        mAwardDaoHelper.createNewAward(awardValue, fastestMileAwardType, currentWorkout);
        return true;
    }

    private boolean checkIfWorkoutHasWonLongestDistanceAward(Workout currentWorkout) throws SQLException {
        boolean awarded;
        if (mWorkoutDao.countOf() <= MINIMUM_LONGEST_DISTANCE_WORKOUT_AWARD) {
            awarded = false;
        } else {
            awarded = saveNewAwardForLongestDistanceWorkout(currentWorkout);
        }
        return awarded;
    }

    private boolean saveNewAwardForLongestDistanceWorkout(Workout currentWorkout) throws SQLException {
        boolean awarded = false;
        Workout longestDistanceWorkout = mWorkoutDaoHelper.getLongestDistanceWorkout(currentWorkout.getmId());
        // Compares raw stored distances, but the award text shows the distance converted to miles
        // by Util.
        if (longestDistanceWorkout.getmDistance() < currentWorkout.getmDistance()) {
            AwardType longestDistanceAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, AwardTypeEnum.LONGEST_DISTANCE.toString()).query().get(0);
            mAwardDaoHelper.createNewAward(Util.getWorkoutDistanceInMilesAsString(currentWorkout) + mContext.getString(R.string.awards_miles), longestDistanceAwardType, currentWorkout);
            awarded = true;
        }
        return awarded;
    }

    private boolean checkIfWorkoutHasWonHighestAvgSpeedAward(Workout currentWorkout) throws SQLException {
        boolean awarded;
        if (mWorkoutDao.countOf() <= MINIMUM_AVG_SPEED_WORKOUT_AWARD) {
            awarded = false;
        } else {
            awarded = saveNewAwardForHighestAvgSpeed(currentWorkout);
        }
        return awarded;
    }

    private boolean saveNewAwardForHighestAvgSpeed(Workout currentWorkout) throws SQLException {
        boolean awarded = false;
        Workout highestAvgSpeedWorkout = mWorkoutDaoHelper.getHighestAvgSpeedWorkout(currentWorkout.getmId());
        // Strict comparison, as in the other record checks. The text is the speed in miles from
        // Util followed by the per-hour unit string.
        if (highestAvgSpeedWorkout.getmAvgSpeed() < currentWorkout.getmAvgSpeed()) {
            AwardType highestAvgSpeedAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, AwardTypeEnum.HIGHEST_AVG_SPEED.toString()).query().get(0);
            StringBuilder builder = new StringBuilder();
            builder.append(Util.getWorkoutSpeedInMilesAsString(currentWorkout)).append(mContext.getString(R.string.awards_miles_per_hour));
            mAwardDaoHelper.createNewAward(builder.toString(), highestAvgSpeedAwardType, currentWorkout);
            awarded = true;
        }
        return awarded;
    }

    /**
     * A streak award is skipped when any workout on the current workout's day already holds this
     * award type. Otherwise the earlier days are walked to see whether they complete a fresh
     * streak.
     */
    private boolean checkIfWorkoutHasWonDaysInRowAward(Workout currentWorkout, int dayNumber, AwardTypeEnum awardType) throws SQLException {
        boolean awarded = false;
        if (!alreadyExistDaysInRowAward(currentWorkout.getmWorkoutDate(), awardType)) {
            if (workoutWonDaysInRowAward(currentWorkout.getmWorkoutDate(), dayNumber, awardType)) {
                AwardType daysInRowAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, awardType.toString()).query().get(0);
                // Only dayNumber 3 gets the three-times text; every other value falls through to
                // the five-times text.
                String awardValue = dayNumber == THREE_DAYS ? mContext.getString(R.string.awards_three_times) : mContext.getString(R.string.awards_five_times);
                mAwardDaoHelper.createNewAward(awardValue, daysInRowAwardType, currentWorkout);
                awarded = true;
            }
        }
        return awarded;
    }

    private boolean alreadyExistDaysInRowAward(DateTime currentDate, AwardTypeEnum awardType) throws SQLException {
        // Reads the current user's workouts from the same calendar day as the workout, including
        // the workout itself if it is stored.
        List<Workout> workoutsList = mWorkoutDaoHelper.getWorkoutsFromSpecificDay(mCurrentUser, currentDate);
        return existDaysInRowAward(workoutsList, awardType);
    }

    /**
     * This walks back dayNumber - 1 days from currentDate. A day counts only if it has a workout
     * and none of its workouts already holds this award type, so days from a rewarded streak are
     * not reused. For example, with dayNumber 3, yesterday and the day before must both qualify
     * for the counter to reach 3. A day with no workouts does not end the loop, but the counter
     * can then no longer reach dayNumber. Only the current user's workouts count.
     */
    public boolean workoutWonDaysInRowAward(DateTime currentDate, int dayNumber, AwardTypeEnum awardType) {
        boolean won = true;
        // Starts at 1 because the current day always counts, so only dayNumber - 1 earlier days
        // must qualify.
        int daysInRowCounter = 1;
        int dayCounter = 1;
        while (dayCounter < dayNumber) {
            try {
                currentDate = currentDate.minusDays(1);
                // Bounds the query to the whole day, from its first to its last instant, for the
                // current user only.
                List<Workout> workoutsList = mWorkoutDao.queryBuilder().where().ge(Workout.WORKOUT_DATE, DateUtil.getFirstTimeOfDay(currentDate)).and().le(Workout.WORKOUT_DATE, DateUtil.getLastTimeOfDay(currentDate)).and().eq(Workout.USER, mCurrentUser).query();

                if (workoutsList.size() > 0) {
                    // A day whose workouts already include this award type still advances
                    // dayCounter but not daysInRowCounter. The streak then falls short; for
                    // example, with dayNumber 5 and one such day, the counter ends at 4.
                    if (!existDaysInRowAward(workoutsList, awardType)) {
                        daysInRowCounter++;
                    }
                }

            } catch (SQLException e) {
                // On a query failure the loop stops early, so the counter usually stays below
                // dayNumber and the result is false.
                e.printStackTrace();
                break;
            }
            dayCounter++;
        }
        // An exact match is required. The counter cannot exceed dayNumber, because it rises at
        // most once per loop pass.
        if (daysInRowCounter != dayNumber) {
            won = false;
        }
        return won;
    }

    /**
     * Returns true as soon as any workout in the list holds an award whose type name matches; an
     * empty list gives false.
     */
    private boolean existDaysInRowAward(List<Workout> workoutsList, AwardTypeEnum awardType) {
        boolean result = false;
        ArrayList<Award> awardList;
        for (Workout workout : workoutsList) {
            awardList = new ArrayList<Award>(workout.getmAwards());
            boolean alreadyExist = haveDaysInRowAward(awardList, awardType);
            if (alreadyExist) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean haveDaysInRowAward(ArrayList<Award> awardList, AwardTypeEnum awardType) {
        boolean exist = false;
        for (Award award : awardList) {
            // Matches by type name string, the same key used when the award type rows are looked
            // up.
            if (award.getmAwardType().getmName().equals(awardType.toString())) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Writes the workout into its Week row, which the weekly award checks read afterwards.
     */
    public void updateWeekTable(Workout currentWorkout) {
        mWeekDaoHelper.createOrUpdateRecord(currentWorkout);
    }

    /**
     * Two paths. A leading week that has never been awarded gets a new award. If the leading week
     * is the current workout's week and already holds the award, that award moves to the current
     * workout and its count rises by one.
     */
    public void checkIfWorkoutHasWonMostWorkoutsPerWeekAward(Workout currentWorkout) throws SQLException {
        boolean weekJustAwardedWithCurrentSync = false;
        if (mWeekDao.countOf() > MINMUM_WEEKS_FOR_MOST_WORKOUTS_AWARD) {
            Week week = mWeekDaoHelper.getWeekWithMostWorkouts();
            if (wonMostWorkoutsPerWeekAward(week)) {
                saveMostWorkoutsPerWeekAward(week);
                weekJustAwardedWithCurrentSync = true;
            }
            // The flag stops a double update in one call. The save sets the awarded flag on this
            // same Week object, so without the flag the increment branch would also run right
            // after the award is created.
            if (isCurrentWeekAndAlreadyWonMostWorkoutsAward(week, currentWorkout) && !weekJustAwardedWithCurrentSync) {
                // The earlier holder's best-workout award is adjusted before the weekly award
                // moves away from it, while that workout still counts the award.
                updateBestWorkoutAward(mAwardDaoHelper.getMostRecentAward(AwardTypeEnum.MOST_WORKOUTS).getmWorkout());
                updateCurrentMostWorkoutsPerWeekAward(currentWorkout, week);
            }
        }
    }

    /**
     * Same two-path logic as the most-workouts check, applied to total distance per week.
     */
    public void checkIfWorkoutHasWonMostDistancePerWeekAward(Workout currentWorkout) throws SQLException {
        boolean weekJustAwardedWithCurrentSync = false;
        if (mWeekDao.countOf() > MINMUM_WEEKS_FOR_MOST_DISTANCE_AWARD) {
            Week week = mWeekDaoHelper.getWeekWithMostDistance();
            if (wonMostDistancePerWeekAward(week)) {
                saveMostDistancePerWeekAward(week);
                weekJustAwardedWithCurrentSync = true;
            }
            if (isCurrentWeekAndAlreadyWonMostDistanceAward(week, currentWorkout) && !weekJustAwardedWithCurrentSync) {
                updateBestWorkoutAward(mAwardDaoHelper.getMostRecentAward(AwardTypeEnum.MOST_DISTANCE).getmWorkout());
                updateCurrentMostDistancePerWeekAward(currentWorkout, week);
            }
        }
    }

    private boolean wonMostWorkoutsPerWeekAward(Week week) {
        // Requires a week, no earlier award for this week, and a week id above 2.
        return week != null && !week.ismIsAwardedWithMostWorkoutsPerWeek() && isNotFirstOrSecondWeek(week);
    }

    private boolean wonMostDistancePerWeekAward(Week week) {
        return week != null && !week.ismIsAwardedWithMostDistancePerWeek() && isNotFirstOrSecondWeek(week);
    }

    private boolean isCurrentWeekAndAlreadyWonMostWorkoutsAward(Week week, Workout currentWorkout) {
        // Compares the week's start day with the first day of the week that contains the workout's
        // date.
        return DateUtil.isSameDay(week.getmInitialDate(), DateUtil.getFirstDayOfWeek(currentWorkout.getmWorkoutDate())) && week.ismIsAwardedWithMostWorkoutsPerWeek();
    }

    private boolean isCurrentWeekAndAlreadyWonMostDistanceAward(Week week, Workout currentWorkout) {
        return DateUtil.isSameDay(week.getmInitialDate(), DateUtil.getFirstDayOfWeek(currentWorkout.getmWorkoutDate())) && week.ismIsAwardedWithMostDistancePerWeek();
    }

    private void updateCurrentMostWorkoutsPerWeekAward(Workout currentWorkout, Week week) throws SQLException {
        Award mostWorkoutsPerWeekAward = mAwardDaoHelper.getMostRecentAward(AwardTypeEnum.MOST_WORKOUTS);
        // The stored value must parse as an integer; for example "4" becomes "5". A non-numeric
        // value throws NumberFormatException.
        mAwardDaoHelper.updateAward(currentWorkout, mostWorkoutsPerWeekAward, String.valueOf(Integer.parseInt(mostWorkoutsPerWeekAward.getmValue()) + 1));
        week.setmLastWorkout(currentWorkout);
        mWeekDao.update(week);
    }

    private void updateCurrentMostDistancePerWeekAward(Workout currentWorkout, Week week) throws SQLException {
        Award mostDistancePerWeekAward = mAwardDaoHelper.getMostRecentAward(AwardTypeEnum.MOST_DISTANCE);
        double miles = Util.getWorkoutDistanceInMiles(currentWorkout);
        // The first piece of the stored value, split on Constants.EMPTY_SPACE_SEPARATOR, must
        // parse as a double.
        String[] awardValueArray = mostDistancePerWeekAward.getmValue().split(Constants.EMPTY_SPACE_SEPARATOR);
        double currentWeekMiles = Double.valueOf(awardValueArray[0]);
        // For example, a first piece of "12.5" plus a workout of 3.25 miles gives 15.75, formatted
        // to two decimals inside the miles string.
        mAwardDaoHelper.updateAward(currentWorkout, mostDistancePerWeekAward, mContext.getString(R.string.miles, Util.convertDoubleToTwoDecimals(currentWeekMiles + miles)));
        // The week's last workout now points to the workout that holds the award.
        week.setmLastWorkout(currentWorkout);
        mWeekDao.update(week);
    }

    private boolean isNotFirstOrSecondWeek(Week week) {
        // Goes by the row id, not by any date, so rows with ids 1 and 2 are excluded.
        return week.getmId() > SECOND_WEEK;
    }

    /**
     * The week is flagged and updated once the award is created, so a failed award leaves the week
     * to win it again. A SQLException is only printed here, not rethrown to the caller.
     */
    private void saveMostWorkoutsPerWeekAward(Week week) {
        try {
            AwardType mostWorkoutsAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, AwardTypeEnum.MOST_WORKOUTS.toString()).query().get(0);
            Workout workout = week.getmLastWorkout();
            mAwardDaoHelper.createNewAward(String.valueOf(week.getmTotalWorkouts()), mostWorkoutsAwardType, workout);
            week.setmIsAwardedWithMostWorkoutsPerWeek(true);
            mWeekDao.update(week);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like saveMostWorkoutsPerWeekAward, but the value is the week's distance in miles from
     * Util, formatted by the miles string resource.
     */
    private void saveMostDistancePerWeekAward(Week week) {
        try {
            AwardType mostDistanceAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, AwardTypeEnum.MOST_DISTANCE.toString()).query().get(0);
            Workout workout = week.getmLastWorkout();
            mAwardDaoHelper.createNewAward(mContext.getString(R.string.miles, Util.getWeekDistanceInMilesAsString(week)), mostDistanceAwardType, workout);
            week.setmIsAwardedWithMostDistancePerWeek(true);
            mWeekDao.update(week);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when lastWorkout holds a best-workout award. The workout that is then changed is
     * the first entry of getBestWorkouts' list, which need not be lastWorkout.
     */
    private void updateBestWorkoutAward(Workout lastWorkout) throws SQLException {
        if (mWorkoutDaoHelper.wonBestAward(lastWorkout.getmAwards())) {
            List<Workout> workoutList = mWorkoutDaoHelper.getAllWorkouts();
            List<Workout> bestWorkoutsList = mWorkoutDaoHelper.getBestWorkouts(workoutList);
            if (bestWorkoutsList.size() == 1) {
                Workout mostRecentBestWorkout = bestWorkoutsList.get(0);
                checkIfWorkoutIsStillBestWorkout(mostRecentBestWorkout);
            } else if (bestWorkoutsList.size() > 1) {
                Workout mostRecentBestWorkout = bestWorkoutsList.get(0);
                Workout secondMostRecentBestWorkout = bestWorkoutsList.get(1);
                checkIfWorkoutIsStillBestWorkout(mostRecentBestWorkout, secondMostRecentBestWorkout);
            }
        }
    }

    private void checkIfWorkoutIsStillBestWorkout(Workout workout) {
        // For example, a workout with 3 awards gives 3 - 2 = 1, which is below 2, so its best
        // award is deleted. With 4 awards it gives 2, so the award is kept and its value is
        // rewritten.
        if (workout.getmAwards().size() - 2 < BEST_WORKOUT_MINIMUM_AMOUNT) {
            mAwardDaoHelper.deleteBestAward(workout);
        } else {
            updateBestWorkoutAwardValue(workout);
        }
    }

    private void checkIfWorkoutIsStillBestWorkout(Workout mostRecentBestWorkout, Workout secondMostRecentBestWorkout) {
        // For example, award counts of 5 and 4 give 5 - 1 = 4, which equals the second count, so
        // the best award is deleted from the first workout. Counts of 6 and 4 keep it and rewrite
        // its value.
        if (mostRecentBestWorkout.getmAwards().size() - 1 == secondMostRecentBestWorkout.getmAwards().size()) {
            mAwardDaoHelper.deleteBestAward(mostRecentBestWorkout);
        } else {
            updateBestWorkoutAwardValue(mostRecentBestWorkout);
        }
    }

    private void updateBestWorkoutAwardValue(Workout workout) {
        // Rewrites the most recent best-workout award, whichever workout holds it, with the given
        // workout's award count minus 2.
        Award mostRecentBestAward = mAwardDaoHelper.getMostRecentAward(AwardTypeEnum.BEST_WORKOUT);
        mostRecentBestAward.setmValue((mContext.getString(R.string.awards, workout.getmAwards().size() - 2)));
        mAwardDaoHelper.updateAward(mostRecentBestAward);
    }

    private void checkIfWorkoutHasWonBestWorkoutAward(Workout currentWorkout) throws SQLException {
        // Re-reads the stored row so that awards created earlier in this call can be counted. If
        // no row exists, the object passed in is kept.
        if (mWorkoutDao.queryForId(currentWorkout.getmId()) != null) {
            currentWorkout = mWorkoutDao.queryForId(currentWorkout.getmId());
        }
        if (mWorkoutDao.countOf() > 0) {
            // The helper is given the current workout's id and returns the award count it must
            // beat.
            int bestWorkoutAmount = mWorkoutDaoHelper.getBestWorkoutAwardsAmount(currentWorkout.getmId());
            int size;
            if (currentWorkout.getmAwards() != null) {
                size = currentWorkout.getmAwards().size();
            } else {
                size = 0;
            }
            // At least 2 awards are needed, and the count must beat the helper's amount strictly.
            // For example, an amount of 3 with 3 awards gives nothing, while 4 awards creates an
            // award whose value is 4.
            if (size >= BEST_WORKOUT_MINIMUM_AMOUNT) {
                if (size > bestWorkoutAmount)
                    saveBestWorkoutAward(currentWorkout, size);
            }
        }
    }

    private void saveBestWorkoutAward(Workout currentWorkout, int awardsAmount) throws SQLException {
        AwardType bestWorkoutAwardType = mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, AwardTypeEnum.BEST_WORKOUT.toString()).query().get(0);
        mAwardDaoHelper.createNewAward(mContext.getString(R.string.awards, awardsAmount), bestWorkoutAwardType, currentWorkout);
    }

}
