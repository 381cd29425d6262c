package stubs;

import com.sun.net.httpserver.Headers;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the MyFitnessPal account, a sign-in and data service that cannot be had here: it
 * grants a token to every client that names its client id and keeps the diary exercises posted
 * with a token it gave out. The system property myfitnesspal.base_address points the app at it.
 */
public class MyFitnessPalServer extends JsonServer {

    private final Set<String> tokens = new HashSet<>();
    private final List<JSONObject> exercises = new ArrayList<>();

    public MyFitnessPalServer() throws IOException {
        super("/v2/");
    }

    /** The exercises kept so far. */
    public synchronized List<JSONObject> getExercises() {
        return new ArrayList<>(exercises);
    }

    @Override
    protected JSONObject answer(String method, JSONObject body, Headers headers) {
        if (method.equals("oauth2/token")) {
            if (body.optString("client_id").isEmpty()) {
                return reply("http_status", 400);
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return reply("access_token", token);
        }
        if (method.equals("diary/exercises")) {
            if (!tokens.contains(String.valueOf(headers.getFirst("Authorization")).replace("Bearer ", ""))) {
                return reply("http_status", 401);
            }
            exercises.add(body);
            return reply("id", String.valueOf(exercises.size()));
        }
        return null;
    }
}
