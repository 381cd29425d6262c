/*
 * Starts the app as the launcher does, through the host's launch, run and openStartedActivity
 * calls, against a console seeded in setUp with three workouts. Tests either take the first-start
 * path (splash, tutorial, the wizard's scan) or store the state a finished wizard leaves with
 * pairWithConsole and launch again. Tests that need the console found call startAdvertising, and
 * choose when; the no-console test never calls it. Many checks read the fragment shown in the main
 * container through screen. tearDown shuts the host down before it closes the database helper.
 */
package com.talrenix.treadclimber.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v4.view.MenuItemCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connection.ConnectionActivity;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionlist.TreadClimberListActivity;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionpairing.SelectUserNumberActivity;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionpairing.UserNumberSelectedActivity;
import com.talrenix.treadclimber.android.controller.activity.myfitnesspal.MyFitnessPalConnectionActivity;
import com.talrenix.treadclimber.android.controller.fragment.DeviceFragment;
import com.talrenix.treadclimber.android.controller.fragment.SettingsFragment;
import com.talrenix.treadclimber.android.controller.fragment.UsersFragment;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardsFragment;
import com.talrenix.treadclimber.android.controller.fragment.awards.types.AwardTypesActivity;
import com.talrenix.treadclimber.android.controller.fragment.goals.GoalsFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.HomeFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.achievements.AchievementsFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.lastweek.LastWeekFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.lastworkout.LastWorkoutFragment;
import com.talrenix.treadclimber.android.controller.fragment.journal.JournalFragment;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.util.CustomShareActionProvider;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidHost;
import stubs.TreadClimberConsole;

/** The start, the connection wizard and the main screen, as the app joins them, against the stand-in console. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    /**
     * All five are created again in setUp, so each test has its own host and console.
     */
    private TC200 mApp;
    private DataBaseHelper mHelper;
    private SharedPreferences mSettings;
    private AndroidHost mHost;
    private TreadClimberConsole mConsole;

    @Before
    public void setUp() {
        mApp = (TC200) RuntimeEnvironment.getApplication();
        mHelper = mApp.getCacheManager().getDBHelper();
        mSettings = mApp.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mHost = new AndroidHost();
        mConsole = new TreadClimberConsole("00:11:22:33:44:01", "TC200", 0x0A0B0C, -55);
        // The fifth argument of addWorkout is the calories: i = 0, 1, 2 gives 200, 300 and 400 on
        // the days four, three and two days ago at 08:00, so the latest workout has 400 calories,
        // the value Home shows after a sync.
        DateTime day = new DateTime().minusDays(4).withTime(8, 0, 0, 0);
        for (int i = 0; i < 3; i++) {
            mConsole.addWorkout(1, day.plusDays(i), 1, 1500, 200 + 100 * i, 150);
        }
    }

    @After
    public void tearDown() {
        // The host goes first, while the helper is still open for anything it is stopping.
        mHost.shutDown();
        mHelper.close();
        OpenHelperManager.setHelper(null);
    }

    /** The activity the app starts next, waiting up to 10 s of clock time for it. */
    private Activity next() throws Exception {
        Activity activity = mHost.openStartedActivity();
        // Polls up to 100 times with 100 ms runs in between, and stops as soon as an activity
        // appears.
        for (int i = 0; activity == null && i < 100; i++) {
            mHost.run(100);
            activity = mHost.openStartedActivity();
        }
        assertNotNull("no activity was started", activity);
        // The extra 200 ms lets the new activity finish starting before the test touches its
        // views.
        mHost.run(200);
        return activity;
    }

    /** Starts the app the way the launcher does. */
    private Activity launch() throws Exception {
        mHost.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // 2000 ms lets the splash screen move on to the activity it opens.
        mHost.run(2000);
        return next();
    }

    /** The state a finished wizard leaves: the console stored as the default machine, user 1. */
    private void pairWithConsole() throws Exception {
        TreadClimber treadClimber = new TreadClimber();
        // The unique ID is the console's 0x0A0B0C in lowercase hex, the form the device screen
        // shows as "TC200 (0a0b0c)".
        treadClimber.setmUniqueID("0a0b0c");
        treadClimber.setmName("TC200");
        mHelper.getTreadClimberDao().create(treadClimber);
        // FIRST_RUN false makes the next start skip the tutorial, and USER_INDEX 1 matches the
        // user saved just below.
        mSettings.edit().putBoolean("FIRST_RUN", false).putBoolean("HAS_DEFAULT_DEVICE_SET", true).putInt("USER_INDEX", 1).commit();
        User user = new User();
        user.setmUserTreadClimberIndex(1);
        mHelper.getNewUserDao().create(user);
    }

    /** The first start, from the tutorial's Skip to the connection wizard. */
    private Activity wizard() throws Exception {
        launch().findViewById(R.id.text_view_tutorial_skip).performClick();
        return next();
    }

    /** Lets the sync run until the console's three workouts are stored. */
    private void awaitSyncedWorkouts() throws Exception {
        // Waits up to 60 runs of 500 ms (30 s), then 500 ms more; asserting exactly 3 afterwards
        // also catches a workout stored twice.
        for (int i = 0; i < 60 && mHelper.getNewWorkoutDao().countOf() < 3; i++) {
            mHost.run(500);
        }
        mHost.run(500);
        assertEquals(3, mHelper.getNewWorkoutDao().countOf());
    }

    private static Fragment screen(Activity main) {
        // The fragment currently in the main container, that is, the screen MainActivity is
        // showing.
        return main.getFragmentManager().findFragmentById(R.id.layout_main_container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstStartSeedsTheDataAndLeadsThroughTheTutorialToTheWizard() throws Exception {
        Activity tutorial = launch();
        assertEquals(TutorialActivity.class, tutorial.getClass());
        // The first start seeds the fixed data: 14 award types and 8 coaching messages.
        assertEquals(14, mHelper.getAwardTypeDao().countOf());
        assertEquals(8, mHelper.getCoachingMessageDao().countOf());

        // Seven Next clicks pass every tutorial page and lead on to the wizard.
        for (int page = 0; page < 7; page++) {
            tutorial.findViewById(R.id.button_tutorial_next).performClick();
            mHost.run(100);
        }
        assertEquals(ConnectionActivity.class, next().getClass());
    }

    @Test
    public void aLaterStartWithAPairedMachineGoesHomeAndSyncsByItself() throws Exception {
        // The first launch does the first-run seeding and is then shut down, so the second launch
        // acts as a later start.
        launch();
        mHost.shutDown();
        pairWithConsole();
        mConsole.startAdvertising();

        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        awaitSyncedWorkouts();
        // 400 is the calories of the newest console workout, so Home shows the last one synced.
        assertEquals("400", text(screen(main).getView(), R.id.text_view_last_workout_calories_value));
    }

    @Test
    public void oneConsoleFoundIsPairedWithTheUserChosenOnIt() throws Exception {
        mConsole.startAdvertising();
        Activity wizard = wizard();
        wizard.findViewById(R.id.connect_button).performClick();
        // 8000 ms lets the scan end; finding one console leads straight to user selection.
        mHost.run(8000);
        Activity selectUser = next();
        assertEquals(SelectUserNumberActivity.class, selectUser.getClass());
        mHost.run(2000);

        // The user is chosen on the console, and the app only moves on after it has seen that
        // choice.
        mConsole.chooseUser(1);
        mHost.run(500);
        selectUser.findViewById(R.id.button_select_user_next).performClick();
        Activity confirm = next();
        assertEquals(UserNumberSelectedActivity.class, confirm.getClass());
        confirm.findViewById(R.id.button_confirm_user).performClick();
        mHost.run(8000);

        Activity main = next();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(1, mSettings.getInt("USER_INDEX", -1));
        assertTrue(mSettings.getBoolean("HAS_DEFAULT_DEVICE_SET", false));
        awaitSyncedWorkouts();
        mHost.run(1500);
        // After the sync the in-progress flag is cleared and Sync now is enabled again.
        assertTrue(!mSettings.getBoolean("SYNC_IN_PROGRESS", true));
        assertTrue(((MainActivity) main).mToolbar.getMenu().findItem(R.id.action_sync_now).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.custom_animated_toast_layout_root).getVisibility());
    }

    @Test
    public void leavingTheWizardDuringItsScanOpensNothing() throws Exception {
        mConsole.startAdvertising();
        // A second console advertises too, so the scan would end on the list screen.
        new TreadClimberConsole("00:11:22:33:44:02", "TC200", 0x0A0B0D, -70).startAdvertising();
        wizard().findViewById(R.id.connect_button).performClick();
        mHost.run(2000);
        // Shutting the host down 2 s into the scan, then running 6 s more, checks that the scan's
        // end opens nothing once the wizard is gone.
        mHost.shutDown();
        mHost.run(6000);
        assertNull(mHost.openStartedActivity());
    }

    @Test
    public void severalConsolesFoundAreListed() throws Exception {
        mConsole.startAdvertising();
        new TreadClimberConsole("00:11:22:33:44:02", "TC200", 0x0A0B0D, -70).startAdvertising();
        Activity wizard = wizard();
        wizard.findViewById(R.id.connect_button).performClick();
        mHost.run(8000);
        Activity list = next();
        assertEquals(TreadClimberListActivity.class, list.getClass());
    }

    @Test
    public void noConsoleFoundSaysSoAndSkipReachesHomeWithNoMachine() throws Exception {
        Activity wizard = wizard();
        wizard.findViewById(R.id.connect_button).performClick();
        mHost.run(8000);
        // No console ever advertises here, so the header reports that none was found.
        assertEquals(mApp.getString(R.string.connection_no_tread_climber_found_1), text(wizard.getWindow().getDecorView(), R.id.connection_header_title1));

        wizard.findViewById(R.id.text_view_skip).performClick();
        // Skipping asks for confirmation; the positive button goes on to Home with no default
        // device.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.run(100);
        Activity main = next();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(screen(main) instanceof HomeFragment);
        assertTrue(!mSettings.getBoolean("HAS_DEFAULT_DEVICE_SET", false));
    }

    @Test
    public void aSyncShowsTheNewWorkoutAtHomeAndItsAwardToastOpensAwards() throws Exception {
        launch();
        mHost.shutDown();
        pairWithConsole();
        mConsole.startAdvertising();
        // MainActivity is launched directly after pairing, without passing through the splash
        // screen.
        Activity main = mHost.launch(MainActivity.class, new Intent());
        mHost.run(1500);

        shadowOf(main).clickMenuItem(R.id.action_sync_now);
        awaitSyncedWorkouts();
        assertEquals("400", text(screen(main).getView(), R.id.text_view_last_workout_calories_value));
        View awardsToast = main.findViewById(R.id.custom_animated_toast_layout_root);
        // A sync that earns an award shows the animated toast, and a click on it opens Awards.
        assertEquals(View.VISIBLE, awardsToast.getVisibility());

        awardsToast.performClick();
        mHost.run(500);
        assertTrue(screen(main) instanceof AwardsFragment);
    }

    @Test
    public void theDrawerAndTheToolbarReachEachScreenWithItsData() throws Exception {
        pairWithConsole();
        // Paired before the splash starts, but advertising begins only after it, so the sync finds
        // the console once MainActivity is up.
        mHost.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        mHost.run(2000);
        mConsole.startAdvertising();
        Activity main = next();
        awaitSyncedWorkouts();
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list);

        Class<?>[] rows = {GoalsFragment.class, AwardsFragment.class, JournalFragment.class, HomeFragment.class};
        // Drawer positions match the rows above: 1 is Goals, 2 Awards, 3 Journal and 0 Home, which
        // ends the loop on Home.
        int[] positions = {1, 2, 3, 0};
        for (int i = 0; i < rows.length; i++) {
            drawer.performItemClick(drawer.getChildAt(positions[i]), positions[i], positions[i]);
            mHost.run(300);
            assertEquals(rows[i], screen(main).getClass());
            // The award-types menu item is visible only while Awards is shown.
            assertEquals(rows[i] == AwardsFragment.class,
                    ((MainActivity) main).mToolbar.getMenu().findItem(R.id.action_awards_types).isVisible());
        }
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        mHost.run(300);
        // Journal lists the three synced workouts.
        assertEquals(3, ((ListView) screen(main).getView().findViewById(R.id.list_view_journal_workouts)).getCount());

        int[] items = {R.id.action_bluethooth, R.id.action_settings, R.id.action_users};
        Class<?>[] screens = {DeviceFragment.class, SettingsFragment.class, UsersFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            // 1100 ms per item lets each fragment change finish before the check.
            mHost.run(1100);
            assertEquals(screens[i], screen(main).getClass());
        }
        // The first row of the users list names user 1 and marks it as the current one.
        assertEquals("User 1 (current)", ((TextView) ((ListView) screen(main).getView().findViewById(R.id.list_view_users)).getAdapter()
                .getView(0, null, null)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_awards_types);
        assertEquals(AwardTypesActivity.class, next().getClass());
        // The share item's action provider is the app's own CustomShareActionProvider.
        assertTrue(MenuItemCompat.getActionProvider(((MainActivity) main).mToolbar.getMenu().findItem(R.id.workout_detail_action_share))
                instanceof CustomShareActionProvider);
    }

    @Test
    public void theDeviceScreenSyncsAndConnectsAnotherMachine() throws Exception {
        launch();
        mHost.shutDown();
        pairWithConsole();
        Activity main = mHost.launch(MainActivity.class, new Intent());
        mHost.run(1500);
        shadowOf(main).clickMenuItem(R.id.action_devices);
        mHost.run(500);
        View device = screen(main).getView();
        assertEquals("TC200 (0a0b0c)", text(device, R.id.text_view_device_name));

        mConsole.startAdvertising();
        device.findViewById(R.id.button_device_sync_now).performClick();
        // The sync button is disabled as soon as it is clicked, before any workout arrives.
        assertTrue(!device.findViewById(R.id.button_device_sync_now).isEnabled());
        awaitSyncedWorkouts();
        assertTrue(text(device, R.id.text_view_device_last_sync).startsWith("Last sync: "));

        device.findViewById(R.id.button_device_connect).performClick();
        assertEquals(ConnectionActivity.class, next().getClass());
        // Connecting from the device screen opens the wizard and records where it was started
        // from.
        assertTrue(mSettings.getBoolean("IS_CONNECTION_WIZARD_STARTED_FROM_DEVICE_SCREEN", false));
    }

    @Test
    public void theCardsFlipToTheirBacksAndBack() throws Exception {
        Activity main = mHost.launch(MainActivity.class, new Intent());
        mHost.run(1500);
        int[] cards = {R.id.card_view_last_workout, R.id.card_view_calories, R.id.card_view_achievements};
        Class<?>[] backs = {LastWorkoutFragment.class, LastWeekFragment.class, AchievementsFragment.class};
        for (int i = 0; i < cards.length; i++) {
            // Each card's click replaces Home with that card's back, and the back press below
            // returns to Home.
            screen(main).getView().findViewById(cards[i]).performClick();
            mHost.run(1500);
            assertEquals(backs[i], screen(main).getClass());
            main.onBackPressed();
            mHost.run(1500);
            assertEquals(HomeFragment.class, screen(main).getClass());
        }
    }

    @Test
    public void goalsAreSetAndTurnedOnAndRemindedForAWeekWithout() throws Exception {
        launch();
        mHost.shutDown();
        pairWithConsole();
        // Goals are on but no workout is stored, which is the case that shows the reminder at
        // start.
        mSettings.edit().putBoolean("GOALS_ENABLED", true).commit();

        Activity main = mHost.launch(MainActivity.class, new Intent());
        mHost.run(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.custom_animated_toast_layout_root).getVisibility());
        // Three goal rows are created when goals are turned on.
        assertEquals(3, mHelper.getNewTrainingGoalsDao().countOf());

        Spanned reminder = (Spanned) ((TextView) main.findViewById(R.id.custom_toast_text_view)).getText();
        // The reminder holds one clickable span over "Goals screen", and calling its onClick opens
        // Goals as a tap would.
        ClickableSpan link = reminder.getSpans(0, reminder.length(), ClickableSpan.class)[0];
        assertEquals("Goals screen", reminder.subSequence(reminder.getSpanStart(link), reminder.getSpanEnd(link)).toString());
        link.onClick(main.findViewById(R.id.custom_toast_text_view));
        mHost.run(300);
        View goals = screen(main).getView();
        ((EditText) goals.findViewById(R.id.edit_text_goals_calories)).setText("650");
        goals.findViewById(R.id.button_goals_save).performClick();
        // Saving stores the typed value as text in the calories-per-workout goal row.
        assertEquals("650", mHelper.getNewTrainingGoalsDao().queryForEq("goal_type", com.talrenix.treadclimber.android.model.GoalType.CALORIES_PER_WORKOUT)
                .get(0).getmGoalValue());
        goals.findViewById(R.id.switch_goals_enabled).performClick();
        // The switch turns goals off at once, with no save needed.
        assertTrue(!mSettings.getBoolean("GOALS_ENABLED", true));
    }

    /**
     * REALISTIC mode makes setInstallerPackageName take effect, so the app sees MyFitnessPal as
     * installed from the store.
     */
    @Test
    @GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
    public void theMyFitnessPalReminderShowsOnceTheAppIsInstalled() throws Exception {
        Activity connect = Robolectric.buildActivity(MyFitnessPalConnectionActivity.class).setup().get();
        connect.findViewById(R.id.button_service_action).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.myfitnesspal.android",
                shadowOf(connect).getNextStartedActivity().getDataString());
        assertTrue(mSettings.getBoolean("MY_FITNESS_PAL_DOWNLOAD", false));

        PackageInfo myFitnessPal = new PackageInfo();
        myFitnessPal.packageName = "com.myfitnesspal.android";
        shadowOf(mApp.getPackageManager()).installPackage(myFitnessPal);
        mApp.getPackageManager().setInstallerPackageName("com.myfitnesspal.android", "com.android.vending");
        mHost.launch(MainActivity.class, new Intent());
        mHost.run(500);
        // Once the app is installed, the next start shows a dialog, and confirming it clears the
        // download flag.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.run(100);
        assertTrue(!mSettings.getBoolean("MY_FITNESS_PAL_DOWNLOAD", true));
    }
}
