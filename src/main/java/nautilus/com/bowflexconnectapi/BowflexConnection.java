/*
 * Keeps one process-wide connection made of the application context, a lazily made Volley request
 * queue and a private preferences file holding the login token. BaseRequest queues its requests
 * through it and reads the token from it. Error handling reads the static context, which stays
 * null until getInstance first runs.
 */
package nautilus.com.bowflexconnectapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import static nautilus.com.bowflexconnectapi.request.PrivateConstants.BOWFLEX_PREFS;
import static nautilus.com.bowflexconnectapi.request.PrivateConstants.TOKEN;

public class BowflexConnection {

    private static BowflexConnection mInstance;
    private RequestQueue mRequestQueue;
    private static Context mContext;
    private SharedPreferences preferences;

    private BowflexConnection(Context context) {
        mContext = context.getApplicationContext();
        // mContext is assigned first because getRequestQueue builds the queue from it.
        mRequestQueue = getRequestQueue();
        preferences = mContext.getApplicationContext().getSharedPreferences(BOWFLEX_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only the first context's application context is kept, in a static field. Later calls return
     * the same instance and ignore their argument.
     */
    public static synchronized BowflexConnection getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BowflexConnection(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    protected <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public String getDeviceID() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setToken(String token) {
        // commit writes synchronously, and its boolean result is ignored.
        preferences.edit().putString(TOKEN, token).commit();
    }

    public boolean isLoggedIn() {
        // True whenever any token string is stored; the server is not asked whether it is still
        // valid.
        return getToken() != null;
    }

    public void logout() {
        // After this, token requests fail at once with code 1000 until setToken is called again.
        preferences.edit().remove(TOKEN).commit();
    }

    protected String getToken() {
        return preferences.getString(TOKEN, null);
    }

    public String getString(int id) {
        return mContext.getString(id);
    }

    public static Context getContext() {
        return mContext;
    }
}
