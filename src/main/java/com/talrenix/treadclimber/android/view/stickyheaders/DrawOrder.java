/*
 * Two choices, OverItems and UnderItems, for where headers are drawn relative to the items.
 */
package com.talrenix.treadclimber.android.view.stickyheaders;

public enum DrawOrder {
    OverItems,
    UnderItems
}
