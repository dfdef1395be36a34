package com.privotix.unityplugin;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Gets each Firebase message that MyFirebaseMessagingService receives.
 */
public interface IFirebaseMessageReceivedCallback {
  void onNotify(RemoteMessage remoteMessage);
}
