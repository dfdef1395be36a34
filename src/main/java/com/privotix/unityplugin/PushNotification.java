package com.privotix.unityplugin;
// SKELETON: filled by the local-push work.
import android.app.Activity;
import java.util.HashMap;
public class PushNotification {
  private static final PushNotification instance = new PushNotification();
  public static PushNotification getInstance() { return instance; }
  public void init(Activity activity) { }
  public void initRemote(String remoteId) { }
  public void createPushNotifacation(HashMap<String, String> data) { }
  public void removePushNotifacation(String name) { }
  public void removeAllNotifacation() { }
  public void removeTimecloseNotifacation(int hour) { }
  public String getLaunchNotification() { return ""; }
  public String getLaunchExtras() { return ""; }
}
