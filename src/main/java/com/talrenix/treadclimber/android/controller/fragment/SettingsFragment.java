/*
 * Shows the settings screen: app version, a distance-unit spinner, status labels for Google Fit,
 * MyFitnessPal and Bowflex, and buttons that open connect, disconnect, document or email screens.
 * onViewCreated loads the stored preferences, the database objects and the current user before
 * building the views, since the spinner needs the stored unit and the email helper needs the
 * product DAO and user. onResume rereads the connection flags and refreshes the status labels, and
 * onClick sends each button to the matching helper.
 */
package com.talrenix.treadclimber.android.controller.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.Callbacks;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.activity.AboutActivity;
import com.talrenix.treadclimber.android.controller.activity.bowflex.BowflexLoginActivity;
import com.talrenix.treadclimber.android.controller.activity.bowflex.BowflexDisconnectionActivity;
import com.talrenix.treadclimber.android.controller.activity.googlefit.ConfigGoogleFitActivity;
import com.talrenix.treadclimber.android.controller.activity.googlefit.GoogleFitActivity;
import com.talrenix.treadclimber.android.controller.activity.myfitnesspal.MyFitnessPalConnectionActivity;
import com.talrenix.treadclimber.android.controller.activity.myfitnesspal.MyFitnessPalDisconnectionActivity;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Product;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.SendEmailHelper;

import java.sql.SQLException;
import java.util.List;

import nautilus.com.bowflexconnectapi.BowflexConnection;

/**
 * Implements View.OnClickListener so a single onClick method handles every button wired up in
 * initViews.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Spinner position that means miles; saveUnitSetting stores 0 for it and 1 for any other
     * position.
     */
    private static final int MILES = 0;
    private TextView mTxtViewGoogleFitStatus;
    private TextView mTxtViewMyFitnessPalStatus;
    private TextView mTxtViewBowflexStatus;
    private Callbacks.ChangeFragmentsCallback mChangeFragmentsCallback;
    private TC200 mTc200;
    private Spinner mSpinnerUnits;
    private int mUnit;
    /**
     * True until the spinner's first selection callback has run, so that the callback is not saved
     * as a user choice.
     */
    private boolean mIsFirstInit;
    private ArrayAdapter<String> mSpinnerUnitsAdapter;

    private DataBaseHelper mDataBaseHelper;
    private User mCurrentUser;
    private Dao<Product, Integer> mProductDao;
    private SendEmailHelper mEmailHelper;
    private CacheManager mCacheManager;
    private String[] mUnitsDataArray;
    private SharedPreferences mSettings;
    /**
     * Cached connection flags, read from preferences in getSharedPreferences and again in
     * onResume; the status labels and callMFPActivity use them.
     */
    private boolean mIsMyFitnessPalConnected, mIsGoogleFitConnected;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marks the fragment as contributing to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cast assumes the application object is a TC200; the version label and the cache manager
        // both come from it.
        mTc200 = (TC200) getActivity().getApplication();
        mIsFirstInit = true;
        // The order matters: preferences must load before getCurrentUser reads USER_INDEX and
        // before initViews selects the stored unit, and the DAOs must exist before the user query
        // and the email helper.
        getSharedPreferences();
        initDatabaseComponents();
        getCurrentUser();
        initViews(view);
        // The helper gets mProductDao and mCurrentUser as they are now, so it gets null for either
        // one if its lookup failed above.
        mEmailHelper = new SendEmailHelper(getActivity(), mProductDao, mCurrentUser);
    }

    private void initDatabaseComponents() {
        mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        try {
            mProductDao = mDataBaseHelper.getProductDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void getCurrentUser() {
        // -1 is the fallback when no user index is stored; the query then matches a user only if
        // one is stored with index -1.
        int userIndex = mSettings.getInt("USER_INDEX", -1);
        try {
            Dao<User, Integer> userDao = mDataBaseHelper.getNewUserDao();
            List<User> usersList = userDao.queryBuilder().where().eq(User.USER_INDEX, userIndex).query();
            // Takes the first match; with no match mCurrentUser stays null, and a SQLException
            // also leaves it unchanged.
            if (usersList.size() > 0) mCurrentUser = usersList.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void getSharedPreferences() {
        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mIsMyFitnessPalConnected = mSettings.getBoolean("MY_FITNESS_PAL_CONNECTED", false);
        // Stored unit, 0 for miles and 1 otherwise; defaults to 0 when nothing is saved yet.
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initViews(View view) {
        TextView versionTextView = (TextView) view.findViewById(R.id.settings_lbl_version);
        versionTextView.setText(mTc200.getAppVersion());
        view.findViewById(R.id.settings_btn_privacyPolicy).setOnClickListener(this);
        view.findViewById(R.id.settings_btn_eula).setOnClickListener(this);
        view.findViewById(R.id.settings_btn_attributions).setOnClickListener(this);
        view.findViewById(R.id.settings_btn_google_fit).setOnClickListener(this);
        view.findViewById(R.id.settings_btn_my_fit_pal).setOnClickListener(this);
        view.findViewById(R.id.settings_email_us).setOnClickListener(this);
        view.findViewById(R.id.settings_btn_bowflex_connect).setOnClickListener(this);
        mTxtViewGoogleFitStatus = (TextView) view.findViewById(R.id.text_view_google_fit_status);
        mTxtViewMyFitnessPalStatus = (TextView) view.findViewById(R.id.text_view_mfp_connected);
        mTxtViewBowflexStatus = (TextView) view.findViewById(R.id.text_view_bowflex_status);
        // The spinner setup must come after getSharedPreferences, because it selects mUnit.
        initUnitsSpinner(view);
    }

    private void initUnitsSpinner(View rootView) {
        mSpinnerUnits = (Spinner) rootView.findViewById(R.id.spinner_units);
        mUnitsDataArray = getResources().getStringArray(R.array.units_array);
        mSpinnerUnitsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_settings_spinner_item, mUnitsDataArray);
        // The same item layout is used for both the closed spinner and its drop-down rows.
        mSpinnerUnitsAdapter.setDropDownViewResource(R.layout.custom_settings_spinner_item);
        mSpinnerUnits.setAdapter(mSpinnerUnitsAdapter);
        mSpinnerUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the first callback, which reports the selection made from the stored unit,
                // so only later selections write to preferences.
                if (!mIsFirstInit)
                    saveUnitSetting(position);
                mIsFirstInit = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selects the stored unit as the spinner's starting position; mUnit doubles as the array
        // index, so 1 selects the second entry of units_array.
        mSpinnerUnits.setSelection(mUnit);
    }

    private void saveUnitSetting(int position) {
        // Collapses any position to two values: position 0 gives 0, and position 1 or 2 both give
        // 1.
        if (position == MILES)
            mUnit = 0;
        else
            mUnit = 1;
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("UNITS_SETTINGS", mUnit);
        // commit writes the value synchronously, so the unit is stored before this method returns.
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads both flags each time the fragment comes back to the foreground, so values stored
        // while a started activity was in front are shown on return.
        mIsMyFitnessPalConnected = mSettings.getBoolean("MY_FITNESS_PAL_CONNECTED", false);
        mIsGoogleFitConnected = mSettings.getBoolean("IS_GOOGLE_FIT_CONNECTED", false);

        setGoogleFitStatus();
        setMyFitnessPalStatus();
        setBowflexStatus();
    }

    private void setGoogleFitStatus() {
        // An unconnected service shows Constants.EMPTY_SPACE in place of a status message.
        if (mSettings != null && mIsGoogleFitConnected)
            mTxtViewGoogleFitStatus.setText(getString(R.string.google_fit_connected));
        else
            mTxtViewGoogleFitStatus.setText(Constants.EMPTY_SPACE);
    }

    private void setMyFitnessPalStatus() {
        if (mSettings != null && mIsMyFitnessPalConnected) {
            mTxtViewMyFitnessPalStatus.setText(getString(R.string.mfp_is_connected));
        } else {
            mTxtViewMyFitnessPalStatus.setText(Constants.EMPTY_SPACE);
        }
    }

    private void setBowflexStatus() {
        // The Bowflex status comes from the BowflexConnection login state, not from preferences.
        BowflexConnection mBowflexConnectionInstance = BowflexConnection.getInstance(getActivity());
        if (mSettings != null && mBowflexConnectionInstance.isLoggedIn()) {
            mTxtViewBowflexStatus.setText(getString(R.string.bowflex_is_connected));
        } else {
            mTxtViewBowflexStatus.setText(Constants.EMPTY_SPACE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ChangeFragmentsCallback; otherwise the cast fails
            // and attaching throws a ClassCastException with a clearer message.
            mChangeFragmentsCallback = (Callbacks.ChangeFragmentsCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ChangeFragments.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference so the fragment does not keep the activity after detaching.
        mChangeFragmentsCallback = null;
    }

    @Override
    public void onClick(View view) {
        // Buttons whose ids are not listed here do nothing.
        switch (view.getId()) {
            case R.id.settings_btn_my_fit_pal:
                callMFPActivity();
                break;
            case R.id.settings_btn_google_fit:
                callGoogleFitActivity();
                break;
            case R.id.settings_btn_bowflex_connect:
                callBowflexActivity();
                break;
            case R.id.settings_email_us:
                mEmailHelper.sendEmail();
                break;
            case R.id.settings_btn_privacyPolicy:
                displayPrivatePolicyInfo();
                break;
            case R.id.settings_btn_eula:
                displayUserLicenceAgreement();
                break;
            case R.id.settings_btn_attributions:
                displayAttributions();
                break;
        }
    }

    private void displayPrivatePolicyInfo() {
        // The three document screens all open AboutActivity, passing a TITLE string and a CONTENT
        // path constant.
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        intent.putExtra("TITLE", getString(R.string.title_privacy_policy));
        intent.putExtra("CONTENT", Constants.PRIVATE_POLICY_PATH);
        startActivity(intent);
    }

    private void displayUserLicenceAgreement() {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        intent.putExtra("TITLE", getString(R.string.title_eula));
        intent.putExtra("CONTENT", Constants.USER_LICENCE_AGREEMENT_PATH);
        startActivity(intent);
    }

    private void displayAttributions() {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        intent.putExtra("TITLE", getString(R.string.title_attributions));
        intent.putExtra("CONTENT", Constants.ATTRIBUTIONS_PATH);
        startActivity(intent);
    }

    private void callGoogleFitActivity() {
        // Reads the flag straight from preferences instead of the cached field: connected opens
        // GoogleFitActivity and anything else opens the setup screen.
        if (mSettings != null && mSettings.getBoolean("IS_GOOGLE_FIT_CONNECTED", false)) {
            startGoogleFitActivity();
        } else {
            startConfigGoogleFitActivity();
        }
    }

    private void startConfigGoogleFitActivity() {
        Intent intent = new Intent(getActivity(), ConfigGoogleFitActivity.class);
        intent.putExtra("TITLE", getString(R.string.title_google_fit));
        startActivity(intent);
    }

    private void startGoogleFitActivity() {
        Intent intent = new Intent(getActivity(), GoogleFitActivity.class);
        intent.putExtra("TITLE", getString(R.string.google_fit_title));
        // GOOGLE_FIT_SYNC is passed as false when the activity is opened from settings.
        intent.putExtra("GOOGLE_FIT_SYNC", false);
        startActivity(intent);
    }

    private void callMFPActivity() {
        // Uses the flag cached at the last onResume: connected opens the disconnect screen and
        // otherwise the connect screen opens.
        if (mIsMyFitnessPalConnected) {
            startMyFitnessPalDisconnectionActivicty();
        } else {
            startMyFitnessPalConnectionActivity();
        }
    }

    private void startMyFitnessPalDisconnectionActivicty() {
        Intent intent = new Intent(getActivity(), MyFitnessPalDisconnectionActivity.class);
        startActivity(intent);
    }

    private void startMyFitnessPalConnectionActivity() {
        Intent intent = new Intent(getActivity(), MyFitnessPalConnectionActivity.class);
        startActivity(intent);
    }

    private void callBowflexActivity() {
        BowflexConnection mBowflexConnectionInstance = BowflexConnection.getInstance(getActivity());
        // A logged-out user gets the login screen; a logged-in user gets the disconnect screen, as
        // does any case where mSettings is null.
        if (mSettings != null && !mBowflexConnectionInstance.isLoggedIn()) {
            startBowflexConnectionActivity();
        } else {
            startBowflexlDisconnectionActivicty();
        }
    }

    private void startBowflexlDisconnectionActivicty() {
        Intent intent = new Intent(getActivity(), BowflexDisconnectionActivity.class);
        startActivity(intent);
    }

    private void startBowflexConnectionActivity() {
        Intent intent = new Intent(getActivity(), BowflexLoginActivity.class);
        startActivity(intent);
    }
}
