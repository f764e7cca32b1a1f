/*
 * Exercises three channels through DartSide: speech recording to an MP3 from the fake microphone,
 * VOD publishing with progress and completion events, and opening a file through an ACTION_VIEW
 * intent. Each test builds its own activity. Only the speech test installs the fake device, since
 * it needs the microphone. Completion events are awaited by letting real time pass.
 */
package com.galrito.ots_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RecordVodOpenFileTest {
    @Test
    public void speechRecordsAnMp3IntoTheRecordFolder() throws Exception {
        DartSide dart = new DartSide(true);
        // Activation comes before start.
        assertEquals("success true", dart.call("speech", "activate", null));
        assertEquals("success true", dart.call("speech", "start", null));
        // onRecordStart carries the folder the recording goes into.
        String folder = (String) dart.await("onRecordStart");
        assertTrue(folder.endsWith("/Record/com.zlw.main/"));
        // About one second of the 440 Hz tone is recorded.
        Start.pass(1000);
        // Cancelling still produces a file, reported by onRecordResult.
        assertEquals("success true", dart.call("speech", "cancel", null));
        File mp3 = new File((String) dart.await("onRecordResult"));
        assertEquals(new File(folder), mp3.getParentFile());
        assertTrue(mp3.getName().endsWith(".mp3"));
        byte[] data = Files.readAllBytes(mp3.toPath());
        // An MPEG-2 layer III frame header (16 kHz) opens the file, and there is about a second of frames.
        assertEquals(0xff, data[0] & 0xff);
        // The 0xfe mask ignores the lowest bit, so a second byte of 0xf2 or 0xf3 passes.
        assertEquals(0xf2, data[1] & 0xfe);
        // 2000 bytes is the lower bound taken for about one second of 16 kHz MP3 frames.
        assertTrue(data.length > 2000);
    }

    private static File file(DartSide dart, String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the contents the same on every run for a given size.
        new Random(size).nextBytes(data);
        File file = new File(dart.activity.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static Map<String, Object> publish(String signature, String localPath) {
        Map<String, Object> args = new HashMap<>();
        args.put("signature", signature);
        args.put("localPath", localPath);
        args.put("coverPath", "");
        return args;
    }

    @Test
    public void vodPublishStoresTheVideoAndReportsProgress() throws Exception {
        DartSide dart = new DartSide(false);
        File video = file(dart, "clip.mp4", 200000);
        // The VOD channel is initialized with a signature before publishing.
        assertEquals("success true", dart.call("vod", "initialize", "sig"));
        assertEquals("success true", dart.call("vod", "publish", publish("sig", video.getPath())));
        Map<?, ?> done = (Map<?, ?>) dart.await("onPublishComplete");
        List<Object> progress = dart.events("onPublishProgress");
        // Exactly four progress events are expected for 200000 bytes.
        assertEquals(4, progress.size());
        long last = 0;
        for (Object p : progress) {
            // uploadBytes arrives as a Long and must rise strictly with each event, ending at
            // totalBytes.
            long uploaded = (Long) ((Map<?, ?>) p).get("uploadBytes");
            assertTrue(uploaded > last);
            last = uploaded;
            assertEquals(200000L, ((Map<?, ?>) p).get("totalBytes"));
        }
        assertEquals(200000L, last);
        assertEquals(0, done.get("code"));
        // videoURL is a Uri whose path is the stored copy, compared byte for byte with the source.
        File stored = new File(Uri.parse((String) done.get("videoURL")).getPath());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void vodErrors() throws Exception {
        DartSide dart = new DartSide(false);
        // Publishing before initialize fails at once with an error reply.
        assertTrue(dart.call("vod", "publish", publish("sig", "/nowhere.mp4")).startsWith("error 接口 publish("));
        assertEquals("success true", dart.call("vod", "initialize", "sig"));
        // After initialize, a missing file still gets success; the failure comes through
        // onPublishComplete, with a non-zero code, no URL and no progress events.
        assertEquals("success true", dart.call("vod", "publish", publish("sig", "/nowhere.mp4")));
        Map<?, ?> done = (Map<?, ?>) dart.await("onPublishComplete");
        assertNotEquals(0, done.get("code"));
        assertNull(done.get("videoURL"));
        assertTrue(dart.events("onPublishProgress").isEmpty());
    }

    @Test
    public void openFileStartsAViewerForTheFileType() throws Exception {
        DartSide dart = new DartSide(false);
        File pdf = file(dart, "report.pdf", 100);
        assertEquals("success true", dart.call("open_file", "open", pdf.getPath()));
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(pdf), intent.getData());
        assertEquals("application/pdf", intent.getType());
        // A missing file gives an error whose code names the method and the path.
        assertTrue(dart.call("open_file", "open", "/missing.pdf").startsWith("error 接口 open(/missing.pdf) 调用失败："));
        // The failed open starts nothing; the earlier intent was already taken by
        // getNextStartedActivity.
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }
}
