/*
 * Captures the device screen through a media projection, encodes it to H.264 with a hardware
 * encoder fed from a surface, and sends the frames plus audio to an RTMP server through the
 * EasyRTMP library. A client binds via LocalBinder and calls startStreaming, which enters the
 * foreground, sizes the display, configures the encoder and begins connecting. Only when the
 * pusher reports code 2 does startPush launch the thread that drains the encoder and then attach a
 * virtual display to the encoder's input surface. stopStreaming joins that thread, stops pusher
 * and audio, then releases encoder, surface, display and projection.
 */
package com.privotix.unityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.easydarwin.easyrtmp.audio.AudioStream;
import org.easydarwin.easyrtmp.push.EasyRTMP;

public class StreamService extends Service {
    private final static String TAG = "StreamService";
    private final IBinder binder = new LocalBinder();
    private static String mRTMPUrl = "";
    private MediaProjectionManager mMpmngr;
    private MediaProjection mMpj;
    private VirtualDisplay mVirtualDisplay;
    /**
     * These settings are static so the setters can run before any instance exists; they are read
     * only when startStreaming builds the encoder and display size, so a change during a stream
     * applies at the next start.
     */
    private static float mScreenScale = 1.0f;
    private static int mBitrate = 1200000;
    private static int mFPS = 30;
    private static int mIFrameInterval = 2;

    private static AudioStream mAudioStream;

    static EasyRTMP mEasyRTMP;
    private Surface mSurface;
    private MediaCodec mMediaCodec;
    /**
     * Latest codec config bytes (SPS/PPS) from the encoder, kept so they can be prepended to each
     * key frame before it is pushed.
     */
    private byte[] mPpsSps;
    /**
     * Doubles as the run flag of the push loop: volatile so the loop sees stopPush setting it to
     * null and exits.
     */
    private volatile Thread mPushThread;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Reused for every pushed frame; allocated by the push thread from the scaled size.
     */
    private byte[] mH264Buffer;


    public void onCreate() {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "onCreate");
        }
    }

    @Override
    public void onDestroy() {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "onDestroy");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "onBind");
        }
        return binder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "onUnbind");
        }
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    public class LocalBinder extends Binder {
        StreamService getService() {
            // Return this instance of StreamService so clients can call public methods
            return StreamService.this;
        }
    }

    /**
     * Out-of-range values are ignored and the old value kept, which also keeps mFPS nonzero for
     * the division in configureMedia.
     */
    public static void setFPS(int fps) {
        if(fps <= 0 || fps > 60) {
            return;
        }
        mFPS = fps;
    }

    /**
     * Bitrate is in bits per second; values above 4,000,000 or not positive are ignored.
     */
    public static void setBitrate(int bitrate) {
        if(bitrate <= 0 || bitrate > 4000000) {
            return;
        }
        mBitrate = bitrate;
    }

    public static void setIFrameInterval(int interval) {
        if(interval <= 0) {
            return;
        }
        mIFrameInterval = interval;
    }

    /**
     * Any positive factor is accepted, including values above 1.
     */
    public static void setScreenScale(float scale) {
        if(scale <= 0.0f) {
            return;
        }
        mScreenScale = scale;
    }

    private void configureMedia() {
        // Reads windowWidth and windowHeight, so createEnvironment must already have run.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, windowWidth, windowHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFPS);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);  // 从 Surface 输入数据
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, mFPS);
        // At 30 fps this is 1000000 / 30 = 33333 microseconds; after that gap without a new frame
        // the encoder repeats the last one, so a still screen keeps producing output.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / mFPS);

        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            if(YouTubeApi.DEBUG) {
                e.printStackTrace();
            }
        }
        // If creation failed, mMediaCodec stays null and no input surface is made.
        if (mMediaCodec != null) {
            // MediaCodec requires createInputSurface after configure and before start, so this
            // order must be kept.
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mMediaCodec.createInputSurface();
            mMediaCodec.start();
        }
    }

    private long timeStamp = System.currentTimeMillis();
    private int windowWidth;
    private int windowHeight;
    private WindowManager wm;
    private int screenDensity;
    private void createEnvironment() {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        windowWidth = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenDensity = displayMetrics.densityDpi;

        // Example: a 1080x2340 display with scale 0.5 gives 540x1170; the density stays unscaled.
        windowWidth = (int)(windowWidth * mScreenScale);
        windowHeight = (int)(windowHeight * mScreenScale);
    }

    private void startVirtualDisplay(){
        // An existing projection is reused; otherwise the permission result stored by ShareStream
        // is turned into one.
        if (mMpj == null) {
            mMpj = mMpmngr.getMediaProjection(ShareStream.mResultCode, ShareStream.mResultIntent);
            // The stored result is cleared after one use, so once stopStreaming drops mMpj a new
            // permission result is needed.
            ShareStream.mResultCode = 0;
            ShareStream.mResultIntent = null;
        }

        try {
            // On any failure the push is stopped, since no frames would arrive.
            // Android 14 (target 34) refuses capture until a callback is registered.
            mMpj.registerCallback(new MediaProjection.Callback() {}, null);
            mVirtualDisplay = mMpj.createVirtualDisplay("record_screen", windowWidth, windowHeight, screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
        }
        catch(Throwable t) {
            if(YouTubeApi.DEBUG) {
                Log.e(TAG, "startVirtualDisplay, error: "+ t.toString());
            }
            // stopPush clears mPushThread, so startPush then records mIsStreaming as false.
            stopPush();
        }
    }

    public void startStreaming(String rtmpUrl) {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "startStreaming: "+rtmpUrl);
        }
        mRTMPUrl = rtmpUrl;
        showForegroundNotification();

        mMpmngr = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Initialise
        createEnvironment();
        // Creates mSurface, which startVirtualDisplay later hands to the virtual display as its
        // output.
        configureMedia();

        // A fresh pusher and audio stream are made on each start; the audio stream pushes through
        // this pusher.
        mEasyRTMP = new EasyRTMP();
        mAudioStream = new AudioStream(mEasyRTMP);
        EasyRTMP.OnInitPusherCallback callback = new EasyRTMP.OnInitPusherCallback() {

            @Override
            public void onCallback(int code) {
                // Only code 2 starts pushing; the rest are only logged. A repeated code 2 is
                // harmless because startPush returns when a thread already exists.
                if (code == 1) {
                    if(YouTubeApi.DEBUG) {
                        Log.d(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_CONNECTING, ...");
                    }
                } else if (code == 2) {
                    if(YouTubeApi.DEBUG) {
                        Log.d(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_CONNECTED, startPush");
                    }

                    startPush();

                } else if (code == 3 || code == 4) {
                    if(YouTubeApi.DEBUG) {
                        Log.e(TAG, "OnInitPusherCallback, mEasyRTMP connected failed or abort: " + code);
                    }
                } else if (code == 5) {
                    // this state is not logged
                } else if (code == 6) {
                    if(YouTubeApi.DEBUG) {
                        Log.e(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_DISCONNECTED");
                    }
                } else if (code == 7) {
                    if(YouTubeApi.DEBUG) {
                        Log.e(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_ERROR");
                    }
                } else {
                    if(YouTubeApi.DEBUG) {
                        Log.e(TAG, "OnInitPusherCallback: " + code);
                    }
                }
            }
        };

        mEasyRTMP.initPush(mRTMPUrl, getApplicationContext(), callback);
    }

    public void stopStreaming() {
        if(YouTubeApi.DEBUG) {
            Log.d(TAG, "stopStreaming");
        }
        // The drain thread is joined before release stops the encoder, so the loop is not
        // dequeuing from a released codec.
        stopPush();
        release();

        if(mMpj!=null){
            mMpj.stop();
            mMpj = null;
        }

        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }

    private boolean mIsStreaming = false;
    public boolean isStreaming() {
        return mIsStreaming;
    }

    private void startPush() {
        if (mPushThread != null) {
            return;
        }
        mPushThread = new Thread() {

            @Override
            public void run() {
                if(YouTubeApi.DEBUG) {
                    Log.e(TAG, "startPush, windowWidth: " + windowWidth + ", windowHeight: " + windowHeight);
                }
                mAudioStream.startRecord();
                // Sized as one YUV 4:2:0 frame, e.g. 1080x1920 gives 3,110,400 bytes; SPS/PPS plus
                // one encoded frame are copied into it.
                mH264Buffer = new byte[(int) (windowWidth * windowHeight * 1.5)];
                timeStamp = System.currentTimeMillis();

                while (mPushThread != null) {
                    try {
                        // Waits up to 10000 microseconds (10 ms) for output, which also bounds how
                        // long stopPush waits on join per pass.
                        int bufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 10000);
                        if(bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            try {
                                sleep(10);
                            } catch (InterruptedException e) {
                            }
                        } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat outputFormat = mMediaCodec.getOutputFormat();
                            if (YouTubeApi.DEBUG) {
                                Log.e(TAG, "encoder output format changed:: " + outputFormat);
                            }
                        } else if(bufferIndex >= 0) {
                            ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(bufferIndex);
                            // Reads the NAL header byte after a four-byte start code; its low five
                            // bits are the H.264 unit type: 7 SPS, 8 PPS, 5 IDR slice.
                            int type = outputBuffer.get(4) & 0x1f;
                            if (type == 7 || type == 8) {
                                byte[] outData = new byte[mBufferInfo.size];
                                outputBuffer.get(outData);
                                mPpsSps = outData;
                            } else if (type == 5) {
                                // Until config bytes have arrived a key frame is dropped, though
                                // its buffer is still released below.
                                if (mPpsSps != null) {
                                    System.arraycopy(mPpsSps, 0, mH264Buffer, 0, mPpsSps.length);
                                    outputBuffer.get(mH264Buffer, mPpsSps.length, mBufferInfo.size);
                                    mEasyRTMP.push(mH264Buffer, 0, mPpsSps.length + mBufferInfo.size, System.currentTimeMillis(), 1);
                                }
                            } else {
                                outputBuffer.get(mH264Buffer, 0, mBufferInfo.size);

                                // At most once every 3000 ms a key frame is requested from the
                                // encoder, on API 23 and later only.
                                if(System.currentTimeMillis() - timeStamp >= 3000) {
                                    timeStamp = System.currentTimeMillis();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Bundle params = new Bundle();
                                        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                                        mMediaCodec.setParameters(params);
                                    }
                                }

                                mEasyRTMP.push(mH264Buffer, 0, mBufferInfo.size, System.currentTimeMillis(), 1);
                            }
                            // Every dequeued buffer must go back to the encoder, or it runs out of
                            // output buffers.
                            mMediaCodec.releaseOutputBuffer(bufferIndex, false);
                        }
                    } catch(Throwable t) {
                        if(YouTubeApi.DEBUG) {
                            Log.e("mMediaCodec", "dequeue buffer error: " + t.toString());
                        }
                    }
                }
            }
        };
        // The thread runs before the virtual display exists, so encoder output is drained from the
        // first frame.
        mPushThread.start();

        // Start virtualdisplay
        startVirtualDisplay();

        mIsStreaming = mPushThread != null;
    }

    private void stopPush() {
        if (mPushThread != null) {
            // Nulling the field ends the loop; join then waits until the thread has left it.
            Thread th = mPushThread;
            mPushThread = null;
            try {
                th.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mAudioStream != null) {
            mAudioStream.stop();
            mAudioStream = null;
        }

        if (mEasyRTMP != null) {
            mEasyRTMP.stop();
            mEasyRTMP = null;
        }

        mIsStreaming = false;
    }

    /**
     * 释放编码器、Surface 和虚拟显示
     */
    private void release() {
        if(YouTubeApi.DEBUG){
            Log.i(TAG, " release() ");
        }

        // The encoder is stopped before release; both run only when it exists, so a repeated call
        // does nothing.
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }

    private void showForegroundNotification(){
        // An ongoing notification on its own channel keeps the service in the foreground. It must
        // be of type media projection (API 29+) before getMediaProjection is called.
        final String channelId = "stream";
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(channelId, "Screen streaming", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        // The icon is looked up by resource name, so the host app must supply a drawable of that
        // name.
        builder.setSmallIcon(getResources().getIdentifier("not", "drawable", getPackageName()))
                .setContentTitle("Screen streaming")
                .setContentText("Your screen is being streamed")
                .setOngoing(true);

        // From API 29 the foreground type must declare media projection, or capture is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, builder.build());
        }
    }

}
