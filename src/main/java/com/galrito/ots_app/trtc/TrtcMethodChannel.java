/*
 * Bridges native room events to Flutter and owns the dispatcher for incoming calls. The
 * constructor builds the FlutterCallDispatcher with this instance, which the handler passes into
 * every TrtcRoom it creates, so each room holds a reference back to this channel. Each send method
 * packs its arguments into a fresh HashMap, or passes a single value or null, and calls
 * invokeMethod without a result callback, so Flutter's reply is never observed.
 */
package com.galrito.ots_app.trtc;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends native events to Flutter. Nothing here switches threads, so callers must already be on
 * the main thread, as MethodChannel.invokeMethod requires. Map keys are what the Dart side
 * reads and sometimes differ from parameter names.
 *
 * @description: flutter trtc 埠
 **/
public class TrtcMethodChannel {
    private final String TAG = TrtcMethodChannel.class.getName();
    private MethodChannel channel;
    private final Context context;
    private final PluginRegistry.Registrar registrar;
    /**
     * getCallDispatcher exposes it only as a MethodCallHandler.
     */
    private FlutterCallDispatcher callDispatcher;

    public TrtcMethodChannel(Context context, MethodChannel channel, PluginRegistry.Registrar registrar) {
        this.context = context;
        this.channel = channel;
        this.registrar = registrar;
        this.callDispatcher = new FlutterCallDispatcher(this);
    }

    public MethodChannel.MethodCallHandler getCallDispatcher() {
        return callDispatcher;
    }

    Context getContext() {
        return this.context;
    }

    PluginRegistry.Registrar getRegistrar() {
        return this.registrar;
    }

    void sendAudioRouteChanged(int newRoute, int oldRoute) {
        // Both routes are ints, so a Map<String, Integer> is enough here.
        Map<String, Integer> data = new HashMap<>();
        data.put("newRoute", newRoute);
        data.put("oldRoute", oldRoute);
        channel.invokeMethod("onAudioRouteChanged", data);
    }

    void sendCameraDidReady() {
        // Readiness events carry no payload; null is sent as the argument.
        channel.invokeMethod("onCameraDidReady", null);
    }

    void sendConnectionLost() {
        channel.invokeMethod("onConnectionLost", null);
    }

    void sendConnectionRecovery() {
        channel.invokeMethod("onConnectionRecovery", null);
    }

    void sendEnterRoom(long elapsed) {
        // The elapsed value goes out as a bare long rather than in a map.
        channel.invokeMethod("onEnterRoom", elapsed);
    }

    void sendError(int code, String message, String roomId) {
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("message", message);
        // The roomId parameter travels under the bundle key, the same layout sendWarning uses.
        data.put("bundle", roomId);
        channel.invokeMethod("onError", data);
    }

    void sendExitRoom(int reason) {
        // The exit reason goes out as a bare int.
        channel.invokeMethod("onExitRoom", reason);
    }

    void sendFirstAudioFrame(String userId) {
        channel.invokeMethod("onFirstAudioFrame", userId);
    }

    /**
     * Same keys and shape as sendRemoteRender; only the event name tells local frames from remote
     * ones.
     */
    void sendLocalRender(String userId, int width, int height, byte[] rgba, long textureId) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("width", width);
        data.put("height", height);
        data.put("textureId", textureId);
        channel.invokeMethod("onLocalRender", data);
    }

    void sendMicDidReady() {
        channel.invokeMethod("onMicDidReady", null);
    }

    void sendMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        // cmdID and errCode are renamed to cmdId and errorCode for the Dart side.
        data.put("cmdId", cmdID);
        data.put("errorCode", errCode);
        data.put("missed", missed);
        channel.invokeMethod("onMissCustomCmdMsg", data);
    }

    void sendNetworkQuality(String userId, int quality, Map<String, Integer> list) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        // The local score is sent flat and the per-remote map nested under remoteQuality, so Dart
        // receives a map inside a map.
        data.put("localQuality", quality);
        data.put("remoteQuality", list);
        channel.invokeMethod("onNetworkQuality", data);
    }

    void sendRecvCustomCmdMsg(String userId, int cmdID, int seq, String message) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("cmdId", cmdID);
        data.put("seq", seq);
        data.put("message", message);
        channel.invokeMethod("onRecvCustomCmdMsg", data);
    }

    void sendRecvSEIMsg(String userId, byte[] data) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        // The raw byte array goes out under data.
        map.put("data", data);
        channel.invokeMethod("onRecvSEIMsg", map);
    }

    void sendRemoteRender(String userId, int width, int height, byte[] rgba, long textureId) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("width", width);
        data.put("height", height);
        data.put("textureId", textureId);
        channel.invokeMethod("onRemoteRender", data);
    }

    /**
     * completedNum and totalNum become finishedCount and totalCount, and both loss rates travel as
     * floats.
     */
    void sendSpeedTest(String ip, int quality, float upLostRate, float downLostRate, int rtt, int completedNum, int totalNum) {
        Map<String, Object> data = new HashMap<>();
        data.put("ip", ip);
        data.put("quality", quality);
        data.put("upLostRate", upLostRate);
        data.put("downLostRate", downLostRate);
        data.put("rtt", rtt);
        data.put("finishedCount", completedNum);
        data.put("totalCount", totalNum);
        channel.invokeMethod("onSpeedTest", data);
    }

    void sendStatistics(int appCpu, int systemCpu, int rtt, int loss, int receivedLoss, long sendBytes, long receiveBytes, int localFps, int localBitrate, int localAudioBitrate, int remoteFps, int remoteBitrate, int remoteAudioBitrate) {
        // Several keys differ from the parameters: loss and receivedLoss become upLoss and
        // downLoss, and the fps and bitrate values become localFrameRate, localVideoBitrate,
        // remoteFrameRate and remoteVideoBitrate; the byte counters stay longs.
        Map<String, Object> data = new HashMap<>();
        data.put("appCpu", appCpu);
        data.put("systemCpu", systemCpu);
        data.put("rtt", rtt);
        data.put("upLoss", loss);
        data.put("downLoss", receivedLoss);
        data.put("sendBytes", sendBytes);
        data.put("receiveBytes", receiveBytes);
        data.put("localFrameRate", localFps);
        data.put("localVideoBitrate", localBitrate);
        data.put("localAudioBitrate", localAudioBitrate);
        data.put("remoteFrameRate", remoteFps);
        data.put("remoteVideoBitrate", remoteBitrate);
        data.put("remoteAudioBitrate", remoteAudioBitrate);
        channel.invokeMethod("onStatistics", data);
    }

    void sendTryToReconnect() {
        channel.invokeMethod("onTryToReconnect", null);
    }

    void sendUserAudioAvailable(String userId, boolean available) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("available", available);
        // Same userId and available pair as sendUserVideoAvailable; only the event name differs.
        channel.invokeMethod("onUserAudioAvailable", data);
    }

    void sendUserEnter(String userId) {
        // Only the user id is sent, as a bare string.
        channel.invokeMethod("onUserEnter", userId);
    }

    void sendUserExit(String userId, int reason) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        // Unlike sendUserEnter, the exit event wraps the id together with the reason in a map.
        data.put("reason", reason);
        channel.invokeMethod("onUserExit", data);
    }

    void sendUserVideoAvailable(String userId, boolean available) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("available", available);
        channel.invokeMethod("onUserVideoAvailable", data);
    }

    void sendUserVoiceVolume(Map<String, Integer> userVolumeList, int totalVolume) {
        Map<String, Object> data = new HashMap<>();
        // The per-user volumes are nested under userVolumes next to the totalVolume int.
        data.put("userVolumes", userVolumeList);
        data.put("totalVolume", totalVolume);
        channel.invokeMethod("onUserVoiceVolume", data);
    }

    /**
     * Mirrors the sendError layout, with the room id again under bundle.
     */
    void sendWarning(int code, String message, String roomId) {
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("message", message);
        data.put("bundle", roomId);
        channel.invokeMethod("onWarning", data);
    }
}
