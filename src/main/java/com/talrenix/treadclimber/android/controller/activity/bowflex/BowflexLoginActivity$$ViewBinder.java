/*
 * Connects the login screen's layout to its activity. `bind` looks up the toolbar and its title
 * view, casts them into the target's fields, and attaches a debouncing click listener to the
 * create-account button that calls the target's `createToBowflex`. `unbind` clears only the two
 * view fields and leaves the listener attached.
 */
package com.talrenix.treadclimber.android.controller.activity.bowflex;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.talrenix.treadclimber.android.R;

public class BowflexLoginActivity$$ViewBinder<T extends com.talrenix.treadclimber.android.controller.activity.bowflex.BowflexLoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // `findRequiredView` throws if the layout has no view with this id, and uses the quoted
    // description to name the field in the error.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_title, "field 'mTxtViewToolbarTitle'");
    target.mTxtViewToolbarTitle = finder.castView(view, R.id.toolbar_title, "field 'mTxtViewToolbarTitle'");
    view = finder.findRequiredView(source, R.id.buttonCreateBowflex, "method 'createToBowflex'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.createToBowflex();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mTxtViewToolbarTitle = null;
  }
}
