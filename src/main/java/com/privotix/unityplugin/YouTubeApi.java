package com.privotix.unityplugin;
// SKELETON: filled by the streaming work.
public class YouTubeApi { public static boolean DEBUG = false; }
