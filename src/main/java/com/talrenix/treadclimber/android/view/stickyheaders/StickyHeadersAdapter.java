/*
 * Supplies sticky headers: a long header id for each item position, plus creating and binding
 * header view holders of a chosen RecyclerView.ViewHolder type.
 */
package com.talrenix.treadclimber.android.view.stickyheaders;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyHeadersAdapter<HeaderViewHolder extends RecyclerView.ViewHolder> {
    long getHeaderId(int position);

    HeaderViewHolder onCreateViewHolder(ViewGroup parent);

    void onBindViewHolder(HeaderViewHolder holder, int position);
}
