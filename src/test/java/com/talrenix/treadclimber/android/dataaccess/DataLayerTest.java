/*
 * Robolectric tests for the data helpers, the award loader and the coaching messages service, run
 * on SQLite. setUp seeds the award types and stores one user with index 1; tearDown closes the
 * helper and clears OpenHelperManager. saveWorkout stores a workout with its program but writes no
 * week record, so the weekly test updates weeks itself. runCoachingService starts the service,
 * polls until it has stopped itself on its own thread, and then reads the active coaching
 * messages. The award and coaching tests check both a case that must produce a result and one that
 * must produce nothing.
 */
package com.talrenix.treadclimber.android.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsUpdater;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.CoachingMessage;
import com.talrenix.treadclimber.android.model.CoachingMsgType;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.model.WorkoutType;
import com.talrenix.treadclimber.android.syncservices.CoachingMessagesService;
import com.talrenix.treadclimber.android.syncservices.syncserviceshelpers.AwardSyncDataLoaderHelper;
import com.talrenix.treadclimber.android.util.DateUtil;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

/** The data layer's jobs through the first commit's helpers on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private TC200 mApp;
    private DataBaseHelper mHelper;
    private User mUser;

    @Before
    public void setUp() throws Exception {
        mApp = (TC200) RuntimeEnvironment.getApplication();
        mHelper = mApp.getCacheManager().getDBHelper();
        new AwardsDaoHelper(mApp, mHelper.getAwardsDao(), mHelper.getAwardTypeDao()).createAllAwardTypes();
        mUser = new User();
        mUser.setmUserTreadClimberIndex(1);
        mHelper.getNewUserDao().create(mUser);
    }

    @After
    public void tearDown() {
        mHelper.close();
        OpenHelperManager.setHelper(null);
    }

    private Workout saveWorkout(DateTime date, int calories, int distance, int seconds, WorkoutType program) throws Exception {
        Workout workout = new Workout();
        workout.setmUser(mUser);
        workout.setmWorkoutDate(date);
        workout.setmCalories(calories);
        workout.setmDistance(distance);
        workout.setmElapsedTime(seconds);
        workout.setmProgramId(program.toInt());
        mHelper.getNewWorkoutDao().create(workout);
        return workout;
    }

    private CoachingMessagesDaoHelper coachingMessages() throws Exception {
        return new CoachingMessagesDaoHelper(mApp, mHelper.getCoachingMessageDao(), mHelper.getActiveCoachingMessageDao());
    }

    @Test
    public void seedingCreatesAwardTypesAndCoachingMessagesOnce() throws Exception {
        // Award types are seeded three times in all: once in setUp, once by the updater and once
        // more here; coaching messages are seeded twice.
        AwardsUpdater updater = new AwardsUpdater(mApp, mHelper.getAwardTypeDao(), mHelper.getAwardsDao(), mApp.getCacheManager());
        updater.executeAwardUpdates();
        new AwardsDaoHelper(mApp, mHelper.getAwardsDao(), mHelper.getAwardTypeDao()).createAllAwardTypes();
        coachingMessages().createAllCoachingMessages();
        coachingMessages().createAllCoachingMessages();

        // After the repeated seeding there must be exactly one row per enum value, found by name,
        // and the same holds for coaching messages.
        assertEquals(AwardTypeEnum.values().length, mHelper.getAwardTypeDao().countOf());
        for (AwardTypeEnum type : AwardTypeEnum.values()) {
            assertEquals(1, mHelper.getAwardTypeDao().queryForEq("name", type.toString()).size());
        }
        assertEquals(CoachingMsgType.values().length, mHelper.getCoachingMessageDao().countOf());
        for (CoachingMsgType type : CoachingMsgType.values()) {
            assertFalse(mHelper.getCoachingMessageDao().queryForEq(CoachingMessage.COACHING_MSG_TYPE, type).isEmpty());
        }
    }

    @Test
    public void aWorkoutThatBeatsTheRecordWinsTheAwardAndOneThatDoesNotWinsNothing() throws Exception {
        WorkoutDaoHelper workouts = new WorkoutDaoHelper(mHelper.getNewWorkoutDao());
        AwardSyncDataLoaderHelper loader = new AwardSyncDataLoaderHelper(mApp, mUser, workouts, mHelper.getNewWorkoutDao(),
                mHelper.getAwardsDao(), mHelper.getAwardTypeDao(), mHelper.getWeekDao());
        DateTime day = new DateTime(2026, 3, 2, 10, 0);
        // The two earlier workouts are a week apart and set the records: 320 calories, 150
        // distance and 1800 seconds.
        saveWorkout(day, 300, 150, 1800, WorkoutType.JUST_WALK);
        saveWorkout(day.plusDays(7), 320, 150, 1800, WorkoutType.JUST_WALK);

        // 310 calories, 100 distance and 1700 seconds beat none of those records; the assertion
        // counts every award, so no other type may be given either.
        Workout weaker = saveWorkout(day.plusDays(14), 310, 100, 1700, WorkoutType.JUST_WALK);
        loader.checkForAwards(weaker);
        assertEquals(0, mHelper.getAwardsDao().countOf());

        // 450 calories beats 320, so only the calorie award is expected, tied to this workout and
        // worded "450 cal".
        Workout record = saveWorkout(day.plusDays(21), 450, 100, 1700, WorkoutType.JUST_WALK);
        loader.checkForAwards(record);
        List<Award> awards = mHelper.getAwardsDao().queryForAll();
        assertEquals(1, awards.size());
        assertEquals(AwardTypeEnum.MOST_CALORIES.toString(), awards.get(0).getmAwardType().getmName());
        assertEquals(record.getmId(), awards.get(0).getmWorkout().getmId());
        assertEquals("450 cal", awards.get(0).getmValue());
        assertEquals("the record lookup leaves the workout itself out",
                320, workouts.getHighestCalorieWorkout(record.getmId()).getmCalories());
    }

    @Test
    public void onlyTheUsersOwnWorkoutsMakeADaysInARowStreak() throws Exception {
        User other = new User();
        other.setmUserTreadClimberIndex(2);
        mHelper.getNewUserDao().create(other);
        AwardSyncDataLoaderHelper loader = new AwardSyncDataLoaderHelper(mApp, mUser, new WorkoutDaoHelper(mHelper.getNewWorkoutDao()),
                mHelper.getNewWorkoutDao(), mHelper.getAwardsDao(), mHelper.getAwardTypeDao(), mHelper.getWeekDao());
        DateTime today = new DateTime().withTime(10, 0, 0, 0);
        for (int day = 1; day <= 2; day++) {
            // Each workout is first saved under mUser and then moved to the other user through
            // update.
            Workout theirs = saveWorkout(today.minusDays(day), 200, 100, 1200, WorkoutType.JUST_WALK);
            theirs.setmUser(other);
            mHelper.getNewWorkoutDao().update(theirs);
        }
        // The other user's workouts on the two days before do not count, so no three-day run is
        // found.
        assertFalse(loader.workoutWonDaysInRowAward(today, 3, AwardTypeEnum.THREE_DAYS_IN_A_ROW));

        saveWorkout(today.minusDays(1), 200, 100, 1200, WorkoutType.JUST_WALK);
        saveWorkout(today.minusDays(2), 200, 100, 1200, WorkoutType.JUST_WALK);
        // With the user's own workouts on those two days, counting the passed day makes three days
        // in a row.
        assertTrue(loader.workoutWonDaysInRowAward(today, 3, AwardTypeEnum.THREE_DAYS_IN_A_ROW));
    }

    @Test
    public void weeklyTotalsAreStoredAndReadBackPerWeek() throws Exception {
        WeekDaoHelper weeks = new WeekDaoHelper(mHelper.getWeekDao());
        // The last day of the current week at 20:00; six days earlier is its first day, and seven
        // days earlier falls in the week before.
        DateTime saturday = DateUtil.getFirstDayOfWeek(new DateTime()).plusDays(6).withHourOfDay(20);
        weeks.createOrUpdateRecord(saveWorkout(saturday, 200, 150, 1200, WorkoutType.JUST_WALK));
        weeks.createOrUpdateRecord(saveWorkout(saturday.minusDays(6), 100, 50, 600, WorkoutType.TIME_GOAL));
        weeks.createOrUpdateRecord(saveWorkout(saturday.minusDays(7), 80, 40, 500, WorkoutType.TIME_GOAL));

        List<Week> recent = weeks.getMostRecentWeeks(3);
        // Three weeks are returned, newest first: this week has 200 + 100 calories, 150 + 50
        // distance and 1200 + 600 seconds; the week before has 80 calories; the third week is
        // padded with zeros.
        assertEquals(3, recent.size());
        assertEquals(2, recent.get(0).getmTotalWorkouts());
        assertEquals(300, recent.get(0).getmTotalWorkoutsCalories());
        assertEquals(200, recent.get(0).getmTotalWorkoutsDistance());
        assertEquals(1800, recent.get(0).getmTotalWorkoutsTime());
        assertEquals(80, recent.get(1).getmTotalWorkoutsCalories());
        assertEquals("a week without workouts is padded", 0, recent.get(2).getmTotalWorkouts());
        assertTrue(recent.get(0).getmInitialDate().isAfter(recent.get(1).getmInitialDate()));
    }

    /** Starts the service and waits until its own thread has run the checks and stopped it. */
    private List<CoachingMessage> runCoachingService() throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<CoachingMessagesService> service = Robolectric.buildService(CoachingMessagesService.class).create().startCommand(0, 1);
        // The loop waits up to 500 × 10 ms, about five seconds, for the service to stop itself.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        service.destroy();
        return coachingMessages().getAllActiveCoachingMsg();
    }

    @Test
    public void threeWorkoutsOfAboutTheSameDistanceGiveTheMessageOfTheChosenUnit() throws Exception {
        coachingMessages().createAllCoachingMessages();
        DateTime now = new DateTime();
        // Distances of 210, 225 and 230 in the last three hours are close enough for the
        // same-distance message.
        saveWorkout(now.minusHours(3), 200, 210, 1200, WorkoutType.JUST_WALK);
        saveWorkout(now.minusHours(2), 200, 225, 1500, WorkoutType.JUST_WALK);
        saveWorkout(now.minusHours(1), 200, 230, 1800, WorkoutType.JUST_WALK);

        List<CoachingMessage> miles = runCoachingService();
        assertEquals(1, miles.size());
        assertEquals(CoachingMsgType.THREE_DISTANCE_WORKOUTS_ROW_MILES, miles.get(0).getmCoachingMsgType());

        // UNITS_SETTINGS 1 switches the unit, and the second run reports only the kilometre
        // message, so the miles message from the first run is no longer active.
        mApp.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("UNITS_SETTINGS", 1).commit();
        List<CoachingMessage> kilometres = runCoachingService();
        assertEquals(1, kilometres.size());
        assertEquals(CoachingMsgType.THREE_DISTANCE_WORKOUTS_ROW_KM, kilometres.get(0).getmCoachingMsgType());
    }

    @Test
    public void fiveDaysWithoutWorkoutsAndAMissingProgramAreCoached() throws Exception {
        coachingMessages().createAllCoachingMessages();
        // The newest workout is six days old, more than five days without a workout.
        DateTime old = new DateTime().minusDays(6);
        saveWorkout(old, 200, 100, 900, WorkoutType.JUST_WALK);
        // The four workouts use the walk, calorie, time and distance programs, and none of them is
        // an interval workout.
        saveWorkout(old.minusHours(1), 200, 300, 1500, WorkoutType.CALORIE_GOAL);
        saveWorkout(old.minusHours(2), 200, 500, 2400, WorkoutType.TIME_GOAL);
        saveWorkout(old.minusHours(3), 200, 700, 3000, WorkoutType.DISTANCE_GOAL);
        // Creating and destroying the service without a start command must leave no active
        // message.
        Robolectric.buildService(CoachingMessagesService.class).create().destroy();
        assertTrue("the checks wait for a start on the service's thread", coachingMessages().getAllActiveCoachingMsg().isEmpty());

        List<CoachingMessage> messages = runCoachingService();
        assertEquals(2, messages.size());
        // The inactivity message comes before the interval encouragement.
        assertEquals(CoachingMsgType.NO_WORKOUTS_IN_FIVE_DAYS, messages.get(0).getmCoachingMsgType());
        assertEquals(CoachingMsgType.ENCOURAGE_INTERVAL_WORKOUT, messages.get(1).getmCoachingMsgType());
    }

    @Test
    public void aCalorieGoalIsCreditedToTheWorkoutThatReachesIt() throws Exception {
        DateTime monday = DateUtil.getFirstDayOfWeek(new DateTime()).plusDays(1).withHourOfDay(9);
        // Running calorie totals are 200, 450 and 550 across the three Monday workouts.
        List<Workout> week = Arrays.asList(saveWorkout(monday, 200, 0, 0, WorkoutType.JUST_WALK),
                saveWorkout(monday.plusHours(1), 250, 0, 0, WorkoutType.JUST_WALK),
                saveWorkout(monday.plusHours(2), 100, 0, 0, WorkoutType.JUST_WALK));
        AchievementsDaoHelper achievements = new AchievementsDaoHelper(mHelper.getAchievementDao());

        // 600 is never reached, so nothing is saved; 500 is reached on the third workout, and
        // exactly one achievement is stored.
        assertFalse(achievements.saveNewCalorieGoalAchievements(mUser, week, "600", GoalType.CALORIES_PER_WORKOUT));
        assertTrue(achievements.saveNewCalorieGoalAchievements(mUser, week, "500", GoalType.CALORIES_PER_WORKOUT));
        assertEquals(1, mHelper.getAchievementDao().countOf());

        // Deleting by the week's date and the user clears that achievement.
        achievements.deleteAchievements(monday, mUser);
        assertEquals(0, mHelper.getAchievementDao().countOf());
    }
}
