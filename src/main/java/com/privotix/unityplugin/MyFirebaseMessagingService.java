package com.privotix.unityplugin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the Firebase messages and new tokens. Messages go to every listener; a new token goes
 * to MyFirebaseInstanceIdService, which tells its own listeners.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "MyFirebaseMessagingService";

  /**
   * Static, because Firebase creates the service itself while the listeners are added from Unity.
   */
  private static final List<IFirebaseMessageReceivedCallback> mListeners = new CopyOnWriteArrayList<IFirebaseMessageReceivedCallback>();

  public static void addListener(IFirebaseMessageReceivedCallback callback) {
    if (callback != null) {
      mListeners.add(callback);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "onMessageReceived, from: " + remoteMessage.getFrom());
    }

    for (IFirebaseMessageReceivedCallback listener : mListeners) {
      listener.onNotify(remoteMessage);
    }
  }

  @Override
  public void onNewToken(String token) {
    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "onNewToken, token: " + token);
    }

    MyFirebaseInstanceIdService.onTokenRefresh(token);
  }
}
