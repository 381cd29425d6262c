/*
 * Uploads one workout taken from a BaseMachine. doRequest turns the machine into a body of its
 * name and aggregate, logs that body at debug level, and queues it to the add-workout endpoint
 * through createRequestToQueueWithToken. Body-building errors go to the caller as a CREATING_INFO
 * error and stop the upload.
 */
package nautilus.com.bowflexconnectapi.request.workouts;

import android.util.Log;

import nautilus.com.bowflexconnectapi.BaseRequest;
import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorHandler;
import nautilus.com.bowflexconnectapi.machines.BaseMachine;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_AGGREGATES;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_MACHINE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.ADD_WORKOUT_ADDRESS;

public class AddWorkoutRequest extends BaseRequest {
    public static String TAG = AddWorkoutRequest.class.getSimpleName();

    public AddWorkoutRequest(BowflexConnection connection) {
        super(connection);
    }

    /**
     * Everything sent comes from the machine object; the caller passes no other fields.
     */
    public void doRequest(BaseMachine machine, Response response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = buildObject(machine);
        } catch (JSONException e) {
            response.error(BowflexErrorHandler.getBowflexAPIError(
                    BowflexErrorEnum.CREATING_INFO.getValue(),
                    BowflexConnection.getContext()));
            e.printStackTrace();
        }

        if (jsonObject != null) {
            // Uses the same WithToken queueing method as the get and delete workout requests.
            createRequestToQueueWithToken(jsonObject, response, ADD_WORKOUT_ADDRESS);
        }
    }

    /**
     * Only the name and aggregates are sent. The ADD_* field keys are set by each machine's aggregate.
     */
    private JSONObject buildObject(BaseMachine machine) throws JSONException {
        JSONObject base = new JSONObject();

        base.put(ADD_MACHINE, machine.getName());
        // The aggregate is stored as getAggregate returns it; if that is null, JSONObject.put
        // drops the key, so only the machine name would be sent.
        base.put(ADD_AGGREGATES, machine.getAggregate());

        // The whole body, aggregate values included, is written to the debug log before it is
        // queued.
        Log.d(TAG, base.toString());
        return base;
    }
}
