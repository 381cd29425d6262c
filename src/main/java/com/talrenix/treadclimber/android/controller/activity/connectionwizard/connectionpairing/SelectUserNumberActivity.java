/*
 * Drives the user-number step of the pairing wizard through local broadcasts. At creation it asks
 * for the Bluetooth LE lock; when the lock arrives it starts pairing, and a later user-number
 * broadcast stores the chosen number, which the next button passes to UserNumberSelectedActivity.
 * Receivers are registered in onResume and removed in onPause, so broadcasts sent while paused are
 * not handled. Connection-error broadcasts set flags that decide which dialog the next button
 * shows when no number has arrived. A skip path clears stored tread climbers and the current user,
 * requests disconnection and opens MainActivity in a new task.
 */
package com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionpairing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.controller.activity.MainActivity;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connection.ConnectionActivity;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.util.Constants;

import java.sql.SQLException;

public class SelectUserNumberActivity extends BaseActivity
{
    public static final String TAG = SelectUserNumberActivity.class.getSimpleName();

    private SharedPreferences mSettings;

    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    private Dao<TreadClimber, Integer> mTreadClimberDao;

    /**
     * Zero means no number yet; the user-number receiver stores -1 when its extra is missing, so
     * any value below 1 makes the next button show an error dialog instead of moving on.
     */
    private int mUserNumberSelected;
    /**
     * Set once the pairing-retry dialog has been shown and only reset in onCreate; while true,
     * each user-number broadcast also shows a confirmation toast.
     */
    private boolean mIsExecutingGetUserRetry;
    /**
     * Set by connectionErrorReceiver and cleared by a successful BLE lock; it decides whether a
     * missing number is treated as a connection failure or a plain pairing retry.
     */
    private boolean mConnectionError;
    /**
     * False for the automatic BLE request made in onCreate; only the busy dialog's retry sets it,
     * so the success toast appears only after a manual retry.
     */
    private boolean mShouldShowSuccessfulConnectionToast;
    /**
     * Copied from the connection-error broadcast and cleared on a successful lock; it picks the
     * busy dialog over the reset dialog.
     */
    private boolean mWasUnableToGetBle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The DAO must be ready before the skip path can delete tread climber rows.
        initDataBaseComponents();

        mUserNumberSelected = 0;
        mIsExecutingGetUserRetry = false;
        mConnectionError = false;
        mShouldShowSuccessfulConnectionToast = false;
        mWasUnableToGetBle = false;

        // Get app preferences.
        getSharedPreferences();

        setContentView(R.layout.activity_select_user_number);

        // Only sends the request; the reply is handled by successfulBLELockReceiver, which is
        // registered in onResume.
        sendGetBleBroadcast();
    }

    private void initDataBaseComponents()
    {
        mCacheManager = ((TC200) getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();

        // On failure the exception is only printed and mTreadClimberDao stays null.
        try
        {
            mTreadClimberDao = mDataBaseHelper.getTreadClimberDao();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Register broadcast receivers.
        registerBroadcastReceivers();
    }

    /**
     * Registers broadcast receivers.
     */
    private void registerBroadcastReceivers()
    {
        // Each action maps to one receiver: disconnection shows the reset dialog, lock starts
        // pairing, user number stores the number, and the error action sets the failure flags.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(unexpectedDisconnectionProcessReceiver, new IntentFilter(Constants.UNEXPECTED_DISCONNECTION));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(successfulBLELockReceiver, new IntentFilter(Constants.SUCCESSFUL_BLE_LOCK));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userNumberSelectedReceiver, new IntentFilter(Constants.USER_NUMBER_SELECTED_RECEIVER));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectionErrorReceiver, new IntentFilter(Constants.SHOW_ERROR_CONNECTING_DIALOG));
    }

    @Override
    protected void onPause()
    {
        // Unregister broadcast receivers.
        unregisterBroadcastReceivers();

        // Receivers are removed before the superclass pause so no broadcast reaches a paused
        // screen's dialogs.
        super.onPause();
    }

    /**
     * Unregisters broadcast receivers.
     */
    private void unregisterBroadcastReceivers()
    {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(unexpectedDisconnectionProcessReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(successfulBLELockReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userNumberSelectedReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionErrorReceiver);
    }

    @Override
    public void onBackPressed()
    {
        // Back navigation is replaced by a toast, so the screen is left only through next, skip,
        // or a dialog action.
        Toast.makeText(getApplicationContext(), getString(R.string.connection_back_navigation_not_allowed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Gets app preferences from the shared preferences file.
     */
    private void getSharedPreferences()
    {
        // Same private preference file whose SYNC_IN_PROGRESS and USER_INDEX keys are written on
        // the skip path.
        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
    }

    public void next(View v)
    {
        startUserNumberSelectedActivity();
    }

    /**
     * Sends a broadcast to get the BLE connection.
     */
    public void sendGetBleBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction(Constants.GET_BLE_LOCK);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendStartPairingProcessBroadcast()
    {
        Log.d(TAG, "DEBUG - CALLING START PAIRING PROCESS...");
        Intent intent = new Intent();
        intent.setAction(Constants.START_PAIRING_PROCESS);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void startUserNumberSelectedActivity()
    {
        // For example, a stored number of 3 starts UserNumberSelectedActivity with extra 3, while
        // 0 or -1 falls through to showErrorDialog.
        if(mUserNumberSelected > 0)
        {
            Intent intent = new Intent(this, UserNumberSelectedActivity.class);
            intent.putExtra(Constants.USER_NUMBER_SELECTED, mUserNumberSelected);
            startActivity(intent);
        }
        else
            showErrorDialog();
    }

    private BroadcastReceiver successfulBLELockReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Show toast if it wasn't the automatic try to catch the TC200.
            if(mShouldShowSuccessfulConnectionToast)
                Toast.makeText(getApplicationContext(), getString(R.string.connection_successful), Toast.LENGTH_LONG).show();

            // Clearing both flags means a later missing number is treated as a pairing retry, not
            // a connection failure.
            mConnectionError = false;
            mWasUnableToGetBle = false;
            // Pairing is started only after the BLE lock is confirmed, never straight from
            // onCreate.
            sendStartPairingProcessBroadcast();
        }
    };

    private BroadcastReceiver userNumberSelectedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The number is only stored here; nothing moves on until the user presses next.
            mUserNumberSelected = intent.getIntExtra(Constants.USER_NUMBER_SELECTED, -1);
            if(mIsExecutingGetUserRetry)
                showGotUserNumberToast();

            Log.d(TAG, "DEBUG - GOT USER NUMBER SELECTED FROM START PAIRING CALLBACK...");
        }
    };

    private void showErrorDialog()
    {
        // No error gives the pairing-retry dialog; an error with the BLE flag set gives the busy
        // dialog; an error without it gives the reset dialog.
        if(mConnectionError)
            handleConnectionError();
        else
            showGetUserNumberRetryDialog();
    }

    private void handleConnectionError()
    {
        if(mWasUnableToGetBle)
            showTreadClimberBusyDialog();
        else
            showResetProcessDialog();
    }

    private void showGotUserNumberToast()
    {
        Toast.makeText(this, getString(R.string.got_user_number), Toast.LENGTH_SHORT).show();
    }

    public void skipToHomeScreen(View v)
    {
        showConnectFromDeviceScreenDialog();
    }

    private void showConnectFromDeviceScreenDialog()
    {
        // The negative button passes a null listener, so Cancel just dismisses and leaves the
        // wizard as it was.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.connection_connect_using_device_screen));
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                executeSkipAction();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs in order: delete stored tread climbers, set the user index to -1, broadcast disconnect,
     * clear the sync flag, then open MainActivity.
     */
    private void executeSkipAction()
    {
        // Clear current connected tc200 field, if no pairing is desired.
        resetSelectedTreadClimber();
        resetCurrentUserPreference();
        sendDisconnectTreadClimberbBroadcast();

        // Skip to main activity.
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so the wizard screens cannot be
        // returned to from MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // commit writes synchronously, so the flag is stored before MainActivity starts.
        mSettings.edit().putBoolean("SYNC_IN_PROGRESS", false).commit();

        // Tells MainActivity that it was reached through the skip path.
        intent.putExtra(Constants.CONNECTION_WIZARD_SKIP_EXECUTED, true);

        startActivity(intent);
    }

    private void resetSelectedTreadClimber()
    {
        try
        {
            // Remove all currently selected treadclimbers.
            mTreadClimberDao.deleteBuilder().delete();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    private void resetCurrentUserPreference()
    {
        // Reset current user preference.
        SharedPreferences.Editor editor = mSettings.edit();
        // Writes -1 for USER_INDEX, which replaces any index stored earlier.
        editor.putInt("USER_INDEX", -1);
        editor.commit();
    }

    private void sendDisconnectTreadClimberbBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction(Constants.DISCONNECT_TREAD_CLIMBER);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void showGetUserNumberRetryDialog()
    {
        // Set before the dialog shows, so a number that arrives later, after Retry or even after
        // Cancel, produces the confirmation toast.
        mIsExecutingGetUserRetry = true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.error_getting_user_number));
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Retry resends only the pairing request and keeps the existing BLE lock.
                sendStartPairingProcessBroadcast();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showTreadClimberBusyDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.connection_tread_climber_probably_busy));
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The toast flag is set before the request so that the resulting lock broadcast
                // shows the success toast.
                mShouldShowSuccessfulConnectionToast = true;
                sendGetBleBroadcast();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Showing a dialog on a finishing activity can fail because its window is going away, so
        // the dialog is built but not shown then.
        if (!isFinishing())
            alertDialog.show();
    }

    private void showResetProcessDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.connection_tread_climber_disconnected));
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                restartConnectionWizard();
            }
        });
        // Not cancelable, so OK is the only way out, and it always restarts the wizard.
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        if (!isFinishing())
            alertDialog.show();
    }

    private void restartConnectionWizard()
    {
        // Restart connection wizard.
        Intent restartConnectionWizardIntent = new Intent(getApplicationContext(), ConnectionActivity.class);
        // The cleared task discards this screen and the earlier wizard screens before
        // ConnectionActivity starts again.
        restartConnectionWizardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(restartConnectionWizardIntent);
    }

    public BroadcastReceiver unexpectedDisconnectionProcessReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "DEBUG - CONNECTION WIZARD - UNEXPECTED DISCONNECTION FROM TREADCLIMBER...");
            // Shows the reset dialog at once, whatever the error flags hold.
            showResetProcessDialog();
        }
    };

    public BroadcastReceiver connectionErrorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "DEBUG - GOT CONNECTION ERROR...");
            mConnectionError = true;
            // The extra defaults to true, so an error broadcast without it leads to the busy
            // dialog rather than the reset dialog.
            mWasUnableToGetBle = intent.getBooleanExtra(Constants.UNABLE_TO_GET_BLE, true);
        }
    };
}
