/*
 * Runs a workout-data sync between the main activity and a TreadClimber over Bluetooth, using
 * shared preferences as the shared sync state and local broadcasts to talk to the Bluetooth and
 * data services. A sync starts automatically or manually. Either way it sets SYNC_IN_PROGRESS,
 * disables the sync buttons and broadcasts a scan request. Devices found while scanning arrive
 * through addTreadClimberToListReceiver, and after a fixed scan window validateScanningProcess
 * either asks to connect to the stored default device or fails the sync. The later connection,
 * disconnection, finish and failure broadcasts lead to updateSyncStatusWhenFinished or
 * updateSyncStatusWhenFailed, which reset preferences, toasts, buttons and the action-bar
 * Bluetooth icon. All delayed steps are posted on the handler given to the constructor, and the
 * icon code reads the menu set through setmActionbarMenu.
 */
package com.talrenix.treadclimber.android.syncservices.syncserviceshelpers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.MainActivity;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardsFragment;
import com.talrenix.treadclimber.android.controller.fragment.goals.GoalsFragment;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Product;
import com.talrenix.treadclimber.android.model.SyncStatus;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.syncservices.BLECallbacksHandlerService;
import com.talrenix.treadclimber.android.syncservices.CoachingMessagesService;
import com.talrenix.treadclimber.android.syncservices.FitAppsSyncDataService;
import com.talrenix.treadclimber.android.syncservices.SyncTreadClimberDataService;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.ToastUtil;
import com.talrenix.treadclimber.android.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;

import nautilus.com.bowflexconnectapi.BowflexConnection;

import org.joda.time.DateTime;

/**
 * Holds one sync session's state: the devices seen in the current scan, the chosen default device
 * and a flag that decides how a failed sync is stopped. The public BroadcastReceiver fields are
 * the entry points for service events once they are registered with a broadcast manager.
 */
public class SyncDataHelper {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * All delays below are in milliseconds and are passed to Handler.postDelayed; this one spaces
     * out each Bluetooth icon update.
     */
    public static final int BLUETOOTH_DELAY = 1000;
    public static final int SYNC_ICON_DELAY = 2000;
    public static final int BLE_CALLBACKS_HANDLER_INIT_DELAY = 2000;
    public static final int SCANNING_DURATION_ON_AUTOMATIC_SYNC = 6000;
    /**
     * The manual window is 2000 ms longer than the automatic one, matching
     * BLE_CALLBACKS_HANDLER_INIT_DELAY. The manual scan request is sent 2000 ms late, so both
     * paths give the scan 6000 ms before validation.
     */
    public static final int SCANNING_DURATION_ON_MANUAL_SYNC = 8000;
    private DataBaseHelper mDataBaseHelper;
    private Dao<Product, Integer> mProductDao;
    private Dao<TreadClimber, Integer> mTreadClimberDao;
    private MainActivity mMainActivityInstance;
    /**
     * Devices reported during a scan, without duplicates; only startManualSyncProcess clears it,
     * so an automatic sync also sees devices from earlier scans.
     */
    private ArrayList<TreadClimber> mTreadClimberArray;
    /**
     * Set from the first TreadClimber row, then replaced by the matching scanned instance when one
     * is found.
     */
    private TreadClimber mDefaultTreadClimber;
    private SharedPreferences mSettings;
    /**
     * Incremented on each updateBluetoothIcon call and reset to 0 when a sync starts and again
     * 1000 ms after it finishes or fails.
     */
    private int mSyncButtonUpdateCounter;
    /**
     * Set when the default device was missing from the scan or busy; stopTreadClimberProcess reads
     * it to choose between stopping the scan and disconnecting, then clears it.
     */
    private boolean mIsDeviceNotFoundOrBusy;
    private Handler mHandler;
    private Menu mActionbarMenu;
    private BluetoothAdapter mBluetoothAdapter;

    public SyncDataHelper(MainActivity mainActivity, Handler treadClimberHandler, SharedPreferences settings, DataBaseHelper dataBaseHelper) {
        this.mMainActivityInstance = mainActivity;
        this.mDataBaseHelper = dataBaseHelper;
        this.mTreadClimberArray = new ArrayList<>();
        this.mSettings = settings;
        // DAOs are fetched before any sync can start, because every later status read and write
        // goes through them.
        initDatabaseComponents();
        mSyncButtonUpdateCounter = 0;
        mIsDeviceNotFoundOrBusy = false;
        mHandler = treadClimberHandler;
        Util.enableBluetooth(mMainActivityInstance, mBluetoothAdapter);
    }

    /**
     * On SQLException only the stack trace is printed and the DAO fields that were not yet
     * assigned stay null.
     */
    private void initDatabaseComponents() {
        try {
            mProductDao = mDataBaseHelper.getProductDao();
            mTreadClimberDao = mDataBaseHelper.getTreadClimberDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses whatever mTreadClimberArray already holds and does not start the BLE callbacks
     * service. The scan request is posted with no delay and validation runs 6000 ms later.
     */
    public void startAutomaticSyncProcess() {
        Log.d(TAG, "DEBUG - STARTING AUTO SYNC");
        saveSyncInProgressPreference();
        setSyncDataState();
        // Clearing the wizard flag keeps the wizard-specific success toast in
        // showSuccessfulSyncToast from appearing for this sync.
        mSettings.edit().putBoolean("SYNC_FROM_CONNECTION_WIZARD", false).commit();
        sendDisableSyncNowButtonInDeviceScreenBroadcast();
        sendScanForTreadClimbersBroadcast(0);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                validateScanningProcess();
            }
        }, SCANNING_DURATION_ON_AUTOMATIC_SYNC);
    }

    /**
     * Clears the device list first so that only devices seen in this scan can match the default
     * device. It then starts BLECallbacksHandlerService before the scan request is posted 2000 ms
     * later; validation follows at 8000 ms.
     */
    public void startManualSyncProcess() {
        Log.d(TAG, "DEBUG - STARTING MANUAL SYNC");
        saveSyncInProgressPreference();
        mTreadClimberArray.clear();
        startBLECallbacksHandlerService();
        setSyncDataState();
        mSettings.edit().putBoolean("SYNC_FROM_CONNECTION_WIZARD", false).commit();
        sendDisableSyncNowButtonInDeviceScreenBroadcast();
        sendScanForTreadClimbersBroadcast(BLE_CALLBACKS_HANDLER_INIT_DELAY);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                validateScanningProcess();
            }
        }, SCANNING_DURATION_ON_MANUAL_SYNC);
    }

    /**
     * setSyncDataState commits the same key again right after this; both leave SYNC_IN_PROGRESS
     * true.
     */
    private void saveSyncInProgressPreference() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("SYNC_IN_PROGRESS", true);
        editor.commit();
    }

    private void sendDisableSyncNowButtonInDeviceScreenBroadcast() {
        Intent syncStartedIntent = new Intent();
        syncStartedIntent.setAction(Constants.DISABLE_SYNC_NOW_BUTTON);
        LocalBroadcastManager.getInstance(mMainActivityInstance.getApplicationContext()).sendBroadcast(syncStartedIntent);
    }

    /**
     * Even with a delay of 0 the broadcast is posted, not sent inline, so it goes out on a later
     * turn of the handler's looper, after the calling method returns.
     */
    private void sendScanForTreadClimbersBroadcast(int bleCallbacksServiceDelay) {
        Runnable sendScanBroadcast = new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Constants.START_TREAD_CLIMBER_SCAN);
                LocalBroadcastManager.getInstance(mMainActivityInstance).sendBroadcast(intent);
            }
        };
        mHandler.postDelayed(sendScanBroadcast, bleCallbacksServiceDelay);
    }

    /**
     * Passing true records the result as UNABLE_TO_CONNECT rather than FAILED, since no connection
     * was ever attempted.
     */
    private void validateScanningProcess() {
        if (currentDefaultTreadClimberFound()) {
            sendConnectToTreadClimberBroadcast(mDefaultTreadClimber, 0);
        } else {
            updateSyncStatusWhenFailed(true);
        }
    }

    /**
     * Returns true only when the first stored TreadClimber was seen in the scan and is not busy.
     * For example, with an empty table the query returns null and false is returned without
     * setting mIsDeviceNotFoundOrBusy, so the failure path later sends a disconnect broadcast
     * instead of a stop-scan broadcast.
     */
    private boolean currentDefaultTreadClimberFound() {
        try {
            mDefaultTreadClimber = mTreadClimberDao.queryBuilder().queryForFirst();
            if (mDefaultTreadClimber != null && getTreadClimber(mDefaultTreadClimber.getmUniqueID()) != null) {
                // Swaps the database row for the scanned instance, whose busy state came from the
                // scan. The second lookup repeats the first and gives the same result.
                mDefaultTreadClimber = getTreadClimber(mDefaultTreadClimber.getmUniqueID());
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Linear search by unique ID; the first match wins. Any miss marks the device as not found.
     */
    private TreadClimber getTreadClimber(String treadClimberId) {
        for (TreadClimber treadClimber : mTreadClimberArray) {
            if (treadClimber.getmUniqueID().equals(treadClimberId)) {
                return checkIfTreadClimberIsBusy(treadClimber);
            }
        }
        mIsDeviceNotFoundOrBusy = true;
        return null;
    }

    /**
     * A busy device is treated like a missing one: null is returned and the flag is set, so the
     * failure path stops the scan.
     */
    private TreadClimber checkIfTreadClimberIsBusy(TreadClimber treadClimber) {
        if (treadClimber.ismIsBusy()) {
            Log.d(TAG, "DEBUG - TREADCLIMBER FOUND BUT IS BUSY");
            mIsDeviceNotFoundOrBusy = true;
            return null;
        }
        return treadClimber;
    }

    /**
     * Public so the activity can show the in-progress state. It disables the menu's sync option
     * and resets the icon counter before the share menu is refreshed.
     */
    public void setSyncDataState() {
        mSettings.edit().putBoolean("SYNC_IN_PROGRESS", true).commit();
        mMainActivityInstance.disableSyncNowMenuOptionWhileSyncInProgress();
        mSyncButtonUpdateCounter = 0;
        mMainActivityInstance.updateShareMenu();
    }

    /**
     * Does nothing until setmActionbarMenu has supplied a menu.
     */
    public void setSyncErrorState() {
        if (mActionbarMenu != null) {
            updateBluetoothIconToErrorState(mActionbarMenu.findItem(R.id.action_bluethooth));
        }
    }

    private void startBLECallbacksHandlerService() {
        Intent bleServiceIntent = new Intent(mMainActivityInstance.getApplicationContext(), BLECallbacksHandlerService.class);
        mMainActivityInstance.startService(bleServiceIntent);
    }

    /**
     * The extras always mark the connection as a manual sync that did not come from the device
     * list, even when it is called from the automatic path.
     */
    private void sendConnectToTreadClimberBroadcast(final TreadClimber defaultTreadClimber, int initDelay) {
        Runnable sendConnectionBroadcast = new Runnable() {
            public void run() {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable(TreadClimber.TREAD_CLIMBER, defaultTreadClimber);
                bundle.putBoolean(TreadClimber.CONNECTION_FROM_TREAD_CLIMBER_LIST, false);
                bundle.putBoolean(Constants.IS_MANUAL_SYNC, true);
                intent.setAction(Constants.CONNECT_TO_TREAD_CLIMBER);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(mMainActivityInstance.getApplicationContext()).sendBroadcast(intent);
            }
        };
        mHandler.postDelayed(sendConnectionBroadcast, initDelay);
    }

    private void startSyncDataService() {
        Intent syncDataServiceIntent = new Intent(mMainActivityInstance.getApplicationContext(), SyncTreadClimberDataService.class);
        mMainActivityInstance.startService(syncDataServiceIntent);
    }

    /**
     * The success toast is chosen while the error flag still has its old value, and the error flag
     * is cleared before any icon update runs. The icon refresh is posted 1000 ms ahead.
     * SYNC_IN_PROGRESS is committed false later in this same call, so by the time the refresh runs
     * it shows the inactive icon and removes the progress view.
     */
    public void updateSyncStatusWhenFinished() {
        showSuccessfulSyncToast();
        mSettings.edit().putBoolean("IS_SYNC_IN_ERROR_STATE", false).commit();
        mMainActivityInstance.enableSyncNowMenuOptionWhenDoneSyncing();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                updateBluetoothIcon(mActionbarMenu.findItem(R.id.action_bluethooth), false);
                mSyncButtonUpdateCounter = 0;
            }
        }, BLUETOOTH_DELAY);
        sendStopSyncDataServiceBroadcast();
        sendEnableSyncNowButtonInDeviceScreenBroadcast();
        saveSyncFinishedPreference();
        checkIfUserWonAwards();
    }

    /**
     * Started after every successful sync, from syncDataFinishedReceiver.
     */
    private void startCheckingForCoachingMessages() {
        Log.d(TAG, "DEBUG - STARTING CHECKING FOR COACHING MESSAGES...");
        Intent coachingMessagesServiceIntent = new Intent(mMainActivityInstance.getApplicationContext(), CoachingMessagesService.class);
        mMainActivityInstance.startService(coachingMessagesServiceIntent);
    }

    /**
     * Runs only when Google Fit is connected and no Google Fit sync is already marked. The
     * in-progress flag is committed before the service starts, and this class never clears it.
     */
    private void startSyncingDataWithGoogleFit() {
        if (mSettings.getBoolean("IS_GOOGLE_FIT_CONNECTED", false) && !mSettings.getBoolean("IS_GOOGLE_FIT_SYNC_IN_PROGRESS", false)) {
            mSettings.edit().putBoolean("IS_GOOGLE_FIT_SYNC_IN_PROGRESS", true).commit();
            FitAppsSyncDataService.startSyncWithGoogleFitAction(mMainActivityInstance);
        }
    }

    /**
     * Same guard pattern as the Google Fit sync, with the MyFitnessPal connection and progress
     * keys.
     */
    private void startSyncingDataWithMyFitnessPal() {
        if (mSettings.getBoolean("MY_FITNESS_PAL_CONNECTED", false) && !mSettings.getBoolean("IS_MFP_SYNC_IN_PROGRESS", false)) {
            mSettings.edit().putBoolean("IS_MFP_SYNC_IN_PROGRESS", true).commit();
            FitAppsSyncDataService.startSyncWithMyFitnessPalAction(mMainActivityInstance);
        }
    }

    /**
     * Uses the BowflexConnection login state instead of a preference to decide whether the account
     * is linked, then applies the same in-progress guard.
     */
    private void startSyncingDataWithBowflexConnect() {
        BowflexConnection bfc = BowflexConnection.getInstance(mMainActivityInstance.getApplicationContext());
        if (bfc.isLoggedIn() && !mSettings.getBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", false)) {
            mSettings.edit().putBoolean("IS_BOWFLEX_SYNC_IN_PROGRESS", true).commit();
            FitAppsSyncDataService.startSyncWithBowflexAction(mMainActivityInstance.getApplicationContext());
        }
    }

    /**
     * The wizard toast depends on SYNC_FROM_CONNECTION_WIZARD being true; both start methods here
     * set it false. The status toast from showNoNewWorkoutsToast follows in every case.
     */
    private void showSuccessfulSyncToast() {
        if (mSettings.getBoolean("SYNC_FROM_CONNECTION_WIZARD", false)) {
            ToastUtil.createSuccessToast(mMainActivityInstance, mMainActivityInstance.getString(R.string.connection_sync_finished), Toast.LENGTH_LONG).show();
        }
        showNoNewWorkoutsToast();
    }

    /**
     * Reads the last sync status of the first Product row. No row gives the failure toast even
     * though the sync finished. SUCCESSFUL_NO_WORKOUTS gives a short toast, and SUCCESSFUL gives
     * one only outside the wizard flow. Any other status shows nothing.
     */
    private void showNoNewWorkoutsToast() {
        try {
            Product product = mProductDao.queryBuilder().queryForFirst();
            if (product == null) {
                ToastUtil.createSyncIssueToast(mMainActivityInstance, mMainActivityInstance.getString(R.string.connection_sync_failed), Toast.LENGTH_LONG).show();
            } else if (product.getmLastSyncStatus().equals(SyncStatus.SUCCESSFUL_NO_WORKOUTS)) {
                ToastUtil.createSuccessToast(mMainActivityInstance, mMainActivityInstance.getString(R.string.connection_no_new_workouts_found), Toast.LENGTH_SHORT).show();
            } else if (product.getmLastSyncStatus().equals(SyncStatus.SUCCESSFUL) && !mSettings.getBoolean("SYNC_FROM_CONNECTION_WIZARD", false)) {
                ToastUtil.createSuccessToast(mMainActivityInstance, mMainActivityInstance.getString(R.string.connection_workouts_synchronized), Toast.LENGTH_SHORT).show();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. The product status and the UNABLE_TO_CONNECT broadcast come first, then
     * the toast and preferences. The icon change is posted 1000 ms ahead, and
     * updateBluetoothIconToErrorState adds its own 1000 ms, so the error icon appears about 2000
     * ms after failure. The services are stopped and SYNC_IN_PROGRESS is cleared at the end.
     */
    private void updateSyncStatusWhenFailed(boolean isAppUnableToConnectWithTreadClimber) {
        updateProductDataAccordingWithSyncResult(isAppUnableToConnectWithTreadClimber);
        ToastUtil.createSyncIssueToast(mMainActivityInstance, mMainActivityInstance.getString(R.string.connection_sync_failed), Toast.LENGTH_LONG).show();
        mSettings.edit().putBoolean("IS_SYNC_IN_ERROR_STATE", true).commit();
        mMainActivityInstance.enableSyncNowMenuOptionWhenDoneSyncing();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                updateBluetoothIconToErrorState(mActionbarMenu.findItem(R.id.action_bluethooth));
                mSyncButtonUpdateCounter = 0;
            }
        }, BLUETOOTH_DELAY);
        sendStopSyncDataServiceBroadcast();
        stopTreadClimberProcess();
        sendEnableSyncNowButtonInDeviceScreenBroadcast();
        saveSyncFinishedPreference();
        sendStopSwipeToRefreshOnWorkoutsList();
        Log.d(TAG, "DEBUG - SYNC FAILED...");
    }

    /**
     * A scan that never found a usable device is stopped. Otherwise a connection is assumed to
     * exist and a disconnect is requested.
     */
    private void stopTreadClimberProcess() {
        if (mIsDeviceNotFoundOrBusy) {
            sendStopTreadClimberScanBroadcast();
            mIsDeviceNotFoundOrBusy = false;
        } else {
            sendDisconnectTreadClimberbBroadcast();
        }
    }

    private void sendStopTreadClimberScanBroadcast() {
        Log.d(TAG, "DEBUG - STOPPING TC SCANNING...");
        Intent intent = new Intent();
        intent.setAction(Constants.STOP_TREAD_CLIMBER_SCAN);
        LocalBroadcastManager.getInstance(mMainActivityInstance.getApplicationContext()).sendBroadcast(intent);
    }

    private void sendEnableSyncNowButtonInDeviceScreenBroadcast() {
        Intent syncStartedIntent = new Intent();
        syncStartedIntent.setAction(Constants.ENABLE_SYNC_NOW_BUTTON);
        LocalBroadcastManager.getInstance(mMainActivityInstance.getApplicationContext()).sendBroadcast(syncStartedIntent);
    }

    private void saveSyncFinishedPreference() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("SYNC_IN_PROGRESS", false);
        editor.commit();
    }

    private void sendStopSwipeToRefreshOnWorkoutsList() {
        Intent intent = new Intent();
        intent.setAction(Constants.STOP_SWIPE_TO_REFRESH);
        LocalBroadcastManager.getInstance(mMainActivityInstance.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The UNABLE_TO_CONNECT broadcast goes out for both failure kinds, before the database work.
     * The product's last-sync time is stamped with now. With no Product row nothing is saved, and
     * an SQLException is only printed.
     */
    private void updateProductDataAccordingWithSyncResult(boolean isAppUnableToConnectWithTreadClimber) {
        try {
            sendUnableToConnectBroadcast();
            DateTime currentSyncDate = new DateTime();
            Product currentProduct = mProductDao.queryBuilder().queryForFirst();
            if (currentProduct != null) {
                currentProduct.setmLastSync(currentSyncDate);
                if (isAppUnableToConnectWithTreadClimber) {
                    currentProduct.setmLastSyncStatus(SyncStatus.UNABLE_TO_CONNECT);
                } else {
                    currentProduct.setmLastSyncStatus(SyncStatus.FAILED);
                }
                mProductDao.update(currentProduct);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void sendUnableToConnectBroadcast() {
        Intent syncStartedIntent = new Intent();
        syncStartedIntent.setAction(Constants.UNABLE_TO_CONNECT);
        LocalBroadcastManager.getInstance(mMainActivityInstance.getApplicationContext()).sendBroadcast(syncStartedIntent);
    }

    /**
     * Removes any progress action view before setting the error drawable, so the icon itself
     * becomes visible again.
     */
    public void updateBluetoothIconToErrorState(final MenuItem item_bluetooth) {
        Runnable changeBluetoothToErrorState = new Runnable() {
            public void run() {
                item_bluetooth.setActionView(null);
                item_bluetooth.setIcon(R.drawable.ic_bluetooth_sync_issue);
            }
        };
        mHandler.postDelayed(changeBluetoothToErrorState, BLUETOOTH_DELAY);
    }

    /**
     * Posts two runnables that read preferences when they run, not when they are posted. The first
     * picks the icon: in progress beats error, and error beats inactive. The second shows or
     * removes the progress view. On a first update they run at 1000 and 2000 ms; otherwise both
     * run at 0 ms, in posting order.
     */
    public void updateBluetoothIcon(final MenuItem item_bluetooth, boolean isFirstIconUpdate) {
        mSyncButtonUpdateCounter++;
        Runnable changeBluetoothToActive = new Runnable() {
            public void run() {
                if (mSettings.getBoolean("SYNC_IN_PROGRESS", false)) {
                    item_bluetooth.setIcon(R.drawable.ic_bluetooth_active);
                } else if (mSettings.getBoolean("IS_SYNC_IN_ERROR_STATE", false)) {
                    item_bluetooth.setIcon(R.drawable.ic_bluetooth_sync_issue);
                } else {
                    item_bluetooth.setIcon(R.drawable.ic_bluetooth_inactive);
                }
            }
        };
        Runnable changeBluetoothToSyncing = new Runnable() {
            public void run() {
                if (mSettings.getBoolean("SYNC_IN_PROGRESS", false)) {
                    changeSyncState(item_bluetooth);
                } else {
                    item_bluetooth.setActionView(null);
                }
            }
        };
        if (isFirstIconUpdate) {
            mHandler.postDelayed(changeBluetoothToActive, BLUETOOTH_DELAY);
            mHandler.postDelayed(changeBluetoothToSyncing, SYNC_ICON_DELAY);
        } else {
            mHandler.postDelayed(changeBluetoothToActive, 0);
            mHandler.postDelayed(changeBluetoothToSyncing, 0);
        }
    }

    /**
     * The refresh_view layout's root must be a ProgressBar, or the cast fails; the bar replaces
     * the icon as the item's action view.
     */
    private void changeSyncState(MenuItem item) {
        ProgressBar progressBar = (ProgressBar) ((LayoutInflater) mMainActivityInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_view, null);
        item.setActionView(progressBar);
    }

    private void sendStopSyncDataServiceBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.STOP_SYNC_SERVICE);
        LocalBroadcastManager.getInstance(mMainActivityInstance.getApplicationContext()).sendBroadcast(intent);
    }

    private void sendDisconnectTreadClimberbBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.DISCONNECT_TREAD_CLIMBER);
        LocalBroadcastManager.getInstance(mMainActivityInstance.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Each broadcast to this receiver starts a full manual sync, including clearing the device
     * list.
     */
    public BroadcastReceiver startManualSyncProcessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startManualSyncProcess();
        }
    };

    /**
     * Expects the device as a parcelable extra. Duplicates are skipped through contains, which
     * relies on TreadClimber's equals.
     */
    public BroadcastReceiver addTreadClimberToListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            TreadClimber treadClimber = extras.getParcelable(TreadClimber.TREAD_CLIMBER);
            if (!mTreadClimberArray.contains(treadClimber)) {
                mTreadClimberArray.add(treadClimber);
            }
        }
    };

    /**
     * A successful connection only starts the data service; completion is reported later through
     * syncDataFinishedReceiver or syncDataFailedReceiver.
     */
    public BroadcastReceiver successfulConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startSyncDataService();
            Log.d(TAG, "DEBUG - SUCCESSFUL CONNECTION... START SYNC SERVICE");
        }
    };

    /**
     * Errors after scanning succeeded use false, so the product status becomes FAILED and, since
     * the device flag is clear, a disconnect is sent.
     */
    public BroadcastReceiver connectionErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSyncStatusWhenFailed(false);
            Log.d(TAG, "DEBUG - ERROR WHEN TRYING TO CONNECT");
        }
    };

    public BroadcastReceiver unexpectedDisconnectionProcessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSyncStatusWhenFailed(false);
            Log.d(TAG, "DEBUG - UNEXPECTED DISCONNECTION FROM TREADCLIMBER...");
        }
    };

    /**
     * Finish handling runs first so that preferences and icons are reset. Coaching messages and
     * the three fitness-app syncs are started afterwards, each behind its own guard.
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getBooleanExtra(Constants.NEW_WORKOUTS_LOADED, false);
            updateSyncStatusWhenFinished();
            Log.d(TAG, "DEBUG - SYNC FINISHED...");
            startCheckingForCoachingMessages();
            startSyncingDataWithGoogleFit();
            startSyncingDataWithMyFitnessPal();
            startSyncingDataWithBowflexConnect();
        }
    };

    public BroadcastReceiver syncDataFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSyncStatusWhenFailed(false);
        }
    };

    /**
     * The WON_AWARDS preference is the only input, and showAwardsToast clears it, so each award is
     * announced once.
     */
    private void checkIfUserWonAwards() {
        boolean wonAwards = mSettings.getBoolean("WON_AWARDS", false);
        if (wonAwards) {
            showAwardsToast();
        }
    }

    /**
     * Builds a custom in-layout notice rather than a system Toast. It fades in over 2000 ms,
     * starts fading out after 5000 ms, and clears the awards flag as soon as it is shown. A tap
     * opens the awards fragment and marks the third drawer row, at child index 2, as selected.
     */
    private void showAwardsToast() {
        LayoutInflater toastInflater = mMainActivityInstance.getLayoutInflater();
        View toastLayout = toastInflater.inflate(R.layout.custom_animated_toast, (ViewGroup) mMainActivityInstance.findViewById(R.id.custom_animated_toast_layout_root));
        toastLayout.setBackgroundColor(mMainActivityInstance.getResources().getColor(R.color.custom_awards_toast_color));
        ImageView icon = (ImageView) toastLayout.findViewById(R.id.custom_toast_image_view);
        icon.setImageDrawable(ResourcesCompat.getDrawable(mMainActivityInstance.getResources(), R.drawable.ic_sticker_calories, null));
        TextView toastTextView = (TextView) toastLayout.findViewById(R.id.custom_toast_text_view);
        TextView toastSecondTextView = (TextView) toastLayout.findViewById(R.id.custom_toast_second_text_view);
        toastSecondTextView.setVisibility(View.VISIBLE);
        toastTextView.setText(R.string.won_awards);
        toastSecondTextView.setText(R.string.check_awards);
        Util.executeViewFadeInAnimation(mMainActivityInstance, 2000, toastLayout);
        makeGoalsReminderOutAnimation(toastLayout);
        updateWonAwardsState();

        toastLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mMainActivityInstance.changeFragment(mMainActivityInstance.getString(R.string.title_awards), AwardsFragment.TAG, false, false);
                mMainActivityInstance.mNavigationDrawerHelper.updateSelectedMenu(AwardsFragment.TAG, mMainActivityInstance.mNavigationDrawerHelper.mNavigationDrawerList.getChildAt(2));
            }
        });
    }

    private void makeGoalsReminderOutAnimation(final View toastLayout) {
        // A new Handler created here is bound to the calling thread's looper, not to mHandler, so
        // it is separate from the sync callbacks.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Util.executeViewFadeOutAnimation(mMainActivityInstance.getApplicationContext(), 2000, toastLayout);
            }
        }, 5000L);
    }

    private void updateWonAwardsState() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("WON_AWARDS", false);
        editor.commit();
    }

    /**
     * The null check makes repeated calls release the OpenHelperManager helper only once; the DAO
     * fields are left as they are.
     */
    public void releaseDatabaseHelper() {
        if (mDataBaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDataBaseHelper = null;
        }
    }

    /**
     * Lets callers tell whether an icon update has already happened since the counter was last
     * reset.
     */
    public int getmSyncButtonUpdateCounter() {
        return mSyncButtonUpdateCounter;
    }

    /**
     * Must be set before any sync finishes or fails, because the delayed icon runnables look up
     * the Bluetooth item in this menu when they run.
     */
    public void setmActionbarMenu(Menu mActionbarMenu) {
        this.mActionbarMenu = mActionbarMenu;
    }
}
