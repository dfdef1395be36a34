package com.privotix.unityplugin;
// SKELETON: filled by the remote-push work.
import com.google.firebase.messaging.FirebaseMessagingService;
public class MyFirebaseMessagingService extends FirebaseMessagingService {
  public static void addListener(IFirebaseMessageReceivedCallback callback) { }
}
