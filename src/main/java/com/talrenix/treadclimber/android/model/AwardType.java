/*
 * Maps the award_type table: a name, a description, three image resource ids and a colour resource
 * id for one kind of award. Award rows point here by id, so one row serves every award of that
 * kind, and the NAME constant lets queries find a kind by its name.
 */
package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A kind of award, seeded from the award_type_* arrays. The images and colour are resource ids,
 * so AwardsUpdater refreshes them when they change.
 */
@DatabaseTable(tableName = "award_type")
public class AwardType {

    public static final String NAME = "name";

    @DatabaseField(generatedId = true)
    private int mId;
    /** Exactly an AwardTypeEnum text. */
    @DatabaseField(columnName = NAME)
    private String mName;
    @DatabaseField
    private String mDescription;
    /**
     * Android resource ids are kept here as plain ints, and such ids can differ from one build to
     * the next, so a stored row is only as good as the ids of the build that wrote it.
     */
    @DatabaseField
    private int mBigImage;
    @DatabaseField
    private int mMediumImage;
    @DatabaseField
    private int mHomeImage;
    @DatabaseField
    private int mColor;

    public String getmName() {
        return mName;
    }

    public String getmDescription() {
        return mDescription;
    }

    public int getmBigImage() {
        return mBigImage;
    }

    public int getmMediumImage() {
        return mMediumImage;
    }

    public int getmHomeImage() {
        return mHomeImage;
    }

    public int getmColor() {
        return mColor;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setmBigImage(int mBigImage) {
        this.mBigImage = mBigImage;
    }

    public void setmMediumImage(int mMediumImage) {
        this.mMediumImage = mMediumImage;
    }

    public void setmHomeImage(int mHomeImage) {
        this.mHomeImage = mHomeImage;
    }

    public void setmColor(int mColor) {
        this.mColor = mColor;
    }
}
