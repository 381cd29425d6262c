/*
 * Two values, male and female, with no codes or data attached.
 */
package com.talrenix.treadclimber.android.model;

public enum Gender {
    MALE,
    FEMALE
}
