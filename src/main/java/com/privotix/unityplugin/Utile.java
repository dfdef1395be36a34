package com.privotix.unityplugin;
// SKELETON: filled by the local-push work.
public class Utile {
  public static boolean isDebug() { return false; }
  public static void LogDebug(String tag, String msg) { }
  public static void LogError(String tag, String msg) { }
}
