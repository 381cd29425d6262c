/*
 * Signs an existing user in and keeps the API token from the reply. doRequest sends email,
 * password and the connection's device ID to the authentication endpoint. processResponse stores
 * any api_token value on the connection and strips it before the reply reaches the caller. The
 * steps are the same as in CreateUserRequest; only the endpoint differs, so a change to token
 * handling belongs in both.
 */
package nautilus.com.bowflexconnectapi.request.user;

import java.util.Iterator;

import nautilus.com.bowflexconnectapi.BaseRequest;
import nautilus.com.bowflexconnectapi.BowflexConnection;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorEnum;
import nautilus.com.bowflexconnectapi.errorhandling.BowflexErrorHandler;
import nautilus.com.bowflexconnectapi.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static nautilus.com.bowflexconnectapi.request.PrivateConstants.API_TOKEN;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.LOGIN_ADDRESS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.LOGIN_DEVICE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.LOGIN_EMAIL;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.LOGIN_PASS;

public class LoginRequest extends BaseRequest {

    public LoginRequest(BowflexConnection connection) {
        super(connection);
    }

    /**
     * A failure to build the body is reported as a CREATING_INFO error and nothing is sent.
     */
    public void doRequest(String email, String pass, Response response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = buildObject(email, pass);
        } catch (JSONException e) {
            response.error(BowflexErrorHandler.getBowflexAPIError(
                    BowflexErrorEnum.CREATING_INFO.getValue(),
                    BowflexConnection.getContext()));
            e.printStackTrace();
        }

        if (jsonObject != null) {
            // Queued through the plain createRequestToQueue, as the other user requests are, not
            // through the WithToken variant used by the workout requests.
            createRequestToQueue(jsonObject, response, LOGIN_ADDRESS);
        }
    }

    @Override
    protected void processResponse(Response response, JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        String tokenKey = "";
        while( keys.hasNext() ){
            String key = keys.next();
            try {
                // If getString throws for any key, the reply is turned into a CREATING_INFO error
                // at that point, and a token already met in the loop stays set on the connection.
                String value = jsonObject.getString(key);
                // The comparison ignores case; when two keys match, the later one in iteration
                // order wins.
                if (API_TOKEN.equalsIgnoreCase(key)) {
                    mConnection.setToken(value);
                    tokenKey = key;
                }
            } catch (JSONException e) {
                response.error(BowflexErrorHandler.getBowflexAPIError(
                        BowflexErrorEnum.CREATING_INFO.getValue(),
                        BowflexConnection.getContext()));
                return;
            }
        }

        // Only the single matched key is removed, and only after iteration has finished; with no
        // token in the reply the object is passed on unchanged.
        if(tokenKey.length() > 0) {
            //the token is kept by the connection, so it is not passed on with the response
            jsonObject.remove(tokenKey);
        }
        response.successful(jsonObject);
    }

    /**
     * Same body as account creation: email and password from the caller, device ID from the
     * connection.
     */
    private JSONObject buildObject(String username, String password) throws JSONException {
        JSONObject base = new JSONObject();
        base.put(LOGIN_EMAIL, username);
        base.put(LOGIN_PASS, password);
        base.put(LOGIN_DEVICE, mConnection.getDeviceID());
        return base;
    }
}
