/*
 * Drives the TRTC room through DartSide method-channel calls such as enterRoom, muteLocalVideo and
 * acceptRemote, and checks both the reply strings and the events the room sends back to the Dart
 * side. Extra room members are sub clouds of the in-process TRTCCloud that enter the same room
 * 1001. They record what they receive in peerEvents and peerFrames, and they can send frames and
 * messages of their own. The room's private state and its CameraRenderer are read or called
 * through Robolectric reflection, and camera openings are counted from the renderer's log lines.
 * Each test enters through enter or builds its own DartSide, and leave tears everything down
 * afterwards.
 */
package com.galrito.ots_app.trtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Size;

import com.galrito.ots_app.DartSide;
import com.galrito.ots_app.Start;
import com.galrito.ots_app.camera.CameraRenderer;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrtcRoomTest {
    private DartSide dart;
    /**
     * Synchronized because peer listener callbacks are posted to the main thread while the test
     * thread reads the list.
     */
    private final List<String> peerEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Frames are added on whichever thread sends them, because the stub calls render listeners on
     * the sender's thread, so this list needs synchronizing too.
     */
    private final List<TRTCCloudDef.TRTCVideoFrame> peerFrames = Collections.synchronizedList(new ArrayList<>());
    /**
     * Touched only from the test thread, so it is a plain list; leave uses it to take every peer
     * out of the room.
     */
    private final List<TRTCCloud> peers = new ArrayList<>();

    @After
    public void leave() {
        // Disposes the room before the peers exit. Tests that dispose by themselves, or never
        // enter, set dart to null so that this call is skipped.
        if (dart != null) dart.call("trtc", "dispose", null);
        for (TRTCCloud peer : peers) peer.exitRoom();
    }

    /**
     * Enters alice into room 1001. Any reply other than "success true" fails the test here, before
     * any event is awaited.
     */
    private void enter(boolean withDevice) throws InterruptedException {
        dart = new DartSide(withDevice);
        Map<String, Object> args = new HashMap<>();
        args.put("sdkAppId", 1400000001);
        args.put("userId", "alice");
        args.put("userSig", "sig");
        args.put("roomId", 1001);
        assertEquals("success true", dart.call("trtc", "enterRoom", args));
    }

    private TRTCCloud peer(String userId) {
        // A sub cloud rather than the shared instance, because setting a listener on the shared
        // instance would replace the room's own; callSettingsReachTheSdk shows that the room under
        // test records its settings on the shared instance.
        TRTCCloud cloud = TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication()).createSubCloud();
        cloud.setListener(new TRTCCloudListener() {
            @Override
            public void onRecvCustomCmdMsg(String user, int cmdID, int seq, byte[] message) {
                peerEvents.add("cmd " + user + " " + cmdID + " " + new String(message, StandardCharsets.UTF_8));
            }

            @Override
            public void onUserAudioAvailable(String user, boolean available) {
                peerEvents.add("audio " + user + " " + available);
            }

            @Override
            public void onUserExit(String user, int reason) {
                peerEvents.add("exit " + user);
            }
        });
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = 1400000001;
        params.userId = userId;
        params.userSig = "sig";
        params.roomId = 1001;
        cloud.enterRoom(params, 0);
        // Without custom capture the stub's sendCustomVideoData drops every frame, so sendFrame
        // from this peer would reach no one.
        cloud.enableCustomVideoCapture(true);
        peers.add(cloud);
        return cloud;
    }

    private void sendFrame(TRTCCloud cloud) {
        TRTCCloudDef.TRTCVideoFrame frame = new TRTCCloudDef.TRTCVideoFrame();
        frame.pixelFormat = TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420;
        frame.bufferType = 2;
        frame.width = 32;
        frame.height = 24;
        // The I420 size for 32x24: a Y plane of 768 bytes plus U and V planes of 192 bytes each,
        // 1152 in all, all zero.
        frame.data = new byte[32 * 24 * 3 / 2];
        cloud.sendCustomVideoData(frame);
    }

    private TrtcRoom room() {
        // Follows private fields from the activity through trtcMethodChannel, callDispatcher and
        // flutterCallHandler to room; renaming any of them breaks every test that calls room().
        Object channel = ReflectionHelpers.getField(dart.activity, "trtcMethodChannel");
        Object handler = ReflectionHelpers.getField(ReflectionHelpers.getField(channel, "callDispatcher"), "flutterCallHandler");
        return ReflectionHelpers.getField(handler, "room");
    }

    private static int cameraOpenings() {
        int opened = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CameraRenderer.class.getName())) {
            // Only this exact message counts, so each camera open must log it exactly once for the
            // counts of 1 and 2 below to hold.
            if (item.msg.equals("相机采集开始")) opened++;
        }
        return opened;
    }

    @Test
    public void enterRoomOpensTheFrontCameraAndAnnouncesTheEntry() throws Exception {
        // Bob enters first, so alice's enterRoom reports him through onUserEnter. Bob in turn sees
        // alice's entry command (cmd 1, "enter") and her audio becoming available.
        peer("bob");
        enter(true);
        // The stub measures entry time with SystemClock, which Robolectric holds still during the
        // call, so the reported elapsed time is 0.
        assertEquals(0L, dart.await("onEnterRoom"));
        assertEquals(1, cameraOpenings());
        assertTrue(((CameraRenderer) ReflectionHelpers.getField(room(), "cameraRenderer")).isFrontActive());
        assertEquals(Collections.singletonList("bob"), dart.events("onUserEnter"));
        assertEquals(1, dart.events("onMicDidReady").size());
        assertTrue(peerEvents.contains("cmd alice 1 enter"));
        assertTrue(peerEvents.contains("audio alice true"));
    }

    @Test
    public void enterRoomWithoutACameraReportsError1314() throws Exception {
        // With no camera device, entering must still reply success, then report the -1314 error
        // without ever sending onEnterRoom.
        enter(false);
        Map<?, ?> error = (Map<?, ?>) dart.await("onError");
        assertEquals(-1314, error.get("code"));
        assertTrue(dart.events("onEnterRoom").isEmpty());
    }

    @Test
    public void mutedVideoReachesThePeerAsBlackAndUnmuteReopensTheCamera() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        TRTCCloud bob = peer("bob");
        bob.startRemoteView("alice", null);
        // The stub hands frames to bob only when both a remote view and a render listener exist
        // for alice, so both calls are needed.
        bob.setRemoteVideoRenderListener("alice", 1, 2, (user, type, frame) -> peerFrames.add(frame));
        // While muted, the room must keep sending frames, and the local render it announces is 480
        // wide and 640 high.
        assertEquals("success true", dart.call("trtc", "muteLocalVideo", true));
        Map<?, ?> render = (Map<?, ?>) dart.await("onLocalRender");
        assertEquals("alice", render.get("userId"));
        assertEquals(480, render.get("width"));
        assertEquals(640, render.get("height"));
        assertEquals(ReflectionHelpers.getField(room(), "localTextureId"), render.get("textureId"));
        // Polls up to 40 times with Start.pass(50) and stops at the first frame; if none arrives,
        // get(0) below throws.
        for (int i = 0; i < 40 && peerFrames.isEmpty(); i++) Start.pass(50);
        TRTCCloudDef.TRTCVideoFrame frame = peerFrames.get(0);
        // For 480x640, ySize is 307200: U starts there and V at ySize*5/4 = 384000, and the total
        // is 460800 bytes. Black in video range means Y at most 16 and U = V = 128.
        int ySize = frame.width * frame.height;
        assertEquals(480 * 640 * 3 / 2, frame.data.length);
        assertTrue((frame.data[0] & 0xff) <= 16);
        assertEquals(128, frame.data[ySize] & 0xff);
        assertEquals(128, frame.data[ySize * 5 / 4] & 0xff);

        assertEquals("success true", dart.call("trtc", "muteLocalVideo", false));
        Start.pass(200);
        // The second "capture started" log shows that unmuting opened the camera again.
        assertEquals(2, cameraOpenings());
    }

    @Test
    public void unmuteReopensTheCameraAfterItDisconnected() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        Start.pass(100);
        CameraRenderer camera = ReflectionHelpers.getField(room(), "cameraRenderer");
        // Simulates the device dropping by calling the renderer's own disconnect callback with its
        // front camera object.
        camera.onDisconnected(ReflectionHelpers.getField(camera, "cameraFront"));
        assertEquals("success true", dart.call("trtc", "muteLocalVideo", true));
        // The camera must already be dead before unmute, so the reopen checked below starts from a
        // disconnected camera.
        assertFalse(camera.alive());
        assertEquals("success true", dart.call("trtc", "muteLocalVideo", false));
        Start.pass(200);
        assertEquals(2, cameraOpenings());
    }

    @Test
    public void switchCameraTurnsToTheBackCamera() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        assertEquals("success true", dart.call("trtc", "switchCamera", null));
        Start.pass(200);
        assertFalse(((CameraRenderer) ReflectionHelpers.getField(room(), "cameraRenderer")).isFrontActive());
        // Switching counts as a second opening, and it must neither report onError nor leave the
        // front camera active.
        assertEquals(2, cameraOpenings());
        assertTrue(dart.events("onError").isEmpty());
    }

    @Test
    public void acceptRemoteDrawsOnlyTheActiveGuest() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        TRTCCloud bob = peer("bob");
        TRTCCloud carol = peer("carol");
        Start.pass(100);
        // Bob's frame arrives before any guest is accepted, so it must not produce onRemoteRender.
        sendFrame(bob);
        Start.pass(100);
        assertTrue(dart.events("onRemoteRender").isEmpty());
        // Accepting carol and then bob leaves only bob active. Of the two frames sent next, only
        // bob's is drawn, at the 32 width that sendFrame uses.
        assertEquals("success true", dart.call("trtc", "acceptRemote", "carol"));
        assertEquals("success true", dart.call("trtc", "acceptRemote", "bob"));
        sendFrame(carol);
        sendFrame(bob);
        Map<?, ?> render = (Map<?, ?>) dart.await("onRemoteRender");
        assertEquals(1, dart.events("onRemoteRender").size());
        assertEquals("bob", render.get("userId"));
        assertEquals(32, render.get("width"));
        assertEquals(ReflectionHelpers.getField(room(), "remoteTextureId"), render.get("textureId"));
        // Two events, because the stub announces a sender's video on its first frame: bob's at the
        // first sendFrame and carol's at her only one.
        assertEquals(2, dart.events("onUserVideoAvailable").size());
    }

    @Test
    public void messagesAudioAndRouteGoThroughTheRoom() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        TRTCCloud bob = peer("bob");
        Start.pass(100);
        Map<String, Object> message = new HashMap<>();
        message.put("cmdId", 8);
        message.put("message", "hi bob");
        assertEquals("success true", dart.call("trtc", "sendCustomCmdMsg", message));
        // The stub numbers each cloud's commands from 1, so bob's first message arrives with seq
        // 1.
        bob.sendCustomCmdMsg(7, "hello alice".getBytes(StandardCharsets.UTF_8), true, true);
        Map<?, ?> received = (Map<?, ?>) dart.await("onRecvCustomCmdMsg");
        assertEquals(Arrays.asList("bob", 7, 1, "hello alice"),
                Arrays.asList(received.get("userId"), received.get("cmdId"), received.get("seq"), received.get("message")));
        assertTrue(peerEvents.contains("cmd alice 8 hi bob"));

        assertEquals("success true", dart.call("trtc", "muteLocalAudio", true));
        Start.pass(50);
        // Muting makes the stub tell other members that alice's audio is unavailable.
        assertTrue(peerEvents.contains("audio alice false"));

        // The stub's route starts at 0 and fires only on a change, so asking for route 1 gives
        // newRoute 1 and oldRoute 0.
        assertEquals("success true", dart.call("trtc", "setAudioRoute", 1));
        Map<?, ?> route = (Map<?, ?>) dart.await("onAudioRouteChanged");
        assertEquals(1, route.get("newRoute"));
        assertEquals(0, route.get("oldRoute"));
    }

    @Test
    public void callSettingsReachTheSdk() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        Map<String, Object> encoder = new HashMap<>();
        encoder.put("resolution", 108);
        encoder.put("resolutionMode", 0);
        encoder.put("fps", 20);
        encoder.put("bitrate", 900);
        assertEquals("success true", dart.call("trtc", "setVideoEncoderParam", encoder));
        // Reads what the room passed to the SDK directly from the shared instance's fields.
        TRTCCloud cloud = TRTCCloud.sharedInstance(null);
        TRTCCloudDef.TRTCVideoEncParam param = ReflectionHelpers.getField(cloud, "videoEncParam");
        // Each map key must land in its own encoder field, in this order: resolution, resolution
        // mode, fps and bitrate.
        assertEquals(Arrays.asList(108, 0, 20, 900), Arrays.asList(param.videoResolution, param.videoResolutionMode, param.videoFps, param.videoBitrate));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, Object> watermark = new HashMap<>();
        watermark.put("pngData", png.toByteArray());
        watermark.put("x", 0.1);
        watermark.put("y", 0.2);
        watermark.put("width", 0.3);
        assertEquals("success true", dart.call("trtc", "setWatermark", watermark));
        assertEquals(40, ((Bitmap) ReflectionHelpers.getField(cloud, "watermark")).getWidth());
        // The fractions of x, y and width must reach the SDK as floats.
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, ReflectionHelpers.getField(cloud, "watermarkRect"), 0f);
        // Replacing the Double 0.1 with the Integer 1 must turn the reply into an error.
        watermark.put("x", 1);
        assertTrue(dart.call("trtc", "setWatermark", watermark).startsWith("error"));
    }

    @Test
    public void exitAndDisposeReleaseTheRoom() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        peer("bob");
        assertEquals("success true", dart.call("trtc", "muteLocalVideo", true));
        Start.pass(100);
        assertEquals("success true", dart.call("trtc", "exitRoom", null));
        assertEquals(0, dart.await("onExitRoom"));
        // Start.pass(1500) before checking that bob has seen alice leave and that no MuteRender or
        // OpenGLRender- thread is still alive.
        Start.pass(1500);
        assertTrue(peerEvents.contains("exit alice"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().matches("MuteRender|OpenGLRender-.*"));
        }
        assertEquals("success true", dart.call("trtc", "dispose", null));
        // A second dispose must also succeed, but any call after dispose replies with an error.
        assertEquals("success true", dart.call("trtc", "dispose", null));
        assertTrue(dart.call("trtc", "muteLocalVideo", true).startsWith("error"));
        // Already disposed, so leave must not dispose again.
        dart = null;
    }

    @Test
    public void badCallsGetTheErrorReply() {
        // No enterRoom here: calls made before entering must reply with an error. The reply quotes
        // the method name and its arguments, and a Map argument appears in its toString form.
        dart = new DartSide(true);
        assertTrue(dart.call("trtc", "muteLocalVideo", true).startsWith("error 接口 muteLocalVideo(true) 调用失败："));
        Map<String, Object> args = new HashMap<>();
        args.put("sdkAppId", 1400000001);
        assertTrue(dart.call("trtc", "enterRoom", args).startsWith("error 接口 enterRoom({sdkAppId=1400000001}) 调用失败："));
        // The interval sent as a String rather than an int must give an error reply.
        assertTrue(dart.call("trtc", "enableAudioVolumeEvaluation", "300").startsWith("error"));
        dart = null;
    }

    @Test
    public void matchTRTCResolutionPrefersExactThenSameAspectThenFallsBack() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        // Each row holds a width, a height and the expected result. 960x540 expects the same as
        // 1280x720, and 800x600 the same as 640x480, because each pair shares an aspect ratio;
        // 1000x700 has neither ratio and takes the fallback, as does 480x640.
        int[][] cases = {{640, 480, 62}, {480, 480, 7}, {1280, 720, 108}, {960, 540, 108}, {800, 600, 62}, {1000, 700, 62}, {480, 640, 62}};
        for (int[] c : cases) {
            // Calls the private method through reflection with int parameters, so changing its
            // signature breaks this test.
            int resolution = ReflectionHelpers.callInstanceMethod(room(), "matchTRTCResolution",
                    ClassParameter.from(int.class, c[0]), ClassParameter.from(int.class, c[1]));
            assertEquals(c[0] + "x" + c[1], c[2], resolution);
        }
    }

    @Test
    public void cameraMatchResolutionSkipsWideAndSquareSizes() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        CameraRenderer camera = ReflectionHelpers.getField(room(), "cameraRenderer");
        Size[] sizes = {new Size(1280, 720), new Size(480, 480), new Size(480, 640), new Size(640, 480)};
        // At orientation 270 the landscape 640x480 is chosen, at 0 the portrait 480x640; the wide
        // 1280x720 and the square 480x480 are never picked.
        assertEquals(new Size(640, 480), match(camera, sizes, 270));
        assertEquals(new Size(480, 640), match(camera, sizes, 0));
        // With no portrait size on offer at orientation 0, it falls back to 640x480 rather than
        // the wide size.
        assertEquals(new Size(640, 480), match(camera, new Size[]{new Size(1280, 720), new Size(640, 480)}, 0));
    }

    private static Size match(CameraRenderer camera, Size[] sizes, int orientation) {
        return ReflectionHelpers.callInstanceMethod(camera, "matchResolution",
                ClassParameter.from(Size[].class, sizes), ClassParameter.from(Integer.class, orientation));
    }

    @Test
    public void listenerMapsStatisticsQualityAndVolumes() throws Exception {
        enter(true);
        dart.await("onEnterRoom");
        peer("bob");
        assertEquals("success true", dart.call("trtc", "acceptRemote", "bob"));
        // A separate listener on the same room, called directly on the test thread with made-up
        // data, so the SDK's own callbacks play no part.
        TrtcRoomListener listener = new TrtcRoomListener(room());

        TRTCStatistics stats = new TRTCStatistics();
        // Five billion exceeds the int range, so sendBytes must reach Dart as a long.
        stats.sendBytes = 5000000000L;
        stats.localArray.add(local(1, 5));
        stats.localArray.add(local(0, 15));
        stats.remoteArray.add(remote("carol", 0, 30));
        stats.remoteArray.add(remote("bob", 1, 20));
        stats.remoteArray.add(remote("bob", 0, 12));
        listener.onStatistics(stats);
        // Takes the last onStatistics event, since the stub's periodic statistics may already have
        // sent earlier ones.
        Map<?, ?> sent = (Map<?, ?>) dart.events("onStatistics").get(dart.events("onStatistics").size() - 1);
        // The local rate is taken from the streamType 0 entry (15), not the streamType 1 one (5).
        // The remote rate comes only from the accepted guest bob's streamType 0 entry (12), not
        // carol's 30 or bob's streamType 1 entry at 20.
        assertEquals(15, sent.get("localFrameRate"));
        assertEquals(12, sent.get("remoteFrameRate"));
        assertEquals(5000000000L, sent.get("sendBytes"));

        ArrayList<TRTCCloudDef.TRTCQuality> qualities = new ArrayList<>();
        qualities.add(quality("bob", 2));
        qualities.add(quality("bob", 4));
        listener.onNetworkQuality(quality("alice", 1), qualities);
        Map<?, ?> network = (Map<?, ?>) dart.await("onNetworkQuality");
        assertEquals(1, network.get("localQuality"));
        // Bob appears twice, and the later entry, 4, is the one kept.
        assertEquals(Collections.singletonMap("bob", 4), network.get("remoteQuality"));

        TRTCCloudDef.TRTCVolumeInfo volume = new TRTCCloudDef.TRTCVolumeInfo();
        volume.userId = "bob";
        volume.volume = 60;
        listener.onUserVoiceVolume(new ArrayList<>(Collections.singletonList(volume)), 60);
        Map<?, ?> volumes = (Map<?, ?>) dart.await("onUserVoiceVolume");
        assertEquals(Collections.singletonMap("bob", 60), volumes.get("userVolumes"));
        assertEquals(60, volumes.get("totalVolume"));
    }

    private static TRTCStatistics.TRTCLocalStatistics local(int streamType, int frameRate) {
        TRTCStatistics.TRTCLocalStatistics local = new TRTCStatistics.TRTCLocalStatistics();
        local.streamType = streamType;
        local.frameRate = frameRate;
        return local;
    }

    private static TRTCStatistics.TRTCRemoteStatistics remote(String userId, int streamType, int frameRate) {
        TRTCStatistics.TRTCRemoteStatistics remote = new TRTCStatistics.TRTCRemoteStatistics();
        remote.userId = userId;
        remote.streamType = streamType;
        remote.frameRate = frameRate;
        return remote;
    }

    private static TRTCCloudDef.TRTCQuality quality(String userId, int quality) {
        TRTCCloudDef.TRTCQuality q = new TRTCCloudDef.TRTCQuality();
        q.userId = userId;
        q.quality = quality;
        return q;
    }
}
