/*
 * Shows the back of the home achievements card: a list of the most recent awards, or a "no awards
 * yet" text when there are none. onCreate reads the unit setting from shared preferences, builds
 * the awards DAO helper from the application's cache manager, and reads the transition flag. These
 * must come first, because onCreateView queries awards through that helper while building the
 * list. The card then either grows by animation after a short delay or is laid out at full size at
 * once. While the fragment is resumed, a local broadcast receiver reloads the list whenever a
 * sync-finished intent arrives.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.achievements;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.fragment.home.ResizeAnimation;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.util.Constants;

import java.sql.SQLException;
import java.util.ArrayList;

public class AchievementsAwardsFragment extends Fragment {

    private RecyclerView mRecyclerViewHomeAchievements;
    private LinearLayoutManager mLinearLayoutManager;
    private AchievementsAwardsAdapter mAchievementsAwardsAdapter;

    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;
    private Dao<Award, Integer> mAwardsDao;
    private Dao<AwardType, Integer> mAwardTypeDao;
    private AwardsDaoHelper mAwardDaoHelper;
    private ArrayList<Award> mAwardsList;

    private int mUnit;
    private SharedPreferences mSettings;

    private TextView mTxtViewBottomTitle;
    private CardView mCardViewAchievementsBack;
    private ImageView mImgViewAchievementsReturnArrow;
    private TextView mTxtNoAwardsYet;

    /**
     * True when opened from the pager, which selects the immediate full-size layout instead of the
     * grow animation.
     */
    private boolean mIsTransitionFromPager;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so the delayed
     * animation runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The flag is stored in the arguments bundle, which the framework keeps when it recreates the
     * fragment; onCreate reads it back.
     */
    public static AchievementsAwardsFragment newInstance(boolean transitionFromPager) {
        AchievementsAwardsFragment fragment = new AchievementsAwardsFragment();

        Bundle args = new Bundle();
        args.putBoolean("TRANSITION_FROM_PAGER", transitionFromPager);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        // Defaults to 0 when no units setting has been stored.
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);

        initDatabaseComponents();

        if (getArguments() != null) {
            mIsTransitionFromPager = getArguments().getBoolean("TRANSITION_FROM_PAGER");
        } else {
            // Arguments are null when the fragment is built without newInstance, which leads to
            // the grow animation.
            mIsTransitionFromPager = false;
        }
    }

    /**
     * On SQLException the trace is printed and mAwardDaoHelper is not assigned, so it stays null
     * on a first creation.
     */
    private void initDatabaseComponents() {
        mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();
        try {
            mAwardsDao = mDataBaseHelper.getAwardsDao();
            mAwardTypeDao = mDataBaseHelper.getAwardTypeDao();
            mAwardDaoHelper = new AwardsDaoHelper(getActivity(), mAwardsDao, mAwardTypeDao);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_achievements_awards, container, false);

        initViews(rootView);
        showCardTransition();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here pairs with unregistration in onPause, so the receiver only reacts
        // while the fragment is resumed; the two must stay symmetric.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
                registerReceiver(syncDataFinishedReceiver,
                        new IntentFilter(Constants.SYNC_FINISHED));
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterBroadcastReceivers();
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
                unregisterReceiver(syncDataFinishedReceiver);
    }

    private void initViews(View rootView) {
        mCardViewAchievementsBack = (CardView) rootView.findViewById(R.id.card_view_achievements_back);

        mRecyclerViewHomeAchievements = (RecyclerView) rootView.findViewById(R.id.recycler_view_home_achievements);
        mLinearLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerViewHomeAchievements.setLayoutManager(mLinearLayoutManager);
        // The adapter takes its own copy of this list, so later reassignments of mAwardsList do
        // not reach it without setmAwardsList.
        mAwardsList = new ArrayList<>(mAwardDaoHelper.getMostRecentAwards(mUnit));
        mAchievementsAwardsAdapter = new AchievementsAwardsAdapter(getActivity().getApplicationContext(), mAwardsList, mUnit);
        mRecyclerViewHomeAchievements.setAdapter(mAchievementsAwardsAdapter);

        mTxtViewBottomTitle = (TextView) rootView.findViewById(R.id.text_view_bottom_title);
        mTxtViewBottomTitle.setText(getString(R.string.home_card_back_bottom_title_awards));

        mTxtNoAwardsYet = (TextView) rootView.findViewById(R.id.text_view_no_awards_yet);

        mImgViewAchievementsReturnArrow = (ImageView) rootView.findViewById(R.id.image_view_achievements_return_arrow);

        // Must run after the recycler view and the empty text view are assigned, since it toggles
        // both.
        setEmptyViewIfNoAwards();

        mImgViewAchievementsReturnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow is disabled before going back, so further taps while the fragment
                // leaves do not call onBackPressed again.
                disableFlipArrowClickEvent();
                getActivity().onBackPressed();
            }
        });
    }

    private void disableFlipArrowClickEvent() {
        mImgViewAchievementsReturnArrow.setEnabled(false);
        mImgViewAchievementsReturnArrow.setClickable(false);
    }

    private void setEmptyViewIfNoAwards() {
        // An empty result hides the list and shows the text; one or more awards do the opposite,
        // so both views are always set.
        if(mAwardsList.size() == 0) {
            mRecyclerViewHomeAchievements.setVisibility(View.GONE);
            mTxtNoAwardsYet.setVisibility(View.VISIBLE);
        } else {
            mRecyclerViewHomeAchievements.setVisibility(View.VISIBLE);
            mTxtNoAwardsYet.setVisibility(View.GONE);
        }
    }

    private void showCardTransition() {
        if(!mIsTransitionFromPager) {
            executeCardViewFlipGrowAnimation();
        } else {
            setCardViewWithNormalFullSize();
        }
    }

    /**
     * The card height is read inside the runnable, 200 ms after posting, not when this method is
     * called. isAdded guards getResources, which throws once the fragment is detached from its
     * activity during that delay.
     */
    private void executeCardViewFlipGrowAnimation() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    ResizeAnimation resizeAnimation = new ResizeAnimation(
                            mCardViewAchievementsBack,
                            -1f,
                            mCardViewAchievementsBack.getHeight(),
                            -1f,
                            getResources().getDimension(R.dimen.home_cards_back_height));
                    mCardViewAchievementsBack.startAnimation(resizeAnimation);
                }
            }
        }, 200);

    }

    /**
     * Fills the parent in both directions, with left, right and bottom margins equal to the
     * back_home_card_margin dimension and no top margin.
     */
    private void setCardViewWithNormalFullSize() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // getDimension returns a float in pixels; the cast drops the fractional part.
        int marginLeftRight = (int) getResources().getDimension(R.dimen.back_home_card_margin);

        layoutParams.setMargins(marginLeftRight, 0, marginLeftRight, marginLeftRight);
        mCardViewAchievementsBack.setLayoutParams(layoutParams);
    }

    /**
     * Delivered through LocalBroadcastManager on the main thread. It reloads from the DAO with the
     * stored unit, updates the empty view, then hands the new list to the adapter, which copies it
     * and rebinds.
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAwardsList = new ArrayList<>(mAwardDaoHelper.getMostRecentAwards(mUnit));
            setEmptyViewIfNoAwards();
            mAchievementsAwardsAdapter.setmAwardsList(mAwardsList);
        }
    };

}
