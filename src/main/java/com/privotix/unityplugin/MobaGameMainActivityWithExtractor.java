package com.privotix.unityplugin;
// SKELETON: filled by the resource-setup work.
import android.app.Activity;
public class MobaGameMainActivityWithExtractor extends Activity { }
