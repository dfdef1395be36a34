package com.privotix.unityplugin;

/**
 * Holds the debug flag of the screen streaming code: StreamService and ShareStream log only while
 * it is true.
 */
public class YouTubeApi {
    public static boolean DEBUG = false;
}
