/*
 * Routes each Flutter call by name to a FlutterCallHandler that it creates and keeps for its
 * lifetime, so room state persists between calls. acceptRemote, enableAudioVolumeEvaluation,
 * muteLocalAudio, muteLocalVideo and setAudioRoute read the bare argument, the other
 * argument-taking calls read named keys from an argument map, and exitRoom, switchCamera and
 * dispose read none. After the handler returns normally the call is answered with success(true),
 * even when the handler chose to do nothing; any exception becomes result.error.
 */
package com.galrito.ots_app.trtc;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Unpacks each call's arguments into typed values and forwards them. Any exception while
 * unpacking, such as a missing key or a value of another type, lands in onMethodCall's catch and
 * is reported as an error.
 *
 * @description: flutter 调用派发器
 **/
public class FlutterCallDispatcher implements MethodChannel.MethodCallHandler {
    private final String TAG = FlutterCallDispatcher.class.getName();
    private FlutterCallHandler flutterCallHandler;

    /**
     * Package-private: TrtcMethodChannel builds it in its own constructor and passes itself, which
     * the handler needs to create rooms.
     */
    FlutterCallDispatcher(TrtcMethodChannel trtcMethodChannel) {
        this.flutterCallHandler = new FlutterCallHandler(trtcMethodChannel);
    }

    private void acceptRemote(MethodCall call) {
        // toString accepts any argument type, so a number such as 42 becomes the user id 42; only
        // a null argument throws.
        String remoteUserId = call.arguments.toString();
        flutterCallHandler.acceptRemote(remoteUserId);
    }

    private void dispose() {
        flutterCallHandler.dispose();
    }

    private void enableAudioVolumeEvaluation(MethodCall call) {
        // The cast unboxes an Integer; a Long or Double argument throws ClassCastException instead
        // of being converted.
        int interval = (int)call.arguments;
        flutterCallHandler.enableAudioVolumeEvaluation(interval);
    }

    private void enterRoom(MethodCall call) {
        // Each int target unboxes the value, so an absent key yields null and then a
        // NullPointerException rather than a default.
        int sdkAppId = call.argument("sdkAppId");
        String userId = call.argument("userId");
        String userSig = call.argument("userSig");
        int roomId = call.argument("roomId");
        flutterCallHandler.enterRoom(sdkAppId, userId, userSig, roomId);
    }

    private void exitRoom() {
        flutterCallHandler.exitRoom();
    }

    private void muteLocalAudio(MethodCall call) {
        // Needs a real Boolean; a 0 or 1 from Dart fails the cast.
        boolean mute = (boolean)call.arguments;
        flutterCallHandler.muteLocalAudio(mute);
    }

    private void muteLocalVideo(MethodCall call) {
        boolean mute = (boolean)call.arguments;
        flutterCallHandler.muteLocalVideo(mute);
    }

    private void muteRemoteAudio(MethodCall call) {
        String userId = call.argument("userId");
        // A Boolean is required here too, but read from the map rather than as the bare argument.
        boolean mute = call.argument("mute");
        flutterCallHandler.muteRemoteAudio(userId, mute);
    }

    private void sendCustomCmdMsg(MethodCall call) {
        int cmdID = call.argument("cmdId");
        String message = call.argument("message");
        flutterCallHandler.sendCustomCmdMsg(cmdID, message);
    }

    private void setAudioRoute(MethodCall call) {
        int mode = (int)call.arguments;
        flutterCallHandler.setAudioRoute(mode);
    }

    private void setBeautyStyle(MethodCall call) {
        int beautyStyle = call.argument("beautyStyle");
        int beautyLevel = call.argument("beautyLevel");
        int whitenessLevel = call.argument("whitenessLevel");
        int ruddinessLevel = call.argument("ruddinessLevel");

        flutterCallHandler.setBeautyStyle(beautyStyle, beautyLevel, whitenessLevel, ruddinessLevel);
    }

    private void setNetworkQosParam(MethodCall call) {
        int preference = call.argument("preference");
        int controlMode = call.argument("controlMode");
        flutterCallHandler.setNetworkQosParam(preference, controlMode);
    }

    private void setVideoEncoderParam(MethodCall call) {
        int resolution = call.argument("resolution");
        int resolutionMode = call.argument("resolutionMode");
        int fps = call.argument("fps");
        int bitrate = call.argument("bitrate");
        flutterCallHandler.setVideoEncoderParam(resolution, resolutionMode, fps, bitrate);
    }

    private void setWatermark(MethodCall call) {
        byte[] pngData = call.argument("pngData");
        // The target type is Double, so a whole number sent as an int (0 rather than 0.0) arrives
        // as Integer and fails the cast.
        double x = call.argument("x");
        double y = call.argument("y");
        double width = call.argument("width");
        flutterCallHandler.setWatermark(pngData, x, y, width);
    }

    /**
     * The call is accepted but no argument is read.
     */
    private void switchCamera(MethodCall call) {
        flutterCallHandler.switchCamera();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Logs the method and raw arguments, or void when there are none, before any dispatch.
        Log.d(TAG, String.format("Flutter调用 %s(%s)", call.method, null == call.arguments ? "void" : call.arguments));
        try {
            switch (call.method) {
                case "enterRoom":
                    enterRoom(call);
                    break;
                case "exitRoom":
                    exitRoom();
                    break;
                case "acceptRemote":
                    acceptRemote(call);
                    break;
                case "muteLocalAudio":
                    muteLocalAudio(call);
                    break;
                case "muteLocalVideo":
                    muteLocalVideo(call);
                    break;
                case "setVideoEncoderParam":
                    setVideoEncoderParam(call);
                    break;
                case "setNetworkQosParam":
                    setNetworkQosParam(call);
                    break;
                case "enableAudioVolumeEvaluation":
                    enableAudioVolumeEvaluation(call);
                    break;
                case "muteRemoteAudio":
                    muteRemoteAudio(call);
                    break;
                case "switchCamera":
                    switchCamera(call);
                    break;
                case "setBeautyStyle":
                    setBeautyStyle(call);
                    break;
                case "setWatermark":
                    setWatermark(call);
                    break;
                case "setAudioRoute":
                    setAudioRoute(call);
                    break;
                case "sendCustomCmdMsg":
                    sendCustomCmdMsg(call);
                    break;
                case "dispose":
                    dispose();
                    break;
                default:
                    throw new RuntimeException("无效的方法");
            }

            // Reached only when the handler returned normally; handler methods that return early
            // because the room is not live still end here.
            result.success(true);
        } catch (Exception e) {
            String message = String.format("接口 %s(%s) 调用失败：%s", call.method, null == call.arguments ? "void" : call.arguments.toString(), e.getMessage());
            Log.e(TAG, message);
            // The formatted text is passed as the error code and the bare exception message as the
            // error message, with no details.
            result.error(message, e.getMessage(), null);
        }
    }
}
