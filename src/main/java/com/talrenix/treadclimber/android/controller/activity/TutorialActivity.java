/*
 * Pages through PAGES tutorial fragments in a ViewPager with a dot indicator. Next moves forward
 * one page; on the last page, Next (like Skip) opens ConnectionActivity and finishes this
 * activity, so Back does not return to the tutorial.
 */
package com.talrenix.treadclimber.android.controller.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.controller.activity.connectionwizard.connection.ConnectionActivity;
import com.talrenix.treadclimber.android.controller.fragment.TutorialFragment;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * The first run's tutorial pages; the last one, or Skip, leads to the connection wizard.
 */
public class TutorialActivity extends BaseActivity {

    /**
     * getItem receives positions 0 to PAGES - 1, and the Next handler treats PAGES - 1 as the last
     * page.
     */
    private static final int PAGES = 7;

    private ViewPager mViewPager;
    private Button mButtonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mViewPager = (ViewPager) findViewById(R.id.view_pager_tutorial);
        // FragmentStatePagerAdapter can destroy off-screen pages and call getItem again, so each
        // call builds a fresh fragment for its position.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                TutorialFragment page = new TutorialFragment();
                page.setTutorial(position);
                return page;
            }

            @Override
            public int getCount() {
                return PAGES;
            }
        });
        ((CirclePageIndicator) findViewById(R.id.circle_page_indicator_tutorial)).setViewPager(mViewPager);
        mButtonNext = (Button) findViewById(R.id.button_tutorial_next);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With pages numbered 0 to 6, Next on page 6 opens the wizard, while Next on page
                // 3 moves to page 4.
                if (mViewPager.getCurrentItem() == PAGES - 1) {
                    startConnectionWizard();
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });
        findViewById(R.id.text_view_tutorial_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConnectionWizard();
            }
        });
    }

    private void startConnectionWizard() {
        startActivity(new Intent(this, ConnectionActivity.class));
        // Finishing removes the tutorial from the back stack.
        finish();
    }
}
