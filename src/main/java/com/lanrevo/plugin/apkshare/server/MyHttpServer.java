package com.lanrevo.plugin.apkshare.server;
// SKELETON: filled by the APK-share work.
import android.app.Activity;
import java.util.ArrayList;
public class MyHttpServer {
  public interface ServerObserver {
    enum ServerEvent { CLIENT_FIRST_CONNECTED, CLIENT_START_TRANSFER, CLIENT_FINISH_TRANSFER, PORT_BIND_RESULT }
    void onServerEvent(ServerEvent event, String s);
  }
  public ServerObserver observer;
  public boolean portBinded;
  public MyHttpServer(int port) { }
  public boolean isServerLoop() { return false; }
  public void stopServer() { }
  public CharSequence[] listOfIpAddresses() { return new CharSequence[0]; }
  public static void setBaseActivity(Activity activity) { }
  public static void setFiles(ArrayList<UriInterpretation> files) { }
}
