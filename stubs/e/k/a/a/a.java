// Stand-in for the recorder library's manager, under the short name the code calls (e.k.a.a.a).
// No registry serves that library. It records mono 16-bit PCM from the microphone with
// android.media.AudioRecord on a thread of its own and, when stopped, encodes it to MP3 with
// jump3r's LAME port into a new file in the folder, which it hands to the result listener. The FFT
// listener is kept but not fed.
package e.k.a.a;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zlw.main.recorderlib.recorder.c.b_2;
import com.zlw.main.recorderlib.recorder.c.c_2;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class a {
    private static final String TAG = "RecordManager";
    private static final a instance = new a();

    private com.zlw.main.recorderlib.recorder.a config = new com.zlw.main.recorderlib.recorder.a();
    private com.zlw.main.recorderlib.recorder.a.a_2 format = com.zlw.main.recorderlib.recorder.a.a_2.MP3;
    private String folder;
    private c_2 resultListener;
    private b_2 fftListener;
    private volatile boolean recording;

    /** The one manager. */
    public static a d() {
        return instance;
    }

    /** Initialises the manager for the application; showLog is not used here. */
    public void a(Application application, boolean showLog) {
    }

    /** Sets the output format. */
    public void a(com.zlw.main.recorderlib.recorder.a.a_2 format) {
        this.format = format;
    }

    public com.zlw.main.recorderlib.recorder.a a() {
        return config;
    }

    public void a(com.zlw.main.recorderlib.recorder.a config) {
        this.config = config;
    }

    /** Sets the folder that recordings are written to. */
    public void a(String folder) {
        this.folder = folder;
    }

    public void a(c_2 listener) {
        resultListener = listener;
    }

    public void a(b_2 listener) {
        fftListener = listener;
    }

    /** Starts recording from the microphone. */
    public synchronized void b() {
        if (recording) return;
        if (folder == null) throw new IllegalStateException("录音文件夹未设置");
        int sampleRate = config.getSampleRate();
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            audioRecord.release();
            throw e;
        }
        recording = true;
        String target = folder;
        new Thread(() -> record(audioRecord, bufferSize, sampleRate, target), "Recorder").start();
    }

    /** Stops recording; the MP3 file then goes to the result listener. */
    public synchronized void c() {
        recording = false;
    }

    private void record(AudioRecord audioRecord, int bufferSize, int sampleRate, String folder) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        try {
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) pcm.write(buffer, 0, read);
            }
            audioRecord.stop();
        } finally {
            audioRecord.release();
        }
        try {
            File dir = new File(folder);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + folder);
            File file = new File(dir, "record_" + System.currentTimeMillis() + ".mp3");
            try (OutputStream out = new FileOutputStream(file)) {
                encodeMp3(pcm.toByteArray(), sampleRate, out);
            }
            c_2 listener = resultListener;
            if (listener != null) listener.onResult(file);
        } catch (IOException e) {
            Log.e(TAG, "录音保存失败：" + e.getMessage());
        }
    }

    private static void encodeMp3(byte[] pcm, int sampleRate, OutputStream out) throws IOException {
        javax.sound.sampled.AudioFormat pcmFormat = new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false);
        LameEncoder encoder = new LameEncoder(pcmFormat);
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        int chunk = encoder.getPCMBufferSize();
        for (int offset = 0; offset < pcm.length; offset += chunk) {
            int length = Math.min(chunk, pcm.length - offset);
            int written = encoder.encodeBuffer(pcm, offset, length, mp3);
            out.write(mp3, 0, written);
        }
        out.write(mp3, 0, encoder.encodeFinish(mp3));
        encoder.close();
    }
}
