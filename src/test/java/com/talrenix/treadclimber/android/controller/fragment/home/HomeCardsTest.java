/*
 * Robolectric tests for the home screen cards, each one seeding SQLite through the app's own DAO
 * helpers and then reading the text a card fragment draws. setUp seeds the award types and one
 * user with index 1, and stores the same index under USER_INDEX in the app preferences. tearDown
 * closes the shared helper and clears OpenHelperManager, so no open database carries over into the
 * next test. saveWorkout writes a workout row and also folds it into its week record. show()
 * builds a fresh HostActivity for every call, attaches the fragment at once, and drains the main
 * looper before any assertion reads the views.
 */
package com.talrenix.treadclimber.android.controller.fragment.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.controller.fragment.home.achievements.AchievementsCoachingMessagesFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.achievements.AchievementsFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.achievements.AchievementsRecordsFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.lastweek.LastWeekFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.lastweek.LastWeekGenericFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.lastworkout.LastWorkoutFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.lastworkout.LastWorkoutFrequencyFragment;
import com.talrenix.treadclimber.android.dataaccess.CoachingMessagesDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.WeekDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.model.CoachingMsgType;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.DateUtil;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the home cards rest on, through the cards' own fragments and loaders. */
@RunWith(RobolectricTestRunner.class)
public class HomeCardsTest {

    /** Hosts a card the way MainActivity does, without the flips. */
    public static class HostActivity extends Activity implements HomeFragment.OnHomeCardFlipListener {
        /**
         * Flip requests from a card are dropped, so the test sees only the fragment it added.
         */
        @Override
        public void makeHomeCardFlip(int which, boolean isShowingBack) {
        }

        @Override
        public void isCardFlipInProgress(boolean isCardFlipInProgress) {
        }

        /**
         * Returning false reports that no menu transition is running at any time.
         */
        @Override
        public boolean isMenuTransitionInProgress() {
            return false;
        }
    }

    private TC200 mApp;
    /**
     * This helper is taken from the app's cache manager, and every DAO used below comes from it;
     * it is closed after each test.
     */
    private DataBaseHelper mHelper;
    private User mUser;

    @Before
    public void setUp() throws Exception {
        mApp = (TC200) RuntimeEnvironment.getApplication();
        mHelper = mApp.getCacheManager().getDBHelper();
        // Award types must exist before an award can point at one; the tests below look up
        // MOST_CALORIES by name.
        new AwardsDaoHelper(mApp, mHelper.getAwardsDao(), mHelper.getAwardTypeDao()).createAllAwardTypes();
        mUser = new User();
        // The user's index and the USER_INDEX preference written two lines below are both 1, so
        // the stored index names this user.
        mUser.setmUserTreadClimberIndex(1);
        mHelper.getNewUserDao().create(mUser);
        mApp.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("USER_INDEX", 1).commit();
    }

    @After
    public void tearDown() {
        mHelper.close();
        // Clearing the static helper after close means the next test's cache manager cannot hand
        // back the closed one.
        OpenHelperManager.setHelper(null);
    }

    private Workout saveWorkout(DateTime date, int calories, int distance, int seconds) throws Exception {
        Workout workout = new Workout();
        workout.setmUser(mUser);
        workout.setmWorkoutDate(date);
        workout.setmCalories(calories);
        workout.setmDistance(distance);
        workout.setmElapsedTime(seconds);
        mHelper.getNewWorkoutDao().create(workout);
        // Each workout is also added into its week's record through WeekDaoHelper, so week totals
        // exist next to the workout rows.
        new WeekDaoHelper(mHelper.getWeekDao()).createOrUpdateRecord(workout);
        return workout;
    }

    private View show(Fragment fragment) {
        // setup() takes the activity through create, start and resume; commitNow attaches the
        // fragment synchronously, and idle() runs main-looper work posted while the view was
        // built.
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(getMainLooper()).idle();
        return fragment.getView();
    }

    private static String text(View root, int id) {
        // The cast assumes the id names a TextView; an id missing from the layout gives a
        // NullPointerException here.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheNewestWorkoutAndTheLatestAward() throws Exception {
        // Nine hours past the start of the current week, so this workout and the one two hours
        // later both fall inside this week.
        DateTime thisWeek = DateUtil.getFirstDayOfCurrentWeek().plusHours(9);
        Workout newest = saveWorkout(thisWeek.plusHours(2), 420, 150, 1800);
        saveWorkout(thisWeek, 300, 120, 1500);
        AwardType mostCalories = mHelper.getAwardTypeDao().queryForEq("name", AwardTypeEnum.MOST_CALORIES.toString()).get(0);
        // The award is tied to the newer workout, whose 420 calories the last-workout card is
        // expected to show.
        new AwardsDaoHelper(mApp, mHelper.getAwardsDao(), mHelper.getAwardTypeDao()).createNewAward("420 cal", mostCalories, newest);

        View home = show(new HomeFragment());

        assertEquals("420", text(home, R.id.text_view_last_workout_calories_value));
        assertEquals(View.VISIBLE, home.findViewById(R.id.achievement_container_data).getVisibility());
        assertEquals("Most Calories / Workout", text(home, R.id.text_view_achievement_title));
        assertEquals("420 cal", text(home, R.id.text_view_achievement_value));
    }

    @Test
    public void anEmptyHomeShowsEachCardsEmptyState() {
        // No workouts and no awards: the calories read "0", the date is empty and the achievement
        // card's no-data container is shown.
        View home = show(new HomeFragment());

        assertEquals("0", text(home, R.id.text_view_last_workout_calories_value));
        assertEquals("", text(home, R.id.text_view_last_workout_date));
        assertEquals(View.VISIBLE, home.findViewById(R.id.achievement_container_no_data).getVisibility());
    }

    @Test
    public void lastWeekComparesThisWeeksCaloriesWithThePreviousWeek() throws Exception {
        DateTime thisWeek = DateUtil.getFirstDayOfCurrentWeek().plusHours(9);
        // This week holds 300 + 250 = 550 calories against 500 the week before, a difference of
        // 50; distance is 200 against 100.
        saveWorkout(thisWeek, 300, 100, 1200);
        saveWorkout(thisWeek.plusHours(1), 250, 100, 1200);
        saveWorkout(thisWeek.minusWeeks(1), 500, 100, 1200);

        // The second argument picks the metric here, 0 for calories and 1 for distance.
        View calories = show(LastWeekGenericFragment.newInstance(true, 0));
        assertEquals("50 calories more than last week", text(calories, R.id.text_view_third_info_label));

        View distance = show(LastWeekGenericFragment.newInstance(true, 1));
        // Distance is stored in hundredths, so the 100 extra shows as "1.00 mile".
        assertEquals("1.00 mile more than last week", text(distance, R.id.text_view_third_info_label));
    }

    @Test
    public void aCardsBackTakesItsPagesAwayWhenItIsLeft() {
        // Each of the three back-side fragments is shown as if entered from the pager and then
        // removed.
        for (Fragment back : new Fragment[]{new LastWeekFragment(), new LastWorkoutFragment(), new AchievementsFragment()}) {
            Bundle arguments = new Bundle();
            arguments.putBoolean("TRANSITION_FROM_PAGER", true);
            back.setArguments(arguments);
            show(back);
            Activity activity = back.getActivity();
            activity.getFragmentManager().beginTransaction().remove(back).commitNow();
            // After the removal the activity's fragment manager must list no fragments, so nothing
            // the back added stays behind; the message names the class that failed.
            assertEquals(back.getClass().getSimpleName(), 0, activity.getFragmentManager().getFragments().size());
        }
    }

    @Test
    public void theFrequencyCardCountsTheWeeksWorkoutsAgainAfterASync() throws Exception {
        DateTime thisWeek = DateUtil.getFirstDayOfCurrentWeek().plusHours(9);
        saveWorkout(thisWeek, 300, 100, 1200);
        LastWorkoutFrequencyFragment card = LastWorkoutFrequencyFragment.newInstance();
        View frequency = show(card);
        // One workout this week gives a count of 1 before any sync.
        assertEquals("1", text(frequency, R.id.text_view_frequency_value));

        saveWorkout(thisWeek.plusHours(2), 200, 100, 1200);
        // The receiver is called directly and the assertion follows with no looper idle, so the
        // recount has to reach the view within onReceive.
        card.syncDataFinishedReceiver.onReceive(mApp, new Intent());
        assertEquals("2", text(frequency, R.id.text_view_frequency_value));
    }

    @Test
    public void recordRowsShowTheBestWorkoutsAndWeek() throws Exception {
        // Two workouts fall in last week and one in this week, which lets a week total be compared
        // across weeks.
        DateTime lastWeek = DateUtil.getFirstDayOfCurrentWeek().minusWeeks(1).plusHours(9);
        saveWorkout(lastWeek, 300, 250, 3725);
        saveWorkout(lastWeek.plusDays(1), 450, 120, 1500);
        saveWorkout(lastWeek.plusWeeks(1), 200, 100, 1200);

        View records = show(AchievementsRecordsFragment.newInstance());
        RecyclerView list = (RecyclerView) records.findViewById(R.id.recycler_view_home_achievements);

        // The list has five rows: row 0 is only checked for non-empty text, and rows 1 to 4 hold
        // the time, distance, calorie and week records.
        assertEquals(5, list.getAdapter().getItemCount());
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, the longest workout saved.
        assertEquals("1:02:05", text(list.getChildAt(1), R.id.text_view_value));
        // The farthest workout is 250 hundredths, shown as "2.50".
        assertEquals("2.50", text(list.getChildAt(2), R.id.text_view_value));
        assertEquals("450", text(list.getChildAt(3), R.id.text_view_value));
        // The best week is last week, with 300 + 450 = 750 calories; this week has only 200.
        assertEquals("750", text(list.getChildAt(4), R.id.text_view_value));
        assertTrue(text(list.getChildAt(0), R.id.text_view_value).length() > 0);
    }

    @Test
    public void coachingShowsEachActiveMessageOrOnePlaceholder() throws Exception {
        CoachingMessagesDaoHelper messages = new CoachingMessagesDaoHelper(mApp, mHelper.getCoachingMessageDao(),
                mHelper.getActiveCoachingMessageDao());
        // Every coaching message is seeded, but none is active yet.
        messages.createAllCoachingMessages();

        RecyclerView empty = (RecyclerView) show(AchievementsCoachingMessagesFragment.newInstance())
                .findViewById(R.id.recycler_view_home_achievements);
        // With no active message, the list still holds one row, the placeholder text.
        assertEquals(1, empty.getAdapter().getItemCount());
        assertEquals(mApp.getString(R.string.coaching_msg_placeholder), text(empty.getChildAt(0), R.id.text_view_coaching_msg));

        messages.createActiveCoachingMessage(CoachingMsgType.THREE_TIME_WORKOUTS_ROW);
        messages.createActiveCoachingMessage(CoachingMsgType.ENCOURAGE_INTERVAL_WORKOUT);
        // A new fragment in a new activity is built after the two messages are activated, so its
        // list is loaded from the updated rows and shows one row per active message.
        RecyclerView two = (RecyclerView) show(AchievementsCoachingMessagesFragment.newInstance())
                .findViewById(R.id.recycler_view_home_achievements);
        assertEquals(2, two.getAdapter().getItemCount());
    }
}
