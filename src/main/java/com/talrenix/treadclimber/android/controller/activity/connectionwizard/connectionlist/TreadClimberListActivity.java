/*
 * Shows the list of tread climbers handed over in the launching intent and reacts to local
 * broadcasts about added devices, device updates, connection success, connection errors and
 * unexpected disconnections. Update broadcasts first refresh entries in the shared list; pushes to
 * the adapter and stale-device checks are each throttled by a boolean flag that a delayed handler
 * task turns back on. A success broadcast leads, after two delays, to SelectUserNumberActivity,
 * while an error leads to a retry dialog that re-broadcasts the connect request. Receivers exist
 * only between onResume and onPause, and the skip path stops scanning, disconnects and restarts
 * MainActivity in a cleared task.
 */
package com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionlist;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.controller.activity.MainActivity;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connectionpairing.SelectUserNumberActivity;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.TreadClimber;
import com.talrenix.treadclimber.android.util.Constants;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class TreadClimberListActivity extends BaseActivity {

    /**************************
     * Constants
     **************************/
    public static final String TAG = TreadClimberListActivity.class.getSimpleName();
    /**
     * Overrides the length of the fade-out animation, in milliseconds.
     */
    public static final int ANIMATION_DURATION = 2000;
    /**
     * Used twice on the success path: the success receiver waits 2000 ms before
     * hideConnectingDeviceToast, which waits another 2000 ms before navigating, so a success
     * broadcast at 0 ms opens the next screen at about 4000 ms.
     */
    private static final int CONNECTION_RESULT_DELAY = 2000;
    /**
     * Minimum gap in milliseconds between pushes of the list to the adapter.
     */
    private static int UPDATE_DELAY = 1000;
    /**
     * Minimum gap in milliseconds between stale-device checks.
     */
    private static int TREAD_CLIMBER_DISCONNECTED_DELAY = 2000;

    /**************************
     * Members
     **************************/
    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    /**
     * Created with the activity on the main thread, so posted tasks run on the same thread as the
     * LocalBroadcastManager receivers and dialog clicks that read and write the flags below.
     */
    private Handler handler = new Handler();
    /**
     * Comes from the launching intent and is changed in place by the receivers; the adapter only
     * sees later changes through updateRealTreadClimberList.
     */
    private ArrayList<TreadClimber> mTreadClimberList;
    private LinearLayoutManager mLayoutManager;
    private SharedPreferences mSettings;
    private TreadClimberListAdapter mTreadClimberAdapter;
    private View mToastLayout;
    private RecyclerView mTreadClimberRecyclerView;
    private TextView mTxtViewSkip;
    /**
     * True while a push to the adapter is allowed; cleared after each push and set again after
     * UPDATE_DELAY.
     */
    private boolean mMakeUpdate;
    /**
     * True while a stale-device check is allowed; cleared after each check and set again after
     * TREAD_CLIMBER_DISCONNECTED_DELAY.
     */
    private boolean mCheckTreadClimber;
    /**
     * The success flag and the error flag below together decide which outcome
     * hideConnectingDeviceToast follows; both are cleared when the error dialog is shown.
     */
    private boolean mConnectionSuccess;
    private boolean mErrorDetected;

    /**************************
     * Broadcast Receivers
     **************************/
    /*********** Add tread climber to list **********/
    private BroadcastReceiver addTreadClimberToListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TreadClimber receivedTreadClimber = intent.getExtras().getParcelable(TreadClimber.TREAD_CLIMBER);
            // Duplicates are judged by TreadClimber.equals, so a device already in the list is not
            // added twice.
            if (!mTreadClimberList.contains(receivedTreadClimber)) {
                mTreadClimberList.add(receivedTreadClimber);
            }
        }
    };

    /*********** Tread climber updates **********/
    private BroadcastReceiver treadClimberUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Has a tread climber broadcast received, update time of the corresponding tread climber
            // in the temporal tread climber list.
            TreadClimber receivedTreadClimber = intent.getExtras().getParcelable(TreadClimber.TREAD_CLIMBER);
            // The list entry is refreshed before any push, so a push sends the newest signal
            // strength and busy state.
            makeUpdatesInTemporalTreadClimberList(receivedTreadClimber);

            // Only the first update inside each UPDATE_DELAY window reaches the adapter; the
            // others only change the list.
            if (mMakeUpdate) updateRealTreadClimberList();
            // Check which of the tread climbers in our list have disconnected by comparing the updates time of each.
            // Tread climbers that have not posted updates for more than a second are no longer detected. Update its
            // isEnabled state to false.
            if (mCheckTreadClimber) checkIfTreadClimberDisconnected();
        }
    };

    /*********** Successful connection **********/
    public BroadcastReceiver successfulConnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the delay, so an error that arrives during the wait does not hide the
            // toast a second time. Because that error still sets mErrorDetected, the delayed hide
            // then takes the error branch.
            mConnectionSuccess = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideConnectingDeviceToast();
                }
            }, CONNECTION_RESULT_DELAY);
        }
    };

    /*********** Connection error **********/
    public BroadcastReceiver connectionErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mErrorDetected = true;
            // After a success the pending delayed hide already covers the toast, so it is hidden
            // here only when no success has been seen.
            if (!mConnectionSuccess) hideConnectingDeviceToast();
        }
    };

    /*********** Unexpected Disconnection **********/
    public BroadcastReceiver unexpectedDisconnectionProcessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mErrorDetected = true;
            // Same guard as the connection error receiver, so an unexpected drop before success
            // also leads to the retry dialog.
            if (!mConnectionSuccess) hideConnectingDeviceToast();
            Log.d(TAG, "DEBUG - CONNECTION WIZARD - UNEXPECTED DISCONNECTION FROM TREADCLIMBER...");
        }
    };

    /**************************
     * Life Cycle
     **************************/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything that uses mSettings, which is read by the skip path.
        getSharedPreferences();
        setContentView(R.layout.activity_tread_climber_list);
        mCacheManager = ((TC200) getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        mTxtViewSkip = (TextView) findViewById(R.id.text_view_skip);
        Bundle intentBundle = getIntent().getExtras();
        mMakeUpdate = true;
        mErrorDetected = false;
        mCheckTreadClimber = true;
        mConnectionSuccess = false;
        // The launching intent must carry this list; getExtras() is used without a null check.
        mTreadClimberList = intentBundle.getParcelableArrayList(TreadClimber.TREAD_CLIMBER_LIST);
        // Must run before initTreadClimberRecyclerView, because mToastLayout is handed to the
        // adapter and would otherwise still be null.
        initConnectingDeviceToast();
        initTreadClimberRecyclerView();
    }

    private void getSharedPreferences() {
        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so broadcasts sent while the activity is paused are not received
        // here.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                addTreadClimberToListReceiver, new IntentFilter(Constants.ADD_TREAD_CLIMBER));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                treadClimberUpdatesReceiver, new IntentFilter(Constants.TREAD_CLIMBER_UPDATE));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                successfulConnectionReceiver, new IntentFilter(Constants.TREAD_CLIMBER_SUCCESSFUL_CONNECTION));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                connectionErrorReceiver,
                new IntentFilter(Constants.TREAD_CLIMBER_CONNECTION_ERROR));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                unexpectedDisconnectionProcessReceiver,
                new IntentFilter(Constants.UNEXPECTED_DISCONNECTION));
    }

    @Override
    protected void onPause() {
        unregisterBroadcastReceivers();
        super.onPause();
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(addTreadClimberToListReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(treadClimberUpdatesReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(successfulConnectionReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionErrorReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(unexpectedDisconnectionProcessReceiver);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never leaves this screen; the only ways out are the skip
        // dialog and a connection result.
        Toast.makeText(getApplicationContext(), getString(R.string.connection_back_navigation_not_allowed), Toast.LENGTH_SHORT).show();
    }

    /**************************
     * Views' Click Event Handler
     **************************/
    public void skipToHomeScreen(View view) {
        // Skipping asks for confirmation first; the work happens in executeSkipAction only if OK
        // is pressed.
        showConnectFromDeviceScreenDialog();
    }

    /**************************
     * Dialog
     **************************/
    private void showConnectFromDeviceScreenDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TreadClimberListActivity.this);
        alertDialogBuilder.setMessage(getString(R.string.connection_connect_using_device_screen));

        // A null listener makes Cancel simply dismiss the dialog.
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
        // Scanning is stopped and the device disconnected before the user index is reset and
        // MainActivity is started.
        sendStopTreadClimberScanBroadcast();
        sendDisconnectTreadClimberbBroadcast();
        resetCurrentUserPreference();
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes this screen and the screens below it, so Back from
        // MainActivity cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // commit() writes synchronously, so the flag is stored before MainActivity starts.
        mSettings.edit().putBoolean("SYNC_IN_PROGRESS",false).commit();
        intent.putExtra(Constants.CONNECTION_WIZARD_SKIP_EXECUTED,true);
        startActivity(intent);
    }

    private void resetCurrentUserPreference() {
        SharedPreferences.Editor editor = mSettings.edit();
        // Stores -1 under USER_INDEX, committed synchronously before navigation.
        editor.putInt("USER_INDEX", -1);
        editor.commit();
    }

    private void sendStopTreadClimberScanBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.STOP_TREAD_CLIMBER_SCAN);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendDisconnectTreadClimberbBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.DISCONNECT_TREAD_CLIMBER);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    /**************************
     * Recycler View
     **************************/

    private void initTreadClimberRecyclerView() {
        mTreadClimberRecyclerView = (RecyclerView) findViewById(R.id.tread_climber_recycler_view);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mTreadClimberRecyclerView.setLayoutManager(mLayoutManager);
        // Receives the toast view and the skip text view, which is why both must be initialised
        // before this call.
        mTreadClimberAdapter = new TreadClimberListAdapter(getApplicationContext(), mDataBaseHelper, mToastLayout, mTxtViewSkip);
        // Filled once from the intent list; devices added later reach it through updateList calls.
        mTreadClimberAdapter.addAll(mTreadClimberList);
        mTreadClimberRecyclerView.setAdapter(mTreadClimberAdapter);
    }

    /***************************
     * Toast
     **************************/
    private void initConnectingDeviceToast() {
        LayoutInflater toastInflater = getLayoutInflater();
        mToastLayout = toastInflater.inflate(R.layout.custom_animated_toast, (ViewGroup) findViewById(R.id.custom_animated_toast_layout_root));
        TextView toastMessage = (TextView) mToastLayout.findViewById(R.id.custom_toast_text_view);
        // The message and Bluetooth icon are set once here; the same view is only animated out
        // later.
        toastMessage.setText(getString(R.string.connection_connecting_to_tread_climber));
        ImageView toastImage = (ImageView) mToastLayout.findViewById(R.id.custom_toast_image_view);
        toastImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bluetooth, null));
    }

    private void showConnectingDeviceToastOutAnimation() {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.abc_fade_out);
        fadeOutAnimation.setDuration(ANIMATION_DURATION);
        // Called by hideConnectingDeviceToast on both the success and the error branch.
        mToastLayout.setVisibility(View.GONE);
        mToastLayout.startAnimation(fadeOutAnimation);
    }

    /***************************
     * Update Tread Climber List
     **************************/
    // This method updates the temporal tread climber list:
    //      - If the tread climber exists in this list, update its signal strength and updates time,
    //        assign isEnabled to true.
    private void makeUpdatesInTemporalTreadClimberList(TreadClimber treadClimberToCheck) {
        // Search for the uniqueID of the tread climber to check on this list.
        for (TreadClimber treadClimber : mTreadClimberList) {
            // If found make updates.
            if (treadClimber.getmUniqueID().equals(treadClimberToCheck.getmUniqueID())) {
                // Make Updates
                treadClimber.setmSignalStrength(treadClimberToCheck.getmSignalStrength());
                // Every entry whose unique ID matches is updated, since the loop does not stop at
                // the first match. An update for an unknown ID changes nothing, because only
                // addTreadClimberToListReceiver adds entries.
                treadClimber.setIsBusy(treadClimberToCheck.ismIsBusy());
                // The time stored is when the broadcast was received, not a device time, and it is
                // what checkIfTreadClimberDisconnected compares against.
                treadClimber.setmUpdateTime(new DateTime());
                // Re-enables a device that a check disabled earlier; the change reaches the
                // adapter at the next push.
                treadClimber.setmIsEnabled(true);
            }
        }
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    private void updateRealTreadClimberList() {
        for (TreadClimber currentTreadClimber : mTreadClimberList) {
            // Every entry is handed to the adapter, including ones disabled by the stale check.
            mTreadClimberAdapter.updateList(currentTreadClimber);
        }
        mMakeUpdate = false;
        // For example, updates at 0, 300, 900 and 1100 ms push at 0 ms and again at 1100 ms,
        // because the flag returns to true at 1000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMakeUpdate = true;
            }
        }, UPDATE_DELAY);
    }

    /***************************
     * Check disconnected Tread Climbers
     **************************/
    // If a tread climber goes out of range or is shutdown, will no longer broadcast its updates to the app.
    // If that happens, update its state to disabled.
    @SuppressWarnings("ForLoopReplaceableByForEach")
    private void checkIfTreadClimberDisconnected() {
        // One timestamp is taken for all entries, so they are judged against the same moment.
        DateTime currentTime = new DateTime();
        for (TreadClimber currentTreadClimber : mTreadClimberList) {
            // Both times are reduced to whole seconds, so the gap is counted in whole seconds, across
            // midnight too. For example, an update at second 100 and a check at second 102 give
            // delta 2, which is over 1, so the device is disabled. An update at 101 checked at 102
            // gives delta 1, so it stays enabled.
            int delta = (int) (currentTime.getMillis() / Constants.MILLISECONDS_FACTOR
                    - currentTreadClimber.getmUpdateTime().getMillis() / Constants.MILLISECONDS_FACTOR);
            // This method only disables entries; re-enabling happens when a new update for that
            // device arrives. Checks run only when some update broadcast arrives.
            if (delta > 1) {
                currentTreadClimber.setmIsEnabled(false);
            }
        }
        // Limits checks to one per 2000 ms, however often updates arrive.
        mCheckTreadClimber = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCheckTreadClimber = true;
            }
        }, TREAD_CLIMBER_DISCONNECTED_DELAY);
    }

    /***************************
     * Dialog
     **************************/
    private void showConnectionErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TreadClimberListActivity.this);
        alertDialogBuilder.setMessage(getString(R.string.connection_tread_climber_error));

        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        alertDialogBuilder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry reuses the climber the adapter last stored as selected.
                sendConnectToTreadClimberBroadcast();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Both flags are cleared so that the next attempt's result is judged afresh.
        mErrorDetected = false;
        mConnectionSuccess = false;
    }

    /*************************
     * Bluetooth Comunication
     ************************/
    private void sendConnectToTreadClimberBroadcast() {
        Intent intent = new Intent();
        Bundle intentBundle = new Bundle();
        // Takes the selection from the adapter's static field and marks the request as coming from
        // this list.
        intentBundle.putParcelable(TreadClimber.TREAD_CLIMBER, TreadClimberListAdapter.mCurrentSelectedTreadClimber);
        intentBundle.putBoolean(TreadClimber.CONNECTION_FROM_TREAD_CLIMBER_LIST, true);
        intent.setAction(Constants.CONNECT_TO_TREAD_CLIMBER);
        intent.putExtras(intentBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**************************
     * Navigation
     **************************/
    private void hideConnectingDeviceToast() {
        Runnable startSelectUserActivityRunnable = new Runnable() {
            @Override
            public void run() {
                startSelectUserActivity();
            }
        };

        Runnable showErrorRunable = new Runnable() {
            @Override
            public void run() {
                // Clears the adapter's static selection flag before the dialog is shown.
                TreadClimberListAdapter.setmIsTreadClimberSelected(false);
                showConnectionErrorDialog();
            }
        };

        showConnectingDeviceToastOutAnimation();
        if (mErrorDetected) {
            // Skip is turned back on only on the error branch; the success branch leaves this
            // screen instead.
            mTxtViewSkip.setEnabled(true);
            handler.postDelayed(showErrorRunable, CONNECTION_RESULT_DELAY);
        }
        else {
            handler.postDelayed(startSelectUserActivityRunnable, CONNECTION_RESULT_DELAY);
        }
    }

    private void startSelectUserActivity() {
        Intent intent = new Intent(getApplicationContext(), SelectUserNumberActivity.class);
        // This activity is not finished, so it stays on the back stack under the user-number
        // screen.
        startActivity(intent);
    }

}
