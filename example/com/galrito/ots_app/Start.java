/*
 * Drives MainActivity under Robolectric from a script file and prints a transcript of what
 * happens. Each script line becomes one of three things: a method-channel call on the FlutterView,
 * a wait that moves the main looper along with real time, or a command to a second TRTC cloud
 * acting as another member of the room. installDevice registers two cameras and a sine-tone
 * microphone source before the activity is built. After each line the main looper is drained and
 * each activity the app asked Android to start is printed. The peers map keeps each peer's
 * sub-cloud between lines, so a peer's "enter" must come before its other commands.
 */
package com.galrito.ots_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs MainActivity under Robolectric, the Android host, on a device with a front and a
 * back camera and a microphone, and plays the Dart side from the calls file named by -Dcalls, one
 * call a line: {@code <channel> <method> [JSON argument]}, {@code wait <ms>}, or a peer line
 * ({@code peer <userId> enter <roomId> | accept <userId> | video <n> | cmd <cmdId> <text> | exit})
 * that plays a second user of the live room. It prints every reply, every call the native side
 * sends to Dart, what the peer gets, and each activity the app asks Android to start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Prefix shared by every channel name. Script lines name channels without it, and the Dart
     * listener strips it off again before printing, so "com.galrito.ots_app/trtc" prints as
     * "trtc".
     */
    private static final String CHANNEL_PREFIX = "com.galrito.ots_app/";
    /**
     * Sub-cloud for each peer user id. It is stored by "enter" and looked up by every later peer
     * command, so an id that never entered finds null here.
     */
    private final Map<String, TRTCCloud> peers = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The fake cameras and microphone are installed before the activity is built, so lookups
        // made while it is created already see them.
        installDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterView view = activity.getFlutterView();
        // Each call the native side sends toward Dart prints as "event <channel>.<method>
        // <arguments>", with byte arrays shown only by their length.
        view.setDartListener((channel, method, arguments) ->
                print("event " + channel.substring(CHANNEL_PREFIX.length()) + "." + method + " " + text(arguments)));
        // The script path comes from the calls system property; when that property is unset,
        // Paths.get receives null and the run fails before any line.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped as comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The line is split into at most three words, so the third keeps its spaces: "trtc
            // enterRoom {\"a\": 1}" gives trtc, enterRoom and {"a": 1}.
            String[] words = line.split(" ", 3);
            if (words[0].equals("wait")) {
                // "wait 500" lets 500 ms of real time pass while the looper runs.
                pass(Long.parseLong(words[1]));
            } else if (words[0].equals("peer")) {
                // The peer line is split into the user id and the rest of the command, so "peer
                // bob cmd 1 hello" becomes peer("bob", "cmd 1 hello").
                peer(words[1], words[2]);
            } else {
                // The third word is read as one JSON value and converted to what Dart's codec
                // would deliver; a line with only a channel and a method sends null arguments.
                Object arguments = words.length > 2 ? dart(new JSONTokener(words[2]).nextValue()) : null;
                print(words[0] + "." + words[1] + " -> " + call(view, words[0], words[1], arguments));
            }
            // Runs what the line posted to the main looper, such as late replies or events, before
            // started activities are collected.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes each intent it returns, so each start is printed
            // once, under the line that caused it.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                print("start activity " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
            }
        }
        activity.finish();
    }

    /** What a device gives the app: a front camera (sensor 270°), a back camera (90°), a microphone. */
    public static void installDevice() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" faces back with sensor orientation 90; camera "1" faces front with 270.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        // A 440 Hz tone, read at the pace a microphone delivers it.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the sine continues without a jump from one buffer to
            // the next.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate();
                // Writes 16-bit little-endian PCM, two bytes per sample with the low byte first;
                // the i + 1 bound leaves a trailing odd byte unwritten.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // Amplitude 8000. At a rate of 16000, sample 0 gives 0 and sample 9 gives 8000
                    // * sin(2π * 440 * 9 / 16000) ≈ 7999.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / rate));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                try {
                    // Sleeps for as long as those samples would take to play: 3200 bytes at 16000
                    // Hz is 1600 samples, which is 100 ms.
                    Thread.sleep(size / 2 * 1000L / rate);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Reports the whole requested size as read.
                return size;
            }
        });
    }

    /**
     * Builds the characteristics of one camera with the given facing and sensor orientation,
     * offering YUV_420_888 output at 1280x720, 640x480 and 320x240.
     */
    private static CameraCharacteristics camera(int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .build());
        return characteristics;
    }

    /** Lets ms of real time pass while the main looper runs, its clock kept with the real one. */
    public static void pass(long ms) throws InterruptedException {
        // Goes by the wall clock: each 10 ms sleep is followed by advancing the looper 10 ms, so
        // posted tasks fire near their real time. A value of zero or less returns at once.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /** Calls a method on com.galrito.ots_app/channel as Dart does; returns the reply as text. */
    public static String call(FlutterView view, String channel, String method, Object arguments) {
        // A one-element array lets the anonymous Result set the reply from inside.
        String[] reply = new String[1];
        // The reply is read as soon as view.call returns; if the handler answers only later, this
        // returns null and the transcript shows "null".
        view.call(CHANNEL_PREFIX + channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "success " + text(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Keeps only the error code; the handlers in this app put their whole formatted
                // message in the code, so the tests compare against that.
                reply[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    /** JSON as Dart's standard codec delivers it; a string "@path" becomes that file's bytes. */
    private static Object dart(Object json) throws Exception {
        // JSON null becomes Java null.
        if (json == JSONObject.NULL) return null;
        // A string starting with "@" is replaced by the bytes of the file it names, as for
        // "@/tmp/a.jpg"; other strings pass through as they are.
        if (json instanceof String && ((String) json).startsWith("@")) {
            return Files.readAllBytes(Paths.get(((String) json).substring(1)));
        }
        // Objects become HashMaps, and their values are converted recursively.
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, dart(((JSONObject) json).get(key)));
            }
            return map;
        }
        // Arrays become ArrayLists in the same order, with each element converted.
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(dart(((JSONArray) json).get(i)));
            return list;
        }
        // Numbers and booleans stay in whatever boxed type JSONTokener produced.
        return json;
    }

    private static String text(Object value) {
        // Byte arrays print as their length, for example "<4096 bytes>", so files and frames don't
        // flood the output.
        return value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : String.valueOf(value);
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /** A second user of the live room, on a cloud of its own. */
    private void peer(String userId, String command) throws InterruptedException {
        // "enter 1234" splits into enter and 1234; for cmd the third part keeps its spaces.
        String[] words = command.split(" ", 3);
        TRTCCloud cloud = peers.get(userId);
        switch (words[0]) {
            case "enter":
                Application app = RuntimeEnvironment.getApplication();
                // Each enter creates a new sub-cloud and replaces any earlier one stored under the
                // same id.
                cloud = TRTCCloud.sharedInstance(app).createSubCloud();
                peers.put(userId, cloud);
                // The listener is set before enterRoom so that onEnterRoom and later callbacks are
                // printed.
                cloud.setListener(new PeerListener(userId));
                TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
                params.sdkAppId = 1400000001;
                params.userId = userId;
                params.userSig = "sig-" + userId;
                // The room id must parse as an int.
                params.roomId = Integer.parseInt(words[1]);
                cloud.enterRoom(params, 0);
                break;
            case "accept":
                // With no view given, the remote video reaches only the render listener set below.
                cloud.startRemoteView(words[1], null);
                // Asks for I420 with buffer type 2, the same format pattern sends, so firstYuv can
                // read frame.data as three planes; each frame prints its size and its first Y, U
                // and V values.
                cloud.setRemoteVideoRenderListener(words[1], TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420, 2,
                        (user, streamType, frame) -> print("peer " + userId + " onRenderVideoFrame " + user + " "
                                + frame.width + " " + frame.height + " " + firstYuv(frame)));
                break;
            case "video":
                // "video 10" sends ten 320x240 frames about 66 ms apart, roughly 15 per second,
                // and takes about 660 ms. The looper keeps running between frames, so events print
                // in between.
                cloud.enableCustomVideoCapture(true);
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    cloud.sendCustomVideoData(pattern(320, 240, i));
                    pass(66);
                }
                break;
            case "cmd":
                // The text is sent as UTF-8 bytes under the given command id.
                cloud.sendCustomCmdMsg(Integer.parseInt(words[1]), words[2].getBytes(StandardCharsets.UTF_8), true, true);
                break;
            case "exit":
                cloud.exitRoom();
                break;
            default:
                // An unknown command fails the test and stops the script.
                throw new IllegalArgumentException("unknown peer command: " + command);
        }
    }

    /** Frame n of a moving grey ramp on a violet tint. */
    private static TRTCCloudDef.TRTCVideoFrame pattern(int width, int height, int n) {
        // The I420 size is width * height * 3 / 2: for 320x240 that is 76800 Y bytes plus 19200
        // each for U and V, 115200 in all.
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            // The luma ramp is 16 + (x + 8n) mod 220, in the range 16 to 235, and moves 8 pixels
            // each frame: x = 0 gives 16 in frame 0 and 24 in frame 1.
            for (int x = 0; x < width; x++) data[y * width + x] = (byte) (16 + (x + n * 8) % 220);
        }
        // The U plane runs up to width * height * 5 / 4 and holds 160; the V plane after it holds
        // 170. For 320x240, U covers bytes 76800 to 95999 and V covers 96000 to 115199.
        for (int i = width * height; i < data.length; i++) data[i] = (byte) (i < width * height * 5 / 4 ? 160 : 170);
        TRTCCloudDef.TRTCVideoFrame frame = new TRTCCloudDef.TRTCVideoFrame();
        frame.pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420;
        frame.bufferType = 2;
        frame.data = data;
        frame.width = width;
        frame.height = height;
        return frame;
    }

    private static String firstYuv(TRTCCloudDef.TRTCVideoFrame frame) {
        // Unsigned first byte of the Y, U and V planes; a frame 0 of pattern delivered unchanged
        // prints "16 160 170".
        int ySize = frame.width * frame.height;
        return (frame.data[0] & 0xff) + " " + (frame.data[ySize] & 0xff) + " " + (frame.data[ySize + ySize / 4] & 0xff);
    }

    /**
     * Prints each callback of one peer's cloud as "peer <userId> <event>".
     */
    private static class PeerListener extends TRTCCloudListener {
        private final String userId;

        PeerListener(String userId) {
            this.userId = userId;
        }

        private void event(String text) {
            print("peer " + userId + " " + text);
        }

        @Override
        public void onEnterRoom(long elapsed) {
            event("onEnterRoom " + elapsed);
        }

        @Override
        public void onError(int errCode, String errMsg, android.os.Bundle extraInfo) {
            event("onError " + errCode + " " + errMsg);
        }

        @Override
        public void onExitRoom(int reason) {
            event("onExitRoom " + reason);
        }

        @Override
        public void onUserEnter(String user) {
            event("onUserEnter " + user);
        }

        @Override
        public void onUserExit(String user, int reason) {
            event("onUserExit " + user + " " + reason);
        }

        @Override
        public void onUserVideoAvailable(String user, boolean available) {
            event("onUserVideoAvailable " + user + " " + available);
        }

        @Override
        public void onUserAudioAvailable(String user, boolean available) {
            event("onUserAudioAvailable " + user + " " + available);
        }

        @Override
        public void onRecvCustomCmdMsg(String user, int cmdID, int seq, byte[] message) {
            event("onRecvCustomCmdMsg " + user + " " + cmdID + " " + seq + " " + new String(message, StandardCharsets.UTF_8));
        }

        @Override
        public void onStatistics(TRTCStatistics statistics) {
            // Only the byte counters of the statistics are printed.
            event("onStatistics sendBytes=" + statistics.sendBytes + " receiveBytes=" + statistics.receiveBytes);
        }
    }
}
