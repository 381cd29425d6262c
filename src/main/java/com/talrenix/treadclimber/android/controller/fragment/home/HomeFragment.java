/*
 * Shows a home screen of three cards (last workout, a calories bar graph and the latest
 * achievement) and hands card flips to the hosting activity. onAttach requires the activity to
 * implement OnHomeCardFlipListener. onCreate reads preferences and date formats, loads the fade
 * animations and builds the DAO helpers from the application's CacheManager. onCreateView builds
 * one loader per card, looks up each card's views and then has its loader fill them. Clicking a
 * card disables and fades out the other two, then asks the activity to flip it after a short
 * delay. A local sync-finished broadcast, registered only while the fragment is resumed, reloads
 * all three cards.
 */
package com.talrenix.treadclimber.android.controller.fragment.home;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.app.TC200;
import com.talrenix.treadclimber.android.controller.fragment.home.achievements.AchievementFrontCardDataLoader;
import com.talrenix.treadclimber.android.controller.fragment.home.lastweek.CaloriesFrontCardDataLoader;
import com.talrenix.treadclimber.android.controller.fragment.home.lastworkout.LastWorkoutFrontCardDataLoader;
import com.talrenix.treadclimber.android.dataaccess.WorkoutDaoHelper;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.Constants;
import com.talrenix.treadclimber.android.view.graphics.VerticalBarGraphicView;

import java.sql.SQLException;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HomeFragment extends Fragment
{
    public static final String TAG = HomeFragment.class.getSimpleName();

    public static final int CARDS_RESIZE_DELAY = 200;
    /**
     * Card ids, sent to the activity through makeHomeCardFlip and compared with mFragmentSource to
     * choose which two cards to fade back in.
     */
    public static final int CARD_ACHIEVEMENTS = 3;
    public static final int CARD_CALORIES = 2;
    public static final int CARD_LAST_WORKOUT = 1;

    /**
     * Delays in milliseconds, used with mHandler.postDelayed.
     */
    private static final int CARD_CLICKABLE_DELAY = 1000;
    private static final int CARDS_FADE_IN_DELAY = 1000;
    private static final int CARD_FLIP_DELAY = 290;

    /**
     * Set by the activity before the view is created. If true, onCreateView fades in the two cards
     * that were hidden, then this is reset to false. Its value is also passed along with each flip
     * request.
     */
    private boolean mShowingBackOfCard = false;

    private CardView mCardViewLastWorkout;
    private CardView mCardViewCalories;
    private CardView mCardViewAchievements;

    /**
     * Public, and looked up in onCreateView just before the card loaders, which receive this
     * fragment, are called.
     */
    public LinearLayout mAchievementCardDataContainer;
    public LinearLayout mAchievementCardNoDataContainer;

    private Animation mAnimFadeIn;
    private Animation mAnimFadeOut;

    /**
     * Bound to the looper of the thread that creates the fragment, so the delayed enable, fade-in
     * and flip runnables all run on that thread.
     */
    private Handler mHandler = new Handler();

    private OnHomeCardFlipListener mOnHomeCardFlipCallback;

    /**
     * Starts at 0, which matches no card id, so executeFadeInOnCardsAnimation falls to its last
     * branch and fades in the last-workout and calories cards.
     */
    private int mFragmentSource = 0;

    private Dao<Workout, Integer> mWorkoutDao;
    private Dao<Award, Integer> mAwardDao;
    private Dao<AwardType, Integer> mAwardTypeDao;

    private CacheManager mCacheManager;
    private DataBaseHelper mDataBaseHelper;

    private WorkoutDaoHelper mWorkoutDaoHelper;
    private AwardsDaoHelper mAwardDaoHelper;

    public TextView mTxtViewLastWorkoutValue;
    public TextView mTxtViewLastWorkoutDate;

    public TextView mTxtViewAchievementValue;
    public TextView mTxtViewAchievementTitle;
    public ImageView mImgViewAchievementIcon;
    public TextView mTxtViewAchievementDate;

    public VerticalBarGraphicView mBarViewHome;

    private SharedPreferences mSettings;
    /**
     * Unit setting from preferences, default 0. Only the achievement loader receives it.
     */
    private int mUnit;
    /**
     * Set to true on any card click and reported to the activity.
     */
    private boolean mIsCardFlipInProgress;
    private DateTimeFormatter mDateFormatter;
    private DateTimeFormatter mCaloriesCardDateFormatter;

    private LastWorkoutFrontCardDataLoader mLastWorkoutCardDataLoader;
    private AchievementFrontCardDataLoader mAchievementCardDataLoader;
    private CaloriesFrontCardDataLoader mCaloriesCardDataLoader;

    // This interface must be implemented by activity that contains this fragment.
    public interface OnHomeCardFlipListener
    {

        /**
         * Receives the clicked card id (1, 2 or 3) and the current mShowingBackOfCard value.
         */
        public void makeHomeCardFlip(int which, boolean isShowingBack);
        public void isCardFlipInProgress(boolean isCardFlipInProgress);
        /**
         * While this returns true, a card click still disables the other cards but starts no flip.
         */
        public boolean isMenuTransitionInProgress();

    }

    /**
     * Only takes effect if called before onCreateView, which reads the flag.
     */
    public void setmShowingBackOfCard(boolean value)
    {

        mShowingBackOfCard = value;

    }

    /**
     * Also read in onCreateView, so it must be set before the view is created.
     */
    public void setmFragmentSource(int value)
    {

        mFragmentSource = value;

    }

    @Override
    public void onAttach(Activity activity)
    {

        super.onAttach(activity);
        try
        {

            // Any activity that does not implement the listener fails here with a message naming
            // the activity, rather than failing later at the first click.
            mOnHomeCardFlipCallback = (OnHomeCardFlipListener) activity;

        }
        catch (ClassCastException e)
        {

            throw new ClassCastException(activity.toString() + " must implement OnHomeCardFlipListener");

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Unit preference comes from a private preferences file. A missing key yields 0.
        mSettings = getActivity().getSharedPreferences("TREAD_CLIMBER_PREFERENCES", Context.MODE_PRIVATE);
        mUnit = mSettings.getInt("UNITS_SETTINGS", 0);

        // The first pattern is shared by the last-workout and achievement loaders. The calories
        // loader gets its own pattern.
        mDateFormatter = DateTimeFormat.forPattern(getString(R.string.home_card_date_format));
        mCaloriesCardDateFormatter = DateTimeFormat.forPattern(getString(R.string.home_card_calories_date_format));

        mAnimFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_in);
        mAnimFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_out);

        mIsCardFlipInProgress = false;

        // Needs getActivity(), which is available because onAttach has already run.
        initDatabaseComponents();

    }

    @Override
    public void onResume()
    {

        super.onResume();

        registerBroadcastReceivers();

    }

    @Override
    public void onPause()
    {

        super.onPause();

        unregisterBroadcastReceivers();

    }

    private void registerBroadcastReceivers()
    {

        // Uses the application context, and is paired with the unregister in onPause so reloads
        // happen only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(syncDataFinishedReceiver, new IntentFilter(Constants.SYNC_FINISHED));

    }

    private void unregisterBroadcastReceivers()
    {

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(syncDataFinishedReceiver);

    }

    private void initDatabaseComponents()
    {

        // Assumes the Application subclass is TC200. Otherwise the cast throws.
        mCacheManager = ((TC200) getActivity().getApplication()).getCacheManager();
        mDataBaseHelper = mCacheManager.getDBHelper();

        try
        {

            mWorkoutDao = mDataBaseHelper.getNewWorkoutDao();
            mAwardDao = mDataBaseHelper.getAwardsDao();
            mAwardTypeDao = mDataBaseHelper.getAwardTypeDao();

        }
        catch (SQLException e)
        {

            // The exception is only printed. The helpers below are still built, with any DAO not
            // yet assigned left as it was (null on first creation).
            e.printStackTrace();

        }

        mWorkoutDaoHelper = new WorkoutDaoHelper(mWorkoutDao);
        // The award helper needs the activity and both award DAOs. The workout helper is shared by
        // the last-workout and calories loaders.
        mAwardDaoHelper = new AwardsDaoHelper(getActivity(), mAwardDao, mAwardTypeDao);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Loaders are rebuilt each time the view is created. They must exist before the init
        // methods below, which call them.
        mLastWorkoutCardDataLoader = new LastWorkoutFrontCardDataLoader(mWorkoutDaoHelper, this, mDateFormatter);
        mAchievementCardDataLoader = new AchievementFrontCardDataLoader(mAwardDaoHelper, this, mDateFormatter, mUnit);
        mCaloriesCardDataLoader = new CaloriesFrontCardDataLoader(mWorkoutDaoHelper, this, mCaloriesCardDateFormatter);

        // Order matters. Each card-specific init looks up its views before calling its loader, and
        // initCardViews locks the cards before their click listeners can fire.
        initCardViews(rootView);
        initLastWorkoutCardViews(rootView);
        initAchievementCardViews(rootView);
        initCaloriesCardViews(rootView);

        // Returning from a flipped card: the two other cards start hidden and fade in.
        if (mShowingBackOfCard)
            executeFadeInOnCardsAnimation();

        return rootView;

    }

    private void initCaloriesCardViews(View rootView)
    {

        mBarViewHome = (VerticalBarGraphicView) rootView.findViewById(R.id.bar_view_calories);

        mCaloriesCardDataLoader.loadCaloriesData();

    }

    private void initCardViews(View rootView)
    {

        mCardViewLastWorkout = (CardView) rootView.findViewById(R.id.card_view_last_workout);
        mCardViewCalories = (CardView) rootView.findViewById(R.id.card_view_calories);
        mCardViewAchievements = (CardView) rootView.findViewById(R.id.card_view_achievements);

        // Listeners are attached while the cards are disabled, so clicks are ignored until the
        // delayed runnable re-enables them.
        disableCards();

        setCardsOnClickListener();
        enableCardsClickableEvent();

    }

    private void disableCards()
    {

        mCardViewLastWorkout.setEnabled(false);
        mCardViewLastWorkout.setClickable(false);

        mCardViewCalories.setEnabled(false);
        mCardViewCalories.setClickable(false);

        mCardViewAchievements.setEnabled(false);
        mCardViewAchievements.setClickable(false);

    }

    private void enableCardsClickableEvent()
    {

        // Example: if the view is created at time t, all three cards become enabled and clickable
        // at t + 1000 ms.
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {

                mCardViewLastWorkout.setEnabled(true);
                mCardViewLastWorkout.setClickable(true);

                mCardViewCalories.setEnabled(true);
                mCardViewCalories.setClickable(true);

                mCardViewAchievements.setEnabled(true);
                mCardViewAchievements.setClickable(true);

            }
        }, CARD_CLICKABLE_DELAY);

    }

    private void initLastWorkoutCardViews(View rootView)
    {

        mTxtViewLastWorkoutDate = (TextView) rootView.findViewById(R.id.text_view_last_workout_date);
        mTxtViewLastWorkoutValue = (TextView) rootView.findViewById(R.id.text_view_last_workout_calories_value);

        mLastWorkoutCardDataLoader.loadLastWorkoutData();

    }

    private void initAchievementCardViews(View rootView)
    {

        mAchievementCardDataContainer = (LinearLayout) rootView.findViewById(R.id.achievement_container_data);
        mAchievementCardNoDataContainer = (LinearLayout) rootView.findViewById(R.id.achievement_container_no_data);

        mImgViewAchievementIcon = (ImageView) rootView.findViewById(R.id.image_view_achievement_icon);
        mTxtViewAchievementValue = (TextView) rootView.findViewById(R.id.text_view_achievement_value);
        mTxtViewAchievementTitle = (TextView) rootView.findViewById(R.id.text_view_achievement_title);
        mTxtViewAchievementDate = (TextView) rootView.findViewById(R.id.text_view_achievement_date);

        mAchievementCardDataLoader.loadLastAwardData();

    }

    private void setCardsOnClickListener()
    {

        mCardViewLastWorkout.setOnClickListener(new View.OnClickListener()
        {
            // hide the other cards and flip the Last Workout card
            @Override
            public void onClick(View view)
            {

                // Clicking a card first reports the flip, then locks the other two cards so a
                // second card cannot be flipped at the same time.
                mIsCardFlipInProgress = true;
                mOnHomeCardFlipCallback.isCardFlipInProgress(mIsCardFlipInProgress);

                mCardViewCalories.setEnabled(false);
                mCardViewCalories.setClickable(false);

                mCardViewAchievements.setEnabled(false);
                mCardViewAchievements.setClickable(false);

                // The flip fades out the calories and achievements cards and leaves the clicked
                // card visible.
                if (!mOnHomeCardFlipCallback.isMenuTransitionInProgress())
                    flipCard(mCardViewCalories, mCardViewAchievements, CARD_LAST_WORKOUT);

            }

        });

        mCardViewCalories.setOnClickListener(new View.OnClickListener()
        {
            // hide the other cards and flip the Calories card
            @Override
            public void onClick(View view)
            {

                // Same sequence as the last-workout card, with the last-workout and achievements
                // cards hidden instead.
                mIsCardFlipInProgress = true;
                mOnHomeCardFlipCallback.isCardFlipInProgress(mIsCardFlipInProgress);

                mCardViewAchievements.setEnabled(false);
                mCardViewAchievements.setClickable(false);

                mCardViewLastWorkout.setEnabled(false);
                mCardViewLastWorkout.setClickable(false);

                if (!mOnHomeCardFlipCallback.isMenuTransitionInProgress())
                    flipCard(mCardViewLastWorkout, mCardViewAchievements, CARD_CALORIES);

            }

        });

        mCardViewAchievements.setOnClickListener(new View.OnClickListener()
        {
            // hide the other cards and flip the Achievements card
            @Override
            public void onClick(View view)
            {

                // Same sequence, with the last-workout and calories cards hidden instead.
                mIsCardFlipInProgress = true;
                mOnHomeCardFlipCallback.isCardFlipInProgress(mIsCardFlipInProgress);

                mCardViewCalories.setEnabled(false);
                mCardViewCalories.setClickable(false);

                mCardViewLastWorkout.setEnabled(false);
                mCardViewLastWorkout.setClickable(false);

                if (!mOnHomeCardFlipCallback.isMenuTransitionInProgress())
                    flipCard(mCardViewLastWorkout, mCardViewCalories, CARD_ACHIEVEMENTS);

            }

        });

    }

    private void executeFadeInOnCardsAnimation()
    {

        // Reset so a later view recreation does not fade in again unless the activity sets the
        // flag once more.
        mShowingBackOfCard = false;

        // Example: a source of 2 (calories) fades in the last-workout and achievements cards. The
        // calories card itself stays shown throughout.
        if (mFragmentSource == CARD_LAST_WORKOUT)
            fadeInCards(mCardViewCalories, mCardViewAchievements);
        else if (mFragmentSource == CARD_CALORIES)
            fadeInCards(mCardViewLastWorkout, mCardViewAchievements);
        else
            fadeInCards(mCardViewLastWorkout, mCardViewCalories);

    }

    private void fadeInCards(final CardView cardViewOne, final CardView cardViewTwo)
    {

        // Hidden at once so the cards are not seen before the fade starts 1000 ms later.
        cardViewOne.setVisibility(View.INVISIBLE);
        cardViewTwo.setVisibility(View.INVISIBLE);

        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {

                // Both cards share one Animation instance and start it together. Making them
                // visible lets them stay shown after the animation ends.
                cardViewOne.startAnimation(mAnimFadeIn);
                cardViewTwo.startAnimation(mAnimFadeIn);

                cardViewOne.setVisibility(View.VISIBLE);
                cardViewTwo.setVisibility(View.VISIBLE);

            }
        }, CARDS_FADE_IN_DELAY);

    }

    private void flipCard(final CardView cardViewOne, final CardView cardViewTwo, final int cardId)
    {

        // The fade-out is started first. Setting the cards to INVISIBLE keeps them hidden once it
        // finishes.
        cardViewOne.startAnimation(mAnimFadeOut);
        cardViewTwo.startAnimation(mAnimFadeOut);

        cardViewOne.setVisibility(View.INVISIBLE);
        cardViewTwo.setVisibility(View.INVISIBLE);

        // After 290 ms the activity performs the flip, passing cardId and the mShowingBackOfCard
        // value read at that moment.
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {

                mOnHomeCardFlipCallback.makeHomeCardFlip(cardId, mShowingBackOfCard);

            }
        }, CARD_FLIP_DELAY);

    }

    /**
     * Fires on Constants.SYNC_FINISHED. It reruns all three loaders so the cards show the data
     * from the sync.
     */
    public BroadcastReceiver syncDataFinishedReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            mLastWorkoutCardDataLoader.loadLastWorkoutData();
            mAchievementCardDataLoader.loadLastAwardData();
            mCaloriesCardDataLoader.loadCaloriesData();

        }

    };

}
