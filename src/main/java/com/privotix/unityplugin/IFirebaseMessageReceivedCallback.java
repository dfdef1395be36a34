package com.privotix.unityplugin;
// SKELETON: filled by the remote-push work.
import com.google.firebase.messaging.RemoteMessage;
public interface IFirebaseMessageReceivedCallback { void onNotify(RemoteMessage remoteMessage); }
