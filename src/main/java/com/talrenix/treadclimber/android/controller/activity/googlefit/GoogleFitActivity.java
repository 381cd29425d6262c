/*
 * Google Fit settings screen for workouts. It lists local workout rows not yet marked as sent to
 * Google Fit, and either sends them through GoogleFitCommunication and flags them as synced, or
 * offers to disconnect. onCreate sets up the DAO, runs the query, reads preferences and the launch
 * flag, and only then builds the views that depend on them. The sync list is shared: the sync
 * button's handler reads it, and the marking step rebuilds it. Four switches mirror boolean
 * preference keys, and every switch change rewrites all four keys.
 */
package com.talrenix.treadclimber.android.controller.activity.googlefit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.googlefitcommunication.GoogleFitCommunication;
import com.talrenix.treadclimber.android.model.FitServicesWorkout;
import com.talrenix.treadclimber.android.model.Workout;

import java.sql.SQLException;
import java.util.List;

public class GoogleFitActivity extends BaseActivity {
    public static final String TAG = GoogleFitActivity.class.getSimpleName();
    /**
     * Intent extra key whose string value becomes the toolbar title text.
     */
    public static final String TITLE = "TITLE";

    private TextView mToolbarTitle;

    // Views
    private Button mBtnDisconnect;
    private CircularProgressButton mBtnSyncProgress;
    private SwitchCompat mSwitchTime;
    private SwitchCompat mSwitchCalories;
    private SwitchCompat mSwitchAvgHeartRate;
    private SwitchCompat mSwitchDistance;

    // Model
    private List<FitServicesWorkout> mWorkoutsToSyncList;

    // Managers and Helpers
    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    /**
     * Stays null if getFitServicesWorkoutDao throws, since that SQLException is only printed.
     */
    private Dao<FitServicesWorkout, Integer> mFitServicesWorkoutDao;

    // Misc
    private SharedPreferences mSettings;
    /**
     * Copied from the launch extra GOOGLE_FIT_SYNC. It picks which of the two buttons initButtons
     * shows.
     */
    private boolean mSync;
    private android.support.v7.widget.Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_fit);

        initDataBaseElements();
        // Must run after initDataBaseElements, because the query uses the DAO created there. The
        // list is read again after each sync.
        getWorkoutsListToSync();

        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        // A missing GOOGLE_FIT_SYNC key yields false, which shows the disconnect button instead of
        // the sync button.
        mSync = getIntent().getExtras().getBoolean("GOOGLE_FIT_SYNC", false);

        setupToolbar();
        initButtons();
        initSwitches();
        // Runs after initSwitches, so keys that were absent get written with the true default the
        // switches were given. On a first launch, this stores true under all four keys.
        saveCurrentSwitchesStateInPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // commit writes synchronously, so the flag is stored before onResume returns, on every
        // return to the foreground.
        mSettings.edit().putBoolean("IS_NAVIGATION_FROM_OTHER_ACTIVITY", true).commit();
    }

    private void initDataBaseElements() {
        mCacheManager = ((TC200) getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        try {
            mFitServicesWorkoutDao = mDataBaseHelper.getFitServicesWorkoutDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects rows whose is_synced_google_fit column is false and whose Workout.WORKOUT column is
     * not null. If the query throws, the field keeps its previous list, which is null on the first
     * call.
     */
    private void getWorkoutsListToSync() {
        try {
            mWorkoutsToSyncList = mFitServicesWorkoutDao.queryBuilder()
                    .where()
                    .eq("is_synced_google_fit", false)
                    .and()
                    .isNotNull(Workout.WORKOUT)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        // getSupportActionBar is valid only after setSupportActionBar has installed the toolbar on
        // the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        String title = getIntent().getStringExtra(TITLE);

        mToolbarTitle.setText(title);
    }

    private void initButtons() {
        mBtnDisconnect = (Button) findViewById(R.id.button_google_fit_desconnect);
        // With indeterminate mode on, progress values between 1 and 99 show a spinning ring. 0 is
        // the idle state and 100 is the completed state.
        mBtnSyncProgress = (CircularProgressButton) findViewById(R.id.button_google_fit_sync);

        // Shows either the sync button or the disconnect button, depending on the sync flag
        // passed to this activity
        mBtnSyncProgress.setIndeterminateProgressMode(true);
        if (mSync) {
            mBtnSyncProgress.setVisibility(View.VISIBLE);
            mBtnDisconnect.setVisibility(View.INVISIBLE);
        } else {
            mBtnSyncProgress.setVisibility(View.INVISIBLE);
            mBtnDisconnect.setVisibility(View.VISIBLE);
        }
        setButtonsOnClickListener();
    }

    private void setButtonsOnClickListener() {
        mBtnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnect happens only on the positive button. The negative button's listener
                // is empty, so it only closes the dialog.
                new AlertDialog.Builder(GoogleFitActivity.this)
                        .setTitle(R.string.really_disconnect)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GoogleFitCommunication gfc = new GoogleFitCommunication(GoogleFitActivity.this);
                                gfc.disconnect();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                        .setMessage(R.string.really_disconnect_message)
                        .show();
            }
        });
        mBtnSyncProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the list as of the last query, so a second tap after a sync sees only rows
                // whose update failed.
                if (mWorkoutsToSyncList.size() > 0) {
                    Log.d(TAG, "DEBUG - SENDING NEW WORKOUTS TO GOOGLE FIT");
                    // The button shows the spinner first, then the marking runs once the sync call
                    // returns, and the button is then set to completed.
                    mBtnSyncProgress.setProgress(50);
                    GoogleFitCommunication googleFitCommunication = new GoogleFitCommunication(GoogleFitActivity.this);
                    googleFitCommunication.syncWorkoutDataWithGoogleFit(mWorkoutsToSyncList);
                    markWorkoutsAsSyncedWithGoogleFit();
                    mBtnSyncProgress.setProgress(100);
                } else {
                    // Sets the button back to idle before showing the dialog, so an earlier
                    // completed state from a previous tap does not stay on screen.
                    mBtnSyncProgress.setProgress(0);
                    showNoNewWorkoutsToSyncDialog();
                }
            }
        });
    }

    /**
     * Each row is updated on its own. A failed update is logged and the loop goes on, so that row
     * keeps its unsynced flag in the database and is selected again when the list is read again,
     * right after the loop.
     */
    private void markWorkoutsAsSyncedWithGoogleFit() {
        Log.d(TAG, "DEBUG - MARKING WORKOUTS SYNCED WITH GOOGLE FIT");
        // Each element is a row loaded by getWorkoutsListToSync. refresh and update both locate
        // the row by its Integer id.
        for (FitServicesWorkout fitServicesWorkout : mWorkoutsToSyncList) {
            try {
                // Read again first, so that another service's mark made meanwhile stays.
                mFitServicesWorkoutDao.refresh(fitServicesWorkout);
                fitServicesWorkout.setmIsSyncedWithGoogleFit(true);
                mFitServicesWorkoutDao.update(fitServicesWorkout);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // The rebuilt list leaves out every row that updated successfully. It holds only rows
        // still flagged unsynced, such as ones whose update threw.
        getWorkoutsListToSync();
    }

    private void showNoNewWorkoutsToSyncDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.google_fit_no_workouts_to_sync));
        // Both buttons pass null listeners, so either one just dismisses the dialog with no
        // further action.
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.ok, null);
        alertDialogBuilder.create().show();
    }

    private void initSwitches() {
        mSwitchTime = (SwitchCompat) findViewById(R.id.switch_time);
        mSwitchCalories = (SwitchCompat) findViewById(R.id.switch_calories);
        mSwitchAvgHeartRate = (SwitchCompat) findViewById(R.id.switch_avg_heart_rate);
        // This field is bound to the switch_max_heart_rate view, and its state is stored under
        // GOOGLE_FIT_DISTANCE.
        mSwitchDistance = (SwitchCompat) findViewById(R.id.switch_max_heart_rate);

        // Keys that were never saved default to checked. These calls come before the listeners are
        // attached, so restoring the state writes nothing back.
        mSwitchTime.setChecked(mSettings.getBoolean("GOOGLE_FIT_TIME", true));
        mSwitchCalories.setChecked(mSettings.getBoolean("GOOGLE_FIT_CALORIES", true));
        mSwitchAvgHeartRate.setChecked(mSettings.getBoolean("GOOGLE_FIT_AVG_HEART_RATE", true));
        mSwitchDistance.setChecked(mSettings.getBoolean("GOOGLE_FIT_DISTANCE", true));

        // One listener is shared by all four switches. It ignores buttonView and isChecked and
        // rewrites every key from the current switch states. For example, turning calories off
        // stores false for calories and the existing values for the other three.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putBoolean("GOOGLE_FIT_TIME", mSwitchTime.isChecked());
                editor.putBoolean("GOOGLE_FIT_CALORIES", mSwitchCalories.isChecked());
                editor.putBoolean("GOOGLE_FIT_AVG_HEART_RATE", mSwitchAvgHeartRate.isChecked());
                editor.putBoolean("GOOGLE_FIT_DISTANCE", mSwitchDistance.isChecked());
                editor.commit();
            }
        };
        mSwitchTime.setOnCheckedChangeListener(onCheckedChangeListener);
        mSwitchCalories.setOnCheckedChangeListener(onCheckedChangeListener);
        mSwitchAvgHeartRate.setOnCheckedChangeListener(onCheckedChangeListener);
        mSwitchDistance.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Writes the same four keys as the change listener, in one commit.
     */
    private void saveCurrentSwitchesStateInPreferences() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("GOOGLE_FIT_TIME", mSwitchTime.isChecked());
        editor.putBoolean("GOOGLE_FIT_CALORIES", mSwitchCalories.isChecked());
        editor.putBoolean("GOOGLE_FIT_AVG_HEART_RATE", mSwitchAvgHeartRate.isChecked());
        editor.putBoolean("GOOGLE_FIT_DISTANCE", mSwitchDistance.isChecked());
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow closes the screen. Because true is returned for every item,
        // any other item is treated as handled and nothing happens.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
