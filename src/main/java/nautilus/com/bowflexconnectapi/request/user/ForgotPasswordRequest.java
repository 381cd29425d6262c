/*
 * Asks the service to start a password reset for one email address. doRequest builds a body
 * holding only that address and queues it to the forgot-password endpoint through the plain
 * createRequestToQueue. There is no processResponse override here, so the reply is handled by
 * whatever BaseRequest does by default.
 */
package nautilus.com.bowflexconnectapi.request.user;

import nautilus.com.bowflexconnectapi.BaseRequest;
import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorHandler;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.request.PrivateConstants.FORGOT_ADDRESS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.LOGIN_EMAIL;

public class ForgotPasswordRequest extends BaseRequest {

    public ForgotPasswordRequest(BowflexConnection connection) {
        super(connection);
    }

    public void doRequest(String email, Response response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = buildObject(email);
        } catch (JSONException e) {
            response.error(BowflexErrorHandler.getBowflexAPIError(
                    BowflexErrorEnum.CREATING_INFO.getValue(),
                    BowflexConnection.getContext()));
            e.printStackTrace();
        }

        // Null only when buildObject threw, in which case the CREATING_INFO error has already gone
        // to response.
        if (jsonObject != null) {
            createRequestToQueue(jsonObject, response, FORGOT_ADDRESS);
        }
    }

    /**
     * One-key body: ("a@x") gives {"email_address":"a@x"}.
     */
    private JSONObject buildObject(String username) throws JSONException {
        JSONObject base = new JSONObject();
        base.put(LOGIN_EMAIL, username);
        return base;
    }
}
