/*
 * Drives the settings screen, the account screens (login, sign-up, password reset, logout) and the
 * upload service against three HTTP servers whose base addresses reach the app through system
 * properties. Each test takes the Robolectric application, its database helper and its preferences
 * file, and starts from a logged-out connection; tearDown closes the helper so the next test does
 * not reuse a closed one. Results that arrive over the network are checked through await, which
 * advances the main looper until a condition holds. Uploads run by building the intent service and
 * handing it one intent.
 */
package com.talrenix.treadclimber.android.controller.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.Callbacks;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.bowflex.BowflexCreateAccountActivity;
import com.talrenix.treadclimber.android.controller.activity.bowflex.BowflexDisconnectionActivity;
import com.talrenix.treadclimber.android.controller.activity.bowflex.BowflexForgotPassActivity;
import com.talrenix.treadclimber.android.controller.activity.bowflex.BowflexLoginActivity;
import com.talrenix.treadclimber.android.controller.activity.googlefit.ConfigGoogleFitActivity;
import com.talrenix.treadclimber.android.controller.activity.googlefit.GoogleFitActivity;
import com.talrenix.treadclimber.android.controller.activity.myfitnesspal.MyFitnessPalConnectionActivity;
import com.talrenix.treadclimber.android.controller.activity.myfitnesspal.MyFitnessPalDisconnectionActivity;
import com.talrenix.treadclimber.android.controller.fragment.SettingsFragment;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.FitServicesWorkout;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.syncservices.FitAppsSyncDataService;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexError;
import nautilus.com.bowflexconnectapi.request.user.LoginRequest;
import nautilus.com.bowflexconnectapi.response.Response;
import stubs.AccountServer;
import stubs.GoogleFitServer;
import stubs.MyFitnessPalServer;

/** Settings, the account screens and the uploads, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedServicesTest {

    /**
     * Static so the servers outlive each test instance, since JUnit builds a new instance for
     * every test method; startServers creates them once and then reuses them.
     */
    private static AccountServer sAccount;
    private static GoogleFitServer sGoogleFit;
    private static MyFitnessPalServer sMyFitnessPal;

    /** Hosts Settings as MainActivity does. */
    public static class HostActivity extends Activity implements Callbacks.ChangeFragmentsCallback {
        /**
         * Left empty: these tests check Settings through its views and the intents it starts, not
         * through fragment changes.
         */
        @Override
        public void onChangeFragment(String screenTitle, String tag, boolean backButton) {
        }
    }

    /**
     * All four are set again in setUp before every test, so no test sees another's objects.
     */
    private TC200 mApp;
    private DataBaseHelper mHelper;
    private SharedPreferences mSettings;
    private BowflexConnection mConnection;

    @BeforeClass
    public static void startServers() throws Exception {
        // The check means only the first run of startServers opens the three servers; later runs
        // reuse the same ones.
        if (sAccount == null) {
            sAccount = new AccountServer();
            sGoogleFit = new GoogleFitServer();
            sMyFitnessPal = new MyFitnessPalServer();
        }
        // Set outside the null check, so every run of startServers points the app's network code
        // at these servers again.
        System.setProperty("bowflex.base_address", sAccount.getBaseAddress());
        System.setProperty("googlefit.base_address", sGoogleFit.getBaseAddress());
        System.setProperty("myfitnesspal.base_address", sMyFitnessPal.getBaseAddress());
    }

    @Before
    public void setUp() {
        // Sends Robolectric's log output to standard output, so the app's log lines show up in the
        // test run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mApp = (TC200) RuntimeEnvironment.getApplication();
        mHelper = mApp.getCacheManager().getDBHelper();
        mSettings = mApp.getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        // logout gives each test a connection with no stored session; the login and sign-up tests
        // rely on isLoggedIn starting false.
        mConnection = BowflexConnection.getInstance(mApp);
        mConnection.logout();
    }

    @After
    public void tearDown() {
        // Closing the helper and clearing the one OpenHelperManager holds makes the next test open
        // a new helper instead of being handed this closed one.
        mHelper.close();
        OpenHelperManager.setHelper(null);
    }

    /** Lets replies from the servers reach the main looper until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not Robolectric time, because the replies depend on
        // real servers.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the first step, so a condition that already holds
        // returns at once with no looper work.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs main-looper tasks due within the next 100 ms of Robolectric time,
            // then sleeps 10 ms of real time so the servers can answer; a condition that becomes
            // true in the third round costs about 300 ms of looper time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * setText fires the field's TextWatchers, so validation reacts just as it would to typing.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Used to detect the error colour that the screens put on a rejected field.
     */
    private static int textColor(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /**
     * A random address means every call makes a new account on the shared server, so accounts from
     * earlier tests never clash with it. It returns only once the connection is logged in and
     * leaves it logged in; callers that need a logged-out start call logout themselves.
     */
    private String signUp(String password) throws Exception {
        final String email = UUID.randomUUID() + "@example.com";
        final Activity create = Robolectric.buildActivity(BowflexCreateAccountActivity.class).setup().get();
        type(create, R.id.editTextBowflexUser, email);
        type(create, R.id.editTextBowflexPassword, password);
        type(create, R.id.editTextBowflexRePassword, password);
        create.findViewById(R.id.containerButtonCreateUser).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return mConnection.isLoggedIn();
            }
        });
        return email;
    }

    @Test
    public void settingsShowUnitsVersionPagesMailAndServiceStates() {
        // Written before the fragment is built, so Settings reads the connected state while it
        // creates its view.
        mSettings.edit().putBoolean("IS_GOOGLE_FIT_CONNECTED", true).commit();
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        // commitNow attaches the fragment at once, and idle then runs anything the fragment
        // posted, so getView below is not null.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        shadowOf(getMainLooper()).idle();
        View view = settings.getView();

        assertEquals("1.0", ((TextView) view.findViewById(R.id.settings_lbl_version)).getText().toString());
        assertEquals(mApp.getString(R.string.google_fit_connected), ((TextView) view.findViewById(R.id.text_view_google_fit_status)).getText());
        // setUp logged out, so the account status line holds a single space and no account name.
        assertEquals(" ", ((TextView) view.findViewById(R.id.text_view_bowflex_status)).getText().toString());

        ((Spinner) view.findViewById(R.id.spinner_units)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        // The default of 0 in getInt makes the check meaningful: only the spinner's handler can
        // have stored 1.
        assertEquals(1, mSettings.getInt("UNITS_SETTINGS", 0));

        view.findViewById(R.id.settings_btn_privacyPolicy).performClick();
        // getNextStartedActivity takes the oldest started intent off Robolectric's queue, so each
        // later call here reads the intent started by the next click.
        Intent about = shadowOf(host).getNextStartedActivity();
        assertEquals("file:///android_asset/html/PrivacyPolicyNautilusInc.html", about.getStringExtra("CONTENT"));
        Activity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals(mApp.getString(R.string.title_privacy_policy), ((TextView) page.findViewById(R.id.toolbar_title)).getText());

        view.findViewById(R.id.settings_email_us).performClick();
        // The mail intent arrives wrapped in a chooser, so the real one is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        view.findViewById(R.id.settings_btn_bowflex_connect).performClick();
        assertEquals(BowflexLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInValidatesAsTypedMarksAWrongPasswordAndLogsIn() throws Exception {
        // Signs up to get a known account, then logs out so the login screen starts with no
        // session.
        String email = signUp("Secret123");
        mConnection.logout();
        final ActivityController<BowflexLoginActivity> controller = Robolectric.buildActivity(BowflexLoginActivity.class).setup();
        final Activity login = controller.get();

        type(login, R.id.editTextBowflexUser, "not-an-email");
        // A malformed address keeps the button disabled, so no request can be sent.
        assertFalse(login.findViewById(R.id.containerButtonLogin).isEnabled());

        type(login, R.id.editTextBowflexUser, email);
        type(login, R.id.editTextBowflexPassword, "wrong");
        // With a well-formed address and a non-empty password the button is enabled; only the
        // server finds the password wrong.
        assertTrue(login.findViewById(R.id.containerButtonLogin).isEnabled());
        login.findViewById(R.id.containerButtonLogin).performClick();
        final int errorColor = mApp.getResources().getColor(R.color.bowflex_error_color);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return textColor(login, R.id.editTextBowflexPassword) == errorColor;
            }
        });
        // A rejected login marks both fields in the error colour, not only the password.
        assertEquals(errorColor, textColor(login, R.id.editTextBowflexUser));
        assertFalse(mConnection.isLoggedIn());

        type(login, R.id.editTextBowflexPassword, "Secret123");
        // The request count taken here lets the check below count the requests sent by this login
        // alone.
        int requests = sAccount.getRequestCount();
        // The click and the keyboard's Done action each start a login; the test expects the second
        // to be dropped while the first is pending.
        login.findViewById(R.id.containerButtonLogin).performClick();
        ((EditText) login.findViewById(R.id.editTextBowflexPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return mConnection.isLoggedIn();
            }
        });
        // Waits on real time so a second request, if one were sent, would reach the server before
        // the count is read.
        Thread.sleep(300);
        assertEquals("a pending login is sent once", requests + 1, sAccount.getRequestCount());
        // Advances the looper 3 s so the delayed start of MainActivity after a login has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mSettings.getBoolean("SHOULD_SHOW_SETTINGS_SCREEN", false));
    }

    @Test
    public void createAccountHintsThePasswordsStrengthAndRefusesAnEmailInUse() throws Exception {
        // An existing account whose address is reused below to make the server refuse it.
        String email = signUp("Secret123");
        mConnection.logout();
        Activity create = Robolectric.buildActivity(BowflexCreateAccountActivity.class).setup().get();
        type(create, R.id.editTextBowflexUser, UUID.randomUUID() + "@example.com");
        type(create, R.id.editTextBowflexPassword, "Secret123");
        // The passwords differ, so the click below must send nothing.
        type(create, R.id.editTextBowflexRePassword, "Secret124");
        create.findViewById(R.id.containerButtonCreateUser).performClick();
        type(create, R.id.editTextBowflexPassword, "Secret124");
        // Once the fields match again the button is enabled, which shows the earlier click left no
        // request in flight.
        assertTrue("typing sends nothing", create.findViewById(R.id.containerButtonCreateUser).isEnabled());

        type(create, R.id.editTextBowflexPassword, "abcdefgh");
        // Eight lowercase letters are rated weak, and the status line says so as soon as the text
        // is set.
        assertEquals(mApp.getString(R.string.bowflex_password_weak_msg), ((TextView) create.findViewById(R.id.textViewPasswordStatus)).getText().toString());

        type(create, R.id.editTextBowflexUser, email);
        type(create, R.id.editTextBowflexPassword, "Secret123");
        type(create, R.id.editTextBowflexRePassword, "Secret123");
        create.findViewById(R.id.containerButtonCreateUser).performClick();
        // A refused address is reported in a dialog; the test waits for any dialog, then checks no
        // session was opened.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        assertFalse(mConnection.isLoggedIn());
    }

    @Test
    public void forgotPasswordMarksAnUnknownEmail() throws Exception {
        final Activity forgot = Robolectric.buildActivity(BowflexForgotPassActivity.class).setup().get();
        type(forgot, R.id.editTextBowflexUser, "nobody@example.com");
        forgot.findViewById(R.id.containerSendButton).performClick();
        final int errorColor = mApp.getResources().getColor(R.color.bowflex_error_color);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return textColor(forgot, R.id.editTextBowflexUser) == errorColor;
            }
        });
        // A failed reset keeps the screen open so the address can be corrected.
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void logOutForgetsTheAccount() throws Exception {
        signUp("Secret123");
        Activity logout = Robolectric.buildActivity(BowflexDisconnectionActivity.class).setup().get();
        logout.findViewById(R.id.button_service_action).performClick();
        // Checked right after the click with no await, so logging out completes on the calling
        // thread before the screen finishes.
        assertFalse(mConnection.isLoggedIn());
        assertTrue(logout.isFinishing());
    }

    private FitServicesWorkout saveSyncedWorkout(int calories) throws Exception {
        Workout workout = new Workout();
        // The date is set back by the calorie count in hours, so two workouts saved with different
        // calories get different dates: 300 gives 300 hours ago and 200 gives 200 hours ago.
        workout.setmWorkoutDate(new DateTime().minusHours(calories));
        workout.setmCalories(calories);
        workout.setmElapsedTime(1800);
        workout.setmDistance(150);
        mHelper.getNewWorkoutDao().create(workout);
        // Each workout gets its own sync row; the counts below expect both rows to start unsynced
        // for every service.
        FitServicesWorkout row = new FitServicesWorkout(workout);
        mHelper.getFitServicesWorkoutDao().create(row);
        return row;
    }

    private void runUploads(String action) {
        Intent intent = new Intent(mApp, FitAppsSyncDataService.class).setAction(action);
        // handleIntent runs the service's work on the calling thread, but callers still await the
        // in-progress flag because the uploads' replies come later.
        Robolectric.buildIntentService(FitAppsSyncDataService.class, intent).create().handleIntent();
    }

    private long countUnsynced(String column) throws Exception {
        // Counts rows whose given sync column is false, so 0 means every saved workout reached
        // that service.
        return mHelper.getFitServicesWorkoutDao().queryBuilder().where().eq(column, false).countOf();
    }

    @Test
    public void newWorkoutsUploadToEachConnectedServiceAndAFailedUploadIsTriedAgain() throws Exception {
        saveSyncedWorkout(300);
        saveSyncedWorkout(200);
        String email = signUp("Secret123");
        // A token the server rejects makes the first upload fail, to check that a failed workout
        // stays queued.
        mConnection.setToken("not-a-token");

        // The flag is raised before the run and cleared by the service when it finishes, so
        // waiting for false waits for the whole upload.
        mSettings.edit().putBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", true).commit();
        runUploads("com.talrenix.treadclimber..syncservices.action.BOWFLEXCONNECT");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !mSettings.getBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", true);
            }
        });
        // Both workouts remain unsynced after the failed upload, so the next run tries them again.
        assertEquals(2, countUnsynced("is_synced_bowflex"));

        final boolean[] loggedIn = {false};
        // Logs in through the request itself so the connection holds a token the server accepts
        // before the retry.
        new LoginRequest(mConnection).doRequest(email, "Secret123", new Response() {
            public void successful(JSONObject response) {
                loggedIn[0] = true;
            }

            public void error(BowflexError error) {
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return loggedIn[0];
            }
        });
        Activity mfp = Robolectric.buildActivity(MyFitnessPalConnectionActivity.class).setup().get();
        // Connecting MyFitnessPal sets its connected flag once the connection completes, which the
        // await below waits for.
        mfp.findViewById(R.id.button_service_action).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return mSettings.getBoolean("MY_FITNESS_PAL_CONNECTED", false);
            }
        });

        // Both uploads run at once, and neither mark may undo the other's.
        final int exercisesBefore = sMyFitnessPal.getExercises().size();
        // Both flags go up together, so each service must clear only its own flag when it
        // finishes.
        mSettings.edit().putBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", true).putBoolean("IS_MFP_SYNC_IN_PROGRESS", true).commit();
        runUploads("com.talrenix.treadclimber..syncservices.action.BOWFLEXCONNECT");
        runUploads("com.talrenix.treadclimber.android.syncservices.action.SYNCMYFITNESSPAL");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !mSettings.getBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", true) && !mSettings.getBoolean("IS_MFP_SYNC_IN_PROGRESS", true);
            }
        });
        assertEquals(0, countUnsynced("is_synced_bowflex"));
        assertEquals(0, countUnsynced("is_synced_my_fitness_pal"));
        // Exactly two new exercises, one per saved workout, so no workout was sent twice.
        assertEquals(exercisesBefore + 2, sMyFitnessPal.getExercises().size());

        Activity disconnect = Robolectric.buildActivity(MyFitnessPalDisconnectionActivity.class).setup().get();
        disconnect.findViewById(R.id.button_service_action).performClick();
        // Checked straight after the click with default true, so only the disconnect can have
        // written false.
        assertFalse(mSettings.getBoolean("MY_FITNESS_PAL_CONNECTED", true));
    }

    @Test
    public void googleFitConnectsSyncsWhatTheSwitchesAllowAndDisconnects() throws Exception {
        saveSyncedWorkout(300);
        // setup runs create, start and resume, so the activity's views exist before the click.
        final ActivityController<ConfigGoogleFitActivity> config = Robolectric.buildActivity(ConfigGoogleFitActivity.class,
                new Intent().putExtra("TITLE", "Google Fit")).setup();
        config.get().findViewById(R.id.button_service_action).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return config.get().isFinishing();
            }
        });
        assertTrue(mSettings.getBoolean("IS_GOOGLE_FIT_CONNECTED", false));
        Intent screen = shadowOf(config.get()).getNextStartedActivity();
        // The screen opened after connecting is asked to sync at once through this extra.
        assertTrue(screen.getBooleanExtra("GOOGLE_FIT_SYNC", false));

        Activity googleFit = Robolectric.buildActivity(GoogleFitActivity.class, screen).setup().get();
        googleFit.findViewById(R.id.switch_calories).performClick();
        // Turning the switch off is stored immediately, before any sync.
        assertFalse(mSettings.getBoolean("GOOGLE_FIT_CALORIES", true));
        final int sessionsBefore = sGoogleFit.getSessions().size();
        googleFit.findViewById(R.id.button_google_fit_sync).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sGoogleFit.getSessions().size() == sessionsBefore + 1;
            }
        });
        List<JSONObject> sessions = sGoogleFit.getSessions();
        // The newest session has no calories since the switch is off, while distance is still
        // sent.
        assertFalse(sessions.get(sessions.size() - 1).has("calories"));
        assertTrue(sessions.get(sessions.size() - 1).has("distance_meters"));
        assertEquals(0, countUnsynced("is_synced_google_fit"));
        // Progress 100 is the button's finished state after a successful sync.
        assertEquals(100, ((CircularProgressButton) googleFit.findViewById(R.id.button_google_fit_sync)).getProgress());
        googleFit.findViewById(R.id.button_google_fit_sync).performClick();
        // With every workout already synced, a second sync only shows a dialog saying so.
        assertEquals(mApp.getString(R.string.google_fit_no_workouts_to_sync), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        googleFit.findViewById(R.id.button_google_fit_desconnect).setVisibility(View.VISIBLE);
        googleFit.findViewById(R.id.button_google_fit_desconnect).performClick();
        // The disconnect asks for confirmation; the positive button clears the connected flag and
        // closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(mSettings.getBoolean("IS_GOOGLE_FIT_CONNECTED", true));
        assertTrue(googleFit.isFinishing());
    }
}
