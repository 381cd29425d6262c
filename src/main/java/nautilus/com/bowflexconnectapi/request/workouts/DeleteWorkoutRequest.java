/*
 * Removes one stored workout. doRequest puts the machine name and workout ID into a body and
 * queues it to the delete-workout endpoint through createRequestToQueueWithToken. There is no
 * processResponse override, so reply handling stays with BaseRequest. A failure to build the body
 * is reported to the caller as a CREATING_INFO error instead.
 */
package nautilus.com.bowflexconnectapi.request.workouts;

import nautilus.com.bowflexconnectapi.BaseRequest;
import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorHandler;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.request.PrivateConstants.DELETE_MACHINE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.DELETE_WORKOUT_ADDRESS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.DELETE_WORKOUT_ID;

public class DeleteWorkoutRequest extends BaseRequest {

    public DeleteWorkoutRequest(BowflexConnection connection) {
        super(connection);
    }

    /**
     * Both identifiers are passed as strings and are not checked here; an empty or null value is
     * sent as the caller gave it.
     */
    public void doRequest(String machine, String workoutId, Response response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = buildObject(machine, workoutId);
        } catch (JSONException e) {
            response.error(BowflexErrorHandler.getBowflexAPIError(
                    BowflexErrorEnum.CREATING_INFO.getValue(),
                    BowflexConnection.getContext()));
            e.printStackTrace();
        }

        // Null only after a JSONException, whose error has already been reported.
        if (jsonObject != null) {
            createRequestToQueueWithToken(jsonObject, response, DELETE_WORKOUT_ADDRESS);
        }
    }

    /**
     * For example ("bike", "42") gives {"machine":"bike","workout_id":"42"}, with the ID kept as a
     * string.
     */
    private JSONObject buildObject(String machine, String workoutId) throws JSONException {
        JSONObject base = new JSONObject();
        base.put(DELETE_MACHINE, machine);
        base.put(DELETE_WORKOUT_ID, workoutId);
        return base;
    }
}
