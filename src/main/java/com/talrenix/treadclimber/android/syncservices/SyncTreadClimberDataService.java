/*
 * Runs one sync as a chain of local broadcasts: onStartCommand sends GETBLE, and each reply
 * receiver saves what arrived and sends the next request, so control passes between this service
 * and the BLE handler one step at a time. The receivers share mSettings, mDataBaseHelper and
 * mCurrentUser; the user step sets mCurrentUser, which the workout step hands to the award checks.
 * All six receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.talrenix.treadclimber.android.syncservices;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.FitServicesWorkout;
import com.talrenix.treadclimber.android.model.Product;
import com.talrenix.treadclimber.android.model.SyncStatus;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.syncservices.syncserviceshelpers.AwardSyncDataLoaderHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Syncs the connected TreadClimber through BLECallbacksHandlerService, one request at a time:
 * BLE access, status, product data, the user's data (saved before the workouts are asked for),
 * then the new workouts. Each new workout is saved with its row for the fitness services, its
 * week's totals and its awards; then SYNC_IN_PROGRESS is cleared and SYNCFINISHED goes out
 * (SYNCFAILED if saving failed). The service stops on STOPSYNCSERVICE.
 */
public class SyncTreadClimberDataService extends Service {

    public static final String TAG = SyncTreadClimberDataService.class.getSimpleName();
    /**
     * Every action name and the NEWWORKOUTSLOADED extra are this prefix plus a name; the BLE
     * handler must use the same strings.
     */
    private static final String PREFIX = "com.talrenix.treadclimber.android.";

    private SharedPreferences mSettings;
    private DataBaseHelper mDataBaseHelper;
    private User mCurrentUser;

    /**
     * Each receiver handles one reply and sends the next request; a successful BLE lock leads to
     * the status request.
     */
    private BroadcastReceiver bleLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendRequest(new Intent(PREFIX + "GETSTATUS"));
        }
    };

    private BroadcastReceiver treadClimberStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendRequest(new Intent(PREFIX + "GETPRODUCTDATA"));
        }
    };

    private BroadcastReceiver productDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Saved with status EMPTY at this step, so if a later step fails the stored status
                // reads EMPTY instead of the previous sync's result.
                saveProduct((Product) intent.getParcelableExtra("product"), SyncStatus.EMPTY);
                sendRequest(new Intent(PREFIX + "GETUSERDATA").putExtra("USER_INDEX", getUserIndex()));
            } catch (SQLException e) {
                syncFailed(e);
            }
        }
    };

    private BroadcastReceiver userDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The extra keys, including "user data" with its space, must match the ones the
                // BLE handler puts into its intents.
                saveUser((User) intent.getParcelableExtra("user data"));
                sendRequest(new Intent(PREFIX + "GETWORKOUTDATA").putExtra("USER_INDEX", getUserIndex()));
            } catch (SQLException e) {
                syncFailed(e);
            }
        }
    };

    private BroadcastReceiver workoutDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ArrayList<Workout> workouts = intent.getParcelableArrayListExtra("workout");
                // A missing extra and an empty list both mean no new workouts: nothing is saved,
                // the status becomes SUCCESSFUL_NO_WORKOUTS and NEWWORKOUTSLOADED is false.
                boolean newWorkouts = workouts != null && !workouts.isEmpty();
                if (newWorkouts) {
                    saveWorkouts(workouts);
                }
                saveProduct(null, newWorkouts ? SyncStatus.SUCCESSFUL : SyncStatus.SUCCESSFUL_NO_WORKOUTS);
                // Cleared before SYNCFINISHED goes out, so a listener that checks the flag when
                // that broadcast arrives sees false.
                mSettings.edit().putBoolean("SYNC_IN_PROGRESS", false).commit();
                sendRequest(new Intent(PREFIX + "SYNCFINISHED").putExtra(PREFIX + "NEWWORKOUTSLOADED", newWorkouts));
            } catch (SQLException e) {
                syncFailed(e);
            }
        }
    };

    private BroadcastReceiver stopSyncServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this broadcast stops the service; a finished or failed sync leaves it running.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mDataBaseHelper = ((TC200) getApplication()).getCacheManager().getDBHelper();
        // Registering here, before onStartCommand sends the first request, means no reply can
        // arrive before its receiver exists.
        register(bleLockReceiver, "SUCCESSFULBLELOCK");
        register(treadClimberStatusReceiver, "TREADCLIMBERSTATUS");
        register(productDataReceiver, "SENDPRODUCTDATA");
        register(userDataReceiver, "SENDUSERDATA");
        register(workoutDataReceiver, "SENDWORKOUTDATA");
        register(stopSyncServiceReceiver, "STOPSYNCSERVICE");
    }

    private void register(BroadcastReceiver receiver, String action) {
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter(PREFIX + action));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the first request; in this class only the workout step and syncFailed clear
        // it.
        mSettings.edit().putBoolean("SYNC_IN_PROGRESS", true).commit();
        sendRequest(new Intent(PREFIX + "GETBLE"));
        // START_NOT_STICKY: if the process is killed mid-sync, Android does not recreate the
        // service to resume it.
        return START_NOT_STICKY;
    }

    private void sendRequest(Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private int getUserIndex() {
        // Falls back to -1 when no user has been chosen; that value goes into the GETUSERDATA and
        // GETWORKOUTDATA requests unchanged.
        return mSettings.getInt("USER_INDEX", -1);
    }

    /** Keeps one Product row; a null product only records the sync's outcome. */
    private void saveProduct(Product product, SyncStatus status) throws SQLException {
        Dao<Product, Integer> productDao = mDataBaseHelper.getProductDao();
        Product stored = productDao.queryBuilder().queryForFirst();
        // Cases: a null product with a stored row updates that row's status; a null product with
        // no row writes nothing; a new product replaces the stored row, which is deleted first so
        // at most one row remains.
        if (product == null) {
            product = stored;
        } else if (stored != null) {
            productDao.delete(stored);
        }
        if (product != null) {
            product.setmLastSyncStatus(status);
            // createOrUpdate inserts when the id is 0 or not in the table and updates otherwise; a
            // stored row keeps its id, so it is updated in place.
            productDao.createOrUpdate(product);
        }
    }

    /** Replaces the stored data of the same user number. */
    private void saveUser(User user) throws SQLException {
        Dao<User, Integer> userDao = mDataBaseHelper.getNewUserDao();
        List<User> stored = userDao.queryForEq(User.USER_INDEX, user.getmUserTreadClimberIndex());
        if (!stored.isEmpty()) {
            // Without the copied id, createOrUpdate would insert a second row for the same user
            // number; for example, console user 2 stored as row 5 gets id 5 and row 5 is updated.
            user.setmId(stored.get(0).getmId());
        }
        userDao.createOrUpdate(user);
        // Kept for saveWorkouts, which passes it to the award checks; only this method sets it.
        mCurrentUser = user;
    }

    /** The console sends the newest first; they are stored oldest first. */
    private void saveWorkouts(List<Workout> workouts) throws SQLException {
        Dao<Workout, Integer> workoutDao = mDataBaseHelper.getNewWorkoutDao();
        Dao<FitServicesWorkout, Integer> fitServicesWorkoutDao = mDataBaseHelper.getFitServicesWorkoutDao();
        Dao<Award, Integer> awardDao = mDataBaseHelper.getAwardsDao();
        AwardSyncDataLoaderHelper awardsLoader = new AwardSyncDataLoaderHelper(getApplicationContext(), mCurrentUser,
                new WorkoutDaoHelper(workoutDao), workoutDao, awardDao, mDataBaseHelper.getAwardTypeDao(),
                mDataBaseHelper.getWeekDao());
        // Awards won in this sync are found by counting rows before and after: 12 before and 14
        // after sets WON_AWARDS; this method only ever sets the flag to true.
        long awardsBefore = awardDao.countOf();
        // With three workouts sent as [C, B, A], newest first, i runs 2, 1, 0 and stores A, B, C;
        // each workout's week and awards are worked out after every older workout of the batch is
        // already stored.
        for (int i = workouts.size() - 1; i >= 0; i--) {
            // The writes are not in a transaction: if one throws partway, the workouts already
            // stored stay stored and the exception goes on to syncFailed.
            Workout workout = workouts.get(i);
            // Creating the workout first gives it its generated id, which the FitServicesWorkout
            // row then stores as its link.
            workoutDao.create(workout);
            fitServicesWorkoutDao.create(new FitServicesWorkout(workout));
            awardsLoader.updateWeekTable(workout);
            awardsLoader.checkForAwards(workout);
        }
        if (awardDao.countOf() > awardsBefore) {
            mSettings.edit().putBoolean("WON_AWARDS", true).commit();
        }
    }

    private void syncFailed(SQLException e) {
        Log.e(TAG, "Sync failed", e);
        // Clears the flag just as success does, but the product status stays EMPTY and listeners
        // receive SYNCFAILED instead.
        mSettings.edit().putBoolean("SYNC_IN_PROGRESS", false).commit();
        sendRequest(new Intent(PREFIX + "SYNCFAILED"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{bleLockReceiver, treadClimberStatusReceiver,
                productDataReceiver, userDataReceiver, workoutDataReceiver, stopSyncServiceReceiver}) {
            manager.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }
}
