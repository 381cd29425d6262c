/*
 * Runs the launch screen: it hides the system bars, shows a toast when award types are about to be
 * rebuilt, and on resume starts LoadDataTask unless one is already running. In the background the
 * task records a first run or database version change in shared preferences, then seeds award
 * types, applies the award-type update and seeds coaching messages, in that order. The update
 * needs the AwardsUpdater that the award seeding step builds. Back on the main thread it waits
 * until at least SPLASH_TIME has passed since the task began, then routes to the main screen, the
 * tutorial or the connection wizard from stored flags and closes the splash.
 */
package com.talrenix.treadclimber.android.controller.activity;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connection.ConnectionActivity;
import com.talrenix.treadclimber.android.dataaccess.CoachingMessagesDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsUpdater;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.ActiveCoachingMessage;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.model.CoachingMessage;
import com.talrenix.treadclimber.android.syncservices.BLECallbacksHandlerService;
import com.talrenix.treadclimber.android.util.Constants;

import java.sql.SQLException;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

/**
 * Shows the Splash Screen.
 *
 */
public class SplashActivity extends BaseActivity {

    public static final String TAG = LauncherActivity.class.getSimpleName();
    /**
     * Minimum time in milliseconds the splash stays visible, measured from when the background
     * work starts.
     */
    private static final long SPLASH_TIME = 1500;
    private static final String APP_ID = "YOUR_HOCKEYAPP_APP_ID";
    private CacheManager mCacheManager;
    private Dao<Award, Integer> mAwardsDao;
    private Dao<AwardType, Integer> mAwardsTypeDao;
    private AwardsDaoHelper mAwardsDaoHelper;
    private AwardsUpdater mAwardsUpdater;
    private SharedPreferences mSharedPreferences;
    /**
     * Written in doInBackground on the worker thread and read in startNextActivity on the main
     * thread; AsyncTask makes those writes visible to onPostExecute and to code it posts.
     */
    private boolean mIsFirstTimeAppExecutes;
    /**
     * Non-null while a load is running, so a pause and resume does not start a second load;
     * onPostExecute clears it.
     */
    private LoadDataTask mLoadDataTask;
    private DataBaseHelper mDataBaseHelper;
    private Dao<CoachingMessage, Integer> mCoachingMessageDao;
    private Dao<ActiveCoachingMessage, Integer> mActiveCoachingMessageDao;
    private CoachingMessagesDaoHelper mCoachingMessageDaoHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideNavigationBar();

        setContentView(R.layout.activity_splash);
        mIsFirstTimeAppExecutes = false;
        // The load task writes this preference file and startNextActivity reads it, so key names
        // must match across those methods.
        mSharedPreferences = getSharedPreferences("TREAD_CLIMBER_PREFERENCES",
                Context.MODE_PRIVATE);


        // Reads mSharedPreferences, so it must stay after the assignment above.
        showDatabasUpdateToastIfNeeded();
        mCacheManager = new CacheManager(this);
        // The load task gets every DAO from this helper, so it must be set before onResume starts
        // the task.
        mDataBaseHelper = mCacheManager.getDBHelper();

    }

    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        // The two flags are OR-ed, so the navigation bar and the status bar are both hidden.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void showDatabasUpdateToastIfNeeded(){
        int oldAwardTypesVersion =  mSharedPreferences.getInt("AWARD_TYPES_VERSION", 2);
        boolean isAwardTypesFirstUpdate =  mSharedPreferences.getBoolean("AWARD_TYPES_FIRST_UPDATE_KEY", true);
        // With the defaults (version 2, flag true), a fresh install shows the toast; once
        // updateAwardTypes stores 2 and false, it stops appearing.
        if(2 > oldAwardTypesVersion || isAwardTypesFirstUpdate){
            Toast.makeText(getApplicationContext(),
                    getString(R.string.updating_database),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UpdateManager.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers crash reporting on every resume; the listener returns true, so any crash
        // reports found are uploaded without asking the user.
        checkForCrashes();

        if (mLoadDataTask == null) {
            mLoadDataTask = new LoadDataTask();
            mLoadDataTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    private void checkForCrashes() {
        CrashManager.register(this, APP_ID, new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });

    }

    private void startNextActivity() {
        // A splash the user left (onStop finishes it) opens nothing.
        if (isFinishing()) {
            return;
        }
        // A saved default device takes priority: with it set, even a first run goes straight to
        // MainActivity; without it, a first run opens the tutorial and any later launch opens the
        // connection wizard.
        boolean hasDefaultDeviceSet = mSharedPreferences.getBoolean("HAS_DEFAULT_DEVICE_SET", false);

        if (hasDefaultDeviceSet) {
            startMainActivity();
            // The service starts only on the route to MainActivity, alongside the auto-sync extra
            // that activity receives.
            startBLECallbacksHandlerService();

        } else if (mIsFirstTimeAppExecutes) {
            startTutorialActivity();
        } else {
            startConnectionWizardActivity();
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // Tells MainActivity to begin syncing on its own, since a default device is already known.
        intent.putExtra(Constants.SHOULD_START_AUTO_SYNC, true);
        startActivity(intent);
    }

    private void createAwardTypesInDatabase() {

        try {
            mAwardsDao = mDataBaseHelper.getAwardsDao();
            mAwardsTypeDao = mDataBaseHelper.getAwardTypeDao();
            mAwardsDaoHelper = new AwardsDaoHelper(getApplicationContext(), mAwardsDao, mAwardsTypeDao);
            // Created here so updateAwardTypes can use it; it shares both award DAOs with the
            // helper above. If either DAO getter throws, it stays null.
            mAwardsUpdater = new AwardsUpdater(getApplicationContext(), mAwardsTypeDao, mAwardsDao, mCacheManager);
            mAwardsDaoHelper.createAllAwardTypes();

        } catch (SQLException e) {
            e.printStackTrace();

        }

    }

    private void updateAwardTypes() {
        int oldAwardTypesVersion =  mSharedPreferences.getInt("AWARD_TYPES_VERSION", 2);
        boolean isAwardTypesFirstUpdate =  mSharedPreferences.getBoolean("AWARD_TYPES_FIRST_UPDATE_KEY", true);
        // The same test as showDatabasUpdateToastIfNeeded, so the toast appears exactly when this
        // update will run. A missing version defaults to 2, so a fresh install gets here only
        // through the first-update flag.
        // Without the updater (its DAOs failed) nothing is stored, so the next launch tries again.
        if(mAwardsUpdater != null && (2 > oldAwardTypesVersion || isAwardTypesFirstUpdate)){
            mAwardsUpdater.executeAwardUpdates();
            // commit blocks until the value is written; this code runs on the task's worker
            // thread, not the UI thread.
            mSharedPreferences.edit().putInt("AWARD_TYPES_VERSION", 2).commit();
            mSharedPreferences.edit().putBoolean("AWARD_TYPES_FIRST_UPDATE_KEY", false).commit();
        }

    }


    private void createCoachingMessagesInDatabase() {

        try {
            mCoachingMessageDao = mDataBaseHelper.getCoachingMessageDao();
            mActiveCoachingMessageDao = mDataBaseHelper.getActiveCoachingMessageDao();
            // Unlike the award helpers, which receive the application context, this helper
            // receives the activity itself.
            mCoachingMessageDaoHelper = new CoachingMessagesDaoHelper(this, mCoachingMessageDao, mActiveCoachingMessageDao);
            mCoachingMessageDaoHelper.createAllCoachingMessages();

        } catch (SQLException e) {
            e.printStackTrace();

        }

    }


    private void startBLECallbacksHandlerService() {
        Intent bleServiceIntent = new Intent(getApplicationContext(), BLECallbacksHandlerService.class);
        startService(bleServiceIntent);
    }

    private void startTutorialActivity() {
        Intent intent = new Intent(SplashActivity.this, TutorialActivity.class);
        startActivity(intent);
    }


    private void startConnectionWizardActivity() {
        Intent intent = new Intent(SplashActivity.this, ConnectionActivity.class);
        startActivity(intent);
    }

    private class LoadDataTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... params) {

            // Returned so onPostExecute can subtract it and know how long the background work
            // took.
            long startTime = System.currentTimeMillis();
            // Missing keys count as a fresh install (FIRST_RUN defaults to true) but not as an old
            // schema (DATABASE_VERSION defaults to DataBaseHelper.DATABASE_VERSION).
            boolean isFirstRun = mSharedPreferences.getBoolean("FIRST_RUN", true);
            int databaseVersion= mSharedPreferences.getInt("DATABASE_VERSION", DataBaseHelper.DATABASE_VERSION);
            // Example: a stored version of 3 with a current DATABASE_VERSION of 4 counts as a
            // first run, so the tutorial is shown unless a default device is set.
            if (isFirstRun || databaseVersion < DataBaseHelper.DATABASE_VERSION) {
                mIsFirstTimeAppExecutes = true;
                mSharedPreferences.edit().putBoolean("FIRST_RUN", false).apply();
                mSharedPreferences.edit().putInt("DATABASE_VERSION", DataBaseHelper.DATABASE_VERSION).apply();
            }
            // Must run before updateAwardTypes, because that method skips its work when this step
            // leaves mAwardsUpdater null.
            createAwardTypesInDatabase();
            updateAwardTypes();
            createCoachingMessagesInDatabase();
            return startTime;
        }

        @Override
        protected void onPostExecute(Long startTime) {
            super.onPostExecute(startTime);
            long elapseTime = System.currentTimeMillis() - startTime;

            // Example: if the work took 2000 ms, routing happens at once; if it took 400 ms,
            // routing is delayed 1100 ms, giving 1500 ms in total.
            if (elapseTime >= SPLASH_TIME) {
                startNextActivity();
                finish();
            } else {
                // onPostExecute runs on the main thread, so this Handler uses the main looper and
                // the delayed routing also runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startNextActivity();
                        finish();
                    }
                }, SPLASH_TIME - elapseTime);
            }
            // Cleared as soon as the work finishes, even if routing is still pending on the
            // Handler.
            mLoadDataTask = null;
        }
    }

}
