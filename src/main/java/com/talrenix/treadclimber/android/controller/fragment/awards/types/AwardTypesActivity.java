/*
 * Shows a toolbar screen that lists award entries for the user's unit setting, with a share action
 * in the menu. onCreate reads the unit from shared preferences, builds the toolbar, gets the award
 * DAOs from the cache manager's database helper, and then passes the helper's list to an
 * AwardTypesAdapter on a vertical RecyclerView. The share menu item gets a custom action provider.
 * When a share target is picked, its listener passes the share intent and the award_types_content
 * view id to a utility method. takeScreenshot captures that same content view.
 */
package com.talrenix.treadclimber.android.controller.fragment.awards.types;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.BaseActivity;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.util.CustomShareActionProvider;
import com.talrenix.treadclimber.android.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;

public class AwardTypesActivity extends BaseActivity{

    /*-----------------------------------------------------------------------------------
    *   Constants & Enumerations
    * -----------------------------------------------------------------------------------*/
    public static final String TAG = AwardTypesActivity.class.getSimpleName();

    /*-----------------------------------------------------------------------------------
    *   Private & Protected Properties
    * -----------------------------------------------------------------------------------*/
    private DataBaseHelper mDataBaseHelper;
    private CacheManager mCacheManager;

    private SharedPreferences mSettings;

    private LinearLayoutManager mLinearLayoutManager;
    private AwardTypesAdapter mAwardTypesAdapter;
    private RecyclerView mRecyclerViewAwardTypes;

    private AwardsDaoHelper mAwardsDaoHelper;
    private Dao<Award, Integer> mAwardsDao;
    private Dao<AwardType, Integer> mAwardsTypeDao;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    /**
     * Unit preference, read once in onCreate and 0 when unset; it is passed to the award query
     * when the list is built.
     */
    private int mUnit;
    private CustomShareActionProvider mShareActionProvider;

    /*-----------------------------------------------------------------------------------
    *   Methods
    * -----------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award_types);

        mSettings = getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);

        // Order matters: initDatabaseComponents creates mAwardsDaoHelper, and
        // initRecyclerViewAwardTypes reads it to load the list, so these two calls cannot be
        // swapped.
        setupToolbar();
        initDatabaseComponents();
        initRecyclerViewAwardTypes();
    }

    private void setupToolbar(){

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mToolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(getString(R.string.title_award_types));
    }

    private void initDatabaseComponents(){

        mCacheManager = new CacheManager(getApplicationContext());
        mDataBaseHelper = mCacheManager.getDBHelper();

        // Both DAOs are fetched before the helper is built. A SQLException from either call is
        // only printed, which leaves mAwardsDaoHelper unset.
        try {
            mAwardsDao = mDataBaseHelper.getAwardsDao();
            mAwardsTypeDao = mDataBaseHelper.getAwardTypeDao();

            mAwardsDaoHelper = new AwardsDaoHelper(this, mAwardsDao, mAwardsTypeDao);
        }catch(SQLException se){
            se.printStackTrace();
        }
    }

    private void initRecyclerViewAwardTypes(){

        mRecyclerViewAwardTypes = (RecyclerView)findViewById(R.id.recycler_view_award_types);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerViewAwardTypes.setLayoutManager(mLinearLayoutManager);

        // The helper's collection is copied into a list of plain Objects because the adapter holds
        // both Award and AwardType entries and tells them apart row by row.
        ArrayList<Object> availableAwards = new ArrayList<>(mAwardsDaoHelper.getAllAvailableAwards(mUnit));

        mAwardTypesAdapter = new AwardTypesAdapter(this, availableAwards);
        mRecyclerViewAwardTypes.setAdapter(mAwardTypesAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        getMenuInflater().inflate(R.menu.menu_award_types, menu);

        // The provider must exist before the listener is attached, because
        // setShareInformationListener calls mShareActionProvider directly.
        buildShareActionProvider(menu);
        setShareInformationListener(this);

        return true;
    }

    private void buildShareActionProvider(Menu menu){

        MenuItem item = menu.findItem(R.id.workout_detail_action_share);
        mShareActionProvider = new CustomShareActionProvider(this);
        MenuItemCompat.setActionProvider(item, mShareActionProvider);
        mShareActionProvider.setShareIntent(Util.buildShareIntent(this));
    }

    /**
     * When the user picks a share target, the listener lets the utility adjust the share intent
     * for that target, using this activity and the award_types_content view. The boolean the
     * utility returns goes straight back to the provider.
     */
    public void setShareInformationListener(final Context context){

        mShareActionProvider.setOnShareListener(new CustomShareActionProvider.OnShareListener() {

            @Override
            public boolean willHandleShareTarget(CustomShareActionProvider source, Intent intent) {
                return Util.updateShareMessageAccordingWithAppSelected(context, intent, AwardTypesActivity.this, R.id.award_types_content);
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home arrow has an action. Every item, handled or not, is reported as consumed
        // by the return value of true.
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                onBackPressed();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Turning the drawing cache off and on again discards any earlier cached bitmap.
     * getDrawingCache then renders the award_types_content view as it looks now instead of
     * returning an old image.
     */
    public Bitmap takeScreenshot() {
        getWindow().getDecorView().findViewById(R.id.award_types_content).setDrawingCacheEnabled(false);
        getWindow().getDecorView().findViewById(R.id.award_types_content).setDrawingCacheEnabled(true);

        return getWindow().getDecorView().findViewById(R.id.award_types_content).getDrawingCache();
    }


}
