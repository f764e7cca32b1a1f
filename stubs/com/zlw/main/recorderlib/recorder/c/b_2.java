// Stand-in for the recorder library's FFT listener, under the short name the code calls
// (com.zlw.main.recorderlib.recorder.c.b_2). See e.k.a.a.a.
package com.zlw.main.recorderlib.recorder.c;

public interface b_2 {
    void onFftData(byte[] data);
}
