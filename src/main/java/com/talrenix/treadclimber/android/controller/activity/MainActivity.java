/*
 * Hosts the app's screens in one container and switches between them by tag, using a static map of
 * fragment holders that setupAppFragments fills on a fresh start. onCreate reads the preferences,
 * builds the database objects and current user, wires the sync and connection broadcasts to a
 * SyncDataHelper, and sets up the toolbar and drawer in an order where each step needs the
 * previous one. The toolbar menu is rebuilt by updateShareMenu from whichever registered fragment
 * is visible, and the SYNC_IN_PROGRESS preference decides whether "sync now" is enabled. Home card
 * flips push a back fragment onto the back stack and pop it to return, with mIsCardFlipInProgress
 * and mIsMenuTransitionInProgress keeping flips and toolbar actions from overlapping. Fragment
 * commits run only while isActivityActive reports that the activity is not finishing and its state
 * has not been saved.
 */
package com.talrenix.treadclimber.android.controller.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.Callbacks;
import com.talrenix.treadclimber.android.app.Preferences;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.fragment.DeviceFragment;
import com.talrenix.treadclimber.android.controller.fragment.SettingsFragment;
import com.talrenix.treadclimber.android.controller.fragment.UsersFragment;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardsFragment;
import com.talrenix.treadclimber.android.controller.fragment.awards.types.AwardTypesActivity;
import com.talrenix.treadclimber.android.controller.fragment.goals.GoalsFragment;
import com.talrenix.treadclimber.android.controller.fragment.goals.GoalsOperations;
import com.talrenix.treadclimber.android.controller.fragment.home.HomeFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.achievements.AchievementsFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.lastweek.LastWeekFragment;
import com.talrenix.treadclimber.android.controller.fragment.home.lastworkout.LastWorkoutFragment;
import com.talrenix.treadclimber.android.controller.fragment.journal.JournalFragment;
import com.talrenix.treadclimber.android.dataaccess.GoalsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.FragmentHolder;
import com.talrenix.treadclimber.android.model.TrainingGoal;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.navigationdrawer.NavigationDrawerHelper;
import com.talrenix.treadclimber.android.syncservices.syncserviceshelpers.SyncDataHelper;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.util.CustomShareActionProvider;
import com.talrenix.treadclimber.android.util.Util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

import org.joda.time.DateTime;

/**
 * Main Activity
 *
 */
public class MainActivity extends BaseActivity implements Callbacks.NavDrawerCallback,
        Callbacks.ChangeFragmentsCallback, HomeFragment.OnHomeCardFlipListener,
        FragmentManager.OnBackStackChangedListener, AwardsFragment.OnAwardBackNavigationListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    // Constants used for fragments management
    public static final int OUT_ANIMATION_DELAY = 5000;
    /**
     * ANIMATION_DURATION is passed as the duration to both Util fade calls for the goals reminder.
     * OUT_ANIMATION_DELAY is a Handler delay in milliseconds, so the fade out is posted 5000 ms
     * after the fade in starts.
     */
    public static final int ANIMATION_DURATION = 2000;
    /**
     * Delay in milliseconds between flipCardToFrontSide setting up the home fragment and popping
     * the back-side fragment off the back stack.
     */
    public static final int FLIP_BACK_DELAY = 600;
    /**
     * For this many milliseconds after a toolbar item is handled, mIsMenuTransitionInProgress
     * stays true and makeFragmentFlip ignores card flip requests.
     */
    public static final int MENU_TRANSITION_DELAY = 1000;
    // Keys used for saving and restoring app state
    private static final String CURRENT_SCREEN_TITLE = "CURRENT_SCREEN_TITLE";
    private static final String CURRENT_SCREEN = "CURRENT_SCREEN";
    /**
     * SHOULD_START_AUTO_SYNC and STARTED_FROM_CONNECTION_WIZARD are used as saved-state keys here
     * and also as intent extra names in getIntentExtras.
     */
    private static final String STARTED_FROM_CONNECTION_WIZARD = "STARTED_FROM_CONNECTION_WIZARD";
    /**
     * Despite its name, this key stores the current SYNC_IN_PROGRESS preference value, which
     * onRestoreInstanceState writes back to the preferences.
     */
    private static final String IS_SYNC_FINISHED_KEY = "IS_SYNC_FINISHED_KEY";
    private static final String SHOULD_START_AUTO_SYNC = "SHOULD_START_AUTO_SYNC";
    // Constants used for showing goals reminder
    private static final int GOALS_REMINDER_LINK_START = 42;
    /**
     * Character offsets into the goals_reminder_message string, start inclusive and end exclusive,
     * so the clickable span covers 54 - 42 = 12 characters. The string must be at least 54
     * characters long or SpannableString.setSpan throws.
     */
    private static final int GOALS_REMINDER_LINK_END = 54;
    // Map used to store registered app fragments
    private static final Map<String, FragmentHolder> mFragmentMap = new HashMap<>();
    // Various users identifiers used(int format)
    private static final int USER_1 = 1;
    /**
     * These are the USER_INDEX preference values that setCurrentUserIcon maps to icons. Any other
     * value, including the default -1, leaves the users item's icon unchanged.
     */
    private static final int USER_2 = 2;
    private static final int USER_3 = 3;
    private static final int USER_4 = 4;
    // Reference to the app shared preferences
    private SharedPreferences mSettings;
    // Utility classes used in MainActivity
    private SyncDataHelper mSyncDataHelper;
    /**
     * The cache manager comes from the application object. Its database helper is shared with
     * SyncDataHelper and GoalsOperations, and onDestroy asks the sync helper to release it.
     */
    private CacheManager mCacheManager;
    private GoalsOperations mGoalsOperations;
    private DataBaseHelper mDataBaseHelper;
    // References used for database operations
    private Dao<User, Integer> mUserDao;
    /**
     * The raw goals DAO is used only through mGoalsDaoHelper, which answers the per-week goal
     * queries.
     */
    private Dao<TrainingGoal, Integer> mGoalsDao;
    private GoalsDaoHelper mGoalsDaoHelper;
    // Booleans used for main Activity state logic and various operations
    private boolean mHasDefaultDevice;
    /**
     * Read from the intent in onCreate, or from saved state on recreation. onResume consumes it at
     * most once and then clears it.
     */
    private boolean mShouldStartAutoSync;
    private boolean mStartedFromConnectionWizard;
    /**
     * Read from the intent. When it is set, askIfSyncDataProcessIsFinished does not report a
     * finished sync after the connection wizard.
     */
    private boolean mSkipExecutedOnConnectionWizard;
    /**
     * Read once in onCreate, so a change to GOALS_ENABLED takes effect only when the activity is
     * created again.
     */
    private boolean mGoalsEnabled;
    /**
     * True between onSaveInstanceState and the next onRestoreInstanceState or onResume. Fragment
     * transactions must not be committed in that window, because FragmentTransaction.commit throws
     * IllegalStateException after the state is saved.
     */
    private boolean mSavedInstanceCalled;

    // References to the menu items
    private Menu mActionbarMenu;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateShareProviderListener checks it
     * before re-attaching the listener.
     */
    private CustomShareActionProvider mShareActionProvider;

    // Variables used for various UI management
    public Toolbar mToolbar;
    /**
     * This TextView, not the action bar's own title, shows the screen name. It is saved and
     * restored with the instance state.
     */
    private TextView mToolbarTitleTextView;
    /**
     * Read from USER_INDEX in onCreate and used to look up the current user row.
     * setCurrentUserIcon reads the preference again instead of using this field.
     */
    private int mUserIndex;
    /**
     * Tag of the last screen that changeFragment switched to. flipCardToFrontSide also sets it to
     * the home tag, and onBackPressed branches on it.
     */
    private String mCurrentScreen;

    // Boolean used in the process of fragments transitions and card flip...
    private boolean mIsCardFlipInProgress;
    private boolean mIsMenuTransitionInProgress;
    /**
     * True only during executeBackNavigation's synchronous call to onBackPressed. Its value picks
     * between going home and closing the awards detail view.
     */
    private boolean mIsBackNavigationFromAwardsScreen;

    // Various other objects used for app management
    private Handler mHandler;
    /**
     * Stays null when no user row matches mUserIndex. In that case the users and sync menu items
     * are hidden.
     */
    private User mCurrentUser;
    /**
     * Fixed when the activity is created, so the week used for goal checks is the creation week,
     * not the week of later resumes.
     */
    private DateTime mCurrentDate;
    public NavigationDrawerHelper mNavigationDrawerHelper;
    /**
     * True while a home card's back fragment is on the back stack. onBackStackChanged and
     * recreation recompute it from the back stack count.
     */
    boolean mShowingBackOfHomeCardFragment = false;
    /**
     * Id of the card last flipped to its back side, handed to HomeFragment when flipping to the
     * front. It is 0 before any flip.
     */
    private int mHomeCardFragmentSource = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup calls below depend on their order: preferences before database (mUserIndex),
        // database before sync helper (mDataBaseHelper), sync helper before receivers, layout
        // before toolbar and drawer.
        super.onCreate(savedInstanceState);

        mIsMenuTransitionInProgress = false;
        mSavedInstanceCalled = false;

        // Registered first so that every back stack change, including the framework's own restore,
        // keeps mShowingBackOfHomeCardFragment in step.
        getFragmentManager().addOnBackStackChangedListener(this);
        getSharedPreferences();
        initDatabaseComponents();
        initSyncDataHelper();
        // The receivers are fields of mSyncDataHelper, so this must follow initSyncDataHelper.
        registerBroadcastReceivers();
        // The layout must be set before initToolbar and the drawer look up their views in it.
        setContentView(R.layout.main_layout);
        initToolbar();
        initNavigationDrawer();

        // On a fresh start the fragments are registered and the first screen is shown. On
        // recreation the framework restores the fragments, so only the card flag is derived from
        // the back stack.
        if (savedInstanceState == null) {
            setupAppFragments();
        } else {
            mShowingBackOfHomeCardFragment = (getFragmentManager().getBackStackEntryCount() > 0);
        }

        // On recreation, onRestoreInstanceState runs after onCreate, so the saved
        // mShouldStartAutoSync and mStartedFromConnectionWizard replace the values read from the
        // intent here.
        getIntentExtras();
        checkGoalsReminderToast();
    }

    private void initNavigationDrawer() {
        mNavigationDrawerHelper = new NavigationDrawerHelper(this);
        mNavigationDrawerHelper.initNavigationDrawer();
    }

    /**
     * From {@link com.talrenix.treadclimber.android.app.Callbacks.NavDrawerCallback}
     *
     * @param view     Clicked view.
     * @param position Item position in the drawer.
     */
    @Override
    public void onDrawerItemClicked(View view, int position) {
        // Drawer clicks are handled entirely by the helper, which can call back into
        // changeFragment.
        mNavigationDrawerHelper.onDrawerItemClicked(view, position);
    }

    // Registers the HockeyApp update manager
    private void checkForUpdates() {
        UpdateManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    // Gets a reference to the shared preferences
    private void getSharedPreferences() {
        // Defaults apply when a key is missing: no default device, user index -1 and goals
        // disabled.
        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mHasDefaultDevice = mSettings.getBoolean("HAS_DEFAULT_DEVICE_SET", false);
        mUserIndex = mSettings.getInt("USER_INDEX", -1);
        mGoalsEnabled = mSettings.getBoolean("GOALS_ENABLED", false);
    }

    // Initializes various app database objects(cacheManager, dbHelper, dao, daoHelper..)
    private void initDatabaseComponents() {
        // If a SQLException is thrown, the stack trace is printed and every field assigned after
        // the failing call keeps its previous value, null on first creation.
        try {
            mCacheManager = ((TC200) getApplication()).getCacheManager();
            mDataBaseHelper = mCacheManager.getDBHelper();
            mGoalsDao = mDataBaseHelper.getNewTrainingGoalsDao();
            mGoalsDaoHelper = new GoalsDaoHelper(mGoalsDao);
            getCurrentUser();
            mCurrentDate = new DateTime();
            // The current user may be null here if getCurrentUser found no matching row.
            mGoalsOperations = new GoalsOperations(mDataBaseHelper, mCurrentUser, null, null, null, mCurrentDate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Obtains a reference to the current app user.
    private void getCurrentUser() throws SQLException {
        mUserDao = mDataBaseHelper.getNewUserDao();
        // Finds users whose user_index column equals mUserIndex and takes the first match. With an
        // empty result mCurrentUser is left unchanged.
        List<User> usersList = mUserDao.queryBuilder().
                where().
                eq("user_index", mUserIndex).query();
        if (usersList.size() > 0) {
            mCurrentUser = usersList.get(0);
        }
    }

    // Initializes components used for sync process
    private void initSyncDataHelper() {
        // Created on the main thread in onCreate, so posted runnables run on the UI thread. It is
        // shared with SyncDataHelper and also used for the menu and flip delays.
        mHandler = new Handler();
        mSyncDataHelper = new SyncDataHelper(this, mHandler, mSettings, mDataBaseHelper);
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitleTextView = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        // Makes the toolbar host the options menu built in onCreateOptionsMenu.
        setSupportActionBar(mToolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before anything below can call changeFragment, such as the settings
        // check, so that their commits are not skipped.
        mSavedInstanceCalled = false;
        checkForCrashes();
        updateShareProviderListener();
        askIfSyncDataProcessIsFinished();
        // The MY_FITNESS_PAL_DOWNLOAD check is repeated on every resume until the flag is cleared.
        checkMFPStatus();
        updateSyncState();
        checkIfSettingsScreenShouldBeDisplay();
        checkIfShouldStartAutoSync();
    }

    private void checkForCrashes() {
        // The listener returns true so crash reports are uploaded without prompting the user.
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    public void checkMFPStatus() {
        // Checks on start up if the application has to remember the app mfp option(because the user selected it)
        if (mSettings.getBoolean("MY_FITNESS_PAL_DOWNLOAD", false)) {
            if (Util.isAppInstalled(this, Constants.MY_FITNESS_PAL_PACKAGE)) {
                // If the package is installed, a dialog is shown and the flag is cleared only when
                // OK is pressed. Dismissing the dialog another way leaves it set, so it appears
                // again on the next resume.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.mfp_dialog_remember_title)
                        .setMessage(R.string.mfp_dialog_remember_copy)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSettings.edit().putBoolean("MY_FITNESS_PAL_DOWNLOAD", false).commit();
                            }
                        })
                        .create();
                alertDialog.show();

            } else {
                // If the package is not installed, the flag is cleared silently.
                mSettings.edit().putBoolean("MY_FITNESS_PAL_DOWNLOAD", false).commit();
            }
        }
    }

    private void updateSyncState() {
        // An in-progress sync takes precedence over an error state. When neither preference is
        // set, the sync indicators are left as they are.
        if (mSettings.getBoolean("SYNC_IN_PROGRESS", false)) {
            mSyncDataHelper.setSyncDataState();
        } else if (mSettings.getBoolean("IS_SYNC_IN_ERROR_STATE", false)) {
            mSyncDataHelper.setSyncErrorState();
        }
    }

    // Shows the settings screen when the stored flag requests it, then clears the flag
    private void checkIfSettingsScreenShouldBeDisplay() {
        // The flag is cleared right after switching, so the settings screen is forced only once
        // per request.
        if (mSettings.getBoolean("SHOULD_SHOW_SETTINGS_SCREEN", false)) {
            changeFragment(getString(R.string.title_settings), SettingsFragment.TAG, false, false);
            mSettings.edit().putBoolean("SHOULD_SHOW_SETTINGS_SCREEN", false).commit();
        }
    }

    private void checkIfShouldStartAutoSync() {
        // Started at most once per launch intent or restored state, because the flag is cleared
        // immediately afterwards.
        if (mShouldStartAutoSync) {
            mSyncDataHelper.startAutomaticSyncProcess();
            mShouldStartAutoSync = false;
        }
    }

    private void updateShareProviderListener() {
        // Re-attaches the share listener with this activity each time it resumes, once the menu
        // has created the provider.
        if (mShareActionProvider != null) {
            setShareInformationListener(this);
        }
    }

    /**
     * Registers various app broadcast receivers(used for the connection process and for the sync one)
     */
    private void registerBroadcastReceivers() {
        // All seven receivers are registered on the application context through
        // LocalBroadcastManager, so only broadcasts sent locally in this process reach them. Each
        // one must be unregistered with the same instance in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncDataHelper.addTreadClimberToListReceiver, new IntentFilter(Constants.ADD_TREAD_CLIMBER));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncDataHelper.successfulConnectionReceiver, new IntentFilter(Constants.TREAD_CLIMBER_SUCCESSFUL_CONNECTION));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncDataHelper.connectionErrorReceiver, new IntentFilter(Constants.TREAD_CLIMBER_CONNECTION_ERROR));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncDataHelper.syncDataFinishedReceiver, new IntentFilter(Constants.SYNC_FINISHED));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncDataHelper.syncDataFailedReceiver, new IntentFilter(Constants.SYNC_FAILED));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncDataHelper.startManualSyncProcessReceiver, new IntentFilter(Constants.START_SYNC_PROCESS));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncDataHelper.unexpectedDisconnectionProcessReceiver, new IntentFilter(Constants.UNEXPECTED_DISCONNECTION));
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the sync helper releases the database helper, so
        // no broadcast reaches a helper that no longer has it.
        unregisterBroadcastReceivers();
        mSyncDataHelper.releaseDatabaseHelper();
        super.onDestroy();
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncDataHelper.addTreadClimberToListReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncDataHelper.successfulConnectionReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncDataHelper.connectionErrorReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncDataHelper.syncDataFinishedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncDataHelper.syncDataFailedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncDataHelper.startManualSyncProcessReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncDataHelper.unexpectedDisconnectionProcessReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From this point isActivityActive returns false, and commits requested later in this
        // state are skipped.
        mSavedInstanceCalled = true;
        outState.putBoolean(IS_SYNC_FINISHED_KEY, mSettings.getBoolean("SYNC_IN_PROGRESS", false));
        outState.putBoolean(SHOULD_START_AUTO_SYNC, mShouldStartAutoSync);
        // The title is saved because setupAppFragments, which sets the home title, is not run on
        // recreation.
        outState.putString(CURRENT_SCREEN_TITLE, mToolbarTitleTextView.getText().toString());
        outState.putString(CURRENT_SCREEN, mCurrentScreen);
        outState.putBoolean(STARTED_FROM_CONNECTION_WIZARD, mStartedFromConnectionWizard);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSavedInstanceCalled = false;
        // Writes the saved value back with a synchronous commit, so updateSyncState and
        // initSyncMenu after recreation see the sync state from before it.
        mSettings.edit().putBoolean("SYNC_IN_PROGRESS", savedInstanceState.getBoolean(IS_SYNC_FINISHED_KEY)).commit();
        mShouldStartAutoSync = savedInstanceState.getBoolean(SHOULD_START_AUTO_SYNC);
        mToolbarTitleTextView.setText(savedInstanceState.getString(CURRENT_SCREEN_TITLE));
        mCurrentScreen = savedInstanceState.getString(CURRENT_SCREEN);
        mStartedFromConnectionWizard = savedInstanceState.getBoolean(STARTED_FROM_CONNECTION_WIZARD);
    }

    /**
     * Get some information from the Intent object for posterior processing
     */
    private void getIntentExtras() {
        // Each extra defaults to false when the intent does not carry it.
        mShouldStartAutoSync = getIntent().getBooleanExtra(SHOULD_START_AUTO_SYNC, false);
        mSkipExecutedOnConnectionWizard = getIntent().getBooleanExtra(Constants.CONNECTION_WIZARD_SKIP_EXECUTED, false);
        mStartedFromConnectionWizard = getIntent().getBooleanExtra(STARTED_FROM_CONNECTION_WIZARD, false);
    }

    /**
     * Checks whether a sync process is in progress based on a boolean value obtained from the Intent object
     */
    private void askIfSyncDataProcessIsFinished() {
        // Tells the sync helper the sync is finished only when all three hold: the activity was
        // started from the connection wizard, the wizard's skip was not used, and no sync is
        // marked in progress.
        if (mStartedFromConnectionWizard) {
            if (!mSkipExecutedOnConnectionWizard) {
                if (!mSettings.getBoolean("SYNC_IN_PROGRESS", false)) {
                    mSyncDataHelper.updateSyncStatusWhenFinished();
                }
            }
        }
        // Cleared so that later resumes of the same activity do not repeat the check, and a later
        // state save stores false.
        mStartedFromConnectionWizard = false;
    }

    private void checkGoalsReminderToast() {
        // The week query runs before mGoalsEnabled is checked. When goals are enabled and missing,
        // the reminder is shown and default goals are saved, so the next creation in the same week
        // finds goals and shows no reminder.
        if (!userHasGoalsForCurrentWeek() && mGoalsEnabled) {
            showGoalsReminderToast();
            setDefaultGoals();
        }
    }

    private boolean userHasGoalsForCurrentWeek() {
        // Queries the goals of mCurrentUser for the week containing mCurrentDate. A null or empty
        // result counts as having no goals.
        List<TrainingGoal> trainingGoals = mGoalsDaoHelper.getTrainingGoalsFromSpecificWeek(mCurrentUser, mCurrentDate);
        return trainingGoals != null && trainingGoals.size() > 0;
    }

    private void showGoalsReminderToast() {
        LayoutInflater toastInflater = getLayoutInflater();
        // Because the root passed to inflate is not null, the inflated layout is attached to the
        // existing root view in this activity's layout. The returned view is that root, which is
        // searched for the text and image views.
        View toastLayout = toastInflater.inflate(R.layout.custom_animated_toast, (ViewGroup) findViewById(R.id.custom_animated_toast_layout_root));
        TextView toastTextView = (TextView) toastLayout.findViewById(R.id.custom_toast_text_view);
        ImageView toastImageView = (ImageView) toastLayout.findViewById(R.id.custom_toast_image_view);
        SpannableString spannableString = new SpannableString(getString(R.string.goals_reminder_message));

        // Declare a new clickable span
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Tapping the link opens the goals screen and highlights child 1 of the drawer
                // list.
                changeFragment(getString(R.string.title_goals), GoalsFragment.TAG, false, false);
                mNavigationDrawerHelper.updateSelectedMenu(GoalsFragment.TAG, mNavigationDrawerHelper.mNavigationDrawerList.getChildAt(1));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link underlined and white instead of in the default link color.
                ds.setUnderlineText(true);
                ds.setColor(Color.WHITE);
            }
        };

        // Set the TextView's movement method because otherwise links will not get clicked
        toastTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Apply the custom span and the TextView to the Spannable object
        spannableString.setSpan(clickableSpan, GOALS_REMINDER_LINK_START, GOALS_REMINDER_LINK_END, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The span must be set on the text before it goes to the TextView. The link is clickable
        // only because of the movement method set above.
        toastTextView.setText(spannableString);
        toastImageView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_goals_toast_checkmark, null));
        // The fade in starts now, and the fade out is scheduled separately below.
        Util.executeViewFadeInAnimation(this, ANIMATION_DURATION, toastLayout);
        makeGoalsReminderOutAnimation(toastLayout);
    }

    private void setDefaultGoals() {
        // Looks at the goals saved one week before mCurrentDate, to carry them into the current
        // week.
        List<TrainingGoal> trainingGoals = mGoalsDaoHelper.getTrainingGoalsFromSpecificWeek(mCurrentUser, mCurrentDate.minusWeeks(1));
        if (trainingGoals != null && trainingGoals.size() > 0) {
            // Expects the week's goals in the order calories, workout count, workout time at
            // indices 0 to 2.
            TrainingGoal calorieGoal = trainingGoals.get(0);
            TrainingGoal workoutNumberGoal = trainingGoals.get(1);
            TrainingGoal timeGoal = trainingGoals.get(2);
            mGoalsOperations.saveGoalsData(calorieGoal.getmGoalValue(), workoutNumberGoal.getmGoalValue(), timeGoal.getmGoalValue());
        } else {
            // With no previous-week goals, the default values come from string resources.
            mGoalsOperations.saveGoalsData(getString(R.string.goals_calories_burned_default_value), getString(R.string.goals_workout_number_default_value), getString(R.string.goals_workout_time_default_value));
        }
    }

    private void makeGoalsReminderOutAnimation(final View toastLayout) {
        // A separate Handler on the main looper fires the fade out 5000 ms later. It uses the
        // application context so the runnable does not need this activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.executeViewFadeOutAnimation(getApplicationContext(), ANIMATION_DURATION, toastLayout);
            }
        }, OUT_ANIMATION_DELAY);
    }

    /**
     * Register them in {@link FragmentHolder} and {@link #mFragmentMap}.
     */
    private void setupAppFragments() {
        // Each call stores a holder in the static map under the fragment's tag, so changeFragment
        // can later create or reuse the fragment by tag.
        addFragment(HomeFragment.TAG, HomeFragment.class);
        addFragment(GoalsFragment.TAG, GoalsFragment.class);
        addFragment(AwardsFragment.TAG, AwardsFragment.class);
        addFragment(JournalFragment.TAG, JournalFragment.class);
        addFragment(SettingsFragment.TAG, SettingsFragment.class);
        addFragment(DeviceFragment.TAG, DeviceFragment.class);
        addFragment(UsersFragment.TAG, UsersFragment.class);

        // These are the back-side screens of the three home cards, opened with a flip transition.
        addFragment(LastWorkoutFragment.TAG, LastWorkoutFragment.class);
        addFragment(LastWeekFragment.TAG, LastWeekFragment.class);
        addFragment(AchievementsFragment.TAG, AchievementsFragment.class);


        // The home title is set before showFirstFragment, which sets the title again for whichever
        // screen it opens.
        mToolbarTitleTextView.setText(getString(R.string.home_screen_title));
        showFirstFragment();
    }

    // Performs initial app fragment transaction and start the app
    private void showFirstFragment() {
        // If the connection wizard was started from the device screen, the activity opens on that
        // screen instead of home.
        boolean connectionWizardStartedFromDeviceScreen = mSettings.getBoolean("IS_CONNECTION_WIZARD_STARTED_FROM_DEVICE_SCREEN", false);
        if (connectionWizardStartedFromDeviceScreen) {
            changeFragment(getString(R.string.title_device), DeviceFragment.TAG, false, false);
        } else {
            changeFragment(getString(R.string.home_screen_title), HomeFragment.TAG, false, false);
        }
        // The flag is cleared in either case, so the device screen is chosen only for the first
        // start after the wizard.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("IS_CONNECTION_WIZARD_STARTED_FROM_DEVICE_SCREEN", false);
        editor.commit();
    }

    /**
     * From {@code Android #Activity#onBackPressed()} Function when the back button of the Android device is pressed.
     */
    @Override
    public void onBackPressed() {
        // Card ids: 1 last workout, 2 last week, 3 achievements
        if (mCurrentScreen.equalsIgnoreCase(HomeFragment.TAG)) {
            // On the home screen, back ends the activity.
            finish();
            super.onBackPressed();
        } else if (mCurrentScreen.equals(UsersFragment.TAG)) {
            // From the users screen, back returns to settings rather than home.
            changeFragment(getString(R.string.title_settings), SettingsFragment.TAG, false, false);
        } else if (mCurrentScreen.equals(LastWorkoutFragment.TAG)) {
            // Setting the flag makes executeCardFlip take the front-side path, which pops the back
            // fragment and returns to the home cards.
            mShowingBackOfHomeCardFragment = true;
            makeFragmentFlip(HomeFragment.CARD_LAST_WORKOUT);
        } else if (mCurrentScreen.equals(LastWeekFragment.TAG)) {
            mShowingBackOfHomeCardFragment = true;
            makeFragmentFlip(HomeFragment.CARD_CALORIES);
        } else if (mCurrentScreen.equals(AchievementsFragment.TAG)) {
            mShowingBackOfHomeCardFragment = true;
            makeFragmentFlip(HomeFragment.CARD_ACHIEVEMENTS);
        } else if (mCurrentScreen.equals(AwardsFragment.TAG)) {
            // When reached through executeBackNavigation, back goes home and selects drawer child
            // 0. Otherwise the awards detail view is closed and the screen stays.
            if (mIsBackNavigationFromAwardsScreen) {
                changeFragment(getString(R.string.home_screen_title), HomeFragment.TAG, false, false);
                mNavigationDrawerHelper.updateSelectedMenu(HomeFragment.TAG, mNavigationDrawerHelper.mNavigationDrawerList.getChildAt(0));
            } else {
                closeDetailView();
            }
        } else {
            // Every other screen returns home and highlights drawer child 0.
            changeFragment(getString(R.string.home_screen_title), HomeFragment.TAG, false, false);
            mNavigationDrawerHelper.updateSelectedMenu(HomeFragment.TAG, mNavigationDrawerHelper.mNavigationDrawerList.getChildAt(0));
        }
    }

    /**
     * From {@code Android #Activity#onOptionsItemSelected(MenuItem item)}
     *
     * @param item Selected item
     * @return Boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar selections are ignored while a card flip is running, but the superclass still
        // receives the item.
        if (!mIsCardFlipInProgress) {
            executeMenuTransition(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the selected item and performs specific actions. Also set listeners for a delay in the fragment transition.
     *
     * @param item Selected Item
     */
    private void executeMenuTransition(MenuItem item) {

        // Set before handling the item, so card flips requested in the next MENU_TRANSITION_DELAY
        // ms are ignored.
        mIsMenuTransitionInProgress = true;
        switch (item.getItemId()) {
            // The bluetooth and devices items both open the device screen. The drawer is updated
            // with a null view for items opened from the toolbar.
            case R.id.action_bluethooth:
                changeFragment(getString(R.string.title_device), DeviceFragment.TAG, false, false);
                mNavigationDrawerHelper.updateSelectedMenu(DeviceFragment.TAG, null);
                break;
            case R.id.action_settings:
                changeFragment(getString(R.string.title_settings), SettingsFragment.TAG, false, false);
                mNavigationDrawerHelper.updateSelectedMenu(SettingsFragment.TAG, null);
                break;
            case R.id.action_devices:
                changeFragment(getString(R.string.title_device), DeviceFragment.TAG, false, false);
                mNavigationDrawerHelper.updateSelectedMenu(DeviceFragment.TAG, null);
                break;
            case R.id.action_users:
                changeFragment(getString(R.string.title_users), UsersFragment.TAG, false, false);
                mNavigationDrawerHelper.updateSelectedMenu(UsersFragment.TAG, null);
                break;
            case R.id.action_sync_now:
                // Starting a sync does not change the current screen.
                mSyncDataHelper.startManualSyncProcess();
                break;
            case R.id.action_awards_types:
                // Award types open as a separate activity, not as a fragment in the container.
                Intent intent = new Intent(this, AwardTypesActivity.class);
                startActivity(intent);
                break;
        }

        // Clears the menu transition flag after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each selection posts its own reset. With two selections 500 ms apart, the first
                // reset clears the flag 500 ms after the second selection.
                mIsMenuTransitionInProgress = false;
            }
        }, MENU_TRANSITION_DELAY);
    }

    /**
     * From {@link com.talrenix.treadclimber.android.app.Callbacks.ChangeFragmentsCallback#onChangeFragment(String, String, boolean)}
     *
     * @param screenTitle String title for the layout.
     * @param tag         Tag identifier.
     * @param backButton  boolean for fragments with the menu back button.
     */
    @Override
    public void onChangeFragment(String screenTitle, String tag, boolean backButton) {
        // Unlike the four-argument overload, this does not close the drawer and always uses the
        // normal transition.
        mToolbarTitleTextView.setText(screenTitle);
        changeFragment(tag, backButton, null, false);
    }

    /**
     * Sets the toolbar title, calls {@link #changeFragment(String, boolean, Bundle, boolean)}
     * and closes the navigation drawer.
     *
     * @param screenTitle          String title for the layout.
     * @param tag                  Tag identifier.
     * @param backButton           boolean for fragments with the menu back button.
     * @param isCardFlipTransition Boolean to select what kind of animation to be used.
     */
    public void changeFragment(String screenTitle, String tag, boolean backButton, boolean isCardFlipTransition) {
        // The title is set even when changeFragment below does nothing, for example because the
        // tag is unregistered or its screen is already visible.
        mToolbarTitleTextView.setText(screenTitle);
        changeFragment(tag, backButton, null, isCardFlipTransition);
        mNavigationDrawerHelper.closeDrawer();
    }


    /**
     * @param tag               Tag to identify each fragment.
     * @param backButton        Used for fragments with the menu back button.
     * @param args              Arguments to be passed into the fragment.
     * @param isCardFlipedTrans Boolean to select what kind of animation to be used.
     */
    public void changeFragment(String tag, boolean backButton, Bundle args, boolean isCardFlipedTrans) {
        // A tag missing from the map makes this a no-op, and mCurrentScreen is left unchanged.
        FragmentHolder holder = mFragmentMap.get(tag);

        if (holder != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Fragment lastFragment = getFragmentManager().findFragmentByTag(tag);

            // A screen already showing is not replaced again. For example, choosing home while
            // home is visible changes nothing.
            if (lastFragment == null || !lastFragment.isVisible()) {
                if (args != null) {
                    // Fragment.setArguments cannot be applied to an instance that is already
                    // active, so any non-null arguments force a new instance.
                    holder.setFragment(null);
                }

                if (holder.getFragment() == null) {
                    // Created by class name through Fragment.instantiate, then cached in the
                    // holder for reuse by later switches.
                    Fragment fragment = Fragment.instantiate(this, holder.getFragmentClass().getName());
                    fragment.setArguments(args);
                    holder.setFragment(fragment);
                }
                if (isCardFlipedTrans) {
                    startFlipTransaction(holder, fragmentTransaction);
                } else {
                    startNormalTransaction(holder, fragmentTransaction);
                }
                mCurrentScreen = tag;
            }
        }
    }

    // starts a card flip transaction
    private void startFlipTransaction(FragmentHolder holder, FragmentTransaction fragmentTransaction) {

        // Sends information that the fragment transition is not from the pager.
        Bundle fragmentArguments = new Bundle();
        // TRANSITION_FROM_PAGER is set to false only when the fragment has no arguments, so
        // arguments passed to changeFragment are kept and do not get this key.
        fragmentArguments.putBoolean("TRANSITION_FROM_PAGER", false);
        if (holder.getFragment().getArguments() == null) {
            holder.getFragment().setArguments(fragmentArguments);
        }

        // The flip animations cover both entering the back side and the pop in
        // flipCardToFrontSide. The back stack entry makes that pop possible, and its count drives
        // mShowingBackOfHomeCardFragment.
        fragmentTransaction.
                setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in,
                        R.animator.card_flip_left_out).
                replace(R.id.layout_main_container, holder.getFragment(), holder.getTag()).
                addToBackStack(null);
        // When the activity is finishing or its state has been saved, the transaction is dropped
        // rather than committed.
        if (isActivityActive()) {
            fragmentTransaction.commit();
        }
    }

    // starts a normal transaction
    private void startNormalTransaction(FragmentHolder holder, FragmentTransaction fragmentTransaction) {

        // Sends information that the fragment transition is not from the pager.
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putBoolean("TRANSITION_FROM_PAGER", false);
        if (holder.getFragment().getArguments() == null) {
            holder.getFragment().setArguments(fragmentArguments);
        }

        // Normal switches are not added to the back stack, so the back button goes through
        // onBackPressed's tag logic instead of popping fragments.
        fragmentTransaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit,
                R.anim.fragment_close_enter, R.anim.fragment_close_exit);
        fragmentTransaction.replace(R.id.layout_main_container, holder.getFragment(), holder.getTag());
        if (isActivityActive()) {
            fragmentTransaction.commit();
            // The new screen must be the visible one before the items are chosen for it.
            getFragmentManager().executePendingTransactions();
        }
        // Runs even when the commit was skipped. Flip transactions do not refresh the menu here.
        updateShareMenu();
    }

    /**
     * Adds a fragment reference to the {@link HashMap}.
     *
     * @param tag           from each fragment.
     * @param fragmentClass Class to be added as a fragment.
     */
    private void addFragment(String tag, Class<?> fragmentClass) {

        // Reuses any fragment the fragment manager still holds under this tag.
        FragmentHolder holder = new FragmentHolder(tag, fragmentClass);
        holder.setFragment(getFragmentManager().findFragmentByTag(tag));
        // Such a fragment is detached if it is still attached. A later put with the same tag
        // replaces the earlier holder.
        if (holder.getFragment() != null && !holder.getFragment().isDetached()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(holder.getFragment());
            ft.commit();
        }
        mFragmentMap.put(tag, holder);
    }

    /**
     * From {@code Android #Activity#onCreateOptionsMenu} Adds Items to the TC200 actionbar
     *
     * @param menu Menu to be used in the activity.
     * @return Boolean.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated and its share provider built before the menu is stored, and
        // updateShareMenu, which needs mActionbarMenu, runs last.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        buildShareActionProvider(menu);
        setShareInformationListener(this);
        mActionbarMenu = menu;
        // The sync helper gets the menu so it can change the sync and bluetooth items itself.
        mSyncDataHelper.setmActionbarMenu(mActionbarMenu);
        updateShareMenu();
        return true;
    }

    // Creates the customShareActionProvider.
    private void buildShareActionProvider(Menu menu) {
        // The custom share provider is attached to the workout_detail_action_share item, with a
        // share intent built by Util.
        MenuItem item = menu.findItem(R.id.workout_detail_action_share);
        mShareActionProvider = new CustomShareActionProvider(this);
        MenuItemCompat.setActionProvider(item, mShareActionProvider);
        mShareActionProvider.setShareIntent(Util.buildShareIntent(this));
    }

    /**
     * This method is called after creating the customShareActionProvider ans is used for updating the message and sharing information.
     *
     * @param context to be used for the Intent
     */
    public void setShareInformationListener(final Context context) {
        mShareActionProvider.setOnShareListener(new CustomShareActionProvider.OnShareListener() {
            @Override
            public boolean willHandleShareTarget(CustomShareActionProvider source, Intent intent) {
                // Whether the chosen share target is handled here is decided by Util, which uses
                // the R.id.content view of this activity.
                return Util.updateShareMessageAccordingWithAppSelected(context, intent, MainActivity.this, R.id.content);
            }
        });
    }

    /**
     * Updates the menu icons according to the information displayed to the user.
     */
    public void updateShareMenu() {
        // Before onCreateOptionsMenu runs, the menu is null and this does nothing.
        if (mActionbarMenu != null) {
            MenuItem item_share = mActionbarMenu.findItem(R.id.action_share);
            MenuItem item_award_types = mActionbarMenu.findItem(R.id.action_awards_types);
            MenuItem item_users = mActionbarMenu.findItem(R.id.action_users);
            MenuItem item_bluetooth = mActionbarMenu.findItem(R.id.action_bluethooth);
            MenuItem item_settings = mActionbarMenu.findItem(R.id.action_settings);
            MenuItem item_devices = mActionbarMenu.findItem(R.id.action_devices);
            MenuItem item_delete = mActionbarMenu.findItem(R.id.action_delete);
            MenuItem item_sync = mActionbarMenu.findItem(R.id.action_sync_now);
            // The menu profile comes from which of these fragments is visible, checked in the
            // order journal, awards, goals, then everything else.
            Fragment fragmentJournal = getFragmentManager().findFragmentByTag(JournalFragment.TAG);
            Fragment fragmentAwards = getFragmentManager().findFragmentByTag(AwardsFragment.TAG);
            Fragment fragmentGoals = getFragmentManager().findFragmentByTag(GoalsFragment.TAG);


            // The bluetooth icon is refreshed before the profile sets its visibility.
            updateBluetoothIconAccordingToSyncState(item_bluetooth);

            if (fragmentJournal != null && fragmentJournal.isVisible()) {
                initMenuForJournalScreen(item_share, item_users, item_settings, item_devices, item_delete, item_bluetooth, item_award_types);
            } else if (fragmentAwards != null && fragmentAwards.isVisible()) {
                initMenuForAwardsScreen(item_share, item_users, item_settings, item_devices, item_delete, item_bluetooth, item_award_types);
            } else if (fragmentGoals != null && fragmentGoals.isVisible()) {
                initMenuForGoalsScreen(item_share, item_users, item_settings, item_devices, item_delete, item_bluetooth, item_award_types);
            } else {
                initMenuForAllRemainingScreens(item_share, item_users, item_settings, item_devices, item_delete, item_bluetooth, item_award_types);
            }
            // The sync item's state is applied after the profile, on every screen.
            initSyncMenu(item_sync);
        }
    }

    // basing on sync SyncDataHelper.mSyncButtonUpdateCounter value, it is shows the
    // sync icon with syncing animation or the bluetooth icon
    private void updateBluetoothIconAccordingToSyncState(MenuItem item_bluetooth) {
        // Passes true only when the helper's counter is 0 and IS_NAVIGATION_FROM_OTHER_ACTIVITY is
        // false. Otherwise it passes false.
        if (mSyncDataHelper.getmSyncButtonUpdateCounter() == 0 && !wasNavigationFromSettingsOrHelpSections()) {
            mSyncDataHelper.updateBluetoothIcon(item_bluetooth, true);
        } else {
            mSyncDataHelper.updateBluetoothIcon(item_bluetooth, false);
        }
        // Clearing the flag on every refresh limits its effect to the first menu update after
        // returning from another activity.
        resetNavigationFromSettingsOrHelpSections();
    }

    private void resetNavigationFromSettingsOrHelpSections() {
        mSettings.edit().putBoolean("IS_NAVIGATION_FROM_OTHER_ACTIVITY", false).commit();
    }

    private boolean wasNavigationFromSettingsOrHelpSections() {
        return mSettings.getBoolean("IS_NAVIGATION_FROM_OTHER_ACTIVITY", false);
    }


    /**
     * Updates the menu according to the Journal screen requirements
     *
     * @param item_share       Menu item
     * @param item_users       Menu item
     * @param item_settings    Menu item
     * @param item_devices     Menu item
     * @param item_delete      Menu item
     * @param item_bluetooth   Menu item
     * @param item_award_types Menu item
     */
    private void initMenuForJournalScreen(MenuItem item_share, MenuItem item_users, MenuItem item_settings, MenuItem item_devices, MenuItem item_delete, MenuItem item_bluetooth, MenuItem item_award_types) {
        // Journal shows share, settings and devices, and hides users, bluetooth, delete and award
        // types.
        item_share.setVisible(true);
        item_settings.setVisible(true);
        item_devices.setVisible(true);
        item_delete.setVisible(false);
        item_award_types.setVisible(false);
        item_users.setVisible(false);
        item_bluetooth.setVisible(false);
    }

    /**
     * Updates the menu according to the Awards screen requirements
     *
     * @param item_share       Menu item
     * @param item_users       Menu item
     * @param item_settings    Menu item
     * @param item_devices     Menu item
     * @param item_delete      Menu item
     * @param item_bluetooth   Menu item
     * @param item_award_types Menu item
     */
    private void initMenuForAwardsScreen(MenuItem item_share, MenuItem item_users, MenuItem item_settings, MenuItem item_devices, MenuItem item_delete, MenuItem item_bluetooth, MenuItem item_award_types) {
        // Awards shows the journal's items plus award types.
        item_share.setVisible(true);
        item_award_types.setVisible(true);
        item_settings.setVisible(true);
        item_devices.setVisible(true);
        item_users.setVisible(false);
        item_bluetooth.setVisible(false);
        item_delete.setVisible(false);
    }


    /**
     * Updates the menu according to the Goals screen requirements
     *
     * @param item_share       Menu item
     * @param item_users       Menu item
     * @param item_settings    Menu item
     * @param item_devices     Menu item
     * @param item_delete      Menu item
     * @param item_bluetooth   Menu item
     * @param item_award_types Menu item
     */
    private void initMenuForGoalsScreen(MenuItem item_share, MenuItem item_users, MenuItem item_settings, MenuItem item_devices, MenuItem item_delete, MenuItem item_bluetooth, MenuItem item_award_types) {
        // Goals shows only settings and devices.
        item_settings.setVisible(true);
        item_devices.setVisible(true);
        item_share.setVisible(false);
        item_award_types.setVisible(false);
        item_users.setVisible(false);
        item_bluetooth.setVisible(false);
        item_delete.setVisible(false);

    }

    /**
     * Updates the menu according to the requirements of all remaining screens
     *
     * @param item_share       Menu item
     * @param item_users       Menu item
     * @param item_settings    Menu item
     * @param item_devices     Menu item
     * @param item_delete      Menu item
     * @param item_bluetooth   Menu item
     * @param item_award_types Menu item
     */
    private void initMenuForAllRemainingScreens(MenuItem item_share, MenuItem item_users, MenuItem item_settings, MenuItem item_devices, MenuItem item_delete, MenuItem item_bluetooth, MenuItem item_award_types) {
        // Share, award types and delete are hidden here, while bluetooth, settings and devices are
        // shown.
        item_share.setVisible(false);
        item_award_types.setVisible(false);
        item_delete.setVisible(false);

        // The users item appears only with a default device and a current user. Otherwise the
        // preferences are reset on each refresh. mHasDefaultDevice is read only in onCreate.
        if (mHasDefaultDevice && (mCurrentUser != null)) {
            setCurrentUserIcon(item_users);
        } else {
            item_users.setVisible(false);
            Preferences.resetPreferences(mSettings);
        }
        item_bluetooth.setVisible(true);
        item_settings.setVisible(true);
        item_devices.setVisible(true);
    }

    private void setCurrentUserIcon(MenuItem item_users) {
        // Reads USER_INDEX again from the preferences. A value outside 1 to 4 keeps the current
        // icon, and the item is still made visible.
        int currentUserNumber = mSettings.getInt("USER_INDEX", -1);
        switch (currentUserNumber) {
            case USER_1:
                item_users.setIcon(R.drawable.ic_user_number_1);
                break;
            case USER_2:
                item_users.setIcon(R.drawable.ic_user_number_2);
                break;
            case USER_3:
                item_users.setIcon(R.drawable.ic_user_number_3);
                break;
            case USER_4:
                item_users.setIcon(R.drawable.ic_user_number_4);
                break;
        }
        item_users.setVisible(true);
    }

    /**
     * Updates the menu according to the Sync option requirements
     *
     * @param item_sync Menu item
     */
    private void initSyncMenu(MenuItem item_sync) {
        // Uses the same condition as the users item, so one refresh with no device or no user can
        // reset the preferences twice.
        if (mHasDefaultDevice && (mCurrentUser != null)) {
            item_sync.setVisible(true);
        } else {
            item_sync.setVisible(false);
            Preferences.resetPreferences(mSettings);
        }

        // The item stays visible but is disabled while SYNC_IN_PROGRESS is set.
        if (mSettings.getBoolean("SYNC_IN_PROGRESS", false)) {
            disableSyncNowMenuOptionWhileSyncInProgress();
        } else {
            enableSyncNowMenuOptionWhenDoneSyncing();
        }
    }

    /**
     * Disables the Sync option menu item while a sync process is in progress
     */
    public void disableSyncNowMenuOptionWhileSyncInProgress() {
        // Checks for null because it can be called before the menu exists.
        if (mActionbarMenu != null) {
            mActionbarMenu.findItem(R.id.action_sync_now).setEnabled(false);
        }
    }

    /**
     * Enables the Sync option menu item once the sync process finished correctly
     */
    public void enableSyncNowMenuOptionWhenDoneSyncing() {
        // Checks for null because it can be called before the menu exists.
        if (mActionbarMenu != null) {
            mActionbarMenu.findItem(R.id.action_sync_now).setEnabled(true);
        }
    }

    /**
     * Close the detailed view of the  TC200 Awards screen.
     */
    private void closeDetailView() {
        // Does nothing if no awards fragment is registered with the fragment manager.
        AwardsFragment awardsFragment = (AwardsFragment) getFragmentManager().findFragmentByTag(AwardsFragment.TAG);
        if (awardsFragment != null) {
            awardsFragment.closeDetailView();
        }
    }

    /**
     * From {@link AwardsFragment.OnAwardBackNavigationListener}
     */
    @Override
    public void executeBackNavigation() {
        // The flag is true only for this synchronous onBackPressed call, so the Awards branch goes
        // home instead of closing the detail view.
        mIsBackNavigationFromAwardsScreen = true;
        onBackPressed();
        mIsBackNavigationFromAwardsScreen = false;
    }

    @Override
    public void isCardFlipInProgress(boolean isCardFlipInProgress) {
        // Set by the home fragment. While it is true, onOptionsItemSelected ignores toolbar items.
        mIsCardFlipInProgress = isCardFlipInProgress;
    }

    @Override
    public boolean isMenuTransitionInProgress() {
        // Lets the home fragment see whether a toolbar item was handled within the last
        // MENU_TRANSITION_DELAY ms.
        return mIsMenuTransitionInProgress;
    }

    @Override
    public void makeHomeCardFlip(int fragmentId, boolean isShowingBack) {
        // The caller's view of which side is showing replaces the stored flag before it picks the
        // direction.
        mShowingBackOfHomeCardFragment = isShowingBack;
        makeFragmentFlip(fragmentId);
    }

    // Makes the card flip only if the toolbar transition is not in progress
    private void makeFragmentFlip(int fragmentId) {
        // Requests that arrive within 1000 ms of a toolbar selection are dropped, not queued.
        if (!mIsMenuTransitionInProgress) {
            executeCardFlip(fragmentId);
        }
    }

    private void executeCardFlip(int fragmentId) {
        // If the back side is showing, the flip pops it. Otherwise the back side for the given
        // card id is pushed.
        if (mShowingBackOfHomeCardFragment) {
            flipCardToFrontSide();
        } else {
            flipCardToBackSide(fragmentId);
        }
    }

    // Executes the card flip animation (to back side); ids: 1 last workout, 2 last week, 3 achievements
    private void flipCardToBackSide(int fragmentId) {
        // An id other than the three card constants opens no screen but still sets the flag to
        // true.
        mShowingBackOfHomeCardFragment = true;
        switch (fragmentId) {
            case HomeFragment.CARD_LAST_WORKOUT:
                mHomeCardFragmentSource = HomeFragment.CARD_LAST_WORKOUT;
                changeFragment(getString(R.string.home_screen_title), LastWorkoutFragment.TAG, false, true);
                break;
            case HomeFragment.CARD_CALORIES:
                mHomeCardFragmentSource = HomeFragment.CARD_CALORIES;
                changeFragment(getString(R.string.home_screen_title), LastWeekFragment.TAG, false, true);
                break;
            case HomeFragment.CARD_ACHIEVEMENTS:
                mHomeCardFragmentSource = HomeFragment.CARD_ACHIEVEMENTS;
                changeFragment(getString(R.string.home_screen_title), AchievementsFragment.TAG, false, true);
                break;
        }
        // Cleared as soon as the transaction is requested, not when the animation ends.
        mIsCardFlipInProgress = false;
    }

    // Reverses the card flip animation (to front side)
    private void flipCardToFrontSide() {
        // mCurrentScreen becomes home at once, although the back fragment is popped only after
        // FLIP_BACK_DELAY ms.
        mCurrentScreen = HomeFragment.TAG;
        HomeFragment homeFragment = (HomeFragment) getFragmentManager().findFragmentByTag(HomeFragment.TAG);
        // Gives the home fragment the side that was showing and which card it came from before the
        // pop. Nothing is returned if no home fragment is registered under its tag.
        homeFragment.setmShowingBackOfCard(mShowingBackOfHomeCardFragment);
        homeFragment.setmFragmentSource(mHomeCardFragmentSource);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The pop runs only if the activity is still active after 600 ms. Only then is the
                // in-progress flag cleared.
                if (isActivityActive()) {
                    Log.d(TAG, "DEBUG - ATTEMPTING TO FLIP THE CARD BACK ");
                    getFragmentManager().popBackStack();
                    mIsCardFlipInProgress = false;
                } else {
                    Log.d(TAG, "DEBUG - FLIP ATTEND SUCCESSFUL ");
                }
            }
        }, FLIP_BACK_DELAY);
        // Reset right away. onBackStackChanged sets it again from the count once the pop has run.
        mShowingBackOfHomeCardFragment = false;
    }


    /**
     * From {@link android.app.FragmentManager.OnBackStackChangedListener}, this updates mShowingBackOfHomeCardFragment from the back stack size.
     */
    @Override
    public void onBackStackChanged() {
        // Becomes true when a flip pushes its entry and false when the pop brings the count back
        // to 0.
        mShowingBackOfHomeCardFragment = getFragmentManager().getBackStackEntryCount() > 0;
    }


    private boolean isActivityActive() {
        // Returns false while the activity is finishing or between onSaveInstanceState and the
        // next onRestoreInstanceState or onResume.
        return !( isFinishing() || mSavedInstanceCalled );
    }
}
