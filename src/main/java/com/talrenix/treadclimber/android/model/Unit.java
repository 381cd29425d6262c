/*
 * Choice between English and metric measurement systems, nothing else.
 */
package com.talrenix.treadclimber.android.model;

public enum Unit {
    ENGLISH,
    METRIC
}
