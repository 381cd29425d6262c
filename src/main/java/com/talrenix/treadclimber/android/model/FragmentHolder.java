/*
 * Pairs a fragment's tag and class with the Fragment instance for it; tag and class are fixed at
 * construction, while the instance starts null and changes only through setFragment.
 */
package com.talrenix.treadclimber.android.model;

import android.app.Fragment;

public class FragmentHolder {

    private final String mTag;
    private final Class<?> mFragmentClass;
    private Fragment mFragment;

    public FragmentHolder(String tag, Class<?> fragmentClass) {
        mTag = tag;
        mFragmentClass = fragmentClass;
    }

    public String getTag() {
        return mTag;
    }

    public Class<?> getFragmentClass() {
        return mFragmentClass;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }
}
