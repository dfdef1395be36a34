package com.privotix.unityplugin;
// SKELETON: filled by the remote-push work.
public class MyFirebaseInstanceIdService {
  public static void addListener(IFirebaseTokenRefreshedCallback callback) { }
  public static String getToken() { return null; }
}
