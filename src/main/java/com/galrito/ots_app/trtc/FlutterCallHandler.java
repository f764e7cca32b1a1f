/*
 * Translates dispatcher calls into calls on the current TrtcRoom, creating a new room on each
 * enterRoom. Methods guarded by isLive return silently when the room is not live, so the Flutter
 * caller still sees success.
 */
package com.galrito.ots_app.trtc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Holds at most one room. It is null until enterRoom and again after dispose. Every method
 * except enterRoom, exitRoom and dispose dereferences it and throws if called then.
 *
 * @description: flutter call handler
 **/
class FlutterCallHandler {
    private final String TAG = FlutterCallHandler.class.getName();
    private TrtcRoom room;
    private TrtcMethodChannel methodChannel;

    FlutterCallHandler(TrtcMethodChannel trtcMethodChannel) {
        this.methodChannel = trtcMethodChannel;
    }

    void acceptRemote(String remoteUserId) {
        room.acceptRemote(remoteUserId);
    }

    void dispose() {
        // Exit first, then dispose. A second dispose finds room null and does nothing.
        exitRoom();
        if (null != room) {
            room.dispose();
        }
        room = null;
    }

    void enableAudioVolumeEvaluation(int interval) {
        room.enableAudioVolumeEvaluation(interval);
    }

    void enterRoom(int sdkAppId, String userId, String userSig, int roomId) {
        // Re-entering exits the previous room before the field is overwritten with the new one.
        if (null != room) {
            room.exit();
        }

        // userId and userSig are fixed at construction while sdkAppId and roomId go to enter, so a
        // different user means a new room.
        room = new TrtcRoom(methodChannel, userId, userSig);
        room.enter(sdkAppId, roomId);
    }

    void exitRoom() {
        if (null != room) {
            room.exit();
        }
    }

    void muteLocalAudio(boolean mute) {
        // Returning here still counts as success for the Flutter caller.
        if (!room.isLive()) {
            return;
        }

        room.muteLocalAudio(mute);
    }

    void muteLocalVideo(boolean mute) {
        // This, enableAudioVolumeEvaluation and the set methods other than setAudioRoute forward
        // without checking isLive.
        room.muteLocalVideo(mute);
    }

    void muteRemoteAudio(String userId, boolean mute) {
        if (!room.isLive()) {
            return;
        }

        room.muteRemoteAudio(userId, mute);
    }

    void sendCustomCmdMsg(int cmdID, String message) {
        if (!room.isLive()) {
            return;
        }

        room.sendCustomCmdMsg(cmdID, message);
    }

    void setAudioRoute(int audioRoute) {
        if (!room.isLive()) {
            return;
        }

        room.setAudioRoute(audioRoute);
    }

    void setBeautyStyle(int beautyStyle, int beautyLevel, int whitenessLevel, int ruddinessLevel) {
        room.setBeautyStyle(beautyStyle, beautyLevel, whitenessLevel, ruddinessLevel);
    }

    void setNetworkQosParam(int preference, int controlMode) {
        room.setNetworkQosParam(preference, controlMode);
    }

    void setVideoEncoderParam(int videoResolution, int videoResolutionMode, int videoFps, int videoBitrate) {
        room.setVideoEncoderParam(videoResolution, videoResolutionMode, videoFps, videoBitrate);
    }

    void setWatermark(byte[] pngData, double x, double y, double width) {
        try {
            // decodeByteArray returns null for bytes it cannot decode, and that null Bitmap is
            // passed on; a null pngData throws here instead.
            Bitmap watermark = BitmapFactory.decodeByteArray(pngData, 0, pngData.length);
            room.setWatermark(watermark, x, y, width);
        } catch (Exception e) {
            // Every failure in this method, a null room included, is only logged, so the
            // dispatcher still answers success(true).
            Log.e(TAG, "水印设置失败：" + e.getMessage());
        }
    }

    void switchCamera() {
        if (!room.isLive()) {
            return;
        }

        room.switchCamera();
    }
}
