package com.lanrevo.plugin.apkshare.server;
// SKELETON: filled by the APK-share work.
import android.content.ContentResolver;
import android.net.Uri;
public class UriInterpretation {
  public UriInterpretation(Uri uri, ContentResolver contentResolver) { }
}
