package com.talrenix.treadclimber.android.dataaccess.awards;

import android.content.Context;
import android.content.res.TypedArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.ResourceHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Award types, seeded from the award_type_N arrays (name, description, big, medium and home
 * image, colour), and the awards won by workouts.
 */
public class AwardsDaoHelper {

    private static final String AWARD_TYPES_KEY = "award_type";

    private Context mContext;
    private Dao<Award, Integer> mAwardDao;
    private Dao<AwardType, Integer> mAwardTypeDao;

    public AwardsDaoHelper(Context context, Dao<Award, Integer> awardDao, Dao<AwardType, Integer> awardTypeDao) {
        mContext = context;
        mAwardDao = awardDao;
        mAwardTypeDao = awardTypeDao;
    }

    /** Creates the award types that are not stored yet. */
    public void createAllAwardTypes() {
        loadAwardTypes(false);
    }

    /**
     * Creates the missing award types; with refreshExisting, also writes the resources' text,
     * images and colour into the stored ones.
     */
    void loadAwardTypes(boolean refreshExisting) {
        for (TypedArray item : ResourceHelper.getMultiTypedArray(mContext, AWARD_TYPES_KEY)) {
            try {
                AwardType awardType = getAwardType(item.getString(0));
                if (awardType == null || refreshExisting) {
                    if (awardType == null) {
                        awardType = new AwardType();
                        awardType.setmName(item.getString(0));
                    }
                    awardType.setmDescription(item.getString(1));
                    awardType.setmBigImage(item.getResourceId(2, 0));
                    awardType.setmMediumImage(item.getResourceId(3, 0));
                    awardType.setmHomeImage(item.getResourceId(4, 0));
                    awardType.setmColor(item.getResourceId(5, 0));
                    mAwardTypeDao.createOrUpdate(awardType);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            item.recycle();
        }
    }

    private AwardType getAwardType(String name) throws SQLException {
        return mAwardTypeDao.queryBuilder().where().eq(AwardType.NAME, name).queryForFirst();
    }

    /** The award is dated by the workout that won it. */
    public void createNewAward(String value, AwardType awardType, Workout workout) throws SQLException {
        Award award = new Award();
        award.setmValue(value);
        award.setmAwardType(awardType);
        award.setmWorkout(workout);
        award.setmDate(workout.getmWorkoutDate());
        mAwardDao.create(award);
    }

    /** The newest award of the type, or null. */
    public Award getMostRecentAward(AwardTypeEnum awardTypeEnum) {
        try {
            return mAwardDao.queryBuilder().orderBy(Award.DATE, false).orderBy("mId", false)
                    .where().eq(Award.AWARD_TYPE, getAwardType(awardTypeEnum.toString())).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The newest award of each type that the unit shows (0: miles, else kilometres), newest
     * first.
     */
    public List<Award> getMostRecentAwards(int unit) {
        List<Award> awards = new ArrayList<Award>();
        for (AwardTypeEnum awardType : AwardTypeEnum.values()) {
            Award award = isShownInUnit(awardType, unit) ? getMostRecentAward(awardType) : null;
            if (award != null) {
                awards.add(award);
            }
        }
        Collections.sort(awards, new Comparator<Award>() {
            @Override
            public int compare(Award award1, Award award2) {
                return award2.getmDate().compareTo(award1.getmDate());
            }
        });
        return awards;
    }

    /** Every award of the type, newest first. */
    public List<Award> getAwardsOfType(AwardType awardType) {
        try {
            return mAwardDao.queryBuilder().orderBy(Award.DATE, false).orderBy("mId", false)
                    .where().eq(Award.AWARD_TYPE, awardType).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Award>();
        }
    }

    /**
     * Every award type the unit shows, in AwardTypeEnum's order: its newest Award when won, else
     * the AwardType.
     */
    public List<Object> getAllAvailableAwards(int unit) {
        List<Object> awards = new ArrayList<Object>();
        for (AwardTypeEnum awardType : AwardTypeEnum.values()) {
            if (isShownInUnit(awardType, unit)) {
                Award award = getMostRecentAward(awardType);
                try {
                    awards.add(award != null ? award : getAwardType(awardType.toString()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return awards;
    }

    /** The newest award the unit shows, or null. */
    public Award getLastAward(int unit) {
        List<Award> awards = getMostRecentAwards(unit);
        return awards.isEmpty() ? null : awards.get(0);
    }

    /** One entry: the newest fastest mile (unit 0) or kilometre award, null when there is none. */
    public List<Award> getAwardsForHomeRecordCard(int unit) {
        return Collections.singletonList(getMostRecentAward(unit == 0 ? AwardTypeEnum.FASTEST_ONE_MILE
                : AwardTypeEnum.FASTEST_ONE_KILOMETER));
    }

    private static boolean isShownInUnit(AwardTypeEnum awardType, int unit) {
        boolean kilometres = awardType == AwardTypeEnum.FASTEST_ONE_KILOMETER || awardType == AwardTypeEnum.FASTEST_THREE_KILOMETERS;
        boolean miles = awardType == AwardTypeEnum.FASTEST_ONE_MILE || awardType == AwardTypeEnum.FASTEST_THREE_MILE;
        return unit == 0 ? !kilometres : !miles;
    }

    /** Moves the award to the workout, with the new value and the workout's date. */
    public void updateAward(Workout newWorkout, Award award, String newValue) throws SQLException {
        award.setmWorkout(newWorkout);
        award.setmValue(newValue);
        award.setmDate(newWorkout.getmWorkoutDate());
        mAwardDao.update(award);
    }

    public void updateAward(Award award) {
        try {
            mAwardDao.update(award);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteBestAward(Workout workout) {
        try {
            DeleteBuilder<Award, Integer> deleteBuilder = mAwardDao.deleteBuilder();
            deleteBuilder.where().eq(Workout.WORKOUT, workout)
                    .and().eq(Award.AWARD_TYPE, getAwardType(AwardTypeEnum.BEST_WORKOUT.toString()));
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
