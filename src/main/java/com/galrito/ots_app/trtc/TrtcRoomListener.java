/*
 * Turns TRTC SDK callbacks into TrtcMethodChannel messages for Flutter, mostly forwarding their
 * arguments unchanged. Two callbacks also act on the room: onEnterRoom sets up rendering through
 * room.createRender before reporting entry, and onUserExit lets the room stop pulling the active
 * remote user before Flutter hears of it. List-shaped callbacks are flattened into maps keyed by
 * user id. Statistics are reduced to the big stream of the local user and of the room's active
 * remote user.
 */
package com.galrito.ots_app.trtc;

import android.os.Bundle;
import android.util.Log;

import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TrtcRoomListener extends TRTCCloudListener {
    private final String TAG = TrtcRoomListener.class.getName();


    private TrtcRoom room;

    private TrtcMethodChannel channel;

    /**
     * 构造函数
     *
     * @param room 房间对象
     */
    TrtcRoomListener(TrtcRoom room) {
        this.room = room;
        // The channel is cached once, so the room must have its method channel set before creating
        // this listener.
        this.channel = room.getMethodChannel();
    }

    @Override
    public void onAudioRouteChanged(int newRoute, int oldRoute) {
        Log.d(TAG, "音频播放切换成功，从 " + oldRoute + " 到 " + newRoute);
        channel.sendAudioRouteChanged(newRoute, oldRoute);
    }

    @Override
    public void onCameraDidReady() {
        channel.sendCameraDidReady();
    }

    @Override
    public void onConnectionLost() {
        channel.sendConnectionLost();
    }

    @Override
    public void onConnectionRecovery() {
        channel.sendConnectionRecovery();
    }

    @Override
    public void onEnterRoom(long elapsed) {
        Log.d(TAG, "TRTC进房耗时：" + elapsed / 1000.0 + "s");

        // If the camera cannot be opened, Flutter receives error -1314 instead of the enter event;
        // the room stays entered.
        if(!room.createRender()){
            onError(-1314,"摄像头打开失败",null);
            return ;
        }

        channel.sendEnterRoom(elapsed);
    }

    @Override
    public void onError(int errCode, String errMsg, Bundle extInfo) {
        Log.d(TAG, String.format("TRTC错误：%d，%s", errCode, errMsg));
        // A missing extInfo is sent as the literal "<null>" so the channel always gets a string.
        channel.sendError(errCode, errMsg, extInfo != null ? extInfo.toString() : "<null>");
    }

    @Override
    public void onExitRoom(int reason) {
        channel.sendExitRoom(reason);
    }

    @Override
    public void onFirstAudioFrame(String userId) {
        channel.sendFirstAudioFrame(userId);
    }

    @Override
    public void onMicDidReady() {
        channel.sendMicDidReady();
    }

    @Override
    public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
        Log.d(TAG, String.format("miss user %s message: cmdId=%d errCode=%d missed=%d",
                userId, cmdID, errCode, missed));
        channel.sendMissCustomCmdMsg(userId, cmdID, errCode, missed);
    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> list) {
        // Entries are keyed by user id, so a repeated id keeps only its last quality. An empty
        // list yields an empty map.
        Map<String, Integer> remoteQualities = new HashMap<>(list.size());
        for (TRTCCloudDef.TRTCQuality remoteItem : list) {
            remoteQualities.put(remoteItem.userId, remoteItem.quality);
        }
        channel.sendNetworkQuality(trtcQuality.userId, trtcQuality.quality, remoteQualities);
    }

    @Override
    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] msg) {
        // Decoded as UTF-8, matching how TrtcRoom encodes outgoing command messages.
        String message = new String(msg, StandardCharsets.UTF_8);
        Log.d(TAG, String.format("got user %s message:%s", userId, message));
        channel.sendRecvCustomCmdMsg(userId, cmdID, seq, message);
    }


    @Override
    public void onRecvSEIMsg(String userId, byte[] seiMessage) {
        channel.sendRecvSEIMsg(userId, seiMessage);
    }

    @Override
    public void onSpeedTest(TRTCCloudDef.TRTCSpeedTestResult trtcSpeedTestResult, int completedCount, int totalCount) {
        channel.sendSpeedTest(trtcSpeedTestResult.ip, trtcSpeedTestResult.quality, trtcSpeedTestResult.upLostRate, trtcSpeedTestResult.downLostRate, trtcSpeedTestResult.rtt, completedCount, totalCount);
    }

    @Override
    public void onStatistics(TRTCStatistics trtcStatistics) {
        // 本地 帧率、视频码率、音频码率
        int localFrameRate = 0, localVideoBitrate = 0, localAudioBitrate = 0;
        // 遍历本地流
        for (TRTCStatistics.TRTCLocalStatistics local : trtcStatistics.localArray) {
            // If no local big stream is listed, the three values stay 0; if several are listed,
            // the last one wins.
            if (local.streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
                localFrameRate = local.frameRate;
                localVideoBitrate = local.videoBitrate;
                localAudioBitrate = local.audioBitrate;
            }
        }
        // 远程 帧率、视频码率、音频码率
        int remoteFrameRate = 0, remoteVideoBitrate = 0, remoteAudioBitrate = 0;
        // 遍历远程流
        for (TRTCStatistics.TRTCRemoteStatistics remote : trtcStatistics.remoteArray) {
            // A null active remote id never equals a user id, so with no accepted remote user all
            // three remote values are reported as 0.
            if (remote.userId.equals(room.getActiveRemoteId()) && remote.streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
                remoteFrameRate = remote.frameRate;
                remoteVideoBitrate = remote.videoBitrate;
                remoteAudioBitrate = remote.audioBitrate;
            }
        }
        // 发送统计
        channel.sendStatistics(trtcStatistics.appCpu, trtcStatistics.systemCpu, trtcStatistics.rtt, trtcStatistics.upLoss, trtcStatistics.downLoss, trtcStatistics.sendBytes, trtcStatistics.receiveBytes, localFrameRate, localVideoBitrate, localAudioBitrate, remoteFrameRate, remoteVideoBitrate, remoteAudioBitrate);
    }

    @Override
    public void onTryToReconnect() {
        channel.sendTryToReconnect();
    }

    @Override
    public void onUserAudioAvailable(String userId, boolean available) {
        channel.sendUserAudioAvailable(userId, available);
    }

    @Override
    public void onUserEnter(String userId) {
        Log.d(TAG, "TRTC用户进入:" + userId);
        channel.sendUserEnter(userId);
    }

    @Override
    public void onUserExit(String userId, int reason) {
        Log.d(TAG, "user " + userId + " exit with reason =" + reason);
        // 告诉TrtcRoom对象
        room.onUserExit(userId, reason);
        channel.sendUserExit(userId, reason);
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean available) {
        Log.d(TAG, "user video available:" + userId + "=" + available);
        channel.sendUserVideoAvailable(userId, available);
    }

    @Override
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> trtcVolumeInfoArray, int totalVolume) {
        // Volumes are keyed by user id; a repeated id keeps only its last value.
        Map<String, Integer> volumes = new HashMap<>(trtcVolumeInfoArray.size());
        for(TRTCCloudDef.TRTCVolumeInfo volume: trtcVolumeInfoArray){
            volumes.put(volume.userId,volume.volume);
        }
        channel.sendUserVoiceVolume(volumes, totalVolume);
    }

    @Override
    public void onWarning(int warningCode, String warningMsg, Bundle extInfo) {
        // Uses the same "<null>" substitution for missing extra info as onError.
        channel.sendWarning(warningCode, warningMsg, extInfo != null ? extInfo.toString() : "<null>");
    }
}
