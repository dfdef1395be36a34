package com.privotix.unityplugin;

/**
 * Told by MyFirebaseInstanceIdService each time Firebase gives a new token; the token itself is
 * read with MyFirebaseInstanceIdService.getToken().
 */
public interface IFirebaseTokenRefreshedCallback {
  void onNotify();
}
