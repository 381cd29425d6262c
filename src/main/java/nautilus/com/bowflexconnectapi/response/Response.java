/*
 * Callback contract that receives either a successful JSON response or a BowflexError.
 */
package nautilus.com.bowflexconnectapi.response;

import nautilus.com.bowflexconnectapi.errorhandling.BowflexError;

import org.json.JSONObject;

/**
 * Defines a base response type.
 */
public interface Response
{
	void successful(JSONObject response);
	void error(BowflexError error);
}
