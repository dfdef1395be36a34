/*
 * Exposes one lazily created shared instance whose entry points write debug log lines through
 * Utile when the static debug flag is on. TictacInit also joins a directory and file name into an
 * absolute path, creating the directory first if it is absent.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import java.io.File;

public class Tictac {
    private final static String TAG = "Tictac";

    private static Tictac mInstance = null;
    public static Tictac getInstance() {
        if(mInstance == null) {
            mInstance = new Tictac();
        }
        return mInstance;
    }

    private static boolean mDebug = false;
    public void SetDebug(boolean debug) {
        mDebug = debug;
    }

    public String TictacInit(Activity activity, String savePath, String fileName, boolean portrait, String server, String userId, String jobName, String jobEmail, String apiKey, String userGroup) {
        if(mDebug) {
            Utile.LogDebug(TAG, "TictacInit, savePath: " + savePath + ", fileName: " + fileName);
        }

        // Fallback result: if building the path throws, the caller gets savePath unchanged.
        String vFilename = savePath;
        try {
            File rootFile = new File(savePath);
            if(!rootFile.exists()) {
                // mkdir creates only the last directory level, so a missing parent leaves it
                // uncreated while the joined path is still returned.
                rootFile.mkdir();
            }

            File file = new File(rootFile, fileName);
            vFilename = file.getAbsolutePath();
        } catch(Throwable t) {
            if(mDebug) {
                Utile.LogDebug(TAG, "TictacInit, Throwable: " + t.toString());
            }
        }

        return vFilename;
    }

    public void TictacDownLoad(Activity activity, String fbxResourceUrl) {
        if(mDebug) {
            Utile.LogDebug(TAG, "TictacDownLoad, resourceUrl: " + fbxResourceUrl);
        }
    }

    public void TictacStart(Activity activity) {
        if(mDebug) {
            Utile.LogDebug(TAG, "TictacStart");
        }
    }

    public void TictacCapture(Activity activity, int delaySecs) {
        if(mDebug) {
            Utile.LogDebug(TAG, "TictacCapture, delaySecs: " + delaySecs);
        }
    }

    public void TictacFinish(Activity activity) {
        if(mDebug) {
            Utile.LogDebug(TAG, "TictacFinish");
        }
    }

    public void TictacCancel(Activity activity) {
        if(mDebug) {
            Utile.LogDebug(TAG, "TictacCancel");
        }
    }

    public void TictacPreRequestScreenCapturingPermission(Activity activity) {
        if(mDebug) {
            Utile.LogDebug(TAG, "TictacPreRequestScreenCapturingPermission");
        }
    }

    public void Reset() {
    }
}
