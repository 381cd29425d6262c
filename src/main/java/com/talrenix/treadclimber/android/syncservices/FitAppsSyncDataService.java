/*
 * Uploads workouts not yet marked as synced to one of three fitness services, with one service
 * chosen by each start intent. The static start methods set an action on the intent, and
 * IntentService delivers the intents one at a time to onHandleIntent on its worker thread. Each
 * action reads the preferences, gets the FitServicesWorkout DAO, and queries the unsynced rows for
 * its service, newest first. It then hands those rows to that service's communication class. The
 * shared preference flags IS_*_SYNC_IN_PROGRESS are cleared here when the query fails or finds
 * nothing; for Google Fit they are also cleared after the rows are marked.
 */
package com.talrenix.treadclimber.android.syncservices;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.googlefitcommunication.GoogleFitCommunication;
import com.talrenix.treadclimber.android.model.FitServicesWorkout;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.networking.BowflexCommunication.BowflexCommunication;
import com.talrenix.treadclimber.android.networking.myfitnesspalcommunication.MyFitnessPalCommunication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The {@code FitAppsSyncDataService} is used to manage a thread in
 * background which will be in charge to look up the workouts not yet synced
 * and send them to the corresponding service.
 * 
 * 
 */
public class FitAppsSyncDataService extends IntentService {
	public static final String TAG = FitAppsSyncDataService.class.getSimpleName();

	/**
	 * These action strings are matched in handleIntentAction; an intent carrying any other action
	 * does nothing.
	 */
	private static final String ACTION_SYNC_WITH_GOOGLE_FIT = "com.talrenix.treadclimber.android.syncservices.action.SYNCGOOGLEFIT";
	private static final String ACTION_SYNC_WITH_MY_FITNESS_PAL = "com.talrenix.treadclimber.android.syncservices.action.SYNCMYFITNESSPAL";
	private static final String ACTION_SYNC_WITH_BOWFLEX_CONNECT = "com.talrenix.treadclimber.."
			+ "syncservices.action.BOWFLEXCONNECT";

	private CacheManager mCacheManager;
	private DataBaseHelper mDataBaseHelper;
	private Dao<FitServicesWorkout, Integer> mFitServicesWorkoutDao;

	private List<FitServicesWorkout> mWorkoutsToSyncWithGoogleFit;
	private List<FitServicesWorkout> mWorkoutsToSyncWithMFP;
	private List<FitServicesWorkout> mWorkoutsToSyncWithBowflex;

	private SharedPreferences mSettings;

	/**
	 * Repeated calls queue more intents, which the service handles one after another on a single
	 * worker thread.
	 */
	public static void startSyncWithGoogleFitAction(Context context) {
		Log.d(TAG, "DEBUG - STARTED FIT SYNC DATA SERVICE");
		Intent intent = new Intent(context, FitAppsSyncDataService.class);
		intent.setAction(ACTION_SYNC_WITH_GOOGLE_FIT);
		context.startService(intent);
	}

	public static void startSyncWithMyFitnessPalAction(Context context) {
		Log.d(TAG, "DEBUG - STARTED FIT SYNC DATA SERVICE");
		Intent intent = new Intent(context, FitAppsSyncDataService.class);
		intent.setAction(ACTION_SYNC_WITH_MY_FITNESS_PAL);
		context.startService(intent);
	}

	public static void startSyncWithBowflexAction(Context context) {
		Log.d(TAG, "DEBUG - STARTED BOWFLEX SYNC DATA SERVICE");
		Intent intent = new Intent(context, FitAppsSyncDataService.class);
		intent.setAction(ACTION_SYNC_WITH_BOWFLEX_CONNECT);
		context.startService(intent);
	}

	public FitAppsSyncDataService() {
		super(FitAppsSyncDataService.TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			handleIntentAction(intent);
		}
	}

	private void handleIntentAction(Intent intent) {
		final String action = intent.getAction();

		// Calling equals on the constant means a null action matches no branch and does not throw.
		if (ACTION_SYNC_WITH_GOOGLE_FIT.equals(action)) {
			executeSyncWithGoogleFit();
		} else if (ACTION_SYNC_WITH_MY_FITNESS_PAL.equals(action)) {
			executeSyncWithMyFitnessPal();
		} else if (ACTION_SYNC_WITH_BOWFLEX_CONNECT.equals(action)) {
			executeSyncWithBowflexConnect();
		}
	}

	private void executeSyncWithGoogleFit() {
		// Preferences and the DAO are loaded again for every intent rather than once in onCreate.
		mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
		initDataBaseElements();
		getWorkoutsListToSyncWithGoogleFit();
		handleSyncGoogleFitAction();
	}

	private void executeSyncWithMyFitnessPal() {
		mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
		initDataBaseElements();
		getWorkoutsListToSyncWithMyFitnessPal();
		handleSyncMyFitnessPalAction();
	}

	private void executeSyncWithBowflexConnect() {
		mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
		initDataBaseElements();
		getWorkoutsListToSyncWithBowflexConnect();
		handleSyncBowflexConnectAction();
	}

	/**
	 * On SQLException only the stack trace is printed, and the DAO field keeps any earlier value.
	 */
	private void initDataBaseElements() {
		mCacheManager = ((TC200) getApplication()).getCacheManager();
		mDataBaseHelper = mCacheManager.getDBHelper();

		try {
			mFitServicesWorkoutDao = mDataBaseHelper.getFitServicesWorkoutDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void getWorkoutsListToSyncWithGoogleFit() {
		try {
			// Selects rows with is_synced_google_fit false and a non-null workout reference,
			// newest workout date first.
			mWorkoutsToSyncWithGoogleFit = mFitServicesWorkoutDao.queryBuilder().orderBy(Workout.WORKOUT_DATE, false)
					.where().eq("is_synced_google_fit", false).and().isNotNull(Workout.WORKOUT).query();
		} catch (SQLException e) {
			// On failure the flag is cleared and the list is emptied, so handleSyncGoogleFitAction
			// takes its empty branch.
			mSettings.edit().putBoolean("IS_GOOGLE_FIT_SYNC_IN_PROGRESS", false).commit();
			mWorkoutsToSyncWithGoogleFit = new ArrayList<FitServicesWorkout>();
			e.printStackTrace();
		}
	}

	private void getWorkoutsListToSyncWithMyFitnessPal() {
		try {
			mWorkoutsToSyncWithMFP = mFitServicesWorkoutDao.queryBuilder().orderBy(Workout.WORKOUT_DATE, false).where()
					.eq("is_synced_my_fitness_pal", false).and().isNotNull(Workout.WORKOUT).query();
		} catch (SQLException e) {
			mSettings.edit().putBoolean("IS_MFP_SYNC_IN_PROGRESS", false).commit();
			mWorkoutsToSyncWithMFP = new ArrayList<FitServicesWorkout>();
			e.printStackTrace();
		}
	}

	private void getWorkoutsListToSyncWithBowflexConnect() {
		try {
			mWorkoutsToSyncWithBowflex = mFitServicesWorkoutDao.queryBuilder().orderBy(Workout.WORKOUT_DATE, false).where()
					.eq("is_synced_bowflex", false).and().isNotNull(Workout.WORKOUT).query();
		} catch (SQLException e) {
			mSettings.edit().putBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", false).commit();
			mWorkoutsToSyncWithBowflex = new ArrayList<FitServicesWorkout>();
			e.printStackTrace();
		}
	}

	private void handleSyncGoogleFitAction() {
		// A null or empty list sends nothing and only clears the in-progress flag.
		if ((mWorkoutsToSyncWithGoogleFit != null) && (mWorkoutsToSyncWithGoogleFit.size() > 0)) {
			Log.d(TAG, "DEBUG - SENDING NEW WORKOUTS TO GOOGLE FIT");
			GoogleFitCommunication googleFitCommunication = new GoogleFitCommunication(getApplicationContext());
			googleFitCommunication.syncWorkoutDataWithGoogleFit(mWorkoutsToSyncWithGoogleFit);
			// Marking runs on this same thread after the sync call returns.
			markWorkoutsAsSyncedWithGoogleFit();
		} else {
			mSettings.edit().putBoolean("IS_GOOGLE_FIT_SYNC_IN_PROGRESS", false).commit();
		}
	}

	private void markWorkoutsAsSyncedWithGoogleFit() {
		Log.d(TAG, "DEBUG - MARKING WORKOUTS SYNCED WITH GOOGLE FIT");
		for (FitServicesWorkout SyncedWorkout : mWorkoutsToSyncWithGoogleFit) {
			try {
				// Read again first, so that another service's mark made meanwhile stays.
				mFitServicesWorkoutDao.refresh(SyncedWorkout);
				// The flag is set after the refresh, so the update writes this column together
				// with freshly read values for the others.
				SyncedWorkout.setmIsSyncedWithGoogleFit(true);
				mFitServicesWorkoutDao.update(SyncedWorkout);
			} catch (SQLException e) {
				Log.d(TAG, "DEBUG - Update table error, google fit workout marked as Not Synced with GF");
				e.printStackTrace();
			}
		}

		// The flag is cleared after the loop even if some rows failed to update.
		mSettings.edit().putBoolean("IS_GOOGLE_FIT_SYNC_IN_PROGRESS", false).commit();
	}

	private void handleSyncMyFitnessPalAction() {
		if ((mWorkoutsToSyncWithMFP != null) && (mWorkoutsToSyncWithMFP.size() > 0)) {
			Log.d(TAG, "DEBUG - SENDING NEW WORKOUTS TO MYFITNESSPAL FIT");
			// On this branch the class neither marks these rows nor clears
			// IS_MFP_SYNC_IN_PROGRESS; the DAO is passed along with the list.
			MyFitnessPalCommunication myFitnessPalCommunication = new MyFitnessPalCommunication(
					getApplicationContext(), mWorkoutsToSyncWithMFP, mFitServicesWorkoutDao);
			myFitnessPalCommunication.syncWorkoutsToMyFitnessPal();
		} else {
			mSettings.edit().putBoolean("IS_MFP_SYNC_IN_PROGRESS", false).commit();
		}
	}

	private void handleSyncBowflexConnectAction() {
		if ((mWorkoutsToSyncWithBowflex != null) && (mWorkoutsToSyncWithBowflex.size() > 0)) {
			Log.d(TAG, "DEBUG - SENDING NEW WORKOUTS TO BOWFLEX");
			// As with MyFitnessPal, the list and the DAO go to the communication object, and this
			// branch leaves IS_BOWFLEX_SYNC_IN_PROGRESS untouched.
			BowflexCommunication bowflexCommunication = new BowflexCommunication(getApplicationContext(),
					mWorkoutsToSyncWithBowflex, mFitServicesWorkoutDao);
			bowflexCommunication.syncWorkoutsWithBowflexConnect();
		} else {
			mSettings.edit().putBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", false).commit();
		}
	}
}
