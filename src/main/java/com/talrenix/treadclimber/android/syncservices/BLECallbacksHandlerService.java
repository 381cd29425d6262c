package com.talrenix.treadclimber.android.syncservices;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.ble.tc200.TC200ConnectionState;
import com.talrenix.treadclimber.android.ble.tc200.TC200Errors;
import com.talrenix.treadclimber.android.bleservices.TC200BLEService;
import com.talrenix.treadclimber.android.bleservices.TC200Callbacks;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Gender;
import com.talrenix.treadclimber.android.model.Product;
import com.talrenix.treadclimber.android.model.SyncStatus;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.DateUtil;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * This service is responsible of handling all the callbacks that were received from the TC200BLEService.
 * This is how it works:
 *      1. The CONNECT receiver will start the connection process.
 *      2. When a connection is established the SUCCESSFULCONNECTION broadcast is sent
 *      3. When we receive GETBLE message we try to lock BLE in the TC200 so that commands can be executed.
 *          3a. At any point if we receive DISCONNECT we will release BLE, disconnect from the TC200 and stop the service.
 *      4. When we get the GETSTATUS notification we will send the active user index and the active program id.
 *      5. If the broadcast receiver receives GETPRODUCTDATA it will get the tread climbers specific information.
 *      6. If we receive GETUSERDATA it will get user information from a specific user in the TC.
 *      7. If GETWORKOUTDATA is received we will check if there are any new workouts available(Comparison between highest record in phone vs. recordID in tread climber)
 *          7a. If we have records in phone and there are no new workouts we will send an intent without workouts.
 *          7b. If we have records in phone and there are new records we will add them to an array and send an intent with all new workouts.
 *          7c. If there are no records in phone we will add all workouts to an array and send an intent with all new workouts.
 *      All this interactions of receiving those messages, starting a request in the TC200 and receiving a response with the TC200Callbacks
 *      is done inside this service.
 */
public class BLECallbacksHandlerService extends Service {

    public static final String TAG = BLECallbacksHandlerService.class.getSimpleName();
    public static final String BLE_SERVICE = "BLE_SERVICE";


    // --------------------------------------------------- Main Thread events------------------------------------------------------------------

    /**
     *  Sends a scan request to start looking for TCs.
     */
    private BroadcastReceiver startScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d(TAG,"DEBUG - SCANNING...");

            mTC200BLEService.startTC200Scan();

        }
    };

    /**
     *  Sends a stop scan request to the TC ble service.
     */
    private BroadcastReceiver stopTreadClimberScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d(TAG, "DEBUG - STOP SCAN CALLED...");

            mTC200BLEService.stopTC200Scan();

        }
    };

    /**
     * Sends a connection request to the TC ble service.
     */
    private BroadcastReceiver connectToTreadClimberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d(TAG, "DEBUG - CONNECTING TO TREAD CLIMBER...");

            final Bundle bundle = intent.getExtras();

            // Cast both objects to its right type.
            TreadClimber selectedTreadClimber = bundle.getParcelable(TreadClimber.TREAD_CLIMBER);
            mIsConnectionFromTreadClimberList = bundle.getBoolean(TreadClimber.CONNECTION_FROM_TREAD_CLIMBER_LIST);

            // If this is true we made the request from the manual sync screen
            mIsManualSync = bundle.getBoolean(Constants.IS_MANUAL_SYNC, false);
            // If this is true we made the request from the pairing screen
            mIsConnectionFromPairingScreen = bundle.getBoolean(Constants.CONNECTION_FROM_PAIRING_SCREEN);

            // Set the current tread climber as a global variable.
            ((TC200)getApplication()).setCurrentTreadClimber(selectedTreadClimber);

            // Now we can try to connect to this tread climber.
            connectToSelectedTreadClimber(selectedTreadClimber);

        }
    };

    /**
     *  Sends a request to lock BLE in the TC.
     */
    private BroadcastReceiver getBLELockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DEBUG - LOCKING BLE");
            // From now on a disconnection from the tread climber is considered an error.
            mIsDisconnectionForTreadClimberError = true;
            boolean bleLocked = false;
            // Keep trying to lock BLE for one second.
            for (int i=0; i < 100 && bleLocked == false; i++) {
                bleLocked = mTC200BLEService.getBLE();

                // Wait between calls.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     *  Sends a request to start the pairing process in the TC.
     */
    private BroadcastReceiver startPairingProcessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DEBUG - PAIRING PROCESS STARTED...");

            mTC200BLEService.startPairingProcess();
        }
    };

    /**
     *  Sends a request to end the pairing process in the TC and then releases BLE.
     */
    private BroadcastReceiver endPairingProcessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DEBUG - ENDING PAIRING PROCESS...");

            mTC200BLEService.endPairingProcess();

            // Release BLE with a delay
            Handler handler = new Handler();
            // The Handler is created inside onReceive, so the delayed release runs on the same
            // looper that delivers the broadcast.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is set just before releasing. The CONNECTED_NO_BLE state that
                    // follows the release is then reported as the end of pairing in
                    // handleConnectionWizardSync.
                    mIsReleaseBleFromPairingScreen = true;
                    mTC200BLEService.releaseBLE();
                }
            }, END_PAIRING_DELAY);
        }
    };
    /**
     * The delay between ending pairing on the device and releasing BLE, in milliseconds, which is
     * 2 seconds.
     */
    private static final int END_PAIRING_DELAY = 2000;

    /**
     *  Sends a get status request to get active user and program id information.
     */
    private BroadcastReceiver getTreadClimberStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DEBUG - GET STATUS EXECUTED...");

            mTC200BLEService.getStatus();
        }
    };

    /**
     * Sends a get product data request to get info like product model, consumer variant, etc.
     */
    private BroadcastReceiver getTreadClimberProductDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTC200BLEService.getProductData();

        }
    };

    /**
     * Sends a get user data request to get info like age, weight, etc. from a given user index.
     */
    private BroadcastReceiver getUserDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int user_index = intent.getIntExtra("USER_INDEX", -1);

            // -1 marks a missing USER_INDEX extra, and no request is sent for it.
            if( user_index != -1) {
                mTC200BLEService.getUserData(user_index);
            }

        }
    };

    /**
     * Sends a workout data request to get the most recent record id. Then we check if there are
     * new workouts available and if so we begin getting them.
     */
    private BroadcastReceiver getWorkoutDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The current user must be loaded first because the workout request uses that user's
            // tread climber index.
            getCurrentUser(intent);

            // Checking if there are new workout records for this user.
            getNewWorkoutsIfAvailable();
        }
    };

    /**
     * Sends a disconnection request.
     */
    private BroadcastReceiver disconnectTreadClimberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DEBUG - RELEASING BLE...");
            mTC200BLEService.releaseBLE();
            // The flag is cleared after releasing BLE and before disconnecting. The DISCONNECTED
            // state this request causes is then not reported as UNEXPECTEDDISCONNECT.
            mIsDisconnectionForTreadClimberError = false;
            Log.d(TAG, "DEBUG - CALLING DISCONNECT...");
            mTC200BLEService.disconnectTC200();

            // When we receive an disconnection request we should stop the service.
            stopSelf();

            Log.d(TAG, "DEBUG - BLE CALLBACKS SERVICE STOPPED");

        }
    };

    // -------------------------------------------BLE Call Backs Handler-----------------------------------------------

    private TC200Callbacks tc200CallbackHandler = new TC200Callbacks() {
        /**
         *  When a tread climber is found, we send a broadcast so that the app can add it to the list of devices.
         */
        @Override
        public void onFoundTC200(BluetoothDevice foundTC200, ByteBuffer uniqueID, String name, int signalStrength, boolean isTC200Busy, int userNumber) {
            super.onFoundTC200(foundTC200, uniqueID, name, signalStrength, isTC200Busy, userNumber);

            // Build a tread climber element
            TreadClimber foundTC = buildTreadClimberObject(foundTC200, uniqueID, name, signalStrength, isTC200Busy, userNumber);

            // Send broadcast to add new tread climber to list.
            sendAddTreadClimberToListBroadcast(foundTC);
        }

        /*
         * If we receive this message we should update the device in the list.
         */
        @Override
        public void tc200SignalUpdate(BluetoothDevice foundTC200, ByteBuffer uniqueID, int signalStrength, boolean isTC200Busy, int userNumber) {
            super.tc200SignalUpdate(foundTC200, uniqueID, signalStrength, isTC200Busy, userNumber);

            // Update tread climber object
            TreadClimber foundTC = buildTreadClimberObject(foundTC200, uniqueID, "", signalStrength, isTC200Busy, userNumber);

            // Send broadcast to update the current tread climber
            sendTreadClimberUpdateBroadcast(foundTC);

        }

        /**
         * Dispatches connection state changes to the manual sync or connection wizard handling.
         */
        @Override
        public void tc200ConnectionStateChange(TC200ConnectionState newConnectionState) {
            super.tc200ConnectionStateChange(newConnectionState);

            Log.d(TAG,"DEBUG - CONNECTION STATE:" + newConnectionState.toString());

            // If this is coming from the manual sync screen we will behave differently than if it is from the connection wizard.
            if ( mIsManualSync) {

                handleManualSync(newConnectionState);

            } else {

                handleConnectionWizardSync(newConnectionState);

            }

        }

        /**
         *  Handles the errors reported by the TC.
         */
        @Override
        public void tc200Error(TC200Errors tc200ErrorType) {
            super.tc200Error(tc200ErrorType);

            Log.d(TAG, "DEBUG - TC ERROR: " + tc200ErrorType.toString());

            handleErrorInTreadClimber(tc200ErrorType);

        }

        @Override
        public void tc200Status(int activeUserIndex, int activeProgramID) {
            super.tc200Status(activeUserIndex, activeProgramID);

            sendTreadClimberStatusBroadcast(activeUserIndex, activeProgramID);

        }

        @Override
        public void tc200SystemData(int treadClimberMaxUsers, int treadClimberMaxPrograms) {
            super.tc200SystemData(treadClimberMaxUsers, treadClimberMaxPrograms);
        }

        @Override
        public void tc200UserData(SparseArray userData) {
            super.tc200UserData(userData);

            sendUserDataBroadcast(userData);
        }

        @Override
        public void tc200ProductData(SparseArray productData) {
            super.tc200ProductData(productData);

            sendTreadClimberProductData(productData);
        }

        @Override
        public void tc200UserWorkoutData(SparseArray userWorkoutData) {
            super.tc200UserWorkoutData(userWorkoutData);

            // If we are checking if there are new workouts available this block will be executed
            if( checkingAvailableWorkouts ) {
                checkingAvailableWorkouts = false;
                // The first workout reply after a GETWORKOUTDATA request is only a probe. Key 211
                // holds the device's most recent record id, which decides whether any records are
                // fetched. The flag is cleared before the check because the check may send the
                // next request at once, and that reply must go to the else branch.
                checkIfWorkoutsAvailable(( Integer ) userWorkoutData.get(211));

            } else {

                // If there are new workouts, start getting them one by one
                // We will keep getting them one by one until total of workout records are met.
                mWorkoutsCounter++;
                addNewWorkoutToList(userWorkoutData);

            }
        }

        @Override
        public void tc200UserNumberSelected(int userNumberSelected) {
            super.tc200UserNumberSelected(userNumberSelected);

            sendUserNumberSelectedBroadcast(userNumberSelected);
        }

        @Override
        public void tc200ConsoleDisconnectWarning(int updateCount) {
            super.tc200ConsoleDisconnectWarning(updateCount);
        }
    };

    @Override
    public void onCreate () {

        // Init all the data for this service to run correctly.
        initMiscellaneousData();

        // Init the dao's necessary for the service
        initDataBaseElements();

        // register all the necessary broadcast
        registerBroadcastReceivers();

        // To set the ble in a different thread
        HandlerThread thread = new HandlerThread("BLE_SERVICE", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    // --------------------------------------- On Create Methods -------------------------------------------------------

    private void initMiscellaneousData() {
        mIsConnectionFromTreadClimberList = false;
        mCurrentUser = new User();
        // The list is created once here. Each fetched workout is added to it before the broadcast.
        mArrayOfNewWorkouts = new ArrayList<Workout>();
        mWorkoutsCounter = 0;
        mIsManualSync = false;
        // The service starts with this set to true, so a disconnection before any GETBLE or
        // DISCONNECT request also counts as an error.
        mIsDisconnectionForTreadClimberError = true;
        mIsConnectionFromPairingScreen = false;
        mIsReleaseBleFromPairingScreen = false;
    }

    private void initDataBaseElements() {

        // Get Cache Manager
        mCacheManager = ((TC200)getApplication()).getCacheManager();

        mDataBaseHelper = mCacheManager.getDBHelper();
        // If a DAO cannot be created, the error is only logged and the DAO fields stay null.
        try {
            mUserDao = mDataBaseHelper.getNewUserDao();
            mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
            mWorkoutDaoHelper = new WorkoutDaoHelper(mWorkoutDao);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void registerBroadcastReceivers() {

        // To receive scan messages
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(startScanReceiver, new IntentFilter(Constants.START_TREAD_CLIMBER_SCAN));

        // To receiver stop tread climber scan
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(stopTreadClimberScanReceiver, new IntentFilter(Constants.STOP_TREAD_CLIMBER_SCAN));

        // To start connection process
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectToTreadClimberReceiver, new IntentFilter(Constants.CONNECT_TO_TREAD_CLIMBER));

        // To lock BLE
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(getBLELockReceiver, new IntentFilter(Constants.GET_BLE_LOCK));

        // To get current status
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(getTreadClimberStatusReceiver, new IntentFilter(Constants.GET_TREAD_CLIMBER_STATUS));

        // To get product data
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(getTreadClimberProductDataReceiver, new IntentFilter(Constants.GET_TREAD_CLIMBER_PRODUCT_DATA));

        // To get user data.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(getUserDataReceiver, new IntentFilter(Constants.GET_USER_DATA));

        // To get workout data
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(getWorkoutDataReceiver, new IntentFilter(Constants.GET_WORKOUT_DATA));

        // To receiver disconnect messages
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(disconnectTreadClimberReceiver, new IntentFilter(Constants.DISCONNECT_TREAD_CLIMBER));

        // To receiver START PAIRING PROCESS message
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(startPairingProcessReceiver, new IntentFilter(Constants.START_PAIRING_PROCESS));

        // To receiver END PAIRING PROCESS message
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(endPairingProcessReceiver, new IntentFilter(Constants.END_PAIRING_PROCESS));

    }


    // --------------------------------------------------- Service Logic ------------------------------------------------------------

    /**
     *  Creates and initializes the TC BLE service.
     */
    private void startBLEService() {

        // Init Tread Climber BLE Service
        mTC200BLEService = new TC200BLEService();

        if( mTC200BLEService != null) {

            mTC200BLEService.TC200InitBLEService(mBluetoothAdaptor, tc200CallbackHandler);

        }

    }

    private final class ServiceHandler extends Handler {

        /**
         * The constructor body runs on the thread that calls it, which is onCreate's thread and
         * not the HandlerThread. mTC200BLEService therefore exists before onCreate returns and
         * before any receiver can run.
         */
        public ServiceHandler(Looper looper) {
            super(looper);

            // Enable bluetooth
            enableBluetooth();

            // once we enable bluetooth we can start the TC service.
            startBLEService();

        }

    }

    /**
     * This only fetches the adapter; it does not change the radio's state.
     */
    private void enableBluetooth() {

        // Get the Bluetooth Adaptor from the bluetooth manager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            // If the system has no BluetoothManager, the adapter stays null and is passed on as
            // null to TC200InitBLEService.
            mBluetoothAdaptor = bluetoothManager.getAdapter();
        }

    }

    /**
     * Tries to connect to the selected tread climber.
     * @param currentTreadClimber Selected Tread Climber
     */
    private void connectToSelectedTreadClimber(TreadClimber currentTreadClimber) {

        // before trying to connect we should stop the scan.
        Log.d(TAG,"DEBUG - STOP SCAN CALLED BEFORE CALLING CONNECT...");
        // Scanning is stopped before connectToTC200 is called.
        mTC200BLEService.stopTC200Scan();
        Log.d(TAG,"DEBUG - CONNECTING TO TREADCLIMBER...");
        // Now we can proceed with the connection.
        mTC200BLEService.connectToTC200(currentTreadClimber.getmBluetoothDevice());
    }

    /**
     * This function handles all the connection process when synchronizing from the manual sync screen.
     * @param newConnectionState
     */
    private void handleManualSync(TC200ConnectionState newConnectionState) {
        if (newConnectionState == TC200ConnectionState.CONNECTED_NO_BLE) {

            sendSuccessfulConnectionBroadcast();

        } else if ( newConnectionState == TC200ConnectionState.CONNECTED_WITH_BLE ) {

            sendSuccessfulBLELockBroadcast();

        } else if ( newConnectionState == TC200ConnectionState.ERROR ) {

            sendConnectionErrorBroadcast();

        } else if (newConnectionState == TC200ConnectionState.DISCONNECTED && mIsDisconnectionForTreadClimberError) {
            sendUnexpectedDisconnectionBroadcast();
        }
    }

    /**
     * This function will handle all the connection process when we are coming from the connection wizard
     * when connecting, receiving data and disconnecting.
     * @param newConnectionState
     */
    private void handleConnectionWizardSync(TC200ConnectionState newConnectionState) {
        // The first chain picks one success broadcast. The pairing-screen connect wins over the
        // end-of-pairing release, which wins over a connection from the list.
        if ( newConnectionState == TC200ConnectionState.CONNECTED_NO_BLE && mIsConnectionFromPairingScreen ) {

            sendSuccessfulConnectionFromPairingScreenBroadcast();

        } else if ( newConnectionState == TC200ConnectionState.CONNECTED_NO_BLE && mIsReleaseBleFromPairingScreen) {
            // BLE was released after ending the pairing process.
            mIsReleaseBleFromPairingScreen = false;
            sendSuccessfulEndPairingBroadcast();

        } else if ( newConnectionState == TC200ConnectionState.CONNECTED_NO_BLE && mIsConnectionFromTreadClimberList) {
            sendSuccessfulConnectionBroadcast();
        }

        // This second chain runs regardless of the first. A CONNECTED_NO_BLE that did not come
        // from the list therefore also hides the toast, even when a success broadcast was just
        // sent.
        if ( newConnectionState == TC200ConnectionState.CONNECTED_NO_BLE && !mIsConnectionFromTreadClimberList) {
            sendHideConnectingDeviceToastBroadcast();

        } else if ( newConnectionState == TC200ConnectionState.CONNECTED_WITH_BLE ) {
            sendSuccessfulBLELockBroadcast();

        } else if ( newConnectionState == TC200ConnectionState.ERROR &&
                    (mIsConnectionFromTreadClimberList || mIsConnectionFromPairingScreen )) {
            // Notify the UI that there was a connection error.
            sendConnectionErrorBroadcast();

        } else if ( newConnectionState == TC200ConnectionState.ERROR && !mIsConnectionFromTreadClimberList && !mIsConnectionFromPairingScreen) {
            // Notify the UI to show the error connecting dialog.
            sendShowErrorConnectingDialogBroadcast(false);

        } else if (newConnectionState == TC200ConnectionState.DISCONNECTED && mIsDisconnectionForTreadClimberError) {
            sendUnexpectedDisconnectionBroadcast();
        }
    }

    /**
     * This function handles all the possible errors that could occur when handling the tread climbers.
     * @param tc200ErrorType
     */
    private void handleErrorInTreadClimber(TC200Errors tc200ErrorType) {
        // If there are no workout records we send the current workouts list.
        if (tc200ErrorType == TC200Errors.NO_WORKOUT_RECORD) {

            // The device reports no records through the error callback, so the workout broadcast
            // is sent from here with whatever the list currently holds.
            sendWorkoutsListBroadcast();

        } else if (
                (tc200ErrorType == TC200Errors.UNABLE_TO_CONNECT) ||
                        (tc200ErrorType == TC200Errors.UNABLE_TO_GET_BLE) ||
                        (tc200ErrorType == TC200Errors.UNABLE_TO_RELEASE_BLE)) {


            // All three connection and BLE errors map to one of two broadcasts: a sync and the list
            // flow wait for CONNECTIONERROR. Elsewhere the dialog always gets UNABLE_TO_GET_BLE set
            // to true, even for UNABLE_TO_CONNECT.
            if ( mIsConnectionFromTreadClimberList || mIsManualSync ) {
                sendConnectionErrorBroadcast();
            } else {
                sendShowErrorConnectingDialogBroadcast(true);
            }

        }
    }

    private TreadClimber buildTreadClimberObject(BluetoothDevice foundTC200, ByteBuffer uniqueID, String name, int signalStrength, boolean isTC200Busy, int userNumber) {
        TreadClimber foundTC = new TreadClimber();
        // The reads below use absolute indexes, so they do not depend on the buffer's position.
        uniqueID.rewind();
        foundTC.setmUniqueID(getTreadClimberIdFromByteBuffer(uniqueID));
        foundTC.setmName(name);
        foundTC.setmSignalStrength(signalStrength);
        foundTC.setIsBusy(isTC200Busy);
        foundTC.setmUserNumber(userNumber);
        foundTC.setmBluetoothDevice(foundTC200);
        foundTC.setmUpdateTime(new DateTime());
        foundTC.setmIsEnabled(true);
        return foundTC;
    }

    private String getTreadClimberIdFromByteBuffer(ByteBuffer uniqueID) {
        // Only bytes 3 to 5 form the id, each as two lowercase hex digits. For example, the bytes
        // 0x0A, 0xFF and 0x03 give "0aff03". Formatter prints negative bytes as unsigned, so 0xFF
        // stays "ff". The buffer must hold at least 6 bytes, otherwise get throws
        // IndexOutOfBoundsException.
        return String.format("%02x%02x%02x", uniqueID.get(3), uniqueID.get(4), uniqueID.get(5));
    }

    // -------------------------------------------------------------------- Get User Data -----------------------------------------------------------------------------------------------------

    private User mCurrentUser;

    /**
     * Loads the user with the given user index from the database as the current user.
     */
    private void getCurrentUser(Intent intent) {

        int userIndex = intent.getIntExtra("USER_INDEX", -1);

        try {
            List<User> users = mUserDao.queryBuilder().where().eq(User.USER_INDEX, userIndex).query();

            // If no row matches, including the -1 default for a missing extra, mCurrentUser keeps
            // its previous value. Initially that is the empty User from initMiscellaneousData.
            if(users.size() > 0) {
                mCurrentUser = users.get(0);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // --------------------------------------------------------------------- Getting Available records -----------------------------------

    public static final int MOST_RECENT_WORKOUT_INDEX = 0;
    private boolean checkingAvailableWorkouts;

    private void getNewWorkoutsIfAvailable() {

        // The flag must be set before the request so that the reply is handled as the probe in
        // tc200UserWorkoutData.
        checkingAvailableWorkouts = true;
        mWorkoutsCounter = 0;
        mArrayOfNewWorkouts = new ArrayList<Workout>();
        mTC200BLEService.getWorkoutData(mCurrentUser.getmUserTreadClimberIndex(), MOST_RECENT_WORKOUT_INDEX);
    }

    /**
     * Compares the last workout record available on the TC with the highest record in the phone.
     */
    private void checkIfWorkoutsAvailable(int mostRecentDeviceWorkoutRecord) {
        // isFirstSync is checked first so that when the user has no workouts areNewRecordsAvailable
        // is skipped and mHighestRecordIdWorkout is never read. If countOf throws, isFirstSync
        // returns false and the record comparison decides.
        if(isFirstSync() ||
           areNewRecordsAvailable(mostRecentDeviceWorkoutRecord)) {

            getNewWorkouts(mostRecentDeviceWorkoutRecord);

        } else {

            // If there aren't any new records let's not set any data in the array.
            mArrayOfNewWorkouts = null;
            // Send the array with the workouts. (This case sends null, since there is no new data).
            sendWorkoutsListBroadcast();

        }
    }

    /**
     * Checks if this is the first time that the current user is synced.
     */
    private boolean isFirstSync() {
        boolean isFirstSync = false;
        try {
            if((mWorkoutDao.queryBuilder().where().eq(Workout.USER, mCurrentUser).countOf() == 0L ) ) {
                isFirstSync = true;
            } else {
                isFirstSync = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isFirstSync;
    }

    private boolean areNewRecordsAvailable(int mostRecentDeviceWorkoutRecord) {

        boolean newRecordsAvailable = false;

        // Now we should compare this with the user's latest record in the phone
        mHighestRecordIdWorkout = mWorkoutDaoHelper.getHighestRecordIdWorkout(mCurrentUser);

        // The comparison is strict, so an equal record id on the device means nothing new and a
        // null list is broadcast.
        if (mostRecentDeviceWorkoutRecord > mHighestRecordIdWorkout.getmRecordId()) {
            newRecordsAvailable = true;
        } else {
            newRecordsAvailable = false;
        }

        return newRecordsAvailable;

    }

    // ----------------------------------------------------------- Get New Workouts -----------------------------------------------------------

    private int mWorkoutsCounter;

    private Dao<Workout, Integer> mWorkoutDao;
    private Workout mHighestRecordIdWorkout;
    private WorkoutDaoHelper mWorkoutDaoHelper;

    /**
     * Since we know there are new workout records. Let's determine how many we should get.
     */
    private int mTotalOfWorkoutsToGet;

    private void getNewWorkouts(int deviceHighestRecord) {

        try {
            // countOf covers the current user's workouts. On the user's first sync the user's
            // reported number of records is fetched instead of a difference. If the query throws,
            // the total keeps its previous value.
            if( mWorkoutDao.queryBuilder().where().eq(Workout.USER, mCurrentUser).countOf() == 0L ) {
                mTotalOfWorkoutsToGet = mCurrentUser.getmNumberOfWorkoutRecords();
            } else {
                // On later syncs the count is the gap between the device's highest record id and
                // the phone's for this user. For example, device 15 and phone 12 give 3 records.
                // This relies on mHighestRecordIdWorkout having been set by areNewRecordsAvailable
                // in the same check.
                mTotalOfWorkoutsToGet = deviceHighestRecord - mHighestRecordIdWorkout.getmRecordId();
            }

        } catch(SQLException e){
            e.printStackTrace();
        }
        mTC200BLEService.getWorkoutData(mCurrentUser.getmUserTreadClimberIndex(), mWorkoutsCounter);

    }

    private ArrayList<Workout> mArrayOfNewWorkouts;

    private void addNewWorkoutToList(SparseArray userWorkoutData) {

        Workout newWorkout = new Workout();

        // The numeric keys are field ids from the device's SparseArray. The record id is under
        // 211, the same key the probe reads. A value of another type fails the Integer cast with
        // ClassCastException.
        newWorkout.setmRecordId((Integer) userWorkoutData.get(211));

        newWorkout.setmUser(mCurrentUser);

        // Workout program
        newWorkout.setmProgramId((Integer) userWorkoutData.get(230));

        // Workout Goals Achieved
        newWorkout.setmWorkoutGoalsAchieved((Integer) userWorkoutData.get(229));

        // Calories
        newWorkout.setmCalories((Integer) userWorkoutData.get(219));

        // Average Calorie Burn Rate
        newWorkout.setmAvgCalorieBurnRate((Integer) userWorkoutData.get(225));

        // Average heart rate
        newWorkout.setmAvgHeartRate((Integer) userWorkoutData.get(221));

        // Average Heart Rate Zone
        newWorkout.setmAvgHeartRateZone((Integer) userWorkoutData.get(224));

        // Maximum Heart Rate
        newWorkout.setmMaxHeartRate((Integer) userWorkoutData.get(223));

        // Workout average speed
        newWorkout.setmAvgSpeed((Integer) userWorkoutData.get(226));

        // Elapsed time
        newWorkout.setmElapsedTime((Integer) userWorkoutData.get(218));

        // Setting the date and time
        DateTime workoutDate = buildWorkoutDate(userWorkoutData);
        // The time of day is applied to the validated date. The result serves as the start time,
        // finish time and workout date.
        workoutDate = buildWorkoutTime(newWorkout, workoutDate, userWorkoutData);

        // After a workout we don't receive the finish time. We will just assign the start time
        newWorkout.setmFinishTime(workoutDate);

        // Setting workout date
        newWorkout.setmWorkoutDate(workoutDate);

        newWorkout.setmHasValidDate(true);

        // Workout Fitness score
        newWorkout.setmFitnessScore((Integer) userWorkoutData.get(227));

        // Heart rate measured time
        newWorkout.setmHeartRateMeasuredTime((Integer) userWorkoutData.get(222));

        // Personal Records
        newWorkout.setmPersonalRecordFastestOneMile((Integer) userWorkoutData.get(231));

        newWorkout.setmPersonalRecordFastestThreeMiles((Integer) userWorkoutData.get(232));

        newWorkout.setmPersonalRecordFastestOneKm((Integer) userWorkoutData.get(233));

        newWorkout.setmPersonalRecordFastestThreeKm((Integer) userWorkoutData.get(234));

        newWorkout.setmPersonalRecordLongestWorkout((Integer) userWorkoutData.get(235));

        newWorkout.setmPersonalRecordHighestBurnRate((Integer) userWorkoutData.get(236));

        // Setting distance traveled.
        newWorkout.setmDistance((Integer) userWorkoutData.get(220));

        // Add workout
        mArrayOfNewWorkouts.add(newWorkout);

        // Let's see if we should continue looping
        if(mWorkoutsCounter == mTotalOfWorkoutsToGet) {
            sendWorkoutsListBroadcast();
        } else {
            // If we still have to get more records then we should keep going.
            mTC200BLEService.getWorkoutData(mCurrentUser.getmUserTreadClimberIndex(), mWorkoutsCounter);
        }

    }

    private DateTime buildWorkoutDate(SparseArray userWorkoutData) {
        // Setting the workout date time
        int day = (Integer) userWorkoutData.get(212);
        int month = (Integer) userWorkoutData.get(213);
        int year = (Integer) userWorkoutData.get(214);

        // Get workout date and validate it.
        DateTime workoutDate = DateUtil.checkValidDate(year, month, day);
        return workoutDate;
    }

    private DateTime buildWorkoutTime(Workout newWorkout, DateTime workoutDate, SparseArray userWorkoutData) {

        // Get the hour, minute and second and validate them.
        int hour = DateUtil.getValidHour((Integer) userWorkoutData.get(215));
        int minute = DateUtil.getValidMinute((Integer) userWorkoutData.get(216));
        int second = DateUtil.getValidSecond((Integer) userWorkoutData.get(217));

        // We want milli seconds to be 0
        workoutDate = workoutDate.withHourOfDay(hour).withMinuteOfHour(minute).withSecondOfMinute(second).withMillisOfSecond(0);
        return workoutDate;
    }

    // -------------------------------------------------------- Service bundle variables ----------------------------------------------------------------

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private BluetoothAdapter mBluetoothAdaptor;
    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    private TC200BLEService mTC200BLEService;
    // When we get this command from either the treadclimberlist screen or the connection wizard we will
    // have some different behaviour for some messages.
    private boolean mIsConnectionFromTreadClimberList;
    // If this is true we should be receiving the received users data in the manual sync screen
    private boolean mIsManualSync;
    // If this is true the connection request was made from the pairing screen
    private boolean mIsConnectionFromPairingScreen;
    // If this is true BLE was released after ending the pairing process.
    private boolean mIsReleaseBleFromPairingScreen;
    // If this flag is true every disconnection from the tc is treated as an unexpected disconnection
    private boolean mIsDisconnectionForTreadClimberError;
    /*      Daos      */
    private Dao<User, Integer> mUserDao;

    // -------------------------------------------------------- Methods for sending Broadcasts -----------------------------------------------------------

    /**
     * Broadcast to send the number of the user selected in the tc console.
     * @param userNumberSelected
     */
    private void sendUserNumberSelectedBroadcast(int userNumberSelected) {
        Intent i = new Intent();
        i.setAction(Constants.USER_NUMBER_SELECTED_RECEIVER);
        i.putExtra(Constants.USER_NUMBER_SELECTED, userNumberSelected);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast to start adding a new tread climber to the listview.
     * @param foundTreadClimber
     */
    private void sendAddTreadClimberToListBroadcast (TreadClimber foundTreadClimber) {
        Intent i = new Intent();
        i.setAction(Constants.ADD_TREAD_CLIMBER);

        Bundle bundle = new Bundle();
        bundle.putParcelable(TreadClimber.TREAD_CLIMBER, foundTreadClimber);
        i.putExtras(bundle);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast to update the current tread climber.
     * @param foundTreadClimber
     */
    private void sendTreadClimberUpdateBroadcast(TreadClimber foundTreadClimber) {
        Intent i = new Intent();
        i.setAction(Constants.TREAD_CLIMBER_UPDATE);

        Bundle bundle = new Bundle();
        bundle.putParcelable(TreadClimber.TREAD_CLIMBER, foundTreadClimber);
        i.putExtras(bundle);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast to send successful connection.
     */
    private void sendSuccessfulConnectionBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.TREAD_CLIMBER_SUCCESSFUL_CONNECTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast to indicate that there was an error in the connection
     */
    private void sendConnectionErrorBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.TREAD_CLIMBER_CONNECTION_ERROR);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast for a successful connection made from the pairing screen.
     */
    private void sendSuccessfulConnectionFromPairingScreenBroadcast() {
        // This is cleared so that only the first CONNECTED_NO_BLE after a pairing-screen connect
        // reports it. The CONNECTED_NO_BLE that follows the delayed release then reaches the
        // end-pairing branch.
        mIsConnectionFromPairingScreen = false;
        Intent i = new Intent();
        // This action has no package prefix, unlike every other action here. Listeners must
        // register this exact string.
        i.setAction(Constants.SUCCESSFUL_CONNECTION_FROM_PAIRING_SCREEN);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Hides the connecting device toast.
     */
    private void sendHideConnectingDeviceToastBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.HIDE_CONNECTING_DEVICE_TOAST);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Sends the broadcast to show the dialog indicating an unsuccessful connection.
     */
    private void sendShowErrorConnectingDialogBroadcast(boolean isUnableToGetBLe) {
        Intent i = new Intent();
        i.setAction(Constants.SHOW_ERROR_CONNECTING_DIALOG);
        i.putExtra(Constants.UNABLE_TO_GET_BLE, isUnableToGetBLe);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast to send the successful BLE Lock.
     */
    private void sendSuccessfulBLELockBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.SUCCESSFUL_BLE_LOCK);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast to send the active user index and active program id.
     * @param activeUserIndex
     * @param activeProgramID
     */
    private void sendTreadClimberStatusBroadcast(int activeUserIndex, int activeProgramID) {
        Log.d(TAG, "DEBUG - STATUS RECEIVED, SENDING STATUS...");
        Intent intent = new Intent();
        intent.setAction(Constants.SEND_TREAD_CLIMBER_STATUS);
        intent.putExtra(TreadClimber.ACTIVE_USER_INDEX, activeUserIndex);
        intent.putExtra(TreadClimber.ACTIVE_PROGRAM_ID, activeProgramID);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Broadcast to send the TC product data.
     * @param productData
     */
    private void sendTreadClimberProductData(SparseArray productData) {
        Intent i = new Intent();
        Bundle bundle = new Bundle();

        // Building the product object.
        Product newProduct = new Product();
        // String.valueOf turns a missing key into the string "null" rather than throwing.
        newProduct.setmConsumerVariant(String.valueOf((productData.get(200))));
        newProduct.setmHardwareVariant(String.valueOf((productData.get(201))));
        newProduct.setmManufacturer(String.valueOf((productData.get(202))));
        newProduct.setmProductModel(String.valueOf((productData.get(203))));
        newProduct.setmFirmwareVersion(String.valueOf((productData.get(204))));
        // Setting last sync
        newProduct.setmLastSync(new DateTime());
        // Setting empty last sync status.
        newProduct.setmLastSyncStatus(SyncStatus.EMPTY);

        bundle.putParcelable("product", newProduct);
        i.putExtras(bundle);

        i.setAction("com.talrenix.treadclimber.android.SENDPRODUCTDATA");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast to send the user data received from the tread climber.
     * @param userData
     */
    private void sendUserDataBroadcast (SparseArray userData) {
        Intent i = new Intent();
        Bundle bundle = new Bundle();

        // Building the user object.
        User newUser = new User();
        // User fields come from keys 205 to 210. Key 210 is the record count that getNewWorkouts
        // uses on a first sync.
        newUser.setmUserTreadClimberIndex((Integer) userData.get(205));
        newUser.setAge((Integer) userData.get(206));
        newUser.setWeight((Integer) userData.get(209));
        newUser.setmLastSync(new DateTime());
        newUser.setmUnits((Integer) userData.get(208));
        newUser.setGender(Gender.FEMALE);
        newUser.setmNumberOfWorkoutRecords((Integer)userData.get(210));

        bundle.putParcelable("user data", newUser);
        i.putExtras(bundle);

        i.setAction(Constants.SEND_USER_DATA);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast to send the list of new workouts obtained from the tread climber.
     */
    private void sendWorkoutsListBroadcast () {
        Intent i = new Intent();
        Bundle bundle = new Bundle();

        // We will send the array of new workout records if any.
        bundle.putParcelableArrayList("workout", mArrayOfNewWorkouts);

        i.putExtras(bundle);

        i.setAction(Constants.SEND_WORKOUT_DATA);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast for when we finish pairing.
     */
    private void sendSuccessfulEndPairingBroadcast () {
        Log.d(TAG, "DEBUG - RELEASE BLE FROM PAIRING SUCCESSFUL... END PAIRING SUCCESSFUL...");
        Intent i = new Intent();
        i.setAction(Constants.SUCCESSFUL_END_PAIRING);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Broadcast for an unexpected disconnection.
     */
    private void sendUnexpectedDisconnectionBroadcast(){
        Log.d(TAG, "DEBUG - SENDING UNEXPECTED DISCONNECTION NOTIFICATION...");
        Intent i = new Intent();
        i.setAction(Constants.UNEXPECTED_DISCONNECTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * This service does not support binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to the service handler
        // with the start ID.
        Message msg = mServiceHandler.obtainMessage();
        // Each start request is forwarded with its startId in arg1.
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // With START_NOT_STICKY the system does not recreate the service after killing it. A new
        // start is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // When the service is destroyed all of the broadcast should be unregistered.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(startScanReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectToTreadClimberReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stopTreadClimberScanReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(getTreadClimberStatusReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(getBLELockReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(getTreadClimberProductDataReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(getUserDataReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(getWorkoutDataReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(disconnectTreadClimberReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(startPairingProcessReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endPairingProcessReceiver);

        mServiceLooper.quit();

        // The helper is released only if it was obtained, and the field is cleared so that it is
        // not released twice.
        if (mDataBaseHelper != null)
        {
            OpenHelperManager.releaseHelper();
            mDataBaseHelper = null;
        }
    }
}
