// Plain stand-in for the EasyRTMP library's AudioStream, which records the microphone and pushes
// the sound through the pusher. The microphone is a device that can't be had here: this stand-in
// records nothing and pushes nothing, so the video stream runs without sound.
package org.easydarwin.easyrtmp.audio;

import org.easydarwin.easyrtmp.push.EasyRTMP;

public class AudioStream {
    public AudioStream(EasyRTMP pusher) {
    }

    public void startRecord() {
    }

    public void stop() {
    }
}
