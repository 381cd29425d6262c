package com.talrenix.treadclimber.android.dataaccess.awards;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.AwardType;

/**
 * Brings the stored award types to version 2 (pref AWARD_TYPES_VERSION): their text, images and
 * colour are written again from the resources, whose ids change between builds.
 */
public class AwardsUpdater {

    private AwardsDaoHelper mAwardsDaoHelper;

    public AwardsUpdater(Context context, Dao<AwardType, Integer> awardTypeDao, Dao<Award, Integer> awardDao,
                         CacheManager cacheManager) {
        mAwardsDaoHelper = new AwardsDaoHelper(context, awardDao, awardTypeDao);
    }

    public void executeAwardUpdates() {
        mAwardsDaoHelper.loadAwardTypes(true);
    }
}
