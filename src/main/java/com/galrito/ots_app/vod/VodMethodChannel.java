/*
 * Bridges Flutter method calls to a TXUGCPublish video uploader and sends upload events back over
 * the same channel. Dart must call "initialize" with a user signature before "publish", since
 * publish uses the uploader that initialize creates. The upload then reports progress and
 * completion asynchronously through listener callbacks, which call methods back on the Dart side.
 */
package com.galrito.ots_app.vod;

import android.content.Context;
import android.util.Log;

import com.galrito.ots_app.vod.videoupload.TXUGCPublish;
import com.galrito.ots_app.vod.videoupload.TXUGCPublishTypeDef;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class VodMethodChannel implements MethodChannel.MethodCallHandler {
    private final String TAG = VodMethodChannel.class.getName();

    private MethodChannel channel;
    private final PluginRegistry.Registrar registrar;
    private final Context context;
    public VodMethodChannel(Context ctx, MethodChannel chl, PluginRegistry.Registrar r) {
        this.channel = chl;
        this.registrar = r;
        this.context = ctx;
    }

    /**
     * Null until initialize runs; each later initialize replaces it with a new uploader and
     * listener.
     */
    TXUGCPublish _mVideoPublish;
    void initialize(String userSig){
        _mVideoPublish = new TXUGCPublish(this.context, userSig);
        // Each callback packs its values into a map under fixed keys and forwards it to Dart with
        // channel.invokeMethod.
        _mVideoPublish.setListener(new TXUGCPublishTypeDef.ITXVideoPublishListener() {
            @Override
            public void onPublishProgress(long uploadBytes, long totalBytes) {
                HashMap m = new HashMap();
                m.put("uploadBytes",uploadBytes);
                m.put("totalBytes",totalBytes);
                channel.invokeMethod("onPublishProgress", m);
            }

            @Override
            public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
                HashMap m = new HashMap();
                // The Dart-side keys differ from the field names: retCode becomes "code" and
                // descMsg becomes "errMsg".
                m.put("code", result.retCode);
                m.put("videoURL", result.videoURL);
                m.put("videoId", result.videoId);
                m.put("errMsg", result.descMsg);
                channel.invokeMethod("onPublishComplete", m);
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, String.format("Flutter调用 %s(%s)", call.method, call.arguments == null ? "void" : call.arguments));
        try {
            switch(call.method) {
                case "initialize":
                    initialize((String)call.arguments);
                    break;
                case "publish":
                    publish(call.argument("signature"), call.argument("localPath"), call.argument("coverPath"));
                    break;
                // Unknown method names throw so they are reported through the same error path as
                // failed calls.
                default: throw new RuntimeException("无效的方法");
            }
            // Success only means the call was started; the upload outcome arrives later through
            // onPublishComplete.
            result.success(true);
        }catch(Exception e) {
            String msg = String.format("接口 %s(%s) 调用失败：%s", call.method, call.arguments != null ? call.arguments.toString() : "void", e.getMessage());
            Log.e(TAG, msg);
            // The formatted message is passed as the error code and the raw exception message as
            // the details.
            result.error(msg, e.getMessage(), null);
        }
    }

    void publish(String signature,String videoPath,String coverPath){
        TXUGCPublishTypeDef.TXPublishParam txPublishParam = new TXUGCPublishTypeDef.TXPublishParam();
        txPublishParam.signature = signature ;
        txPublishParam.videoPath = videoPath ;
        txPublishParam.coverPath = coverPath ;

        // The returned code is only logged, so the Dart caller still gets success whatever its
        // value.
        int publishCode = _mVideoPublish.publishVideo(txPublishParam);
        Log.e(TAG,"publishCode:" + publishCode) ;
    }

}
