package org.easydarwin.easyrtmp.push;
// SKELETON: filled by the streaming work.
import android.content.Context;
public class EasyRTMP {
  public interface OnInitPusherCallback { void onCallback(int code); }
  public void initPush(String url, Context context, OnInitPusherCallback callback) { }
  public void push(byte[] data, int offset, int length, long timestamp, int type) { }
  public void stop() { }
}
