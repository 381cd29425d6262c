/*
 * Holds four public boolean constants, all true, whose static final values are inlined wherever
 * read.
 */
package com.talrenix.treadclimber.android.util.bleutil;

public class C {

	// Logging switches
	public static final boolean V = true;
	public static final boolean D = true;
	public static final boolean W = true;
	public static final boolean E = true;

}
