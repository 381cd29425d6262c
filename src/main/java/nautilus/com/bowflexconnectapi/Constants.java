/*
 * Names the four machine types as fixed lowercase strings, shared as public static constants.
 */
package nautilus.com.bowflexconnectapi;

public class Constants {

    // Constants for Machine Types
    public static final String TREADCLIMBER = "treadclimber";
    public static final String BOOST = "boost";
    public static final String MAXTRAINER = "maxtrainer";
    public static final String MAXTRAINER7 = "maxtrainer7";

}
