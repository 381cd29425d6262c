/*
 * Dispatches each JSON call by its method name to a handler. authentication and create_user hand
 * out a fresh random token that maps to the account's lowercased email, so sign-in ignores the
 * case of the email. The three workout calls need that token in the token header before they touch
 * the caller's workout list for the named machine. Workout ids come from one counter shared by all
 * accounts, and every account, token and workout lasts only as long as this object.
 */
package stubs;

import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the account server that nautilus.com.bowflexconnectapi talks to, which cannot be
 * had here. It serves the endpoints the request classes call (authentication, create_user,
 * forgot_password, add_workout, get_workouts, delete_workout) on a free localhost port, keeps
 * accounts and workouts in memory and computes every reply from them. As the API does, it answers
 * every API error with HTTP 200 and an error_code.
 */
public class AccountServer extends JsonServer {

    private static final List<String> MACHINES =
            Arrays.asList("treadclimber", "boost", "maxtrainer", "maxtrainer7");

    private static class Account {
        String password;
        final Map<String, List<JSONObject>> workouts = new HashMap<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private int nextWorkoutId = 1;

    public AccountServer() throws IOException {
        super("/api_v2/");
    }

    @Override
    protected JSONObject answer(String method, JSONObject body, Headers headers) throws JSONException {
        String token = headers.getFirst("token");
        switch (method) {
            case "authentication":
                return authenticate(body);
            case "create_user":
                return createUser(body);
            case "forgot_password":
                return forgotPassword(body);
            case "add_workout":
            case "get_workouts":
            case "delete_workout":
                return workoutCall(method, body, token);
            default:
                return null;
        }
    }

    private JSONObject authenticate(JSONObject body) throws JSONException {
        String email = body.optString("email_address");
        String password = body.optString("password");
        if (email.isEmpty() || password.isEmpty()) {
            return error(1010);
        }
        Account account = accounts.get(email.toLowerCase());
        if (account == null || !account.password.equals(password)) {
            return error(1003);
        }
        return tokenFor(email);
    }

    private JSONObject createUser(JSONObject body) throws JSONException {
        String email = body.optString("email_address");
        String password = body.optString("password");
        if (email.isEmpty() || password.isEmpty()) {
            return error(1010);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(1005);
        }
        if (accounts.containsKey(email.toLowerCase())) {
            return error(1006);
        }
        Account account = new Account();
        account.password = password;
        accounts.put(email.toLowerCase(), account);
        return tokenFor(email);
    }

    private JSONObject forgotPassword(JSONObject body) throws JSONException {
        String email = body.optString("email_address");
        if (email.isEmpty()) {
            return error(1011);
        }
        if (!accounts.containsKey(email.toLowerCase())) {
            return error(1007);
        }
        return new JSONObject().put("status", "ok");
    }

    private JSONObject workoutCall(String method, JSONObject body, String token) throws JSONException {
        if (token == null || token.isEmpty()) {
            return error(1000);
        }
        String email = tokens.get(token);
        if (email == null) {
            return error(1001);
        }
        String machine = body.optString("machine");
        if (machine.isEmpty()) {
            return error(1008);
        }
        if (!MACHINES.contains(machine)) {
            return error(1009);
        }
        List<JSONObject> list = accounts.get(email).workouts.get(machine);
        if (list == null) {
            list = new ArrayList<>();
            accounts.get(email).workouts.put(machine, list);
        }
        if (method.equals("add_workout")) {
            JSONObject aggregates = body.optJSONObject("aggregates");
            if (aggregates == null) {
                return error(1013);
            }
            int id = nextWorkoutId++;
            list.add(new JSONObject().put("workout_id", id).put("aggregates", aggregates));
            return new JSONObject().put("status", "ok").put("workout_id", id);
        }
        if (method.equals("get_workouts")) {
            int take = body.optInt("take", list.size());
            int skip = Math.max(0, body.optInt("skip", 0));
            JSONArray workouts = new JSONArray();
            for (int i = skip; i < list.size() && i < skip + take; i++) {
                workouts.put(list.get(i));
            }
            return new JSONObject().put("status", "ok").put("total", list.size()).put("workouts", workouts);
        }
        String workoutId = body.optString("workout_id");
        for (JSONObject workout : list) {
            if (String.valueOf(workout.getInt("workout_id")).equals(workoutId)) {
                list.remove(workout);
                return new JSONObject().put("status", "ok");
            }
        }
        return error(1011);
    }

    private JSONObject tokenFor(String email) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email.toLowerCase());
        return new JSONObject().put("api_token", token);
    }

    private static JSONObject error(int code) {
        return reply("error_code", code);
    }
}
