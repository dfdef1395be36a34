package com.privotix.unityplugin;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the Firebase token. Since firebase-messaging 20 a new token reaches
 * FirebaseMessagingService.onNewToken, so MyFirebaseMessagingService hands it here.
 */
public class MyFirebaseInstanceIdService {

  private static final String TAG = "MyFirebaseInstanceIdService";

  private static final List<IFirebaseTokenRefreshedCallback> mListeners = new CopyOnWriteArrayList<IFirebaseTokenRefreshedCallback>();

  /**
   * The latest token that onNewToken gave, null until then.
   */
  private static volatile String mToken = null;

  public static void addListener(IFirebaseTokenRefreshedCallback callback) {
    if (callback != null) {
      mListeners.add(callback);
    }
  }

  static void onTokenRefresh(String token) {
    mToken = token;

    for (IFirebaseTokenRefreshedCallback listener : mListeners) {
      listener.onNotify();
    }
  }

  /**
   * The latest token that onNewToken gave, else the one FirebaseInstanceId has (null while it has
   * none, or when Firebase is not initialized).
   */
  public static String getToken() {
    if (mToken != null) {
      return mToken;
    }

    try {
      return FirebaseInstanceId.getInstance().getToken();
    } catch (Throwable th) {
      if(Utile.isDebug()) {
        Utile.LogError(TAG, "getToken, Throwable: " + th.toString());
      }
    }
    return null;
  }
}
