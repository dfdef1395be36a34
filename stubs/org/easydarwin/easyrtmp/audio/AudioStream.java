package org.easydarwin.easyrtmp.audio;
// SKELETON: filled by the streaming work.
import org.easydarwin.easyrtmp.push.EasyRTMP;
public class AudioStream {
  public AudioStream(EasyRTMP pusher) { }
  public void startRecord() { }
  public void stop() { }
}
