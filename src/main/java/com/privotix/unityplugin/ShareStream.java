package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Static entry points for Unity to stream the screen to an RTMP URL, and the small activity that
 * asks the user's consent to capture the screen. On consent StreamService is bound with the
 * application context and starts streaming once connected; a refused consent starts nothing.
 * Frame rate, bitrate, key-frame interval and scale are set through StreamService's static setters
 * before the start.
 */
public class ShareStream extends Activity {
    private final static String TAG = "ShareStream";
    private final static int REQUEST_SCREEN_CAPTURE = 1;

    // The screen-capture consent. StreamService.startVirtualDisplay consumes and clears it.
    static int mResultCode;
    static Intent mResultIntent;

    private static String mRTMPUrl = "";
    private static Context mContext;
    private static StreamService mService;
    private static boolean mBound = false;

    private static final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(YouTubeApi.DEBUG) {
                Log.d(TAG, "onServiceConnected, startStreaming: " + mRTMPUrl);
            }
            mService = ((StreamService.LocalBinder) service).getService();
            mService.startStreaming(mRTMPUrl);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if(YouTubeApi.DEBUG) {
                Log.d(TAG, "onServiceDisconnected");
            }
            mService = null;
        }
    };

    /**
     * Called by Unity. Opens the consent screen from Unity's activity; streaming starts when the
     * user accepts.
     */
    public static void startStreaming(String rtmpUrl) {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "startStreaming: " + rtmpUrl);
        }
        mRTMPUrl = rtmpUrl;
        Activity activity = UnityPlayer.currentActivity;
        activity.startActivity(new Intent(activity, ShareStream.class));
    }

    /**
     * Called by Unity. Stops the stream and unbinds the service.
     */
    public static void stopStreaming() {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "stopStreaming");
        }
        if (mService != null) {
            mService.stopStreaming();
            mService = null;
        }
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Called by Unity. True once the service is connected to the RTMP server and pushing.
     */
    public static boolean isStreaming() {
        return mService != null && mService.isStreaming();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK && data != null) {
            mResultCode = resultCode;
            mResultIntent = data;
            mContext = getApplicationContext();
            mBound = mContext.bindService(new Intent(mContext, StreamService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        finish();
    }
}
