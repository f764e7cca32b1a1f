// Stand-in for the recorder library's configuration, under the short name the code calls
// (com.zlw.main.recorderlib.recorder.a). No registry serves that library; see e.k.a.a.a.
package com.zlw.main.recorderlib.recorder;

public class a {
    /** The output formats. */
    public enum a_2 {
        MP3
    }

    private int sampleRate = 16000;

    /** Sets the sample rate in Hz. */
    public void a(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
