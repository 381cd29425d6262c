/*
 * Robolectric tests for the journal fragments, the workout detail and award type screens, a
 * tutorial page, and the operation classes behind the journal and goals. setUp stores one user
 * with index 1 and writes the same index under USER_INDEX; tearDown closes the helper and clears
 * OpenHelperManager. saveWorkout gives every workout the same elapsed time, average speed and
 * time-goal program and writes no week record. Most dates come from mSunday, a fixed past week
 * start, so week and day positions do not move with the clock. The fragments are hosted in
 * HomeCardsTest.HostActivity, and results are read after draining the main looper.
 */
package com.talrenix.treadclimber.android.controller.fragment.journal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.WorkoutDetailActivity;
import com.talrenix.treadclimber.android.controller.fragment.TutorialFragment;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.controller.fragment.awards.types.AwardTypesActivity;
import com.talrenix.treadclimber.android.controller.fragment.goals.GoalsOperations;
import com.talrenix.treadclimber.android.controller.fragment.home.HomeCardsTest;
import com.talrenix.treadclimber.android.controller.fragment.journal.weekfragment.JournalWeekFragment;
import com.talrenix.treadclimber.android.controller.fragment.journal.weekfragment.JournalWeekOperations;
import com.talrenix.treadclimber.android.controller.fragment.journal.yearfragment.JournalYearOperations;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.GoalType;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.model.WorkoutType;
import com.talrenix.treadclimber.android.util.CustomShareActionProvider;
import com.talrenix.treadclimber.android.util.DateUtil;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The journal, workout detail, award types and goals, through their own screens and operations. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private TC200 mApp;
    private DataBaseHelper mHelper;
    private User mUser;
    /** Sunday 00:00 of a past week. */
    private final DateTime mSunday = DateUtil.getFirstDayOfWeek(new DateTime(2026, 6, 17, 12, 0));

    @Before
    public void setUp() throws Exception {
        mApp = (TC200) RuntimeEnvironment.getApplication();
        mHelper = mApp.getCacheManager().getDBHelper();
        mUser = new User();
        mUser.setmUserTreadClimberIndex(1);
        mHelper.getNewUserDao().create(mUser);
        // Mode 0 is Context.MODE_PRIVATE.
        mApp.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", 0).edit().putInt("USER_INDEX", 1).commit();
    }

    @After
    public void tearDown() {
        mHelper.close();
        OpenHelperManager.setHelper(null);
    }

    private Workout saveWorkout(DateTime date, int calories, int distance) throws Exception {
        Workout workout = new Workout();
        workout.setmUser(mUser);
        workout.setmWorkoutDate(date);
        workout.setmCalories(calories);
        workout.setmDistance(distance);
        workout.setmElapsedTime(1800);
        // The week journal test reads this stored 30 back as an average speed of 3.0.
        workout.setmAvgSpeed(30);
        workout.setmProgramId(WorkoutType.TIME_GOAL.toInt());
        mHelper.getNewWorkoutDao().create(workout);
        return workout;
    }

    @Test
    public void theJournalShowsAllTwelveMonthsAndOpensThePickedWorkoutInItsDetail() throws Exception {
        // A Sunday and a Tuesday workout in the same week give the journal list two rows.
        saveWorkout(mSunday.plusHours(9), 250, 150);
        saveWorkout(mSunday.plusDays(2).plusHours(9), 410, 200);
        Activity host = Robolectric.buildActivity(HomeCardsTest.HostActivity.class).setup().get();
        JournalFragment journal = new JournalFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, journal).commitNow();
        shadowOf(getMainLooper()).idle();

        // The year button switches the journal to its year chart; the looper is drained so the
        // chart is laid out before its width is read.
        journal.getView().findViewById(R.id.button_journal_year).performClick();
        shadowOf(getMainLooper()).idle();
        // The year chart is wide enough for its twelve bars, each at least home_graphic_width dp and a 5 dp gap.
        TypedValue barWidth = new TypedValue();
        mApp.getResources().getValue(R.dimen.home_graphic_width, barWidth, true);
        // Multiplying by the display density turns the dp total into pixels, the unit getWidth
        // returns.
        assertTrue(journal.getView().findViewById(R.id.bar_view_year).getWidth()
                >= 12 * (barWidth.getFloat() + 5) * mApp.getResources().getDisplayMetrics().density);

        ListView workouts = (ListView) journal.getView().findViewById(R.id.list_view_journal_workouts);
        assertEquals(2, workouts.getCount());
        // Position 0 is the Tuesday workout, since the detail screen below shows its 410 calories
        // and 200-hundredths distance.
        workouts.performItemClick(null, 0, 0);
        // The shadow captures the intent instead of starting the activity, and the test then
        // builds the detail screen from that intent.
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(WorkoutDetailActivity.class.getName(), detail.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(WorkoutDetailActivity.class, detail).setup().get();
        assertEquals("410", ((TextView) screen.findViewById(R.id.calories_burned_text_view)).getText().toString());
        // A stored distance of 200 is shown as "2.00".
        assertEquals("2.00", ((TextView) screen.findViewById(R.id.distance_text_view)).getText().toString());
        assertEquals(mApp.getString(R.string.journal_day_time_workout),
                ((TextView) screen.findViewById(R.id.text_view_workout_program)).getText().toString());
        // The toolbar's share item must carry the app's CustomShareActionProvider.
        assertTrue(MenuItemCompat.getActionProvider(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.workout_detail_action_share)) instanceof CustomShareActionProvider);
    }

    @Test
    public void leavingTheWeekJournalWhileItLoadsDrawsNothing() throws Exception {
        saveWorkout(mSunday.plusHours(9), 250, 150);
        Activity host = Robolectric.buildActivity(HomeCardsTest.HostActivity.class).setup().get();
        JournalWeekFragment week = new JournalWeekFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, week).commitNow();
        shadowOf(getMainLooper()).idle();

        // Calling the receiver starts a reload, and the fragment is removed before that reload can
        // finish.
        week.syncDataFinishedReceiver.onReceive(host, new Intent());
        host.getFragmentManager().beginTransaction().remove(week).commitNow();
        // The sleep gives the background load time to finish, and idle() then delivers its result
        // to the fragment that is no longer attached; the test passes only if that delivery throws
        // nothing.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertFalse(week.isAdded());
    }

    @Test
    public void aRebuiltTutorialPageShowsTheSamePage() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        TutorialFragment page = new TutorialFragment();
        // Page index 2 is expected to show the third tutorial title.
        page.setTutorial(2);
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, page, "page").commitNow();
        // recreate() destroys and rebuilds the activity, so the fragment found by its "page" tag
        // is a restored instance and must still show page 2.
        host.recreate();
        View rebuilt = host.get().getFragmentManager().findFragmentByTag("page").getView();
        assertEquals(mApp.getString(R.string.tutorial_title_3), ((TextView) ((ViewGroup) rebuilt).getChildAt(0)).getText().toString());
    }

    @Test
    public void awardTypesShowWonAndStillOpenTypesForTheUnit() throws Exception {
        AwardsDaoHelper awards = new AwardsDaoHelper(mApp, mHelper.getAwardsDao(), mHelper.getAwardTypeDao());
        awards.createAllAwardTypes();
        // One MOST_CALORIES award is won with a 450-calorie workout; the other types stay open.
        awards.createNewAward("450 cal", mHelper.getAwardTypeDao().queryForEq("name", AwardTypeEnum.MOST_CALORIES.toString()).get(0),
                saveWorkout(mSunday, 450, 100));

        Activity screen = Robolectric.buildActivity(AwardTypesActivity.class).setup().get();
        RecyclerView types = (RecyclerView) screen.findViewById(R.id.recycler_view_award_types);
        // With the default miles unit, the list is expected to hold 12 award types.
        assertEquals("the kilometre types are left out in miles", 12, types.getAdapter().getItemCount());
        View won = types.getChildAt(0);
        // The won type comes first, and its value starts with the award text followed by " - ".
        assertTrue(((TextView) won.findViewById(R.id.text_view_award_type_value)).getText().toString().startsWith("450 cal - "));
        View open = types.getChildAt(1);
        // A type not yet won shows its alternative title.
        assertEquals(View.VISIBLE, open.findViewById(R.id.text_view_award_type_alternative_title).getVisibility());
    }

    @Test
    public void theWeekJournalGivesOneValueADayAndStepsOverEmptyWeeks() throws Exception {
        // The two Sunday workouts make 200 + 100 = 300 calories and 150 distance on day 0; the
        // Tuesday workout adds 300 on day 2; the last workout lies three weeks back.
        saveWorkout(mSunday.plusHours(8), 200, 100);
        saveWorkout(mSunday.plusHours(18), 100, 50);
        saveWorkout(mSunday.plusDays(2).plusHours(9), 300, 200);
        saveWorkout(mSunday.minusWeeks(3).plusHours(9), 150, 100);

        JournalWeekOperations week = new JournalWeekOperations(mHelper, mUser, 0);
        // Any day inside the week selects that week, here the Wednesday of mSunday's week.
        List<List<Workout>> days = week.getWorkoutsFromWeekSortedByDay(mSunday.plusDays(3));
        assertEquals(Arrays.asList(300.0, 0.0, 300.0, 0.0, 0.0, 0.0, 0.0),
                week.getWorkoutsValuesByDay(JournalMetrics.CALORIES.toInt(), days));
        // 150 hundredths of a mile is 1.5; with unit 1 the same day reads 1.5 × 1.609344 km.
        assertEquals(1.5, week.getWorkoutsValuesByDay(JournalMetrics.DISTANCE.toInt(), days).get(0), 1e-9);
        assertEquals(1.5 * 1.609344, new JournalWeekOperations(mHelper, mUser, 1)
                .getWorkoutsValuesByDay(JournalMetrics.DISTANCE.toInt(), days).get(0), 1e-5);
        assertEquals(3.0, week.getWorkoutsValuesByDay(JournalMetrics.AV_SPEED.toInt(), days).get(2), 1e-9);

        // The two empty weeks between are skipped, so the previous week returned is the one three
        // weeks back, with its 150 calories on day 0.
        List<List<Workout>> previous = week.getWorkoutsFromPreviousWeeks(mSunday);
        assertEquals(150.0, week.getWorkoutsValuesByDay(JournalMetrics.CALORIES.toInt(), previous).get(0), 1e-9);
        // No workout lies after mSunday's week, so there is no next week to step to.
        assertFalse(week.areWorkoutsAvailableForNextWeeks(mSunday));
    }

    @Test
    public void theYearJournalGivesOneValueAMonthAndStepsOverEmptyYears() throws Exception {
        // Two workouts in the third month add to 500 at index 2, the one in the eleventh month
        // gives 100 at index 10, and one lies in an earlier year.
        saveWorkout(new DateTime(2026, 3, 4, 9, 0), 200, 100);
        saveWorkout(new DateTime(2026, 3, 20, 9, 0), 300, 100);
        saveWorkout(new DateTime(2026, 11, 2, 9, 0), 100, 100);
        saveWorkout(new DateTime(2023, 5, 2, 9, 0), 400, 100);

        JournalYearOperations year = new JournalYearOperations(mHelper, mUser, 0);
        List<List<Workout>> months = year.getWorkoutsFromYearSortedByMonth(new DateTime(2026, 1, 1, 0, 0));
        List<Double> calories = year.getYearArrayValuesByMonth(JournalMetrics.CALORIES.toInt(), months);
        assertEquals(12, calories.size());
        assertEquals(500.0, calories.get(2), 1e-9);
        assertEquals(100.0, calories.get(10), 1e-9);

        // Empty years are skipped, so the previous year returned holds the 400-calorie workout at
        // month index 4.
        List<List<Workout>> previous = year.getWorkoutsFromPreviousYear(new DateTime(2026, 1, 1, 0, 0));
        assertEquals(400.0, year.getYearArrayValuesByMonth(JournalMetrics.CALORIES.toInt(), previous).get(4), 1e-9);
        // No workout lies in a later year than the one passed.
        assertFalse(year.areWorkoutsAvailableFromNextYears(new DateTime(2026, 6, 1, 0, 0)));
    }

    @Test
    public void goalsAreSavedInTheirOrderReplacedAndReadBackForTheWeek() throws Exception {
        // The three views are null; the date only places the goals in mSunday's week.
        GoalsOperations goals = new GoalsOperations(mHelper, mUser, null, null, null, mSunday.plusDays(3));
        goals.saveGoalsData("500", "3", "0:30");
        // The second save replaces the first, so the table still has three rows, one for each goal
        // value.
        goals.saveGoalsData("600", "4", "0:45");

        List<TrainingGoal> read = new GoalsDaoHelper(mHelper.getNewTrainingGoalsDao()).getTrainingGoalsFromSpecificWeek(mUser, mSunday);
        assertEquals(3, mHelper.getNewTrainingGoalsDao().countOf());
        // Goals are read back in the order they were saved: calories, workouts per week, then
        // time.
        assertEquals(Arrays.asList("600", "4", "0:45"),
                Arrays.asList(read.get(0).getmGoalValue(), read.get(1).getmGoalValue(), read.get(2).getmGoalValue()));
        assertEquals(GoalType.WORKOUTS_PER_WEEK, read.get(1).getmGoalType());
    }
}
