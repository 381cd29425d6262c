/*
 * Callback that receives a clicked header view together with that header's long id.
 */
package com.talrenix.treadclimber.android.view.stickyheaders;

import android.view.View;

public interface OnHeaderClickListener {
    void onHeaderClick(View header, long headerId);
}
