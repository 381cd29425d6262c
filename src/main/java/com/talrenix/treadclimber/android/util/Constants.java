/*
 * Holds compile-time constants shared across the app: feature switches, asset and font paths,
 * broadcast action names and extra keys, goal indexes, unit conversion factors, activity request
 * codes and external package names. The class has no methods or state; each member is a public
 * static final value read by other code.
 */
package com.talrenix.treadclimber.android.util;

public class Constants {

	/**
	 * Compile-time boolean switches, so branches guarded by them can be dropped by the compiler
	 * when false.
	 */
	public static final boolean CHECK_FOR_UPDATES_ENABLED = false;
	public static final boolean CRASH_REPORT_ENABLED = true;

	public static final String USER_LICENCE_AGREEMENT_PATH = "file:///android_asset/html/NautilusBowflexAppTermsOfUse.html";
	public static final String PRIVATE_POLICY_PATH = "file:///android_asset/html/PrivacyPolicyNautilusInc.html";
	public static final String ATTRIBUTIONS_PATH = "file:///android_asset/html/TreadClimber200AttributionsAndroid.html";
	/**
	 * Relative paths with no URL scheme, unlike the HTML paths above, so they must be resolved by
	 * code that knows where the font files live.
	 */
	public static final String LATO_BOLD = "fonts/Lato-Bold.ttf";
	public static final String LATO_LIGHT = "fonts/Lato-Light.ttf";
	public static final String LATO_REGULAR = "fonts/Lato-Regular.ttf";
	/**
	 * Ends with "id=" so that a package name can be appended directly to form a full store listing
	 * URL.
	 */
	public static final String GOOGLE_PLAY_MARKET = "http://play.google.com/store/apps/details?id=";
	/**
	 * A standard MIME type string for JPEG images.
	 */
	public static final String JPEG_FORMAT = "image/jpeg";

	public static final String TC_MACHINE_ID = "Nautilus TC 200";

	/**
	 * Together these give the last second of a day, 23:59:59, so a time range set with them covers
	 * the whole of the final day.
	 */
	public static final int FINAL_HOUR = 23;
	public static final int FINAL_MINUTE = 59;
	public static final int FINAL_SECOND = 59;

	/**
	 * Action strings carry the app package as a prefix so that they do not collide with actions
	 * from other apps; each value here is distinct.
	 */
	public static final String START_PAIRING_PROCESS = "com.talrenix.treadclimber.android.STARTPAIRING";
	public static final String TREAD_CLIMBER_SUCCESSFUL_CONNECTION = "com.talrenix.treadclimber.android.SUCCESSFULCONNECTION";
	public static final String HIDE_CONNECTING_DEVICE_TOAST = "com.talrenix.treadclimber.android.HIDECONNECTINGTOAST";
	public static final String GET_BLE_LOCK = "com.talrenix.treadclimber.android.GETBLE";
	public static final String COACHING_MSG_CHECKING_DONE = "com.talrenix.treadclimber.android.COACHING_MSG_CHECKING_DONE";
	public static final String SUCCESSFUL_BLE_LOCK = "com.talrenix.treadclimber.android.SUCCESSFULBLELOCK";
	public static final String END_PAIRING_PROCESS = "com.talrenix.treadclimber.android.ENDPAIRING";
	public static final String GET_TREAD_CLIMBER_STATUS = "com.talrenix.treadclimber.android.GETSTATUS";
	public static final String SEND_TREAD_CLIMBER_STATUS = "com.talrenix.treadclimber.android.TREADCLIMBERSTATUS";
	public static final String GET_USER_DATA = "com.talrenix.treadclimber.android.GETUSERDATA";
	public static final String GET_WORKOUT_DATA = "com.talrenix.treadclimber.android.GETWORKOUTDATA";
	public static final String SEND_WORKOUT_DATA = "com.talrenix.treadclimber.android.SENDWORKOUTDATA";
	public static final String STOP_SWIPE_TO_REFRESH = "com.talrenix.treadclimber.android.STOPSWIPETOREFRESH";
	public static final String SHOW_ERROR_CONNECTING_DIALOG = "com.talrenix.treadclimber.android.SHOWERRORCONNECTINGDIALOG";
	public static final String START_TREAD_CLIMBER_SCAN = "com.talrenix.treadclimber.android.STARTSCAN";
	public static final String STOP_TREAD_CLIMBER_SCAN = "com.talrenix.treadclimber.android.STOPSCAN";
	public static final String SUCCESSFUL_END_PAIRING = "com.talrenix.treadclimber.android.SUCCESSFULENDPAIRING";
	public static final String UNABLE_TO_CONNECT = "com.talrenix.treadclimber.android.UNABLETOCONNECT";
	public static final String TREAD_CLIMBER_CONNECTION_ERROR = "com.talrenix.treadclimber.android.CONNECTIONERROR";
	public static final String UNEXPECTED_DISCONNECTION = "com.talrenix.treadclimber.android.UNEXPECTEDDISCONNECT";
	public static final String STOP_SYNC_SERVICE = "com.talrenix.treadclimber.android.STOPSYNCSERVICE";
	public static final String IS_SYNC_FINISHED = "com.talrenix.treadclimber.android.ISSYNCFINISHED";
	public static final String SYNC_FINISHED = "com.talrenix.treadclimber.android.SYNCFINISHED";
	public static final String START_SYNC_PROCESS = "com.talrenix.treadclimber.android.STARTSYNC";
	public static final String SYNC_FAILED = "com.talrenix.treadclimber.android.SYNCFAILED";
	public static final String DISCONNECT_TREAD_CLIMBER = "com.talrenix.treadclimber.android.DISCONNECT";
	public static final String SEND_USER_DATA = "com.talrenix.treadclimber.android.SENDUSERDATA";
	public static final String TREAD_CLIMBER_UPDATE = "com.talrenix.treadclimber.android.TCUPDATE";
	public static final String USER_NUMBER_SELECTED_RECEIVER = "com.talrenix.treadclimber.android.USERSELECTED";
	public static final String NEW_WORKOUTS_LOADED = "com.talrenix.treadclimber.android.NEWWORKOUTSLOADED";
	public static final String DISABLE_SYNC_NOW_BUTTON = "com.talrenix.treadclimber.android.DISABLESYNCBUTTON";
	public static final String ENABLE_SYNC_NOW_BUTTON = "com.talrenix.treadclimber.android.ENABLESYNCBUTTON";
	public static final String GET_TREAD_CLIMBER_PRODUCT_DATA = "com.talrenix.treadclimber.android.GETPRODUCTDATA";
	public static final String ADD_TREAD_CLIMBER = "com.talrenix.treadclimber.android.ADDTREADCLIMBER";
	public static final String CONNECT_TO_TREAD_CLIMBER = "com.talrenix.treadclimber.android.CONNECT";
	/**
	 * Unlike the actions above, these keys have no package prefix; each value simply equals its
	 * constant name.
	 */
	public static final String CONNECTION_FROM_PAIRING_SCREEN = "CONNECTION_FROM_PAIRING_SCREEN";
	public static final String SUCCESSFUL_CONNECTION_FROM_PAIRING_SCREEN = "SUCCESSFUL_CONNECTION_FROM_PAIRING_SCREEN";
	public static final String USER_NUMBER_SELECTED = "USER_NUMBER_SELECTED";
	public static final String IS_MANUAL_SYNC = "IS_MANUAL_SYNC";
	public static final String SHOULD_START_AUTO_SYNC = "SHOULD_START_AUTO_SYNC";
	public static final String CONNECTION_WIZARD_SKIP_EXECUTED = "CONNECTION_WIZARD_SKIP_EXECUTED";
	public static final String STARTED_FROM_CONNECTION_WIZARD = "STARTED_FROM_CONNECTION_WIZARD";
	public static final String UNABLE_TO_GET_BLE = "UNABLE_TO_GET_BLE";

	public static final String ZERO = "0";
	public static final String COLON = ": ";
	public static final String EMPTY_SPACE = " ";
	/**
	 * A regular expression escape matching one whitespace character; with String.split, "12 34"
	 * gives ["12", "34"], but "12  34" gives ["12", "", "34"] because each space splits
	 * separately.
	 */
	public static final String EMPTY_SPACE_SEPARATOR = "\\s";

	/**
	 * Three distinct positions 0 to 2, so they can index a three-element goal array or list.
	 */
	public static final int CALORIES_PER_WORKOUT_GOAL_INDEX = 0;
	public static final int WORKOUTS_PER_WEEK_GOAL_INDEX = 1;
	public static final int TIME_PER_WORKOUT_GOAL_INDEX = 2;

	/**
	 * Converts between seconds and milliseconds, for example 5 s times 1000 gives 5000 ms.
	 */
	public static final int MILLISECONDS_FACTOR = 1000;
	/**
	 * Kilometres per mile, so 3 miles times 1.609344 gives about 4.828 km.
	 */
	public static final float KILOMETERS_FACTOR = 1.609344f;

	/**
	 * The two factors are near reciprocals: 100 m times 3.28084 gives 328.084 ft, and 328.084 ft
	 * times 0.3048 gives about 100 m again.
	 */
	public static final double M_TO_FT_VALUE = 3.28084;
	public static final double FT_TO_M_VALUE = 0.3048;

	/**
	 * Distinct request codes let a result callback tell which started activity is returning.
	 */
	public static final int REQUEST_ENABLE_BT = 1;
	public static final int REQUEST_CODE_MFP = 2;

	/**
	 * An Android application package name, usable to check for or launch that installed app.
	 */
	public static final String TWITTER_APP = "com.twitter.android";

	public static final String MY_FITNESS_PAL_PACKAGE = "com.myfitnesspal.android";
	public static final String MY_FITNESS_PAL_CLIENT_ID = "YOUR_MFP_CLIENT_ID";
	public static final String MY_FITNESS_PAL_EXERCISE_ID = "133476509445997";

	public static final String APP_ID = "YOUR_APP_ID";

	public static final boolean E = true;

}
