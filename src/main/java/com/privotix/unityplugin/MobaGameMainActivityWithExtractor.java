package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Bundle;

import com.belmeren.resources.AtlasNativeSetup;
import com.unity3d.player.UnityPlayer;

/**
 * The game's launch activity. It shows the resource setup screen until the resources are
 * installed; setup then recreates it, and it goes on as the game's activity.
 */
public class MobaGameMainActivityWithExtractor extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AtlasNativeSetup.begin(this)) {
      return;
    }
    UnityPlayer.currentActivity = this;
  }
}
