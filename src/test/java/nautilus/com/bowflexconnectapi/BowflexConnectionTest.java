/*
 * Exercises the BowflexConnection request classes against an AccountServer, reached through the
 * "bowflex.base_address" system property. Each request reports through a Result, whose await pumps
 * the main looper until one callback has fired. Before each test the connection is logged out, and
 * most tests then sign up a fresh random email, so accounts never clash on the shared server. The
 * expected error ids are 1006 for an email in use, 1003 for a wrong password, 1007 for an unknown
 * email, and 1000 for a workout call without a token.
 */
package nautilus.com.bowflexconnectapi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import nautilus.com.bowflexconnectapi.errorhandling.BowflexError;
import nautilus.com.bowflexconnectapi.machines.BaseMachine;
import nautilus.com.bowflexconnectapi.machines.Boost;
import nautilus.com.bowflexconnectapi.machines.MaxTrainer;
import nautilus.com.bowflexconnectapi.machines.Treadclimber;
import nautilus.com.bowflexconnectapi.request.user.CreateUserRequest;
import nautilus.com.bowflexconnectapi.request.user.ForgotPasswordRequest;
import nautilus.com.bowflexconnectapi.request.user.LoginRequest;
import nautilus.com.bowflexconnectapi.request.workouts.AddWorkoutRequest;
import nautilus.com.bowflexconnectapi.request.workouts.DeleteWorkoutRequest;
import nautilus.com.bowflexconnectapi.request.workouts.GetWorkoutsRequest;
import nautilus.com.bowflexconnectapi.response.Response;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import stubs.AccountServer;

/** The account API's jobs through its own request classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BowflexConnectionTest {

    private static AccountServer server;
    private BowflexConnection connection;

    /** Collects the one answer a request gives. */
    static class Result implements Response {
        JSONObject body;
        BowflexError error;
        /**
         * Set by either callback; afterwards exactly one of body and error is filled in.
         */
        boolean done;

        @Override
        public void successful(JSONObject response) {
            body = response;
            done = true;
        }

        @Override
        public void error(BowflexError bowflexError) {
            error = bowflexError;
            done = true;
        }

        /** Lets Volley's replies reach the main looper until the answer is in. */
        Result await() throws InterruptedException {
            // A 10-second wall-clock limit. idle runs what is queued on the looper, and the sleep
            // lets the network threads work.
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Fails the test when neither callback fired in time.
            assertTrue("no answer", done);
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new AccountServer();
        }
        // @BeforeClass runs before @Before, so the address is set before setUp first calls
        // getInstance.
        System.setProperty("bowflex.base_address", server.getBaseAddress());
    }

    @Before
    public void setUp() {
        connection = BowflexConnection.getInstance(RuntimeEnvironment.getApplication());
        // The connection may still hold a login from an earlier test; logging out here lets tests
        // rely on having no token.
        connection.logout();
    }

    private String signUp() throws Exception {
        // A random UUID gives each call a new, unused address on the shared server.
        String email = UUID.randomUUID() + "@example.com";
        Result result = new Result();
        new CreateUserRequest(connection).doRequest(email, "secret77", result);
        assertNull(result.await().error);
        return email;
    }

    @Test
    public void createAccountLogsInAndRefusesAnEmailInUse() throws Exception {
        String email = signUp();
        assertTrue(connection.isLoggedIn());

        Result again = new Result();
        new CreateUserRequest(connection).doRequest(email, "other777", again);
        // Signing up again with the same email gives 1006, whatever the password.
        assertEquals(1006, again.await().error.getErrorId());
    }

    @Test
    public void logInStoresTheTokenAndAWrongPasswordIs1003() throws Exception {
        String email = signUp();
        connection.logout();

        Result wrong = new Result();
        new LoginRequest(connection).doRequest(email, "wrong", wrong);
        assertEquals(1003, wrong.await().error.getErrorId());
        // A failed login leaves the connection logged out.
        assertFalse(connection.isLoggedIn());

        Result login = new Result();
        new LoginRequest(connection).doRequest(email, "secret77", login);
        assertNull(login.await().error);
        assertTrue(connection.isLoggedIn());
        // The login answer handed to the caller no longer carries api_token, yet the connection
        // reports itself logged in.
        assertFalse("the token stays in the connection", login.body.has("api_token"));
    }

    @Test
    public void forgotPasswordKnowsOnlyRegisteredEmails() throws Exception {
        String email = signUp();

        Result known = new Result();
        new ForgotPasswordRequest(connection).doRequest(email, known);
        assertNull(known.await().error);

        Result unknown = new Result();
        new ForgotPasswordRequest(connection).doRequest("nobody@example.com", unknown);
        // An email that was never registered gives 1007.
        assertEquals(1007, unknown.await().error.getErrorId());
    }

    private int addWorkout(BaseMachine machine) throws Exception {
        Result result = new Result();
        new AddWorkoutRequest(connection).doRequest(machine, result);
        assertNull(result.await().error);
        assertEquals("ok", result.body.getString("status"));
        // deleteWorkoutRemovesIt uses this returned id to pick which workout to delete.
        return result.body.getInt("workout_id");
    }

    private JSONObject getWorkouts(String machine) throws Exception {
        Result result = new Result();
        new GetWorkoutsRequest(connection).doRequest(machine, 20, 0, result);
        assertNull(result.await().error);
        return result.body;
    }

    @Test
    public void addWorkoutForEachMachine() throws Exception {
        signUp();
        DateTime date = new DateTime(2016, 5, 4, 18, 30, 7);
        addWorkout(new Treadclimber(date, 1800, 250, 80, 1.5, 3.0, 8.3, 120, 150, 3, "Nautilus TC 200"));
        addWorkout(new Boost(date, 600, 90, 1200, 0.6f));
        // The first argument names the MaxTrainer, and the same name is the machine key passed to
        // getWorkouts.
        addWorkout(new MaxTrainer("maxtrainer7", date, 840, 110, 2, 8, 130, 5, 60, 120, 160, 80, 200,
                9, 4, 12, 1, 30, 100, 6, 1, 210, 77));

        JSONObject treadclimber = getWorkouts("treadclimber").getJSONArray("workouts").getJSONObject(0);
        assertEquals(250, treadclimber.getJSONObject("aggregates").getInt("total_calories"));
        // The date comes back as text with year, month, day, hour, minute and second, seconds
        // kept.
        assertEquals("2016-05-04 18:30:07", treadclimber.getJSONObject("aggregates").getString("workout_date"));
        assertEquals(1, getWorkouts("boost").getJSONArray("workouts").length());
        JSONArray maxTrainer = getWorkouts("maxtrainer7").getJSONArray("workouts");
        assertEquals(1, maxTrainer.length());
        assertEquals(4, maxTrainer.getJSONObject(0).getJSONObject("aggregates").getInt("int_done"));
    }

    @Test
    public void getWorkoutsTakesAWindow() throws Exception {
        signUp();
        // Three Boost workouts at 100, 101 and 102 calories.
        for (int calories = 100; calories < 103; calories++) {
            addWorkout(new Boost(new DateTime(), 600, calories, 1200, 0.6f));
        }
        Result result = new Result();
        // A count of 2 from offset 1: [100, 101, 102] becomes [101, 102], so the first one
        // returned is at 101.
        new GetWorkoutsRequest(connection).doRequest("boost", 2, 1, result);
        assertEquals(2, result.await().body.getJSONArray("workouts").length());
        assertEquals(101, result.body.getJSONArray("workouts").getJSONObject(0)
                .getJSONObject("aggregates").getInt("total_calories"));
    }

    @Test
    public void deleteWorkoutRemovesIt() throws Exception {
        signUp();
        int kept = addWorkout(new Boost(new DateTime(), 600, 90, 1200, 0.6f));
        int deleted = addWorkout(new Boost(new DateTime(), 700, 95, 1300, 0.7f));

        Result result = new Result();
        // The workout id goes in as a string, although addWorkout returned it as an int.
        new DeleteWorkoutRequest(connection).doRequest("boost", String.valueOf(deleted), result);
        assertNull(result.await().error);

        JSONObject left = getWorkouts("boost");
        assertEquals(1, left.getJSONArray("workouts").length());
        // The workout left is the one that was not deleted.
        assertEquals(kept, left.getJSONArray("workouts").getJSONObject(0).getInt("workout_id"));
    }

    @Test
    public void workoutCallsWithoutATokenFailWith1000AndSendNothing() throws Exception {
        // This test never signs up, and setUp logged out, so no token is held.
        int before = server.getRequestCount();
        Result result = new Result();
        new AddWorkoutRequest(connection).doRequest(new Boost(new DateTime(), 600, 90, 1200, 0.6f), result);
        // Read without await, so the error callback must already have fired inside doRequest; the
        // unchanged request count then shows nothing reached the server.
        assertNotNull(result.error);
        assertEquals(1000, result.error.getErrorId());
        assertEquals(before, server.getRequestCount());
    }
}
