/*
 * Runs the scan-and-connect step of a setup wizard for a TreadClimber machine over Bluetooth LE,
 * reaching BLECallbacksHandlerService only through local broadcasts. Tapping connect sends a
 * start-scan broadcast and, after a fixed scanning window, checks the machines reported back: none
 * shows a retry state, one is saved to the database and connected to, and several are passed to a
 * list screen. Five receivers, active only between onResume and onPause, fill and update the found
 * list, react to the end-of-connection and error broadcasts, and flag unexpected disconnections.
 * One Handler runs the delayed steps on the main thread, and skipping cancels them, stops any scan
 * and goes home with preferences reset.
 */
package com.talrenix.treadclimber.android.controller.activity.connectionwizard.connection;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.controller.activity.MainActivity;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionlist.TreadClimberListActivity;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionpairing.SelectUserNumberActivity;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.syncservices.BLECallbacksHandlerService;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;

public class ConnectionActivity extends BaseActivity {

    public static final String TAG = ConnectionActivity.class.getSimpleName();
    /**
     * Scan window in milliseconds: validateScanningProcess runs 6000 ms after the connect tap, so
     * only machines reported within those six seconds are considered.
     */
    public static final int SCANNING_DURATION = 6000;
    /**
     * Milliseconds for the fades in this class; hideConnectingDeviceToast chains two of these
     * delays, so the next step comes about 2000 ms after the hide broadcast.
     */
    private static final int ANIMATION_DURATION = 1000;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread where
     * they may touch views; removeCallbacksAndMessages(null) drops both the scan check and the
     * banner chain.
     */
    private Handler handler = new Handler();

    private TextView mTxtViewSkip;
    private ProgressBar mProgressBarConnectNow;
    private Button mBtnConnectNow;
    private Toast mSyncFailedDataToast;

    private SharedPreferences mSettings;
    /**
     * Set by the disconnection receiver, then read and cleared by the runnable that ends the
     * connecting banner, choosing between the sync-failed toast and the user-number screen.
     */
    private boolean mUnexpectedDisconnectionHappened;
    /**
     * Becomes true when a scan starts and is reset only on the skip path, which uses it to decide
     * whether stop-scan and disconnect broadcasts are sent.
     */
    private boolean mIsScanningForMachines;
    /**
     * Layout of the "machine found" banner, shown and hidden through its visibility with fade
     * animations rather than through a Toast.
     */
    private View mToastLayout;
    private DataBaseHelper mDataBaseHelper;
    private Dao<TreadClimber, Integer> mTreadClimberDao;
    private CacheManager mCacheManager;
    private BluetoothAdapter mBluetoothAdaptor;
    /**
     * Machines reported during the current scan: emptied on each resume, appended by
     * addTreadClimberToListReceiver without duplicates, and read when the scan window closes.
     */
    private ArrayList<TreadClimber> mTreadClimberArray;

    private BroadcastReceiver addTreadClimberToListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry the TreadClimber parcelable; contains() relies on
            // TreadClimber.equals, so a machine reported twice in one scan is kept once.
            TreadClimber treadClimber = intent.getExtras().getParcelable(TreadClimber.TREAD_CLIMBER);
            if(!mTreadClimberArray.contains(treadClimber))
                mTreadClimberArray.add(treadClimber);
        }
    };

    private BroadcastReceiver treadClimberUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TreadClimber treadClimber = intent.getExtras().getParcelable(TreadClimber.TREAD_CLIMBER);
            // Only the busy flag of an already listed machine changes; an update for a machine not
            // in the list has no effect.
            updateTreadClimberList(treadClimber);
        }
    };

    private BroadcastReceiver hideConnectingDeviceToastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the delayed chain that fades the banner out and then either reports a
            // disconnection or moves to the user-number screen.
            hideConnectingDeviceToast();
        }
    };

    private BroadcastReceiver showErrorConnectingDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showErrorConnectingDialog();
        }
    };

    public BroadcastReceiver unexpectedDisconnectionProcessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only recorded here; it takes effect when the banner runnable next runs and shows the
            // sync-failed toast instead of advancing.
            mUnexpectedDisconnectionHappened = true;
            Log.d(TAG, "DEBUG - CONNECTION WIZARD - UNEXPECTED DISCONNECTION FROM TREADCLIMBER...");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        mTxtViewSkip = (TextView) findViewById(R.id.text_view_skip);
        mUnexpectedDisconnectionHappened = false;

        // The sync-failed toast is built once here and reused each time the banner runnable shows
        // it.
        initSyncFailedDataToast();
        initDataBaseComponents();

        // Must exist before onResume registers the receivers that append to it.
        mTreadClimberArray = new ArrayList<>();
        mIsScanningForMachines = false;

        getSharedPreferences();
        initProgressButton();
        initConnectingDeviceToast();

        Util.enableBluetooth(this,mBluetoothAdaptor);
        // The BLE service is started rather than bound; this screen reaches it afterwards only
        // through LocalBroadcastManager intents.
        Intent bleServiceIntent = new Intent(getApplicationContext(), BLECallbacksHandlerService.class);
        startService(bleServiceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers live only while the screen is in front, so broadcasts sent while another
        // screen covers it, disconnection flags included, are not seen here.
        registerBroadcastReceivers();
        // Clearing on each resume means coming back from the list or user screen starts with an
        // empty list, so a new scan is needed before validation finds machines.
        mTreadClimberArray.clear();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(addTreadClimberToListReceiver, new IntentFilter(Constants.ADD_TREAD_CLIMBER));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(treadClimberUpdatesReceiver, new IntentFilter(Constants.TREAD_CLIMBER_UPDATE));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(hideConnectingDeviceToastReceiver, new IntentFilter(Constants.HIDE_CONNECTING_DEVICE_TOAST));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(showErrorConnectingDialogReceiver, new IntentFilter(Constants.SHOW_ERROR_CONNECTING_DIALOG));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(unexpectedDisconnectionProcessReceiver, new IntentFilter(Constants.UNEXPECTED_DISCONNECTION));
    }

    @Override
    protected void onPause() {
        unregisterBrodacastReceivers();
        super.onPause();
    }

    private void unregisterBrodacastReceivers() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(addTreadClimberToListReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(hideConnectingDeviceToastReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(showErrorConnectingDialogReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(treadClimberUpdatesReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(unexpectedDisconnectionProcessReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks that the app has run at least once each time this screen stops; commit() writes
        // the preference synchronously.
        updateSettingFirstTimeAppExecutes();
    }

    @Override
    protected void onDestroy() {
        // The scan check and the screen changes posted here do not outlive the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initSyncFailedDataToast() {
        LayoutInflater toastInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View toastLayout = toastInflater.inflate(R.layout.custom_regular_toast,(ViewGroup) findViewById(R.id.custom_toast_layout_root));

        TextView toastTextView = (TextView) toastLayout.findViewById(R.id.custom_toast_text_view);
        toastTextView.setText(getString(R.string.connection_sync_failed));

        ImageView imageView = (ImageView) toastLayout.findViewById(R.id.custom_toast_image_view);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_bluetooth_grey_yellow_toast, null));
        toastLayout.setBackgroundColor(getResources().getColor(R.color.sync_failed_color));

        mSyncFailedDataToast = new Toast(getApplicationContext());
        // TOP with FILL_HORIZONTAL places the toast across the full width at the top edge.
        mSyncFailedDataToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        mSyncFailedDataToast.setDuration(Toast.LENGTH_LONG);
        mSyncFailedDataToast.setView(toastLayout);
    }

    private void initDataBaseComponents() {
        mCacheManager = ((TC200) getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        // On SQLException the stack trace is only printed and the activity carries on.
        try {
            mTreadClimberDao = mDataBaseHelper.getTreadClimberDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initProgressButton() {
        mBtnConnectNow = (Button) findViewById(R.id.connect_button);
        mProgressBarConnectNow = (ProgressBar) findViewById(R.id.progress_bar_connect_now);
    }

    private void getSharedPreferences() {
        // Private preference file that holds the flags written in this class:
        // FIRST_TIME_APP_EXECUTES, USER_INDEX and SYNC_IN_PROGRESS.
        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", MODE_PRIVATE);
    }

    private void updateSettingFirstTimeAppExecutes() {
        SharedPreferences.Editor settingsEditor = mSettings.edit();
        settingsEditor.putBoolean("FIRST_TIME_APP_EXECUTES", false);
        settingsEditor.commit();
    }

    //handlers
    public void skipToHomeScreen(View view){
        // Skipping always asks first; OK runs executeSkipAction and Cancel only closes the dialog.
        showConnectFromDeviceScreenDialog();
    }

    private void showConnectFromDeviceScreenDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.connection_connect_using_device_screen));
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                executeSkipAction();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void executeSkipAction() {
        // Cancels a pending scan check and any banner runnables so none of them fires after
        // leaving this screen.
        handler.removeCallbacksAndMessages(null);
        // The flag stays true after any connect tap until a skip, so after an attempt this sends
        // stop-scan and disconnect even if the scan already ended.
        if (mIsScanningForMachines) {
            sendStopTreadClimberScanBroadcast();
            sendDisconnectTreadClimberbBroadcast();
        }
        mIsScanningForMachines = false;
        resetCurrentUserPreference();
        Intent homeActivity = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, removing this wizard from
        // the back stack; the extra marks the launch as coming from a skip.
        homeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Before leaving, SYNC_IN_PROGRESS is stored as false and USER_INDEX was already set to
        // -1.
        mSettings.edit().putBoolean("SYNC_IN_PROGRESS", false).commit();
        homeActivity.putExtra(Constants.CONNECTION_WIZARD_SKIP_EXECUTED, true);
        startActivity(homeActivity);
    }

    private void sendDisconnectTreadClimberbBroadcast() {
        Intent disconectionIntent = new Intent();
        disconectionIntent.setAction(Constants.DISCONNECT_TREAD_CLIMBER);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(disconectionIntent);
    }

    private void resetCurrentUserPreference() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("USER_INDEX", -1);
        editor.commit();
    }

    private void initConnectingDeviceToast() {
        LayoutInflater toastInflater = getLayoutInflater();
        mToastLayout = toastInflater.inflate(R.layout.custom_animated_toast,(ViewGroup) findViewById(R.id.custom_animated_toast_layout_root));

        TextView toastMessage = (TextView) mToastLayout.findViewById(R.id.custom_toast_text_view);
        toastMessage.setText(getString(R.string.connection_tread_climber_found));

        ImageView toastImage = (ImageView) mToastLayout.findViewById(R.id.custom_toast_image_view);
        toastImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bluetooth, null));
    }

    public void connectToTreadClimber(View view) {
        // Skip is disabled and the button hidden during the scan; they come back on the
        // no-machine, busy-cancel, error-cancel and disconnection paths.
        mTxtViewSkip.setEnabled(false);
        hideConnectButton();
        mIsScanningForMachines = true;
        sendScanForTreadClimbersBroadcast();

        // The delayed check goes through the field's Handler, so skip and onDestroy cancel it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                validateScanningProcess();
            }
        }, SCANNING_DURATION);
    }

    private void sendScanForTreadClimbersBroadcast() {
        Intent scanToTC200AndroidBroadcast = new Intent();
        scanToTC200AndroidBroadcast.setAction(Constants.START_TREAD_CLIMBER_SCAN);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(scanToTC200AndroidBroadcast);
    }

    private void validateScanningProcess() {
        // Example: after 6000 ms with two machines listed, size 2 opens the list screen; with one
        // it is connected directly; with zero the retry state appears.
        if (treadClimbersFound()) {
            checkTreadClimbersAvailable();
        } else {
            //If there's no device found
            showNoTreadClimberFoundState();
        }
    }

    private boolean treadClimbersFound() {
        return(mTreadClimberArray.size() > 0);
    }

    private void checkTreadClimbersAvailable() {
        if (mTreadClimberArray.size() == 1) {
            //If there's just One device found
            connectToTreadClimberAvailable(mTreadClimberArray.get(0));

        } else {
            //If the user found more than one tread climber
            callTreadClimberListActivity();
        }
    }

    private void callTreadClimberListActivity() {
        Intent treadClimberListActivity = new Intent(this, TreadClimberListActivity.class);
        Bundle treadClimberArray = new Bundle();
        // The whole list goes to the list screen as a parcelable ArrayList extra; this screen
        // clears its own list on the next resume.
        treadClimberArray.putParcelableArrayList(TreadClimber.TREAD_CLIMBER_LIST,mTreadClimberArray);
        treadClimberListActivity.putExtras(treadClimberArray);
        startActivity(treadClimberListActivity);
    }

    private void connectToTreadClimberAvailable(TreadClimber mTreadClimber) {
        // A busy machine is not connected to and scanning is not stopped here;
        // treadClimberUpdatesReceiver may clear its busy flag before the user taps Retry.
        if(!mTreadClimber.ismIsBusy()) {
            // Scanning stops before the machine is stored and the connect broadcast is sent.
            sendStopTreadClimberScanBroadcast();
            showConnectingDeviceToast();
            saveTreadClimberInDataBase(mTreadClimber);
            sendConnectToTreadClimberBroadcast(mTreadClimber);

        } else {
            showTreadClimberBusyDialog();
        }
    }

    private void saveTreadClimberInDataBase(TreadClimber mTreadClimber) {
        try {
            // Keeps one stored machine: with an empty table it is inserted; otherwise it takes the
            // id of the first stored row, say 1, and update() overwrites that row, so the row
            // count does not grow.
            if(mTreadClimberDao.countOf() == 0) {
                mTreadClimberDao.create(mTreadClimber);
            } else {
                TreadClimber currentTreadClimber = mTreadClimberDao.queryBuilder().queryForFirst();
                mTreadClimber.setmId(currentTreadClimber.getmId());
                mTreadClimberDao.update(mTreadClimber);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void showTreadClimberBusyDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.connection_tread_climber_busy));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showConnectButton();
                mTxtViewSkip.setEnabled(true);
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry re-runs validation on the current list without a new scan; busy flags may
                // have changed since through update broadcasts.
                validateScanningProcess();
            }
        });
        // The delayed scan check can reach here while the activity is finishing, and no dialog is
        // shown in that case.
        if (!isFinishing()) {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void startSelectUserNumberActivity() {
        Intent selectUserNumberActivity = new Intent(this, SelectUserNumberActivity.class);
        startActivity(selectUserNumberActivity);
    }

    private void showConnectingDeviceToast() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        fadeInAnimation.setDuration(ANIMATION_DURATION);
        mToastLayout.setVisibility(View.VISIBLE);
        mToastLayout.startAnimation(fadeInAnimation);
    }

    private void showNoTreadClimberFoundState() {
        // Stops the scan, turns the header red with white text and restores the button and skip
        // link.
        sendStopTreadClimberScanBroadcast();
        showConnectButton();
        LinearLayout headerContainer = (LinearLayout) findViewById(R.id.connection_header_container);
        headerContainer.setBackgroundColor(getResources().getColor(R.color.redNautilus));

        TextView headerTitle1 = (TextView) findViewById(R.id.connection_header_title1);
        TextView headerTitle2 = (TextView) findViewById(R.id.connection_header_title2);

        headerTitle1.setText(getString(R.string.connection_no_tread_climber_found_1));
        headerTitle2.setText(R.string.connection_no_tread_climber_found_2);

        headerTitle1.setTextColor(getResources().getColor(R.color.white));
        headerTitle2.setTextColor(getResources().getColor(R.color.white));
        showConnectButton();
        mTxtViewSkip.setEnabled(true);

        // The label switches to connection_try_again and is not switched back anywhere in this
        // class.
        mBtnConnectNow.setText(getString(R.string.connection_try_again));
    }


    private void updateTreadClimberList(TreadClimber newTreadClimber) {
        for(TreadClimber treadClimber: mTreadClimberArray) {
            if(treadClimber.equals(newTreadClimber)) {
                // Matching uses TreadClimber.equals, and only the busy flag is copied onto the
                // listed instance.
                treadClimber.setIsBusy(newTreadClimber.ismIsBusy());
            }
        }
    }

    private void hideConnectingDeviceToast() {

        // Timeline from the hide broadcast: at 1000 ms the banner fades out, at 2000 ms this
        // runnable checks the disconnection flag.
        final Runnable startSelectUserActivityRunnable = new Runnable() {
            @Override
            public void run() {
                if (mUnexpectedDisconnectionHappened) {
                    mSyncFailedDataToast.show();
                    showConnectButton();
                    mTxtViewSkip.setEnabled(true);
                    // Reset so a later attempt is not treated as disconnected.
                    mUnexpectedDisconnectionHappened = false;
                } else {
                    startSelectUserNumberActivity();
                }
            }
        };

        final Runnable hideToast = new Runnable() {
            @Override
            public void run() {
                showConnectingDeviceToastOutAnimation();
                handler.postDelayed(startSelectUserActivityRunnable, ANIMATION_DURATION);
            }
        };

        handler.postDelayed(hideToast, ANIMATION_DURATION);
    }

    private void showConnectingDeviceToastOutAnimation() {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
        fadeOutAnimation.setDuration(ANIMATION_DURATION);
        mToastLayout.setVisibility(View.GONE);
        mToastLayout.startAnimation(fadeOutAnimation);
    }

    private void showErrorConnectingDialog() {
        // The scan is stopped before asking; Retry validates the current list again, which with
        // one machine can reconnect to it.
        sendStopTreadClimberScanBroadcast();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.connection_tread_climber_error));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTxtViewSkip.setEnabled(true);
                showConnectButton();
                // Cancel also fades out the banner that a connection attempt had shown.
                showConnectingDeviceToastOutAnimation();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                validateScanningProcess();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void sendConnectToTreadClimberBroadcast(TreadClimber mTreadClimber) {
        Intent connectToTC200AndroidBroadcast = new Intent();
        Bundle treadClimberBundle = new Bundle();
        treadClimberBundle.putParcelable(TreadClimber.TREAD_CLIMBER, mTreadClimber);
        // false marks this connect as coming from the single-machine path, not from the list
        // screen.
        treadClimberBundle.putBoolean(TreadClimber.CONNECTION_FROM_TREAD_CLIMBER_LIST, false);

        connectToTC200AndroidBroadcast.setAction(Constants.CONNECT_TO_TREAD_CLIMBER);
        connectToTC200AndroidBroadcast.putExtras(treadClimberBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectToTC200AndroidBroadcast);
    }

    private void sendStopTreadClimberScanBroadcast() {
        Intent stopScanToTC200AndroidBroadcast = new Intent();
        stopScanToTC200AndroidBroadcast.setAction(Constants.STOP_TREAD_CLIMBER_SCAN);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stopScanToTC200AndroidBroadcast);
    }

    private void hideConnectButton() {
        // Disabled before the fade so a second tap cannot start another scan during the animation.
        mBtnConnectNow.setEnabled(false);
        Util.executeViewFadeOutAnimation(getApplicationContext(),ANIMATION_DURATION, mBtnConnectNow);
        mProgressBarConnectNow.setVisibility(View.VISIBLE);
    }

    private void showConnectButton() {
        Util.executeViewFadeInAnimation(getApplicationContext(), ANIMATION_DURATION, mBtnConnectNow);
        mProgressBarConnectNow.setVisibility(View.GONE);
        // Re-enabled together with the fade-in and hiding the progress bar, which makes a new scan
        // possible.
        mBtnConnectNow.setEnabled(true);
    }
}
