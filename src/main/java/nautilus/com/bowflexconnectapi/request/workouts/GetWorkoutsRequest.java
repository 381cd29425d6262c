/*
 * Fetches a page of stored workouts for one machine. doRequest builds a body of machine name plus
 * take and skip counts and queues it to the get-workouts endpoint through
 * createRequestToQueueWithToken. The list comes back through BaseRequest's default reply handling,
 * since processResponse is not overridden here. Body-building failures are sent to the caller as a
 * CREATING_INFO error.
 */
package nautilus.com.bowflexconnectapi.request.workouts;

import nautilus.com.bowflexconnectapi.BaseRequest;
import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorHandler;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.request.PrivateConstants.GET_MACHINE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.GET_SKIP;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.GET_TAKE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.GET_WORKOUT_ADDRESS;

public class GetWorkoutsRequest extends BaseRequest {

    public GetWorkoutsRequest(BowflexConnection connection) {
        super(connection);
    }

    /**
     * take and skip are not range-checked; zero or negative values go to the server unchanged.
     */
    public void doRequest(String machine, int take, int skip, Response response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = buildObject(machine, take, skip);
        } catch (JSONException e) {
            response.error(BowflexErrorHandler.getBowflexAPIError(
                    BowflexErrorEnum.CREATING_INFO.getValue(),
                    BowflexConnection.getContext()));
            e.printStackTrace();
        }

        if (jsonObject != null) {
            // Same token-carrying queueing method as the add and delete workout requests.
            createRequestToQueueWithToken(jsonObject, response, GET_WORKOUT_ADDRESS);
        }
    }

    /**
     * The counts are stored as JSON numbers, not strings: ("bike", 10, 20) gives
     * {"machine":"bike","take":10,"skip":20}.
     */
    private JSONObject buildObject(String machine, int take, int skip) throws JSONException {
        JSONObject base = new JSONObject();
        base.put(GET_MACHINE, machine);
        base.put(GET_TAKE, take);
        base.put(GET_SKIP, skip);
        return base;
    }
}
