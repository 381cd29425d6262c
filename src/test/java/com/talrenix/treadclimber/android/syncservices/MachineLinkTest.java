/*
 * Drives BLECallbacksHandlerService and SyncTreadClimberDataService only through local broadcasts,
 * with a TreadClimberConsole object playing the machine, and checks the results through the
 * broadcasts it collects and the ORMLite tables. Each test scans, connects with the console's
 * TreadClimber, and may then start a sync service. The await helper pumps the paused main looper
 * until the wanted intent appears in the shared mHeard list. setUp starts the BLE service before
 * any test sends anything. tearDown destroys every started service, unregisters the receiver and
 * closes the database helper, so the next test starts clean.
 */
package com.talrenix.treadclimber.android.syncservices;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.TreadClimberConsole;

/** The machine link's jobs through BLECallbacksHandlerService and the sync service against the stand-in console. */
@RunWith(RobolectricTestRunner.class)
public class MachineLinkTest {

    /**
     * Every action sent or listened for is this prefix plus a short name; for example,
     * "SYNCFINISHED" becomes "com.talrenix.treadclimber.android.SYNCFINISHED".
     */
    private static final String PREFIX = "com.talrenix.treadclimber.android.";
    /**
     * Only these actions are recorded. Awaiting any other action would run the full 10 seconds and
     * then fail.
     */
    private static final String[] HEARD = {"ADDTREADCLIMBER", "TCUPDATE", "HIDECONNECTINGTOAST", "SUCCESSFULCONNECTION",
            "SUCCESSFULBLELOCK", "USERSELECTED", "SUCCESSFULENDPAIRING", "SYNCFINISHED", "SYNCFAILED", "CONNECTIONERROR",
            "SHOWERRORCONNECTINGDIALOG"};

    private TC200 mApp;
    private DataBaseHelper mHelper;
    private TreadClimberConsole mConsole;
    /**
     * LocalBroadcastManager delivers through a main-looper handler, so intents only land here when
     * the looper is idled. await removes what it matches, so each broadcast can be awaited once;
     * heard only looks.
     */
    private final List<Intent> mHeard = new ArrayList<Intent>();
    /**
     * Every started service controller, in start order. tearDown destroys them all, and syncAgain
     * treats the last one as the latest sync service.
     */
    private final List<ServiceController<?>> mServices = new ArrayList<ServiceController<?>>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHeard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = (TC200) RuntimeEnvironment.getApplication();
        mHelper = mApp.getCacheManager().getDBHelper();
        // Award types are written before each test; the sync test later asserts that awards were
        // stored.
        new AwardsDaoHelper(mApp, mHelper.getAwardsDao(), mHelper.getAwardTypeDao()).createAllAwardTypes();
        // The scan test expects this console's unique ID to read "0a0b0c", its third argument in
        // lowercase hex; -50 is a stronger signal than the second console's -90.
        mConsole = new TreadClimberConsole("00:11:22:33:44:01", "TC200", 0x0A0B0C, -50);
        for (String action : HEARD) {
            // One receiver, registered once per action, each time with its own single-action
            // filter.
            LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, new IntentFilter(PREFIX + action));
        }
        // The BLE service is created and started with flags 0 and start id 1 before any test
        // broadcasts, so its handlers are in place.
        mServices.add(Robolectric.buildService(BLECallbacksHandlerService.class).create().startCommand(0, 1));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so every receiver leaves with it.
        for (ServiceController<?> service : mServices) {
            // This destroys the sync services too, not just the BLE one.
            service.destroy();
        }
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mReceiver);
        mHelper.close();
        // Clears ORMLite's held helper, so the next test does not get this closed one back.
        OpenHelperManager.setHelper(null);
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(PREFIX + action));
    }

    /** Runs the main looper (and its clock) and lets the BLE worker thread run, until the action is heard. */
    private Intent await(String action) throws InterruptedException {
        // The deadline is 10 seconds of wall-clock time, not looper time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            for (Intent intent : mHeard) {
                if (intent.getAction().equals(PREFIX + action)) {
                    // Removing while iterating is fine only because the method returns at once and
                    // the iterator is never advanced again.
                    mHeard.remove(intent);
                    return intent;
                }
            }
            // idleFor moves the looper clock on 20 ms and runs what is due, including queued
            // broadcasts and delayed posts; the sleep gives the BLE worker thread time to run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // The message lists the intents heard but not yet consumed.
        throw new AssertionError("not heard: " + action + ", heard " + mHeard);
    }

    /**
     * Neither idles nor removes, so it sees only what earlier awaits already let the looper
     * deliver.
     */
    private boolean heard(String action) {
        for (Intent intent : mHeard) {
            if (intent.getAction().equals(PREFIX + action)) {
                return true;
            }
        }
        return false;
    }

    private TreadClimber scan() throws InterruptedException {
        send("STARTSCAN");
        mConsole.startAdvertising();
        // The scanned machine comes back as a parcelable extra under "tread climber"; the CONNECT
        // intent uses the same key.
        return (TreadClimber) await("ADDTREADCLIMBER").getParcelableExtra("tread climber");
    }

    private void connect(TreadClimber treadClimber, boolean manualSync) {
        Intent connect = new Intent(PREFIX + "CONNECT");
        connect.putExtra("tread climber", treadClimber);
        connect.putExtra("single tread climber connection", false);
        // The sync tests pass true here; the pairing test passes false.
        connect.putExtra("IS_MANUAL_SYNC", manualSync);
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(connect);
    }

    private void sync() throws InterruptedException {
        // Each call appends a fresh sync service, so the newest one is always last in the list.
        mServices.add(Robolectric.buildService(SyncTreadClimberDataService.class).create().startCommand(0, 1));
    }

    @Test
    public void aScanFindsEachConsoleOnceAndTellsThemApart() throws Exception {
        TreadClimberConsole second = new TreadClimberConsole("00:11:22:33:44:02", "TC200", 0x0A0B0D, -90);
        second.startAdvertising();
        TreadClimber first = scan();
        // The order in which the consoles arrive is not assumed, hence the either-or check on the
        // ID.
        TreadClimber other = (TreadClimber) await("ADDTREADCLIMBER").getParcelableExtra("tread climber");

        assertNotEquals(first.getmUniqueID(), other.getmUniqueID());
        assertTrue(first.getmUniqueID().equals("0a0b0c") || other.getmUniqueID().equals("0a0b0c"));
        // By the time TCUPDATE has been awaited, any repeated ADDTREADCLIMBER would already have
        // been delivered.
        await("TCUPDATE");
        assertFalse("a console is added once a scan", heard("ADDTREADCLIMBER"));
    }

    @Test
    public void connectTakeTheConsoleAndPairTheUserChosenOnIt() throws Exception {
        connect(scan(), false);
        await("HIDECONNECTINGTOAST");
        send("GETBLE");
        await("SUCCESSFULBLELOCK");
        send("STARTPAIRING");
        // Before the console picks a user, pairing reports user 0; after chooseUser(3), it reports
        // 3.
        assertEquals(0, await("USERSELECTED").getIntExtra("USER_NUMBER_SELECTED", -1));

        mConsole.chooseUser(3);
        assertEquals(3, await("USERSELECTED").getIntExtra("USER_NUMBER_SELECTED", -1));
        send("ENDPAIRING");
        await("SUCCESSFULENDPAIRING");
    }

    @Test
    public void aSyncStoresTheUsersWorkoutsAwardsAndWeeksAndTheNextOnlyTheNewOnes() throws Exception {
        // Ten days back at 9:30, so every workout up to day plus 5 lies in the past.
        DateTime day = new DateTime().minusDays(10).withTime(9, 30, 0, 0);
        // Two people share the console: their workouts interleave.
        for (int i = 0; i < 4; i++) {
            // User 1 gets days 0 to 3 at 200, 250, 300 and 350 calories (at i=3, 200+50*3=350).
            // User 2 gets days 0 and 2, two hours later, for six workouts on the console in all.
            mConsole.addWorkout(1, day.plusDays(i), 1, 1800, 200 + 50 * i, 150);
            if (i % 2 == 0) {
                mConsole.addWorkout(2, day.plusDays(i).plusHours(2), 1, 600, 90, 40);
            }
        }
        // The USER_INDEX preference picks which console user the sync service reads.
        setUserIndex(1);
        connect(scan(), true);
        await("SUCCESSFULCONNECTION");

        sync();
        assertTrue(await("SYNCFINISHED").getBooleanExtra(PREFIX + "NEWWORKOUTSLOADED", false));
        List<Workout> workouts = mHelper.getNewWorkoutDao().queryBuilder().orderBy(Workout.WORKOUT_DATE, true).query();
        assertEquals(4, workouts.size());
        // Ordered by date, index 3 is user 1's day-3 workout, the one at 350 calories.
        assertEquals(350, workouts.get(3).getmCalories());
        assertEquals(1, mHelper.getNewUserDao().queryForEq(User.USER_INDEX, 1).size());
        assertEquals(4, mHelper.getFitServicesWorkoutDao().countOf());
        assertTrue(mHelper.getAwardsDao().countOf() > 0);
        assertTrue(mApp.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).getBoolean("WON_AWARDS", false));
        int weekWorkouts = 0;
        for (Week week : mHelper.getWeekDao().queryForAll()) {
            weekWorkouts += week.getmTotalWorkouts();
        }
        // The week totals add up to the four stored workouts.
        assertEquals(4, weekWorkouts);

        // The other user's first sync gets all of that user's workouts.
        syncAgain(2);
        assertEquals(2, workoutsOf(2).size());

        // A sync with nothing new, then one with a new workout, in the same service.
        syncAgain(1);
        mConsole.addWorkout(1, day.plusDays(5), 1, 1200, 150, 100);
        syncAgain(1);
        // 4 for user 1, plus 2 for user 2, plus 1 new workout gives 7; the empty re-sync added
        // none.
        assertEquals(7, mHelper.getNewWorkoutDao().countOf());
        assertEquals(7, mHelper.getFitServicesWorkoutDao().countOf());
        List<Integer> recordIds = new ArrayList<Integer>();
        for (Workout workout : workoutsOf(1)) {
            assertFalse("stored twice: " + workout.getmRecordId(), recordIds.contains(workout.getmRecordId()));
            recordIds.add(workout.getmRecordId());
        }
        // User 1's four first workouts plus the new one, with no record ID stored twice across
        // three syncs.
        assertEquals(5, recordIds.size());
    }

    private void setUserIndex(int userIndex) {
        mApp.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("USER_INDEX", userIndex).commit();
    }

    /** As on STOPSYNCSERVICE, the finished sync service goes away; then the user's sync runs. */
    private void syncAgain(int userIndex) throws InterruptedException {
        // This relies on the last controller being the previous sync service, so sync must already
        // have run.
        mServices.remove(mServices.size() - 1).destroy();
        setUserIndex(userIndex);
        sync();
        await("SYNCFINISHED");
    }

    private List<Workout> workoutsOf(int userIndex) throws Exception {
        // get(0) throws if no user with this index has been stored.
        User user = mHelper.getNewUserDao().queryForEq(User.USER_INDEX, userIndex).get(0);
        return mHelper.getNewWorkoutDao().queryForEq(Workout.USER, user);
    }

    @Test
    public void aBusyConsoleEndsTheSyncWithAConnectionError() throws Exception {
        mConsole.addWorkout(1, new DateTime(), 1, 1800, 200, 150);
        setUserIndex(1);
        connect(scan(), true);
        await("SUCCESSFULCONNECTION");
        // The console turns busy only after the connection, so it is the sync that meets it.
        mConsole.setBusy(true);

        sync();
        await("CONNECTIONERROR");
        // After the await the looper has delivered what was sent, so these checks see any dialog
        // or finish broadcast.
        assertFalse(heard("SHOWERRORCONNECTINGDIALOG"));
        assertFalse(heard("SYNCFINISHED"));
        assertEquals(0, mHelper.getNewWorkoutDao().countOf());
    }
}
