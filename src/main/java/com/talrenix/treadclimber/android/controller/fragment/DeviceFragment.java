/*
 * Shows the paired machine's name and id, plus the time and outcome of its last sync, read from
 * the database cache. The display refreshes on every resume and whenever a sync broadcast arrives.
 * Sync now sends the STARTSYNC local broadcast and stays disabled until an ENABLESYNCBUTTON or
 * UNABLETOCONNECT broadcast comes back, and it is enabled only while a default device is set.
 * Receivers exist only between onResume and onPause, so onResume rebuilds the button state from
 * SYNC_IN_PROGRESS. The connect button sets a preference flag and opens the connection wizard.
 */
package com.talrenix.treadclimber.android.controller.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connection.ConnectionActivity;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Product;
import com.talrenix.treadclimber.android.model.SyncStatus;
import com.talrenix.treadclimber.android.model.TreadClimber;

import org.joda.time.format.DateTimeFormat;

import java.sql.SQLException;

/**
 * The paired TreadClimber and its last sync; Sync now (STARTSYNC), and connecting another machine
 * through the connection wizard.
 */
public class DeviceFragment extends Fragment {

    public static final String TAG = DeviceFragment.class.getSimpleName();
    /**
     * Prefix for the local broadcast actions this fragment sends and listens for.
     */
    private static final String PREFIX = "com.talrenix.treadclimber.android.";

    private SharedPreferences mSettings;
    private TextView mTxtViewDeviceName;
    private TextView mTxtViewLastSync;
    private Button mButtonSyncNow;

    private final BroadcastReceiver mSyncButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action except DISABLESYNCBUTTON enables the button, but only when a device is
            // set. For example, UNABLETOCONNECT with a device set enables it, while
            // DISABLESYNCBUTTON always disables it. The device text is refreshed because a sync
            // may have changed it.
            mButtonSyncNow.setEnabled(!intent.getAction().equals(PREFIX + "DISABLESYNCBUTTON") && hasDevice());
            showDevice();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device, container, false);
        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mTxtViewDeviceName = (TextView) rootView.findViewById(R.id.text_view_device_name);
        mTxtViewLastSync = (TextView) rootView.findViewById(R.id.text_view_device_last_sync);
        mButtonSyncNow = (Button) rootView.findViewById(R.id.button_device_sync_now);
        mButtonSyncNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so repeated taps cannot send several STARTSYNC broadcasts
                // before a broadcast comes back to update the button.
                mButtonSyncNow.setEnabled(false);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(PREFIX + "STARTSYNC"));
            }
        });
        rootView.findViewById(R.id.button_device_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit stores the flag synchronously before ConnectionActivity starts.
                mSettings.edit().putBoolean("IS_CONNECTION_WIZARD_STARTED_FROM_DEVICE_SCREEN", true).commit();
                startActivity(new Intent(getActivity(), ConnectionActivity.class));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        // One receiver handles all three actions; onReceive tells them apart by the action string.
        for (String action : new String[]{"DISABLESYNCBUTTON", "ENABLESYNCBUTTON", "UNABLETOCONNECT"}) {
            manager.registerReceiver(mSyncButtonReceiver, new IntentFilter(PREFIX + action));
        }
        // Broadcasts sent while the fragment was paused were missed. The state is therefore
        // rebuilt from preferences: enabled only with a device set and no sync in progress.
        mButtonSyncNow.setEnabled(hasDevice() && !mSettings.getBoolean("SYNC_IN_PROGRESS", false));
        showDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A single unregister call removes the receiver for all three filters.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mSyncButtonReceiver);
    }

    private boolean hasDevice() {
        return mSettings.getBoolean("HAS_DEFAULT_DEVICE_SET", false);
    }

    private void showDevice() {
        DataBaseHelper dataBaseHelper = ((TC200) getActivity().getApplication()).getCacheManager().getDBHelper();
        try {
            // Without a default device the table is not queried; otherwise the first row is taken
            // as the paired machine.
            TreadClimber treadClimber = hasDevice() ? dataBaseHelper.getTreadClimberDao().queryBuilder().queryForFirst() : null;
            mTxtViewDeviceName.setText(treadClimber == null ? getString(R.string.device_none)
                    : getString(R.string.device_name, treadClimber.getmName(), treadClimber.getmUniqueID()));
            Product product = dataBaseHelper.getProductDao().queryBuilder().queryForFirst();
            // Left blank when there is no device, no product row, or no recorded sync time.
            if (treadClimber == null || product == null || product.getmLastSync() == null) {
                mTxtViewLastSync.setText("");
            } else {
                // The date pattern comes from the device_last_sync_format string resource.
                String date = product.getmLastSync().toString(DateTimeFormat.forPattern(getString(R.string.device_last_sync_format)));
                // FAILED and UNABLE_TO_CONNECT select the failed wording; every other status,
                // including null, shows the normal wording.
                mTxtViewLastSync.setText(getString(isFailed(product.getmLastSyncStatus()) ? R.string.device_last_sync_failed
                        : R.string.device_last_sync, date));
            }
        } catch (SQLException e) {
            // On a database error, any view not yet updated keeps its earlier text.
            e.printStackTrace();
        }
    }

    private static boolean isFailed(SyncStatus status) {
        return status == SyncStatus.FAILED || status == SyncStatus.UNABLE_TO_CONNECT;
    }
}
