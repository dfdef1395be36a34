package com.privotix.unityplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static entry points for Unity. They delegate to the PushNotification singleton and forward
 * Firebase events to a Unity game object.
 */
public class PushNotifacationManager {

  static final String TAG = "PushNotifacationManager";

  /**
   * Receives the UnitySendMessage calls. An empty or null name means nothing is forwarded.
   */
  private static String mUnityGameObjectName = "";

  public static void InitPushManager(Activity activity) {
    PushNotification.getInstance().init(activity);
  }

  public static void InitRemote(final String remoteId, final String gameObjectName) {

    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "InitRemote, remoteId: " + remoteId + ", gameObjectName: " + gameObjectName);
    }

    // Stored before the listeners are registered, because both callbacks read it when they fire.
    PushNotifacationManager.mUnityGameObjectName = gameObjectName;
    PushNotification.getInstance().initRemote(remoteId);

    MyFirebaseInstanceIdService.addListener(new IFirebaseTokenRefreshedCallback() {
      @Override
      public void onNotify() {
          String token = MyFirebaseInstanceIdService.getToken();

          if(Utile.isDebug()) {
            Utile.LogDebug(TAG, "InitRemote, onNotify, token:" + token);
          }

          if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
            UnityPlayer.UnitySendMessage(mUnityGameObjectName, "OnFirebaseTokenRefreshed", token);
          }
      }
    });

    MyFirebaseMessagingService.addListener(new IFirebaseMessageReceivedCallback() {
      @Override
      public void onNotify(final RemoteMessage remoteMessage) {
        // A data-only message has no notification part. The exception this raises is caught, and
        // the map is sent without a "notification" key.
        Map<String,Object> data = new HashMap<String,Object>();
        try {

          data.put("from", remoteMessage.getFrom());
          data.put("to", remoteMessage.getTo());
          data.put("collapseKey", remoteMessage.getCollapseKey());
          data.put("messageId", remoteMessage.getMessageId());
          data.put("messageType", remoteMessage.getMessageType());
          data.put("sentTime", remoteMessage.getSentTime());
          data.put("ttl", remoteMessage.getTtl());
          data.put("data", remoteMessage.getData());

          RemoteMessage.Notification notification = remoteMessage.getNotification();

          Map<String,Object> dataNotification = new HashMap<String,Object>();

          dataNotification.put("title", notification.getTitle());
          dataNotification.put("titleLocalizationKey", notification.getTitleLocalizationKey());
          dataNotification.put("titleLocalizationArgs", notification.getTitleLocalizationArgs());
          dataNotification.put("body", notification.getBody());
          dataNotification.put("bodyLocalizationKey", notification.getBodyLocalizationKey());
          dataNotification.put("bodyLocalizationArgs", notification.getBodyLocalizationArgs());
          dataNotification.put("icon", notification.getIcon());
          dataNotification.put("color", notification.getColor());
          dataNotification.put("sound", notification.getSound());
          dataNotification.put("tag", notification.getTag());
          dataNotification.put("clickAction", notification.getClickAction());
          Uri uri = notification.getLink();
          String link = "";
          if(uri != null){
            link = uri.toString();
          }
          dataNotification.put("link", link);

          data.put("notification", dataNotification);
        }catch (Throwable th){
          if(Utile.isDebug()) {
            Utile.LogError(TAG, "InitRemote, onNotify, Throwable:" + th.toString());
          }
        }
        if(Utile.isDebug()) {
          Utile.LogDebug(TAG, "InitRemote, onNotify, remoteMessage:" + data.toString());
        }
        if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
          // If JSON conversion fails, Unity receives an empty string.
          String result = "";
          try {
            result = new JSONObject(data).toString();
          }catch (Throwable th){
            if(Utile.isDebug()) {
              Utile.LogError(TAG, "InitRemote, onNotify, Throwable: " + th.toString());
            }
          }
          // The method name must match the handler on the Unity game object.
          UnityPlayer.UnitySendMessage(mUnityGameObjectName, "OnFirebaseMessageReceived", result);
        }
      }
    });
  }

  public static void AddPush(HashMap<String, String> data) {
    PushNotification.getInstance().createPushNotifacation(data);
  }

  public static void RemovePush(String name) {
    PushNotification.getInstance().removePushNotifacation(name);
  }

  public static void RemoveAllPush() {
    PushNotification.getInstance().removeAllNotifacation();
  }

  public static void RemoveVeryclosedNotifacation(int hour) {
    PushNotification.getInstance().removeTimecloseNotifacation(hour);
  }

  public static String GetLaunchNotification() {
    String result = PushNotification.getInstance().getLaunchNotification();

    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "GetLaunchNotification: " + result);
    }

    return result;
  }

  public static String GetLaunchExtras() {
    String result = PushNotification.getInstance().getLaunchExtras();

    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "GetLaunchExtras: " + result);
    }

    return result;
  }

  public static String GetInstanceIdToken() {

    String token = MyFirebaseInstanceIdService.getToken();

    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "GetInstanceIdToken: " + token);
    }

    return token;
  }

  public interface ImageResult{
    public void OnImageResult(Bitmap bitmap);
  }

  /**
   * Tries the local file first and synchronously. When it decodes, the callback runs on the
   * calling thread. Otherwise the URL is downloaded and the callback runs on a new thread.
   */
  public static void GetImage(String local_pic_url, String url, ImageResult callBack) {


    Bitmap bitmap = null;
    try {

      // A null or empty local path goes straight to the download.
      if (local_pic_url != null && !local_pic_url.isEmpty()) {
        FileInputStream in = new FileInputStream(new File(local_pic_url));
        bitmap = BitmapFactory.decodeStream(in);
        in.close();
      }
    } catch (Exception e) {
      if (Utile.isDebug()) {
        Utile.LogDebug(TAG, "ERROR GetImage:local_pic_url=" + local_pic_url + "|url=" + url);

        e.printStackTrace();
      }
    } catch (Error e) {
      getImageFromURL(url, callBack);
      throw e;
    }

    // A local image is used directly; otherwise fall back to the remote address
    if (bitmap != null) {
      if (callBack != null) {
        callBack.OnImageResult(bitmap);
      }
      return;
    }

    // Example: local path "" and a non-empty url lead to a download. An empty url fails as a
    // malformed URL and delivers null.
    getImageFromURL(url, callBack);
  }

  /**
   * Starts one thread per call. Connect and read each time out after 5000 ms. A non-200 response
   * or an IOException leaves the bitmap null.
   */
  private static void getImageFromURL(final String pic_addr, final ImageResult imageResult) {

    Thread t = new Thread(new Runnable() {
      Bitmap shareBitmap;

      @Override
      public void run() {

        HttpURLConnection connection = null;
        try {

          URL url = new URL(pic_addr);
          connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("GET");
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream input = connection.getInputStream();
            shareBitmap = BitmapFactory.decodeStream(input);

          } else {
            if (Utile.isDebug())
              Utile.LogDebug(TAG, "ERROR GetImageFromUrl:url=" + pic_addr + "|responseCode=" + connection.getResponseCode());
          }
        } catch (IOException ee) {
          if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "ERROR GetImageFromUrl:url=" + pic_addr);

            ee.printStackTrace();
          }
        } finally {
          if (connection != null) {
            connection.disconnect();
          }

          if (imageResult != null) {
            // Runs in finally, so a non-null callback is called exactly once, with the bitmap or
            // null, on the download thread.
            imageResult.OnImageResult(shareBitmap);
          }
        }
      }
    });

    t.start();
  }

}
