/*
 * Fills the home screen's achievement card with the most recent award for the current unit
 * setting. loadLastAwardData asks the DAO helper for that award and then writes straight into the
 * HomeFragment's card views. With an award, it shows the data container with the icon, value,
 * title and date. Without one, it shows only the no-data container. The fragment is held through a
 * WeakReference, so this loader does not by itself keep the fragment reachable.
 */
package com.talrenix.treadclimber.android.controller.fragment.home.achievements;

import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.controller.fragment.home.HomeFragment;
import com.talrenix.treadclimber.android.dataaccess.awards.AwardsDaoHelper;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.util.Util;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.text.WordUtils;
import org.joda.time.format.DateTimeFormatter;

public class AchievementFrontCardDataLoader {
    private AwardsDaoHelper mAwardDaoHelper;
    private WeakReference<HomeFragment> weakHomeFragmentReference;
    private DateTimeFormatter mDateFormatter;

    /**
     * Unit setting used twice: to query the last award and to convert its value for display, so
     * the lookup and the shown number agree.
     */
    private int mUnit;

    public AchievementFrontCardDataLoader(AwardsDaoHelper awardsDaoHelper, HomeFragment weakHomeFragmentReference, DateTimeFormatter dateFormatter, int units) {
        mAwardDaoHelper = awardsDaoHelper;
        mUnit = units;
        mDateFormatter = dateFormatter;
        this.weakHomeFragmentReference = new WeakReference<>(weakHomeFragmentReference);
    }

    public void loadLastAwardData() {
        // A null result is the only signal of "no award yet" and selects the empty card below.
        Award award = mAwardDaoHelper.getLastAward(mUnit);

        if(award != null) {
            fillAchievementCardWithData(award);
        } else {
            fillAchievementCardWithEmptyData();
        }
    }

    private void fillAchievementCardWithData(Award award) {
        // Both containers are set on every fill, because the card may still hold visibilities from
        // an earlier empty load.
        weakHomeFragmentReference.get().mAchievementCardDataContainer.setVisibility(View.VISIBLE);
        weakHomeFragmentReference.get().mAchievementCardNoDataContainer.setVisibility(View.GONE);
        weakHomeFragmentReference.get().mImgViewAchievementIcon.setImageDrawable(ResourcesCompat.getDrawable(weakHomeFragmentReference.get().getResources(), award.getmAwardType().getmHomeImage(), null));
        setAwardValue(award);

        // The type name is lowercased and then WordUtils.capitalize uppercases the first letter of
        // each whitespace-separated word, e.g. "MOST DISTANCE" becomes "most distance" and then
        // "Most Distance".
        String title = award.getmAwardType().getmName().toLowerCase();
        weakHomeFragmentReference.get().mTxtViewAchievementTitle.setText(WordUtils.capitalize(title));
        weakHomeFragmentReference.get().mTxtViewAchievementDate.setText(award.getmDate().toString(mDateFormatter));
    }

    /**
     * Picks how to show the value by comparing the type name to enum names. Both distance types go
     * through the distance converter and average speed goes through the speed converter, both
     * using mUnit. Any other type shows the stored value unchanged.
     */
    private void setAwardValue(Award award) {

        if(award.getmAwardType().getmName().equals(AwardTypeEnum.LONGEST_DISTANCE.toString()) ||
                        award.getmAwardType().getmName().equals(AwardTypeEnum.MOST_DISTANCE.toString())) {
            weakHomeFragmentReference.get().mTxtViewAchievementValue.setText(Util.convertAwardDistanceValueToCurrentUnit(weakHomeFragmentReference.get().getActivity(), mUnit, award.getmValue()));
        } else if(award.getmAwardType().getmName().equals(AwardTypeEnum.HIGHEST_AVG_SPEED.toString())) {
            weakHomeFragmentReference.get().mTxtViewAchievementValue.setText(Util.convertAwardSpeedValueToCurrentUnit(weakHomeFragmentReference.get().getActivity(), mUnit, award.getmValue()));
        } else {
            weakHomeFragmentReference.get().mTxtViewAchievementValue.setText(award.getmValue());
        }
    }

    /**
     * Only visibility changes here; the icon, title, value and date views keep whatever they last
     * showed, just hidden.
     */
    private void fillAchievementCardWithEmptyData() {
        weakHomeFragmentReference.get().mAchievementCardDataContainer.setVisibility(View.GONE);
        weakHomeFragmentReference.get().mAchievementCardNoDataContainer.setVisibility(View.VISIBLE);
    }
}
