/*
 * Answers the Flutter recording calls activate, start, cancel and destroy, and reports recorder
 * events back over the same channel. activate has to run before start: initRecord sets recordPath
 * and registers the result listener, so a start without it sends a null recordPath. Events are
 * posted through a main-looper Handler so every invokeMethod runs on the main thread. Each
 * recognised call is answered with success(true); an unknown name or a thrown exception is
 * answered with result.error.
 */
package com.galrito.ots_app.speech;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zlw.main.recorderlib.recorder.c.b_2;
import com.zlw.main.recorderlib.recorder.c.c_2;

import e.k.a.a.a;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.Locale;

/**
 * @description: flutter 录音通道
 **/
public class SpeechMethodChannel implements MethodChannel.MethodCallHandler {
    private final String TAG = SpeechMethodChannel.class.getName();
    private MethodChannel channel;
    private final Context context;
    private final PluginRegistry.Registrar registrar;
    private Application application;
    private Handler handler;

    /**
     * Fetched once at construction; cancel, start and the config update call a.d() again rather
     * than use this field.
     */
    final a recordManager = a.d();
    /**
     * Null until activate builds it; start sends it to Flutter with onRecordStart.
     */
    String recordPath;

    public SpeechMethodChannel(Context context, MethodChannel channel, PluginRegistry.Registrar registrar, Application application) {
        this.channel = channel;
        this.registrar = registrar;
        this.context = context;
        this.application = application;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 激活
     */
    private void activate() {
        // A failure here is reported only as an onInitializeFailed event; the exception is caught,
        // so onMethodCall still answers success(true).
        try {
            initRecord();
        } catch (Exception e) {
            Log.e(TAG, "android录音初始化失败：" + e.getMessage(), e);
            handler.post(() -> channel.invokeMethod("onInitializeFailed", null));
        }
    }

    /**
     * 取消
     */
    private void cancel() {
        Log.e(TAG, "android录音结束");
        a.d().c();
    }

    private void destroy() {
    }

    private void initRecord() {
        //初始化参数设置，使用mp3格式
        recordManager.a(application, false);
        recordManager.a(com.zlw.main.recorderlib.recorder.a.a_2.MP3);

        //获取录音配置对象
        com.zlw.main.recorderlib.recorder.a config = recordManager.a();
        //设置采样率为16000
        config.a(16000);
        //更新录音配置对象
        a.d().a(config);
        //设置录音文件存储位置
        recordPath = String.format(Locale.getDefault(), "%s/Record/com.zlw.main/", Environment.getExternalStorageDirectory().getAbsolutePath());
        // The path handed over here is the external storage root followed by
        // /Record/com.zlw.main/, for example /storage/emulated/0/Record/com.zlw.main/ when the
        // root is /storage/emulated/0.
        recordManager.a(recordPath);
        initRecordEvent();
    }

    private void initRecordEvent() {
        //此处只判断了录音结束
        recordManager.a(new c_2() {
            @Override
            public void onResult(File file) {
                Log.e(TAG, "android录音的结果" + file.getAbsolutePath());
                // Hands Flutter the absolute path of the finished file, posted to the main thread.
                handler.post(() -> channel.invokeMethod("onRecordResult", file.getAbsolutePath()));
            }
        });

        recordManager.a(new b_2() {
            @Override
            public void onFftData(byte[] data) {
            }
        });
    }

    private void start() {
        Log.e(TAG, "android录音开始");
        a.d().b();
        // Sends the directory string built in initRecord, not a file path; the file itself arrives
        // later through onRecordResult.
        handler.post(() -> channel.invokeMethod("onRecordStart", recordPath));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, String.format("Flutter调用 %s(%s)", call.method, null == call.arguments ? "void" : call.arguments));
        try {
            switch (call.method) {
                case "activate":
                    activate();
                    break;
                case "start":
                    start();
                    break;
                case "cancel":
                    cancel();
                    break;
                case "destroy":
                    destroy();
                    break;
                default:
                    // Thrown so that an unknown name is answered through the same catch as a
                    // failed call.
                    throw new RuntimeException("无效的方法");
            }

            result.success(true);
        } catch (Exception e) {
            // The formatted text becomes the error code; for a method foo with no arguments it
            // reads 接口 foo(void) 调用失败：无效的方法.
            String message = String.format("接口 %s(%s) 调用失败：%s", call.method, null == call.arguments ? "void" : call.arguments.toString(), e.getMessage());
            Log.e(TAG, message);
            result.error(message, e.getMessage(), null);
        }
    }
}
