package com.android.babylonnative.playground;

import java.util.Comparator;

import org.json.JSONObject;

public final class JsonObjectComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be JSONObjects; the ordering is whatever ROAppLog.compareByTime
        // returns for the pair.
        return ROAppLog.compareByTime((JSONObject) first, (JSONObject) second);
    }
}
