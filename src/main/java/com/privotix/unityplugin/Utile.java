package com.privotix.unityplugin;

import android.util.Log;

/**
 * The package's log helper over android.util.Log. Callers check isDebug() before they log; the
 * flag is off until Unity calls SetDebug(true).
 */
public class Utile {

  /**
   * Static, so it holds for every class of the package.
   */
  private static boolean mDebug = false;

  public static void SetDebug(boolean debug) {
    mDebug = debug;
  }

  public static boolean isDebug() {
    return mDebug;
  }

  public static void LogDebug(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void LogError(String tag, String msg) {
    Log.e(tag, msg);
  }
}
