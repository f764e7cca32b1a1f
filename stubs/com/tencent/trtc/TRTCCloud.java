// Stand-in for Tencent's TRTC SDK (com.tencent.trtc.TRTCCloud) and its cloud, which can't be had
// here (an Android-only AAR with native libraries, and Tencent's servers). It does the cloud's work
// inside this process: the clouds that entered the same roomId are its members, and messages,
// frames and presence go from one member to the others. There is no signature check (sign-in is
// not rebuilt) and no audio. Listener callbacks run on the main thread, as the SDK's do; frames
// reach render listeners on the sender's thread.
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class TRTCCloud {
    private static final int STATISTICS_INTERVAL_MS = 2000;
    private static final Map<Integer, List<TRTCCloud>> rooms = new HashMap<>();
    private static TRTCCloud sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> remoteViewFillModes = new ConcurrentHashMap<>();
    private final Map<String, TRTCCloudListener.TRTCVideoRenderListener> renderListeners = new ConcurrentHashMap<>();
    private final Map<String, Boolean> remoteViews = new ConcurrentHashMap<>();
    private final Map<String, Boolean> remoteAudioMuted = new ConcurrentHashMap<>();
    /** Per sender: frames and bytes received since the last statistics. */
    private final Map<String, long[]> received = new HashMap<>();
    private volatile TRTCCloudListener listener;
    private volatile boolean inRoom;
    private String userId;
    private int roomId;
    private int cmdSeq;
    private boolean customVideoCapture;
    private boolean videoSent;
    private boolean localAudio;
    private boolean localAudioMuted;
    private int audioRoute;
    private int audioVolumeInterval;
    private long sentFrames;
    private long sentBytes;
    private TRTCCloudDef.TRTCVideoEncParam videoEncParam;
    private TRTCCloudDef.TRTCNetworkQosParam networkQosParam;
    private int[] beautyStyle;
    private Bitmap watermark;
    private float[] watermarkRect;

    private final Runnable statistics = new Runnable() {
        @Override
        public void run() {
            if (!inRoom) return;
            reportStatistics();
            mainHandler.postDelayed(this, STATISTICS_INTERVAL_MS);
        }
    };

    private TRTCCloud() {
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new TRTCCloud();
        return sharedInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sharedInstance == null) return;
        sharedInstance.listener = null;
        sharedInstance.exitRoom();
        sharedInstance = null;
    }

    /** Another cloud, so that one more user can be in a room from this process. */
    public TRTCCloud createSubCloud() {
        return new TRTCCloud();
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        long start = SystemClock.elapsedRealtime();
        if (params.sdkAppId == 0) {
            deliver(l -> l.onError(-3317, "sdkAppId is invalid", null));
            return;
        }
        if (params.userId == null || params.userId.isEmpty()) {
            deliver(l -> l.onError(-3319, "userId is empty", null));
            return;
        }
        if (params.userSig == null || params.userSig.isEmpty()) {
            deliver(l -> l.onError(-3320, "userSig is empty", null));
            return;
        }
        exitRoom();
        List<TRTCCloud> others;
        synchronized (rooms) {
            userId = params.userId;
            roomId = params.roomId;
            others = others();
            rooms.computeIfAbsent(roomId, id -> new ArrayList<>()).add(this);
            inRoom = true;
        }
        deliver(l -> l.onEnterRoom(SystemClock.elapsedRealtime() - start));
        for (TRTCCloud other : others) {
            String otherId = other.userId;
            boolean otherAudio = other.localAudio && !other.localAudioMuted;
            boolean otherVideo = other.videoSent;
            deliver(l -> l.onUserEnter(otherId));
            if (otherAudio) deliver(l -> l.onUserAudioAvailable(otherId, true));
            if (otherVideo) deliver(l -> l.onUserVideoAvailable(otherId, true));
            other.deliver(l -> l.onUserEnter(userId));
        }
        mainHandler.postDelayed(statistics, STATISTICS_INTERVAL_MS);
    }

    public void exitRoom() {
        List<TRTCCloud> others;
        synchronized (rooms) {
            if (!inRoom) return;
            others = others();
            rooms.get(roomId).remove(this);
            inRoom = false;
        }
        mainHandler.removeCallbacks(statistics);
        videoSent = false;
        deliver(l -> l.onExitRoom(0));
        String id = userId;
        for (TRTCCloud other : others) other.deliver(l -> l.onUserExit(id, 0));
    }

    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        if (!inRoom) return false;
        int seq;
        synchronized (this) {
            seq = ++cmdSeq;
        }
        String id = userId;
        for (TRTCCloud other : othersInRoom()) {
            byte[] copy = data.clone();
            other.deliver(l -> l.onRecvCustomCmdMsg(id, cmdID, seq, copy));
        }
        return true;
    }

    public void enableCustomVideoCapture(boolean enable) {
        customVideoCapture = enable;
    }

    /** Sends one frame to the members that show this user's video. */
    public void sendCustomVideoData(TRTCCloudDef.TRTCVideoFrame frame) {
        if (!inRoom || !customVideoCapture) return;
        List<TRTCCloud> others = othersInRoom();
        String id = userId;
        synchronized (received) {
            sentFrames++;
            sentBytes += frame.data.length;
        }
        if (!videoSent) {
            videoSent = true;
            for (TRTCCloud other : others) other.deliver(l -> l.onUserVideoAvailable(id, true));
        }
        for (TRTCCloud other : others) other.receiveFrame(id, frame);
    }

    private void receiveFrame(String senderId, TRTCCloudDef.TRTCVideoFrame frame) {
        synchronized (received) {
            long[] counts = received.computeIfAbsent(senderId, id -> new long[2]);
            counts[0]++;
            counts[1] += frame.data.length;
        }
        TRTCCloudListener.TRTCVideoRenderListener renderListener = renderListeners.get(senderId);
        if (renderListener == null || !remoteViews.containsKey(senderId)) return;
        TRTCCloudDef.TRTCVideoFrame copy = new TRTCCloudDef.TRTCVideoFrame();
        copy.pixelFormat = frame.pixelFormat;
        copy.bufferType = frame.bufferType;
        copy.data = frame.data.clone();
        copy.width = frame.width;
        copy.height = frame.height;
        copy.timestamp = frame.timestamp;
        renderListener.onRenderVideoFrame(senderId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, copy);
    }

    private void reportStatistics() {
        TRTCStatistics stats = new TRTCStatistics();
        float seconds = STATISTICS_INTERVAL_MS / 1000f;
        synchronized (received) {
            TRTCStatistics.TRTCLocalStatistics local = new TRTCStatistics.TRTCLocalStatistics();
            local.streamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;
            local.frameRate = Math.round(sentFrames / seconds);
            local.videoBitrate = Math.round(sentBytes * 8 / 1000f / seconds);
            stats.localArray.add(local);
            stats.sendBytes = sentBytes;
            sentFrames = 0;
            sentBytes = 0;
            for (Map.Entry<String, long[]> entry : received.entrySet()) {
                TRTCStatistics.TRTCRemoteStatistics remote = new TRTCStatistics.TRTCRemoteStatistics();
                remote.userId = entry.getKey();
                remote.streamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;
                remote.frameRate = Math.round(entry.getValue()[0] / seconds);
                remote.videoBitrate = Math.round(entry.getValue()[1] * 8 / 1000f / seconds);
                stats.remoteArray.add(remote);
                stats.receiveBytes += entry.getValue()[1];
            }
            received.clear();
        }
        TRTCCloudListener l = listener;
        if (l != null) l.onStatistics(stats);
    }

    public void startRemoteView(String userId, View view) {
        remoteViews.put(userId, true);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
    }

    public void setRemoteViewFillMode(String userId, int mode) {
        remoteViewFillModes.put(userId, mode);
    }

    public int setRemoteVideoRenderListener(String userId, int pixelFormat, int bufferType, TRTCCloudListener.TRTCVideoRenderListener renderListener) {
        if (renderListener == null) renderListeners.remove(userId);
        else renderListeners.put(userId, renderListener);
        return 0;
    }

    public void startLocalAudio() {
        localAudio = true;
        deliver(TRTCCloudListener::onMicDidReady);
        tellOthersAudio(!localAudioMuted);
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    /** Capture is custom here, so there is no SDK preview to stop. */
    public void stopLocalPreview() {
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
        tellOthersAudio(!mute);
    }

    private void tellOthersAudio(boolean available) {
        String id = userId;
        for (TRTCCloud other : othersInRoom()) other.deliver(l -> l.onUserAudioAvailable(id, available));
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        remoteAudioMuted.put(userId, mute);
    }

    public void setAudioRoute(int route) {
        int oldRoute = audioRoute;
        if (route == oldRoute) return;
        audioRoute = route;
        deliver(l -> l.onAudioRouteChanged(route, oldRoute));
    }

    /**
     * Only stored here: this stub never sends onUserVoiceVolume, whereas the SDK reports volumes
     * at this interval once it is enabled.
     */
    public void enableAudioVolumeEvaluation(int intervalMs) {
        audioVolumeInterval = intervalMs;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        videoEncParam = param;
    }

    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
        networkQosParam = param;
    }

    public void setBeautyStyle(int style, int beautyLevel, int whitenessLevel, int ruddinessLevel) {
        beautyStyle = new int[]{style, beautyLevel, whitenessLevel, ruddinessLevel};
    }

    public void setWatermark(Bitmap image, int streamType, float x, float y, float width) {
        // Only kept for reading back; no frame is ever drawn with the watermark, unlike the SDK,
        // which overlays it on the encoded video.
        watermark = image;
        watermarkRect = new float[]{x, y, width};
    }

    private List<TRTCCloud> others() {
        List<TRTCCloud> members = new ArrayList<>(rooms.getOrDefault(roomId, new ArrayList<>()));
        members.remove(this);
        return members;
    }

    private List<TRTCCloud> othersInRoom() {
        synchronized (rooms) {
            return inRoom ? others() : new ArrayList<>();
        }
    }

    private void deliver(Consumer<TRTCCloudListener> event) {
        mainHandler.post(() -> {
            TRTCCloudListener l = listener;
            if (l != null) event.accept(l);
        });
    }
}
