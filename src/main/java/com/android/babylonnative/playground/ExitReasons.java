package com.android.babylonnative.playground;

import android.app.ActivityManager;

import java.util.List;

/** Reads the recent process-exit reasons recorded for a package. */
public abstract class ExitReasons {
  /**
   * pid 0 matches every process of the package; at most 16 records are returned.
   */
  public static List historicalExitReasons(ActivityManager activityManager, String packageName) {
    return activityManager.getHistoricalProcessExitReasons(packageName, 0, 16);
  }
}
