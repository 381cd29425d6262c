/*
 * Shows which user slot the paired machine reported, and runs the last step of the connection
 * wizard. The image is set from the launching intent and refreshed by a local broadcast.
 * Confirming sends an end-pairing broadcast. A success broadcast then saves the user index, starts
 * the sync service and shows a toast, and MainActivity opens afterwards unless an error arrived in
 * the meantime. Error and disconnection broadcasts stop the sync service, restore the confirm
 * button and offer a retry that broadcasts a new connect request. The shared flag
 * mErrorOrUnexpectedDisconnection decides whether that delayed navigation happens, and receivers
 * listen only between onResume and onPause.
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
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.controller.activity.MainActivity;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.syncservices.SyncTreadClimberDataService;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.Util;

import java.sql.SQLException;

public class UserNumberSelectedActivity extends BaseActivity {

    public static final String TAG = UserNumberSelectedActivity.class.getSimpleName();

    /**
     * Only these four values get their own drawable in setUserSelectionImageView; any other value,
     * including the -1 used when no number is supplied, shows the _0 image.
     */
    private static final int USER_1 = 1;
    private static final int USER_2 = 2;
    private static final int USER_3 = 3;
    private static final int USER_4 = 4;

    /**
     * Milliseconds the end-pairing success receiver waits on mHandler before starting the sync.
     */
    private static final int DISCONNECTION_DELAY = 1000;
    /**
     * Milliseconds between showing the syncing toast and the check that may open MainActivity;
     * separate from the Toast.LENGTH_LONG set on the toast itself.
     */
    private static final int TOAST_DURATION = 3000;

    /**
     * Fade duration in milliseconds for showing and hiding the confirm button.
     */
    private static final int ANIMATION_DURATION = 1000;
    public static final int SCANNING_DURATION = 6000;

    //Broadcast receivers
    private BroadcastReceiver userNumberSelectedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Falls back to -1 when the broadcast carries no number, which selects the
                    // default image.
                    mUserNumberSelected = intent.getIntExtra(Constants.USER_NUMBER_SELECTED, -1);
                    setUserSelectionImageView();
                }
            };

    private BroadcastReceiver successfulEndPairingReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The sync is not started here directly but posted to run DISCONNECTION_DELAY
                    // ms later on the main thread.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            executeSyncDataProcess();
                        }
                    }, DISCONNECTION_DELAY);
                }
            };

    private BroadcastReceiver successfulConnectionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "DEBUG - GOT SUCCESSFUL CONNECTION CALLBACK");
                    // Clearing the flag lets the delayed check in showSyncingToast open
                    // MainActivity.
                    mErrorOrUnexpectedDisconnection = false;
                    executeSyncDataProcess();
                }
            };

    /**
     * Stops the sync service and sets the flag, so a pending toast callback does not navigate. It
     * then brings the confirm button back and offers a retry.
     */
    public BroadcastReceiver connectionErrorReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sendStopSyncDataServiceBroadcast();
                    Log.d(TAG, "DEBUG - TC CONNECTION ERROR");
                    mErrorOrUnexpectedDisconnection = true;
                    showConfirmButton();
                    showErrorDialog();
                }
            };

    /**
     * Same steps as connectionErrorReceiver, triggered by the SHOW_ERROR_CONNECTING_DIALOG action.
     */
    private BroadcastReceiver showErrorConnectingDialogReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "DEBUG - TC CONNECTION ERROR");
                    sendStopSyncDataServiceBroadcast();
                    mErrorOrUnexpectedDisconnection = true;
                    showConfirmButton();
                    showErrorDialog();
                }
            };

    /**
     * Same steps as the error receivers, for the UNEXPECTED_DISCONNECTION action.
     */
    public BroadcastReceiver unexpectedDisconnectionProcessReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "DEBUG - CONNECTION WIZARD - UNEXPECTED DISCONNECTION FROM TREADCLIMBER...");
                    sendStopSyncDataServiceBroadcast();
                    mErrorOrUnexpectedDisconnection = true;
                    showConfirmButton();
                    showErrorDialog();
                }
            };

    //Others
    private SharedPreferences mSettings;
    /**
     * Created during field initialization on the main thread, so posted runnables run on the main
     * looper.
     */
    private Handler mHandler = new Handler();
    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    private Dao<TreadClimber, Integer> mTreadClimberDao;
    private Toast mSyncDataToast;
    /**
     * Set true by the three error receivers and false on confirm, on retry, on a successful
     * connection and in onCreate; only the delayed runnable in showSyncingToast reads it.
     */
    private boolean mErrorOrUnexpectedDisconnection;

    //Views
    private ImageView mUserSelectionImageView;
    private Button mBtnConfirmUser;
    private TextView mTxtViewSkip;
    private ProgressBar mProgressBarConfirmUser;

    //Selected user
    private int mUserNumberSelected;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gets the DAO through the application's cache manager; this needs the application object
        // to be a TC200, or the cast throws.
        initDataBaseComponents();
        mErrorOrUnexpectedDisconnection = false;
        setContentView(R.layout.activity_user_number_selected);
        // The same private preferences file holds USER_INDEX, HAS_DEFAULT_DEVICE_SET,
        // SYNC_FROM_CONNECTION_WIZARD and SYNC_IN_PROGRESS, which this screen writes.
        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        // Must run before setUserSelectionImageView, which uses mUserSelectionImageView.
        initViews();
        mUserNumberSelected = getIntent().getIntExtra(Constants.USER_NUMBER_SELECTED, -1);
        setUserSelectionImageView();
    }

    private void initDataBaseComponents() {
        mCacheManager = ((TC200) getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        try {
            mTreadClimberDao = mDataBaseHelper.getTreadClimberDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are active only while the screen is resumed; LocalBroadcastManager delivers
        // only to receivers registered at send time, so broadcasts sent while paused are lost for
        // this screen.
        registerBroadcastReceivers();
    }

    /**
     * Six receivers, each bound to one Constants action; all use the application context, matching
     * unregisterBroadcastReceivers.
     */
    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userNumberSelectedReceiver,
                new IntentFilter(Constants.USER_NUMBER_SELECTED_RECEIVER));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(successfulEndPairingReceiver,
                new IntentFilter(Constants.SUCCESSFUL_END_PAIRING));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(successfulConnectionReceiver,
                new IntentFilter(Constants.SUCCESSFUL_CONNECTION_FROM_PAIRING_SCREEN));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectionErrorReceiver,
                new IntentFilter(Constants.TREAD_CLIMBER_CONNECTION_ERROR));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(unexpectedDisconnectionProcessReceiver,
                new IntentFilter(Constants.UNEXPECTED_DISCONNECTION));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(showErrorConnectingDialogReceiver,
                new IntentFilter(Constants.SHOW_ERROR_CONNECTING_DIALOG));
    }

    @Override
    protected void onPause() {
        // Removes the same six receivers, before handing off to the superclass.
        unregisterBroadcastReceivers();
        super.onPause();
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userNumberSelectedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(successfulEndPairingReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(successfulConnectionReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionErrorReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(unexpectedDisconnectionProcessReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(showErrorConnectingDialogReceiver);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never leaves this screen; the user can leave only through
        // the confirm flow or the skip dialog.
        Toast.makeText(getApplicationContext(), getString(R.string.connection_back_navigation_not_allowed), Toast.LENGTH_SHORT).show();
    }

    private void initViews() {
        mUserSelectionImageView = (ImageView) findViewById(R.id.user_selection_image_view);
        mProgressBarConfirmUser = (ProgressBar) findViewById(R.id.progress_bar_confirm_user);
        mBtnConfirmUser = (Button) findViewById(R.id.button_confirm_user);
        mTxtViewSkip = (TextView) findViewById(R.id.text_view_skip);
    }


    /**
     * Runs from onCreate and from every user-number broadcast, so the image always reflects the
     * latest mUserNumberSelected.
     */
    private void setUserSelectionImageView() {
        switch (mUserNumberSelected) {
            case UserNumberSelectedActivity.USER_1:
                mUserSelectionImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_user_number_selected_1, null));
                break;
            case UserNumberSelectedActivity.USER_2:
                mUserSelectionImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_user_number_selected_2, null));
                break;
            case UserNumberSelectedActivity.USER_3:
                mUserSelectionImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_user_number_selected_3, null));
                break;
            case UserNumberSelectedActivity.USER_4:
                mUserSelectionImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_user_number_selected_4, null));
                break;
            default:
                mUserSelectionImageView.setImageDrawable(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_user_number_selected_0, null));
        }
    }

    /**
     * Confirm-button handler. It has the public View-parameter signature used for onClick handlers
     * declared in layout XML. It clears the error flag, locks the button and broadcasts
     * END_PAIRING_PROCESS; syncing begins only when a success broadcast comes back.
     */
    public void startSyncDataProcess(View view) {
        mErrorOrUnexpectedDisconnection = false;
        hideConfirmButton();
        mProgressBarConfirmUser.setVisibility(View.VISIBLE);
        sendEndPairingProcessBroadcast();
    }

    private void sendEndPairingProcessBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.END_PAIRING_PROCESS);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Reached from both success receivers. It saves the user index, starts the service, builds a
     * new toast and then shows it, which also schedules the navigation check.
     */
    public void executeSyncDataProcess() {
        saveCurrentUserIndexInSharedPreferences();
        startSyncDataService();
        initSyncDataToast();
        showSyncingToast();
    }

    /**
     * Sent by every error receiver so that a sync service started earlier is told to stop.
     */
    private void sendStopSyncDataServiceBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.STOP_SYNC_SERVICE);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void initSyncDataToast(){
        LayoutInflater toastInflater = getLayoutInflater();
        View toastLayout = toastInflater.inflate(R.layout.custom_regular_toast,
                (ViewGroup) findViewById(R.id.custom_toast_layout_root));

        // Set the Text to show in TextView
        TextView toastTextView = (TextView) toastLayout.findViewById (R.id.custom_toast_text_view);
        // Inserts the user number into the string resource, e.g. 2 for user slot 2.
        toastTextView.setText(getString(R.string.connection_sync_data, mUserNumberSelected));

        ImageView imageView = (ImageView) toastLayout.findViewById (R.id.custom_toast_image_view);
        imageView.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync, null));

        mSyncDataToast = new Toast(getApplicationContext());
        // Pins the toast to the top of the screen, stretched across its width, with no offset.
        mSyncDataToast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP , 0, 0);
        mSyncDataToast.setDuration(Toast.LENGTH_LONG);
        mSyncDataToast.setView(toastLayout);
    }

    private void showConfirmButton(){
        // Undoes hideConfirmButton: fades the button in, hides the progress bar and enables both
        // confirm and skip again.
        Util.executeViewFadeInAnimation(getApplicationContext(), ANIMATION_DURATION, mBtnConfirmUser);
        mProgressBarConfirmUser.setVisibility(View.GONE);
        mTxtViewSkip.setEnabled(true);
        mBtnConfirmUser.setEnabled(true);
    }

    private void hideConfirmButton(){
        // Disabled before the fade so taps during the animation cannot send the end-pairing
        // broadcast twice.
        mBtnConfirmUser.setEnabled(false);
        Util.executeViewFadeOutAnimation(getApplicationContext(), ANIMATION_DURATION, mBtnConfirmUser);
        mProgressBarConfirmUser.setVisibility(View.VISIBLE);
        mTxtViewSkip.setEnabled(false);
    }

    private void showErrorDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.connection_tread_climber_error));
        // Cancel only dismisses the dialog; the flag stays true and the confirm button stays
        // enabled for another attempt.
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.retry,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "DEBUG - EXECUTING RETRY");
                        // Retry clears the flag and shows progress, then asks for a new connection
                        // to the application's current TreadClimber. Success comes back as
                        // SUCCESSFUL_CONNECTION_FROM_PAIRING_SCREEN, which leads to
                        // executeSyncDataProcess.
                        mErrorOrUnexpectedDisconnection = false;
                        Util.executeViewFadeOutAnimation(getApplicationContext(), ANIMATION_DURATION, mBtnConfirmUser);
                        mProgressBarConfirmUser.setVisibility(View.VISIBLE);
                        sendConnectToTreadClimberBroadcast(((TC200)getApplication()).getCurrentTreadClimber());
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * The bundle marks the request as coming from the pairing screen rather than from the
     * TreadClimber list.
     */
    private void sendConnectToTreadClimberBroadcast(TreadClimber treadClimber) {
        Log.d(TAG, "DEBUG - ATTEMPTING TO CONNECT AGAIN...");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TreadClimber.TREAD_CLIMBER, treadClimber);
        bundle.putBoolean(TreadClimber.CONNECTION_FROM_TREAD_CLIMBER_LIST, false);
        bundle.putBoolean(Constants.CONNECTION_FROM_PAIRING_SCREEN, true);
        intent.setAction(Constants.CONNECT_TO_TREAD_CLIMBER);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void saveCurrentUserIndexInSharedPreferences() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("USER_INDEX", mUserNumberSelected);
        // commit writes synchronously, so USER_INDEX is stored before the sync service is started
        // in the next step.
        editor.commit();
    }

    private void startSyncDataService() {
        Intent syncDataServiceIntent = new Intent(getApplicationContext(), SyncTreadClimberDataService.class);
        startService(syncDataServiceIntent);
    }

    /**
     * After TOAST_DURATION the runnable opens MainActivity only if no error arrived meanwhile. For
     * example, an error broadcast 2000 ms after the toast sets the flag, so at 3000 ms nothing
     * happens and the user must confirm or retry.
     */
    private void showSyncingToast() {
        mSyncDataToast.show();
        // A separate Handler from mHandler, also bound to the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mErrorOrUnexpectedDisconnection) {
                    startMainActivity();
                }
            }
        }, TOAST_DURATION);
    }

    private void startMainActivity() {
        saveDefaultDevicePreference();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Clearing the task makes MainActivity the root, so the wizard screens cannot be reached
        // with Back.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The wizard origin is recorded twice, in preferences and as an intent extra.
        mSettings.edit().putBoolean("SYNC_FROM_CONNECTION_WIZARD", true).commit();
        intent.putExtra(Constants.STARTED_FROM_CONNECTION_WIZARD, true);
        startActivity(intent);
    }

    private void saveDefaultDevicePreference() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("HAS_DEFAULT_DEVICE_SET", true);
        editor.commit();
    }

    /**
     * Skip handler with the layout onClick signature; it asks for confirmation before doing
     * anything.
     */
    public void skipToHomeScreen(View view) {
        showConnectFromDeviceScreenDialog();
    }

    private void showConnectFromDeviceScreenDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.connection_connect_using_device_screen));
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executeSkipAction();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Skipping deletes all stored TreadClimbers, resets USER_INDEX to -1, broadcasts a disconnect
     * and clears SYNC_IN_PROGRESS. It then opens MainActivity as a new task, with the skip extra
     * set.
     */
    private void executeSkipAction() {
        resetSelectedTreadClimber();
        resetCurrentUserPreference();
        sendDisconnectTreadClimberbBroadcast();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mSettings.edit().putBoolean("SYNC_IN_PROGRESS", false).commit();
        intent.putExtra(Constants.CONNECTION_WIZARD_SKIP_EXECUTED, true);
        startActivity(intent);
    }

    private void resetSelectedTreadClimber() {
        try {
            // A delete builder with no where clause removes every row in the TreadClimber table.
            mTreadClimberDao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void resetCurrentUserPreference() {
        SharedPreferences.Editor editor = mSettings.edit();
        // -1 is the same sentinel used when no user number was passed to this screen.
        editor.putInt("USER_INDEX", -1);
        editor.commit();
    }

    private void sendDisconnectTreadClimberbBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.DISCONNECT_TREAD_CLIMBER);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
