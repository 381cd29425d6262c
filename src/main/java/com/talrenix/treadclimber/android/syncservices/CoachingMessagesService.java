/*
 * Rebuilds the table of active coaching messages on a background thread each time the service is
 * started. onCreate loads the DAO helpers and the distance unit, then starts a HandlerThread. Each
 * onStartCommand posts one message to it, and the handler clears the active-message table and runs
 * four checks in a fixed order: inactivity, an untried workout type, three similar distances and
 * three similar times. Each check adds active messages through CoachingMessagesDaoHelper, and the
 * encourage check also removes them. When the checks finish, a local broadcast goes out and the
 * service stops itself.
 */
package com.talrenix.treadclimber.android.syncservices;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.dataaccess.CoachingMessagesDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.ActiveCoachingMessage;
import com.talrenix.treadclimber.android.model.CoachingMessage;
import com.talrenix.treadclimber.android.model.CoachingMsgType;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.model.WorkoutType;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class CoachingMessagesService extends Service {
	public static final String COACHING_MSG_DATA_SERVICE = "COACHING_MESSAGES_SERVICE";

	/**
	 * Miles added to the shortest of the last three distances; the other two distances must not
	 * exceed the result.
	 */
	private static final double DISTANCE_TOLERANCE = 0.25;
	/**
	 * Seconds added to the shortest of the last three elapsed times; the other two times must not
	 * exceed the result.
	 */
	private static final int TIME_TOLERANCE_IN_SECONDS = 60;

	public static final String TAG = CoachingMessagesService.class.getSimpleName();

	private Dao<Workout, Integer> mWorkoutDao;
	private Dao<CoachingMessage, Integer> mCoachingMessageDao;
	private Dao<ActiveCoachingMessage, Integer> mActiveCoachingMessageDao;

	private WorkoutDaoHelper mWorkoutDaoHelper;
	private CoachingMessagesDaoHelper mCoachingMsgDaoHelper;

	private DataBaseHelper mDataBaseHelper;
	private CacheManager mCacheManager;

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	/**
	 * Read once in onCreate, so a later change to the setting only takes effect after the service
	 * is created again.
	 */
	private int mCurrentUnit;
	private SharedPreferences mSettings;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Both calls must come before the first start message is handled. Every check runs there,
		// and those use the DAO helpers and mCurrentUnit.
		initDataBaseElements();
		getSharedPreferences();

		// onStartCommand runs on the main thread, so the database work goes to this background
		// thread instead.
		HandlerThread thread = new HandlerThread(COACHING_MSG_DATA_SERVICE, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}
	
	private void getSharedPreferences() {
		mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
		// Reads 0 (miles) when the setting was never stored, as the screens do. Any other value
		// selects the kilometre distance message.
		mCurrentUnit = mSettings.getInt("UNITS_SETTINGS", 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request becomes one message, and the handler thread processes them in turn,
		// so two check runs never overlap.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);

		// START_NOT_STICKY - Do not recreate the service unless there are
		// pending intents to deliver. This is the safest option to avoid
		// running your service when not necessary and when your application
		// can simply restart any unfinished jobs.
		return START_NOT_STICKY;
	}

	private void initDataBaseElements() {
		mCacheManager = ((TC200) getApplication()).getCacheManager();
		mDataBaseHelper = mCacheManager.getDBHelper();

		// On SQLException the stack trace is printed; fields assigned before the failure keep
		// their values and the rest stay null.
		try {
			mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
			mCoachingMessageDao = mDataBaseHelper.getCoachingMessageDao();
			mActiveCoachingMessageDao = mDataBaseHelper.getActiveCoachingMessageDao();

			mWorkoutDaoHelper = new WorkoutDaoHelper(mWorkoutDao);
			mCoachingMsgDaoHelper = new CoachingMessagesDaoHelper(getApplicationContext(), mCoachingMessageDao,
					mActiveCoachingMessageDao);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void checkForFiveDaysWithoutWorkouts() {
		// With no stored workout there is nothing to measure from, so no message is added.
		Workout last = mWorkoutDaoHelper.getLastWorkout();

		if (last == null) {
			return;
		}

		// Fires once five full days have passed since the last workout: a workout at noon
		// qualifies from noon five days later, not at midnight.
		if (last.getmWorkoutDate().plusDays(5).isBefore(new DateTime())) {
			mCoachingMsgDaoHelper.createActiveCoachingMessage(CoachingMsgType.NO_WORKOUTS_IN_FIVE_DAYS);
		}
	}

	/**
	 * Just Walk is only counted as a prerequisite; it is never the type being encouraged.
	 */
	private void checkForNewWorkoutProgramEncourageCoachingMessages() {
		int calorieWorkouts = mWorkoutDaoHelper.getWorkoutTypeCount(WorkoutType.CALORIE_GOAL);
		int justWalkWorkouts = mWorkoutDaoHelper.getWorkoutTypeCount(WorkoutType.JUST_WALK);
		int timeWorkouts = mWorkoutDaoHelper.getWorkoutTypeCount(WorkoutType.TIME_GOAL);
		int distanceWorkouts = mWorkoutDaoHelper.getWorkoutTypeCount(WorkoutType.DISTANCE_GOAL);
		int intervalWorkouts = mWorkoutDaoHelper.getWorkoutTypeCount(WorkoutType.INTERVAL);

		checkEncourageMessage(intervalWorkouts, calorieWorkouts, justWalkWorkouts, timeWorkouts, distanceWorkouts,
				CoachingMsgType.ENCOURAGE_INTERVAL_WORKOUT);
		checkEncourageMessage(calorieWorkouts, intervalWorkouts, justWalkWorkouts, timeWorkouts, distanceWorkouts,
				CoachingMsgType.ENCOURAGE_CALORIE_WORKOUT);
		checkEncourageMessage(timeWorkouts, calorieWorkouts, justWalkWorkouts, intervalWorkouts, distanceWorkouts,
				CoachingMsgType.ENCOURAGE_TIME_WORKOUT);
		checkEncourageMessage(distanceWorkouts, calorieWorkouts, justWalkWorkouts, timeWorkouts, intervalWorkouts,
				CoachingMsgType.ENCOURAGE_DISTANCE_WORKOUT);
	}

	private void checkEncourageMessage(int workoutTypeToEncourage, int workoutType1, int workoutType2,
			int workoutType3, int workoutType4, CoachingMsgType coachingMsgType) {
		// The message is created only if the encouraged type was never used and every other type
		// was. With counts interval 0, calorie 2, walk 1, time 3 and distance 1, the interval
		// message is created; if any of the other four counts were 0, it would be deleted instead.
		if ((workoutTypeToEncourage == 0) && (workoutType1 > 0) && (workoutType2 > 0) && (workoutType3 > 0)
				&& (workoutType4 > 0)) {
			mCoachingMsgDaoHelper.createActiveCoachingMessage(coachingMsgType);
		} else {
			mCoachingMsgDaoHelper.deleteActiveCoachingMessageIfExists(coachingMsgType);
		}
	}

	private void checkForDistanceCoachingMessage() {
		List<Workout> lastThreeWorkouts = mWorkoutDaoHelper.getLastWorkouts(3L);

		// Ascending by distance, so index 0 holds the shortest of the three workouts.
		Collections.sort(lastThreeWorkouts, new Comparator<Workout>() {
			@Override
			public int compare(Workout workout1, Workout workout2) {
				return workout1.getmDistance() < workout2.getmDistance() ? -1 : 1;
			}
		});

		validateDistanceCoachingMessage(lastThreeWorkouts);
	}

	private void validateDistanceCoachingMessage(List<Workout> workoutsList) {
		// With fewer than three stored workouts there is no streak to judge.
		if (workoutsList.size() != 3) {
			return;
		}

		// The shortest workout must reach 2 miles, so after sorting all three are at least that
		// long.
		if (Util.getWorkoutDistanceInMiles(workoutsList.get(0)) < 2) {
			return;
		}

		// Example: 3.0, 3.2 and 3.25 miles give a limit of 3.25, nothing exceeds it, and the
		// message is created; a 3.3 mile workout would prevent it.
		double distance1 = Util.getWorkoutDistanceInMiles(workoutsList.get(0)) + DISTANCE_TOLERANCE;

		if ((Util.getWorkoutDistanceInMiles(workoutsList.get(1)) > distance1)
				|| Util.getWorkoutDistanceInMiles(workoutsList.get(2)) > distance1) {
			return;
		}

		createNewCoachingMessageType();
	}

	/**
	 * Unit 0 selects the miles message. Every other value selects kilometres.
	 */
	private void createNewCoachingMessageType() {
		if(mCurrentUnit == 0) {
			mCoachingMsgDaoHelper.createActiveCoachingMessage(CoachingMsgType.THREE_DISTANCE_WORKOUTS_ROW_MILES);
		} else {
			mCoachingMsgDaoHelper.createActiveCoachingMessage(CoachingMsgType.THREE_DISTANCE_WORKOUTS_ROW_KM);
		}
	}

	private void checkForTimeCoachingMessage() {
		List<Workout> lastThreeWorkouts = mWorkoutDaoHelper.getLastWorkouts(3L);

		// Ascending by elapsed time, so index 0 holds the shortest workout.
		Collections.sort(lastThreeWorkouts, new Comparator<Workout>() {
			@Override
			public int compare(Workout workout1, Workout workout2) {
				return workout1.getmElapsedTime() < workout2.getmElapsedTime() ? -1 : 1;
			}
		});

		validateTimeCoachingMessage(lastThreeWorkouts);
	}

	private void validateTimeCoachingMessage(List<Workout> workoutsList) {
		if (workoutsList.size() != 3) {
			return;
		}

		// Example: 1800, 1830 and 1860 seconds give a limit of 1860, so the message is created;
		// 1861 would prevent it.
		int workout1 = workoutsList.get(0).getmElapsedTime() + TIME_TOLERANCE_IN_SECONDS;

		if ((workoutsList.get(1).getmElapsedTime() > workout1) || (workoutsList.get(2).getmElapsedTime() > workout1)) {
			return;
		}

		mCoachingMsgDaoHelper.createActiveCoachingMessage(CoachingMsgType.THREE_TIME_WORKOUTS_ROW);
	}

	/**
	 * Local receivers use this broadcast to learn that the active-message table has been rebuilt.
	 */
	private void sendCoachingMsgCheckingIsDoneBroadcast() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Constants.COACHING_MSG_CHECKING_DONE);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
		
		Log.d(TAG, "DEBUG - COACHING MSG SERVICE FINISHED...");
		// Stops the service after each completed run.
		stopSelf();
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "DEBUG - COACHING MSG SERVICE STARTED...");
			// The reset comes first, so a message from an earlier run does not survive once its
			// condition no longer holds.
			mDataBaseHelper.resetActiveCoachingMessagesTable();
			
			checkForFiveDaysWithoutWorkouts();
			checkForNewWorkoutProgramEncourageCoachingMessages();
			checkForDistanceCoachingMessage();
			checkForTimeCoachingMessage();
			
			sendCoachingMsgCheckingIsDoneBroadcast();
		}
	}

	@Override
	public void onDestroy() {
		// Ends the handler thread's loop so the thread can finish when the service goes away.
		mServiceLooper.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
