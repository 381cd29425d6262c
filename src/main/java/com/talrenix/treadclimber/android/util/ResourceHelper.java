package com.talrenix.treadclimber.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a family of array resources named key_0, key_1, ... up to the first one missing.
 */
public class ResourceHelper {

    public static List<TypedArray> getMultiTypedArray(Context context, String key) {
        Resources resources = context.getResources();
        List<TypedArray> list = new ArrayList<TypedArray>();
        int id;
        for (int i = 0; (id = resources.getIdentifier(key + "_" + i, "array", context.getPackageName())) != 0; i++) {
            list.add(resources.obtainTypedArray(id));
        }
        return list;
    }
}
