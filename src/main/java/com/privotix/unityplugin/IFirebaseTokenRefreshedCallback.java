package com.privotix.unityplugin;
// SKELETON: filled by the remote-push work.
public interface IFirebaseTokenRefreshedCallback { void onNotify(); }
