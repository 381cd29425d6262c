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
 * Stand-in for the Google Fit account, a sign-in and data service that cannot be had here: it
 * grants every sign-in a token and keeps the sessions posted with a token it gave out. The system
 * property googlefit.base_address points the app at it.
 */
public class GoogleFitServer extends JsonServer {

    private final Set<String> tokens = new HashSet<>();
    private final List<JSONObject> sessions = new ArrayList<>();

    public GoogleFitServer() throws IOException {
        super("/fitness/v1/users/me/");
    }

    /** The sessions kept so far. */
    public synchronized List<JSONObject> getSessions() {
        return new ArrayList<>(sessions);
    }

    @Override
    protected JSONObject answer(String method, JSONObject body, Headers headers) {
        if (method.equals("signin")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return reply("access_token", token);
        }
        if (method.equals("sessions")) {
            if (!tokens.contains(String.valueOf(headers.getFirst("Authorization")).replace("Bearer ", ""))) {
                return reply("http_status", 401);
            }
            sessions.add(body);
            return reply("id", String.valueOf(sessions.size()));
        }
        return null;
    }
}
