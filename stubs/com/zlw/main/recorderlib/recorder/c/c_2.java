// Stand-in for the recorder library's result listener, under the short name the code calls
// (com.zlw.main.recorderlib.recorder.c.c_2). See e.k.a.a.a.
package com.zlw.main.recorderlib.recorder.c;

import java.io.File;

public interface c_2 {
    void onResult(File file);
}
