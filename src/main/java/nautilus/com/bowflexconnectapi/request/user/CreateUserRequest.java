/*
 * Registers a new account and keeps the API token the server returns. doRequest builds a body of
 * email, password and the connection's device ID and queues it to the create-user endpoint through
 * the plain createRequestToQueue. processResponse, an override of a BaseRequest method, reads a
 * reply object, copies the api_token value onto the connection, deletes that key and hands the
 * rest to the caller's Response. Apart from the endpoint name it matches LoginRequest line for
 * line.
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
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.CREATE_USER_ADDRESS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.LOGIN_DEVICE;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.LOGIN_EMAIL;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.LOGIN_PASS;

public class CreateUserRequest extends BaseRequest {

    public CreateUserRequest(BowflexConnection connection) {
        super(connection);
    }

    /**
     * If the body cannot be built, the caller gets a CREATING_INFO error through response and no
     * request is queued.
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

        // Null only when buildObject threw; the error has already been reported, so sending is
        // skipped.
        if (jsonObject != null) {
            createRequestToQueue(jsonObject, response, CREATE_USER_ADDRESS);
        }
    }

    @Override
    protected void processResponse(Response response, JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        String tokenKey = "";
        while( keys.hasNext() ){
            String key = keys.next();
            try {
                // Every key goes through getString, so one value it rejects makes the whole reply
                // a CREATING_INFO error, even though a token met earlier in the loop has already
                // been set on the connection.
                String value = jsonObject.getString(key);
                // The match ignores case, so "API_TOKEN" is taken too; if several keys match, the
                // last one iterated sets the token and is the only one removed.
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

        // The key is removed after the loop rather than inside it, so the key iterator is not
        // modified while it is being walked; an empty tokenKey means no token came back and the
        // reply passes through whole.
        if(tokenKey.length() > 0) {
            //the token is kept by the connection, so it is not passed on with the response
            jsonObject.remove(tokenKey);
        }
        response.successful(jsonObject);
    }

    /**
     * The first parameter goes under the email key; for example ("a@x", "pw") gives
     * {"email_address":"a@x","password":"pw","device_id":<the connection's ID>}.
     */
    private JSONObject buildObject(String username, String password) throws JSONException {
        JSONObject base = new JSONObject();
        base.put(LOGIN_EMAIL, username);
        base.put(LOGIN_PASS, password);
        base.put(LOGIN_DEVICE, mConnection.getDeviceID());
        return base;
    }
}
