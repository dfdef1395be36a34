package com.privotix.unityplugin;
// SKELETON: filled by the streaming work.
import android.app.Activity;
import android.content.Intent;
public class ShareStream extends Activity {
  static int mResultCode;
  static Intent mResultIntent;
}
