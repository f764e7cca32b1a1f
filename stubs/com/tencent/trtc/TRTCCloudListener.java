// Stand-in for Tencent's TRTC SDK (com.tencent.trtc.TRTCCloudListener): the room events, each
// doing nothing until overridden. See TRTCCloud.
package com.tencent.trtc;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Only the events listed here exist, while the SDK's listener has more, such as
 * onRemoteUserEnterRoom and onSwitchRole, which this stub cannot override.
 */
public abstract class TRTCCloudListener {
    public interface TRTCVideoRenderListener {
        void onRenderVideoFrame(String userId, int streamType, TRTCCloudDef.TRTCVideoFrame frame);
    }

    public void onAudioRouteChanged(int newRoute, int oldRoute) {}

    public void onCameraDidReady() {}

    public void onConnectionLost() {}

    public void onConnectionRecovery() {}

    public void onEnterRoom(long elapsed) {}

    public void onError(int errCode, String errMsg, Bundle extraInfo) {}

    public void onExitRoom(int reason) {}

    public void onFirstAudioFrame(String userId) {}

    public void onMicDidReady() {}

    public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {}

    public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {}

    public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {}

    public void onRecvSEIMsg(String userId, byte[] data) {}

    public void onSpeedTest(TRTCCloudDef.TRTCSpeedTestResult currentResult, int finishedCount, int totalCount) {}

    public void onStatistics(TRTCStatistics statistics) {}

    public void onTryToReconnect() {}

    public void onUserAudioAvailable(String userId, boolean available) {}

    public void onUserEnter(String userId) {}

    public void onUserExit(String userId, int reason) {}

    public void onUserVideoAvailable(String userId, boolean available) {}

    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {}

    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {}
}
